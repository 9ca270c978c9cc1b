// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.domain.report;

import java.util.List;

public class ExamineCheckReport {

    public kd.epm.eb.common.examine.enums.ExamineCheckResultEnum getExamineCheckResultEnum() {
        return null;
    }

    public Object getApproveBillId() {
        return null;
    }

    public Long getReportProcessId() {
        return null;
    }

    public List<ExamineCheckResultForExamine> getExamineCheckResultForExamineList() {
        return null;
    }
}
