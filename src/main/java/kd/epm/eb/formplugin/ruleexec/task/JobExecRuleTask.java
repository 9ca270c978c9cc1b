/*
 * Polls the rule-execution log table until every log id passed in has finished or one hour has
 * passed, then reports the outcome to the background task framework. The "logId" parameter is a
 * JSON array string of ids. Each pass queries all those rows and sorts the finished ones into a
 * success set or a failure set. It then checks whether every id has been counted, and otherwise
 * sleeps ten seconds. A status map is handed back through feedbackCustomdata.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * @Description 业务规则执行轮询
 */
public class JobExecRuleTask extends AbstractTask {


    private static final Log log = LogFactory.getLog(JobExecRuleTask.class);

    /**
     * A null map or a missing "logId" ends the task at once with progress 100 and no custom data,
     * so the caller receives no status entry.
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
        List<Long> logIds = (List<Long>) JsonUtils.readValue((String) logid, List.class);
        Set<Long> successLogIds = new HashSet<>(16);
        Set<Long> failLogIds = new HashSet<>(16);
        // 轮询直到全部日志执行结束（成功或失败）
        try {
            feedbackProgress(0, ResManager.loadKDString("正在执行业务规则。", "RuleCase_52", "epm-eb-formplugin", new Object[0]), null);
            long startTime = System.currentTimeMillis();
            //条件查询日志表，通过日志表的id列表过滤，跟踪日志表的状态和进度。
            while (true) {
                // The filter is rebuilt on each pass with the same ids, so rows that already
                // finished are queried again; the sets keep each id only once.
                QFilter qFilter =
                        new QFilter("id", "in", logIds);
                DynamicObjectCollection dojColl =
                        QueryServiceHelper.query("eb_ruleexeccaselog", "id,status,progress", qFilter.toArray());
                 /*
                如果没有全部执行完成则继续轮询，
                耗时超过1小时则自行退出轮询。
                 */

                for (DynamicObject doj : dojColl) {
                    // EXEC_ING rows are skipped. EXEC_END and EXEC_CANCEL_END count as success,
                    // and EXEC_FAIL and PART_END count as failure. Any other status leaves the row
                    // uncounted, so the loop keeps waiting for it.
                    String status = doj.getString("status");
                    //全部执行通过/失败后才会退出轮询(或部分通过视为执行完成)
                    if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(status)) {
                        continue;
                    } else if (ReportRuleExecStatusEnum.EXEC_END.getCode().equals(status)
                            || ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode().equals(status)) {
                        successLogIds.add(doj.getLong("id"));
                        continue;
                    } else if (ReportRuleExecStatusEnum.EXEC_FAIL.getCode().equals(status)
                            || ReportRuleExecStatusEnum.PART_END.getCode().equals(status)) {
                        failLogIds.add(doj.getLong("id"));
                        continue;
                    }
                }
                // Ids stay in their set across passes. For example, with 3 ids, one success on the
                // first pass and two failures on the second give 1+2 >= 3, and the loop ends. An
                // empty list ends on the first pass, while ids with no matching row are never
                // counted.
                if (successLogIds.size() + failLogIds.size() >= logIds.size()) {
                    break;
                }
                // 若任务执行时间大于1小时，则此处退出
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - startTime;
                // 1000*60*60 is 3,600,000 ms. The limit is checked only after a query, so at least
                // one pass always runs.
                if (elapsedTime >= 1000 * 60 * 60) {
                    break;
                }
                // Ten seconds between passes allows roughly 360 queries before the time limit.
                Thread.sleep(10000);
            }
            // "true" is written whether the loop ended on completion or on the time limit, and
            // failed logs do not change it.
            returnData.put("status", "true");
            feedbackProgress(100);
            Thread.sleep(0);
        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, becomes status "failed" with the
            // exception message.
            DataModelUtil.doLog("genError exception.", log);
            returnData.put("status", "failed");
            returnData.put("result", e.getMessage());
            log.error(e);
        }
        //让backGroundTask里面可以读到值
        feedbackCustomdata(returnData);
    }
}
