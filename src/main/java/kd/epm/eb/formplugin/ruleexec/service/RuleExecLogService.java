/*
 * Keeps the rule-execution task log table (eb_ruleexeccaselog) and its per-rule detail rows
 * (eb_rulecaselogdetaill): it creates task logs, cancels them, updates status and progress, and
 * keeps queued tasks numbered within their queue. Every path that reads or rewrites queue order
 * first takes a distributed lock named after the queue id, so new orders and renumbering in one
 * queue do not interleave. Cancelling works in three stages: status change, renumbering of the
 * affected queues, then caching the cancelled ids. Each caller reaches the methods through the
 * singleton returned by getInstance.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecLog;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.TaskLogTypeEnum;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.lang3.StringUtils;

public class RuleExecLogService {

    private static final Log log = LogFactory.getLog(RuleExecLogService.class);

    /**
     * Single shared instance; the private constructor stops other code from creating one, so all
     * callers use getInstance.
     */
    private static final RuleExecLogService taskLogService = new RuleExecLogService();

    /**
     * 任务日志文件删除超时时间（2天）
     */
    public static final long fileDeleteTimeout = 2L * 24L * 60L * 60L * 1000L;

    /**
     * Milliseconds (5 s) that each queue-lock attempt waits before the method gives up with a
     * "system busy" KDBizException.
     */
    private static final long lockTryTime = 5 * 1000L;

    public static RuleExecLogService getInstance() {
        return taskLogService;
    }

    private RuleExecLogService() {
    }

    // 可以取消的状态
    public static final Set<String> canCancelStatus = Sets.newHashSet(
            ReportRuleExecStatusEnum.EXEC_ING.getCode()
            , ReportRuleExecStatusEnum.QUEUE.getCode()
    );

    /**
     * Keeps only the ids whose stored status is in canCancelStatus; ids missing from the table are
     * simply absent from the result.
     */
    public Set<Long> getCanCancelTaskLogIds(Set<Long> taskLogIds) {

        Set<Long> result = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_ruleexeccaselog", "id, status",
                new QFilter[]{new QFilter("id", "in", taskLogIds)});

        for (DynamicObject dynamicObject : query) {
            String status = dynamicObject.getString("status");
            if (canCancelStatus.contains(status)) {
                result.add(dynamicObject.getLong("id"));
            }
        }
        return result;
    }


    /**
     * The order matters: cancelTaskLogsStatus returns how many queued tasks were cancelled per
     * queue, cancelTaskLogsOrder uses those counts to move the rest of each queue forward, and
     * only then are the ids cached as cancelled.
     */
    public void cancelTaskLogs(Set<Long> taskLogIds) {
        Map<Long, Integer> canceledQueueIdCountMap = this.cancelTaskLogsStatus(taskLogIds);

        this.cancelTaskLogsOrder(canceledQueueIdCountMap);

        RuleCaseExecExceptionHelper.getInstance().cacheCancelTaskLogIds(taskLogIds);
    }

    /**
     * 更新状态
     */
    public Map<Long, Integer> cancelTaskLogsStatus(Set<Long> taskLogIds) {
        Map<Long, Integer> canceledQueueIdCountMap = new HashMap<>(16);
        // A null or empty input returns an empty map without touching the database, so the later
        // reorder step has nothing to do.
        if (CollectionUtils.isEmpty(taskLogIds)) {
            return canceledQueueIdCountMap;
        }
        QFilter qFilter = new QFilter("id", "in", taskLogIds);
        qFilter.and("status", "in", canCancelStatus);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_ruleexeccaselog", "id, status,queueid",
                qFilter.toArray());

        // If none of the given ids is still cancellable, the whole call fails with a user-facing
        // message instead of silently doing nothing.
        if (CollectionUtils.isEmpty(query)) {
            throw new KDBizException(ResManager.loadKDString("请选择状态为“正在导出”或“排队中”的执行记录。", "RuleCase_50",
                    "epm-eb-formplugin", new Object[0]));
        }

        // The status guard in the WHERE clause means a row whose status changed after the query
        // above is left untouched by the batch. Both kinds of cancelled rows get order 0, which
        // takes them out of the queue numbering.
        String updateSql = "update t_eb_ruleexeccaselog set fstatus = ?, forder = 0," +
                "fmodifier = ?, fenddate = ? where fid = ? and fstatus in ('0', '6') ";

        List<Object[]> paramsList = new ArrayList<>(16);
        long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // Each parameter array follows the placeholder order: new status, modifier, end date, id.
        for (DynamicObject dynamicObject : query) {
            Object[] paramArray = new Object[4];
            long id = dynamicObject.getLong("id");
            paramArray[3] = id;
            String status = dynamicObject.getString("status");

            // 排队中的任务 取消时直接改为取消完成
            if (ReportRuleExecStatusEnum.QUEUE.getCode().equalsIgnoreCase(status)) {

                // A queued task has not started, so it goes straight to the final cancelled state.
                // The map counts these per queue; for example, two queued rows in queue 7 give
                // {7=2}.
                paramArray[0] = ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode();

                Long queueid = dynamicObject.getLong("queueid");
                Integer count = canceledQueueIdCountMap.get(queueid);
                if (count == null) {
                    count = 1;
                } else {
                    ++count;
                }
                canceledQueueIdCountMap.put(queueid, count);

            } else if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equalsIgnoreCase(status)) {

                // A running task is only marked as cancelling; the status stays open because the
                // running task has not finished yet.
                paramArray[0] = ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode();
            }
            paramArray[1] = userId;
            paramArray[2] = now;

            paramsList.add(paramArray);
        }

        if (CollectionUtils.isNotEmpty(paramsList)) {
            DB.executeBatch(DBRoute.of("epm"), updateSql, paramsList);
        }
        return canceledQueueIdCountMap;
    }


    /**
     * 重排序同一个队列中的排队任务的序号
     */
    private void cancelTaskLogsOrder(Map<Long, Integer> canceledQueueIdCountMap) {

        // Uses the same lock key as the creation and renumbering methods. The key is built from
        // the current queue id, whichever queues appear in the map.
        try (DLock lock = DLock.create("eb/taskLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId)) {
            if (!lock.tryLock(lockTryTime)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "RuleCase_51",
                        "epm-eb-formplugin", new Object[0]));
            }

            // The lock is taken before this check, so an empty map still waits for the lock and
            // then returns.
            if (canceledQueueIdCountMap == null || canceledQueueIdCountMap.size() == 0) {
                return;
            }

            List<Object[]> params = new ArrayList<>(16);
            // 重排序同一个队列中的排队任务的序号
            for (Map.Entry<Long, Integer> entry : canceledQueueIdCountMap.entrySet()) {
                Long queueId = entry.getKey();
                Integer count = entry.getValue();
                // 已分配的新序号
                Set<Integer> hasNewOrders = new HashSet<>(16);

                // Reads every row of the queue except those still cancelling, in ascending order.
                // The rows cancelled just before appear here with order 0.
                QFilter qFilter = new QFilter("queueid", "=", queueId);
                qFilter.and("status", "!=", ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode());
                DynamicObjectCollection taskLogs = QueryServiceHelper.query("eb_ruleexeccaselog",
                        "order, id, model,message, executor", new QFilter[]{qFilter}, "order");

                if (CollectionUtils.isNotEmpty(taskLogs)) {
                    Date now = TimeServiceHelper.now();
                    long userId = UserUtils.getUserId();

                    for (DynamicObject taskLog : taskLogs) {
                        int order = taskLog.getInt("order");
                        long id = taskLog.getLong("id");
                        Object[] param = new Object[4];
                        // Each row moves forward by the number of tasks cancelled in its queue,
                        // with a floor of 1. For example, with count 2, orders 3 and 4 become 1
                        // and 2. A value already handed out in this queue is bumped by one.
                        int newOrder = ((order - count) <= 0 ? 1 : order - count);

                        // 如果有已经被置为这个序号的记录  则+1
                        if (hasNewOrders.contains(newOrder)) {
                            newOrder += 1;
                        }
                        hasNewOrders.add(newOrder);
                        param[0] = newOrder;
                        param[1] = now;
                        param[2] = userId;
                        param[3] = id;
                        params.add(param);

                        String message = taskLog.getString("message");
                        long model = taskLog.getLong("model");
                        // The cache entry is removed for every row read here, not only for rows
                        // whose order is rewritten.
                        long creater = taskLog.getLong("executor");
                        // 在取消日志状态时没有将缓存删掉  所以在这里删除缓存
                        clearTaskLogCache(message, model, id, creater);
                    }
                }

            }
            // The status guard in this update decides which of the computed orders are actually
            // written.
            if (CollectionUtils.isNotEmpty(params)) {
                String updateSql = "update t_eb_ruleexeccaselog set forder = ?, fenddate = ?, fmodifier = ? " +
                        " where fid = ? and fstatus = '6' ";
                DB.executeBatch(DBRoute.of("epm"), updateSql, params);
            }
        }

    }

    /**
     * 清理实时任务缓存
     */
    public void clearTaskLogCache(String message, Long modelId, Long id, Long createrId) {
        // Only the message is used: it is the entry key inside the model's job-info cache, and
        // createTaskLog stores the request hash there. A null or empty message leaves the cache
        // untouched.
        if (StringUtils.isNotEmpty(message)) {
            ReportRuleExecJobCacheHelper.remove(ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(modelId), message);
        }
    }

    /**
     * 重新排列当前队列中排队任务的序号
     */
    public void updateTaskLogOrderInQueue() {

        // Shares the queue lock with creation and cancellation, so a new task cannot take an order
        // number while the queue is being renumbered.
        try (DLock lock = DLock.create("eb/taskLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId)) {
            if (!lock.tryLock(lockTryTime)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "RuleCase_51",
                        "epm-eb-formplugin", new Object[0]));
            }

            int index = 1;
            String sql = "update t_eb_ruleexeccaselog set forder = ?, fenddate = ?, fmodifier = ?  where fid = ?";
            List<Object[]> params = new ArrayList<>(16);

            // Renumbers the queued rows of the current queue as 1..n in their existing order,
            // closing gaps. For example, orders 2, 5 and 9 become 1, 2 and 3.
            QFilter qFilter = new QFilter("status", "=", ReportRuleExecStatusEnum.QUEUE.getCode());
            qFilter.and("queueid", "=", ReportExportDataController.currentQueueId);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_ruleexeccaselog", "id",
                    new QFilter[]{qFilter}, "order");

            Date now = TimeServiceHelper.now();
            long userId = UserUtils.getUserId();
            for (DynamicObject dynamicObject : query) {
                Object[] param = new Object[4];
                param[0] = index;
                param[1] = now;
                param[2] = userId;
                param[3] = dynamicObject.getLong("id");
                params.add(param);
                ++index;
            }

            if (CollectionUtils.isNotEmpty(params)) {
                DB.executeBatch(DBRoute.of("epm"), sql, params);
            }
        }

    }

    /**
     * 更新执行状态
     */
    public void updateExecStatus(Long logId, String url, String status, String message) {
        if (IDUtils.isNotEmptyLong(logId)) {
            DynamicObject doj = BusinessDataServiceHelper.loadSingle(logId, "eb_ruleexeccaselog");
            if (doj != null) {
                // A task already marked as cancelling must not be overwritten with "finished", so
                // in that single case both status and progress are skipped. The message is still
                // saved.
                if (!(ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode().equalsIgnoreCase(doj.getString("status"))
                        && ReportRuleExecStatusEnum.EXEC_END.getCode().equals(status))) {
                    // Any finish status also forces progress to 100%, whatever progress was last
                    // reported.
                    if (ReportRuleExecStatusEnum.EXEC_END.getCode().equals(status)) {
                        doj.set("progress", "100%");
                    }
                    // A blank status leaves the stored status as it is, so callers can update only
                    // the message.
                    if (StringUtils.isNotBlank(status)) {
                        doj.set("status", status);
                    }
                }
                if (StringUtils.isNotBlank(message)) {
                    doj.set("log", message);
                }
                SaveServiceHelper.update(doj);

            }
        }
    }

    /**
     * Saves only when both a usable id and a non-blank progress value are given; otherwise no load
     * result is written back.
     */
    public void updateExecLogProgress(Long logId, String progress) {
        if (IDUtils.isNotEmptyLong(logId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logId, "eb_ruleexeccaselog");
            if (dynamicObject != null) {
                if (StringUtils.isNotBlank(progress)) {
                    dynamicObject.set("progress", progress);
                    SaveServiceHelper.update(dynamicObject);
                }
            }
        }
    }

    /**
     * 创建定时调度的任务日志
     *
     * @param modelId        模型ID
     * @param caseNumber     方案名称,注意是编码
     *
     */
    public Long createCronJonLog(long modelId, String caseNumber) {

        // Scheduled runs are created without a queue id, an order or the queue lock, so they stay
        // outside the queue numbering.
        RuleExecLog ruleExecLog = new RuleExecLog();
        ruleExecLog.setModelId(modelId);
        ruleExecLog.setCaseName(caseNumber);
        ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.corn_job_exec);
        Long logId = ruleExecLog.create();
        return logId;

    }

    /**
     * 创建实时任务日志
     *
     * @param modelId  模型ID
     * @param caseName 方案名称
     * @return java.lang.Long
     */
    public Long createJonLog(long modelId, String caseName) {

        // The lock makes reading the current maximum order and inserting the new row one step, so
        // two tasks created at the same time cannot get the same order.
        try (DLock lock = DLock.create("eb/taskLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId)) {
            if (!lock.tryLock(lockTryTime)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "RuleCase_51",
                        "epm-eb-formplugin", new Object[0]));
            }

            Integer order = getOrder(ReportExportDataController.currentQueueId);
            RuleExecLog ruleExecLog = new RuleExecLog();
            ruleExecLog.setModelId(modelId);
            ruleExecLog.setCaseName(caseName);
            ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.job_exec);

            ruleExecLog.setQueueId(ReportExportDataController.currentQueueId);
            ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.job_exec);
            // A null order means the queue has no queued rows; the order is then left unset here.
            if (order != null) {
                ruleExecLog.setOrder(order);
            }

            Long logId = ruleExecLog.create();
            return logId;
        }

    }

    /**
     * 创建填报任务执行请求
     */
    public ReportRuleTaskRequest createReportRuleTaskRequest(Long modelId, List<ReportRuleExecRequest> reportRuleExecRequest, long timeout) {
        // The request carries the model id of the first request in the list, while the modelId
        // argument only selects the model cache used in createTaskLog. An empty list fails there
        // with an IndexOutOfBoundsException.
        Long logId = this.createTaskLog(modelId, reportRuleExecRequest, ReportExportDataController.currentQueueId, timeout);
        ReportRuleTaskRequest reportRuleTaskRequest = new ReportRuleTaskRequest(reportRuleExecRequest.get(0).getModelId(), logId, reportRuleExecRequest);
        return reportRuleTaskRequest;
    }

    /**
     * 创建报表规则执行的任务日志
     */
    public Long createTaskLog(Long modelId, List<ReportRuleExecRequest> reportRuleExecRequests, Long currentQueueId, long timeout) {

        // The model cache is fetched before the lock, so the lock is held only for the database
        // work.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        try (DLock lock = DLock.create("eb/taskLogServiceUpdateQueue/" + currentQueueId)) {
            if (!lock.tryLock(lockTryTime)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "RuleCase_51",
                        "epm-eb-formplugin", new Object[0]));
            }

            Integer order = getOrder(currentQueueId);

            // Only the first request fills the log; the others in the list do not change it.
            ReportRuleExecRequest reportRuleExecRequest = reportRuleExecRequests.get(0);
            RuleExecLog ruleExecLog = new RuleExecLog();
            ruleExecLog.setModelId(reportRuleExecRequest.getModelId());
            ruleExecLog.setTemplate(reportRuleExecRequest.getTemplate());

            Long viewId = 0L;
            Map<String, Long> viewMap = reportRuleExecRequest.getViewMap();
            String entityNumber = SysDimensionEnum.Entity.getNumber();
            if (viewMap != null && viewMap.containsKey(entityNumber)) {
                viewId = viewMap.get(entityNumber);
            }
            Long bizModelId = reportRuleExecRequest.getBizModelId();
            // The entity member is resolved from the business model and the entity id. Its number
            // and name make the displayed entity; for example, number E01 and name Sales give
            // "E01-Sales".
            Member member = modelCache.getMemberByAnyView(bizModelId, entityNumber, reportRuleExecRequest.getEntityId());

            ruleExecLog.setExecEntity(member.getNumber() + "-" + member.getName());
            ruleExecLog.setReportProcessId(reportRuleExecRequest.getReportProcessId());

            ruleExecLog.setQueueId(currentQueueId);
            // The hash of the first request is kept as the message; clearTaskLogCache later uses
            // this value as the cache entry key.
            ruleExecLog.setMessage(reportRuleExecRequest.hashCode() + "");

            ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.report_exec);
            if (order != null) {
                ruleExecLog.setOrder(order);
            }

            Long logId = ruleExecLog.create();
            return logId;
        }

    }

    /**
     * 取队列中排队任务的最大序号加1，没有排队任务时返回null
     */
    private Integer getOrder(Long currentQueueId) {
        // Sorts the queued rows of the queue in descending order and adds one to the top value;
        // for example, queued orders 1, 2 and 4 give 5. Callers hold the queue lock while calling
        // it.
        QFilter qFilter = new QFilter("status", "=", ReportRuleExecStatusEnum.QUEUE.getCode());
        qFilter.and("queueid", "=", currentQueueId);
        DynamicObjectCollection query1 = QueryServiceHelper.query("eb_ruleexeccaselog", "order",
                qFilter.toArray(), "order desc");
        Integer order = null;
        if (CollectionUtils.isNotEmpty(query1)) {
            order = query1.get(0).getInt("order") + 1;
        }
        return order;
    }


    /**
     * 创建方案下每个规则的执行日志
     */
    public Long createDetailLog(Long taskLogId, RuleRow ruleRow, int execseq, String detailLog) {

        DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_rulecaselogdetaill");

        // The trace id ties the detail row to the request that ran the rule.
        doj.set("traceid", RequestContext.getOrCreate().getTraceId());
        doj.set("mainlog", taskLogId);
        doj.set("bizrule", ruleRow.getRuleDto().getNumber());
        doj.set("execseq", execseq);
        doj.set("status", DetailRuleExecStatusEnum.EXEC_ING.getCode());
        doj.set("detaillog", detailLog);

        // The first element of the save result is the saved object, which carries the id assigned
        // on save.
        Object[] saveResult = SaveServiceHelper.save(new DynamicObject[]{doj});

        return ((DynamicObject) saveResult[0]).getLong("id");
    }

    /**
     * 更新方案规则执行日志的执行范围
     */
    public void updateDetailLogStatus(Long detailLogId, Map<String, Set<String>> realExecRange) {

        // Stores the actual execution range as a JSON string, replacing any earlier range; status
        // and detail text are left as they are.
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(detailLogId, "eb_rulecaselogdetaill");

        doj.set("execrange", JsonUtils.getJsonString(realExecRange));

        SaveServiceHelper.save(new DynamicObject[]{doj});

    }

    /**
     * 更新方案规则执行日志状态
     */
    public void updateDetailLogStatus(Long detailLogId, DetailRuleExecStatusEnum statusEnum, String detailLog) {

        // Overwrites both status and detail text. A null detailLog is passed on to the field and
        // is not skipped.
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(detailLogId, "eb_rulecaselogdetaill");

        doj.set("status", statusEnum.getCode());
        doj.set("detaillog", detailLog);

        SaveServiceHelper.save(new DynamicObject[]{doj});

    }

    /**
     * 设置任务日志执行顺序
     *
     * @param taskLogId 任务日志ID
     * @param order     执行顺序
     */
    public void updateTaskLogOrder(Long taskLogId, int order) {

        // Writes the order directly with SQL, without the queue lock or a status guard. It applies
        // to any task log whose id passes IDUtils.isNotEmptyLong.
        if (IDUtils.isNotEmptyLong(taskLogId)) {
            String sql = "update t_eb_ruleexeccaselog " +
                    "set forder = ?, fenddate = ?, fmodifier = ? where fid = ?";
            Object[] param = new Object[4];
            param[0] = order;
            param[1] = TimeServiceHelper.now();
            param[2] = UserUtils.getUserId();
            param[3] = taskLogId;
            DB.execute(DBRoute.of("epm"), sql, param);
        }
    }
}
