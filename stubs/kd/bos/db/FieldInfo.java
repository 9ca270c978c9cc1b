// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.db;

public class FieldInfo {

    public FieldInfo() {
    }

    public FieldInfo(String string, Object dataType) {
    }

    public String getFieldName() {
        return null;
    }

    public String getDataType() {
        return null;
    }
}
