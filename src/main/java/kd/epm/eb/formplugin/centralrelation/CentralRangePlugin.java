/*
 * Backs the edit form for a central-management range: a business model, a grid of management
 * dimensions with their views, and a multi-select entity range. On creation it takes the model
 * from the caller and presets an entity-dimension row at grid row 0. It then filters each picker
 * by model, business model and what is already chosen, and validates before save. The page-cache
 * key "entityIdSet" holds the entities of schemes that already have relations, so a save that
 * drops any of them asks for confirmation first. Confirmation deletes those schemes, sets
 * "needValid" and saves again without re-validating; a successful save returns the id to the
 * parent view and closes the form.
 */
package kd.epm.eb.formplugin.centralrelation;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 归口管理管理范围编辑插件
 */
public class CentralRangePlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Routes F7 selection on the business model, dimension, dimension view and entity range
        // fields to beforeF7Select, and toolbar clicks on "advcontoolbarap" to itemClick.
        addF7SelectListener(this, "bizmodel", "dimension", "dimensionview", "entityrange");
        addItemClickListeners("advcontoolbarap");
    }

    public void afterCreateNewData(EventObject e) {
        // A missing "id" custom parameter means a new record, so the model must come from the
        // "model" parameter; a new record without one raises a business exception and the form
        // cannot open.
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        if (IDUtils.isNull(id)) {
            Long model = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            if (IDUtils.isNull(model)) {
                throw new KDBizException(ResManager.loadKDString("体系为空，请联系管理员。", "CentralRangePlugin_1", "epm-eb-formplugin"));
            }
            this.getModel().setValue("model", model);
        }

    }

    /**
     * Runs presetDimension before the budget-model branch, so a record that already has bizmodel
     * gets its entity row here. On a budget model, an unsaved record takes the one business model
     * found for the model, and the bizmodel field is then hidden.
     */
    public void afterBindData(EventObject e) {
        this.presetDimension();
        Long modelId = this.getModelId();
        boolean bgModel = ModelUtil.isBGModel(modelId);
        if (bgModel) {
            Object id = this.getModel().getValue("id");
            if (IDUtils.isNull(IDUtils.toLong(id))) {//待提交
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id", (new QFilter("model", "=", modelId)).toArray());
                this.getModel().setValue("bizmodel", object.getLong("id"));
                // Resets the changed flag so the business model filled in by code does not count
                // as an unsaved user edit.
                this.getModel().setDataChanged(false);
            }
            this.getView().setVisible(false, new String[]{"bizmodel"});
        }

    }

    /**
     * Finds the relation schemes that point at this range. If any scheme already has relations,
     * the dimension grid and business model are locked and the schemes' entity ids are cached;
     * otherwise setEntryEntityEnable applies the normal per-cell locks.
     */
    public void afterLoadData(EventObject e) {
        Object id = this.getModel().getValue("id");
        CentralRelationService instance = CentralRelationService.getInstance();
        DynamicObjectCollection centralSchemes = QueryServiceHelper.query("eb_centralrelscheme", "id,entity", (new QFilter("centralrange", "=", IDUtils.toLong(id))).toArray());
        if (CollectionUtils.isNotEmpty(centralSchemes)) {
            Set<Long> entityIdSet = new HashSet<>(centralSchemes.size());
            Set<Long> schemeIdSet = new HashSet<>(centralSchemes.size());
            for (DynamicObject scheme : centralSchemes) {
                entityIdSet.add(scheme.getLong("entity"));
                schemeIdSet.add(scheme.getLong("id"));
            }
            boolean exists = instance.queryRelationByScheme(schemeIdSet);
            if (exists) {
                this.getView().setEnable(false, new String[]{"add_dim", "del_dim", "bizmodel", "entryentity"});//设置界面中entryentity分录整体禁用,不能单独控制添加维度、删除维度操作按钮直接控制
                // beforeDoOperation and confirmCallBack read this set later to find entities
                // removed from the range.
                this.getPageCache().put("entityIdSet", SerializationUtils.serializeToBase64(entityIdSet));
            } else {
                setEntryEntityEnable();
            }
        } else {
            setEntryEntityEnable();
        }
    }

    /**
     * Keeps row 0, the preset entity dimension, from being changed. It also disables the view cell
     * of the Account row found first, since Account rows take no view, and hides the business
     * model on budget models.
     */
    private void setEntryEntityEnable() {
        this.getView().setEnable(false, 0, new String[]{"dimension"});

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = (DynamicObject) entryEntity.get(i);
            String number = object.getString("dimension.number");
            if (SysDimensionEnum.Account.getNumber().equals(number)) {
                this.getView().setEnable(false, i, new String[]{"dimensionview"});//科目维度时，设置维度视图禁用
                break;
            }
        }
        Long modelId = this.getModelId();
        if (ModelUtil.isBGModel(modelId)) {//预算体系
            this.getView().setVisible(false, new String[]{"bizmodel"});
        }
    }

    /**
     * 预设组织维度
     */
    private void presetDimension() {
        // Does nothing until a business model is chosen, and only fills an empty grid. Existing
        // rows are never overwritten, so reloading a saved record leaves its dimensions as stored.
        Long bizModelId = this.getBizModelId();
        if (IDUtils.isNotNull(bizModelId)) {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                model.insertEntryRow("entryentity", 0);// 新增一行组织维度
                //初始化组织维度、视图
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                // Row 0 always receives the model's entity dimension, and the edit view the
                // business model assigns to that dimension number.
                Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());// 预设组织维度
                Map<String, Long> editViewIds = BusinessModelServiceHelper.getEditViewIds(bizModelId);
                Long editView = editViewIds.get(SysDimensionEnum.Entity.getNumber());//预设组织视图
                model.setValue("dimension", dimension.getId(), 0);
                // 禁止修改组织维度
                view.setEnable(false, 0, "dimension");
                model.setValue("dimensionview", editView);
            }
        }
    }

    /**
     * Every picker except bizmodel needs a business model first; otherwise the selection is
     * cancelled with a tip. Each picker that opens is also restricted to the current model through
     * the shared custom filter list.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        Long bizModelId = this.getBizModelId();
        // 校验
        if (!"bizmodel".equals(name) && IDUtils.isNull(bizModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型，再操作。", "CentralRangePlugin_2", "epm-eb-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 赋值过滤条件
        List<QFilter> qFilters = evt.getCustomQFilters();
        Long modelId = this.getModelId();
        qFilters.add(new QFilter("model", "=", modelId));
        int row = evt.getRow();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        switch (name) {
            case "entityrange":
                // The entity range is picked under the view of grid row 0, the entity dimension
                // row. Without that view the picker is refused.
                DynamicObject entityRow = this.getModel().getEntryRowEntity("entryentity", 0);
                DynamicObject dimensionview = entityRow.getDynamicObject("dimensionview");
                if (dimensionview == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图，再操作。", "CentralRangePlugin_4", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                long viewId = dimensionview.getLong("id");
                // Opens the member picker on the entity dimension with multi-select, the business
                // model, that view and permission checks. The model filter built above is passed
                // along as a custom filter.
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
                f7Param.addCustomFilter(qFilters);
                f7Param.setBusModelId(bizModelId);
                f7Param.setViewId(viewId);
                f7Param.setMultiSelect(true);
                f7Param.setVerifyPermission(true);
                NewF7Utils.openF7(evt, f7Param);
                break;
            case "dimension":
                // Builds the set of selectable dimensions from the business model's dimension
                // list. A dimension whose number matches a system enum is skipped unless it is
                // Account, so only custom dimensions and Account remain.
                List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
                Set<Long> dimensionIds = new HashSet<>(16);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<Long> hasSelectDimIds = new HashSet<>(entryEntity.size());//已选择的维度
                for (DynamicObject dynamicObject : entryEntity) {
                    hasSelectDimIds.add(dynamicObject.getLong("dimension.id"));
                }
                for (Dimension dimension : dimensionList) {
                    SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
                    // 仅可选择自定义维度和科目维度
                    if (enumByNumber != null && SysDimensionEnum.Account != enumByNumber) {
                        continue;
                    }
                    dimensionIds.add(dimension.getId());
                }
                FormShowParameter formShowParameter = evt.getFormShowParameter();
                // The picker's result is handled in closedCallBack under "addDimBack" rather than
                // written straight into the cell.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "addDimBack"));
                // Dimensions already present in the grid are excluded. For example, with rows for
                // the entity dimension and Account, both ids fall into the "not in" filter and
                // only unused custom dimensions are offered.
                qFilters.add(new QFilter("id", "in", dimensionIds));
                qFilters.add(new QFilter("id", "not in", hasSelectDimIds));
                break;
            case "dimensionview":
                // Reads the row the picker was opened from; a row without a dimension cannot
                // choose a view.
                DynamicObject entryEntityRow = this.getModel().getEntryRowEntity("entryentity", row);
                DynamicObject dimensionObj = entryEntityRow.getDynamicObject("dimension");
                if (dimensionObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择维度，再操作。", "CentralRangePlugin_3", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                qFilters.add(new QFilter("model", "=", modelId));
                Map<String, List<Long>> viewGroupViewsByBusModel = modelCacheHelper.getViewGroupViewsByBusModel(this.getBizModelId());
                // Allowed views are those the business model groups under this dimension's number.
                // When no group exists an empty list is used, so the "in" filter matches no view
                // instead of failing on null.
                List<Long> viewIds = viewGroupViewsByBusModel.get(dimensionObj.getString("number"));
                if (viewIds == null) {
                    viewIds = Lists.newArrayList();
                }
                qFilters.add(new QFilter("id", "in", viewIds));
                break;
            default:
        }
    }

    /**
     * Only the first change in the change set is read for its new value and row index.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("bizmodel".equals(name)) {
            // Changing the business model invalidates everything chosen under it. The range and
            // the whole grid are cleared, and the entity row is preset again unless the field was
            // emptied.
            this.getModel().setValue("entityrange", null);//清空组织范围
            this.getModel().deleteEntryData("entryentity");
            if (newValue != null) {
                presetDimension();
            }
        } else if ("dimension".equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A new dimension always clears the row's old view first. Account then leaves the view
            // cell disabled and empty; any other dimension gets the business model's default view
            // from getViewIds and an enabled cell.
            this.getModel().setValue("dimensionview", null, rowIndex);
            if (newValue instanceof DynamicObject) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Dimension dimension = modelCacheHelper.getDimension(((DynamicObject) newValue).getLong("id"));
                if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {//科目维度
                    this.getView().setEnable(false, rowIndex, new String[]{"dimensionview"});//科目维度时，设置维度视图禁用且清空
                } else {
                    Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(this.getBizModelId(), true);
                    Long viewId = viewIds.get(dimension.getNumber());
                    this.getModel().setValue("dimensionview", viewId, rowIndex);
                    this.getView().setEnable(true, rowIndex, new String[]{"dimensionview"});
                }
            }
        } else if ("dimensionview".equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Only row 0 carries the entity view that entity range members were picked under, so
            // changing it empties the range.
            if (rowIndex == 0) {//组织维度视图变动
                this.getModel().setValue("entityrange", null);//清空组织范围
            }
        }
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("del_dim".equals(itemKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Deletion needs at least one selected row and is refused outright if row 0, the
            // entity dimension, is among the selection.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "CentralRangePlugin_5", "epm-eb-formplugin"));
                return;
            }
            for (int selectRow : selectRows) {
                if (selectRow == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("组织维度不允许删除，请重新选择。", "CentralRangePlugin_6", "epm-eb-formplugin"));
                    return;
                }
            }
            this.getModel().deleteEntryRows("entryentity", selectRows);
        }
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("addDimBack".equals(actionId)) {
            Object returnData = event.getReturnData();
            // The picker returns null when closed without a choice, and nothing changes.
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Compares against 11 because the first selected grid row is removed before the new
            // rows are added. For example, 8 rows plus 3 picked gives 11 and passes, ending at 8 -
            // 1 + 3 = 10 rows; 4 picked gives 12 and is refused.
            if ((listSelectedRows.size() + entryEntity.size()) > 11) {//多维度表头支持10个
                this.getView().showTipNotification(ResManager.loadKDString("归口管理维度不允许超过10个。", "CentralRangePlugin_7", "epm-eb-formplugin"));
                return;
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            this.getModel().deleteEntryRow("entryentity", selectRows[0]);
            // Appends one row per picked dimension in pick order and sets each row's dimension
            // from the returned primary key. That set value triggers propertyChanged, which fills
            // or disables the row's view.
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", listSelectedRows.size());
            for (int i = 0; i < rows.length; i++) {
                this.getModel().setValue("dimension", listSelectedRows.get(i).getPrimaryKeyValue(), rows[i]);
            }
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String opType = ((FormOperate) args.getSource()).getType();
        String needValid = this.getPageCache().get("needValid");
        // The full pre-check runs only for save, and only while "needValid" is unset. After
        // confirmCallBack sets it, the repeated save skips straight to the operation.
        if ("save".equals(opType) && StringUtils.isEmpty(needValid)) {
            //预校验
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Rows with no dimension are not errors; they are collected and deleted before saving.
            // A row with a non-Account dimension but no view cancels the save.
            List<Integer> emptyRows = new ArrayList<>(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                String dimensionNumber = dynamicObject.getString("dimension.number");
                if (StringUtils.isNotEmpty(dimensionNumber)) {
                    DynamicObject dimensionView = dynamicObject.getDynamicObject("dimensionview");
                    if (!SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && dimensionView == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填好维度视图。", "CentralRangePlugin_8", "epm-eb-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    emptyRows.add(i);
                }
            }
            int[] array = new int[emptyRows.size()];
            for (int i = 0; i < emptyRows.size(); i++) {
                array[i] = emptyRows.get(i);
            }
            this.getModel().deleteEntryRows("entryentity", array);

            //组织范围不能为空
            DynamicObjectCollection entityRange = dataEntity.getDynamicObjectCollection("entityrange");
            if (CollectionUtils.isEmpty(entityRange)) {
                this.getView().showTipNotification(ResManager.loadKDString("归口管理组织范围不能为空", "CentralRangePlugin_21", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
            // When saving as enabled, it checks for another enabled range with the same model and
            // business model. The record's own id is excluded once it has one, so re-saving an
            // enabled range does not collide with itself.
            boolean status = dataEntity.getBoolean("status");
            StringBuilder confirmMsg = new StringBuilder();
            boolean needConfirm = false;
            if (status) {
                Long modelId = this.getModelId();
                QFilter qFilter = new QFilter("model", "=", modelId);
                long bizModelId = dataEntity.getLong("bizmodel.id");
                qFilter.and(new QFilter("bizmodel", "=", bizModelId));
                qFilter.and("status", "=", true);
                long id = dataEntity.getLong("id");
                if (IDUtils.isNotNull(id)) {
                    qFilter.and("id", "!=", id);
                }
                boolean exists = QueryServiceHelper.exists("eb_centralrelrange", qFilter.toArray());
                if (exists) {
                    String msg = ResManager.loadKDString("同一业务模型仅允许存在一个生效的归口管理范围。", "CentralRangePlugin_9", "epm-eb-formplugin");
                    // The wording names the model instead of the business model on budget models,
                    // where the business model is hidden.
                    if (ModelUtil.isBGModel(modelId)) {
                        msg = ResManager.loadKDString("同一体系仅允许存在一个生效的归口管理范围。", "CentralRangePlugin_10", "epm-eb-formplugin");
                    }
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
            } else {
                // When saving as disabled, the stored record is loaded. The approval-type check
                // applies only if that stored copy is still enabled, meaning this save switches it
                // off.
                Object id = this.getModel().getValue("id");
                QFilter qFilter = new QFilter("id", "=", id);
                qFilter.and("bizmodel", "=", getBizModelId());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_centralrelrange", "id,status", qFilter.toArray());
                if (dynamicObject != null
                        && dynamicObject.getBoolean("status")) {
                    DynamicObject[] load = BusinessDataServiceHelper.load("eb_centralrelscheme", "id", new QFilter("centralrange", "=", id).toArray());
                    Set<Long> centralSchemeIds = Arrays.stream(load).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                    // Collects the names of approval types that reference any scheme of this
                    // range, and queues a confirmation listing them joined by semicolons.
                    Set<String> approveTypeNameByCentralSchema = ApproveTypeUtils.getInstance().getApproveTypeNameByCentralSchema(centralSchemeIds);
                    if (CollectionUtils.isNotEmpty(approveTypeNameByCentralSchema)) {
                        String msg = ResManager.loadResFormat("管理范围下有归口关系方案被审批类型引用，是否禁用？引用审批类型：%1。", "CentralRangePlugin_11", "epm-eb-formplugin", String.join(";", approveTypeNameByCentralSchema));
                        confirmMsg.append(msg);
                        needConfirm = true;
                    }
                }
            }
            //是否变更归口管理组织范围
            String string = this.getPageCache().get("entityIdSet");
            if (StringUtils.isNotEmpty(string)) {
                Set<Long> entityIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(string);
                // Entity ids are read from each multi-select row's "fbasedataid". The check fails
                // when any cached entity with existing relations is missing, which queues the
                // scheme-clearing warning. Adding new entities alone does not trigger it.
                Set<Long> collect = entityRange.stream().map(ds -> ds.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                if (!collect.containsAll(entityIdSet)) {
                    needConfirm = true;
                    confirmMsg.append(ResManager.loadKDString("变更归口管理组织范围将会清空对应归口关系方案，是否变更？", "CentralRangePlugin_12", "epm-eb-formplugin"));
                }
            }
            // If either warning applies, both messages are shown in one Yes/No prompt and this
            // save is cancelled; confirmCallBack decides whether to save again.
            if (needConfirm) {
                this.getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("saveRangeConfirm", this));
                args.setCancel(true);
            } else {
                // Without a prompt, the approval-type status of every scheme under this range
                // follows the record's status, and disabling also updates the central relations of
                // this range. All of this happens before the save itself runs.
                long id = this.getModel().getDataEntity().getLong("id");
                QFilter qFilter = new QFilter("centralrange", "=", id);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralrelscheme", "id,entity", qFilter.toArray());
                Set<Long> allCentralSchemes = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                ApproveTypeUtils.getInstance().updateCentralRelationStatus(allCentralSchemes, status);
                if (!status) {
                    CentralRelationService.getInstance().updateCentralRelationStatus(id);
                }
            }
        } else if ("newentry".equals(opType)) {
            Long bizModelId = this.getBizModelId();
            if (IDUtils.isNull(bizModelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型，再操作。", "CentralRangePlugin_2", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The grid holds at most 10 dimension rows, so adding a row is refused once 10 are
            // present.
            if (entryEntity.size() == 10) {//新增归口维度（只能新增10个）
                this.getView().showTipNotification(ResManager.loadKDString("归口管理维度不允许超过10个。", "CentralRangePlugin_7", "epm-eb-formplugin"));
                args.setCancel(true);
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("saveRangeConfirm".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                // With no cached set, for example when only the approval-type prompt was shown,
                // the set stays empty and no scheme is deleted.
                Set<Long> entityIdSet = new HashSet<>(16);
                String string = this.getPageCache().get("entityIdSet");
                if (StringUtils.isNotEmpty(string)) {
                    entityIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(string);
                }
                DynamicObjectCollection entityRange = this.getModel().getDataEntity().getDynamicObjectCollection("entityrange");
                Set<Long> collect = entityRange.stream().map(ds -> ds.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                entityIdSet.removeAll(collect);//2 后 1 前，结果-> 1前多 删除数据

                long id = this.getModel().getDataEntity().getLong("id");
                QFilter qFilter = new QFilter("centralrange", "=", id);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralrelscheme", "id,entity", qFilter.toArray());
                Set<Long> allCentralSchemes = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                Set<Long> finalEntityIdSet = entityIdSet;
                // Only schemes whose entity was removed from the range are deleted, together with
                // their relations, member references and approval-type links. Schemes for kept
                // entities survive and only have their status updated.
                Set<Long> updateCentralSchemes = dynamicObjects.stream().filter(dy -> finalEntityIdSet.contains(dy.getLong("entity"))).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_centralrelscheme"), updateCentralSchemes.toArray());
                //清除归口关系
                CentralRelationService instance = CentralRelationService.getInstance();
                instance.delCentralRelation(updateCentralSchemes);
                //清除归口卡片成员引用
                instance.delCentralRelationRelationMemberQuote(new ArrayList<>(updateCentralSchemes));
                ApproveTypeUtils.getInstance().deleteCentralRelation(updateCentralSchemes);

                boolean status = this.getModel().getDataEntity().getBoolean("status");
                ApproveTypeUtils.getInstance().updateCentralRelationStatus(allCentralSchemes, status);
                if (!status) {
                    instance.updateCentralRelationStatus(id);
                }
                // The cached set is dropped and "needValid" is set before save is invoked again.
                // The repeated save therefore bypasses the pre-check and cannot prompt again in a
                // loop.
                this.getPageCache().remove("entityIdSet");
                this.getPageCache().put("needValid", "false");

                this.getView().invokeOperation("save");//避免递归
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Acts only on a save that reports success. The saved id goes back to the caller, the
        // parent view shows the notice and a log entry is written before the form closes.
        if ("save".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralRangePlugin_13", "epm-eb-formplugin"));
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "CentralRangePlugin_14", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("归口管理范围已保存。", "CentralRangePlugin_15", "epm-eb-formplugin");
            writeLog(null, "save", opName, opDesc, null);
            this.getView().close();
        }
    }

    /**
     * The field may hold a bare id, after setValue with a Long, or a loaded object. Both are
     * reduced to the id, and 0L stands for "not chosen", which callers test with IDUtils.
     */
    private Long getBizModelId() {
        Object bizmodel = this.getModel().getValue("bizmodel");
        if (bizmodel != null) {
            if (bizmodel instanceof Long) {
                return (Long) bizmodel;
            }
            if (bizmodel instanceof DynamicObject) {
                return ((DynamicObject) bizmodel).getLong("id");
            }
        }
        return 0L;
    }

    /**
     * Reads the model the same way as getBizModelId: a bare Long or a loaded object gives its id,
     * and an empty field yields 0L.
     */
    public Long getModelId() {
        Object model = this.getModel().getValue("model");
        if (model != null) {
            if (model instanceof Long) {
                return (Long) model;
            }
            if (model instanceof DynamicObject) {
                return ((DynamicObject) model).getLong("id");
            }
        }
        return 0L;
    }
}
