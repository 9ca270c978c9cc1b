// Stand-in, not the real class: only what this project calls, with plain defaults (queries find
// no rows, updates change nothing).
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrmBuilder<T> {

    public static <T> OrmBuilder<T> clazz(Class<T> classValue) {
        return new OrmBuilder<>();
    }

    public OrmBuilder<T> field(String... fields) {
        return this;
    }

    public OrmBuilder<T> fieldAll() {
        return this;
    }

    public OrmBuilder<T> whereEqual(String column, Object value) {
        return this;
    }

    public OrmBuilder<T> whereNotEqual(String column, Object value) {
        return this;
    }

    public OrmBuilder<T> whereIn(String column, Collection<?> values) {
        return this;
    }

    public OrmBuilder<T> whereNotIn(String column, Collection<?> values) {
        return this;
    }

    public OrmBuilder<T> whereAppend(String... sqlParts) {
        return this;
    }

    public OrmBuilder<T> paramNumber(Object... params) {
        return this;
    }

    public OrmBuilder<T> param(Object[] params) {
        return this;
    }

    public Map<String, T> toStringRowMap(String keyColumn) {
        return new LinkedHashMap<>(0);
    }

    public OrmBuilder<T> setSqlString(String sqlString) {
        return this;
    }

    public OrmBuilder<T> setColumnString(String[] columns) {
        return this;
    }

    public OrmBuilder<T> param(List<?> params) {
        return this;
    }

    public List<T> toRowList() {
        return new ArrayList<>(0);
    }

    public T getTarget() {
        List<T> rows = toRowList();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Map<Long, T> toLongRowMap(String keyColumn) {
        return new LinkedHashMap<>(0);
    }

    public void update() {
    }

    public OrmBuilder<T> where(String whereString, Object[] params) {
        return this;
    }

    public void delete() {
    }

}
