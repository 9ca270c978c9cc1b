/*
 * Tracks report Excel exports in the eb_exportfilelist records, from creating a queued record
 * through status, progress and error updates, cancellation, queue renumbering and pruning of
 * expired or missing files. Code that reads queue orders and then writes them takes a distributed
 * lock named after a queue id before doing so. Cancelling runs in a fixed order: statuses change
 * first and yield a per-queue count, then the remaining rows' orders shift by that count and their
 * cached job info is removed, and finally the cancelled ids are cached for the export side to
 * check. One shared instance is handed out by getInstance.
 */
package kd.epm.eb.formplugin.report.excel.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.excel.entity.ExportLogMessage;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表导出Excel，生成excel文件的记录服务类。
 *
 */
public class ExportLogService {

    private static final Log log = LogFactory.getLog(ExportLogService.class);
    /**
     * Age limit in milliseconds (12 × 3600 × 1000 = 43,200,000). refreshExportLogList deletes any
     * record whose createdate is older than this, whatever its status.
     */
    public static final long fileDeleteTimeout = 12 * 60L * 60L * 1000L;
    /**
     * 12h 转化为 s
     */
    public static final int fileDeleteTimeoutSecond = 12 * 60 * 60;
    /**
     * Wait passed to every tryLock in this class; if the lock is not obtained within it, the
     * caller gets a "system busy" business exception.
     */
    private static final long lockTryTime = 5000;
    /**
     * Created eagerly and exposed through getInstance; the private constructor keeps it the only
     * instance.
     */
    private static final ExportLogService exportLogService = new ExportLogService();

    /**
     * 获取ExportLogService实例
     */
    public static ExportLogService getInstance() {
        return exportLogService;
    }

    private ExportLogService() {
    }

    /**
     * Statuses from which a record may still be cancelled: exporting and queued.
     */
    public static final Set<String> canCancelStatus = Sets.newHashSet(
            ExportFileStatusEnum.EXPORT_ING.getIndex()
            ,ExportFileStatusEnum.QUEUE.getIndex()
    );

    /**
     * 获取可以取消的导出任务的id
     * 排队中、正在导出的算可以取消
     */
    public Set<Long> getCanCancelExportLogIds(Set<Long> exportLogIds) {
        Set<Long> result = new HashSet<>(16);
        // Ids that match no record are absent from the result, so they are silently dropped.
        DynamicObjectCollection query = QueryServiceHelper.query(
                "eb_exportfilelist"
                , "id, status",
                new QFilter[]{new QFilter("id", "in", exportLogIds)});
        for (DynamicObject dynamicObject : query) {
            String status = dynamicObject.getString("status");
            if(canCancelStatus.contains(status)) {
                result.add(dynamicObject.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 更新导出记录的状态
     *
     * @param exportLogIds 导出记录的id列表
     * @return Map<Long, Integer>: queueId -> 取消的次数
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Integer> cancelExportLogsStatus(Set<Long> exportLogIds) {
        Map<Long, Integer> canceledQueueIdCountMap = new HashMap<>(16);
        // Empty input returns an empty map without touching the database.
        if (CollectionUtils.isEmpty(exportLogIds)) {
            return canceledQueueIdCountMap;
        }

        QFilter qFilter = new QFilter("id", "in", exportLogIds);
        qFilter.and("status", "in", canCancelStatus);

        DynamicObjectCollection query = QueryServiceHelper.query(
                "eb_exportfilelist"
                , "id, status,queueid",
                qFilter.toArray());
        // Fails the whole call when none of the ids is in a cancellable status, so callers never
        // get an empty map for a non-empty request.
        if (CollectionUtils.isEmpty(query)) {
            throw new KDBizException(ResManager.loadKDString("请选择状态为“正在导出”或“排队中”的导出记录。", "ExportFileListPlugin_7", "epm-eb-formplugin"));
        }

        // The status literals in the WHERE clause re-check the state at write time, so a row whose
        // status changed after the query is not overwritten; forder is reset to 0 for every
        // cancelled row.
        String updateSql = "update t_eb_exportfilelist set fstatus = ?, forder = 0, fmodifydate = ?, fmodifier = ?  where fid = ? and fstatus in ('0', '6') ";
        List<Object[]> paramsList = new ArrayList<>(16);
        long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        for (DynamicObject dynamicObject : query) {
            Object[] paramArray = new Object[4];
            long id = dynamicObject.getLong("id");
            paramArray[3] = id;
            String status = dynamicObject.getString("status");
            // Queued rows go straight to the cancel-finished status and are counted per queue so
            // their queues can close the gap. Rows that are exporting only move to
            // cancel-in-progress, because their job is still running and is told through the
            // cached ids.
            if (ExportFileStatusEnum.QUEUE.getIndex().equalsIgnoreCase(status)) {
                paramArray[0] = ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex();
                Long queueid = dynamicObject.getLong("queueid");
                Integer count = canceledQueueIdCountMap.get(queueid);
                // Counts cancelled queued rows per queue, e.g. two queued rows in queue Q and one
                // in R give {Q=2, R=1}.
                if (count == null) {
                    count = 1;
                } else {
                    Integer integer = count;
                    count++;
                }
                canceledQueueIdCountMap.put(queueid, count);
            } else if (ExportFileStatusEnum.EXPORT_ING.getIndex().equalsIgnoreCase(status)) {
                paramArray[0] = ExportFileStatusEnum.EXPORT_CANCEL_ING.getIndex();
            }
            paramArray[1] = now;
            paramArray[2] = userId;
            paramsList.add(paramArray);
        }
        if(CollectionUtils.isNotEmpty(paramsList)) {
            DB.executeBatch(DBRoute.of("epm"), updateSql, paramsList);
        }
        return canceledQueueIdCountMap;
    }

    /**
     * 数据库 更新导出记录的排序
     *
     * @param canceledQueueIdCountMap Map<Long, Integer>  queueId -> 取消的次数
     */
    private void cancelExportLogsOrder(Map<Long, Integer> canceledQueueIdCountMap) {
        // The lock name uses the controller's current queue id, not the queue ids in the map, so
        // it is the same lock that createExportLog and updateExportLogOrderInQueue take for that
        // queue.
        DLock lock = DLock.create("eb/exportLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId);
        try {
            // If the lock is not obtained, the exception is thrown from inside the try, so the
            // finally block still closes the lock.
            if (!lock.tryLock(lockTryTime)) { //锁以外都表示已经获得锁
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "ExportLogService_002", "epm-eb-formplugin"));
            }
            // Checked after locking; an empty map returns early and the lock is still closed by
            // finally.
            if (canceledQueueIdCountMap == null || canceledQueueIdCountMap.size() ==0) {
                return;
            }
            List<Object[]> params = new ArrayList<>(16);
            for (Map.Entry<Long, Integer> entry : canceledQueueIdCountMap.entrySet()) {
                Long queueId = entry.getKey();
                Integer count = entry.getValue();
                //记录更新队列中已经更新过的order，防止重复
                Set<Integer> hasNewOrders = new HashSet<>(16);
                QFilter qFilter = new QFilter("queueid", "=", queueId);
                // Rows still in "cancelling" are skipped, but the update below only writes rows
                // whose status is '6', so other statuses returned here are computed and then
                // discarded by the SQL; they take no order from the queued rows.
                qFilter.and("status", "!=", ExportFileStatusEnum.EXPORT_CANCEL_ING.getIndex());
                //按order升序
                DynamicObjectCollection exportLogs = QueryServiceHelper.query(
                        "eb_exportfilelist"
                        , "order, id, message, model, creater, status",
                        new QFilter[]{qFilter}, "order");
                // now and userId are read once per queue, so every row of that queue gets the same
                // modify date and modifier.
                if (CollectionUtils.isNotEmpty(exportLogs)) {
                    Date now = TimeServiceHelper.now();
                    long userId = UserUtils.getUserId();
                    for (DynamicObject exportLog : exportLogs) {
                        int order = exportLog.getInt("order");
                        long id = exportLog.getLong("id");
                        Object[] param = new Object[4];
                        // Each order shifts down by the number of cancelled records in that queue,
                        // with a floor of 1. For example, with 2 cancelled and orders 1, 2, 3, 5,
                        // the candidates are 1, 1, 1, 3; the duplicate check bumps them to 1, 2,
                        // 3, 4. Each queued order is bumped until it no longer collides.
                        int newOrder = order - count <= 0 ? 1 : order - count;
                        // Only queued rows reserve an order in hasNewOrders and get moved past
                        // collisions; other rows keep the raw shifted value.
                        if (ExportFileStatusEnum.QUEUE.getIndex().equals(exportLog.getString("status"))) {
                            while (hasNewOrders.contains(newOrder)) {
                                newOrder += 1;
                            }
                            hasNewOrders.add(newOrder);
                        }
                        param[0] = newOrder;
                        param[1] = now;
                        param[2] = userId;
                        param[3] = id;
                        params.add(param);

                        // The cached job info is removed for every row this query returned, not
                        // only for the cancelled ids.
                        String message = exportLog.getString("message");
                        long model = exportLog.getLong("model");
                        long creater = exportLog.getLong("creater");
                        this.clearExportLogCache(message,model,id,creater);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(params)) {
                // The status literal in the WHERE clause limits the write to that status, so
                // parameters built for rows in any other status change nothing.
                String updateSql = "update t_eb_exportfilelist set forder = ?, fmodifydate = ?, fmodifier = ?  where fid = ? and fstatus = '6' ";
                DB.executeBatch(DBRoute.of("epm"), updateSql, params);
            }
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * 取消导出任务
     * 1.修改导出日志的状态
     * 2.修改排队中任务的排序、清理内存中的导出信息
     * @param exportLogIds, 要取消的任务
     */
    @SuppressWarnings("unchecked")
    public void cancelExportLogs(Set<Long> exportLogIds) {
        // Status update must come first: it both rejects an all-uncancellable request and yields
        // the per-queue counts that the order shift needs.
        Map<Long, Integer> canceledQueueIdCountMap = cancelExportLogsStatus(exportLogIds);
        //更新排好的更新序号
        cancelExportLogsOrder(canceledQueueIdCountMap);
        //后台缓存取消任务的id, 给导出服务检测
        //见"kd.epm.eb.common.report.excel.ExportExceptionHelper"
        ExportExceptionHelper.getInstance().cacheCancelExportLogIds(exportLogIds);
    }

    /**
     * 清理缓存
     * @param message 任务信息
     * @param model 模型
     * @param id 日志id
     * @param createrId 创建人
     */
    public void clearExportLogCache(String message, Long model, Long id, Long createrId) {
        // A blank message skips the cache removal entirely.
        if(StringUtils.isNotBlank(message)) {
            // The message holds the JSON list of export requests. Rebuilding the task request from
            // it, together with the record id, gives the value that is removed under the cache key
            // built from model and creator.
            List<ReportExportDataRequest> exportDataRequests = SerializationUtils.fromJsonStringToList(message, ReportExportDataRequest.class);

            ReportExportTaskRequest reportExportTaskRequest = new ReportExportTaskRequest(model, id, exportDataRequests);
            ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId(), createrId), reportExportTaskRequest);
        }
    }


    /**
     * 更新队列中CurrentQueueId中所有“排队中”的任务序列号
     */
    public void updateExportLogOrderInQueue() {
        // Takes the same queue lock as createExportLog, so no new record can read the highest
        // order while the queue is being renumbered.
        DLock lock = DLock.create("eb/exportLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId);
        try {
            if (!lock.tryLock(lockTryTime)) { //锁以外都表示已经获得锁
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "ExportLogService_002", "epm-eb-formplugin"));
            }
            // Renumbers queued rows of the current queue to 1..n in their existing order, e.g.
            // orders 2, 5, 9 become 1, 2, 3.
            int index = 1;
            // No status guard in the SQL: the rows to renumber are chosen by the query below, and
            // each is written by id.
            String sql = "update t_eb_exportfilelist set forder = ?, fmodifydate = ?, fmodifier = ?  where fid = ?";
            List<Object[]> params = new ArrayList<>(16);
            QFilter qFilter = new QFilter("status", "=", ExportFileStatusEnum.QUEUE.getIndex());
            qFilter.and("queueid", "=", ReportExportDataController.currentQueueId);
            //按order升序
            DynamicObjectCollection query = QueryServiceHelper.query(
                            "eb_exportfilelist"
                            , "id",
                            new QFilter[]{qFilter}
                            , "order");
            Date now = TimeServiceHelper.now();
            long userId = UserUtils.getUserId();
            for (DynamicObject dynamicObject : query) {
                Object[] param = new Object[4];
                param[0] = index;
                param[1] = now;
                param[2] = userId;
                param[3] = dynamicObject.getLong("id");
                params.add(param);
                index += 1;
            }
            // With no queued rows nothing is executed.
            if (CollectionUtils.isNotEmpty(params)) {
                DB.executeBatch(DBRoute.of("epm"), sql, params);
            }
        }finally {
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * 更新导出任务的顺序
     * 排队中的任务才可
     */
    public void updateExportLogOrder(Long exportLogId, int order) {

        // An empty id writes nothing. Otherwise the given order is written as is, with no lock and
        // no status check in this method.
        if (IDUtils.isNotEmptyLong(exportLogId)) {
            String sql = "update t_eb_exportfilelist set forder = ?, fmodifydate = ?, fmodifier = ? where fid = ?";
            Object[] param = new Object[4];
            param[0] = order;
            param[1] = TimeServiceHelper.now();
            param[2] = UserUtils.getUserId();
            param[3] = exportLogId;
            DB.execute(DBRoute.of("epm"), sql, param);
        }
    }

    /**
     * 更新导出记录
     * @param ids 导出记录ID集合
     * @param errorMessage 错误消息
     * @param status 导出记录状态
     */
    public void updateBatchExportLog(Set<Long> ids, String errorMessage, String status) {
        // Empty or null ids return early, so the IN clause is never built empty.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        final String updateSql = "update t_eb_exportfilelist set ferrormsg = ?, fstatus = ?, fmodifydate = ?, fmodifier = ? where ";
        // SqlBuilder binds the four values and appendIn adds "fid in (...)" with one parameter per
        // id.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(updateSql, new Object[]{ errorMessage, status, TimeServiceHelper.now(), UserUtils.getUserId() });
        sqlBuilder.appendIn(" fid ", ids.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 异步任务修改文件的状态
     */
    public void updateExportFileStatus(String exportFileId, String url, String status, String errorMessage) {
        // An empty id is ignored. An id with no record only logs and returns, so a record that has
        // already been deleted does not make the asynchronous task fail.
        if (StringUtils.isNotEmpty(exportFileId)) {
            boolean exists = QueryServiceHelper.exists("eb_exportfilelist", exportFileId);
            if(!exists){
                log.info("exportFileId:{}", exportFileId);
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null) {
                // A blank url keeps the stored one, so status-only calls do not erase a file link.
                if (StringUtils.isNotBlank(url)) {
                    dynamicObject.set("url", url);
                }
                // 如果文件取消导出，则不能更改为导出完成状态。
                if (!(ExportFileStatusEnum.EXPORT_CANCEL_ING.getIndex().equalsIgnoreCase(dynamicObject.getString("status")) && ExportFileStatusEnum.EXPORT_END.getIndex().equals(status))) {
                	if (ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)) {
                        dynamicObject.set("progress", "100%");
                    }
                    if (StringUtils.isNotBlank(status)) {
                        dynamicObject.set("status", status);
                    }
				}
                
                // The new error goes in front of the old one, separated by ";", e.g. new "B" and
                // stored "A" give "B;A". The result is cut to its first 2000 characters.
                if (StringUtils.isNotBlank(errorMessage)) {
                    String errormsg = dynamicObject.getString("errormsg");
                    String message = StringUtils.isBlank(errormsg) ? errorMessage : errorMessage + ";" + errormsg;
                    dynamicObject.set("errormsg", message.length() > 2000 ? message.substring(0, 2000) : message);
                }
                // Saved even when nothing was changed.
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }

    /**
     * 更新导出文件进度
     */
    public void updateExportFileProgress(String exportFileId, String progress) {
        // Same guard as updateExportFileStatus: an empty id or a missing record only logs or
        // returns.
        if (StringUtils.isNotEmpty(exportFileId)) {
            boolean exists = QueryServiceHelper.exists("eb_exportfilelist", exportFileId);
            if(!exists){
                log.info("exportFileId:{}", exportFileId);
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            // A blank progress value is not written, and no save happens.
            if (dynamicObject != null && StringUtils.isNotBlank(progress)) {
                dynamicObject.set("progress", progress);
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }

    /**
     * 创建导出记录
     */
    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> exportDataRequests, long timeout, POIExportCallerEnum caller) {
        // Returns null when there are no requests or no current queue id, so callers must check
        // for null before using the result.
        if (CollectionUtils.isEmpty(exportDataRequests) || IDUtils.isEmptyLong(ReportExportDataController.currentQueueId)) {
            return null;	// 数据为空，或者队列名为空不能创建导出任务
        }
        Long exportFileInfo;
        // Only REPORT callers persist a queued eb_exportfilelist record. Other callers get a
        // freshly generated global id that has no record behind it.
        if (POIExportCallerEnum.REPORT == caller) {
            exportFileInfo = this.createExportLog(exportDataRequests, ReportExportDataController.currentQueueId, timeout);
        } else {
            exportFileInfo = GlobalIdUtil.genGlobalLongId();
        }

        // The model id is taken from the first request alone.
        return new ReportExportTaskRequest(exportDataRequests.get(0).getModelId(), exportFileInfo, exportDataRequests);
    }

    /**
     * 创建导出记录
     */
    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> exportDataRequests, long timeout) {
        // Defaults the caller to REPORT, so this overload always creates a queued record.
        return this.createReportExportTaskRequest(exportDataRequests, timeout, POIExportCallerEnum.REPORT);
    }


    /**
     * 创建导出记录。 导出状态为【排队中】
     * @param exportDataRequests ReportExportDataRequest列表
     * @return eb_exportfilelist的ID
     */
    @SuppressWarnings("unchecked")
    public Long createExportLog(List<ReportExportDataRequest> exportDataRequests,Long currentQueueId, long timeout) {
        // 保存时，生成排队状态
        DLock lock = DLock.create("eb/exportLogServiceUpdateQueue/" + currentQueueId);
        // Everything after locking runs inside the try, so both the early return of 0L and the
        // exceptions release the lock in finally.
        try {
            if (!lock.tryLock(lockTryTime)) { //锁以外都表示已经获得锁
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "ExportLogService_002", "epm-eb-formplugin"));
            }
            // The next order is the highest order among queued rows of this queue plus one, e.g.
            // queued orders 1 and 3 give 4. With no queued rows, order stays null and
            // ExportLogMessage's own default is used.
            QFilter qFilter = new QFilter("status", "=", ExportFileStatusEnum.QUEUE.getIndex());
            qFilter.and("queueid", "=", currentQueueId);
            DynamicObjectCollection query = QueryServiceHelper.query(
                            "eb_exportfilelist"
                            , "order",
                            qFilter.toArray(), "order desc");
            Integer order = null;
            if (CollectionUtils.isNotEmpty(query)) {
                order  = query.get(0).getInt("order") + 1;
            }
            ReportExportDataRequest reportExportDataRequest = exportDataRequests.get(0);
            // eb_mobreportdetail 表单的导出不记录
            if ("eb_mobreportdetail".equals(reportExportDataRequest.getFormId())) {
                // Mobile report detail exports get no record. The returned 0L stands in for the
                // record id in the task request.
                return 0L;
            }

            ExportLogMessage exportLogMessage = new ExportLogMessage();
            exportLogMessage.setModelId(reportExportDataRequest.getModelId());
            exportLogMessage.setFilename(reportExportDataRequest.getFileName());
            // EXPORT_DATA and EXPORT_BY_ORG requests are logged as report exports; every other
            // export type is logged as a template export.
            exportLogMessage.setExportLogTypeEnum(reportExportDataRequest.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || reportExportDataRequest.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG ? ExportLogMessage.ExportLogTypeEnum.report_export : ExportLogMessage.ExportLogTypeEnum.template_export);
            exportLogMessage.setQueueId(currentQueueId);
            exportLogMessage.setExportDataRequests(exportDataRequests);
            exportLogMessage.setTimeout(timeout);
            if (order != null) {
                exportLogMessage.setOrder(order);
            }
            // create() persists the record and returns its id, which callers use as the export log
            // id.
            return exportLogMessage.create();
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * 查询当前用户的导出记录
     * 管理该模型的用户可以查询到当前模型下创建的所有导出记录
     */
    public DynamicObjectCollection queryCurrentUserExportLogList(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);

        // Users whose limited model list contains the model see every record of that model;
        // everyone else sees only the records they created.
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if (!modelManage) {
            qFilter.and(new QFilter("creater", "=", UserUtils.getUserId()));
        }

        return QueryServiceHelper.query(
                "eb_exportfilelist",
                 "id, url, createdate, modifydate, status, timeout",
                new QFilter[]{qFilter});
    }

    /**
     * 刷新列表数据。删除已经失效的文件记录，以及不存在文件记录。
     */
    public void refreshExportLogList(Long modelId) {
        // An empty model id returns without querying.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        DynamicObjectCollection query = queryCurrentUserExportLogList(modelId);
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        // The temporary file cache is where url points to, so a missing cache entry means the file
        // is gone.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Date now = TimeServiceHelper.now();
        List<Long> notExistsData = new ArrayList<>(query.size());

        Set<Long> timoutExportIds = new HashSet<>(16);
        for (DynamicObject dy : query) {
            String url = dy.getString("url");

            Date createdate = dy.getDate("createdate");
            Date modifydate = dy.getDate("modifydate");

            long id = dy.getLong("id");
            String status = dy.getString("status");
            long timeout = dy.getLong("timeout");

            // A zero timeout falls back to 3,600,000 ms (one hour).
            if (IDUtils.isEmptyLong(timeout)) {
                timeout = 3600000L;
            }

            // A url whose file is no longer in the cache marks the record for deletion before any
            // age check. Records with no url fall through to the age checks.
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(url) && !tempFileCache.exists(url)) {
                notExistsData.add(dy.getLong("id"));
            } else if (createdate != null) {
                // 获取时间差
                long offsetTime = now.getTime() - createdate.getTime();
                // Records older than fileDeleteTimeout are deleted even if still queued or
                // exporting.
                if (offsetTime > fileDeleteTimeout) {
                    notExistsData.add(id);
                } else if(ExportFileStatusEnum.EXPORT_ING.getIndex().equals(status)
                        || ExportFileStatusEnum.EXPORT_CANCEL_ING.getIndex().equals(status)){
                    // For exporting or cancelling rows, inactivity is measured from the last
                    // modification. For example, with the default one-hour timeout, a row last
                    // modified 90 minutes ago is marked failed.
                    offsetTime = now.getTime() - modifydate.getTime();
                    if (offsetTime > timeout) {
                        timoutExportIds.add(id);
                    }
                }
            }

        }

        // Deletion runs before the failure update, so ids in both sets cannot occur: each row
        // lands in at most one branch.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(notExistsData)) {
            DeleteServiceHelper.delete("eb_exportfilelist",
                    new QFilter[] { new QFilter("id", "in", notExistsData) });
        }
        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(timoutExportIds)){
            log.info("--export refreshExportLogList update failed");
            // Timed-out rows get the failed status and a "server unresponsive" message through the
            // batch update.
            getInstance().updateBatchExportLog(timoutExportIds, ResManager.loadKDString("服务器长时间无响应，此导出任务已终止。", "ExportLogService_001", "epm-eb-formplugin"), ExportFileStatusEnum.EXPORT_FAIL.getIndex());
        }
    }
}
