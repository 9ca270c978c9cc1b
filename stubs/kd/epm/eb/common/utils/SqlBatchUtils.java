// Stand-in, not the real class: only what this project calls, with plain defaults; getBatchParamsSql gives that many
// parameter places (?,?,...) for an IN list.
package kd.epm.eb.common.utils;

public class SqlBatchUtils {

    public static Object noFindId;

    public static boolean hasEbData(String tableName, long modelId) {
        return false;
    }

    public static Object getBatchParamsSql(int value) {
        return String.join(",", java.util.Collections.nCopies(value, "?"));
    }

    public static boolean hasTable(String crTable) {
        return false;
    }

    public static boolean hasTable(Object epm, String table) {
        return false;
    }
}
