// Stand-in, not the real class: only what this project calls. Queries read the runner's store: the class EbXxx is
// the entity eb_xxx, a column fxxx its field xxx; whereEqual/NotEqual/In/NotIn filter the records (raw SQL parts
// find no rows) and each row fills the pojo's fields (xxxLong, xxxString, ... from the field xxx; a column fxxxid is
// the base-data field xxx when there is no field xxxid; a boolean is the char '1'/'0' of its column; fpkid is the id; the entity of a
// table named otherwise is in ENTITIES). update() sets the
// columns (setColumnString, field, or setSqlString "fa=?,fb=?") to the params on the matched records; delete() removes them.
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrmBuilder<T> {

    private Class<T> type;
    private final List<java.util.function.Predicate<kd.bos.dataentity.entity.DynamicObject>> where = new ArrayList<>();
    private boolean rawSql;
    private String[] columns;
    private List<?> params;

    public static <T> OrmBuilder<T> clazz(Class<T> classValue) {
        OrmBuilder<T> builder = new OrmBuilder<>();
        builder.type = classValue;
        return builder;
    }

    /** Tables not named after their entity (t_eb_bizruleformulaacc holds eb_bizrulesetacc, t_eb_rulefunction eb_rulefunctionsentity). */
    private static final Map<String, String> ENTITIES = Map.of("eb_bizruleformulaacc", "eb_bizrulesetacc", "eb_rulefunction", "eb_rulefunctionsentity");

    private static Object plain(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(plain(a)).equals(String.valueOf(plain(b)));
    }

    private static Object field(kd.bos.dataentity.entity.DynamicObject record, String column) {
        String name = column.startsWith("f") ? column.substring(1) : column;
        name = "pkid".equals(name) && !record.containsProperty(name) ? "id" : name;
        if (!record.containsProperty(name) && name.endsWith("id") && record.containsProperty(name.substring(0, name.length() - 2))) {
            name = name.substring(0, name.length() - 2);
        }
        return record.containsProperty(name) ? record.get(name) : null;
    }

    public OrmBuilder<T> field(String... fields) {
        columns = fields;
        return this;
    }

    public OrmBuilder<T> fieldAll() {
        return this;
    }

    public OrmBuilder<T> whereEqual(String column, Object value) {
        where.add(r -> same(field(r, column), value));
        return this;
    }

    public OrmBuilder<T> whereNotEqual(String column, Object value) {
        where.add(r -> !same(field(r, column), value));
        return this;
    }

    public OrmBuilder<T> whereIn(String column, Collection<?> values) {
        where.add(r -> values != null && values.stream().anyMatch(v -> same(field(r, column), v)));
        return this;
    }

    public OrmBuilder<T> whereNotIn(String column, Collection<?> values) {
        where.add(r -> values == null || values.stream().noneMatch(v -> same(field(r, column), v)));
        return this;
    }

    public OrmBuilder<T> whereAppend(String... sqlParts) {
        rawSql = true;
        return this;
    }

    public OrmBuilder<T> paramNumber(Object... params) {
        return this;
    }

    public OrmBuilder<T> param(Object[] params) {
        this.params = params == null ? null : java.util.Arrays.asList(params);
        return this;
    }

    public Map<String, T> toStringRowMap(String keyColumn) {
        Map<String, T> map = new LinkedHashMap<>();
        String key = keyColumn.startsWith("f") ? keyColumn.substring(1) : keyColumn;
        for (T row : toRowList()) {
            map.put(rowValue(row, key, String.class), row);
        }
        return map;
    }

    private static <V> V rowValue(Object row, String name, Class<V> valueType) {
        try {
            java.lang.reflect.Field f = row.getClass().getDeclaredField(name + valueType.getSimpleName());
            f.setAccessible(true);
            return valueType.cast(f.get(row));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public OrmBuilder<T> setSqlString(String sqlString) {
        rawSql = true;
        columns = java.util.Arrays.stream(sqlString.split(",")).map(c -> c.split("=")[0].trim()).toArray(String[]::new);
        return this;
    }

    public OrmBuilder<T> setColumnString(String[] columns) {
        this.columns = columns;
        return this;
    }

    public OrmBuilder<T> param(List<?> params) {
        this.params = params;
        return this;
    }

    public List<T> toRowList() {
        List<T> rows = new ArrayList<>();
        if (rawSql) {
            return rows;
        }
        for (kd.bos.dataentity.entity.DynamicObject record : records()) {
            rows.add(row(record));
        }
        return rows;
    }

    private List<kd.bos.dataentity.entity.DynamicObject> records() {
        List<kd.bos.dataentity.entity.DynamicObject> records = new ArrayList<>();
        if (type == null || !type.getSimpleName().startsWith("Eb")) {
            return records;
        }
        String entity = "eb_" + type.getSimpleName().substring(2).toLowerCase(java.util.Locale.ROOT);
        entity = ENTITIES.getOrDefault(entity, entity);
        for (kd.bos.dataentity.entity.DynamicObject record : kd.bos.runner.Store.find(entity, null, "id", 0)) {
            if (where.stream().allMatch(w -> w.test(record))) {
                records.add(record);
            }
        }
        return records;
    }

    private T row(kd.bos.dataentity.entity.DynamicObject record) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T row = constructor.newInstance();
            for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                String suffix = f.getType().getSimpleName();
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || !f.getName().endsWith(suffix)) {
                    continue;
                }
                Object v = plain(field(record, "f" + f.getName().substring(0, f.getName().length() - suffix.length())));
                if (v != null && f.getType() == Long.class) {
                    v = Long.valueOf(v.toString());
                } else if (v != null && f.getType() == Integer.class) {
                    v = Integer.valueOf(v.toString());
                } else if (v != null && f.getType() == String.class) {
                    v = v.toString();
                } else if (v != null && f.getType() == Boolean.class) {
                    v = Boolean.valueOf(v.toString());
                }
                if (v == null || f.getType().isInstance(v)) {
                    f.setAccessible(true);
                    f.set(row, v);
                }
            }
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public T getTarget() {
        List<T> rows = toRowList();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Map<Long, T> toLongRowMap(String keyColumn) {
        Map<Long, T> map = new LinkedHashMap<>();
        String key = keyColumn.startsWith("f") ? keyColumn.substring(1) : keyColumn;
        for (T row : toRowList()) {
            map.put(rowValue(row, key, Long.class), row);
        }
        return map;
    }

    public void update() {
        for (kd.bos.dataentity.entity.DynamicObject record : records()) {
            Object oldId = record.getPkValue();
            for (int i = 0; columns != null && params != null && i < columns.length && i < params.size(); i++) {
                String name = columns[i].startsWith("f") ? columns[i].substring(1) : columns[i];
                if (!record.containsProperty(name) && name.endsWith("id") && record.containsProperty(name.substring(0, name.length() - 2))) {
                    name = name.substring(0, name.length() - 2);
                }
                record.set(name, params.get(i));
            }
            if (!String.valueOf(oldId).equals(String.valueOf(record.getPkValue()))) {
                kd.bos.runner.Store.delete(record.getDataEntityType().getName(), java.util.Collections.singletonList(oldId));
            }
            kd.bos.runner.Store.save(record);
        }
    }

    public OrmBuilder<T> where(String whereString, Object[] params) {
        return this;
    }

    public void delete() {
        for (kd.bos.dataentity.entity.DynamicObject record : records()) {
            kd.bos.runner.Store.delete(record.getDataEntityType().getName(), java.util.Collections.singletonList(record.getPkValue()));
        }
    }

}
