// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.db;

import java.util.List;
import java.util.function.Function;
import kd.bos.algo.DataSet;

public class DB {

    public static DataSet queryDataSet(String string, Object object, String sql, Object object2) {
        return null;
    }

    public static void query(Object meta, String string, Object[] params, ResultSetHandler<Void> resultSetHandler) {
    }

    public static void update(Object object, String sqlStr, Object[] objects) {
    }

    public static boolean execute(Object route, String string, Object[] parms) {
        return false;
    }

    public static void execute(Object object, SqlBuilder sqlBuilder) {
    }

    public static DataSet queryDataSet(Object object, Object object2, SqlBuilder sqlB) {
        return null;
    }

    public static List<FieldInfo> getFieldInfo(Object object, String table) {
        return null;
    }

    public static List<String> getPrimaryKeys(Object object, String table) {
        return null;
    }

    public static List<String> getColumnNames(Object object, String table) {
        return null;
    }

    public static void executeBatch(Object dBRoute, String insertSql, List insertHeadDatas) {
    }

    public static Long genGlobalLongId() {
        return null;
    }

    public static long[] genGlobalLongIds(Object object) {
        return null;
    }

    public static boolean exitsTable(Object epm, String crTable) {
        return false;
    }

    public static void execute(Object epm, String join) {
    }

    public static DataSet queryDataSet(String string, Object dBRoute, String sql) {
        return null;
    }

    public static void update(DBRoute route, String string) {
    }

    public static Long genLongId(String table) {
        return null;
    }

    public static void query(Object dBRoute, String taskOrgSql, Object[] objects, Function function) {
    }
}
