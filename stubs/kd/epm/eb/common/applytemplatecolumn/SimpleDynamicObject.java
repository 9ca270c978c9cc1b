// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class SimpleDynamicObject {

    public Object getValue(Object combineDimensionKey) {
        return null;
    }

    public List<String> getFieldNames() {
        return null;
    }

    public Object getFieldType(String fieldname) {
        return null;
    }

    public Object getColumnIndex() {
        return null;
    }

    public java.util.List<Object> getValues() {
        return null;
    }

    public void setValue(String columnKey, Object calculate) {
    }
}
