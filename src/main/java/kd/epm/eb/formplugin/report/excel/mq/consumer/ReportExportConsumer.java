/*
 * Runs one report export job: the constructor caches a request that has export data under its
 * model's key. doExport builds a POIExportCommand and runs it on the export-consumer thread pool,
 * waiting at most the request's timeout in seconds. On timeout the task is cancelled and a timeout
 * error is raised. Any failure is logged with the serialized request, and the export log record is
 * set to the failed status with a message that includes the trace id. Once the try block is
 * entered, the cache entry is removed whatever the outcome.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 基于EB中实现的excel导出逻辑,对报表进行导出,生成excel
 * 导出的结果会保存在记录表
 */
public class ReportExportConsumer implements Runnable {

    private static final Log log = LogFactory.getLog(ReportExportConsumer.class);
    /**
     * Stays null when the constructor gets null, which makes doExport return at once.
     */
    private ReportExportTaskRequest reportExportTaskRequest = null;

    public ReportExportTaskRequest getReportExportTaskRequest() {
        return reportExportTaskRequest;
    }

    public ReportExportConsumer(ReportExportTaskRequest reportExportTaskRequest) {

        if (reportExportTaskRequest == null) {
            return;
        }
        this.reportExportTaskRequest = reportExportTaskRequest;
        // Only requests with export data are cached. doExport also returns before its try block on
        // empty data, so finally never removes an entry that was never added.
        if (CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
            ReportExportJobCacheHelper.cache(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
        }
    }

    @Override
    public void run() {
        doExport();
    }

    public void doExport() {
        if (reportExportTaskRequest == null) {
            return;
        }
        if (CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return;
        }
        try {
            log.info("reportExport:traceId:" + RequestContext.get().getTraceId());
            log.info("reportExport:tenantId:" + RequestContext.get().getTenantId());
            log.info("reportExport:userName:" + RequestContext.get().getUserName());

            POIExportCommand poiExportCommand = new POIExportCommand(reportExportTaskRequest);

            Future<?> submit = null;
            try {
                submit = EpmThreadPools.exportConsumerExecuteThreadPool.submit(new ExportRunnable(poiExportCommand));
                // Blocks the caller. A failure inside the command arrives wrapped in an
                // ExecutionException, which the outer catch unwraps through getCause.
                submit.get(reportExportTaskRequest.getExportTimeout(), TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // Interrupts the worker so a timed-out export stops holding a pool thread.
                submit.cancel(true);
                throw new KDBizException(ResManager.loadKDString("导出超时，请重试。", "POIExportCommand_002", "epm-eb-formplugin",
                        new Object[0]));
            }
        } catch (Exception e) {
            log.info("ReportExportConsumer reportExportTaskRequest:" + SerializationUtils.toJsonString(reportExportTaskRequest));
            log.error(e.getMessage(), e);
            // 修改导出日志记录
            String errMsg;
            // A business exception from the worker carries its readable message in the cause.
            // Other errors, including the timeout exception thrown above, use their own message.
            if (e.getCause() instanceof KDBizException) {
                errMsg = e.getCause().getMessage();
            } else {
                errMsg = e.getMessage();
            }
            String exceptionInfo = ResManager.loadResFormat("导出失败，请联系管理员处理：%1。", "POIExportCommand_02",
                    "epm-eb-formplugin", new Object[]{errMsg + ", " + RequestContext.get().getTraceId()});
            log.info("--export consumer doExport update failed");
            ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_FAIL.getIndex(), exceptionInfo);
            return;
        } finally {
            // Runs after success and after the failure return alike, so the entry cached by the
            // constructor is always released.
            ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
        }
    }

    /**
     * Wraps the command as a Runnable so it can be submitted to the pool and cancelled through its
     * Future.
     */
    static class ExportRunnable implements Runnable {
        private final POIExportCommand poiExportCommand;

        public ExportRunnable(POIExportCommand poiExportCommand) {
            this.poiExportCommand = poiExportCommand;
        }

        @Override
        public void run() {
            poiExportCommand.execute();
        }
    }

}
