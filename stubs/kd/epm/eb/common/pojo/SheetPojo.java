// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.ArrayList;

public class SheetPojo {
    private Integer maxRowInteger;

    private ArrayList<Object> cellRangeAddressPojoList;
    private ArrayList<Object> cellRangePojoList;
    private Integer defaultRowHeight;
    private ArrayList<Object> excelRowPojoList;
    private Integer maxColInteger;

    public SheetPojo setCellRangeAddressPojoList(ArrayList<Object> p0) {
        this.cellRangeAddressPojoList = p0;
        return this;
    }

    public SheetPojo setCellRangePojoList(ArrayList<Object> p0) {
        this.cellRangePojoList = p0;
        return this;
    }

    public SheetPojo setDefaultRowHeight(Integer p0) {
        this.defaultRowHeight = p0;
        return this;
    }

    public SheetPojo setExcelRowPojoList(ArrayList<Object> p0) {
        this.excelRowPojoList = p0;
        return this;
    }

    public SheetPojo setMaxColInteger(Integer p0) {
        this.maxColInteger = p0;
        return this;
    }

    public ArrayList<Object> getCellRangeAddressPojoList() {
        return cellRangeAddressPojoList;
    }

    public ArrayList<Object> getCellRangePojoList() {
        return cellRangePojoList;
    }

    public ArrayList<Object> getExcelRowPojoList() {
        return excelRowPojoList;
    }

    public Integer getMaxColInteger() {
        return maxColInteger;
    }
    public Integer getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public SheetPojo setMaxRowInteger(Integer p0) {
        this.maxRowInteger = p0;
        return this;
    }
}
