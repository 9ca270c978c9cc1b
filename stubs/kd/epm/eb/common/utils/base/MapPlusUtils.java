// Stand-in, not the real class: only what this project calls; getStringMap gives a mutable map of the key/value pairs given.
package kd.epm.eb.common.utils.base;

public class MapPlusUtils {

    public static java.util.Map<String, String> getStringMap(String firstKey, String firstValue, String secondKey, Object secondValue) {
        return getStringMap(new String[]{firstKey, firstValue, secondKey, secondValue == null ? null : secondValue.toString()});
    }

    public static java.util.Map<String, String> getStringMap(String key, Object value) {
        return getStringMap(new String[]{key, value == null ? null : value.toString()});
    }

    public static java.util.Map<String, String> getStringMap(String... keyValues) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
