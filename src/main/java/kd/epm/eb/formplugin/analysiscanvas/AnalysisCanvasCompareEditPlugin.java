/*
 * Drives the edit form for a compare scheme. The user picks a model and a dataset, spreads that
 * dataset's dimensions over three pools (hidepool, rowpool, colpool), picks members for each, and
 * saves the layout as DataModel JSON in the "data" field. Working state lives in the page cache:
 * the "model" and "dataset" ids, "all_dim" (DimensionItem list with each item's pool),
 * "data_model" (the loaded layout) and "dimension_view" (dimension number to view id). Hidden
 * members sit under each field key, and row/column selections under field key plus "_select".
 * initDimPool builds the pools from that cache, F7 callbacks and drag-drop events change it, and
 * beforeDoOperation turns it back into a DataModel before saving.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCompareService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.business.analysiscanvas.model.DataModel;
import kd.epm.eb.business.analysiscanvas.model.DimensionDto;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPanelHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 沙盘模拟比较方案编辑插件
 */
public class AnalysisCanvasCompareEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener,
        MainPage {

    /**
     * Left empty: for a new record the pools are built when a model or dataset value arrives
     * through propertyChanged.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The layout JSON is read from row index 0 of the "data" field and parsed so its saved
        // dimension views can seed the cache.
        String data = (String) this.getModel().getValue("data", 0);
        DataModel dataModel = JSONObject.parseObject(data, DataModel.class);
        DynamicObject dataset = (DynamicObject) this.getModel().getValue("dataset");
        // Caching the raw layout as "data_model" makes loadAllDim place each dimension in its
        // saved pool, and makes setDefaultValue restore the saved members instead of the defaults.
        this.getPageCache().put("data_model", data);
        // The dataset id is cached as a string; getDataSetId reads it back, and propertyChanged
        // compares against it so a re-set of the same dataset does not rebuild the pools.
        this.getPageCache().put("dataset", dataset.getString("id"));
        // Seeding "dimension_view" with the saved views lets getViewId open each F7 in the view
        // chosen last time instead of the default view.
        this.getPageCache().put("dimension_view", dataModel.getDimensionViews().toJSONString());
        // Must run after the cache entries above, because it reads "dataset", "data_model" and
        // "dimension_view".
        initDimPool();
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    /**
     * The toolbar routes preview and save-as to itemClick. Only the fixed model and dataset fields
     * get F7 listeners here; the dynamic dimension fields get theirs when onGetControl creates
     * them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The helper runs for every F7 on the form, including model and dataset; the block below
        // only adds to it for dynamic dimension fields found in the cached dimension list.
        AnalysisCanvasPluginHelper.beforeF7Select(e,getView());
        String  propName = e.getProperty().getName();
        DimensionItem dimItem = this.findItemByKey(propName);
        // dimItem is null when the key is not a field of the current "all_dim" list, so stale or
        // foreign keys fall through with only the helper's handling.
        if (AnalysisCanvasPluginConstants.isCustomItem(propName) && dimItem != null) {
            Long modelId = this.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
            // The business model is resolved from the cached dataset through the model cache and
            // passed with the dataset so the F7 works within that scope.
            Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
            String dimNumber = dimItem.getNumber();
            Long viewId = this.getViewId(modelId, dataSetId, dimNumber);
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(dataSetId);
            // For the Metric dimension only members whose datatype is the CURRENCY, NONMONETARY or
            // RATE index can be picked as the hidden member.
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                f7Param.addCustomFilter(new QFilter("datatype","in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),MetricDataTypeEnum.NONMONETARY.getIndex(),MetricDataTypeEnum.RATE.getIndex())));
            }
            f7Param.setEnableView(true);
            f7Param.setViewId(viewId);
            f7Param.setReturnAllData(true);
            f7Param.setCutTree(false);
            // When the F7 is opened by a click, the plugin opens its own member F7 with the
            // current member preselected, then cancels the default lookup. On any other source it
            // adds a model filter and opens the F7 through the event itself. In both cases the
            // callback action id is the field key.
            if ("click".equals(e.getSourceMethod())) {
                String selectItemStr = this.getPageCache().get(propName);
                if (StringUtils.isNotEmpty(selectItemStr)) {
                    MemberModel memDto = JSON.parseObject(selectItemStr, MemberModel.class);
                    // The cached entry holds only a member number, so it is turned into an id in
                    // the current view; if the member is absent from that view, nothing is
                    // preselected.
                    Member member = modelCache.getMember(dimNumber, viewId, memDto.getNum());
                    if (member != null) {
                        f7Param.setSelectId(member.getId());
                    }
                }
                f7Param.setModelId(modelId);
                NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, propName));
                e.setCancel(true);
            } else {
                QFilter qFilter = new QFilter("model", "=", modelId);
                e.addCustomQFilter(qFilter);
                NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, propName));
            }
        }
    }

    /**
     * Maps a dynamic control key to its dimension number through the cached dimension list.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        DimensionItem dimItem = this.findItemByKey(controlKey);
        return dimItem.getNumber();
    }

    /**
     * Reads the model id lazily: the page cache first, then the "model" field, whose id is then
     * cached. Returns 0 when neither holds a model.
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject value = (DynamicObject) this.getModel().getValue("model");
            if (value == null) {
                return 0L;
            }
            modelId = value.getString("id");
            this.getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    /**
     * Drops the dimension list from the cache and marks the model unchanged, so the form has no
     * pending changes flagged when it closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        this.getPageCache().remove("all_dim");
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // The comparison with the cached id skips the reset when the same model is set again,
            // for example by the write-back in the else branch below.
            if (newVal != null && !newVal.getString("id").equals(this.getPageCache().get("model"))) {
                String modelId = newVal.getString("id");
                this.getPageCache().put("model", modelId);
                QFilter qFilter = new QFilter("model", "=", IDUtils.toLong(modelId));
                qFilter.and(new QFilter("number", "=", "default"));
                // Looks up the dataset numbered "default" under the newly chosen model, which
                // becomes the preselected dataset.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dataset", "id", qFilter.toArray());
                // Removing the cached dataset means the dataset value set just below always
                // differs from the cache, so the dataset branch of this method rebuilds the pools
                // for the new model.
                this.getPageCache().remove("dataset");
                // With no default dataset there is no dataset change to rebuild the pools. They
                // are cleared and rebuilt here, and with no cached dataset loadAllDim yields an
                // empty list, so all three pools end up empty.
                if (dynamicObject == null) {
                    this.clearDimPool();
                    this.initDimPool();
                }
                this.getModel().setValue("dataset",
                        dynamicObject == null ? null : dynamicObject.getLong("id"));
            } else {
                this.getModel().setValue("model", String.valueOf(this.getModelId()));
            }
        }

        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A different dataset is cached and the pools are cleared and rebuilt; clearDimPool
            // also drops "data_model", so the new dataset starts from the default layout, not the
            // loaded one.
            if (newVal != null && !newVal.getString("id").equals(this.getPageCache().get("dataset"))) {
                String datasetId = newVal.getString("id");
                this.getPageCache().put("dataset", datasetId);
                this.clearDimPool();
                this.initDimPool();
            } else if (StringUtils.isNotEmpty(this.getPageCache().get("dataset"))) {
                this.getModel().setValue("dataset", String.valueOf(this.getDataSetId()));
            }
        }
        if (AnalysisCanvasPluginConstants.isCustomItem(key)) {
            DimensionItem dimItem = this.findItemByKey(key);
            if (dimItem == null) {
                return;
            }
            // Hidden-pool fields hold a base data member; the cache gets a MemberModel with only
            // its number and scope ONLY, which buildDataModelFromPage later reads. key and the
            // item's field key are the same string, since findItemByKey matched on it.
            if (AnalysisCanvasPluginConstants.isCustomItemHideField(dimItem.getPanel())) {
                DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newVal == null) {
                    this.getPageCache().remove(dimItem.getFieldKey());
                } else {
                    MemberModel memDto = new MemberModel();
                    memDto.setNum(newVal.getString("number"));
                    memDto.setScope(RangeEnum.ONLY.getIndex());
                    this.getPageCache().put(key, JSON.toJSONString(memDto));
                }
            } else if (AnalysisCanvasPluginConstants.isCustomItemRowField(dimItem.getPanel()) || AnalysisCanvasPluginConstants.isCustomItemColField(dimItem.getPanel())) {
                // Row and column fields hold only a display text. Clearing it also drops the
                // "_select" list; non-empty text is ignored here because the list is written by
                // closedCallBack.
                String newVal = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isEmpty(newVal)) {
                    this.getPageCache().remove(dimItem.getFieldKey() + "_select");
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // btn_preview and btn_save_as both need a saved record id and throw a business exception
        // without one.
        switch (key) {
            case "btn_preview":
                this.initChildIframe();
                break;
            case "btn_save_as":
                this.saveAs();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the range F7 for a row or column dimension field; the result comes back to
     * closedCallBack with the field key as action id.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        DimensionItem dimItem = this.findItemByKey(key);
        if (AnalysisCanvasPluginConstants.isCustomItem(key) && dimItem != null) {
            String dimNumber = dimItem.getNumber();
            Long modelId = this.getModelId();
            Long dataSetId = this.getDataSetId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            // The Account dimension is also filtered by the current dataset; other dimensions are
            // filtered by model only.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                qFilters.add(new QFilter("dataset", "=", dataSetId));
            }
            Long viewId = this.getViewId(modelId, dataSetId, dimNumber);
            RangeF7Param param = new RangeF7Param();
            param.setCloseCallBack(new CloseCallBack(this,key));
            param.setqFilters(qFilters);
            param.setSign(key);
            param.setEnableView(true);
            param.setNeedPermCheck(true);
            param.setBizModelId(modelCache.getBusModelByDataSet(dataSetId));
            param.setDatasetId(dataSetId);
            // An earlier selection is turned into member conditions (number and scope) so the F7
            // opens with those ranges already picked.
            String selectItemStr = this.getPageCache().get(key+"_select");
            if (StringUtils.isNotEmpty(selectItemStr)) {
                List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                List<MemberCondition> conList = selectItemList.stream()
                        .map(s -> {
                            MemberCondition memberCondition = new MemberCondition();
                            memberCondition.setNumber(s.getNumber());
                            memberCondition.setRange(s.getScope());
                            return memberCondition;
                        })
                        .collect(Collectors.toList());
                param.setCon_list(conList);
            }
            this.getPageCache().remove(key);
            CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId, this.getView(), param);
        }
    }

    /**
     * Validation for save runs in a fixed order; the first failure shows its message, cancels the
     * operation and skips the rest, so the model is only written when every check passes.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)) {
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入方案名称。", "AnalysisCanvasCompareEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Long id = (Long) this.getModel().getValue("id");
            // The duplicate-name check runs only when the record already has an id; a true result
            // from checkName within this canvas is treated as a clash.
            if (IDUtils.isNotEmptyLong(id) && AnalysisCanvasCompareService.getInstance().checkName(id, getCanvasId(), name.getLocaleValue())) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称已存在。", "AnalysisCanvasCompareEditPlugin_9", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "AnalysisCanvasCompareEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject  dataset = (DynamicObject) this.getModel().getValue("dataset");
            if (dataset == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择数据集。", "AnalysisCanvasCompareEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The scheme needs exactly one row dimension and one column dimension: two dimensions
            // in rowpool, or none in colpool, rejects the save.
            List<DimensionItem> allDimension = this.getAllDimension();
            List<DimensionItem> row = allDimension.stream()
                    .filter(d -> "rowpool".equals(d.getPanel()))
                    .collect(Collectors.toList());
            List<DimensionItem> col = allDimension.stream()
                    .filter(d -> "colpool".equals(d.getPanel()))
                    .collect(Collectors.toList());
            if (row.size() != 1 || col.size() != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("行维和列维有且仅有一个维度。", "AnalysisCanvasCompareEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The layout is rebuilt from the page cache, not from the form fields, so each
            // dimension must have cached members: a hidden field with no cached MemberModel, or a
            // row or column field with no "_select" list, fails the checks below.
            DataModel dataModel = this.buildDataModelFromPage(allDimension);
            for (DimensionDto hideField : dataModel.getHideFields()) {
                if (CollectionUtils.isEmpty(hideField.getMembers())) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("请配置隐藏维度：%1的成员。","AnalysisCanvasCompareEditPlugin_6","epm-eb-formplugin",hideField.getDim()));
                    args.setCancel(true);
                    return;
                }
            }

            for (DimensionDto rowField : dataModel.getRowFields()) {
                if (CollectionUtils.isEmpty(rowField.getMembers())) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("请配置行维：%1的范围。","AnalysisCanvasCompareEditPlugin_7","epm-eb-formplugin",rowField.getDim()));
                    args.setCancel(true);
                    return;
                }
            }
            for (DimensionDto colField : dataModel.getColFields()) {
                if (CollectionUtils.isEmpty(colField.getMembers())) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("请配置列维：%1的范围。","AnalysisCanvasCompareEditPlugin_8","epm-eb-formplugin",colField.getDim()));
                    args.setCancel(true);
                    return;
                }
            }
            String number = (String) this.getModel().getValue("number");
            if (StringUtils.isEmpty(number)) {
                // A blank number becomes "Analysis_" followed by the current epoch milliseconds.
                number = "Analysis_" + System.currentTimeMillis();
                this.getModel().setValue("number", number);
            }
            // The canvas id and the layout JSON are written last, only after every check has
            // passed, so the save that follows stores them.
            this.getModel().setValue("canvas", getCanvasId());
            this.getModel().setValue("data", JSONObject.toJSONString(dataModel),0);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The operation log is written only for a Save whose validation succeeded; the saved ids
        // go in as the list's string form, for example "[123]".
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && isSuccess) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存","AnalysisCanvasCompareEditPlugin_12","epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘比较方案ID：%1$s已保存。","AnalysisCanvasCompareEditPlugin_13","epm-eb-formplugin");
            AnalysisLogService.getInstance().writeOperateLog(this.getView(), "save", opName, opDesc, new String[]{ids.toString()});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is the dimension field key that opened the F7, so only callbacks from
        // those fields are handled.
        if (AnalysisCanvasPluginConstants.isCustomItem(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // A DynamicObjectCollection comes back from the range F7 of a row or column field;
            // each row gives one selected member with its scope.
            if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                if (rows != null) {
                    StringBuilder sb = new StringBuilder();
                    List<TextEditSelectItem> list = new ArrayList<>();
                    String dimNumber = "";
                    for (DynamicObject row : rows) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setId(row.getString("memberid"));
                        item.setScope(row.getString("scope"));
                        item.setNumber(row.getString("number"));
                        item.setName(row.getString("name"));
                        item.setPid(row.getString("pid"));
                        // Each row adds one piece to the display text, while the item list keeps
                        // the number and scope that buildDataModelFromPage later needs.
                        buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
                        // The dimension number is taken from each row in turn, so the value kept
                        // is the one on the last row; all rows come from the one dimension the F7
                        // was opened for.
                        dimNumber = row.getString("dimNum");
                        list.add(item);
                    }
                    // The view id comes from the page cache entry under the field key plus
                    // "viewId"; updateDimensionView records it only when it is non-empty.
                    Long viewId = IDUtils.toLong(this.getPageCache().get(actionId+"viewId"));
                    updateDimensionView(dimNumber,viewId);
                    // Strips the trailing comma: rows "A" (ONLY) and "B" (another range) give
                    // "A,B" plus connector plus range name plus ",", shown without its last comma.
                    // An empty result with no comma gives "".
                    this.getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                    this.getPageCache().put(actionId + "_select", JSON.toJSONString(list));
                }
            } else if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                // A ListSelectedRowCollection comes from the single member F7 of a hidden field;
                // only exactly one row is used. Setting the primary key raises propertyChanged,
                // which caches the member's MemberModel.
                ListSelectedRowCollection  members = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (members.size() == 1) {
                    for (ListSelectedRow member : members) {
                        String dimNumber = String.valueOf(member.getDataMap().get("dimNumber"));
                        Long viewId = IDUtils.toLong(member.getDataMap().get("viewid"));
                        updateDimensionView(dimNumber, viewId);
                        this.getModel().setValue(actionId, member.getPrimaryKeyValue());
                    }
                }
            }
        }
    }

    /**
     * Clones the form's entity type and adds a property for each cached dimension, so the dynamic
     * pool fields exist in the data model. With no "all_dim" in the cache the clone is returned
     * unchanged.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            this.registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    /**
     * Creates the runtime control for a dynamic key: config fields become text controls,
     * hidden-pool dimensions become base data controls with the F7 listener, and row or column
     * dimensions become text controls whose click opens the range F7.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        if (AnalysisCanvasPluginConstants.isCustomItemConfigField(ctrlKey)) {
            TextEdit edit = AnalysisCanvasPanelHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
            e.setControl(edit);
        } else if (AnalysisCanvasPluginConstants.isCustomItem(ctrlKey)) {
            DimensionItem dimItem = this.findItemByKey(ctrlKey);
            if (dimItem == null) {
                return;
            }
            if (AnalysisCanvasPluginConstants.isCustomItemHideField(dimItem.getPanel())) {
                BasedataEdit edit = AnalysisCanvasPanelHelper.createBaseDataCtl(ctrlKey, this.getModel(), this.getView());
                edit.addBeforeF7SelectListener(this);
                e.setControl(edit);
            } else {
                TextEdit edit = AnalysisCanvasPanelHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        // A drop event carries a JSON-like array of two strings, the drop target and the dragged
        // control key; only dragged dimension fields are handled.
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String[] msg = this.translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (AnalysisCanvasPluginConstants.isCustomItem(source)) {
                boolean changeFlag = this.interChange(target, source);
                // After a successful move the panels are rebuilt from the updated "all_dim", drag
                // flags are set again on the new controls, and the form is marked changed.
                if (changeFlag) {
                    this.refreshDimPool();
                    this.setDraggable();
                    this.getModel().setDataChanged(true);
                }
            }
        }
    }


    public boolean triggerPropChange() {
        return true;
    }

    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    public String getBizModelKey() {
        return "dataset";
    }

    /**
     * Replaces each of the three pool panels with an empty panel. It also removes "data_model", so
     * the next build places dimensions by the default constants and fills default members.
     */
    private void clearDimPool() {
        FlexPanelAp hidePanel = AnalysisCanvasPanelHelper.createFlexPanel("hidepool");
        hidePanel.getItems().clear();
        AnalysisCanvasPanelHelper.updateControlMetadata(this.getView(), "hidepool", hidePanel.createControl());
        FlexPanelAp textPanel = AnalysisCanvasPanelHelper.createFlexPanel("rowpool");
        textPanel.getItems().clear();
        AnalysisCanvasPanelHelper.updateControlMetadata(this.getView(), "rowpool", textPanel.createControl());
        FlexPanelAp valuePanel = AnalysisCanvasPanelHelper.createFlexPanel("colpool");
        valuePanel.getItems().clear();
        AnalysisCanvasPanelHelper.updateControlMetadata(this.getView(), "colpool", valuePanel.createControl());
        this.getPageCache().remove("data_model");
    }

    /**
     * Order matters here. "all_dim" is dropped first so refreshDimPool reloads and recaches the
     * list for the current dataset. registerDynamicProps returns early without that cache entry,
     * and setDefaultValue needs the properties and controls already in place.
     */
    private void initDimPool() {
        this.getPageCache().remove("all_dim");
        this.refreshDimPool();
        this.registerDynamicProps(null);
        this.setDraggable();
        this.setDefaultValue();
    }

    private void refreshDimPool() {
        this.initDimPanel("hidepool");
        this.initDimPanel("rowpool");
        this.initDimPanel("colpool");
    }

    /**
     * Builds the panel metadata from the dimensions whose cached pool equals this panel key and
     * pushes it to the view as that control's new metadata.
     */
    private void initDimPanel(String panel) {
        FlexPanelAp flexPanelAp = AnalysisCanvasPanelHelper.createFlexPanel(panel);
        List<DimensionItem> allDims = this.getAllDimension();
        List<DimensionItem> panelDims = allDims.stream()
                .filter(d -> panel.equals(d.getPanel())).collect(Collectors.toList());
        this.addDimItems(flexPanelAp, panelDims);
        AnalysisCanvasPanelHelper.updateControlMetadata(this.getView(), panel, flexPanelAp.createControl());
    }

    /**
     * Each call deserializes a fresh list from the cache, so changes made to the returned items
     * (as in interChange) only persist after updateAllDimCache writes them back.
     */
    private List<DimensionItem> getAllDimension() {
        String allDim = this.getPageCache().get("all_dim");
        if (StringUtils.isEmpty(allDim)) {
            return this.loadAllDim();
        }
        return JSON.parseArray(this.getPageCache().get("all_dim"), DimensionItem.class);
    }

    /**
     * Returns an empty list, and caches nothing, while no dataset is set, so a later call loads
     * again. Otherwise each dataset dimension gets a pool and the list is cached as "all_dim".
     */
    private List<DimensionItem> loadAllDim() {
        Long dataSetId = this.getDataSetId();
        if (IDUtils.isEmptyLong(dataSetId)) {
            return Collections.emptyList();
        }
        DataModel dataModel = null;
        String dataModelJson = this.getPageCache().get("data_model");
        if (StringUtils.isNotEmpty(dataModelJson)) {
            dataModel = JSON.parseObject(dataModelJson, DataModel.class);
        }
        List<Dimension> dimensionList = this.getIModelCacheHelper().getDimensionList(dataSetId);
        List<DimensionItem> itemList = new ArrayList<>(dimensionList.size());
        for (Dimension d : dimensionList) {
            String dimNumber = d.getNumber();
            String panel;
            // With a loaded layout, a dimension listed in its row fields goes to rowpool, else one
            // in its column fields goes to colpool, and any other dimension to hidepool.
            if (dataModel != null) {
                List<DimensionDto> rowFields = dataModel.getRowFields();
                Optional<DimensionDto> optional = rowFields.stream()
                        .filter(dto -> dto.getDim().equals(dimNumber))
                        .findFirst();
                if (optional.isPresent()) {
                    panel = "rowpool";
                } else {
                    List<DimensionDto> colFields = dataModel.getColFields();
                    Optional<DimensionDto> rowOptional = colFields.stream()
                            .filter(dto -> dto.getDim().equals(dimNumber))
                            .findFirst();
                    if (rowOptional.isPresent()) {
                        panel = "colpool";
                    } else {
                        panel = "hidepool";
                    }
                }
            } else if (AnalysisCanvasPluginConstants.DEFAULT_ROW_FIELDS.contains(dimNumber)) {
                panel = "rowpool";
            } else if (AnalysisCanvasPluginConstants.DEFAULT_COL_FIELDS.contains(dimNumber)) {
                panel = "colpool";
            } else {
                panel = "hidepool";
            }
            DimensionItem dimensionItem = new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(), panel);
            itemList.add(dimensionItem);
        }
        this.getPageCache().put("all_dim", JSON.toJSONString(itemList));
        return itemList;
    }

    /**
     * Merges one dimension's view id into the cached map; an empty id leaves the entries as they
     * are, though the map is still written back.
     */
    private void updateDimensionView(String dimNumber,Long viewId) {
        String dimViewStr = this.getPageCache().get("dimension_view");
        JSONObject dimensionViews;
        if (StringUtils.isNotEmpty(dimViewStr)) {
            dimensionViews = JSON.parseObject(dimViewStr);
        } else {
            dimensionViews = new JSONObject();
        }
        if (IDUtils.isNotEmptyLong(viewId)) {
            dimensionViews.put(dimNumber, viewId);
        }
        this.getPageCache().put("dimension_view", JSON.toJSONString(dimensionViews));
    }

    /**
     * Uses the view cached for this dimension, and falls back to the helper's default view for the
     * dataset when the map or its entry is missing.
     */
    private Long getViewId(Long modelId,Long datasetId, String dimNumber) {
        String dimViewStr = this.getPageCache().get("dimension_view");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long viewId;
        if (StringUtils.isNotEmpty(dimViewStr)) {
            JSONObject dimView = JSON.parseObject(dimViewStr);
            if (dimView.getLong(dimNumber) == null) {
                viewId = AnalysisCanvasUserSelHelper.getDimDefaultView(modelCache,datasetId,dimNumber);
            } else {
                viewId = dimView.getLong(dimNumber);
            }
        } else {
            viewId = AnalysisCanvasUserSelHelper.getDimDefaultView(modelCache,datasetId,dimNumber);
        }
        return viewId;
    }

    /**
     * With a null argument the current model's entity type gets the properties, as when
     * initDimPool runs; getEntityType passes its clone instead.
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {
        String allDim = this.getPageCache().get("all_dim");
        if (StringUtils.isEmpty(allDim)) {
            return;
        }
        List<DimensionItem> dimItems = JSON.parseArray(this.getPageCache().get("all_dim"), DimensionItem.class);
        if (mainEntityType == null) {
            mainEntityType = this.getModel().getDataEntityType();
        }
        for (DimensionItem item : dimItems) {
            String fieldKey = item.getFieldKey();
            // Hidden dimensions get a complex property bound to the dimension's member entity so
            // they can hold a member; row and column ones get simple properties that hold display
            // text.
            if (AnalysisCanvasPluginConstants.isCustomItemHideField(item.getPanel())) {
                String baseDataEntity = item.getMemberModel();
                AnalysisCanvasPanelHelper.registerComplexProp(mainEntityType, fieldKey, baseDataEntity);
            } else {
                AnalysisCanvasPanelHelper.registerSimplePropWithId(mainEntityType, fieldKey);
            }
        }
    }

    /**
     * Each dimension field is droppable as well as draggable, so a drop onto another field reaches
     * interChange with a field key as target.
     */
    private void setDraggable() {
        this.getControl("hidepool").setDroppable(true);
        this.getControl("rowpool").setDroppable(true);
        this.getControl("colpool").setDroppable(true);
        List<DimensionItem> allDimension = this.getAllDimension();
        allDimension.forEach(d -> {
            this.getControl(d.getFieldKey()).setDraggable(true);
            this.getControl(d.getFieldKey()).setDroppable(true);
        });
    }

    /**
     * Returns the first cached item whose field key equals the key, or null when there is none.
     */
    private DimensionItem findItemByKey(String key) {
        List<DimensionItem> allDimension = this.getAllDimension();
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

    private void addDimItems(FlexPanelAp flexPanelAp, List<DimensionItem> list) {
        String panelKey = flexPanelAp.getKey();
        for (DimensionItem item : list) {
            String fieldKey = item.getFieldKey();
            if ("hidepool".equals(panelKey)) {
                // Hidden-pool items become base data fields on the dimension's member entity, and
                // other pools get text fields, matching the properties registerDynamicProps adds.
                AnalysisCanvasPanelHelper.createBaseDataFieldAp(flexPanelAp, fieldKey, item.getName(), item.getMemberModel());
            } else {
                AnalysisCanvasPanelHelper.createTextFieldAp(flexPanelAp, fieldKey, item.getName(), false, true);
            }
        }
    }

    /**
     * A layout in the cache is restored member by member; otherwise every field gets its default
     * value.
     */
    private void setDefaultValue() {
        String fData = this.getPageCache().get("data_model");
        if (StringUtils.isNotEmpty(fData)) {
            DataModel dataModel = JSON.parseObject(fData, DataModel.class);
            this.initData(dataModel);
        } else {
            this.setDefaultData();
        }
    }

    /**
     * Restores field values from a layout, using each dimension's current view to resolve member
     * numbers.
     */
    private void initData(@NotNull DataModel dataModel) {
        Long modelId = this.getModelId();
        Long dataSetId = this.getDataSetId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<DimensionItem> allDimension = this.getAllDimension();
        for (DimensionItem d : allDimension) {
            String fieldKey = d.getFieldKey();
            String dimNumber  = d.getNumber();
            Long viewId = this.getViewId(modelId, dataSetId, dimNumber);
            if (AnalysisCanvasPluginConstants.isCustomItemHideField(d.getPanel())) {
                List<DimensionDto> hideFields = dataModel.getHideFields();
                Optional<DimensionDto> optional = hideFields.stream()
                        .filter(dto -> dto.getDim().equals(dimNumber))
                        .findFirst();
                Member member = null;
                // A dimension found in the saved hidden list uses its first member, if it has any.
                // A hidden dimension missing from that list, for example one that was in a row
                // pool, falls back to the root member of its view.
                if (optional.isPresent()) {
                    DimensionDto dimDto = optional.get();
                    if (CollectionUtils.isNotEmpty(dimDto.getMembers())) {
                        String memberNumber = dimDto.getMembers().get(0).getNum();
                        member = modelCache.getMember(dimNumber,viewId,memberNumber);
                    }
                } else {
                    member = modelCache.getRootMember(dimNumber,viewId);
                }
                if (member != null) {
                    MemberModel memberModel = new MemberModel();
                    memberModel.setNum(member.getNumber());
                    memberModel.setScope(RangeEnum.ONLY.getIndex());
                    this.getPageCache().put(fieldKey,JSON.toJSONString(memberModel));
                    this.getModel().setValue(fieldKey, member.getId());
                    this.getView().updateView(fieldKey);
                }
            }

            if (AnalysisCanvasPluginConstants.isCustomItemRowField(d.getPanel()) || AnalysisCanvasPluginConstants.isCustomItemColField(d.getPanel())) {
                List<DimensionDto> textFields = AnalysisCanvasPluginConstants.isCustomItemRowField(d.getPanel()) ? dataModel.getRowFields() : dataModel.getColFields();
                Optional<DimensionDto> optional = textFields.stream()
                        .filter(dto -> dto.getDim().equals(dimNumber))
                        .findFirst();
                if (optional.isPresent()) {
                    DimensionDto dimDto = optional.get();
                    StringBuilder sb = new StringBuilder();
                    if (CollectionUtils.isNotEmpty(dimDto.getMembers())) {
                        // A saved member not found in the view is left out of the display text but
                        // still kept in the "_select" list below, so it is still saved.
                        dimDto.getMembers().forEach(mem -> {
                            Member member = modelCache.getMember(dimNumber, viewId, mem.getNum());
                            if (member == null) {
                                return;
                            }
                            this.buildMultiSelectF7ReturnValue(sb, member.getName(), mem.getScope());
                        });
                        List<TextEditSelectItem> selectItemList = dimDto.getMembers().stream()
                                .map(mem -> {
                                    TextEditSelectItem item = new TextEditSelectItem();
                                    item.setNumber(mem.getNum());
                                    item.setScope(mem.getScope().toString());
                                    return item;
                                })
                                .collect(Collectors.toList());
                        this.getPageCache().put(fieldKey + "_select", JSON.toJSONString(selectItemList));
                    }
                    // The trailing comma is removed as in closedCallBack; with no members the text
                    // becomes "".
                    this.getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                    this.getView().updateView(fieldKey);
                }
            }
        }
    }

    /**
     * Resets every field for a fresh layout: hidden dimensions get default members, and row and
     * column fields are emptied with their selections removed. "dimension_view" is cleared first,
     * so each dimension starts from its default view.
     */
    private void setDefaultData() {
        List<DimensionItem> allDimension = getAllDimension();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long datasetId = this.getDataSetId();
        this.getPageCache().remove("dimension_view");
        for (DimensionItem d : allDimension) {
            String fieldKey = d.getFieldKey();
            String dimNumber  = d.getNumber();
            Long viewId = AnalysisCanvasUserSelHelper.getDimDefaultView(modelCache,datasetId,dimNumber);
            if (AnalysisCanvasPluginConstants.isCustomItemHideField(d.getPanel())) {
                Map<String, String> defaultMember = new HashMap<>(16);
                // Default hidden members by number for system dimensions; a number missing from
                // the view leaves the member null, which clears the field below.
                defaultMember.put(SysDimensionEnum.Version.getNumber(), "VNone");
                defaultMember.put(SysDimensionEnum.Metric.getNumber(), "Money");
                defaultMember.put(SysDimensionEnum.Currency.getNumber(), "CNY");
                defaultMember.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                defaultMember.put(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
                defaultMember.put(SysDimensionEnum.DataType.getNumber(), "Budget");
                defaultMember.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                Member member = null;
                if (defaultMember.containsKey(dimNumber)) {
                    String memberNumber = defaultMember.get(dimNumber);
                    member = modelCache.getMember(dimNumber,viewId,memberNumber);
                }
                // For Entity, the model cache is asked for members under the member numbered
                // Entity with range DIRECTSUB_EXCLUDE; the first non-leaf one is used, or the
                // first member when all are leaves.
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Entity.getNumber(), viewId, "Entity", RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                    if (CollectionUtils.isNotEmpty(memberSort)) {
                        member = memberSort.stream().filter(e -> !e.isLeaf()).findFirst().orElseGet(() -> memberSort.get(0));
                        this.updateDimensionView(SysDimensionEnum.Entity.getNumber(),viewId);
                    }
                }
                // A user-defined dimension takes its root member, overriding any choice made
                // above.
                if (AnalysisCanvasPluginConstants.isUserDefineDimension(dimNumber)) {
                    member = modelCache.getRootMember(dimNumber,viewId);
                    this.updateDimensionView(dimNumber,viewId);
                }
                if (member != null) {
                    MemberModel memberModel = new MemberModel();
                    memberModel.setNum(member.getNumber());
                    memberModel.setScope(RangeEnum.ONLY.getIndex());
                    this.getPageCache().put(fieldKey,JSON.toJSONString(memberModel));
                    this.getModel().setValue(fieldKey, member.getId());
                } else {
                    this.getPageCache().remove(fieldKey);
                    this.getModel().setValue(fieldKey, null);
                }
            }  else {
                this.getPageCache().remove(fieldKey + "_select");
                this.getModel().setValue(fieldKey, null);
            }
            this.getView().updateView(fieldKey);
        }
    }

    /**
     * Appends one member to the display text: with range ONLY, "Sales" gives "Sales,"; with
     * another range it gives the name, a localized connector, the range name, then a comma.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的","AnalysisCanvasCompareEditPlugin_1","epm-eb-formplugin")).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    /**
     * Parses a string like ["rowpool","fieldKey"]: the outer brackets are cut off, the rest is
     * split on commas, and each part loses its first and last character, giving rowpool and
     * fieldKey.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Moves a dragged dimension to a pool or onto another dimension field. It returns false,
     * changing nothing, when the move is not allowed or would not change anything.
     */
    private boolean interChange(String target, String source) {
        List<DimensionItem> dimItems = this.getAllDimension();
        DimensionItem sourceDimItem = dimItems.stream()
                .filter(d -> d.getFieldKey().equals(source))
                .findFirst()
                .orElse(null);
        if (sourceDimItem == null) {
            return false;
        }
        // A Metric dimension in hidepool cannot be dragged out to a row or column pool.
        if (SysDimensionEnum.Metric.getNumber().equals(sourceDimItem.getNumber()) && "hidepool".equals(sourceDimItem.getPanel())) {
            this.getView().showTipNotification(ResManager.loadKDString("度量不允许移动至行维、列维。",
                    "AnalysisCanvasCateEditPlugin_9", "epm-eb-formplugin"));
            return false;
        }
        String sourcePanel = sourceDimItem.getPanel();
        if (StringUtils.isEmpty(sourcePanel) || StringUtils.isEmpty(target) || sourcePanel.equals(target)) {
            return false;
        }  else if ("rowpool".equals(target) || "colpool".equals(target) || "hidepool".equals(target)){
            List<DimensionItem> items = dimItems.stream().filter(e -> target.equals(e.getPanel())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(items) && ("rowpool".equals(target) || "colpool".equals(target))) {
                DimensionItem dimensionItem = items.get(0);
                this.getModel().setValue(dimensionItem.getFieldKey(), null);
                this.getView().updateView(dimensionItem.getFieldKey());
                dimensionItem.setPanel(sourcePanel);
            }
            sourceDimItem.setPanel(target);
        } else {
            DimensionItem targetItem = dimItems.stream()
                    .filter(d -> d.getFieldKey().equals(target))
                    .findFirst()
                    .orElse(null);
            if (targetItem == null || sourcePanel.equals(targetItem.getPanel())) {
                return false;
            }
            String targetPanel = targetItem.getPanel();
            sourceDimItem.setPanel(targetPanel);
            if ("rowpool".equals(targetPanel) || "colpool".equals(targetPanel)) {
                this.getModel().setValue(targetItem.getFieldKey(), null);
                this.getView().updateView(targetItem.getFieldKey());
                targetItem.setPanel(sourcePanel);
            }
        }
        // The source field is cleared because its value type changes between a member and display
        // text when it changes pool, then the changed list is written back to the cache.
        this.getModel().setValue(source, null);
        this.getView().updateView(source);
        this.updateAllDimCache(dimItems);
            return true;
    }

    /**
     * Builds the layout to save from the page cache. Hidden dimensions take their cached
     * MemberModel, whose members stay unset without one; row and column dimensions take their
     * "_select" list, with scope strings parsed as integers, or an empty list.
     */
    private DataModel buildDataModelFromPage(List<DimensionItem> allDims) {
        String dimViewStr = this.getPageCache().get("dimension_view");
        JSONObject dimensionViews;
        if (StringUtils.isNotEmpty(dimViewStr)) {
            dimensionViews = JSON.parseObject(dimViewStr);
        } else {
            dimensionViews = new JSONObject();
        }
        List<DimensionDto> hideDims = allDims.stream()
                .filter(d -> "hidepool".equals(d.getPanel()))
                .map(d -> {
                    DimensionDto dto = new DimensionDto();
                    dto.setDim(d.getNumber());
                    String memDtoJson = this.getPageCache().get(d.getFieldKey());
                    if (StringUtils.isNotEmpty(memDtoJson)) {
                        MemberModel memberModel = JSON.parseObject(memDtoJson, MemberModel.class);
                        dto.setMembers(Collections.singletonList(memberModel));
                    }
                    return dto;
                }).collect(Collectors.toList());

        List<DimensionDto> rowDims = allDims.stream()
                .filter(d -> "rowpool".equals(d.getPanel()))
                .map(d -> {
                    DimensionDto dto = new DimensionDto();
                    dto.setDim(d.getNumber());
                    String fieldKey = d.getFieldKey();
                    List<MemberModel> memberModels = Collections.emptyList();
                    String selectStr = this.getPageCache().get(fieldKey + "_select");
                    if (StringUtils.isNotEmpty(selectStr)) {
                        List<TextEditSelectItem> selectItems = JSON.parseArray(selectStr, TextEditSelectItem.class);
                        memberModels = selectItems.stream().map(item -> {
                                    MemberModel memberModel = new MemberModel();
                                    memberModel.setNum(item.getNumber());
                                    memberModel.setScope(Integer.parseInt(item.getScope()));
                                    return memberModel;
                                }).collect(Collectors.toList());
                    }
                    dto.setMembers(memberModels);
                    return dto;
                }).collect(Collectors.toList());

        List<DimensionDto> colDims = allDims.stream()
                .filter(d -> "colpool".equals(d.getPanel()))
                .map(d -> {
                    DimensionDto dto = new DimensionDto();
                    dto.setDim(d.getNumber());
                    String fieldKey = d.getFieldKey();
                    List<MemberModel> memberModels = Collections.emptyList();
                    String selectStr = this.getPageCache().get(fieldKey + "_select");
                    if (StringUtils.isNotEmpty(selectStr)) {
                        List<TextEditSelectItem> selectItems = JSON.parseArray(selectStr, TextEditSelectItem.class);
                        memberModels = selectItems.stream()
                                .map(item -> {
                                    MemberModel memberModel = new MemberModel();
                                    memberModel.setNum(item.getNumber());
                                    memberModel.setScope(Integer.parseInt(item.getScope()));
                                    return memberModel;
                                }).collect(Collectors.toList());
                    }
                    dto.setMembers(memberModels);
                    return dto;
                }).collect(Collectors.toList());
        DataModel dataModel = new DataModel();
        dataModel.setModel(getModelId());
        dataModel.setDataset(getDataSetId());
        dataModel.setHideFields(hideDims);
        dataModel.setRowFields(rowDims);
        dataModel.setColFields(colDims);
        dataModel.setDimensionViews(dimensionViews);
        return dataModel;
    }

    private void updateAllDimCache(List<DimensionItem> list) {
        this.getPageCache().put("all_dim", JSON.toJSONString(list));
    }

    /**
     * Copies the saved scheme through the service and opens the copy in a new main tab in edit
     * status, passing the canvas id on. The save-as log is written before the form is shown.
     */
    private void saveAs() {
        Long id = (Long) this.getModel().getValue("id");
        if (IDUtils.isEmptyLong(id)) {
            throw new KDBizException(ResManager.loadKDString("请先保存沙盘模拟比较方案。","AnalysisCanvasCateEditPlugin_6","epm-eb-formplugin"));
        }
        Long copyId = AnalysisCanvasCompareService.getInstance().copy(id);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_cmp");
        showParameter.setCloseCallBack(new CloseCallBack(this, "compareCloseCallback"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        showParameter.setPkId(copyId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("id", copyId);
        showParameter.setCaption(ResManager.loadKDString("另存为沙盘模拟比较方案","AnalysisCanvasCateEditPlugin_5","epm-eb-formplugin"));
        showParameter.setCustomParam("canvasId", this.getCanvasId());
        MultiLangEnumBridge opName = new MultiLangEnumBridge("另存为","AnalysisCanvasCompareEditPlugin_10","epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘比较方案ID：%1$s已另存。","AnalysisCanvasCompareEditPlugin_11","epm-eb-formplugin");
        AnalysisLogService.getInstance().writeOperateLog(this.getView(), "save", opName, opDesc, new String[]{String.valueOf(copyId)});
        this.getView().showForm(showParameter);
    }

    /**
     * Computes the comparison for the saved scheme and the canvas's sandboxes, then shows it in a
     * data form inside "previewpanel". Any exception is rethrown as a business exception carrying
     * its message.
     */
    private void initChildIframe() {
        Long id = (Long) this.getModel().getValue("id");
        if (IDUtils.isEmptyLong(id)) {
            throw new KDBizException(ResManager.loadKDString("请先保存沙盘模拟比较方案。","AnalysisCanvasCateEditPlugin_6","epm-eb-formplugin"));
        }
        CompareTable compareTable;
        try {
            compareTable = AnalysisCanvasCompareService.getInstance().getCompareDataByAll(id, this.getCanvasId(), this.getSandBoxId(), this.getView());
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
        FormShowParameter showParameter = new FormShowParameter();
        // The page id adds the current milliseconds, so each preview gets a new page id instead of
        // reusing an earlier one.
        String pageId = this.getView().getPageId() + "eb_analysiscanvas_cmp" + System.currentTimeMillis();
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_analysiscanvas_data");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("previewpanel");
        // The comparison table is handed to the preview form as a JSON custom parameter.
        showParameter.setCustomParam("compareTable", JSON.toJSONString(compareTable));
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the ids the box service lists for this canvas and converts each one to a Long.
     */
    private List<Long> getSandBoxId() {
        List<Object> ids = AnalysisCanvasBoxService.getInstance().loadCompareCanvas(getCanvasId());
        return ids.stream().map(IDUtils::toLong).collect(Collectors.toList());
    }

    /**
     * Takes the canvas id from the form's "canvasId" custom parameter, which saveAs also passes;
     * when that is empty it falls back to the record's "canvas" field.
     */
    private Long getCanvasId() {
        Long canvasId = (Long) this.getView().getFormShowParameter().getCustomParam("canvasId");
        if (IDUtils.isEmptyLong(canvasId)) {
            canvasId = ((DynamicObject) this.getModel().getValue("canvas")).getLong("id");
        }
        return canvasId;
    }

    /**
     * The dataset id comes only from the page cache, which afterLoadData and propertyChanged keep
     * in step with the dataset field.
     */
    private Long getDataSetId() {
        return IDUtils.toLong(this.getPageCache().get("dataset"));
    }

}
