/*
 * Holds one dimension property node for the Excel add-in, with setters only.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDimPropertyEntity {

    private Object id;

    private Object number;

    private Object name;

    /**
     * parentId and level are primitives, so an unset value reads 0, the same as an explicit 0; the
     * Object fields stay null instead.
     */
    private long parentId;

    private int level;

    private Object longNumber;

    private Object dseq;

    public ExcelDimPropertyEntity() {
    }

    public void setId(Object longValue) {
        this.id = longValue;
    }

    public void setNumber(Object string) {
        this.number = string;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setParentId(long value) {
        this.parentId = value;
    }

    public void setLevel(int value) {
        this.level = value;
    }

    public void setLongNumber(Object string) {
        this.longNumber = string;
    }

    public void setDseq(Object longValue) {
        this.dseq = longValue;
    }
}
