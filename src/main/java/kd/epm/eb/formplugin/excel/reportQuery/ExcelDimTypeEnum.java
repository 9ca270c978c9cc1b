package kd.epm.eb.formplugin.excel.reportQuery;

public enum ExcelDimTypeEnum {
    PAGE, COL, ROW;

    public int getIndex() {
        return 0;
    }
}
