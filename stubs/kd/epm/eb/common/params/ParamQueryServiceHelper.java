// Stand-in, not the real class: only what this project calls, with plain defaults; getLong reads the value its parameter
// page saved (epm_paramsetting of the model, type eb_param_<code>, field <code>), null where none is saved.
package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSONObject;

public class ParamQueryServiceHelper {

    public static String getString(Object modelIdLong, Object object) {
        return null;
    }

    public static JSONObject getJSON(Long modelId, Object object) {
        return null;
    }

    public static int getInt(long value, Object object) {
        return 0;
    }

    public static String getChildString(Object id, Object object, String string) {
        return null;
    }

    public static Object getChildValue(Object object, Object paramEnum, String string) {
        return null;
    }

    public static boolean getBoolean(Object modelId, Object object) {
        return false;
    }

    public static int getChildInt(long modelId, Object object, String string) {
        return 0;
    }

    public static Long getLong(Object modelId, Object object) {
        String code = object instanceof ParamEnum ? ((ParamEnum) object).name().toLowerCase() : null;
        return code == null ? null : kd.bos.runner.Store.find("epm_paramsetting", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("type", "=", "eb_param_" + code)}, null, 0).stream().map(p -> p.get(code))
                .filter(java.util.Objects::nonNull).map(v -> Long.valueOf(v.toString())).findFirst().orElse(null);
    }
}
