/*
 * Backs a list of rule-case execution log records: it filters the rows to the model and report
 * process passed in the form's custom parameters, and handles the toolbar actions. Execute builds
 * a request from those parameters and hands it to the execution controller. Continue re-runs the
 * case behind one selected log on a thread pool. Cancel, delete and download act on the selected
 * log rows. Each run opens a background job dialog that carries the new log id. When that dialog
 * closes, the "jobClose" callback refreshes the list; deletion runs only from the confirmation
 * callback, after the status check in the click handler.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.IClientViewProxy;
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
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.consumer.JobRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.controller.ReportRuleExecController;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表方案执行列表插件
 */

public class ReportRuleCaseExecPlugin extends AbstractListPlugin {

    /**
     * Registers the toolbar click listener and the hyperlink listener on the list, so that
     * itemClick and billListHyperLinkClick receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billlistap = this.getView().getControl("billlistap");
        billlistap.addHyperClickListener(this);
    }

    /**
     * Sets the list's initial filter from the form's custom parameters; a null or empty id adds no
     * condition for that field. Any failure is passed to the shared exception handler instead of
     * being thrown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            Long reportProcessId = this.getReportProcessId();
            BillList billlistap = this.getView().getControl("billlistap");
            FilterParameter fp = new FilterParameter();
            if (IDUtils.isNotEmptyLong(reportProcessId)) {
                QFilter filter = new QFilter("reportprocess", "=", reportProcessId);
                fp.setFilter(filter);
            }
            Long modelId = this.getModelId();
            if (IDUtils.isNotEmptyLong(modelId)) {
                QFilter filter = new QFilter("model", "=", modelId);
                fp.setFilter(filter);
            }
            billlistap.setFilterParameter(fp);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#afterCreateNewData", ex);
        }
    }

    /**
     * Runs on every list query and adds the report process and model conditions as custom filters.
     * Both conditions are added when both ids are present, so the rows shown always match the
     * context the form was opened with.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        try {
            super.setFilter(e);
            Long reportProcessId = this.getReportProcessId();
            if (IDUtils.isNotEmptyLong(reportProcessId)) {
                e.getCustomQFilters().add(new QFilter("reportprocess", "=", reportProcessId));
            }
            Long modelId = this.getModelId();
            if (IDUtils.isNotEmptyLong(modelId)) {
                e.getCustomQFilters().add(new QFilter("model", "=", modelId));
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#setFilter", ex);
        }
    }

    /**
     * Sends each toolbar key to its branch; unknown keys do nothing. Any exception in a branch,
     * including the KDBizException thrown by the delete status check, is caught at the bottom and
     * passed to CommonServiceHelper.dealException.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKey = evt.getItemKey();
            switch (itemKey) {
                case "execute":
                    // Every field of the request comes from a form custom parameter, so execution
                    // works on the context the caller passed in, not on the selected rows.
                    ReportRuleExecRequest reportRuleExecRequest = new ReportRuleExecRequest();
                    reportRuleExecRequest.setModelId(this.getModelId());
                    reportRuleExecRequest.setBizModelId(this.getBizModelId());
                    reportRuleExecRequest.setReportProcessId(this.getReportProcessId());
                    reportRuleExecRequest.setEntityId(this.getEntityId());
                    reportRuleExecRequest.setTemplate(this.getTemplate());
                    reportRuleExecRequest.setExecMemberMap(this.getAllMembers());
                    reportRuleExecRequest.setViewMap(this.getViewMap());
                    Map<String, String> result = ReportRuleExecController.getInstance()
                            .execRuleCase(reportRuleExecRequest, this.getView(), new CloseCallBack());
                    // The controller's result map carries "status", "msg" and "logid". A "failed"
                    // status shows the message and starts no job. Any other status uses "logid" to
                    // build the job dialog that tracks that run.
                    if ("failed".equals(result.get("status"))) {
                        this.getView().showErrorNotification(result.get("msg"));
                        return;
                    } else {
                        JobInfo jobInfo = this.createJobInfo(result.get("logid"));
                        JobFormInfo jobFormInfo = this.createJobFormInfo(jobInfo);
                        JobForm.dispatch(jobFormInfo, this.getView());
                    }
                    break;
                case "cancel":
                    BillList billlistap = this.getView().getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                    if (CollectionUtils.isEmpty(selectedRows)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("请选择要操作的执行记录。", "RuleCase_0",
                                        "epm-eb-formplugin"));
                        return;
                    } else {
                        // Each primary key is cast to Long, so the list's key type must be Long;
                        // any other type raises ClassCastException, which the outer catch handles.
                        // The set also removes duplicate ids before the logs are cancelled.
                        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                        Set<Long> collect = Arrays.stream(primaryKeyValues).map(v -> (Long)v).collect(Collectors.toSet());
                        RuleExecLogService.getInstance().cancelTaskLogs(collect);
                        this.writeLog("cancel",
                                new MultiLangEnumBridge("取消执行", "ExecuteRuleServiceImpl_12", "epm-eb-formplugin"),
                                new MultiLangEnumBridge("取消执行成功", "ExecuteRecordPlugin_2", "epm-eb-formplugin"));
                        this.getView()
                                .showSuccessNotification(ResManager.loadKDString("取消成功。", "DecomposeTaskPlugin_14", "epm-eb-formplugin"));
                        // Fetching the control again and refreshing it makes the rows show the
                        // cancelled status that cancelTaskLogs wrote.
                        billlistap = this.getView().getControl("billlistap");
                        billlistap.refresh();
                        return;
                    }
                case "delete":
                    billlistap = this.getView().getControl("billlistap");
                    selectedRows = billlistap.getSelectedRows();
                    if (CollectionUtils.isEmpty(selectedRows)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("请选择要操作的执行记录。", "RuleCase_0", "epm-eb-formplugin"));
                        return;
                    }
                    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    // Reads the current status of every selected log from the database and does
                    // not use the list cache. One executing, queued or cancelling row blocks the
                    // whole deletion by throwing before the confirmation dialog opens.
                    DynamicObjectCollection dojColl = QueryServiceHelper.query("eb_ruleexeccaselog", "status"
                            , new QFilter("id", "in", primaryKeyValues).toArray());
                    for (DynamicObject doj : dojColl) {
                        String status = doj.getString("status");
                        if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(status)
                                || ReportRuleExecStatusEnum.QUEUE.getCode().equals(status)
                                || ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode().equals(status)) {
                            throw new KDBizException(ResManager.loadKDString("不允许删除正在执行或排队中的的执行记录。",
                                    "RuleCase_1", "epm-eb-formplugin"));
                        }
                    }
                    // Only a confirmation is shown here. The rows are deleted in confirmCallBack
                    // under the "delete" callback id, once the user accepts.
                    this.getView().showConfirm(ResManager.loadKDString("确认删除数据？", "RpaEntityRefListPlugin_4",
                                    "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("delete", this));
                    break;
                case "btn_continue":
                    BillList billList = this.getControl("billlistap");
                    Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();
                    // Continue works on exactly one log, so zero rows or several rows both stop
                    // here with a tip.
                    if (billListPk == null || billListPk.length != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "BgAvailBalanceListPlugin_3", "epm-eb-formplugin"));
                        return;
                    }
                    DynamicObject logDoj = BusinessDataServiceHelper.loadSingle(billListPk[0], billList.getEntityType());
                    // The log's case field holds the text written by createJonLog below, number +
                    // "-" + name. The part before the first "-" is taken as the case number: for
                    // example "RC01-Budget" gives "RC01". With no "-" present, the whole value is
                    // used.
                    String caseNumber = logDoj.getString("case");
                    caseNumber = StringUtils.substringBefore(caseNumber, "-");
                    // Case numbers are looked up within the current model, so the same number
                    // under another model is not matched.
                    QFilter caseFilter = new QFilter("model", "=", this.getModelId());
                    caseFilter.and("number", "=", caseNumber);
                    DynamicObject caseOne = QueryServiceHelper.queryOne("eb_ruleexeccase", "id"
                            , caseFilter.toArray());
                    if (caseOne == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("规则方案不存在。", "bizRuleGroupListPlugin_44", "epm-eb-formplugin"));
                        return;
                    }
                    DynamicObject caseDoj = BusinessDataServiceHelper.loadSingle(caseOne.getLong("id"), "eb_ruleexeccase");
                    CaseUpdateStatusEnum updatestatus = CaseUpdateStatusEnum.getStatusByCode(caseDoj.getString("updatestatus"));
                    // Cases that are staged, being updated or whose update failed cannot be
                    // continued; the user is told to check them and nothing runs.
                    if (CaseUpdateStatusEnum.STAGING == updatestatus ||
                            CaseUpdateStatusEnum.UPDATE_ING == updatestatus || CaseUpdateStatusEnum.UPDATE_FAIL == updatestatus) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。", "bizRuleGroupListPlugin_42", "epm-eb-formplugin"));
                        return;
                    }
                    // A case waiting for an update only raises a Yes/No confirmation with the id
                    // "barExec", and the method returns. No execution starts on this path.
                    if (CaseUpdateStatusEnum.UPDATE_WAIT == updatestatus) {
                        this.getView().showConfirm(ResManager.loadKDString("您选择的行中有待更新状态的方案，请确认是否自动更新。", "DataReleaseSchemeEditPlugin_22",
                                        "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("barExec", this));
                        return;
                    }
                    // The new task log is created before submission, so a failure in the try block
                    // can still be recorded against this log id. Its case text is built as
                    // number-name, which the continue branch later splits.
                    Long logId = RuleExecLogService.getInstance().createJonLog(this.getModelId(), caseDoj.getString("number") + "-" + caseDoj.getString("name"));
                    try {
                        // The case entity is refreshed through the service before RuleCase.of
                        // wraps it. The command carries both the new log id and the selected log
                        // id as the run to continue from.
                        DynamicObject _doj = RuleCaseService.getInstance().updateCaseEntity(caseDoj);
                        RuleExecCommand ruleExecCommand = new RuleExecCommand();
                        ruleExecCommand.setRuleCase(RuleCase.of(_doj));
                        ruleExecCommand.setTaskLogId(logId);
                        ruleExecCommand.setContinueLogId(logDoj.getLong("id"));
                        JobRuleExecConsumer ruleExecConsumer = new JobRuleExecConsumer(ruleExecCommand);
                        // Submission is asynchronous. The success log entry is written once the
                        // consumer is queued, not when the rule run finishes.
                        EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(ruleExecConsumer);
                        this.writeLog("executeRule",
                                new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54",
                                        "epm-eb-formplugin"),
                                new MultiLangEnumBridge("执行规则方案[%1$s、%2$s]成功。", "BizRuleGroupListPlugin2_59",
                                        "epm-eb-formplugin"),
                                new String[]{caseDoj.getString("number"), caseDoj.getString("name")});
                    } catch (Exception e) {
                        // If preparing or submitting the command fails, the new log is marked
                        // EXEC_FAIL with the exception message and a failure entry is written. The
                        // job dialog below is still opened for that log id.
                        this.getView().showTipNotification(ResManager.loadResFormat("任务%1提交失败，请稍后重试。", "", "epm-eb-formplugin", caseDoj.getString("number")));
                        RuleExecLogService.getInstance().updateExecStatus(logId
                                , null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), e.getMessage());
                        this.writeLog("executeScheme",
                                new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54",
                                        "epm-eb-formplugin"),
                                new MultiLangEnumBridge("执行规则方案[%1$s、%2$s]失败。", "BizRuleGroupListPlugin2_60",
                                        "epm-eb-formplugin"),
                                new String[]{caseDoj.getString("number"), caseDoj.getString("name")});
                    }
                    // The job tracks the log created above, whether or not the submission
                    // succeeded, and turns the numeric id into text for the job parameters.
                    JobInfo jobInfo = this.createJobInfo(logId + "");
                    JobFormInfo jobFormInfo = this.createJobFormInfo(jobInfo);
                    JobForm.dispatch(jobFormInfo, this.getView());
                    break;
                case "download":
                    // Each selected row is loaded in full and handled separately, so selecting
                    // three rows triggers three separate file downloads.
                    BillList billlist = this.getControl("billlistap");
                    ListSelectedRowCollection selectedRows1 = billlist.getSelectedRows();
                    if (selectedRows1 == null || selectedRows1.size() < 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                                "ExecuteRecordPlugin_0", "epm-eb-formplugin"));
                        break;
                    }
                    primaryKeyValues = selectedRows1.getPrimaryKeyValues();
                    DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, billlist.getEntityType());
                    for (DynamicObject dynamicObject : load) {
                        this.downloadLog(dynamicObject);
                    }
                    break;
                case "refresh":
                    billlistap = this.getView().getControl("billlistap");
                    billlistap.refresh();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#itemClick", e);
        }
    }

    /**
     * Joins all detail log lines of one execution record into a text file and sends the client a
     * download action for it. The file is named after the record's trace id, or "notraceid" when
     * that is empty. If the record has no detail rows, a tip naming the trace id is shown and no
     * file is produced.
     */
    private void downloadLog(DynamicObject doj) {
        long id = doj.getLong("id");
        String traceid = doj.getString("traceid");
        if (StringUtils.isEmpty(traceid)) {
            traceid = "notraceid";
        }
        QFilter qFilter = new QFilter("mainlog", "=", id);
        DynamicObjectCollection dojColl = QueryServiceHelper.query("eb_rulecaselogdetaill", "detaillog",
                qFilter.toArray());
        if (dojColl.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadResFormat("[%1]无明细规则。", "RuleCase_2",
                    "epm-eb-formplugin", traceid));
            return ;
        }
        StringBuilder sb = new StringBuilder();
        // Each detail line ends with CRLF, so two detail rows become "a\r\nb\r\n" in the file.
        for (DynamicObject childDoj : dojColl) {
            sb.append(childDoj.getString("detaillog")).append("\r\n");
        }
        String fileUrl = this.createFileUrl(sb.toString(), traceid);
        this.getClientViewProxy().addAction("download", fileUrl);
        this.getView().showSuccessNotification(ResManager.loadKDString("下载成功。", "RuleCase_3", "epm-eb-formplugin"));
    }

    /**
     * Fetches the client proxy service from the view; it is used to push the browser-side download
     * action.
     */
    private IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
    }

    /**
     * Puts the log text in the temporary file cache and returns a URL for it. getBytes uses the
     * platform default charset, so the file's encoding follows the server's settings. Any failure
     * while writing the buffer is thrown again as KDBizException carrying only the original
     * message.
     */
    private String createFileUrl(String log, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            outStream.write(log.getBytes());
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        }
        // The ".txt" suffix is added here, so callers pass a bare name. The final argument is the
        // timeout given to the temp file cache.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".txt", inStream, 10000);
    }

    /**
     * Wraps the job in a progress dialog that may be moved to the background and is tied to this
     * page and its root page. Its close callback id "jobClose" is what closedCallBack checks
     * before refreshing the list.
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        String caption = ResManager.loadKDString("规则执行", "RuleCase_4", "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(3600);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "jobClose"));
        return jobFormInfo;
    }

    /**
     * Builds a realtime job that runs the ReportExecRuleTask class in the current language for the
     * current user. A random UUID becomes the job id, so every call creates a distinct job. The
     * stop, notify and timeout settings apply to that one run.
     */
    private JobInfo createJobInfo(String logId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.ReportExecRuleTask");
        String jobName = ResManager.loadKDString("等待执行业务规则", "RuleCase_5", "epm-eb-formplugin");
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        jobInfo.setTimeout(3600);
        jobInfo.setOverTime(true);
        jobInfo.setExecuteTime(3600);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);
        // These parameters are the only context handed to the task: the page, the app, the form
        // entity type and the log id it should follow. pageId and parentPageId both take this
        // page's id.
        Map<String, Object> customParams = new HashMap(16);
        customParams.put("pageId", this.getView().getPageId());
        customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());
        customParams.put("logId", logId);
        jobInfo.setParams(customParams);
        return jobInfo;
    }

    /**
     * Cancel ends the callback at once. Any other result goes on to the callback id, and only
     * "delete" is acted on here; other ids, including a Yes or No answer to "barExec", fall
     * through and do nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            super.confirmCallBack(event);
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Cancel == result) {
                return;
            } else {
                String callBackId = event.getCallBackId();
                if ("delete".equals(callBackId)) {
                    BillList billlistap = this.getView().getControl("billlistap");
                    // The selection is read again when the user confirms, so the rows deleted are
                    // the ones selected at that moment. The status check from itemClick is not
                    // repeated.
                    ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                    String entryEntity = "eb_ruleexeccaselog";
                    QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
                    // The execution log entity is used as the entity name for deleting the selected
                    // log rows.
                    DeleteServiceHelper.delete(entryEntity, qFilter.toArray());

                    // Detail rows are removed by their mainlog link to the deleted logs. This runs
                    // after the main delete, so a failure here is reported through dealException
                    // after the main log rows are already gone.
                    QFilter qFilter2 = new QFilter("mainlog", "in", selectedRows.getPrimaryKeyValues());
                    DeleteServiceHelper.delete("eb_rulecaselogdetaill", qFilter2.toArray());
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RuleCase_6", "epm-eb-formplugin"));
                    this.writeLog("delete",
                            new MultiLangEnumBridge("删除", "QingAnalysisDsListPlugin_20", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("删除成功。", "QingAnalysisDsListPlugin_6", "epm-eb-formplugin"));
                    billlistap.refresh();
                }
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#confirmCallBack", e);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * Refreshes the list only when the job dialog opened by createJobFormInfo closes, so the rows
     * show the status the run reached. Other close actions only reach the superclass handler.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        try {
            super.closedCallBack(event);
            String actionId = event.getActionId();
            if ("jobClose".equals(actionId)) {
                BillList billlistap = this.getView().getControl("billlistap");
                billlistap.refresh();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#closedCallBack", e);
        }

    }

    /**
     * Cancelling the event stops the default hyperlink behaviour. Instead, a generic list of the
     * clicked log's detail rows opens in a new main tab, filtered by mainlog and ordered by
     * execseq.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            args.setCancel(true);
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId("bos_list");
            formShowParameter.setBillFormId("eb_rulecaselogdetaill");
            formShowParameter.setParentPageId(this.getView().getPageId());
            QFilter qFilter = new QFilter("mainlog", "=", currentRow.getPrimaryKeyValue());
            formShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "execseq"));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadKDString("规则方案执行日志明细列表", "RuleCase_7", "epm-eb-formplugin"));
            this.getView().showForm(formShowParameter);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#billListHyperLinkClick", e);
        }
    }

    /**
     * Reads the report process id from the form's custom parameters. The value is cast to Long, so
     * a different stored type throws ClassCastException, and a missing key gives null.
     */
    private Long getReportProcessId() {
        return (Long) this.getFormCustomParam("reportProcessId");
    }

    @Override
    public Long getModelId() {
        // Returns the model id from the custom parameters. It drives the list filter, the
        // execution request and the case lookup in the continue branch.
        return (Long) this.getFormCustomParam("modelId");
    }

    public Long getBizModelId() {
        return (Long) this.getFormCustomParam("bizModelId");
    }

    public String getTemplate() {
        return (String) this.getFormCustomParam("template");
    }

    public Long getEntityId() {
        return (Long) this.getFormCustomParam("entityId");
    }

    /**
     * Parses the "allMembers" parameter as JSON mapping a dimension key to a set of member
     * strings, for example {"Entity":["E1","E2"]}. An empty or missing value gives an empty map,
     * never null.
     */
    public Map<String, Set<String>> getAllMembers() {
        String allMembers = (String)this.getFormCustomParam("allMembers");
        if (StringUtils.isEmpty(allMembers)) {
            return new HashMap(0);
        } else {
            return (Map<String, Set<String>>) JsonUtils.readValue(allMembers, new TypeReference<Map<String, Set<String>>>() {
            });
        }

    }

    /**
     * Parses the "viewMap" parameter as JSON from a string key to a Long id. An empty or missing
     * value gives an empty map, so the request always receives a non-null map.
     */
    public Map<String, Long> getViewMap() {
        String viewMapStr = (String)this.getFormCustomParam("viewMap");
        if (StringUtils.isEmpty(viewMapStr)) {
            return new HashMap(0);
        } else {
            return (Map<String, Long>) JsonUtils.readValue(viewMapStr, new TypeReference<Map<String, Long>>() {
            });
        }
    }
}
