// Stand-in, not the real class: only what this project calls, with plain defaults; parseObject, parseArray and toJSONString
// read and write JSON (fastjson).
package kd.epm.eb.common.ebcommon.common.json;

import java.util.List;

public class JSONObject {

    public JSONObject() {
    }

    public void put(String key, Object value) {
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseObject(Object json, Class clazz) {
        return json == null ? null : (T) com.alibaba.fastjson.JSON.parseObject(String.valueOf(json), clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> parseArray(String json, Class clazz) {
        return com.alibaba.fastjson.JSON.parseArray(json, clazz);
    }

    public static String toJSONString(Object pojo) {
        return com.alibaba.fastjson.JSON.toJSONString(pojo);
    }
}
