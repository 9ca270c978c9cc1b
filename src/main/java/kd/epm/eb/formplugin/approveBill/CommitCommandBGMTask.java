/*
 * Runs the submit, export, examine-check and cancel-commit commands of a budget task form.
 * doExecute collects the selected report records through getRptTemps, which fills in their status
 * and bill id. It then builds an ApproveBillSubMitInfo from page-cache values and the task list
 * record, and runs the checks in order: task enabled, missing or invalid reports, metric, then
 * examine. After that it either submits through the central-bill path or opens a dimension-range
 * confirmation form. The constructor fixes the command key, which picks every branch.
 * beforeExecute sets an examine-only page-cache flag that doExecute reads and afterExecute
 * removes. submitResult, filled during a central-bill submit, is handed to the approve-bill plugin
 * in afterExecute, and the approve-bill info is cached lazily.
 */
package kd.epm.eb.formplugin.approveBill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 提交和导出的命令
 */
public class CommitCommandBGMTask extends BgTaskExecuteCommand
{
    protected static final Log log = LogFactory.getLog(CommitCommandBGMTask.class);
    
    /**
     * When true, checkExamineIsOk returns true without running any examine check; it defaults to
     * false and only changes through setNotCheckExamine.
     */
    private boolean notCheckExamine = false;
    
    /**
     * Lazily filled by getApproveBillInfo when the form plugin implements ApproveBillEditSupport;
     * while it stays null, each call tries again.
     */
    private ApproveBillInfo refApproveInfo;
    
    /**
     * Command key set at construction. "cancelcommit", "examinecheck_inlist" and the batch button
     * name each pick their own path; any other key reads a single report from the page.
     */
    private String key;
    
    /**
     * Created only by submit4CentralBill once the current report passes the duplicate-submit
     * check; afterExecute forwards it when it is non-null.
     */
    private RptSubmitResult submitResult;
    
    public CommitCommandBGMTask(String key) {
        this.key = key;
    }
    
    //流程类型，提交和导出不一致，其他一致
    protected int getProcessType() {
        // getApproveBillParams stores this TASK index as the report process type of the
        // submission.
        return ProcessTypeEnum.TASK.getIndex();
    }
    
  //提交导出按钮name
    protected String getCommitBTNName() {
        // getRptTemps compares the key to this name, ignoring case, to choose the batch path that
        // reads the selected entry-grid rows.
        return "batch_commit";
    }
    
    //提交导出entry分录
    protected String getFormEntity() {
        // Used both as the control key of the entry grid and as the entry name when reading row
        // entities in batchGetTempInfo.
        return "entryentity";
    }
    
    protected ITemplateModel getTemplateModel() {
        // Needs formPlugin to be a BgTaskExecutePlugin. The template model supplies the template
        // base info and model id used by the single-report path.
        return ((BgTaskExecutePlugin) formPlugin).getReportProcessPlugin().getTemplateModel();
    }
    
    //报表所属任务是否未启用
    protected boolean isClosed(Collection<ApproveBillRptTemp> rptTemps) {
        // Distinct sub-task ids are checked in one call, so duplicate rows for the same task
        // produce a single lookup.
        Set<Long> subTaskIds = rptTemps.stream()
                                       .map(ApproveBillRptTemp::getSubTaskId)
                                       .collect(Collectors.toSet());
        // A non-empty result names the disabled task(s) and goes into the error text; returning
        // true makes doExecute stop without submitting.
        String info = BgTaskExecuteHelper.isTaskNotEnable(subTaskIds);
        if (StringUtils.isNotEmpty(info)) {
            formView.showErrorNotification(ResManager.loadResFormat("任务“%1”未启用，无法进行此操作。",
                                                                    "CommitCommandBGMTask_3",
                                                                    "epm-eb-formplugin", info));
            return true;
        }
        return false;
    }
    
    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        try {
            // A null or empty result means nothing was selected or the examine-check limit was
            // exceeded; the notification is already shown, so the command simply ends.
            Collection<ApproveBillRptTemp> rptTemps = getRptTemps(key, formView, formPlugin, pageCache);
            
            if (rptTemps == null || rptTemps.size() == 0) {
                return;
            }
            ApproveBillSubMitInfo bgmBill = getApproveBillParams(key, rptTemps);
            // Records whether the form was opened as an approve bill (custom param "1" or "2"), so
            // later checks see the mode.
            bgmBill.setSubmitInApproveBill(isApproveBill());
            
            log.info("submitReport_doExecute:" + JSON.toJSONString(bgmBill));
            //取消提交不校验任务是否启用
            if (!key.equalsIgnoreCase("cancelcommit")) {
                // The examine-only check may run even when a task is not enabled; every other key
                // stops here if isClosed reports a disabled task.
                if (!"examinecheck_inlist".equals(key) && isClosed(rptTemps)) {
                    return;
                }
                CentralBillFilterInfo centralBillFilterInfo = null;
                // The central-bill filter (the bill plus its central dimension ranges) is built
                // only when the plugin supplies approve-bill info; otherwise the checks receive
                // null.
                ApproveBillInfo approveBillInfo = getApproveBillInfo();
                if (approveBillInfo != null) {
                    List<Map<String, List<MemberCondition>>> centralDimRange = ApproveUtils.getInstance()
                                                                                           .getCentralDimRange(approveBillInfo.getBillId());
                    centralBillFilterInfo = new CentralBillFilterInfo(approveBillInfo,
                                                                      centralDimRange);
                }
                // Stores the command key under "commitType" in the view's page cache so that later
                // steps can read which command started them.
                formView.getPageCache()
                        .put("commitType", key);
                // Collects errors from the invalid-report check and from a rejected duplicate
                // submit in submit4CentralBill.
                OperationResult result = new OperationResult();
                // True only between beforeExecute and afterExecute for the key
                // "examinecheck_inlist"; in that case only the in-list examine check runs and
                // nothing is submitted.
                if (isOnlyExamineCheck()) {
                    checkExamineIsOk(ExamineExecTypeEnum.CheckInList, formPlugin,
                                     centralBillFilterInfo, bgmBill);
                }
                // 提交和导出校验是否存在缺失或者无效的报表（只是针对任务体系下导出）
                else if (new CommitCheck().checkCommitRptTempNotValiad(bgmBill,
                                                                       approveBillInfo,
                                                                       result)) {
                    // Missing or invalid reports stop the command, and the collected errors are
                    // shown.
                    CommitCommandUtil.showErrInfo(result, formView);
                }
                // 提交校验数据是否满足指标流程定义，并校验分析方案执行
                else if (checkMetricNotNull(formPlugin, centralBillFilterInfo, bgmBill)
                         && (submitNotExamine()
                                 || checkExamineIsOk(ExamineExecTypeEnum.Commit,
                                                     formPlugin, centralBillFilterInfo,
                                                     bgmBill))) {
                    // 中央编报提交
                    if (!submit4CentralBill(result)) {
                        // Reached only when the metric check passed, the examine check passed or
                        // was turned off by submitNotExamine, and submit4CentralBill returned
                        // false because the bill is not central. The page-cache flag is set and
                        // the bgm_dimrangeselect form opens, closing back to formPlugin.
                        pageCache.put("isexcelkip", "1");
                        CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill,
                                                                           formView,
                                                                           "bgm_dimrangeselect",
                                                                           formPlugin);
                    }
                }
            }
            else {
                // The cancel path gets the same submission object; subclasses can replace the
                // handler through getCommitCancelPlugin.
                getCommitCancelPlugin(formPlugin).cancelCommit(bgmBill);
            }
        }
        catch (KDBizException ex) {
            // Business exceptions are rethrown unchanged so their own message reaches the user.
            throw ex;
        }
        catch (Exception ex) {
            // Any other exception is logged with its stack trace and replaced by a generic message
            // that carries the request trace id for looking up the log.
            log.info(StringUtils.join(new String[] { "submitReport_doExecute_fail!",
                    ex.getMessage(), Arrays.toString(ex.getStackTrace()) }));
            throw new KDBizException(
                                     String.format(
                                                   ResManager.loadKDString(
                                                                           "操作失败，请联系管理员查看日志:traceId[%1$s]",
                                                                           "CommitCommandBGMTask_1",
                                                                           "epm-eb-formplugin"),
                                                   RequestContext.get()
                                                                 .getTraceId()));
        }
    }
    
    /**
     * Returns true only when table T_EB_PARAM exists, a row with number SUBMIT_NOT_EXAMINE is
     * found, and its first row's value equals "1". A query error is logged and yields false, so
     * the examine check still runs on submit.
     */
    public static boolean submitNotExamine() {
        boolean verify = false;
        try {
            if (SqlBatchUtils.hasTable("T_EB_PARAM")) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid, fvalue from t_eb_param where fnumber = ?",
                           "SUBMIT_NOT_EXAMINE");
                try (DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql)) {
                    if (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        verify = kd.epm.eb.common.utils.StringUtils.equals("1", row.getString("fvalue"));
                    }
                }
            }
        }
        catch (Exception ex) {
            log.error("queryParams-error:", ex);
        }
        return verify;
    }
    
    /**
     * Returns true whenever the bill is central, including when the submit is rejected as a
     * duplicate, so doExecute never opens the dimension-range form for central bills. It returns
     * false for non-central bills or when no bill info is present.
     */
    private boolean submit4CentralBill(OperationResult result) {
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            // When no process id is known this is 0L, and that value is what gets looked up in the
            // not-submitted set.
            Long currentRptProcessId = getCurrentRptProcessId();
            Set<Long> notSubmitRptProcessIds = CentralBillRptSubmitHelper.getNotSubmitRptProcessIds(approveBillInfo.getBillId());
            // A report missing from the bill's not-submitted set counts as already submitted; it
            // gets a "repeat submit not allowed" error and nothing is marked.
            if (!notSubmitRptProcessIds.contains(currentRptProcessId)) {
                String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8", "epm-eb-formplugin");
                ApproveBillCommon.addErrIntoResult(title,
                                                   ResManager.loadKDString(
                                                                           "当前报表已提交，不允许重复提交。",
                                                                           "CommitCommandBGMTask_0",
                                                                           "epm-eb-formplugin"),
                                                   result);
                CommitCommandUtil.showErrInfo(result, formView);
            }
            else {
                // While other reports are still open, only the current one is marked as submitted.
                // For example, with three unsubmitted reports including this one, the bill is not
                // submitted yet. Once this is the last one (size 1), the bill itself is submitted.
                if (notSubmitRptProcessIds.size() > 1) {
                    CentralBillRptSubmitHelper.markRptSubmit(approveBillInfo.getBillId(),
                                                             currentRptProcessId);
                }
                else {
                    OperateOption op = OperateOption.create();
                    // Runs the "submit" operation on eb_approvebill for the bill id with default
                    // options; a failed result is shown, but submitResult is still created below.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("submit",
                                                                                             "eb_approvebill",
                                                                                             new Object[] {
                                                                                                     approveBillInfo.getBillId() },
                                                                                             op);
                    if (!operationResult.isSuccess()) {
                        CommitCommandUtil.showErrInfo(operationResult, formView);
                    }
                }
                
                submitResult = new RptSubmitResult();
                if (formView != null) {
                    // The submit type comes from the page cache; when formView is null it stays
                    // unset on the result.
                    submitResult.setSubmitType(formView.getPageCache().get("submitType"));
                }
            }
            return true;
        }
        return false;
    }
    
    private Long getCurrentRptProcessId() {
        Long processId = null;
        if (formPlugin != null) {
            AbstractReportPlugin reportProcessPlugin = formPlugin.getReportProcessPlugin();
            if (reportProcessPlugin != null) {
                // Process id of the report currently open in the report plugin; it is read only
                // when both the form plugin and its report plugin exist.
                processId = reportProcessPlugin.getProcessId();
            }
        }
        
        if (processId == null) {
            // 0L is returned instead of null so that callers can compare and store the id without
            // null checks.
            return 0L;
        }
        
        return processId;
    }
    
    private ApproveBillInfo getApproveBillInfo() {
        if (this.refApproveInfo == null) {
            if (formPlugin != null && formPlugin instanceof ApproveBillEditSupport) {
                // Only plugins that implement ApproveBillEditSupport provide bill info; for any
                // other plugin this stays null.
                this.refApproveInfo = ((ApproveBillEditSupport) formPlugin).getApproveBillInfo();
            }
        }
        return this.refApproveInfo;
    }
    
    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
        // Overridable factory so a subclass can supply its own cancel handling.
        return new CommitCancel(formPlugin);
    }
    
    protected boolean checkExamineIsOk(ExamineExecTypeEnum execTypeEnum,
                                       IBgTaskExecutePlugin formPlugin,
                                       CentralBillFilterInfo refBillFilterInfo,
                                       ApproveBillSubMitInfo bgmBill) {
        // Short-circuits to true when notCheckExamine is set; otherwise batch examine-check runs
        // with the given execution type and bill filter and decides the result.
        return isNotCheckExamine() || new CommitExaminCheck().batchCheckExamine(
                                                                                execTypeEnum,
                                                                                refBillFilterInfo,
                                                                                bgmBill,
                                                                                formView,
                                                                                formPlugin);
    }
    
    protected boolean checkMetricNotNull(IBgTaskExecutePlugin formPlugin,
                                         CentralBillFilterInfo refBillFilterInfo,
                                         ApproveBillSubMitInfo bgmBill) {
        // Always checks with the Commit execution type, whatever command key is running.
        return new MetricNotNullCheck().batchCheckExamine(ExamineExecTypeEnum.Commit,
                                                          refBillFilterInfo, bgmBill,
                                                          formView, formPlugin);
    }
    
    /**
     * 构造提交和导出参数类
     * 
     * @param key
     * @param rptTemps
     * @return 提交参数
     */
    protected ApproveBillSubMitInfo getApproveBillParams(String key,
                                                         Collection<ApproveBillRptTemp> rptTemps) {
        // Each report's template ids, the model, the org from "current_org", the task list's
        // period, version and data type, and the org view all go into the submit dimensions.
        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
        bgmBill.setBtnKey(key);
        bgmBill.setRptProcessType(getProcessType());
        bgmBill.setRptTemps(rptTemps);
        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        bgmBill.setSubmitDims(submitDims);
        submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
        
        submitDims.setModelId(formPlugin.getModelId());
        submitDims.setOrgId(IDUtils.toLong(pageCache.get("current_org")));
        // Must run after submitDims is attached, because it writes into bgmBill.getSubmitDims().
        getPeiodVersionDataTypeInfo(bgmBill);
        submitDims.setViewId(getOrgViewId());
        // The commit type is fixed to "1" for every command built here.
        submitDims.setCommitType("1");
        return bgmBill;
    }
    
    private Long getOrgViewId() {
        // Looks up the org view of the task list whose id is in "current_taskp". The result is 0L
        // when the key is empty or no matching eb_tasklist record exists.
        String tasklist = pageCache.get("current_taskp");
        if (StringUtils.isNotEmpty(tasklist)) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(tasklist));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist",
                                                                      "orgview",
                                                                      qFilter.toArray());
            if (dynamicObject != null) {
                return dynamicObject.getLong("orgview");
            }
        }
        return 0L;
    }
    
    /**
     * 获取期间、版本、数据类型、业务模型
     */
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        
        // The task list id comes from the page cache first; if that is null, the form's custom
        // parameter with the same name is used.
        String taskListId = pageCache.get("current_taskp");
        Long taskListLongId = IDUtils.toLong(taskListId);
        if (IDUtils.isNull(taskListLongId)) {
            taskListLongId = IDUtils.toLong(formView.getFormShowParameter()
                                                    .getCustomParam("current_taskp"));
        }
        // The task list must exist, because the getters below read from the result without a null
        // check.
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist",
                                                             "year.id yearid,datatype.id datatypeid,version.id versionid , year.number yearnumber, datatype.number datatypenumber, version.number versionnumber,bizmodel.id bizmodelid ",
                                                             new QFilter[] {
                                                                     new QFilter("id", "=",
                                                                                 taskListLongId) });
        bgmBill.getSubmitDims()
               .setDataTypeId(taskList.getLong("datatypeid"));
        bgmBill.getSubmitDims()
               .setVersionId(taskList.getLong("versionid"));
        // 期间
        bgmBill.getSubmitDims()
               .setYearPeriodId(taskList.getLong("yearid"));
        // 业务模型
        bgmBill.getSubmitDims()
               .setBizModelId(taskList.getLong("bizmodelid"));
        
        //用编码取参数
        bgmBill.getSubmitDims()
               .setDataTypeNumber(taskList.getString("datatypenumber"));
        bgmBill.getSubmitDims()
               .setVersionNumber(taskList.getString("versionnumber"));
        bgmBill.getSubmitDims()
               .setYearPeriodNumber(taskList.getString("yearnumber"));
    }
    
    /**
     * 根据命令key获取报表参数信息
     * 
     * @param key
     * @return 报表信息，未选择或超出数量时为null
     */
    public Collection<ApproveBillRptTemp> getRptTemps(String key, IFormView formView,
                                                      IFormPlugin formPlugin,
                                                      IPageCache pageCache) {
        // Each branch replaces this list. The batch branches can return null when no rows are
        // selected.
        Collection<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
        // 如果是校验报表，需要按分录获取选中动作
        if ("examinecheck_inlist".equals(key)) {
            rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
            // Examine checks on the list are capped per batch. For example, selecting 1001 rows
            // shows a tip with that count and returns null, so doExecute stops.
            if (rptTemps != null && rptTemps.size() > 1000) {
                formView.showTipNotification(ResManager.loadResFormat("批量勾稽检查每批次不允许超过1000条记录，当前已选择%1条，请缩小范围。",
                                                                      "CommitCommand_13",
                                                                      "epm-eb-formplugin",
                                                                      rptTemps.size()));
                return null;
            }
        }
        else if (getCommitBTNName().equalsIgnoreCase(key)) {
            // The batch commit/export button reads every selected grid row.
            rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
        }
        else {
            // Any other key builds records from the open report, or from all reports linked to the
            // approve bill.
            rptTemps = getBGMSelectedTempRPTFromViewSingle(pageCache, key);
        }
        
        // 获取当前报表信息
        updateRptInfos(rptTemps);
        
        return rptTemps;
    }
    
    /**
     * Loads one info string per report id. For a central bill, every record takes the bill's
     * report status and bill id. Otherwise the string is split on "!": "S!123" gives status S and
     * bill 123; "S" or "S!" gives bill 0; a missing string gives UNSTARTED and 0. If nothing is
     * found for any id, the records are left unchanged.
     */
    private void updateRptInfos(Collection<ApproveBillRptTemp> rptTemps) {
        if (rptTemps != null && rptTemps.size() != 0) {
            Set<Long> rptIds = new HashSet<>(rptTemps.size());
            rptTemps.forEach(e -> rptIds.add(e.getRptId()));
            Map<Long, String> processOtherInfos = ApproveBillQuery.getInstance()
                                                                  .getProcessOtherInfos(
                                                                                        rptIds);
            
            if (processOtherInfos != null && processOtherInfos.size() != 0) {
                ApproveBillInfo approveBillInfo = getApproveBillInfo();
                for (ApproveBillRptTemp rptTemp : rptTemps) {
                    if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
                        rptTemp.setStatus(approveBillInfo.getStatus4Rpt());
                        rptTemp.setApproveBillId(approveBillInfo.getBillId());
                    }
                    else {
                        String processOtherInfo = processOtherInfos.get(rptTemp.getRptId());
                        String bill = "0", status = BgTaskStateEnum.UNSTARTED.getNumber();
                        if (StringUtils.isNotEmpty(processOtherInfo)) {
                            String[] split = processOtherInfo.split("!");
                            status = split[0];
                            if (split.length > 1 && StringUtils.isNotEmpty(split[1])) {
                                bill = split[1];
                            }
                        }
                        rptTemp.setStatus(status);
                        rptTemp.setApproveBillId(IDUtils.toLong(bill));
                    }
                }
            }
            else {
                return;
            }
        }
        else {
            return;
        }
    }
    
    /**
     * 获取模板预算主体需要做提交和导出的报表信息（批量）
     * 分录选择
     * 
     * @return 选中的报表信息，未选择时为null
     */
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        // The grid control is found by getFormEntity. When no row is selected, a tip is shown and
        // null is returned, which ends doExecute.
        EntryGrid reportLs = (EntryGrid) formView.getControl(getFormEntity());
        int[] selectRows = reportLs.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("请选择报表。",
                                                                 "CommitCommandCommon_1",
                                                                 "epm-eb-formplugin"));
            return null;
        }
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            // One record per selected row, in selection order; batchGetTempInfo throws if a row
            // has no report process.
            ApproveBillRptTemp rptTemp = batchGetTempInfo(selectRows[i], formView);
            returns.add(rptTemp);
        }
        return returns;
    }
    
    /**
     * 其他参数
     * 
     * @param rptTemp
     */
    protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
        // On the single-report path, the report and org ids come from "current_report_id" and
        // "current_org" in the page cache.
        rptTemp.setRptId(IDUtils.toLong(formView.getPageCache()
                                                .get("current_report_id")));
        rptTemp.setOrgId(IDUtils.toLong(formView.getPageCache()
                                                .get("current_org")));
    }
    
    /**
     * 在界面上面获取模板预算主体需要做提交和导出的报表信息（单个）
     * 
     * @return 报表信息
     */
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache) {
        // A null key always takes the single-report branch of the overload, never the approve-bill
        // branch.
        return getBGMSelectedTempRPTFromViewSingle(pageCache, null);
    }
    
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache,
                                                                                 String key) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>();
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        
        ITemplateModel templateModel = getTemplateModel();
        
        // The same page-cache-then-custom-param fallback for the task list id as in
        // getPeiodVersionDataTypeInfo.
        Long taskId = IDUtils.toLong(formView.getPageCache()
                                             .get("current_taskp"));
        
        if (IDUtils.isNull(taskId)) {
            taskId = IDUtils.toLong(formView.getFormShowParameter()
                                            .getCustomParam("current_taskp"));
        }
        
        //审批表单，提交、导出、勾稽检查操作，获取单据关联的所有报表
        if (isApproveBill() && approveBillInfo != null && StringUtils.isNotEmpty(key)
            && !"cancelcommit".equals(key)) {
            // Approve-bill mode with a non-cancel key collects every report linked to the bill.
            // This map links a report process id to the sub-task that owns it.
            Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
            
            //根据预算单据ID，获取关联的报表信息
            Map<Long, ReportProcess> reportProcesses = ApproveUtils.getInstance()
                                                                   .getApproveRefReportProcessInfo(Lists.newArrayList(
                                                                                                                      new Long[] { approveBillInfo.getBillId() }));
            // Re-keys the processes by their combination (model, template, org, period, data type,
            // version) so that each sub-task row below can find its process.
            Map<ReportProcess, ReportProcess> reportProcessMap = ReportProcessAggService.getInstance()
                                                                                        .convertReportProcessListToCombinationMap(new ArrayList<>(
                                                                                                                                                  reportProcesses.values()));
            
            //为方便后期获取子任务ID，这里根据任务体系查询所有满足条件的子任务，获取模板和子任务的关系
            QFilter qFilter = new QFilter("org", "=", approveBillInfo.getBudgetOrgId());
            // Restricts the sub-task query to the bill's org, templates, period, version and data
            // type within the current task list.
            qFilter.and("template", "in", approveBillInfo.getTemplates());
            qFilter.and("task.tasklist.year", "=", approveBillInfo.getPeriodId());
            qFilter.and("task.tasklist.version", "=", approveBillInfo.getVersionId());
            qFilter.and("task.tasklist.datatype", "=", approveBillInfo.getDataTypeId());
            qFilter.and("task.tasklist", "=", taskId);
            DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess",
                                                                             "task, template",
                                                                             qFilter.toArray());
            for (DynamicObject taskProcess : taskProcesses) {
                Long task = taskProcess.getLong("task");
                Long templateId = taskProcess.getLong("template");
                // The lookup key is built from the template model's model id and the bill's
                // dimensions. A sub-task with no matching process is skipped, and its report later
                // gets sub-task id 0.
                ReportProcess reportProcessKey = ReportProcess.buildReportProcessCombination(
                                                                                             templateModel.getModelId(),
                                                                                             templateId,
                                                                                             approveBillInfo.getBudgetOrgId(),
                                                                                             approveBillInfo.getPeriodId(),
                                                                                             approveBillInfo.getDataTypeId(),
                                                                                             approveBillInfo.getVersionId());
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                if (reportProcess == null) {
                    continue;
                }
                taskProcessIdMap.put(reportProcess.getId(), task);
            }
            
            //拼装返回值
            for (Map.Entry<Long, ReportProcess> entry : reportProcesses.entrySet()) {
                // Central bills keep every linked report. Other bills keep only reports whose
                // status is temp-saved, unprepared or incomplete, so reports that are already
                // submitted are left out.
                ReportProcess reportProcess = entry.getValue();
                //如果不是中央编报，需要过滤只保留未提交的数据
                if (approveBillInfo.isCentralBill()
                    || BgTaskStateEnum.TEMPSAVE.getNumber()
                                               .equals(reportProcess.getStatus())
                    || BgTaskStateEnum.UNPREPARED.getNumber()
                                                 .equals(reportProcess.getStatus())
                    || BgTaskStateEnum.INCOMPLETE.getNumber()
                                                 .equals(reportProcess.getStatus())) {
                    ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
                    rptTemp.setTempId(reportProcess.getTemplateId());
                    rptTemp.setTempName(reportProcess.getTemplateName());
                    rptTemp.setTaskListId(taskId);
                    rptTemp.setRptId(reportProcess.getId());
                    rptTemp.setOrgId(reportProcess.getEntityId());
                    rptTemp.setSubTaskId(taskProcessIdMap.getOrDefault(reportProcess.getId(),
                                                                       0L));
                    // A "childBillId" in the page cache, when present, sets each record's
                    // approve-bill id; otherwise it stays unset here and updateRptInfos fills it.
                    String childBillIdStr = pageCache.get("childBillId");
                    if (!StringUtil.isEmptyString(childBillIdStr)) {
                        rptTemp.setApproveBillId(IDUtils.toLong(childBillIdStr));
                    }
                    returns.add(rptTemp);
                }
            }
        }
        else {
            // Outside approve-bill mode, a single record is built from the open template, with its
            // type turned into a string.
            ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
            rptTemp.setTempId(templateModel.getTemplateBaseInfo()
                                           .getId());
            rptTemp.setTempNumber(templateModel.getTemplateBaseInfo()
                                               .getNumber());
            rptTemp.setTempName(templateModel.getTemplateBaseInfo()
                                             .getName());
            rptTemp.setRptType(templateModel.getTemplateBaseInfo()
                                            .getTemplatetype() + "");
            rptTemp.setTaskListId(taskId);
            // The sub-task id is set only when "subtaskid" in the page cache holds a non-null id.
            Long subTaskId = IDUtils.toLong(formView.getPageCache()
                                      .get("subtaskid"));
            if (IDUtils.isNotNull(subTaskId)) {
                rptTemp.setSubTaskId(subTaskId);
            }
            setOtherParamFromViewSingle(rptTemp);
            returns.add(rptTemp);
        }
        return returns;
    }
    
    /**
     * 根据分录行获取报表信息
     * 
     * @return 该行的报表信息
     */
    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        // Reads the grid columns for the row from the form model and converts each one with
        // toString. Ids are parsed through IDUtils.toLong.
        ApproveBillRptTemp returns = new ApproveBillRptTemp();
        // 根据分录拿到对应的模板信息
        DynamicObject entryRowEntity = formView.getModel()
                                               .getEntryRowEntity(getFormEntity(),
                                                                  row);
        returns.setTempId(IDUtils.toLong(formView.getModel()
                                                 .getValue("ls_reportid", row.intValue())
                                                 .toString()));
        returns.setTempName(formView.getModel()
                                    .getValue("ls_reportname", row.intValue())
                                    .toString());
        // Each row must reference a report process; a missing one stops the whole batch with a
        // business exception.
        DynamicObject process = entryRowEntity.getDynamicObject("reportprocess");
        if (process == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。",
                                                             "ExportCommand_22",
                                                             "epm-eb-formplugin"));
        }
        returns.setRptId(process.getLong("id"));
        returns.setRptType(formView.getModel()
                                   .getValue("ls_reporttype", row.intValue())
                                   .toString());
        returns.setTaskListId(IDUtils.toLong(formView.getPageCache()
                                                     .get("current_taskp")));
        returns.setOrgId(IDUtils.toLong(formView.getModel()
                                                .getValue("ls_orgid", row.intValue())
                                                .toString()));
        // An empty task-state column is treated as UNSTARTED; otherwise the column text is used as
        // the status.
        returns.setStatus(StringUtils.isEmpty(formView.getModel()
                                                      .getValue("ls_taskstate", row.intValue())
                                                      .toString()) ? BgTaskStateEnum.UNSTARTED.getNumber()
                                                                   : formView.getModel()
                                                                             .getValue("ls_taskstate",
                                                                                       row.intValue())
                                                                             .toString());
        // A process without a linked approve bill gets bill id 0.
        returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L
                : process.getDynamicObject("approvebill")
                         .getLong("id"));
        returns.setSubTaskId(IDUtils.toLong(formView.getModel()
                                                    .getValue("ls_taskid", row.intValue())
                                                    .toString()));
        returns.setApproveDesc(entryRowEntity.getString("approvedesc"));
        return returns;
    }
    
    @Override
    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        // The flag is set after the base setup, so doExecute sees it through isOnlyExamineCheck.
        super.beforeExecute(formPlugin);
        if ("examinecheck_inlist".equals(key)) {
            pageCache.put("isOnlyExamineCheck", "1");
        }
    }
    
    @Override
    public void afterExecute(IBgTaskExecutePlugin formPlugin) {
        super.afterExecute(formPlugin);
        // The flag is cleared here so that it does not carry over to later commands on the same
        // page.
        if ("examinecheck_inlist".equals(key)) {
            pageCache.remove("isOnlyExamineCheck");
        }
        // Only approve-bill plugins get the central-bill submit result, passed as JSON, and only
        // if submit4CentralBill created one.
        if (this.submitResult != null && formPlugin instanceof ApproveBillEditSupport) {
            ((ApproveBillEditSupport) formPlugin).afterCommitRpt(SerializationUtils.toJsonString(this.submitResult));
        }
    }
    
    private boolean isOnlyExamineCheck() {
        // True only while the page cache holds "1" under this flag, which beforeExecute sets for
        // the examine-check key.
        return "1".equals(pageCache.get("isOnlyExamineCheck"));
    }
    
    private boolean isApproveBill() {
        Map<String, Object> customParams = formView.getFormShowParameter()
                                                   .getCustomParams();
        // Compares with String.equals, so only the string values "1" or "2" mark approve-bill
        // mode; for example, an Integer 1 in the params would not match.
        if (customParams.get("approveBill") != null
            && ("1".equals(customParams.get("approveBill"))
                || "2".equals(customParams.get("approveBill")))) {
            return true;
        }
        return false;
    }
    
    public boolean isNotCheckExamine() {
        // Read by checkExamineIsOk to bypass examine checks.
        return notCheckExamine;
    }
    
    public void setNotCheckExamine(boolean notCheckExamine) {
        // Call before execution; it changes both the examine-only check and the submit-time
        // examine check.
        this.notCheckExamine = notCheckExamine;
    }
}
