// Stand-in, not the real class: only what this project calls; plain conversions (null stays null).
package kd.epm.eb.common.utils.base;

public class ObjUtils {

    public static String[] getStringArray(Object[] objects) {
        if (objects == null) {
            return null;
        }
        String[] strings = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            strings[i] = getString(objects[i]);
        }
        return strings;
    }

    public static Long getLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static String[] getStringArray(String string) {
        return string == null ? null : new String[]{string};
    }

    public static String[] getStringArray(Long id) {
        return id == null ? null : new String[]{String.valueOf(id)};
    }

    public static String getString(Object bizCtrlRangeIdLong) {
        return bizCtrlRangeIdLong == null ? null : bizCtrlRangeIdLong.toString();
    }

    public static boolean nullOrZero(Object datasetId) {
        return datasetId == null || (datasetId instanceof Number && ((Number) datasetId).longValue() == 0L)
                || "0".equals(datasetId.toString().trim()) || datasetId.toString().trim().isEmpty();
    }

    public static Object[] getObjectArray(Object string, Long ruleIdLong) {
        return new Object[]{string, ruleIdLong};
    }

    public static Object[] getObjectArray(Object object, Long ruleIdLong, String key) {
        return new Object[]{object, ruleIdLong, key};
    }

    public static Object[] getObjectArray(Object dbStatusString) {
        return new Object[]{dbStatusString};
    }

    public static boolean notNullOrZero(Object longs) {
        return !nullOrZero(longs);
    }

    public static Object[] getObjectArray(Long... modelIdLongs) {
        return modelIdLongs;
    }
}
