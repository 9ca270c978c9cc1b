// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.helper;

import java.util.List;

public class TableHelper {

    public static void dropTable(String dimRangeTableName) {
    }

    public static String createTable(List dimRangeTableCols) {
        return null;
    }
}
