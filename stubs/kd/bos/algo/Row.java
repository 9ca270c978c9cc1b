// Stand-in, not the real class: only what this project calls, with plain defaults; a query row keeps its values by column name.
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

    public Long getLong(String string) {
        Object v = get(string);
        return v instanceof Number ? (Long) ((Number) v).longValue() : v == null ? null : Long.valueOf(String.valueOf(v));
    }

    public int getInteger(String string) {
        Object v = get(string);
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(String.valueOf(v));
    }

    public String getString(String string) {
        Object v = get(string);
        return v == null ? null : String.valueOf(v);
    }

    public int size() {
        return values.size();
    }

    public String getString(int i) {
        return null;
    }

    public Object get(String string) {
        int i = string == null ? -1 : names.indexOf(string.toLowerCase(java.util.Locale.ROOT));
        return i < 0 ? null : values.get(i);
    }

    public boolean getBoolean(String string) {
        return false;
    }

    public BigDecimal getBigDecimal(String string) {
        return null;
    }

    public Date getDate(String string) {
        return null;
    }

    public Long getLong(int value) {
        return null;
    }

    public Object getTimestamp(String string) {
        return null;
    }

    public int getInteger(int value) {
        return 0;
    }
}
