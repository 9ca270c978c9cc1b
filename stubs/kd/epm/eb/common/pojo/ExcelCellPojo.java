// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class ExcelCellPojo {

    private Integer colInteger;
    private ExcelStylePojo excelStylePojo;
    private Integer rowInteger;
    private String valueString;
    private String errorString;

    public ExcelCellPojo setColInteger(Integer colInteger) {
        this.colInteger = colInteger;
        return this;
    }

    public ExcelCellPojo setExcelStylePojo(ExcelStylePojo excelStylePojo) {
        this.excelStylePojo = excelStylePojo;
        return this;
    }

    public ExcelCellPojo setRowInteger(Integer rowInteger) {
        this.rowInteger = rowInteger;
        return this;
    }

    public ExcelCellPojo setValueString(String valueString) {
        this.valueString = valueString;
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

    public ExcelCellPojo setErrorString(String errorString) {
        this.errorString = errorString;
        return this;
    }
    public ExcelStylePojo getExcelStylePojo() {
        return excelStylePojo;
    }

}
