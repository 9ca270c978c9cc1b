// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.report.dto;

import java.util.Collection;

public class ReportSubmitResponse {

    public Collection<?> getMetricNotNullCheckReports() {
        return null;
    }

    public Collection<?> getExamineCheckReports() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Collection<?> getSuccessInfoList() {
        return null;
    }

    public Collection<?> getWarningInfoList() {
        return null;
    }

    public Collection<?> getErrorInfoList() {
        return null;
    }

    public static class SubmitStatusEnum {

        public static Object SUCCESS;

        public static Object WARN;
    }
}
