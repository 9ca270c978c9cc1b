// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.examinev2.service;

import java.util.List;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

public class ExamineCheckServiceImpl {

    public static ExamineCheckServiceImpl getInstance() {
        return new ExamineCheckServiceImpl();
    }

    public ExamineCheckReport singleCheck(SingleExamineCheckRequest singleExamineCheckRequest) {
        return null;
    }

    public List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest reportCheckRangeRequest) {
        return null;
    }

    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest multiExamineCheckRequest) {
        return null;
    }
}
