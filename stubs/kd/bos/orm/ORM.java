// Stand-in, not the real class: only what this project calls; create and newDynamicObject work on the in-memory store;
// queryDataSet(name, entity, fields, filters, order by) queries the store as QueryServiceHelper.queryDataSet does;
// queryDataSet(name, oql) runs a plain "select <fields> from <entity> [where <conditions joined by AND>] [group by ...]
// [order by ...]" over it (the where text as QFilter.toString gives it).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String name, String entity, String selectFields, QFilter[] qFilters, String orderBy) {
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(name, entity, selectFields, qFilters, orderBy, 0);
    }

    public DataSet queryDataSet(String name, String entity, String selectFields, QFilter[] qFilters, String orderBy, int top) {
        return null;
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, Object start, int top) {
        return null;
    }

    public DynamicObject newDynamicObject(String entityName) {
        return kd.bos.runner.Store.newObject(entityName);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet needQueryApproveInfoDataSet) {
        return null;
    }

    public DataSet queryDataSet(String name, String oql) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?"
                + "(?:\\s+group\\s+by\\s+(.+?))?(?:\\s+order\\s+by\\s+(.+?))?\\s*").matcher(oql);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a plain select: " + oql);
        }
        java.util.List<QFilter> filters = new java.util.ArrayList<>();
        java.util.regex.Matcher c = java.util.regex.Pattern.compile("(?i)([\\w.]+)\\s+(not in|in|not like|like|is not null|is null|!=|<>|>=|<=|=|>|<)"
                + "\\s*(\\([^()]*\\)|'(?:[^']|'')*'|[^\\s()]+)?").matcher(m.group(3) == null ? "" : m.group(3));
        while (c.find()) {
            if (!c.group(1).equalsIgnoreCase("and")) {
                filters.add(new QFilter(c.group(1), c.group(2), value(c.group(3))));
            }
        }
        kd.bos.algo.DataSet rows = new kd.bos.algo.DataSet();
        java.util.Set<java.util.Map<String, Object>> groups = new java.util.HashSet<>();
        for (DynamicObject o : kd.bos.runner.Store.query(m.group(2), m.group(1), filters, m.group(5), 0)) {
            if (m.group(4) == null || groups.add(o.getValues())) { // group by: one row per value of the fields
                rows.add(new kd.bos.algo.Row(new java.util.LinkedHashMap<>(o.getValues())));
            }
        }
        return rows;
    }

    /** A value of the SQL text: (a,b) a list, 'text' a text, else a number (null for null). */
    private static Object value(String text) {
        if (text == null || "null".equalsIgnoreCase(text)) {
            return null;
        }
        if (text.startsWith("(")) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            java.util.regex.Matcher item = java.util.regex.Pattern.compile("'(?:[^']|'')*'|[^,\\s]+").matcher(text.substring(1, text.length() - 1));
            while (item.find()) {
                list.add(value(item.group()));
            }
            return list;
        }
        return text.startsWith("'") ? text.substring(1, text.length() - 1).replace("''", "'") : kd.bos.runner.Store.parseValue(text);
    }

    public kd.bos.entity.MainEntityType getDataEntityType(String entityName) {
        return null;
    }

    public DataSet queryDataSet(String name, String entity, String selectFields, QFilter[] qFilters) {
        return null;
    }
}
