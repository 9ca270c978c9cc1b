// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class SqlBatchUtils {

    public static Object noFindId;

    public static boolean hasEbData(String string, long modelId) {
        return false;
    }

    public static Object getBatchParamsSql(int value) {
        return null;
    }

    public static boolean hasTable(String crTable) {
        return false;
    }

    public static boolean hasTable(Object epm, String table) {
        return false;
    }
}
