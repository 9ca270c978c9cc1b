// Stand-in, not the real class: only what this project calls, with plain defaults; the report process and approve bill
// it is given are kept, and its result.
package kd.epm.eb.common.examine.domain.report;

import java.util.List;

public class ExamineCheckReport {
    private Long reportProcessId;
    private Object approveBillId;
    private kd.epm.eb.common.examine.enums.ExamineCheckResultEnum examineCheckResultEnum;

    public kd.epm.eb.common.examine.enums.ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(kd.epm.eb.common.examine.enums.ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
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
