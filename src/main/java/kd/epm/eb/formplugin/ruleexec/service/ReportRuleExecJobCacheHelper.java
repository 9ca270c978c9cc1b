package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Set;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

public class ReportRuleExecJobCacheHelper {

    public static void cache(Object ruleCaseExecJobInfoCacheKey, ReportRuleTaskRequest reportRuleTaskRequest) {
    }

    public static void remove(Object ruleCaseExecJobInfoCacheKey, ReportRuleTaskRequest reportRuleTaskRequest) {
    }

    public static void remove(Object ruleCaseExecJobInfoCacheKey, String message) {
    }

    public static String getRuleCaseExecJobInfoCacheKey(Object modelId) {
        return null;
    }

    public static Set<Integer> getJobInfoHashCodeSet(String cacheKey) {
        return null;
    }
}
