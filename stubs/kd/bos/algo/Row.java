// Stand-in, not the real class: only what this project calls, with plain defaults; a query row keeps its values by column name (read by name or index).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final java.util.List<String> names = new java.util.ArrayList<>();

    private final java.util.List<Object> values = new java.util.ArrayList<>();

    public Row() {
    }

    /** A row of a query: its values by column name (names are matched without case). */
    public Row(java.util.LinkedHashMap<String, Object> columns) {
        columns.forEach((k, v) -> {
            names.add(k.toLowerCase(java.util.Locale.ROOT));
            values.add(v);
        });
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v instanceof Number ? (Long) ((Number) v).longValue() : v == null ? null : Long.valueOf(String.valueOf(v));
    }

    public int getInteger(String field) {
        Object v = get(field);
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(String.valueOf(v));
    }

    public String getString(String field) {
        return text(get(field));
    }

    public int size() {
        return values.size();
    }

    public String getString(int i) {
        return text(values.get(i));
    }

    /** A date-time column reads as its text to the millisecond, which reads back as the same time (a Timestamp's own text
     *  drops trailing zeros: 57.5 for 57.500, which a parser takes for 5 ms). */
    private static String text(Object v) {
        return v == null ? null : v instanceof java.sql.Timestamp ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(v) : String.valueOf(v);
    }

    public Object get(String field) {
        int i = field == null ? -1 : names.indexOf(field.toLowerCase(java.util.Locale.ROOT));
        return i < 0 ? null : values.get(i);
    }

    public boolean getBoolean(String field) {
        Object v = get(field);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof Date ? (Date) v : null;
    }

    public Long getLong(int value) {
        Object v = values.get(value);
        return v instanceof Number ? (Long) ((Number) v).longValue() : v == null ? null : Long.valueOf(String.valueOf(v));
    }

    /**
     * This stub always gives null, whatever the column holds; the real Row reads the column as a
     * timestamp.
     */
    public Object getTimestamp(String field) {
        return null;
    }

    public int getInteger(int value) {
        Object v = values.get(value);
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(String.valueOf(v));
    }

    java.util.List<String> names() {
        return names;
    }

    java.util.List<Object> values() {
        return values;
    }
}
