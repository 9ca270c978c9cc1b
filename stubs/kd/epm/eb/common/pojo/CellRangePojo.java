// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class CellRangePojo {

    private String backgroundColorString;
    private Integer columnIndexInteger;
    private Integer firstColInteger;
    private Integer firstRowInteger;
    private Integer heightInteger;
    private Integer lastRowInteger;
    private Integer rowIndexInteger;
    private String typeString;
    private Integer widthInteger;
    private Integer lastColInteger;

    public CellRangePojo setBackgroundColorString(String p0) {
        this.backgroundColorString = p0;
        return this;
    }

    public CellRangePojo setColumnIndexInteger(Integer p0) {
        this.columnIndexInteger = p0;
        return this;
    }

    public CellRangePojo setFirstColInteger(Integer p0) {
        this.firstColInteger = p0;
        return this;
    }

    public CellRangePojo setFirstRowInteger(Integer p0) {
        this.firstRowInteger = p0;
        return this;
    }

    public CellRangePojo setHeightInteger(Integer p0) {
        this.heightInteger = p0;
        return this;
    }

    public CellRangePojo setLastRowInteger(Integer p0) {
        this.lastRowInteger = p0;
        return this;
    }

    public CellRangePojo setRowIndexInteger(Integer p0) {
        this.rowIndexInteger = p0;
        return this;
    }

    public CellRangePojo setTypeString(String p0) {
        this.typeString = p0;
        return this;
    }

    public CellRangePojo setWidthInteger(Integer p0) {
        this.widthInteger = p0;
        return this;
    }

    public CellRangePojo setLastColInteger(Integer p0) {
        this.lastColInteger = p0;
        return this;
    }
    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public Integer getColumnIndexInteger() {
        return columnIndexInteger;
    }

    public Integer getFirstColInteger() {
        return firstColInteger;
    }

    public Integer getFirstRowInteger() {
        return firstRowInteger;
    }

    public Integer getHeightInteger() {
        return heightInteger;
    }

    public Integer getLastRowInteger() {
        return lastRowInteger;
    }

    public Integer getRowIndexInteger() {
        return rowIndexInteger;
    }

    public String getTypeString() {
        return typeString;
    }

    public Integer getWidthInteger() {
        return widthInteger;
    }

    public Integer getLastColInteger() {
        return lastColInteger;
    }

}
