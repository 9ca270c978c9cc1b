/*
 * Runs the list page for RPA robot schemes: it sets up the model and creator filters, handles
 * toolbar actions (new, delete, copy, enable, disable, log, export, start RPA) and reloads the
 * list after each change. The selected model id lives in the page cache under "KEY_MODEL_ID".
 * afterCreateNewData and filterContainerSearchClick write it, setModelFilterComboItem clears it
 * and writes it back only when it is valid, and getModelId reads it and throws when it is missing
 * or zero. Toolbar actions run guard checks that throw KDBizException to stop the action, then
 * call the scheme DAO, write an operation log, notify the user and refresh the list. Deletion
 * waits for a confirmation dialog that is answered in confirmCallBack.
 */
package kd.epm.eb.formplugin.rpa;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.RpaService;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaTaskLogDao;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rpa.export.RpaExportService;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RpaSchemeListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RpaSchemeListPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        setModelFilterComboItem(commonFilterColumns);
        setDefaultCreator(commonFilterColumns);
    }

    /**
     * Falls back to the first combo item, or to "0" when the list is null or empty. Only the "0"
     * case shows the tip. For example, items with ids 3 and 7 give the default "3" and no tip.
     * This method never writes the page cache, so after a fallback getModelId keeps throwing until
     * a search click stores a model.
     */
    private void noModel(CommonFilterColumn filterColumn, List<ComboItem> comboItems) {
        String value = comboItems != null && comboItems.size() > 0 ? comboItems.get(0).getValue() : "0";
        filterColumn.setDefaultValue(value);
        if ("0".equals(value)) {
            getView().showTipNotification(ResManager.loadKDString("请新增体系。", "RpaSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric id. A numeric id is looked up
     * through ModelCacheContext.getOrCreate, and the result is true only when that cache holds a
     * model object.
     */
    private boolean isExistModel(String modelId) {
        IModelCacheHelper modelCache =
                ModelCacheContext.getOrCreate(Long.valueOf(Long.parseLong(modelId)));
        Model model = modelCache.getModelobj();
        if (model == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Does nothing unless a model id was cached earlier, for example by afterCreateNewData. The id
     * is taken out of the cache, the model combo is rebuilt from epm_model rows that pass
     * ModelUtil.getModelFilter, and the id goes back into the cache only if it exists and appears
     * among the new items.
     */
    private void setModelFilterComboItem(List<FilterColumn> commonFilterColumns) {
        String modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
        if (modelId == null) return;

        // The cache stays null from here on, unless the branch below writes the checked id back.
        this.getPageCache().put("KEY_MODEL_ID",null);

        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream().filter(c -> c.getFieldName().equals("model.name")).findFirst().orElse(null);
        if (filterColumn == null) return;

        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(getView()));

        DynamicObjectCollection col = QueryServiceHelper.query("model","epm_model","id,name",modelQFilters.toArray(new QFilter[0]),null);

        // Old items are dropped so the combo lists only the models returned by this query.
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e->comboItems.add(new ComboItem(new LocaleString(e.getString("name")),e.getString("id"))));
        filterColumn.setComboItems(comboItems);

        if (isExistModel(modelId)) {
            // Matches by the string id. For example, cached "5" against items "3" and "7" gives a
            // count of 0, so the default falls back to "3".
            long count = comboItems.stream()
                    .filter(model -> model != null && modelId.equals(model.getValue()))
                    .count();
            if (count == 0) {
                noModel(filterColumn, comboItems);
            } else {
                filterColumn.setDefaultValue(modelId);
                this.getPageCache().put("KEY_MODEL_ID", modelId);
            }
        } else {
            noModel(filterColumn, comboItems);
        }

    }

    /**
     * Takes the first column named "creater.name" and sets its default to the first "creater.id"
     * value in the column's control filters. When no such value exists it uses the placeholder
     * instead.
     */
    private void setDefaultCreator(List<FilterColumn> commonFilterColumns) {
        List<FilterColumn> creatorFilterColList = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("creater.name")).collect(Collectors.toList());
        CommonFilterColumn creatorFilterCol = (CommonFilterColumn) creatorFilterColList.get(0);

        // "103" stands for the current user and is replaced in setFilter
        String selectCreator = "103";
        ControlFilters filters = creatorFilterCol.getContext().getControlFilters();
        if(filters!=null){
            if(filters.getFilter("creater.id")!=null && filters.getFilter("creater.id").size()>0){
                selectCreator = filters.getFilter("creater.id").get(0).toString();
            }

        }
        creatorFilterCol.setDefaultValue(selectCreator);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("model.id".equals(args.getFieldName())) {
            args.setCustomQFilters(ModelUtil.getModelFilter(getView()));
            args.getCustomParams().put("callFromRefBillEdit", true);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The model comes from the "model.id" filter value when present. Otherwise it comes from
        // the selected main org ids, but only when exactly one is selected. For example, no model
        // filter and two selected ids leave modelId at 0, which shows the tip and leaves the cache
        // unchanged.
        QFilter qFilter = args.getQFilter("model.id");
        Long modelId = 0L;
        if (null != qFilter) {
            modelId = IDUtils.toLong(qFilter.getValue());
        }
        if (IDUtils.isNull(modelId) && args.getSearchClickEvent().getSelectMainOrgIds().size() == 1) {
            modelId = args.getSearchClickEvent().getSelectMainOrgIds().get(0);
        }
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "RpaSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            // The model is saved as the user's last choice and also cached for this page, so later
            // toolbar actions see it through getModelId.
            UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the toolbar's item clicks to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = 0L;
        try {
            modelId = UserSelectUtils.getUserSelectModelId(getView());
            Set<Long> permIds = ModelUtil.getModelIds(this.getView(), false);
            if (CollectionUtils.isNotEmpty(permIds)) {
                if (!permIds.contains(modelId)) {
                    modelId = permIds.iterator().next();
                }
            }
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("请新增体系。", "RpaSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请新增体系。", "RpaSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }

    /**
     * Selection is cleared before the reload, so the next action does not act on rows picked
     * before the refresh.
     */
    private void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        switch (itemKey) {
            case "btn_new":
                openSchemePage();
                break;
            case "btn_del":
                checkIsSelectData(selectedRows);
                checkDataOwnerShip(selectedRows);
                checkDataIsExistedEnable(selectedRows);
                // Deletion itself waits for the dialog. Its callback id "deleteConfirm" is handled
                // in confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("确认删除数据？", "RpaSchemeListPlugin_20", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteConfirm", this));
                break;
            case "btn_copy":
                copyRpaScheme();
                break;
            case "btn_enable":
                checkIsSelectData(selectedRows);
                checkDataOwnerShip(selectedRows);
                modifyRpaSchemeStatus(RpaConstants.Status.ENABLE);
                break;
            case "btn_disable":
                checkIsSelectData(selectedRows);
                checkDataOwnerShip(selectedRows);
                modifyRpaSchemeStatus(RpaConstants.Status.DISABLE);
                break;
            case "btn_log":
                checkIsSelectOneData(selectedRows);
                // The task log page receives the primary key of the single selected row.
                openRpaTaskLogPage(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            case "btn_export":
                checkIsSelectOneData(selectedRows);
                // MANUAL makes exportData write a success task log before it builds the export.
                exportData(RpaConstants.RpaLogType.MANUAL);
                break;
            case "btn_rpa":
                checkIsSelectOneData(selectedRows);
                startRpa();
                break;
            case "btn_refresh":
                refreshBillList();
                break;
        }
    }

    /**
     * Opens the scheme form in a new main tab in add-new mode and passes the current model.
     * getModelId throws when no model is cached, so the form is not shown. The close callback
     * leads to closedCallBack, which refreshes this list.
     */
    private void openSchemePage() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_rpa_scheme");
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallback"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("RPA机器人方案", "RpaSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("model", getModelId());
        this.getView().showForm(showParameter);
    }

    private void openRpaTaskLogPage(Long rpaSchemeId) {
        // The page id joins the view's page id, the scheme id and a fixed suffix. For example,
        // "p1" and 42 give "p1" + "42" + "actionTaskLog", so each scheme gets its own log tab id.
        String pageId = this.getView().getPageId() + rpaSchemeId + "actionTaskLog";
        ListShowParameter lsp = new ListShowParameter();
        lsp.setPageId(pageId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_rpa_task_log");
        lsp.setCustomParam("KEY_MODEL_ID", getModelId());
        lsp.setCustomParam("schemeId", rpaSchemeId);
        this.getView().showForm(lsp);
    }

    private void deleteRpaScheme() {

        // Selected rows are read again when the confirmation returns. An empty selection ends
        // quietly, without a log or notification.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        RpaSchemeDao.getInstance().deleteById(ids);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "RpaSchemeListPlugin_5", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA机器人方案ID“%1$s”已删除。", "RpaSchemeListPlugin_6", "epm-eb-formplugin");
        // The log argument is the list's toString form, such as "[12, 15]", which fills the %1$s
        // slot in the description.
        writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), null, "delete", opName, opDesc, ObjUtils.getStringArray(new Object[]{ids.toString()}));
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaSchemeListPlugin_7", "epm-eb-formplugin", new Object[0]));
        refreshBillList();

    }

    private void copyRpaScheme() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // Unlike the throwing checks, a wrong row count only shows a tip and returns.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RpaSchemeListPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        RpaSchemeDao.getInstance().copyRpaScheme(id);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("复制", "RpaSchemeListPlugin_9", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA机器人方案, id: %1$s, 复制成功。", "RpaSchemeListPlugin_10", "epm-eb-formplugin");
        writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), null, "copy", opName, opDesc, ObjUtils.getStringArray(new Object[]{id}));
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "RpaSchemeListPlugin_11", "epm-eb-formplugin", new Object[0]));
        refreshBillList();
    }

    /**
     * Returns the left value of the export pair, which startRpa treats as the download file, or
     * null when the export service returns no pair. The right value is a URL: it is registered for
     * a temporary file check under the "eb_rpa_scheme" form and the BGMD application number, then
     * sent to the client as a download action.
     */
    private String exportData(RpaConstants.RpaLogType rpaLogType) {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        this.checkIsSelectOneData(selectedRows);
        Long rpaSchemeId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        // Disabled schemes cannot be exported. This check throws before any task log is written.
        this.checkSelectOneDataIsEnable(rpaSchemeId);

        // An RPA-type export skips this log, so only manual exports record a task log here.
        if (rpaLogType == RpaConstants.RpaLogType.MANUAL) {
            RpaScheme rpaScheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);
            RpaTaskLogDao.getInstance().saveTaskLog("", "", "success", rpaScheme, RpaConstants.RpaLogType.MANUAL);
        }

        Pair<String, String> pair = RpaExportService.getInstance().getExportUrl(rpaSchemeId, this.getView());
        if (pair == null) return null;
        String url = pair.getRight();
        ImportAndExportUtil.addTempFileCheck(url, "eb_rpa_scheme", (ApplicationTypeEnum.BGMD).getAppnum(), 10000);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        return pair.getLeft();
    }

    /**
     * The steps run in order: require a configured process, export the data, stop quietly if the
     * export yields no file, resolve the process, then queue the task. A scheme with no process
     * fails before any export or download happens.
     */
    private void startRpa() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        Long rpaSchemeId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        RpaScheme rpaScheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);
        if (StringUtils.isBlank(rpaScheme.getRpaProcess())) {
            throw new KDBizException(ResManager.loadKDString("未配置机器人流程。", "RpaSchemeListPlugin_25", "epm-eb-formplugin", new Object[0]));
        }
        String downloadFile = this.exportData(RpaConstants.RpaLogType.RPA);
        if (StringUtils.isBlank(downloadFile)) {
            return;
        }
        Pair<String, String> processIdAndCode = RpaService.getInstance().getProcessIdAndCode(rpaScheme.getRpaProcess());
        // File names default to an empty list. They are parsed as a JSON string array only when
        // the "exportFileNames" page cache entry is not blank.
        List<String> fileNames = Collections.emptyList();
        String exportFileNames = this.getPageCache().get("exportFileNames");
        if (StringUtils.isNotBlank(exportFileNames)) {
            fileNames = JSONObject.parseArray(exportFileNames, String.class);
        }
        try {
            // The right element of the process pair is passed as the process argument. Any failure
            // is logged with its stack trace and rethrown as a KDBizException carrying the same
            // message, so the success log and notice below are skipped.
            RpaService.getInstance().addTask(processIdAndCode.getValue(), rpaScheme.getRpaRobot(), downloadFile, fileNames, rpaScheme);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }

        MultiLangEnumBridge opName = new MultiLangEnumBridge("启动RPA", "RpaSchemeListPlugin_27", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA已启动。", "RpaSchemeListPlugin_28", "epm-eb-formplugin");
        writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), null, "start", opName, opDesc, null);
        this.getView().showSuccessNotification(ResManager.loadKDString("RPA机器人启动完成，请留意执行结果。", "RpaSchemeListPlugin_22", "epm-eb-formplugin", new Object[0]));
    }

    private void checkIsSelectData(ListSelectedRowCollection selectedRows) {
        // An empty selection throws KDBizException, which stops the toolbar case that called it.
        if (selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择数据。", "RpaSchemeListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void checkSelectOneDataIsEnable(Long RpaSchemeId) {
        // Throws when any returned row has the disabled status value. If the query returns no row,
        // the check passes.
        DynamicObjectCollection dynamicObjects = RpaSchemeDao.getInstance().queryStatus(Collections.singletonList(RpaSchemeId));
        if (dynamicObjects.stream().anyMatch(dynamicObject -> RpaConstants.Status.DISABLE.getBoolVal() == dynamicObject.getBoolean("status"))) {
            throw new KDBizException(ResManager.loadKDString("请启用方案后，再启动RPA或导出数据。", "RpaSchemeListPlugin_24", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows) {
        // Requires exactly one selected row. Both zero and several rows throw.
        if (selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "RpaSchemeListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }
    
    private void checkDataOwnerShip(ListSelectedRowCollection selectedRows) {
        // Passes when the user has admin permission for the current model. Otherwise the DAO must
        // confirm the rows belong to the current user. getModelId may throw first when no model is
        // cached.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (!this.checkIsModelPerm() && !RpaSchemeDao.getInstance().checkDataBelongToCurrentUser(ids, this.getUserId())) {
            throw new KDBizException(ResManager.loadKDString("非体系管理员只能操作自己创建的RPA机器人方案。", "RpaSchemeListPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
    }

    private boolean checkIsModelPerm() {
        // Asks for the permitted model ids with the flag set to true, unlike afterCreateNewData
        // which passes false. An empty set means no permission.
        Set<Long> permIds = ModelUtil.getModelIds(this.getView(), true);
        return CollectionUtils.isNotEmpty(permIds) && permIds.contains(this.getModelId());
    }

    private void checkDataIsExistedEnable(ListSelectedRowCollection selectedRows) {
        // Rejects the whole delete if even one selected scheme is enabled. No partial delete is
        // attempted.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects = RpaSchemeDao.getInstance().queryStatus(ids);
        if (dynamicObjects.stream().anyMatch(dynamicObject -> RpaConstants.Status.ENABLE.getBoolVal() == dynamicObject.getBoolean("status"))) {
            throw new KDBizException(ResManager.loadKDString("已启用的方案不可删除。", "RpaSchemeListPlugin_13", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void modifyRpaSchemeStatus(RpaConstants.Status status) {
        // All selected ids are updated in one DAO call. The log and notice are chosen by status,
        // and the list reloads after either status.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        RpaSchemeDao.getInstance().updateStatus(status, ids);
        if (status == RpaConstants.Status.ENABLE) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("启用", "RpaSchemeListPlugin_14", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA机器人方案, id: %1$s, 启用成功。", "RpaSchemeListPlugin_15", "epm-eb-formplugin");
            writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), null, "enable", opName, opDesc, ObjUtils.getStringArray(new Object[]{ids.toString()}));
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "RpaSchemeListPlugin_16", "epm-eb-formplugin", new Object[0]));
        }

        if (status == RpaConstants.Status.DISABLE) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("禁用", "RpaSchemeListPlugin_17", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA机器人方案, id: %1$s, 禁用成功。", "RpaSchemeListPlugin_18", "epm-eb-formplugin");
            writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), null, "disable", opName, opDesc, ObjUtils.getStringArray(new Object[]{ids.toString()}));
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "RpaSchemeListPlugin_19", "epm-eb-formplugin", new Object[0]));
        }
        this.refreshBillList();

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (callBackId.equals("deleteConfirm") && e.getResult().equals(MessageBoxResult.Yes)) {
            deleteRpaScheme();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        refreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Optional<QFilter> first = e.getQFilters().stream().filter(q -> "creater.id".equals(q.getProperty()) && "103".equals(String.valueOf(q.getValue()))).findFirst();
        first.ifPresent(qFilter -> qFilter.__setValue(this.getUserId()));
        e.setOrderBy("id desc");

    }

    @Override
     public Long getModelId() {
        String modelIdStr = (String)this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr)) {
            long modelId = Long.parseLong(modelIdStr);
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "RpaSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
            } else {
                return modelId;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "RpaSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }
}
