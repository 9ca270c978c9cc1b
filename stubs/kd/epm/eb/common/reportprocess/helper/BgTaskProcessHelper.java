// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.helper;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.utils.QFBuilder;

public class BgTaskProcessHelper {

    public static boolean loadReportProcessStatus(Long modelId, QFBuilder builder, Map processStatusMap) {
        return false;
    }

    public static boolean loadReportProcessStatus(long modelId, QFBuilder builder, Map reportProcessStatusMap) {
        return false;
    }

    public static Map<String, Long> getTaskProcessIdSetFromRptProcess(Set set, Set set2, Long modelId) {
        return null;
    }
}
