package kd.epm.eb.formplugin.report.submission.dto;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;

/**
 * What the checks before a batch submit found: the reports with empty required metrics, the
 * reports failing an examine, and warnings. The checks add to these lists.
 */
public class ReportBatchSubmitResponse {

    /**
     * The lists are final and start empty. The getters hand out the live lists, so the checks fill
     * them by adding to what is returned, and they are never null.
     */
    private final List<ExamineCheckReport> metricNotNullCheckReports = new ArrayList<>(16);

    private final List<ExamineCheckReport> examineCheckReports = new ArrayList<>(16);

    private final List<String> warningInfoList = new ArrayList<>(16);

    public ReportBatchSubmitResponse() {
    }

    public List<ExamineCheckReport> getMetricNotNullCheckReports() {
        return metricNotNullCheckReports;
    }

    public List<ExamineCheckReport> getExamineCheckReports() {
        return examineCheckReports;
    }

    public List<String> getWarningInfoList() {
        return warningInfoList;
    }
}
