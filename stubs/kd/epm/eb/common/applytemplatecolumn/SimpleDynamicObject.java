// Stand-in, not the real class: only what this project calls; a row as its field names and values (in order), kept as set.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

@com.alibaba.fastjson.annotation.JSONType(includes = {"data"})
public class SimpleDynamicObject {

    private java.util.LinkedHashMap<String, Object> data = new java.util.LinkedHashMap<>();

    public java.util.LinkedHashMap<String, Object> getData() {
        return data;
    }

    public void setData(java.util.LinkedHashMap<String, Object> data) {
        this.data = data == null ? new java.util.LinkedHashMap<>() : data;
    }

    public Object getValue(Object combineDimensionKey) {
        return data.get(String.valueOf(combineDimensionKey));
    }

    public List<String> getFieldNames() {
        return new java.util.ArrayList<>(data.keySet());
    }

    public Object getFieldType(String fieldname) {
        Object value = data.get(fieldname);
        return value == null ? null : value.getClass();
    }

    public Object getColumnIndex() {
        java.util.Map<String, Integer> index = new java.util.LinkedHashMap<>();
        getFieldNames().forEach(f -> index.put(f, index.size()));
        return index;
    }

    public java.util.List<Object> getValues() {
        return new java.util.ArrayList<>(data.values());
    }

    public void setValue(String columnKey, Object calculate) {
        data.put(columnKey, calculate);
    }
}
