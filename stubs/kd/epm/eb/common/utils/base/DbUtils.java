// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DbUtils {

    public static Object EPM_DBROUTE;

    public static Map<String, Map<String, Object>> getColumnMap(DataSet dataSet, String selectFieldArrayString, String string) {
        return null;
    }

    public static void txHandle(Runnable runnable) {
    }

    public static List<Map<String, String>> getMapList(DynamicObjectCollection members) {
        return null;
    }

    public static List<Map<String, Object>> getRowMapList(String name, Object object, String string, Object objectArray) {
        return null;
    }
}
