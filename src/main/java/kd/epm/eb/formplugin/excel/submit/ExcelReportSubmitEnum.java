package kd.epm.eb.formplugin.excel.submit;

/**
 * What a submit from the Excel add-in acts on: a task, a task's organization, a report or a
 * report's organization. The add-in sends the index (0 to 3) or the name.
 */
public enum ExcelReportSubmitEnum {
    /**
     * The declaration order fixes the indices the add-in sends: TASK 0, TASKORG 1, REPORT 2,
     * REPORTORG 3. Reordering changes their meaning.
     */
    TASK, TASKORG, REPORT, REPORTORG;

    public static ExcelReportSubmitEnum getEnumByIndex(Object submitType) {
        if (submitType == null) {
            return null;
        }
        // Matching trims spaces and ignores case, so 2, " 2" and "report" all give REPORT. Any
        // other text gives null.
        String text = String.valueOf(submitType).trim();
        for (ExcelReportSubmitEnum value : values()) {
            if (String.valueOf(value.ordinal()).equals(text) || value.name().equalsIgnoreCase(text)) {
                return value;
            }
        }
        return null;
    }
}
