// Stand-in, not the real class: only what this project calls; the column names of a DataSet's rows.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final List<String> names = new java.util.ArrayList<>();

    public RowMeta() {
    }

    public RowMeta(Object object) {
        if (object instanceof java.util.Collection) {
            for (Object n : (java.util.Collection<?>) object) {
                names.add(String.valueOf(n));
            }
        } else if (object instanceof Field[]) {
            for (Field f : (Field[]) object) {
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
        names.forEach(n -> fields.add(new Field(n, null)));
        return fields;
    }
}
