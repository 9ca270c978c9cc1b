// Stand-in, not the real class: only what this project calls, with plain defaults; getLong reads the value its parameter
// page saved (epm_paramsetting of the model, type eb_param_<code>, field <code>), null where none is saved.
package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSONObject;

public class ParamQueryServiceHelper {

    public static String getString(Object modelIdLong, Object paramEnum) {
        return null;
    }

    public static JSONObject getJSON(Long modelId, Object paramEnum) {
        return null;
    }

    public static int getInt(long value, Object paramEnum) {
        return 0;
    }

    public static String getChildString(Object id, Object paramEnum, String childKey) {
        return null;
    }

    public static Object getChildValue(Object modelId, Object paramEnum, String childKey) {
        return null;
    }

    public static boolean getBoolean(Object modelId, Object paramEnum) {
        return false;
    }

    public static int getChildInt(long modelId, Object paramEnum, String childKey) {
        return 0;
    }

    public static Long getLong(Object modelId, Object paramEnum) {
        String code = paramEnum instanceof ParamEnum ? ((ParamEnum) paramEnum).name().toLowerCase() : null;
        return code == null ? null : kd.bos.runner.Store.find("epm_paramsetting", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("type", "=", "eb_param_" + code)}, null, 0).stream().map(p -> p.get(code))
                .filter(java.util.Objects::nonNull).map(v -> Long.valueOf(v.toString())).findFirst().orElse(null);
    }
}
