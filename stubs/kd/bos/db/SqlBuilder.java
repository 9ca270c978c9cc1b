// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.db;

public class SqlBuilder {

    public SqlBuilder() {
    }

    public SqlBuilder append(String string, Object modelid) {
        return null;
    }

    public SqlBuilder append(Object object) {
        return null;
    }

    public SqlBuilder appendIn(String field, Object object) {
        return null;
    }

    public void appendSqlBuilder(SqlBuilder whereB) {
    }

    public SqlBuilder append(String string, Long... modelIds) {
        return null;
    }

    public SqlBuilder append(String... strings) {
        return null;
    }
}
