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

    public CellRangePojo setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
        return this;
    }

    public CellRangePojo setColumnIndexInteger(Integer columnIndexInteger) {
        this.columnIndexInteger = columnIndexInteger;
        return this;
    }

    public CellRangePojo setFirstColInteger(Integer firstColInteger) {
        this.firstColInteger = firstColInteger;
        return this;
    }

    public CellRangePojo setFirstRowInteger(Integer firstRowInteger) {
        this.firstRowInteger = firstRowInteger;
        return this;
    }

    public CellRangePojo setHeightInteger(Integer heightInteger) {
        this.heightInteger = heightInteger;
        return this;
    }

    public CellRangePojo setLastRowInteger(Integer lastRowInteger) {
        this.lastRowInteger = lastRowInteger;
        return this;
    }

    public CellRangePojo setRowIndexInteger(Integer rowIndexInteger) {
        this.rowIndexInteger = rowIndexInteger;
        return this;
    }

    public CellRangePojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public CellRangePojo setWidthInteger(Integer widthInteger) {
        this.widthInteger = widthInteger;
        return this;
    }

    public CellRangePojo setLastColInteger(Integer lastColInteger) {
        this.lastColInteger = lastColInteger;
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
