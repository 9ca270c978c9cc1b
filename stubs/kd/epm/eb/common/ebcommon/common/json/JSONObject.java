// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.json;

import java.util.List;

public class JSONObject {

    public JSONObject() {
    }

    public void put(String string, Object string2) {
    }

    public static <T> T parseObject(Object eventArgs, Class classValue) {
        return null;
    }

    public static <T> List<T> parseArray(String templatemodelStr, Class classValue) {
        return null;
    }

    public static String toJSONString(Object pojo) {
        return null;
    }
}
