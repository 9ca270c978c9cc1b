// Stand-in, not the real class: only what this project calls; a table of entry values, set by field and row or added
// as rows over the fields given (getCount and getRow: stand-in, for the runner's model to create the rows).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter() {
    }

    public TableValueSetter(String[] fieldNames) {
        fields.addAll(java.util.Arrays.asList(fieldNames));
    }

    public TableValueSetter(String fieldName) {
        fields.add(fieldName);
    }

    public void addField(String fieldName) {
        fields.add(fieldName);
    }

    public void addRow(Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public Object get(String fieldName, int i) {
        return i < rows.size() ? rows.get(i).get(fieldName) : null;
    }

    public void addRow(Long tempid) {
        addRow(new Object[] {tempid});
    }

    public void set(String fieldName, Object value, int i) {
        while (rows.size() <= i) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(i).put(fieldName, value);
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int i) {
        return rows.get(i);
    }
}
