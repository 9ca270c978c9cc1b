// Stand-in, not the real class: a column of a table (name and data type), as DB.getFieldInfo gives them.
package kd.bos.db;

public class FieldInfo {

    private String fieldName;
    private String dataType;

    public FieldInfo() {
    }

    public FieldInfo(String fieldName, Object dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType == null ? null : dataType.toString();
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }
}
