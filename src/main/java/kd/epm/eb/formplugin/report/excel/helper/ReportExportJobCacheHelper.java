package kd.epm.eb.formplugin.report.excel.helper;

import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

public class ReportExportJobCacheHelper {

    public static Object getReportExportJobInfoCacheKey(Object modelId, Long createrId) {
        return null;
    }

    public static void remove(Object reportExportJobInfoCacheKey, ReportExportTaskRequest reportExportTaskRequest) {
    }

    public static String getReportExportJobInfoCacheKey(Object modelId) {
        return null;
    }

    public static List<Map<String, List<Integer>>> getJobInfoHashCodeList(String cacheKey) {
        return null;
    }

    public static void cache(Object reportExportJobInfoCacheKey, ReportExportTaskRequest reportExportTaskRequest) {
    }
}
