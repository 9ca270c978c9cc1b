// Stand-in, not the real class: only what this project calls, with plain defaults; the report process and approve bill
// it is given are kept.
package kd.epm.eb.common.examine.domain.report;

import java.util.List;

public class ExamineCheckReport {
    private Long reportProcessId;
    private Object approveBillId;

    public kd.epm.eb.common.examine.enums.ExamineCheckResultEnum getExamineCheckResultEnum() {
        return null;
    }

    public Object getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Object approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public List<ExamineCheckResultForExamine> getExamineCheckResultForExamineList() {
        return null;
    }
}
