// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.domain.report;

public class ExamineReportUnique {

    public ExamineReportUnique() {
    }

    public void setReportProcessId(Object processId) {
    }

    public void setApproveBillId(Object approveBillId) {
    }

    public Object getApproveBillId() {
        return null;
    }

    public Object getReportProcessId() {
        return null;
    }
}
