// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.report.dto;

import java.util.Collection;

public class ReportSubmitResponse {

    public java.util.List<kd.epm.eb.common.examine.domain.report.ExamineCheckReport> getMetricNotNullCheckReports() {
        return null;
    }

    public java.util.List<kd.epm.eb.common.examine.domain.report.ExamineCheckReport> getExamineCheckReports() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public java.util.List<String> getSuccessInfoList() {
        return null;
    }

    public java.util.List<String> getWarningInfoList() {
        return null;
    }

    public java.util.List<String> getErrorInfoList() {
        return null;
    }

    public static class SubmitStatusEnum {

        public static Object SUCCESS;

        public static Object WARN;
    }
}
