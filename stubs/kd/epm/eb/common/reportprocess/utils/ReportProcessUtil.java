// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.utils;

import java.util.Map;
import java.util.Set;

public class ReportProcessUtil {

    public static Map<Long, Long> getTaskProcessToReportProcessMap(Long modelId, Set taskProcessIds) {
        return null;
    }

    public static Map<Long, Long> getTaskProcessToReportProcessMap(long modelId, Set taskProcessIds) {
        return null;
    }

    public static boolean checkReportProcessStatus(Long reportProcessId, Long approveBillId) {
        return false;
    }

    public static Long checkVimReportProcessStatus(Long modelId, Long templateId, Long reportLastSelectEntity, Object object, Long periodId, Long versionId, Long dataTypeId, Long viewId) {
        return null;
    }
}
