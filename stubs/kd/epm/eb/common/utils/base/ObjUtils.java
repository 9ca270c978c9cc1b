// Stand-in, not the real class: only what this project calls; plain conversions (null stays null).
package kd.epm.eb.common.utils.base;

public class ObjUtils {

    public static String[] getStringArray(Object[] values) {
        if (values == null) {
            return null;
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = getString(values[i]);
        }
        return result;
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

    public static String[] getStringArray(String text) {
        return text == null ? null : new String[]{text};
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

    public static Object[] getObjectArray(Object value, Long ruleIdLong) {
        return new Object[]{value, ruleIdLong};
    }

    public static Object[] getObjectArray(Object value, Long ruleIdLong, String key) {
        return new Object[]{value, ruleIdLong, key};
    }

    public static Object[] getObjectArray(Object dbStatusString) {
        return new Object[]{dbStatusString};
    }

    public static boolean notNullOrZero(Object value) {
        return !nullOrZero(value);
    }

    public static Object[] getObjectArray(Long... modelIdLongs) {
        return modelIdLongs;
    }
}
