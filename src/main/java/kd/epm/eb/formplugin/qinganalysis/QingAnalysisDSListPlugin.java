/*
 * Manages a list of Qing analysis data sources that belong to one selected model. The chosen model
 * is kept in two places, the page cache under "model" and the "model" field. afterCreateNewData
 * and propertyChanged keep these in step, and getModelId and getListQFilter read them to limit the
 * "billlistap" list to that model. Toolbar clicks in itemClick lead to new, copy, publish,
 * cancel-publish, delete, refresh, open-analysis and variable-config actions. Most of them read
 * the selected rows, call QingAnalysisDSService, show a notification, write a log and refresh the
 * list. Deletion runs only after a confirm dialog answers through the "confirmDel" callback, and
 * edit pages report back through "addCloseCallback" so the list reloads when they close.
 */
package kd.epm.eb.formplugin.qinganalysis;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSConstants;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSService;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements BeforeF7SelectListener so the model chooser can be filtered; registerListener
 * attaches it to the "model" field.
 */
public class QingAnalysisDSListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Resolves the model to start with; the false argument and the "model" key are passed
        // through to UserSelectUtil as they stand.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNull(modelId)) {
            BillList billList = this.getView().getControl("billlistap");
            // "1 != 1" matches no row, so with no model the list shows nothing instead of data
            // sources from every model.
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。", "QingAnalysisDsListPlugin_3", "epm-eb-formplugin"));
            return;
        }
        // The user's choice is saved before caching so the next page opening starts from the same
        // model.
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        cacheModelId(modelId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this, "model");
        this.addItemClickListeners("toolbarap");
        BillList billList = this.getControl("billlistap");
        // Hyperlink clicks in the list reach hyperLinkClick, which opens the edit page for the
        // clicked row.
        billList.addHyperClickListener(this);
    }

    private void cacheModelId(Long modelId) {
        // The cache is written before the field value. If setValue raises propertyChanged, the
        // cached id already equals the new one and that handler returns early instead of saving
        // and refreshing a second time.
        this.getPageCache().put("model", String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
    }

    private void refreshListData() {
        BillList billList = this.getView().getControl("billlistap");
        // Clearing the selection stops toolbar actions from working on rows picked under the
        // previous model.
        billList.clearSelection();
        billList.setFilter(getListQFilter());
        billList.refresh();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("model".equals(propName)) {
            // Limits the chooser to models the view allows, then lets NewF7Utils handle the rows
            // already selected in the list parameter.
            PluginUtils.setModelFilter(beforeF7SelectEvent, this.getView());
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter, beforeF7SelectEvent);
        }
    }

    private QFilter getListQFilter() {
        // Uses getModelId, so when neither the cache nor the field holds a model the filter
        // becomes model = 0.
        return new QFilter("model", "=", this.getModelId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // Reads the id that was just picked in the F7 field; an empty pick puts the previously
            // cached id back so the page never stays without a model.
            Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if (IDUtils.isNull(modelId)) {
                this.getModel().setValue("model", this.getPageCache().get("model"));
            } else {
                // Choosing the model already in the cache does nothing, which also covers the
                // setValue made by cacheModelId.
                if (modelId.equals(IDUtils.toLong(this.getPageCache().get("model")))) {
                    return;
                }
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                cacheModelId(modelId);
                refreshListData();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_new":
                this.openEditPage(null);
                break;
            case "btn_copy":
                copyData();
                break;
            case "btn_publish":
                publish();
                break;
            case "btn_pub_cancel":
                cancelPublish();
                break;
            case "btn_del":
                ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
                // Delete is checked here but done in delData, after the confirm dialog, which
                // reads the selection again.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "QingAnalysisDsListPlugin_4", "epm-eb-formplugin"));
                    return;
                }

                List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                DynamicObjectCollection dynamicObjects = QingAnalysisDSService.getInstance().queryStatus(ids);
                // One released row among those selected blocks the whole delete. For example, with
                // three rows where one has the RELEASE status, nothing is deleted.
                if (dynamicObjects.stream().anyMatch(dynamicObject -> QingAnalysisDSConstants.Status.RELEASE.getValue().equals(dynamicObject.getString("status")))) {
                    this.getView().showTipNotification(ResManager.loadKDString("发布状态的数据源不允许删除。", "QingAnalysisDsListPlugin_16", "epm-eb-formplugin"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "QingAnalysisDsListPlugin_12", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDel", this));
                break;
            case "btn_refresh":
                this.refreshListData();
                break;
            case "btn_qing":
                this.openQingAnalysis();
                break;
            case "btn_var":
                openVariableConfigPage();
                break;
            default:
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        // The cast assumes that list hyperlink events arrive as BillListHyperLinkClickEvent; the
        // row's primary key becomes the id of the edit page.
        Object pkId = ((BillListHyperLinkClickEvent)e).getCurrentRow().getPrimaryKeyValue();
        this.openEditPage(pkId.toString());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the list's own hyperlink handling so only the edit page from hyperLinkClick
        // opens.
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only a Yes on the "confirmDel" dialog deletes; Cancel or closing the box leaves the data
        // as it is.
        if ("confirmDel".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.delData();
        }
    }

    /**
     * 编辑
     *
     * @param id 数据源主键，为空时新增
     */
    private void openEditPage(String id) {
        // Reads the model straight from the cache, so a model that exists only in the field is not
        // seen here until getModelId or cacheModelId has cached it.
        String model = this.getPageCache().get("model");
        if (StringUtils.isEmpty(model)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "QingAnalysisDsListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_qinganalysisds");
        showParameter.setCustomParam("model", model);
        // The action id "addCloseCallback" is what closedCallBack matches to refresh the list
        // after the page closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        // A non-empty id opens that record in EDIT status and passes it both as primary key and as
        // custom parameter "id"; null or empty opens a blank ADDNEW page.
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("轻分析数据源修改", "QingAnalysisDsListPlugin_1", "epm-eb-formplugin"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("轻分析数据源新增", "QingAnalysisDsListPlugin_2", "epm-eb-formplugin"));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 轻分析跳转
     */
    private void openQingAnalysis() {
        String model = this.getPageCache().get("model");
        if (StringUtils.isEmpty(model)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "QingAnalysisDsListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        // Opening analysis needs exactly one selected row; zero or several rows give the same tip.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "QingAnalysisDsListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());

        DynamicObjectCollection dyObjects = QingAnalysisDSService.getInstance().queryStatus(Collections.singletonList(id));
        // An empty result means the selected record no longer exists, for example deleted in
        // another session.
        if (CollectionUtils.isEmpty(dyObjects)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在。", "QingAnalysisDsListPlugin_13", "epm-eb-formplugin"));
            return;
        }
        DynamicObject dyObject = dyObjects.get(0);
        String status = dyObject.getString("status");
        // Only data sources with the RELEASE status can be opened in the analysis report.
        if (!QingAnalysisDSConstants.Status.RELEASE.getValue().equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先发布数据源。", "QingAnalysisDsListPlugin_14", "epm-eb-formplugin"));
            return;
        }

        // Runs the same check that publish uses against the current view before the report opens;
        // in publish a null return marks a failed check.
        QingAnalysisDSService.getInstance().publishCheck(id, getView());

        // 打开报表
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("eb_qinganalysisds_ap");
        showParameter.setCustomParam("model", model);
        // Here the id goes in as a Long, while openEditPage passes it as a String.
        showParameter.setCustomParam("id", id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("轻分析", "QingAnalysisDsListPlugin_22", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    private void openVariableConfigPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qingds_varconf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Gets the model through getModelId, so it can fall back to the field value; with no model
        // at all the page receives "0".
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        this.getView().showForm(showParameter);
    }

    /**
     * 删除
     */
    private void delData() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The selection is read again when the dialog is confirmed, and an empty selection ends
        // the method without a call to the service.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Deletion comes first; notification, log and refresh follow only if the service call
        // returns normally.
        QingAnalysisDSService.getInstance().delete(ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "QingAnalysisDsListPlugin_6", "epm-eb-formplugin"));
        writeLog("delete",
                new MultiLangEnumBridge("删除", "QingAnalysisDsListPlugin_20", "epm-eb-formplugin"),
                new MultiLangEnumBridge("删除成功。", "QingAnalysisDsListPlugin_6", "epm-eb-formplugin"));
        this.refreshListData();
    }

    /**
     * 复制
     */
    private void copyData() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行要复制的数据。", "QingAnalysisDsListPlugin_5", "epm-eb-formplugin"));
            return;
        }
        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        // copy returns the id of the new record. The list is refreshed so the copy shows up, and
        // then the copy opens for editing.
        long newId = QingAnalysisDSService.getInstance().copy(id);
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "QingAnalysisDsListPlugin_7", "epm-eb-formplugin"));
        writeLog("cppy",
                new MultiLangEnumBridge("复制", "QingAnalysisDsListPlugin_21", "epm-eb-formplugin"),
                new MultiLangEnumBridge("复制成功。", "QingAnalysisDsListPlugin_7", "epm-eb-formplugin"));
        this.refreshListData();
        this.openEditPage(String.valueOf(newId));
    }

    /**
     * 发布
     */
    private void publish() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "QingAnalysisDsListPlugin_4", "epm-eb-formplugin"));
            return;
        }
        // Each selected row is checked on its own, and rows whose publishCheck returns null are
        // left out. For example, with three rows selected and one failing, only the other two are
        // released.
        List<Long> ids = selectedRows.stream().map(row -> {
            Long id = IDUtils.toLong(row.getPrimaryKeyValue().toString());
            DsDataModel dataModel = QingAnalysisDSService.getInstance().publishCheck(id, this.getView());
            return dataModel == null ? null : id;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // If every row fails the check, no status changes and no success message or log entry is
        // produced.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        QingAnalysisDSService.getInstance().updateStatus(QingAnalysisDSConstants.Status.RELEASE, ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "QingAnalysisDsListPlugin_10", "epm-eb-formplugin"));
        writeLog("publish",
                new MultiLangEnumBridge("发布", "QingAnalysisDsListPlugin_17", "epm-eb-formplugin"),
                new MultiLangEnumBridge("发布成功。", "QingAnalysisDsListPlugin_10", "epm-eb-formplugin"));
        this.refreshListData();
    }

    /**
     * 取消发布
     */
    private void cancelPublish() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "QingAnalysisDsListPlugin_4", "epm-eb-formplugin"));
            return;
        }
        // Cancelling does not look at the current status; every selected row is set to SAVE,
        // including rows that were never released.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        QingAnalysisDSService.getInstance().updateStatus(QingAnalysisDSConstants.Status.SAVE, ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("取消发布成功。", "QingAnalysisDsListPlugin_9", "epm-eb-formplugin"));
        writeLog("cancelPublish",
                new MultiLangEnumBridge("取消发布", "QingAnalysisDsListPlugin_18", "epm-eb-formplugin"),
                new MultiLangEnumBridge("发布已取消。", "QingAnalysisDsListPlugin_19", "epm-eb-formplugin"));
        this.refreshListData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only pages opened by openEditPage use this action id, so other dialogs, such as the
        // variable-config page, do not trigger a refresh.
        if ("addCloseCallback".equals(actionId)) {
            this.refreshListData();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the model condition to each query the list makes, so rows from other models stay
        // hidden even before refreshListData sets its own filter.
        e.getQFilters().add(getListQFilter());
    }

    @Override
    public Long getModelId() {
        // The cache is checked first and the field value is the fallback. For example, with an
        // empty cache and a field holding a model whose id is 123, "123" is cached and 123 is
        // returned; with no field value the method returns 0 without caching anything.
        String modelId = this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject value = (DynamicObject)this.getModel().getValue("model");
            if (value == null) {
                return 0L;
            }
            modelId = value.getString("id");
            this.getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    @Override
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
        // Hides the business model and dataset name columns in addition to those the parent class
        // hides in this mode.
        super.addColumnKeysToHide4NewEb(colsToHide);
        colsToHide.add("bizmodel.name");
        colsToHide.add("dataset.name");
    }
}
