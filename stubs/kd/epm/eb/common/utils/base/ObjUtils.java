// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class ObjUtils {

    public static String[] getStringArray(Object[] objects) {
        return null;
    }

    public static Long getLong(Object value) {
        return null;
    }

    public static String[] getStringArray(String string) {
        return null;
    }

    public static String[] getStringArray(Long id) {
        return null;
    }

    public static String getString(Object bizCtrlRangeIdLong) {
        return null;
    }

    public static boolean nullOrZero(Object datasetId) {
        return false;
    }

    public static Object getObjectArray(Object string, Long ruleIdLong) {
        return null;
    }

    public static Object getObjectArray(Object object, Long ruleIdLong, String key) {
        return null;
    }

    public static Object getObjectArray(Object dbStatusString) {
        return null;
    }

    public static boolean notNullOrZero(Object longs) {
        return false;
    }

    public static Object getObjectArray(Long... modelIdLongs) {
        return null;
    }
}
