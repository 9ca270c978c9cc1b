/*
 * Holds one float area's first and last position and its range type as plain strings; nothing is
 * parsed or checked, so the positions keep whatever format the caller set.
 */
package kd.epm.eb.formplugin.report.excel.entity;

public class ReportImportDataFloatArea {

    private String floatAreaFirstPos;

    private String floatAreaLastPos;

    private String rangeType;

    public ReportImportDataFloatArea() {
    }

    public void setFloatAreaFirstPos(String floatAreaFirstPos) {
        this.floatAreaFirstPos = floatAreaFirstPos;
    }

    public void setFloatAreaLastPos(String floatAreaLastPos) {
        this.floatAreaLastPos = floatAreaLastPos;
    }

    /**
     * Stored as text, not as an enum.
     */
    public void setRangeType(String rangeTypeStr) {
        this.rangeType = rangeTypeStr;
    }

    public String getFloatAreaFirstPos() {
        return floatAreaFirstPos;
    }

    public String getFloatAreaLastPos() {
        return floatAreaLastPos;
    }
}
