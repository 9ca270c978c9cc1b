// Stand-in, not the real class: raw SQL runs on an embedded H2 database (in memory, one for the run) whose
// tables come from src/main/resources/runner-db.sql; ids come from the stand-in's counter. queryDataSet(name, route, sql, params) gives the rows of the query.
// A table that runner-db.sql names for an entity ("-- table of <entity>: <table>") holds that entity's store records: before a
// statement on it they are merged into it (column f<field>, or f<field>id for a record's id; a flag as '1'/'0'; the name also into its
// <table>_l, where runner-db.sql has one, as zh_CN), after a write its rows go back to the store (with their names from <table>_l).
// One named for "<entity>.<field>" holds the rows of that multi-base-data field of the records (fid, fbasedataid) the same way; one with
// a column fentryid, the rows of that entry (fentryid the row's id, fid the record's, f<field> or as "-- field of <entity>.<entry>.<column>: <field>" names it).
package kd.bos.db;

import java.util.List;
import java.util.function.Function;
import kd.bos.algo.DataSet;

/**
 * Every method here ignores its route argument, and queryDataSet ignores its algoKey too. So all
 * statements reach the one in-memory database, unlike the platform's DB, which picks the database
 * by the DBRoute it is given. Ids from genGlobalLongId, genGlobalLongIds and genLongId all come
 * from the Store's single counter, whatever table is named.
 */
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
        mirror(sql, false);
        java.sql.PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static int run(String sql, Object[] params) {
        try (java.sql.PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            mirror(sql, true);
            return ps.getUpdateCount();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The store's records of the entities whose tables the statement names into those tables (before), or the tables' rows into the store (after a write). */
    private static void mirror(String sql, boolean written) throws java.sql.SQLException {
        String lower = sql.toLowerCase();
        if (written && !lower.matches("(?s)\\s*(insert|update|delete|merge).*")) {
            return;
        }
        for (java.util.Map.Entry<String, String> t : kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.tables().entrySet()) {
            if (!lower.matches("(?s).*\\b" + t.getValue().toLowerCase() + "(_l)?\\b.*")) {
                continue;
            }
            String[] field = t.getKey().split("\\.", 2); // <entity>.<field>: the rows of a multi-base-data field (fid the record's id, fbasedataid the picked one's)
            if (field.length > 1 && getColumnNames(null, t.getValue()).contains("fentryid")) {
                entryRows(t.getValue(), field, written);
                continue;
            }
            for (kd.bos.dataentity.entity.DynamicObject o : field.length < 2 ? List.<kd.bos.dataentity.entity.DynamicObject>of() : kd.bos.runner.Store.find(field[0], null, null, 0)) {
                if (!written && o.getValues().containsKey(field[1])) {
                    rows("delete from " + t.getValue() + " where fid = ?", o.getPkValue());
                    for (kd.bos.dataentity.entity.DynamicObject row : o.getDynamicObjectCollection(field[1])) {
                        rows("insert into " + t.getValue() + " (fpkid, fid, fbasedataid) values (?, ?, ?)", kd.bos.runner.Store.newId(), o.getPkValue(),
                                row.get("fbasedataid_id"));
                    }
                } else if (written) { // the rows the table has for the record: one a picked record
                    List<Object> ids = rows("select fbasedataid from " + t.getValue() + " where fid = ? order by fpkid", o.getPkValue());
                    if (!ids.isEmpty() || o.getValues().containsKey(field[1])) {
                        o.set(field[1], ids.toArray());
                        o.getDynamicObjectCollection(field[1]);
                    }
                }
            }
            if (field.length > 1) {
                continue;
            }
            List<String> columns = getColumnNames(null, t.getValue());
            String names = exitsTable(null, t.getValue() + "_l") ? t.getValue() + "_l" : null; // the records' multi-language names
            if (!written) {
                for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.runner.Store.find(t.getKey(), null, null, 0)) {
                    List<String> set = new java.util.ArrayList<>();
                    List<Object> values = new java.util.ArrayList<>();
                    for (String c : columns) {
                        Object v = columnValue(o, c);
                        if (v != null || o.getValues().containsKey(c.substring(1))) {
                            set.add(c);
                            values.add(v);
                        }
                    }
                    try (java.sql.PreparedStatement ps = connection().prepareStatement("merge into " + t.getValue() + " (" + String.join(", ", set)
                            + ") key (fid) values (" + String.join(", ", java.util.Collections.nCopies(set.size(), "?")) + ")")) {
                        for (int i = 0; i < values.size(); i++) {
                            ps.setObject(i + 1, values.get(i));
                        }
                        ps.execute();
                    }
                    if (names != null && o.getValues().get("name") != null) {
                        try (java.sql.PreparedStatement ps = connection().prepareStatement("merge into " + names + " l using (values (cast(? as bigint), 'zh_CN', "
                                + "cast(? as varchar(200)))) v(fid, flocaleid, fname) on l.fid = v.fid and l.flocaleid = v.flocaleid when matched then update set "
                                + "l.fname = v.fname when not matched then insert (fpkid, fid, flocaleid, fname) values (?, v.fid, v.flocaleid, v.fname)")) {
                            ps.setObject(1, o.getPkValue());
                            ps.setObject(2, o.getValues().get("name").toString());
                            ps.setObject(3, kd.bos.runner.Store.newId());
                            ps.execute();
                        }
                    }
                }
                continue;
            }
            java.util.Set<String> ids = new java.util.HashSet<>();
            try (java.sql.Statement st = connection().createStatement(); java.sql.ResultSet rs = st.executeQuery("select * from " + t.getValue())) {
                while (rs.next()) {
                    Object id = rs.getObject("fid");
                    ids.add(String.valueOf(id));
                    kd.bos.dataentity.entity.DynamicObject o = kd.bos.runner.Store.byId(t.getKey(), id);
                    if (o == null) {
                        o = kd.bos.runner.Store.newObject(t.getKey());
                        o.set("id", id);
                    }
                    for (String c : columns) {
                        Object v = rs.getObject(c);
                        if (!"fid".equals(c) && !String.valueOf(columnValue(o, c)).equals(String.valueOf(v))) {
                            o.set(c.substring(1), v);
                            if (c.endsWith("id") && c.length() > 3) { // fmodelid: the record's model is the one of that id
                                o.set(c.substring(1, c.length() - 2), v);
                            }
                        }
                    }
                    if (names != null) {
                        try (java.sql.PreparedStatement ps = connection().prepareStatement("select fname from " + names + " where fid = ? and flocaleid = 'zh_CN'")) {
                            ps.setObject(1, id);
                            java.sql.ResultSet name = ps.executeQuery();
                            if (name.next() && !String.valueOf(name.getString(1)).equals(String.valueOf(o.getValues().get("name")))) {
                                o.set("name", new kd.bos.dataentity.entity.OrmLocaleValue(name.getString(1)));
                            }
                        }
                    }
                    kd.bos.runner.Store.save(o);
                }
            }
            kd.bos.runner.Store.find(t.getKey(), null, null, 0).stream().filter(o -> !ids.contains(String.valueOf(o.getPkValue())))
                    .forEach(o -> kd.bos.runner.Store.delete(t.getKey(), List.of(o.getPkValue())));
        }
    }

    /** The rows of an entry of the records into its table (before a statement), or the table's values into the rows (after a write). */
    private static void entryRows(String table, String[] entry, boolean written) throws java.sql.SQLException {
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>(); // column -> the rows' field
        for (String c : getColumnNames(null, table)) {
            if (!"fentryid".equals(c) && !"fid".equals(c)) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("--\\s*field of " + java.util.regex.Pattern.quote(entry[0] + "." + entry[1] + "." + c)
                        + ":\\s*(\\S+)").matcher(schema());
                fields.put(c, m.find() ? m.group(1) : c.substring(1));
            }
        }
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.runner.Store.find(entry[0], null, null, 0)) {
            if (!o.getValues().containsKey(entry[1])) {
                continue;
            }
            if (!written) {
                rows("delete from " + table + " where fid = ?", o.getPkValue());
            }
            for (kd.bos.dataentity.entity.DynamicObject row : o.getDynamicObjectCollection(entry[1])) {
                if (row.getPkValue() == null) {
                    row.set("id", kd.bos.runner.Store.newId());
                }
                List<Object> values = new java.util.ArrayList<>(List.of(row.getPkValue(), o.getPkValue()));
                for (java.util.Map.Entry<String, String> f : fields.entrySet()) {
                    Object v = columnValue(row, "f" + f.getValue());
                    if (!written) {
                        values.add(v);
                        continue;
                    }
                    List<Object> now = rows("select " + f.getKey() + " from " + table + " where fentryid = ?", row.getPkValue());
                    if (!now.isEmpty() && !String.valueOf(v).equals(String.valueOf(now.get(0)))) {
                        row.set(f.getValue(), now.get(0));
                    }
                }
                if (!written) {
                    rows("insert into " + table + " (fentryid, fid" + (fields.isEmpty() ? "" : ", " + String.join(", ", fields.keySet())) + ") values ("
                            + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")", values.toArray());
                }
            }
        }
    }

    /** The text of runner-db.sql. */
    private static String schema() {
        try (java.io.InputStream in = DB.class.getClassLoader().getResourceAsStream("runner-db.sql")) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first column of the rows a statement on the run's database gives (none for a write). */
    private static List<Object> rows(String sql, Object... params) throws java.sql.SQLException {
        List<Object> rows = new java.util.ArrayList<>();
        try (java.sql.PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            java.sql.ResultSet rs = ps.execute() ? ps.getResultSet() : null;
            while (rs != null && rs.next()) {
                rows.add(rs.getObject(1));
            }
        }
        return rows;
    }

    /** A record's value for a column f<field> (or f<field>id: the id of the record in <field>) as the table keeps it. */
    private static Object columnValue(kd.bos.dataentity.entity.DynamicObject o, String column) {
        Object v = o.getValues().get(column.substring(1));
        if (v == null && column.endsWith("id") && column.length() > 3) {
            v = o.getValues().get(column.substring(1, column.length() - 2));
        }
        return v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue()
                : v instanceof kd.bos.dataentity.entity.ILocaleString ? v.toString()
                : v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((java.util.Date) v).getTime())
                : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v; // a flag as the tables keep it
    }

    public static DataSet queryDataSet(String algoKey, Object route, String sql, Object params) {
        try (java.sql.PreparedStatement ps = prepare(sql, (Object[]) params); java.sql.ResultSet rs = ps.executeQuery()) {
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

    public static void update(Object route, String sqlStr, Object[] params) {
        run(sqlStr, params);
    }

    public static boolean execute(Object route, String sql, Object[] parms) {
        return run(sql, parms) >= 0;
    }

    public static void execute(Object route, SqlBuilder sqlBuilder) {
        run(sqlBuilder.getSql(), sqlBuilder.getParams());
    }

    public static DataSet queryDataSet(Object algoKey, Object route, SqlBuilder sqlB) {
        return queryDataSet(String.valueOf(algoKey), route, sqlB.getSql(), sqlB.getParams());
    }

    /** The columns of the table with their data types in lower case (e.g. "bigint", "timestamp"). */
    public static List<FieldInfo> getFieldInfo(Object route, String table) {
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

    public static List<String> getPrimaryKeys(Object route, String table) {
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

    public static List<String> getColumnNames(Object route, String table) {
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

    public static long[] genGlobalLongIds(Object count) {
        long[] ids = new long[((Number) count).intValue()];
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

    public static DataSet queryDataSet(String algoKey, Object dBRoute, String sql) {
        return queryDataSet(algoKey, dBRoute, sql, new Object[0]);
    }

    public static void update(DBRoute route, String sql) {
        run(sql, null);
    }

    public static Long genLongId(String table) {
        return kd.bos.runner.Store.newId();
    }

}
