package kd.epm.eb.formplugin.report.excel.entity;

/**
 * An import error: for the whole import (no sheet), for one sheet (no cell), or for one cell
 * (0-based row and column).
 */
public class ReportImportDataErrorInfo {

    private final int workBookIndex;

    private final String sheetName;

    private final int row;

    private final int col;

    private final String errorDesc;

    /**
     * ImportErrorManager passes -1 for the workbook index of import-level errors, and -1 for row
     * and column of non-cell errors.
     */
    public ReportImportDataErrorInfo(int workBookIndex, String sheetName, int row, int col, String errorDesc) {
        this.workBookIndex = workBookIndex;
        this.sheetName = sheetName;
        this.row = row;
        this.col = col;
        this.errorDesc = errorDesc;
    }

    public int getWorkBookIndex() {
        return workBookIndex;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * Both row and column must be 0 or more, so a -1 in either marks a sheet or import error.
     */
    public boolean isCellError() {
        return row >= 0 && col >= 0;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
