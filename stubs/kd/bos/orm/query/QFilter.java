// Stand-in, not the real class: a filter (property, comparison, value; and/or nests) that tests the store's records;
// its text is SQL (values quoted, lists in parentheses), as code that builds SQL from it reads it; a field of an entry
// (entryentity.tempid) matches a record with a row that matches, the entry itself (entryentity) one with a row of that id.
package kd.bos.orm.query;

import java.util.List;

public class QFilter implements java.io.Serializable {
    private String property;
    private String cp;
    private Object value;
    private final java.util.List<QFilterNest> nests = new java.util.ArrayList<>();

    /** Compares numbers by value, other values by their text; null sorts first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof kd.bos.dataentity.entity.DynamicObject) {
            a = ((kd.bos.dataentity.entity.DynamicObject) a).getPkValue();
        }
        if (a instanceof Boolean && !(b instanceof Boolean)) {
            a = (Boolean) a ? "1" : "0";
        }
        if (b instanceof Boolean && !(a instanceof Boolean)) {
            b = (Boolean) b ? "1" : "0";
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        try {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static java.util.Collection<?> many(Object v) {
        if (v instanceof java.util.Collection) {
            return (java.util.Collection<?>) v;
        }
        if (v != null && v.getClass().isArray()) {
            java.util.List<Object> elements = new java.util.ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                elements.add(java.lang.reflect.Array.get(v, i));
            }
            return elements;
        }
        return java.util.Collections.singletonList(v);
    }

    private boolean testSelf(kd.bos.dataentity.entity.DynamicObject o) {
        if (property == null) {
            return true;
        }
        Object entry = property.indexOf('.') > 0 ? o.getValues().get(property.substring(0, property.indexOf('.'))) : null;
        if (entry instanceof kd.bos.dataentity.entity.DynamicObjectCollection) { // an entry's field: a record whose row matches
            QFilter row = new QFilter(property.substring(property.indexOf('.') + 1), cp, value);
            return ((kd.bos.dataentity.entity.DynamicObjectCollection) entry).stream().anyMatch(row::testSelf);
        }
        if (o.getValues().get(property) instanceof kd.bos.dataentity.entity.DynamicObjectCollection) { // the entry itself: a record with a row of that id
            QFilter row = new QFilter("id", cp, value);
            return ((kd.bos.dataentity.entity.DynamicObjectCollection) o.getValues().get(property)).stream().anyMatch(row::testSelf);
        }
        Object v = property.matches("-?\\d+") && !o.getValues().containsKey(property) ? property : o.get(property);
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        switch (op) {
            case "=": return compare(v, value) == 0 && (v == null) == (value == null);
            case "!=": case "<>": return compare(v, value) != 0;
            case ">": return v != null && compare(v, value) > 0;
            case ">=": return v != null && compare(v, value) >= 0;
            case "<": return v != null && compare(v, value) < 0;
            case "<=": return v != null && compare(v, value) <= 0;
            case "in": return many(value).stream().anyMatch(x -> compare(v, x) == 0 && v != null);
            case "not in": return many(value).stream().noneMatch(x -> compare(v, x) == 0 && v != null);
            case "is null": return v == null || "".equals(v);
            case "is not null": return v != null && !"".equals(v);
            case "like": case "ftlike": case "not like":
                String re = java.util.regex.Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                boolean like = v != null && String.valueOf(v).matches(op.equals("ftlike") ? ".*" + re + ".*" : re);
                return op.equals("not like") != like;
            default: return true;
        }
    }

    /** Whether a record matches this filter and its nests (and/or, left to right). */
    public boolean test(kd.bos.dataentity.entity.DynamicObject o) {
        boolean r = testSelf(o);
        for (QFilterNest n : nests) {
            r = n.and ? r && n.filter.test(o) : r || n.filter.test(o);
        }
        return r;
    }

    private QFilter nest(boolean and, Object f) {
        for (QFilter q : kd.bos.runner.Store.filters(f)) {
            QFilterNest n = new QFilterNest();
            n.and = and;
            n.filter = q;
            nests.add(n);
        }
        return this;
    }

    /** The SQL text: {@code fschemeid = 1 AND (fapplytemplateid in (701,702))}, texts quoted. */
    public String toString() {
        StringBuilder b = new StringBuilder(property + " " + cp + " " + sql(value));
        nests.forEach(n -> b.append(n.and ? " AND (" : " OR (").append(n.filter).append(")"));
        return b.toString();
    }

    private static String sql(Object v) {
        if (v instanceof java.util.Collection || v != null && v.getClass().isArray()) {
            java.util.StringJoiner list = new java.util.StringJoiner(",", "(", ")");
            many(v).forEach(x -> list.add(sql(x)));
            return list.toString();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        return v == null || v instanceof Number ? String.valueOf(v) : v instanceof Boolean ? ((Boolean) v ? "'1'" : "'0'")
                : "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /** The filter as the runner shows it: {@code model = 1 and (id in [1, 2])}. */
    public String getRunnerText() {
        StringBuilder b = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> b.append(n.and ? " and (" : " or (").append(n.filter.getRunnerText()).append(")"));
        return b.toString();
    }

    /** The runner's text of filters (a list, an array or one). */
    public static String runnerText(Object filters) {
        return many(filters instanceof QFilter ? java.util.List.of(filters) : filters).stream().map(f -> f == null ? "null" : ((QFilter) f).getRunnerText())
                .collect(java.util.stream.Collectors.toList()).toString();
    }

    public QFilter() {
    }

    public QFilter(Object property, Object large_equals, Object value) {
        this.property = property == null ? null : property.toString();
        this.cp = large_equals == null ? null : large_equals.toString();
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter and(Object qFilter) {
        return nest(true, qFilter);
    }

    public Object toSerializedString() {
        return toString();
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilter.QFilterNest> getNests(boolean flag) {
        return nests;
    }

    public static QFilter of(String expression, Long parent, String number, String firstUse, String secondUse) {
        return ofExpression(expression, parent, number, firstUse, secondUse);
    }

    public String getCP() {
        return cp;
    }

    public QFilter or(Object filter) {
        return nest(false, filter);
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    /** Stand-in: the property, comparison and value a filter's JSON (SerializationUtils.toJsonString) is read back with. */
    public void setCP(String cp) {
        __setCP(cp);
    }

    public void setProperty(String property) {
        __setProperty(property);
    }

    public void setValue(Object value) {
        __setValue(value);
    }

    public void __setProperty(Object property) {
        this.property = property == null ? null : property.toString();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter or(String property, Object equals, Object value) {
        return or(new QFilter(property, equals, value));
    }

    public static QFilter of(String expression, long selectMemberId, String cutNumber, String firstUse, String secondUse) {
        return ofExpression(expression, selectMemberId, cutNumber, firstUse, secondUse);
    }

    public QFilter and(String property, Object cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public static class QFilterNest implements java.io.Serializable {

        private QFilter filter;
        private boolean and;


        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }

    }

    /** "a = ? and b != ? and c in (?,?)": conditions joined by "and", each with its "?" values in order. */
    public static QFilter of(String expression, Object... params) {
        return ofExpression(expression, params);
    }

    private static QFilter ofExpression(String expression, Object... params) {
        QFilter result = null;
        int p = 0;
        for (String cond : expression.split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\s*([\\w.]+)\\s*(not in|in|not like|like|!=|<>|>=|<=|=|>|<)\\s*(.*)").matcher(cond);
            if (!m.matches()) {
                continue;
            }
            int placeholders = m.group(3).length() - m.group(3).replace("?", "").length();
            Object v = m.group(2).toLowerCase().endsWith("in") ? java.util.Arrays.asList(java.util.Arrays.copyOfRange(params, p, p + placeholders)) : params[p];
            p += placeholders;
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            result = result == null ? f : result.and(f);
        }
        return result == null ? new QFilter() : result;
    }

}
