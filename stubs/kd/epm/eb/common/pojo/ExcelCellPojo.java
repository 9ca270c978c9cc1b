// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class ExcelCellPojo {

    private Integer colInteger;
    private ExcelStylePojo excelStylePojo;
    private Integer rowInteger;
    private String valueString;
    private String errorString;

    public ExcelCellPojo setColInteger(Integer p0) {
        this.colInteger = p0;
        return this;
    }

    public ExcelCellPojo setExcelStylePojo(ExcelStylePojo p0) {
        this.excelStylePojo = p0;
        return this;
    }

    public ExcelCellPojo setRowInteger(Integer p0) {
        this.rowInteger = p0;
        return this;
    }

    public ExcelCellPojo setValueString(String p0) {
        this.valueString = p0;
        return this;
    }

    public Integer getColInteger() {
        return colInteger;
    }

    public String getErrorString() {
        return errorString;
    }

    public Integer getRowInteger() {
        return rowInteger;
    }

    public String getValueString() {
        return valueString;
    }

    public ExcelCellPojo setErrorString(String p0) {
        this.errorString = p0;
        return this;
    }
    public ExcelStylePojo getExcelStylePojo() {
        return excelStylePojo;
    }

}
