// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class MapPlusUtils {

    public static java.util.Map<String, String> getStringMap(String string, String string2, String string3, Object string4) {
        return null;
    }

    public static java.util.Map<String, String> getStringMap(String string, Object string2) {
        return null;
    }

    public static java.util.Map<String, String> getStringMap(String... strings) {
        return null;
    }
}
