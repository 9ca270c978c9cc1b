/*
 * Lists the fixed value settings of the chosen model in an entry grid and lets the user add,
 * modify, delete and refresh them. The model id is kept in the page cache under the model key.
 * getModelId reads it back, and refreshList empties the grid and reloads every
 * eb_fixedvaluesetting record of that model. Add and modify open the eb_fixedvalueedit form as a
 * modal dialog with the model and, for modify, a record id, and its close callback reloads the
 * grid. The model picker is narrowed by the filters from getModelFilter.
 */
package kd.epm.eb.formplugin.applytemplate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class FixedValueSettingListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String TOOLBARAP = "toolbarap";
    private static final String MODEL = "model";
    private static final String ADD_CLOSECALLBACK = "ADD_CLOSECALLBACK";
    private static final String ENTRYENTITY = "entryentity";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        // Registering this plugin on the model field sends its F7 lookups through beforeF7Select,
        // which narrows the list of models offered.
        BasedataEdit modelBaseDate = this.getView().getControl(MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the model the user last chose; when none is found the grid is not loaded and a
        // tip asks the user to pick one.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(MODEL, modelId.toString());
            modelChanged(modelId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "FixedValueSettingListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Stores the new model id where getModelId and openAddPage read it, then reloads the grid for
     * that model.
     */
    public void modelChanged(Long modelId) {
        this.getPageCache().put(MODEL, modelId.toString());
        refreshList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                Long modelId = model.getLong("id");
                //记住上次选择的体系
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                modelChanged(modelId);
            } else {
                // The cached id is dropped together with the field value before the grid is
                // reloaded.
                this.getPageCache().put(MODEL, null);
                refreshList();
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // add opens an empty edit form, modify passes the selected record id, and delete only asks
        // for confirmation here; the deletion itself runs in confirmCallBack.
        if ("add".equals(key)) {
            openAddPage(null);
        } else if ("delete".equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "FixedValueSettingListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The callback id delete_comfirm is matched in confirmCallBack, which deletes only
            // when the answer is positive.
            this.getView().showConfirm(ResManager.loadKDString("将会删除所选固定值设置，是否继续删除？", "FixedValueSettingListPlugin_2", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
        } else if ("refresh".equals(key)) {
            refreshList();
        } else if ("modify".equals(key)) {
            modify();
        }
    }

    /**
     * Only exactly one selected row can be edited; no row and several rows both get the same tip.
     * The hidden realid column holds the record id filled in by refreshList, and a row without it
     * is reported as missing.
     */
    private void modify() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length == 1) {
            Object realid = this.getModel().getValue("realid", selectRows[0]);
            if (realid == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据不存在或已删除。", "FixedValueSettingListPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            openAddPage(realid.toString());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "FixedValueSettingListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        if ("delete_comfirm".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            delete();
        }
    }

    /**
     * Deletes the records behind all selected rows in one call, found through their realid values;
     * rows with an empty realid are skipped. The grid is then rebuilt from the database so it
     * shows what remains.
     */
    private void delete() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> ids = new ArrayList<Long>(10);
        if (selectRows != null && selectRows.length > 0) {
            for (int selectRow : selectRows) {
                String id = (String) this.getModel().getValue("realid", selectRow);
                if (StringUtils.isNotEmpty(id)) {
                    ids.add(Long.parseLong(id));
                }
            }
        }
        DeleteServiceHelper.delete("eb_fixedvaluesetting", new QFilter[]{new QFilter("id", "in", ids)});
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "FixedValueSettingListPlugin_7", "epm-eb-formplugin", new Object[0]));
        refreshList();
    }

    /**
     * Rebuilds the grid from scratch: it empties the entry, stops when there is no model, and
     * otherwise loads the model's eb_fixedvaluesetting records in dseq order. The rows are created
     * in one batch after emptying, so record i fills row i.
     */
    private void refreshList() {
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(ENTRYENTITY); // 先清空再加载
        long modelId = this.getModelId();
        if (modelId == 0) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // Only these fields are loaded; entryentity.dimension supplies the names shown in the
        // adapt scope column.
        String selects = "id,fnumber,fixedtype,bizmodel,accountjson,modifier,modifydate,entryentity.dimension";
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_fixedvaluesetting", selects, new QFilter[]{qf}, "dseq asc");
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            dataModel.batchCreateNewEntryRow(ENTRYENTITY, dynamicObjects.length);
            for (int i = 0; i < dynamicObjects.length; i++) {
                dataModel.setValue("fixedtype", dynamicObjects[i].get("fixedtype"), i);
                // modifier is stored by its id, and realid keeps the record id that modify and
                // delete read back.
                dataModel.setValue("modifier", dynamicObjects[i].get("modifier.id"), i);
                dataModel.setValue("modifydate", dynamicObjects[i].get("modifydate"), i);
                dataModel.setValue("realid", dynamicObjects[i].get("id"), i);
                // The stored account JSON becomes a comma separated list of member names; see
                // resolveAccountJson.
                dataModel.setValue("accounttxt", resolveAccountJson(dynamicObjects[i].getString("accountjson"), modelCacheHelper, null), i);
                dataModel.setValue("bizmodel", dynamicObjects[i].getDynamicObject("bizmodel").getLong("id"), i);

                DynamicObjectCollection adaptEntry = dynamicObjects[i].getDynamicObjectCollection("entryentity");
                if (adaptEntry != null && adaptEntry.size() > 0) {
                    // Joins the names of the dimensions in the record's entry rows, so dimensions
                    // named Entity and Year give Entity,Year; a record without entry rows leaves
                    // adaptscope unset.
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject dynamicObject : adaptEntry) {
                        DynamicObject adapt = dynamicObject.getDynamicObject("dimension");
                        sb.append(adapt.getString("name")).append(",");
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    this.getModel().setValue("adaptscope", sb.toString(), i);
                }
            }
        }
    }

    /**
     * Reads the object stored under the account dimension number in the JSON and looks up each of
     * its keys as a member of that dimension through the model cache, with the given view id. The
     * member names are joined with commas, so keys of members named Sales and Cost give
     * Sales,Cost, and an empty object gives an empty string.
     */
    private String resolveAccountJson(String json, IModelCacheHelper modelCacheHelper, Long viewId) {
        String dimNumber = SysDimensionEnum.Account.getNumber();
        JSONObject jsonObject = JSONObject.parseObject(json);
        JSONObject dimJsonObj = (JSONObject) jsonObject.get(dimNumber);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : dimJsonObj.entrySet()) {
            Member member = modelCacheHelper.getMember(dimNumber, viewId, entry.getKey());
            sb.append(member.getName()).append(",");
        }
        // Drops the comma appended after the last name.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Opens eb_fixedvalueedit as a modal dialog for the current model; a non-empty id makes it
     * edit that record, otherwise it creates one. Without a model a tip is shown and nothing
     * opens.
     */
    private void openAddPage(String id) {
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "FixedValueSettingListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_fixedvalueedit");
        showParameter.setCustomParam(MODEL, this.getPageCache().get(MODEL));
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setCustomParam("id", id);
        }
        // This action id matches the check in closedCallBack, which reloads the grid when the
        // dialog closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ADD_CLOSECALLBACK");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(Boolean.TRUE);
        showParameter.setCaption(ResManager.loadKDString("固定值设置", "FixedValueSettingListPlugin_5", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("ADD_CLOSECALLBACK".equals(key)) {
            // A non-empty return value is reported as a successful save; the grid is reloaded in
            // either case.
            String id = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(id)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixedValueSettingListPlugin_6", "epm-eb-formplugin", new Object[0]));
            }
            refreshList();
        }
    }

    /**
     * Resolves the current model id. When the page cache holds an id, the model field decides: its
     * id replaces and re-caches the cached value, and an empty field yields 0, which refreshList
     * and openAddPage treat as no model. Otherwise the cached value is returned as it stands.
     */
    @Override
    public Long getModelId() {
        Long modelId = kd.epm.eb.common.utils.IDUtils.toLong(this.getPageCache().get(MODEL));
        if(kd.epm.eb.common.utils.IDUtils.isNotNull(modelId)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if(model == null){
                return 0L;
            }
            modelId = model.getLong("id");
            this.getPageCache().put(MODEL, modelId.toString());
        }
        return modelId;
    }

    /**
     * For the model field, adds the filters from getModelFilter to any filters already set on the
     * control and hands them to the F7 list, so only models that pass them can be picked.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key) && this.getControl(MODEL) != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }

    /**
     * Builds the filters that limit which models a view may choose. The application filter always
     * applies. When the parent view is the epm_user_assignperm page, models are also limited to
     * the ids from getLimitedModelListByUser; for any other parent, a model must be in at least
     * one of three permission sets. Without a parent view only the application filter is returned.
     */
    public static List<QFilter> getModelFilter(IFormView view){
        QFilter qf = ModelUtil.getModelQfilterByApp(view);
        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);
        if (null != view.getParentView()) {
            if ("epm_user_assignperm".equals(view.getParentView().getEntityId())) {
                // 授权体系
                Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(null);
                modelQFilters.add(new QFilter("id", "in", ids));
            } else {
                // For list style views the permission source is the bill form id they list, not
                // the generic list form id.
                String source = view.getEntityId();
                if (view instanceof ListView && "bos_list".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                } else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                } else if (view instanceof ListView && "bos_treelist".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                }
                QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
                QFilter haspermid = new QFilter("id", "in", FunPermissionHelper.getEffectiveByPermModel(source, ModelUtil.queryApp(view)));
                QFilter perRoleids = new QFilter("id", "in", FunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "epm_model",ModelUtil.queryApp(view)));
                // A model passes if any one of the three id sets contains it.
                modelQFilters.add(superid.or(haspermid).or(perRoleids));
            }
        }
        return modelQFilters;
    }

}
