package kd.epm.eb.formplugin.report.excel.entity;

public class ReportImportDataErrorInfo {

    public Object getErrorDesc() {
        return null;
    }
}
