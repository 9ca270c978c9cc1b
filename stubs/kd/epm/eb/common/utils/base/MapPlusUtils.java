// Stand-in, not the real class: only what this project calls; getStringMap gives a mutable map of the key/value pairs given.
package kd.epm.eb.common.utils.base;

public class MapPlusUtils {

    public static java.util.Map<String, String> getStringMap(String string, String string2, String string3, Object string4) {
        return getStringMap(new String[]{string, string2, string3, string4 == null ? null : string4.toString()});
    }

    public static java.util.Map<String, String> getStringMap(String string, Object string2) {
        return getStringMap(new String[]{string, string2 == null ? null : string2.toString()});
    }

    public static java.util.Map<String, String> getStringMap(String... strings) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i + 1 < strings.length; i += 2) {
            map.put(strings[i], strings[i + 1]);
        }
        return map;
    }
}
