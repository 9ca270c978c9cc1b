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

    public SheetPojo setCellRangeAddressPojoList(ArrayList<Object> cellRangeAddressPojoList) {
        this.cellRangeAddressPojoList = cellRangeAddressPojoList;
        return this;
    }

    public SheetPojo setCellRangePojoList(ArrayList<Object> cellRangePojoList) {
        this.cellRangePojoList = cellRangePojoList;
        return this;
    }

    public SheetPojo setDefaultRowHeight(Integer defaultRowHeight) {
        this.defaultRowHeight = defaultRowHeight;
        return this;
    }

    public SheetPojo setExcelRowPojoList(ArrayList<Object> excelRowPojoList) {
        this.excelRowPojoList = excelRowPojoList;
        return this;
    }

    public SheetPojo setMaxColInteger(Integer maxColInteger) {
        this.maxColInteger = maxColInteger;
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

    public SheetPojo setMaxRowInteger(Integer maxRowInteger) {
        this.maxRowInteger = maxRowInteger;
        return this;
    }
}
