/*
 * Drives a list of execution records for one model: a filter limits the rows to the model whose id
 * arrives as the MODELID form parameter, and the toolbar lets the user cancel, refresh, download
 * logs, delete or close. A download writes each selected record's log text to a temporary .txt
 * file and sends the client one download action per record. Deletion takes two steps: delete()
 * asks for confirmation, and confirmCallBack deletes the rows still selected, then clears the
 * selection and reloads. Clicking a hyperlink cell opens that record's log page in a new main tab
 * in place of the list's own hyperlink handling.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;

public class ExecuteRecordPlugin extends AbstractListPlugin implements SetFilterListener {

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) getControl("billlistap");
        // Filter, row-click and hyperlink events of the list are all routed to this plugin.
        billList.addSetFilterListener(this);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Added on every list load, so each refresh() query keeps the model restriction.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        event.getQFilters().add(qFilter);
    }

    public void afterCreateNewData(EventObject e) {
        refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // All toolbar actions run inside one try, so a failure in any of them is reported through
        // the shared exception handler.
        try {
            super.itemClick(evt);
            String key = evt.getItemKey();
            if ("cancelexecute".equals(key)) {
                cancelexecute();
            } else if ("refresh".equals(key)) {
                refresh();
            } else if ("downloadlog".equals(key)) {
                downloadlog();
            } else if("delete".equals(key)){
                delete();
            }else if("close".equals(key)){
                this.getView().close();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ExecuteRecordPlugin#itemClick", e);
        }
    }

    private void downloadlog(){
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Every selected row is downloaded, not just the first; selecting three rows sends three
        // download actions.
        if(selectedRows != null && selectedRows.size()>=1){
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Loads the full records so that executelog and casename can be read from each one.
            DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, billlist.getEntityType());
            for (DynamicObject dynamicObject : load) {
                downloadLog(dynamicObject);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择一行数据。",
                    "ExecuteRecordPlugin_0", "epm-eb-formplugin",
                    new Object[0]));
        }
    }


    private void downloadLog(DynamicObject doj){
        String casename = doj.getString("casename");
        String filename = ResManager.loadKDString("明细日志下载", "ExecuteRecordPlugin_1", "epm-eb-formplugin",
                new Object[0]);
        // The case name is appended to the resource text with no separator; ".txt" is added later
        // in createFileUrl.
        if(StringUtils.isNotEmpty(casename)){
            filename = filename + casename;
        }
        String fileUrl = createFileUrl(doj.getString("executelog"),filename);
        // The client gets a "download" action pointing at the temporary file URL.
        this.getClientViewProxy().addAction("download", fileUrl);
    }

    private IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    }

    private String createFileUrl(String log, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // String.getBytes() encodes with the platform's default charset. The bytes are then
            // wrapped in an input stream that the temp file cache stores under fileName plus
            // ".txt", returning its URL.
            outStream.write(log.getBytes());
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (Throwable ex) {
            // Any failure while building the stream is rethrown as a business exception carrying
            // the same message.
            throw new KDBizException(ex.getMessage());

        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".txt", inStream, 10000);
    }

    private void delete() {
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // A null or empty selection stops here, before any confirmation box appears.
        if(selectedRows == null || selectedRows.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("未选择行", "MetricSettingPlugin_3", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        // The delete itself happens in confirmCallBack; the callback id "delete_comfirm" must
        // match there exactly.
        this.getView().showConfirm(ResManager
                        .loadKDString("是否删除？", "TemplateListPlugin_21", "epm-eb-budget", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            super.confirmCallBack(event);
            String callBackId = event.getCallBackId();
            if("delete_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())){
                BillList billlist = (BillList) getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                // The selection is read again when the callback runs, and the ids go into a set,
                // so duplicates collapse.
                Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", collect);
                // Selected records whose executestatus is "0" are left out of the delete, so fewer
                // rows can disappear than were chosen, though the success message is the same.
                qFilter.and("executestatus","!=","0");
                DeleteServiceHelper.delete("eb_executecaserecord",qFilter.toArray());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FieldRegisterList_10", "epm-eb-formplugin",
                        new Object[0]));
                // Clearing the selection before the reload keeps deleted ids from staying
                // selected.
                billlist.clearSelection();
                refresh();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ExecuteRecordPlugin#confirmCallBack", e);
        }
    }

    private void refresh() {
        BillList billList = (BillList) getControl("billlistap");
        billList.refresh();
    }

    private void cancelexecute() {
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行", "ExecuteRecordPlugin_3", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Each row is cancelled on its own. A non-empty returned string counts as that row's error
        // text, and these texts are joined with no separator. If one row of three fails, only the
        // error tip appears and the success message does not.
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            String s = RuleCaseService.getInstance().setRecordCancelExecute((Long) primaryKeyValue);
            if (StringUtils.isNotEmpty(s)) {
                stringBuilder.append(s);
            }
        }
        if (stringBuilder.length() > 0) {
            this.getView().showTipNotification(stringBuilder.toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("取消执行成功", "ExecuteRecordPlugin_2", "epm-eb-formplugin",
                    new Object[0]));
        }
        // The list reloads whether or not any row reported an error.
        refresh();
    }


    public Long getModelId() {
        // Read by setFilter on every load; the parameter has to hold a Long.
        return (Long) getFormCustomParam("MODELID");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the list's own hyperlink handling leaves the log page opened by
        // hyperLinkClick as the only effect.
        args.setCancel(true);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        BillList control = (BillList) this.getControl("billlistap");

        // The focused row's id is used, so the link opens the log of the row the user is on.
        showLogPage((Long)control.getFocusRowPkId());

    }

    private void showLogPage(Long focusRowPkId) {

        Map<String, Object> openParameter = new HashMap<>(10);
        // formId chooses the log form, and executelogid matches the parameter name that
        // ExecuteCaseLogPlugin reads to find the record.
        openParameter.put("formId","eb_executecaselog");
        openParameter.put("executelogid",focusRowPkId);

        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }
}
