// Stand-in, not the real class: only what this project calls, with plain defaults; its rows are read in turn by hasNext/next;
// copy, filter ("field op value" with =, !=, <>, >, <, in (...)), where, distinct, union, orderBy, getRowMeta and join work on the rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Map;

public class DataSet extends ArrayList<Row> implements AutoCloseable {

    public void close() {
    }

    private int cursor;

    public boolean hasNext() {
        return cursor < size();
    }

    public Row next() {
        return hasNext() ? get(cursor++) : null;
    }

    public JoinDataSet join(DataSet entDS) {
        return new JoinDataSet(this, entDS);
    }

    /**
     * Accepts only a single "field op value" comparison and throws on anything else, unlike the
     * platform's full filter expressions.
     */
    public DataSet filter(String qFilterStr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)\\s*([\\w.]+)\\s*(not\\s+in|in|!=|<>|>=|<=|=|>|<)\\s*(.*?)\\s*").matcher(qFilterStr);
        if (!m.matches()) {
            throw new IllegalArgumentException("DataSet stand-in: filter not understood: " + qFilterStr);
        }
        String op = m.group(2).toLowerCase().replaceAll("\\s+", " ");
        java.util.List<String> values = new ArrayList<>();
        for (String v : m.group(3).replaceAll("^\\((.*)\\)$", "$1").split(",")) {
            values.add(v.trim().replaceAll("^'(.*)'$", "$1"));
        }
        return where((java.util.function.Predicate<Row>) row -> {
            Object v = row.get(m.group(1));
            String s = v == null ? null : v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
            int c = s == null ? -1 : v instanceof Number && values.get(0).matches("-?\\d+(\\.\\d+)?")
                    ? new java.math.BigDecimal(s).compareTo(new java.math.BigDecimal(values.get(0))) : s.compareTo(values.get(0));
            switch (op) {
                case "in": return values.contains(s);
                case "not in": return s != null && !values.contains(s);
                case "=": return c == 0 && s != null;
                case "!=": case "<>": return c != 0;
                case ">": return s != null && c > 0;
                case ">=": return s != null && c >= 0;
                case "<": return s != null && c < 0;
                default: return s != null && c <= 0;
            }
        });
    }

    public DataSet distinct() {
        DataSet rows = new DataSet();
        java.util.Set<java.util.List<Object>> seen = new java.util.HashSet<>();
        for (Row row : subList(cursor, size())) {
            if (seen.add(row.values())) {
                rows.add(row);
            }
        }
        return rows;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(isEmpty() ? new ArrayList<String>() : get(0).names());
    }

    /** The rows that the filter (a FilterFunction or a Predicate of Row) keeps. */
    @SuppressWarnings("unchecked")
    public DataSet where(Object executersFilterFunction) {
        DataSet rows = new DataSet();
        for (Row row : subList(cursor, size())) {
            if (executersFilterFunction instanceof FilterFunction ? ((FilterFunction) executersFilterFunction).test(row)
                    : ((java.util.function.Predicate<Row>) executersFilterFunction).test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The params map is ignored in this stub, whereas the platform binds it into the expression.
     */
    public DataSet filter(String qFilterStr, Map params) {
        return filter(qFilterStr);
    }

    public DataSet copy() {
        DataSet rows = new DataSet();
        rows.addAll(subList(cursor, size()));
        return rows;
    }

    public kd.bos.algo.DataSet union(DataSet dataSetNoPerm) {
        DataSet rows = copy();
        rows.addAll(dataSetNoPerm.copy());
        return rows;
    }

    /**
     * Gives null in this stub, unlike the platform, which returns a JoinDataSet to be finished
     * with on, select and finish.
     */
    public kd.bos.algo.JoinDataSet leftJoin(DataSet resultDataSet) {
        return null;
    }

    public DataSet orderBy(String[] sortFields) {
        DataSet rows = copy();
        java.util.Comparator<Row> order = (a, b) -> 0;
        for (String part : sortFields) {
            String[] w = part.trim().split("\\s+");
            java.util.Comparator<Row> c = (a, b) -> kd.bos.orm.query.QFilter.compare(a.get(w[0]), b.get(w[0]));
            order = order.thenComparing(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c);
        }
        rows.sort(order);
        return rows;
    }
}
