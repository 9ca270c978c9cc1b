// Stand-in, not the real class: only what this project calls; the column names of a DataSet's rows.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final List<String> names = new java.util.ArrayList<>();

    public RowMeta() {
    }

    public RowMeta(Object fields) {
        if (fields instanceof java.util.Collection) {
            for (Object name : (java.util.Collection<?>) fields) {
                names.add(String.valueOf(name));
            }
        } else if (fields instanceof Field[]) {
            for (Field f : (Field[]) fields) {
                names.add(f.getName());
            }
        }
    }

    public int getFieldCount() {
        return names.size();
    }

    public String getFieldName(int i) {
        return names.get(i);
    }

    public List<Field> getFields() {
        List<Field> fields = new java.util.ArrayList<>();
        names.forEach(name -> fields.add(new Field(name, null)));
        return fields;
    }
}
