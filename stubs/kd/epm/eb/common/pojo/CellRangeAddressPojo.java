// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class CellRangeAddressPojo {

    private ExcelStylePojo excelStylePojo;
    private Integer firstColInteger;
    private Integer firstRowInteger;
    private Integer lastColInteger;
    private Integer lastRowInteger;

    public CellRangeAddressPojo setExcelStylePojo(ExcelStylePojo excelStylePojo) {
        this.excelStylePojo = excelStylePojo;
        return this;
    }

    public CellRangeAddressPojo setFirstColInteger(Integer firstColInteger) {
        this.firstColInteger = firstColInteger;
        return this;
    }

    public CellRangeAddressPojo setFirstRowInteger(Integer firstRowInteger) {
        this.firstRowInteger = firstRowInteger;
        return this;
    }

    public CellRangeAddressPojo setLastColInteger(Integer lastColInteger) {
        this.lastColInteger = lastColInteger;
        return this;
    }

    public CellRangeAddressPojo setLastRowInteger(Integer lastRowInteger) {
        this.lastRowInteger = lastRowInteger;
        return this;
    }
    public ExcelStylePojo getExcelStylePojo() {
        return excelStylePojo;
    }

    public Integer getFirstColInteger() {
        return firstColInteger;
    }

    public Integer getFirstRowInteger() {
        return firstRowInteger;
    }

    public Integer getLastColInteger() {
        return lastColInteger;
    }

    public Integer getLastRowInteger() {
        return lastRowInteger;
    }

}
