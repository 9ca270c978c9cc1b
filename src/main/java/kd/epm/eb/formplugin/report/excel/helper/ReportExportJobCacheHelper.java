/*
 * Stores under one cache key per model and creator a JSON list whose elements each map one export
 * log id to the hashCodes of that job's export data requests. cache appends a job and remove drops
 * every entry with the job's log id; both read the whole list, change it and write it back with a
 * 12-hour expiry, or delete the key once the list is empty. Both are static synchronized, which
 * orders these updates only within one JVM.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * The report exports of a user and model that are queued or running: each job (by its export log
 * id) with the hash codes of its report requests, so that the same export is not queued twice.
 */
public class ReportExportJobCacheHelper {

    private static final String KEY_PREFIX = "eb_reportexport_jobs_";

    private static final int CACHE_HOURS = 12;

    public static String getReportExportJobInfoCacheKey(Object modelId, Long createrId) {
        // E.g. model 10 and creator 7 give eb_reportexport_jobs_10_7.
        return KEY_PREFIX + modelId + "_" + createrId;
    }

    public static String getReportExportJobInfoCacheKey(Object modelId) {
        return getReportExportJobInfoCacheKey(modelId, RequestContext.get().getCurrUserId());
    }

    public static List<Map<String, List<Integer>>> getJobInfoHashCodeList(String cacheKey) {
        String json = Cache.get().get(cacheKey);
        // A missing or empty entry yields a new empty list, so callers can append to it.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>(16);
        }
        return JSON.parseObject(json, new TypeReference<List<Map<String, List<Integer>>>>() {
        });
    }

    public static synchronized void cache(Object reportExportJobInfoCacheKey, ReportExportTaskRequest reportExportTaskRequest) {
        String cacheKey = String.valueOf(reportExportJobInfoCacheKey);
        List<Map<String, List<Integer>>> jobs = getJobInfoHashCodeList(cacheKey);
        List<Integer> hashCodes = new ArrayList<>(16);
        if (reportExportTaskRequest.getExportDataRequests() != null) {
            // Only hash codes are kept, so two requests with equal hashCodes look the same to
            // anyone comparing.
            reportExportTaskRequest.getExportDataRequests().forEach(request -> hashCodes.add(request.hashCode()));
        }
        Map<String, List<Integer>> job = new HashMap<>(1);
        job.put(jobKey(reportExportTaskRequest), hashCodes);
        jobs.add(job);
        // Each write restarts the 12-hour expiry for all jobs under the key.
        Cache.get().set(cacheKey, JSON.toJSONString(jobs), CACHE_HOURS, TimeUnit.HOURS);
    }

    public static synchronized void remove(Object reportExportJobInfoCacheKey, ReportExportTaskRequest reportExportTaskRequest) {
        String cacheKey = String.valueOf(reportExportJobInfoCacheKey);
        List<Map<String, List<Integer>>> jobs = getJobInfoHashCodeList(cacheKey);
        String jobKey = jobKey(reportExportTaskRequest);
        // Removes all entries for this log id, duplicates included.
        jobs.removeIf(job -> job.containsKey(jobKey));
        if (jobs.isEmpty()) {
            Cache.get().remove(cacheKey);
        } else {
            Cache.get().set(cacheKey, JSON.toJSONString(jobs), CACHE_HOURS, TimeUnit.HOURS);
        }
    }

    private static String jobKey(ReportExportTaskRequest reportExportTaskRequest) {
        return String.valueOf(reportExportTaskRequest.getExportLogId());
    }
}
