package kd.epm.eb.formplugin.report.excel.entity;

/**
 * One cell read from an uploaded workbook: its 0-based position and its text.
 */
public class ImportCell {

    private final int row;

    private final int col;

    private final String value;

    /**
     * Filler cells from ExcelXlsxReader carry an empty string, not null.
     */
    public ImportCell(int row, int col, String value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getValue() {
        return value;
    }
}
