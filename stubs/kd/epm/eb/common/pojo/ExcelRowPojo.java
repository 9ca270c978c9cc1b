// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.List;

public class ExcelRowPojo {
    private Integer rowInteger;

    private List<ExcelCellPojo> excelCellPojoList;

    public ExcelRowPojo setExcelCellPojoList(List<ExcelCellPojo> excelCellPojoList) {
        this.excelCellPojoList = excelCellPojoList;
        return this;
    }

    public List<ExcelCellPojo> getExcelCellPojoList() {
        return excelCellPojoList;
    }

    public ExcelRowPojo setRowInteger(Integer rowInteger) {
        this.rowInteger = rowInteger;
        return this;
    }
}
