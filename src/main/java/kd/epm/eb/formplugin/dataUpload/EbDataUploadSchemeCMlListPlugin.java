/*
 * Manages a list of data-upload schemes (entity eb_modelupload) scoped to one source model chosen
 * in the list's filter. The page cache carries the model id: afterCreateNewData seeds
 * "userSelectModel", filterContainerInit consumes it to build and default the model filter and
 * stores the result under "srcmodel", and a search click overwrites "srcmodel". getModelId reads
 * "srcmodel" and is needed by add, the upload-log list and the admin-mode checks on toolbar and
 * hyperlink clicks. Toolbar keys route to add, delete, copy, upload, log and refresh handlers.
 * Deletion takes two steps: befroeDelete narrows the selection and asks for confirmation, and
 * confirmCallBack deletes whatever is still selected.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * List plugin that keys every action to the source model id held in the page cache;
 * getBizEntityNumber ties the list to eb_modelupload.
 */
public class EbDataUploadSchemeCMlListPlugin extends AbstractListPlugin {

    /**
     * One-shot page-cache key: written when the page data is created and cleared again by the
     * first filterContainerInit that reads it.
     */
    private static final String MODEL_SELECT_CACHE = "userSelectModel";
    /**
     * Serves both as the page-cache key for the current model id and as the scheme property that
     * list filters match on.
     */
    private static final String MODEL = "srcmodel";

    @Override
    public void afterCreateNewData(EventObject e) {
        // When no model id can be found for this user the page cannot work, so creation stops with
        // a business exception.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "", Boolean.FALSE);
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("不存在任何体系，请新增体系。", "EbDataUploadSchemeListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }
        getPageCache().put(MODEL_SELECT_CACHE, modelId.toString());
        // An id that IDUtils treats as empty is cleared again, so filterContainerInit returns
        // early and sets no default.
        if (IDUtils.isNull(modelId)) {
            getPageCache().put(MODEL_SELECT_CACHE, null);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // A null value means nothing was seeded, or it was already used by an earlier init, so the
        // filter stays as it is.
        String modelid = getPageCache().get(MODEL_SELECT_CACHE);
        if (modelid == null) {
            return;
        }
        // Clearing right after reading makes the defaulting below run only once per seeding.
        getPageCache().put(MODEL_SELECT_CACHE, null);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // The common filter must contain a srcmodel.name column, otherwise get() throws on the
        // empty Optional.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream().filter(c -> c.getFieldName().equals("srcmodel.name")).findFirst().get();
        List<QFilter> modelQFilters = new ArrayList<>(16);
        // Combo options are limited to the models returned for this view by ModelUtil's filter,
        // the same filter used for F7 selection below.
        modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
        DynamicObject[] load = BusinessDataServiceHelper.load("epm_model", "id,name", modelQFilters.toArray(new QFilter[]{}), null);
        filterColumn.getComboItems().clear();//重新赋值，要不每次都附加最后显示出一堆
        List<ComboItem> comboItems = new ArrayList<>(16);
        for (DynamicObject dynamicObject : load) {
            Object id = dynamicObject.get("id");
            if (id != null) {
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                // A model with no name in the current locale is still listed, with a label such as
                // "id:123" for id 123.
                if (name == null) {
                    name = "id:" + id;
                }
                ComboItem comboItem = new ComboItem(new LocaleString(name), String.valueOf(id));
                comboItems.add(comboItem);
            }
        }
        filterColumn.setComboItems(comboItems);

        // The cached id has to parse as a long for the model-cache lookup to run.
        if (isExistModel(modelid)) {
            // The model must also be among the options just built; a model that exists but is
            // outside the visible list falls back to noModel.
            long count = comboItems.stream().filter(model -> model != null && modelid.equals(model.getValue())).count();
            if (count == 0) {
                noModel(filterColumn, comboItems);
            } else {
                filterColumn.setDefaultValue(modelid);
                // Stores the model id under "srcmodel" so getModelId works before the user clicks
                // search.
                getPageCache().put(MODEL, modelid);
            }
        } else {
            noModel(filterColumn, comboItems);
        }
    }

    /**
     * Defaults the filter to the first option; with no options it uses "0", which matches no
     * schemes, and shows a tip to add a model.
     */
    private void noModel(CommonFilterColumn filterColumn, List<ComboItem> comboItems) {
        // For example, options with values ["101","102"] give "101", and a null or empty list
        // gives "0".
        String value = (comboItems != null && comboItems.size() > 0) ? comboItems.get(0).getValue() : "0";
        filterColumn.setDefaultValue(value);
        if ("0".equals(value)) {
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。", "EbDataUploadSchemeListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The F7 picker for the model field gets the same restriction as the combo options.
        if ((MODEL + ".id").equals(args.getFieldName())) {
            args.setCustomQFilters(ModelUtil.getModelFilter(getView()));
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // The model id comes from the srcmodel.id filter value when that filter is present;
        // otherwise it stays at 0.
        QFilter qFilter = args.getQFilter(MODEL + ".id");
        Long modelId = 0L;
        if (qFilter != null) {
            modelId = IDUtils.toLong(qFilter.getValue());
        }
        // Fallback: when no model filter value is set and exactly one main org is selected, that
        // selected id is cast to Long and used as the model id.
        if (IDUtils.isNull(modelId) && args.getSearchClickEvent().getSelectMainOrgIds().size() == 1) {
            modelId = (Long) args.getSearchClickEvent().getSelectMainOrgIds().get(0);
        }
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[0]));
        } else {
            // A valid id is saved as the user's selection and cached under "srcmodel", so later
            // add and log actions use it.
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

            getPageCache().put(MODEL, modelId.toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Looks only at the merged filters for a condition on the srcmodel property.
        boolean hasModel = false;
        List<QFilter> filters = e.getMergeQFilters();
        for (QFilter filter : filters) {
            if (filter != null) {
                if (filter.getProperty().equals(MODEL)) {
                    hasModel = true;
                    break;
                }
            }
        }
        // With no model condition, srcmodel = 0 is added so the list shows no rows instead of
        // schemes from all models.
        if (!hasModel) {
            e.getQFilters().add(new QFilter(MODEL, "=", 0L));
        }
        // Newest changes first; refresh sets the same order so the list stays sorted the same way
        // after reloads.
        e.setOrderBy("modifydate desc");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_add":
                addNew();
                break;
            case "btn_delete":
                befroeDelete(key);
                break;
            case "btn_copy":
                batchCopy();
                break;
            case "btn_dataupload":
                dataTransMission(key);
                break;
            case "btn_uploadlogs":
                opLogList();
                break;
            case "btn_refresh":
                refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            // Reloads the list after the add form closes, so a newly saved scheme appears.
            case "addNewCloseCallBack":
                refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Runs only for the delete confirmation answered Yes; it deletes the rows selected now,
        // which befroeDelete may already have cut down to schemes with no upload log.
        if (("btn_delete").equals(callBackId) && MessageBoxResult.Yes == result) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            List<Object> ids = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                ids.add(selectedRow.getPrimaryKeyValue());
            }
            // Deletes every selected scheme in one call; the first log entry records how many ids
            // were deleted, e.g. "3" for three rows.
            DeleteServiceHelper.delete("eb_modelupload", new QFilter[]{new QFilter("id", "in", ids)});
            writeLog("delete",
                    new MultiLangEnumBridge("删除体系间上传方案", "EbDataUploadSchemeCMlListPlugin_0", "epm-eb-formplugin")
                    , new MultiLangEnumBridge("删除%1$s条数据",
                            "EbDataUploadSchemeCMlListPlugin_1", "epm-eb-formplugin"), new String[]{ids.size() + ""});
            refresh();
            writeLog("delete", new MultiLangEnumBridge("删除", "AbstractMultiReportPlugin_60", "epm-eb-budget")
                    , new MultiLangEnumBridge("体系间数据上传方案删除成功", "AbstractMultiReportPlugin_142", "epm-eb-budget"));
            getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                    "EbDataUploadSchemeCMlListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void addNew() {
        // getModelId throws when no model is cached, so the form never opens without a source
        // model.
        long modelId = getModelId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("eb_modelupload");
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCaption(ResManager.loadKDString("体系间数据上传方案",
                "EbDataUploadSchemeCMlListPlugin_4", "epm-eb-formplugin", new Object[0]));
        //页签打开页面
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "addNewCloseCallBack"));
        //入参
        baseShowParameter.setCustomParam("srcmodel", String.valueOf(modelId));
        getView().showForm(baseShowParameter);
    }

    /**
     * Checks the selection before delete; the actual delete happens in confirmCallBack under
     * callback id key.
     */
    private void befroeDelete(String key) {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // With nothing selected it shows a tip and opens no dialog.
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
                    "EbDataUploadSchemeCMlListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 过滤掉已有上传记录的方案，进行提示
        List<Object> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        // Looks for upload-log records that reference any selected scheme.
        QFilter qFilter = new QFilter("modelupload", "in", ids);
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_modelupload_log", "modelupload", new QFilter[]{qFilter});
        // When no selected scheme has a log, all of them are offered for deletion as they are.
        if (load == null || load.length == 0) {
            //弹框提示
            getView().showConfirm(ResManager.loadKDString("是否删除所选择的方案？",
                    "EbDataUploadSchemeCMlListPlugin_6", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
            return;
        }
        // Each scheme that has a log record is dropped from the candidate ids.
        for (DynamicObject object : load) {
            ids.remove(object.get("modelupload.id"));
        }
        // The selection is cleared and rebuilt with only the deletable rows, because
        // confirmCallBack deletes from the grid's selection, not from this list.
        billlist.clearSelection();
        // If every selected scheme has logs, nothing can be deleted and only a tip is shown.
        if (ids.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("所选择的方案已经存在上传记录，不允许删除。",
                    "EbDataUploadSchemeCMlListPlugin_7", "epm-eb-formplugin", new Object[0]));
        } else {
            // Maps the remaining ids back to their grid row keys from the original selection.
            int[] intRows = selectedRows.stream().filter(s -> ids.contains(s.getPrimaryKeyValue())).mapToInt(s -> s.getRowKey()).toArray();
            billlist.selectRows(intRows);
            getView().showConfirm(ResManager.loadKDString("仅支持删除无上传数据的方案，确认删除？",
                    "EbDataUploadSchemeCMlListPlugin_8", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
        }
    }

    private void batchCopy() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Copy needs exactly one selected row; zero or several rows both give the same tip.
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请先选中一条要复制的数据。",
                    "EbDataUploadSchemeCMlListPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 取出id
        List<Object> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        // Loads the full scheme so that every field can be copied.
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("eb_modelupload").getDynamicObjectType());
        // The row may have been deleted by someone else; the list is refreshed to drop it.
        if (load == null || load.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("所选数据不存在。",
                    "EbDataUploadSchemeCMlListPlugin_10", "epm-eb-formplugin", new Object[0]));
            refresh();
            return;
        }
        List<DynamicObject> copyDynamicObjects = new ArrayList<>(load.length);

        // Each clone made in this call gets the same timestamp and user for its create and modify
        // fields.
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        for (DynamicObject object : load) {
            copyDynamicObjects.add(clonObject(object, now, userId));

        }
        // Saves the clones, reloads the list, then logs the number copied.
        SaveServiceHelper.save(copyDynamicObjects.toArray(new DynamicObject[0]));
        refresh();
        writeLog("copy",
                new MultiLangEnumBridge("复制方案", "EbDataUploadSchemeCMlListPlugin_11", "epm-eb-formplugin")
                , new MultiLangEnumBridge("已复制%1$s条数据。",
                        "EbDataUploadSchemeCMlListPlugin_12", "epm-eb-formplugin"), new String[]{copyDynamicObjects.size() + ""});
    }

    @Override
    public String getBizEntityNumber() {
        return "eb_modelupload";
    }

    private void dataTransMission(String key) {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "EbDataUploadSchemeCMlListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The upload form gets the scheme id as a string parameter.
        String schemeId = selectedRows.get(0).getPrimaryKeyValue().toString();
        DynamicObject query = QueryServiceHelper.queryOne("eb_modelupload", "status", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(schemeId))});
        // A scheme whose status flag is false cannot be uploaded; the form is not opened.
        if (!query.getBoolean("status")) {
            getView().showTipNotification(ResManager.loadKDString("方案已禁用，不允许上传。",
                    "EbDataUploadSchemeCMlListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_datatransmission");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the button key, so the close event arrives with actionId
        // "btn_dataupload".
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("schemeid", schemeId);
        getView().showForm(formShowParameter);
    }

    private void opLogList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The log list shows only records whose scheme's source model is the current model.
        lsp.getListFilterParameter().getQFilters().add(new QFilter("modelupload.srcmodel", "=", getModelId()));
        lsp.setBillFormId("eb_modelupload_log");
        // The page id joins the form id, model id and this page's id, e.g. model 100 and page "p1"
        // give "eb_modelupload_log100_p1", so each model and parent page gets its own tab.
        lsp.setPageId(lsp.getBillFormId() + getModelId() + "_" + this.getView().getPageId());
        lsp.setCloseCallBack(new CloseCallBack(this, "log_close"));
        getView().showForm(lsp);
    }

    private void refresh() {
        BillList billlist = this.getControl("billlistap");
        // Selection is cleared so later delete or copy actions cannot use rows that are no longer
        // shown.
        billlist.clearSelection();
        billlist.setOrderBy("modifydate desc");
        billlist.refresh();
    }

    private boolean isExistModel(String modelId) {
        // True only when the cache helper for the model and its model object are both non-null.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
        if (orCreate == null) {
            return Boolean.FALSE;
        }
        Model model = orCreate.getModelobj();
        if (model == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Makes an unsaved copy of a scheme: all fields are copied, then id, audit fields and number
     * are replaced so the copy counts as a new record.
     */
    private DynamicObject clonObject(DynamicObject formObject, Date now, Long userId) {
        DynamicObject toObject = BusinessDataServiceHelper.newDynamicObject("eb_modelupload");
        DynamicObjectUtils.copy(formObject, toObject);
        // A new global id is needed; keeping the copied id would make the save hit the source
        // scheme.
        toObject.set("id", DBServiceHelper.genGlobalLongId());
        toObject.set("modifier", userId);
        toObject.set("modifydate", now);
        toObject.set("creater", userId);
        toObject.set("createdate", now);
        // The number is derived from the source scheme's number, not from any earlier copy.
        toObject.set("number", this.getOnlyNumber(formObject));
        return toObject;
    }

    /**
     * number.copy
     * number.copy1
     */
    private String getOnlyNumber(DynamicObject formObject) {
        // Base candidate is the source number plus ".copy", e.g. "A" becomes "A.copy".
        String number = formObject.getString("number") + ".copy";
        List<QFilter> qFilters = new ArrayList<>(6);
        // Number clashes are checked only among schemes with the same source and target model and
        // biz values.
        qFilters.add(new QFilter("srcmodel", "=", formObject.getLong("srcmodel.id")));
        qFilters.add(new QFilter("srcbiz", "=", formObject.getLong("srcbiz.id")));
        qFilters.add(new QFilter("tarmodel", "=", formObject.getLong("tarmodel.id")));
        qFilters.add(new QFilter("tarbiz", "=", formObject.getLong("tarbiz.id")));

        // Matches numbers that start with the base but not copies of copies, so "A.copy2" matches
        // while "A.copy2.copy" does not.
        QFilter qFilter = new QFilter("number", "like", number + "%");
        qFilter.and("number", "not like", number + "%.copy%");
        qFilters.add(qFilter);
        // Only the most recently created match is read, and its suffix decides the next number.
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_modelupload", "number", qFilters.toArray(new QFilter[0]), "createdate desc", 1);
        // With no match the plain base, e.g. "A.copy", is free.
        if (objects.size() == 0) {
            return number;
        }
        String oldNumber = ((DynamicObject) objects.get(0)).getString("number");
        // If the newest match is the base itself, the suffix starts at 1, giving "A.copy1".
        if (number.equals(oldNumber)) {
            return number + 1;
        } else {
            // Otherwise the text after the base is parsed and increased, e.g. "A.copy3" gives
            // "A.copy4"; a suffix that is not numeric makes parseInt throw NumberFormatException.
            int num = Integer.parseInt(oldNumber.substring(number.length())) + 1;
            return number + num;
        }
    }

    @Override
    public Long getModelId() {
        // Returns the model id cached under "srcmodel"; an empty cache throws, which stops any
        // caller that needs a model.
        String cache = getPageCache().get(MODEL);
        if (StringUtils.isEmpty(cache)) {
            throw new KDBizException(ResManager.loadKDString("请选择源体系。",
                    "EbDataUploadSchemeCMlListPlugin_15", "epm-eb-formplugin", new Object[0]));
        } else {
            return Long.valueOf(cache);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs the admin-mode check for the current model on every toolbar click except btn_close;
        // getModelId throws first if no model is cached.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("btn_close"));
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // When the admin-mode check returns true, the hyperlink is not passed on to the base
        // handler.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            return;
        }
        super.hyperLinkClick(hyperLinkClickEvent);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            // The list hyperlink event is cancelled as well, so the default open action does not
            // run.
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }


}
