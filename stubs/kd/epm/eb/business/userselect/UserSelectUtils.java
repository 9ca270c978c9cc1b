// Stand-in, not the real class: only what this project calls; clearUserSelect deletes the user's epm_userselect records; the
// whole user select (year, currency, version of a model) is kept in one; the selected model is the form's custom param "model", the selected business model its param "businessmodel".
package kd.epm.eb.business.userselect;

import java.util.ArrayList;
import java.util.Map;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.IFormView;
import kd.bos.report.IReportView;
import kd.epm.eb.common.bgmddatalock.DataLockPageUserSelect;

public class UserSelectUtils {

    /** The user's year, currency and version kept for the selected model (an `epm_userselect` record), or null. */
    public static WholeUserSelect getWholeUserSelect(Object view) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("modifier", "=", kd.bos.context.RequestContext.get().getCurrUserId())
                .and("model", "=", getUserSelectModelId(view)).and("kind", "=", "whole");
        java.util.List<kd.bos.dataentity.entity.DynamicObject> found = kd.bos.runner.Store.find("epm_userselect", filter, "id", 0);
        if (found.isEmpty()) {
            return null;
        }
        WholeUserSelect select = new WholeUserSelect();
        for (String key : new String[] {"year", "currency", "version"}) {
            Object value = found.get(0).get(key);
            select.putByPropertyName(key, value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null);
        }
        return select;
    }

    /** Keeps the user's year, currency and version for the select's model (an `epm_userselect` record). */
    public static void saveWholeUserSelect(Object view, WholeUserSelect wholeUserselect) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("modifier", "=", kd.bos.context.RequestContext.get().getCurrUserId())
                .and("model", "=", wholeUserselect.getModel()).and("kind", "=", "whole");
        kd.bos.runner.Store.delete("epm_userselect", filter);
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.runner.Store.newObject("epm_userselect");
        record.set("modifier", kd.bos.context.RequestContext.get().getCurrUserId());
        record.set("model", wholeUserselect.getModel());
        record.set("kind", "whole");
        for (String key : new String[] {"year", "currency", "version"}) {
            record.set(key, wholeUserselect.getByPropertyName(key));
        }
        kd.bos.runner.Store.save(record);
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

    public static void saveWholeUserSelect(IFormView view, Long modelId, Map userSelectMap) {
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

    public static void saveUserSelectDataSetId(Object parentView, Long modelId, Object dataSetId) {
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

    /** Deletes the user's epm_userselect records (modifier = the user) and returns how many. */
    public static int clearUserSelect(Long userId) {
        return kd.bos.runner.Store.delete("epm_userselect", new kd.bos.orm.query.QFilter("modifier", "=", userId));
    }

    public static Object saveWholeUserSelect(AbstractBasePlugIn view, Long modelId, Object paramPOJO) {
        return null;
    }

    public static void saveWholeUserSelect(IReportView view, Long modelId, Object paramPOJO) {
    }
}
