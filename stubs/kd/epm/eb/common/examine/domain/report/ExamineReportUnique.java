// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps the report process id it is given.
package kd.epm.eb.common.examine.domain.report;

public class ExamineReportUnique {

    private Object reportProcessId;

    public ExamineReportUnique() {
    }

    public void setReportProcessId(Object processId) {
        reportProcessId = processId;
    }

    public void setApproveBillId(Object approveBillId) {
    }

    public Object getApproveBillId() {
        return null;
    }

    public Object getReportProcessId() {
        return reportProcessId;
    }
}
