package kd.epm.eb.formplugin.report.excel.entity;

public class ReportImportDataFloatArea {

    public ReportImportDataFloatArea() {
    }

    public void setFloatAreaFirstPos(String floatAreaFirstPos) {
    }

    public void setFloatAreaLastPos(String floatAreaLastPos) {
    }

    public void setRangeType(String rangeTypeStr) {
    }

    public String getFloatAreaFirstPos() {
        return null;
    }

    public String getFloatAreaLastPos() {
        return null;
    }
}
