package kd.epm.eb.formplugin.report.submission.dto;

import java.util.Collection;
import java.util.List;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;

public class ReportBatchSubmitResponse {

    public ReportBatchSubmitResponse() {
    }

    public Collection<?> getMetricNotNullCheckReports() {
        return null;
    }

    public List<ExamineCheckReport> getExamineCheckReports() {
        return null;
    }

    public List getWarningInfoList() {
        return null;
    }
}
