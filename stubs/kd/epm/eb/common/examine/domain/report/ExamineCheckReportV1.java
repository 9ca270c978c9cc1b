// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its check's number and its result.
package kd.epm.eb.common.examine.domain.report;

public class ExamineCheckReportV1 {
    private final String examineNumber;
    private final kd.epm.eb.common.examine.enums.ExamineCheckResultEnum result;

    public ExamineCheckReportV1(String examineNumber, kd.epm.eb.common.examine.enums.ExamineCheckResultEnum result) {
        this.examineNumber = examineNumber;
        this.result = result;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public kd.epm.eb.common.examine.enums.ExamineCheckResultEnum getExamineCheckResultEnum() {
        return result;
    }
}
