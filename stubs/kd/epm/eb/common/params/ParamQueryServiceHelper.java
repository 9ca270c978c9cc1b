// Stand-in, not the real class: only what this project calls, with plain defaults.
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
        return null;
    }
}
