// Stand-in, not the real class: only what this project calls, with plain defaults; txHandle runs the block (no
// transaction).
package kd.epm.eb.common.utils.base;

import kd.bos.db.DBRoute;

import java.util.Set;
import kd.epm.eb.common.pojo.DbBatchPojo;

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
        runnable.run();
    }

    public static List<Map<String, String>> getMapList(DynamicObjectCollection members) {
        return null;
    }

    public static List<Map<String, Object>> getRowMapList(String name, Object object, String string, Object objectArray) {
        return null;
    }

    public static String getInValueString(Set<Long> p0) {
        return null;
    }

    public static void executeBatch(DbBatchPojo p0) {
    }

    public static void executeBatch(DbBatchPojo p0, DbBatchPojo p1, DbBatchPojo p2) {
    }

    public static void executeBatch(DbBatchPojo p0, DbBatchPojo p1) {
    }

    public static String getInValueString(List<Long> p0) {
        return null;
    }

    public static java.util.Map<String, java.util.Map<String, Object>> getColumnRowMap(String p0, DBRoute p1, String p2, Object p3, String p4) {
        return null;
    }
}
