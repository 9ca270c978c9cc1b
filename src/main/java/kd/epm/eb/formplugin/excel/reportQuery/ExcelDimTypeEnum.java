package kd.epm.eb.formplugin.excel.reportQuery;

/**
 * Where a dimension of an ad-hoc query sits in the add-in's sheet: the page, the columns or the
 * rows; the index is what the add-in receives.
 */
public enum ExcelDimTypeEnum {
    /**
     * The add-in receives these indices, so renumbering them changes what it reads.
     */
    PAGE(0), COL(1), ROW(2);

    private final int index;

    ExcelDimTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
