/*
 * Holds one enum value of a dimension, with its id, name and value, as untyped Objects set through
 * setters for the Excel add-in.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelEnumValueEntity {

    private Object id;

    private Object dimensionId;

    private Object name;

    private Object value;

    public ExcelEnumValueEntity() {
    }

    public void setId(Object longValue) {
        this.id = longValue;
    }

    public void setDimensionId(Object longValue) {
        this.dimensionId = longValue;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setValue(Object string) {
        this.value = string;
    }
}
