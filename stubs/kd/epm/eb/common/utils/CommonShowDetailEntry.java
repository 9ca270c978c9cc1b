// Stand-in, not the real class: only what this project calls; a table of a detail: its columns (key, alias, ...), the keys of the
// hidden ones and its rows (toString: the shown columns' aliases, then each row's values in them).
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;

public class CommonShowDetailEntry implements java.io.Serializable {

    private final List<CommonShowDetailEntry.Column> columns = new java.util.ArrayList<>();
    private final java.util.Set<String> hideColumnKey = new java.util.LinkedHashSet<>();
    private final List<Object[]> datas = new java.util.ArrayList<>();

    public CommonShowDetailEntry() {
    }

    public List<CommonShowDetailEntry.Column> getColumns() {
        return columns;
    }

    public java.util.Set<String> getHideColumnKey() {
        return hideColumnKey;
    }

    public List<Object[]> getDatas() {
        return datas;
    }

    public CommonShowDetailEntry.Column addColumn(String columnKey, Object columnAlias) {
        Column column = new Column();
        column.columnKey = columnKey;
        column.columnAlias = columnAlias == null ? null : columnAlias.toString();
        columns.add(column);
        return column;
    }

    public Map<String, Integer> getColumnIndex() {
        Map<String, Integer> index = new java.util.LinkedHashMap<>();
        columns.forEach(c -> index.put(c.columnKey, index.size()));
        return index;
    }

    @Override
    public String toString() {
        List<Integer> shown = new java.util.ArrayList<>();
        List<String> aliases = new java.util.ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            if (!hideColumnKey.contains(columns.get(i).columnKey)) {
                shown.add(i);
                aliases.add(columns.get(i).columnAlias);
            }
        }
        StringBuilder text = new StringBuilder(aliases.toString());
        datas.forEach(row -> text.append(' ').append(shown.stream().map(i -> i < row.length ? String.valueOf(row[i]) : "").collect(java.util.stream.Collectors.toList())));
        return text.toString();
    }

    public static class Column implements java.io.Serializable {

        private String columnKey;
        private String columnAlias;
        private String columnField;
        private String groupKey;
        private String groupAlias;
        private int maxShowLength;

        public String getGroupKey() {
            return groupKey;
        }

        public void setColumnField(String field) {
            columnField = field;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getColumnAlias() {
            return columnAlias;
        }

        public int getMaxShowLength() {
            return maxShowLength;
        }

        public String getGroupAlias() {
            return groupAlias;
        }

        public void setColumnAlias(String alias) {
            columnAlias = alias;
        }

        public void setGroupKey(String key) {
            groupKey = key;
        }

        public void setGroupAlias(String alias) {
            groupAlias = alias;
        }

        public void setMaxShowLength(int value) {
            maxShowLength = value;
        }

        public String getColumnField() {
            return columnField;
        }
    }
}
