package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Remembers, per model, the hash codes of the report rule-execution requests that are queued or
 * running, so that the same request is not queued twice. A log keeps the hash code of its
 * request as its message, which is how a finished log removes its entry.
 */
public class ReportRuleExecJobCacheHelper {

    /**
     * A static map, so the entries live only in this JVM. A model's set stays in the map even
     * after it empties.
     */
    private static final Map<String, Set<Integer>> JOB_INFO_CACHE = new ConcurrentHashMap<>(16);

    public static String getRuleCaseExecJobInfoCacheKey(Object modelId) {
        // E.g. model 123 gives "eb_rulecaseexec_jobinfo_123".
        return "eb_rulecaseexec_jobinfo_" + modelId;
    }

    public static void cache(String cacheKey, ReportRuleTaskRequest reportRuleTaskRequest) {
        if (reportRuleTaskRequest == null || reportRuleTaskRequest.getReportRuleExecRequests() == null) {
            return;
        }
        // computeIfAbsent creates the model's set atomically, and newKeySet lets it be changed
        // from several threads.
        Set<Integer> hashCodeSet = JOB_INFO_CACHE.computeIfAbsent(cacheKey, k -> ConcurrentHashMap.newKeySet());
        for (Object request : reportRuleTaskRequest.getReportRuleExecRequests()) {
            // Only hash codes are kept, so two different requests with equal hash codes share one
            // entry. Removing either one removes that entry.
            hashCodeSet.add(request.hashCode());
        }
    }

    public static void remove(String cacheKey, ReportRuleTaskRequest reportRuleTaskRequest) {
        Set<Integer> hashCodeSet = JOB_INFO_CACHE.get(cacheKey);
        if (hashCodeSet == null || reportRuleTaskRequest == null || reportRuleTaskRequest.getReportRuleExecRequests() == null) {
            return;
        }
        for (Object request : reportRuleTaskRequest.getReportRuleExecRequests()) {
            hashCodeSet.remove(request.hashCode());
        }
    }

    public static void remove(String cacheKey, String message) {
        Set<Integer> hashCodeSet = JOB_INFO_CACHE.get(cacheKey);
        // Only an optional minus followed by digits goes on, e.g. "-12345". A null or empty
        // message is ignored.
        if (hashCodeSet == null || !StringUtils.isNumeric(StringUtils.removeStart(message, "-"))) {
            return;
        }
        hashCodeSet.remove(Integer.valueOf(message));
    }

    public static Set<Integer> getJobInfoHashCodeSet(String cacheKey) {
        // Returns the live set, not a copy, or null if the model has never been cached.
        return JOB_INFO_CACHE.get(cacheKey);
    }
}
