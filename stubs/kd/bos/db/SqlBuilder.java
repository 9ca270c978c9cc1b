// Stand-in, not the real class: SQL text and its parameters, built piece by piece (append(sql, params...), appendIn,
// appendSqlBuilder); DB runs it on the embedded database.
package kd.bos.db;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final java.util.List<Object> params = new java.util.ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String sqlPart, Object modelid) {
        sql.append(sqlPart);
        if (modelid instanceof Object[]) {
            params.addAll(java.util.Arrays.asList((Object[]) modelid));
        } else {
            params.add(modelid);
        }
        return this;
    }

    public SqlBuilder append(Object sqlPart) {
        sql.append(sqlPart);
        return this;
    }

    /** " field in (?, ...)" with the values (an array or a collection) as parameters. */
    public SqlBuilder appendIn(String field, Object inValues) {
        java.util.List<Object> values = inValues instanceof Object[] ? java.util.Arrays.asList((Object[]) inValues)
                : inValues instanceof java.util.Collection ? new java.util.ArrayList<>((java.util.Collection<?>) inValues) : java.util.List.of(inValues);
        sql.append(' ').append(field).append(" in (").append(values.isEmpty() ? "null" : String.join(",", java.util.Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public void appendSqlBuilder(SqlBuilder whereB) {
        sql.append(whereB.sql);
        params.addAll(whereB.params);
    }

    public SqlBuilder append(String sqlPart, Long... modelIds) {
        sql.append(sqlPart);
        params.addAll(java.util.Arrays.asList(modelIds));
        return this;
    }

    /** The first text is SQL, the others its parameters. */
    public SqlBuilder append(String... sqlAndParams) {
        if (sqlAndParams.length > 0) {
            sql.append(sqlAndParams[0]);
            params.addAll(java.util.Arrays.asList(sqlAndParams).subList(1, sqlAndParams.length));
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
