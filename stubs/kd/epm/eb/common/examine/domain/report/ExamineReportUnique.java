// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps the report process id and approve bill id it is given.
package kd.epm.eb.common.examine.domain.report;

public class ExamineReportUnique {

    private Object reportProcessId;
    private Object approveBillId;

    public ExamineReportUnique() {
    }

    public void setReportProcessId(Object processId) {
        reportProcessId = processId;
    }

    public void setApproveBillId(Object approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Object getApproveBillId() {
        return approveBillId;
    }

    public Object getReportProcessId() {
        return reportProcessId;
    }
}
