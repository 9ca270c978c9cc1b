package kd.epm.eb.formplugin.excel.submit;

public enum ExcelReportSubmitEnum {
    TASK, TASKORG, REPORT, REPORTORG;

    public static ExcelReportSubmitEnum getEnumByIndex(Object submitType) {
        return null;
    }
}
