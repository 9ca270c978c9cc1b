// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class CellRangeAddressPojo {

    private ExcelStylePojo excelStylePojo;
    private Integer firstColInteger;
    private Integer firstRowInteger;
    private Integer lastColInteger;
    private Integer lastRowInteger;

    public CellRangeAddressPojo setExcelStylePojo(ExcelStylePojo p0) {
        this.excelStylePojo = p0;
        return this;
    }

    public CellRangeAddressPojo setFirstColInteger(Integer p0) {
        this.firstColInteger = p0;
        return this;
    }

    public CellRangeAddressPojo setFirstRowInteger(Integer p0) {
        this.firstRowInteger = p0;
        return this;
    }

    public CellRangeAddressPojo setLastColInteger(Integer p0) {
        this.lastColInteger = p0;
        return this;
    }

    public CellRangeAddressPojo setLastRowInteger(Integer p0) {
        this.lastRowInteger = p0;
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
