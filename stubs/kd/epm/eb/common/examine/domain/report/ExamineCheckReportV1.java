// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.domain.report;

public class ExamineCheckReportV1 {

    public String getExamineNumber() {
        return null;
    }

    public kd.epm.eb.common.examine.enums.ExamineCheckResultEnum getExamineCheckResultEnum() {
        return null;
    }
}
