// Stand-in, not the real class: only what this project calls; the selected model is the form's custom param "model", the selected business model its param "businessmodel".
package kd.epm.eb.business.userselect;

import java.util.ArrayList;
import java.util.Map;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.IFormView;
import kd.bos.report.IReportView;
import kd.epm.eb.common.bgmddatalock.DataLockPageUserSelect;

public class UserSelectUtils {

    public static WholeUserSelect getWholeUserSelect(Object view) {
        return null;
    }

    public static void saveWholeUserSelect(Object view, WholeUserSelect wholeUserselect) {
    }

    public static long getUserSelectBusinessModelId(Object view, long modelId) {
        return getUserSelectModelId(view, "businessmodel");
    }

    public static DataLockPageUserSelect getWholeUserSelectByBusinessModelId(Object view, long businessModelId, Class classValue) {
        return null;
    }

    public static void saveWholeUserSelectByBusinessModelId(Object view, long businessModelId, DataLockPageUserSelect dataLockPageUserSelect) {
    }

    public static Map<String, Long> getWholeUserSelectByBusinessModelId(IFormView view, Long modelId, Class classValue) {
        return null;
    }

    public static long getUserSelectBusinessModelId(Object view, Long modelId) {
        return getUserSelectModelId(view, "businessmodel");
    }

    public static void saveWholeUserSelect(IFormView view, Long modelId, Map map) {
    }

    public static <T> T getWholeUserSelect(Object view, Class classValue) {
        return null;
    }

    public static void clearUserSelectByModel(IFormView view, Long oldModelId) {
    }

    public static void saveWholeUserSelect(IFormView view, Long modelId, TaskExecuteUserSelect userSelect) {
    }

    public static long getUserSelectDatasetId(Object view, Long modelId) {
        return 0L;
    }

    public static Object saveWholeUserSelect(IFormView view, Long modelId, Object paramPOJO) {
        return null;
    }

    public static void saveUserSelectDataSetId(Object parentView, Long modelId, Object longValue) {
    }

    public static void saveWholeUserSelect(IFormView view, long value, ArrayList cachewidths) {
    }

    /** Stand-in: the user's selected model is the form's custom parameter "model" (0 when absent). */
    public static long getUserSelectModelId(Object view) {
        return getUserSelectModelId(view, "model");
    }

    private static long getUserSelectModelId(Object view, String param) {
        if (view instanceof kd.bos.form.IFormView) {
            Object model = ((kd.bos.form.IFormView) view).getFormShowParameter().getCustomParam(param);
            if (model != null && !String.valueOf(model).isEmpty()) {
                return Long.parseLong(String.valueOf(model));
            }
        }
        return 0L;
    }

    public static void saveUserSelectModelId(Object view, Object modelId) {
    }

    public static void saveUserSelectBusinessModelId(Object view, Long modelId, Object value) {
    }

    public static void saveWholeUserSelect(Object view, Long modelId, Object validationFilterParamPOJO) {
    }

    public static int clearUserSelect(Long userId) {
        return 0;
    }

    public static Object saveWholeUserSelect(AbstractBasePlugIn view, Long modelId, Object paramPOJO) {
        return null;
    }

    public static void saveWholeUserSelect(IReportView view, Long modelId, Object paramPOJO) {
    }
}
