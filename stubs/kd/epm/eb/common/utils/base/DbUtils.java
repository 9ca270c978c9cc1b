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

    public static Map<String, Map<String, Object>> getColumnMap(DataSet dataSet, String selectFieldArrayString, String keyField) {
        return null;
    }

    public static void txHandle(Runnable action) {
        action.run();
    }

    public static List<Map<String, String>> getMapList(DynamicObjectCollection members) {
        return null;
    }

    public static List<Map<String, Object>> getRowMapList(String name, Object dbRoute, String sql, Object params) {
        return null;
    }

    public static String getInValueString(Set<Long> ids) {
        return null;
    }

    public static void executeBatch(DbBatchPojo dbBatchPojo) {
    }

    public static void executeBatch(DbBatchPojo firstDbBatchPojo, DbBatchPojo secondDbBatchPojo, DbBatchPojo thirdDbBatchPojo) {
    }

    public static void executeBatch(DbBatchPojo firstDbBatchPojo, DbBatchPojo secondDbBatchPojo) {
    }

    public static String getInValueString(List<Long> ids) {
        return null;
    }

    public static java.util.Map<String, java.util.Map<String, Object>> getColumnRowMap(String tableName, DBRoute dbRoute, String sql, Object params, String keyField) {
        return null;
    }
}
