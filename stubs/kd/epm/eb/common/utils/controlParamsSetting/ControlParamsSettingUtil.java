// Stand-in, not the real class: only what this project calls, with plain defaults; isShowBudgetBalance / isShowLimitBalance
// read the flag that the adjustment bills' parameter page saved for the model (epm_paramsetting of the model, type
// eb_param_<bill> for eb parameters, else bgm_param_<bill>, <bill> adjpstbill for form type 2, else adjustbill; fields
// showbudgetbalance, showlimitbalance), false where none is saved.
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.Map;
import java.util.Set;

public class ControlParamsSettingUtil {

    public static boolean getUnWeaveReportConfirm(Long modelId) {
        return false;
    }

    public static boolean isShowBudgetBalance(Long modelId, String formType, boolean isEbParam) {
        return adjustParam(modelId, formType, isEbParam, "showbudgetbalance");
    }

    public static boolean isShowLimitBalance(Long modelId, String formType, boolean isEbParam) {
        return adjustParam(modelId, formType, isEbParam, "showlimitbalance");
    }

    private static boolean adjustParam(Long modelId, String formType, boolean isEbParam, String field) {
        String type = (isEbParam ? "eb" : "bgm") + "_param_" + ("2".equals(formType) ? "adjpstbill" : "adjustbill");
        return kd.bos.runner.Store.find("epm_paramsetting", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("type", "=", type)}, null, 0).stream().anyMatch(p -> p.getBoolean(field));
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
