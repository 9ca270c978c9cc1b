// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.Map;
import java.util.Set;

public class ControlParamsSettingUtil {

    public static boolean getUnWeaveReportConfirm(Long modelId) {
        return false;
    }

    public static boolean isShowBudgetBalance(Long modelId, String formType, boolean isEbParam) {
        return false;
    }

    public static boolean isShowLimitBalance(Long modelId, String formType, boolean isEbParam) {
        return false;
    }

    public static String getAuditTrailShow(Long modelId, String formType, Object bGModel) {
        return null;
    }

    public static boolean isOpenReduceBill(Long _modelId) {
        return false;
    }

    public static Map<Long, Integer> getBalanceCheckPrecisionByModelSet(Set modelIds) {
        return null;
    }

    public static boolean forbidCommitParent(Object modelId) {
        return false;
    }
}
