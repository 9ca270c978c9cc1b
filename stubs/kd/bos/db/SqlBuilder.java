// Stand-in, not the real class: SQL text and its parameters, built piece by piece (append(sql, params...), appendIn,
// appendSqlBuilder); DB runs it on the embedded database.
package kd.bos.db;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final java.util.List<Object> params = new java.util.ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String string, Object modelid) {
        sql.append(string);
        if (modelid instanceof Object[]) {
            params.addAll(java.util.Arrays.asList((Object[]) modelid));
        } else {
            params.add(modelid);
        }
        return this;
    }

    public SqlBuilder append(Object object) {
        sql.append(object);
        return this;
    }

    /** " field in (?, ...)" with the values (an array or a collection) as parameters. */
    public SqlBuilder appendIn(String field, Object object) {
        java.util.List<Object> values = object instanceof Object[] ? java.util.Arrays.asList((Object[]) object)
                : object instanceof java.util.Collection ? new java.util.ArrayList<>((java.util.Collection<?>) object) : java.util.List.of(object);
        sql.append(' ').append(field).append(" in (").append(values.isEmpty() ? "null" : String.join(",", java.util.Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public void appendSqlBuilder(SqlBuilder whereB) {
        sql.append(whereB.sql);
        params.addAll(whereB.params);
    }

    public SqlBuilder append(String string, Long... modelIds) {
        sql.append(string);
        params.addAll(java.util.Arrays.asList(modelIds));
        return this;
    }

    /** The first text is SQL, the others its parameters. */
    public SqlBuilder append(String... strings) {
        if (strings.length > 0) {
            sql.append(strings[0]);
            params.addAll(java.util.Arrays.asList(strings).subList(1, strings.length));
        }
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
