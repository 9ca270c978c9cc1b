// Stand-in, not the real class: raw SQL runs on an embedded H2 database (in memory, one for the run) whose
// tables come from src/main/resources/runner-db.sql; ids come from the stand-in's counter. queryDataSet(name, route, sql, params) gives the rows of the query.
package kd.bos.db;

import java.util.List;
import java.util.function.Function;
import kd.bos.algo.DataSet;

public class DB {
    private static java.sql.Connection connection;

    /** The run's database; the schema file is run once when it is first used. */
    public static synchronized java.sql.Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = java.sql.DriverManager.getConnection("jdbc:h2:mem:runner;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
                if (DB.class.getClassLoader().getResource("runner-db.sql") != null) {
                    try (java.sql.Statement st = connection.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:runner-db.sql'");
                    }
                }
            }
            return connection;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.sql.PreparedStatement prepare(String sql, Object[] params) throws java.sql.SQLException {
        java.sql.PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static int run(String sql, Object[] params) {
        try (java.sql.PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return ps.getUpdateCount();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static DataSet queryDataSet(String string, Object object, String sql, Object object2) {
        try (java.sql.PreparedStatement ps = prepare(sql, (Object[]) object2); java.sql.ResultSet rs = ps.executeQuery()) {
            DataSet rows = new DataSet();
            java.sql.ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                java.util.LinkedHashMap<String, Object> columns = new java.util.LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new kd.bos.algo.Row(columns));
            }
            return rows;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(Object route, String sql, Object[] params, ResultSetHandler<T> resultSetHandler) {
        try (java.sql.PreparedStatement ps = prepare(sql, params); java.sql.ResultSet rs = ps.executeQuery()) {
            return resultSetHandler.handle(rs);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void update(Object object, String sqlStr, Object[] objects) {
        run(sqlStr, objects);
    }

    public static boolean execute(Object route, String string, Object[] parms) {
        return run(string, parms) >= 0;
    }

    public static void execute(Object object, SqlBuilder sqlBuilder) {
        run(sqlBuilder.getSql(), sqlBuilder.getParams());
    }

    public static DataSet queryDataSet(Object object, Object object2, SqlBuilder sqlB) {
        return queryDataSet(String.valueOf(object), object2, sqlB.getSql(), sqlB.getParams());
    }

    /** The columns of the table with their data types in lower case (e.g. "bigint", "timestamp"). */
    public static List<FieldInfo> getFieldInfo(Object object, String table) {
        List<FieldInfo> fields = new java.util.ArrayList<>();
        try (java.sql.ResultSet rs = connection().getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                fields.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(), rs.getString("TYPE_NAME").toLowerCase()));
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    public static List<String> getPrimaryKeys(Object object, String table) {
        List<String> keys = new java.util.ArrayList<>();
        try (java.sql.ResultSet rs = connection().getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    public static List<String> getColumnNames(Object object, String table) {
        List<String> columns = new java.util.ArrayList<>();
        try (java.sql.ResultSet rs = connection().getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return columns;
    }

    public static void executeBatch(Object dBRoute, String insertSql, List insertHeadDatas) {
        for (Object row : insertHeadDatas) {
            run(insertSql, row instanceof Object[] ? (Object[]) row : ((java.util.Collection<?>) row).toArray());
        }
    }

    public static Long genGlobalLongId() {
        return kd.bos.runner.Store.newId();
    }

    public static long[] genGlobalLongIds(Object object) {
        long[] ids = new long[((Number) object).intValue()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = kd.bos.runner.Store.newId();
        }
        return ids;
    }

    public static boolean exitsTable(Object epm, String crTable) {
        return !getColumnNames(epm, crTable).isEmpty();
    }

    public static void execute(Object epm, String join) {
        run(join, null);
    }

    public static DataSet queryDataSet(String string, Object dBRoute, String sql) {
        return queryDataSet(string, dBRoute, sql, new Object[0]);
    }

    public static void update(DBRoute route, String string) {
        run(string, null);
    }

    public static Long genLongId(String table) {
        return kd.bos.runner.Store.newId();
    }

}
