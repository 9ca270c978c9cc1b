/*
 * Wraps one report rule task so a thread pool can run it. Constructing it registers the task in
 * the job cache under its model's key, and running it executes the task through
 * ReportRuleExecCommand. Any exception is logged with the request as JSON and written to the task
 * log as a failure message. A finally block removes the cache entry, so it is cleared whether the
 * run succeeds or fails.
 */
package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.ruleexec.command.ReportRuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.service.ReportRuleExecJobCacheHelper;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

public class ReportRuleExecConsumer implements Runnable {
    private static final Log log = LogFactory.getLog(ReportExportConsumer.class);
    private ReportRuleTaskRequest reportRuleTaskRequest;


    public ReportRuleExecConsumer(ReportRuleTaskRequest reportRuleTaskRequest) {
        this.reportRuleTaskRequest = reportRuleTaskRequest;
        // The task is registered at construction, before the pool starts it. So a queued but not
        // yet running task already counts for the controller's duplicate check.
        ReportRuleExecJobCacheHelper.cache(ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(reportRuleTaskRequest.getModelId()), reportRuleTaskRequest);
    }

    @Override
    public void run() {
        doExport();
    }

    public void doExport() {
        try {
            log.info("ruleCaseExec:traceId:" + RequestContext.get().getTraceId());
            log.info("ruleCaseExec:tenantId:" + RequestContext.get().getTenantId());
            log.info("ruleCaseExec:userName:" + RequestContext.get().getUserName());
            ReportRuleExecCommand reportRuleExecCommand = new ReportRuleExecCommand(reportRuleTaskRequest);
            reportRuleExecCommand.execute();
        } catch (Exception e) {
            log.info("ReportExportConsumer reportExportTaskRequest:" + SerializationUtils.toJsonString(reportRuleTaskRequest));
            log.error(e);
            String exceptionInfo = ResManager.loadResFormat("执行失败，请联系管理员处理：%1。", "RuleCase_44", "epm-eb-formplugin", RequestContext.get().getTraceId());
            // Only a KDBizException carried as the cause replaces the generic trace id message
            // with its own text. A KDBizException thrown directly keeps the generic text.
            if (e.getCause() instanceof KDBizException) {
                exceptionInfo = e.getCause().getMessage();
            }
            log.info("--export consumer doExport update failed");
            // Marks the task log as failed, using the message chosen above.
            RuleExecLogService.getInstance().updateExecStatus(reportRuleTaskRequest.getTaskLogId(), null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), exceptionInfo);
        }
        finally {
            // The command clears the same entry in its own cleanup. Removing it here as well
            // covers exceptions raised before the command reaches that cleanup.
            ReportRuleExecJobCacheHelper.remove(ReportRuleExecJobCacheHelper
                            .getRuleCaseExecJobInfoCacheKey(reportRuleTaskRequest.getModelId()),
                    reportRuleTaskRequest);
        }
    }
}
