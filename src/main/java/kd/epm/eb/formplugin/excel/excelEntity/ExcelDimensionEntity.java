/*
 * Holds a dimension's id, number, name, short number, display sequence and modify time for the
 * Excel add-in, all as untyped Object values set one by one.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDimensionEntity {

    private Object id;

    private Object number;

    private Object name;

    private Object shortNumber;

    private Object dseq;

    private Object modifyTime;

    public ExcelDimensionEntity() {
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

    public void setShortNumber(Object string) {
        this.shortNumber = string;
    }

    /**
     * The parameter is named integer, but any Object is stored.
     */
    public void setDseq(Object integer) {
        this.dseq = integer;
    }

    public void setModifyTime(Object date) {
        this.modifyTime = date;
    }
}
