// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its values by field key (its text).
package kd.bos.form.mcontrol.mobtable;

public class MobTableRowData {

    private final java.util.Map<Object, Object> values = new java.util.LinkedHashMap<>();

    public void setValue(Object fieldKey, Object value) {
        values.put(fieldKey, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
