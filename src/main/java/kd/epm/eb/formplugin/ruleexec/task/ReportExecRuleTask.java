/*
 * Follows one rule-execution log record and mirrors its progress to the background task until the
 * record finishes, fails, or one hour passes. It first shows a waiting message, and switches to an
 * executing message the first time the record is seen running. Changes in the record's percentage
 * text are forwarded as task progress. The final status is handed back through feedbackCustomdata
 * for the calling form.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * @description 方案执行，业务规则轮询
 */

public class ReportExecRuleTask extends AbstractTask {


    private static final Log log = LogFactory.getLog(ReportExecRuleTask.class);

    /**
     * A null map or a missing "logId" returns at once with progress 100 and no custom data.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(16);
        if (map == null) {
            feedbackProgress(100);
            return;
        }
        Object logid = map.get("logId");
        if (logid == null) {
            feedbackProgress(100);
            return;
        }
        // hasExecute makes the "executing" message appear once, and progress holds the last
        // percentage text so only changes are fed back.
        boolean hasExecute = false;
        String progress = null;
        try {
            feedbackProgress(0, ResManager.loadKDString("正在等待执行业务规则，时间可能较长，建议转入后台运行。", "RuleCase_53", "epm-eb-formplugin", new Object[0]), null);
            long startTime = System.currentTimeMillis();
            //条件查询日志表，通过日志表的id列表过滤，跟踪日志表的状态和进度。
            while (true) {
                QFilter qFilter =
                        new QFilter("id", "=", Long.parseLong(String.valueOf(logid)));
                DynamicObject doj =
                        QueryServiceHelper.queryOne("eb_ruleexeccaselog", "status,progress", qFilter.toArray());
                String status = doj.getString("status");
                if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(status)) {
                    if (!hasExecute) {
                        feedbackProgress(0, ResManager.loadKDString("正在执行业务规则。", "RuleCase_52", "epm-eb-formplugin", new Object[0]), null);
                    }
                    hasExecute = true;
                    // For example, "45%" becomes 45 after removing "%" and is reported as progress
                    // 45. Text that fails to parse is still stored, so the same value is not
                    // parsed again.
                    if (progress == null || !progress.equals(doj.getString("progress"))) {
                        progress = doj.getString("progress");
                        int executeProgress = 0;
                        try {
                            executeProgress = Integer.parseInt(progress.replace("%", ""));
                            feedbackProgress(executeProgress);
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }

                } else if (ReportRuleExecStatusEnum.EXEC_END.getCode().equals(status) || ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode().equals(status)) {
                    returnData.put("status", "true");
                    break;
                } else if (ReportRuleExecStatusEnum.EXEC_FAIL.getCode().equals(status) || ReportRuleExecStatusEnum.PART_END.getCode().equals(status)) {
                    returnData.put("status", "false");
                    break;
                }
                // 若任务执行时间大于1小时，则此处退出
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - startTime;
                // The one-hour limit, 3,600,000 ms, is checked after each query that did not end
                // the loop.
                if (elapsedTime >= 1000 * 60 * 60) {
                    break;
                }
                // The record is polled every 30 seconds.
                Thread.sleep(30000);
            }
            // putIfAbsent keeps a "false" set by a failed run, while a timeout leaves no entry and
            // so becomes "true".
            returnData.putIfAbsent("status", "true");
            feedbackProgress(100);
            Thread.sleep(0);
        } catch (Exception e) {
            DataModelUtil.doLog("genError exception.", log);
            returnData.put("status", "failed");
            returnData.put("result", e.getMessage());
            log.error(e);
        }
        //让backGroundTask里面可以读到值
        feedbackCustomdata(returnData);
    }

}
