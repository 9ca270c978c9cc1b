// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.executeanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.Pair;

public class ReportShareHelper {

    public static boolean checkSingleEnjoyed(String schemeId) {
        return false;
    }

    public static boolean checkSingleEnjoyed(long schemeId) {
        return false;
    }

    public static boolean checkEnjoyed(List schemeIds) {
        return false;
    }

    public static Map<Long, Pair<Long, Long>> sendMessageToReceivers(List receivers, Long reportId, String reportType, Long modelId, Long datasetId, Object newEbForm) {
        return null;
    }

    public static void saveReportShare(Map userIdToPairMsgIdShareId, Long modelId, String shareCache, String string, int curUserDefaultUnit) {
    }

    public static boolean checkSingleEnjoyed(Long schemeId) {
        return false;
    }

    public static boolean checkIsReceiver(Long schemeId) {
        return false;
    }
}
