// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; singleCheck
// computes the model's enabled checks (eb_examine, status 1) bound to the report's template on the cells of each range of the request
// (ExamineUtils.check), stores their results of the report process (eb_examine_result_report, once all are computed, in place of
// its earlier ones; status: passed, or not passed, may be annotated, ignored by the check's influence) and answers the worst of them
// (null: no check).
package kd.epm.eb.business.examinev2.service;

import java.util.List;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

public class ExamineCheckServiceImpl {

    public static ExamineCheckServiceImpl getInstance() {
        return new ExamineCheckServiceImpl();
    }

    public ExamineCheckReport singleCheck(SingleExamineCheckRequest singleExamineCheckRequest) {
        ReportCheckRange range = singleExamineCheckRequest.getReportCheckRange();
        List<kd.bos.dataentity.entity.DynamicObject> examines = kd.bos.runner.Store.find("eb_examine", new kd.bos.orm.query.QFilter("model", "=", singleExamineCheckRequest.getModelId()),
                "number", 0).stream().filter(e -> "1".equals(e.getString("status")) && e.getDynamicObjectCollection("ebtemplates").stream()
                .anyMatch(t -> range.getTemplateId().equals(t.getLong("fbasedataid_id")))).collect(java.util.stream.Collectors.toList());
        if (examines.isEmpty()) {
            return null;
        }
        List<kd.bos.dataentity.entity.DynamicObject> rows = new java.util.ArrayList<>();
        ExamineCheckResultEnum worst = ExamineCheckResultEnum.Pass;
        for (kd.epm.eb.common.examine.request.CheckRange checkRange : range.getCheckRangeList()) {
            for (kd.bos.dataentity.entity.DynamicObject examine : examines) {
                String influence = examine.getString("checkinfluence");
                ExamineCheckResultEnum result = ExamineUtils.check(examine.getString("formula"), singleExamineCheckRequest.getModelId(), checkRange.getCheckRange())
                        ? ExamineCheckResultEnum.Pass : "2".equals(influence) ? ExamineCheckResultEnum.NoPassCanAnnotation
                        : "3".equals(influence) ? ExamineCheckResultEnum.NoPassIgnore : ExamineCheckResultEnum.NoPass;
                worst = result != ExamineCheckResultEnum.Pass && (worst == ExamineCheckResultEnum.Pass || result.getIndex() < worst.getIndex()) ? result : worst;
                kd.bos.dataentity.entity.DynamicObject row = kd.bos.runner.Store.newObject("eb_examine_result_report");
                row.set("model", kd.bos.runner.Store.byId("epm_model", singleExamineCheckRequest.getModelId()));
                row.set("examine", examine);
                row.set("template", kd.bos.runner.Store.byId("eb_templateentity", range.getTemplateId()));
                row.set("reportprocess", kd.bos.runner.Store.byId("eb_reportprocess", range.getReportProcessId()));
                row.set("processtype", ((kd.epm.eb.common.enums.ProcessTypeEnum) singleExamineCheckRequest.getProcessTypeEnum()).getIndex());
                row.set("status", result.getIndex());
                row.set("dimrange", "Entity:" + String.join(",", checkRange.getCheckRange().getOrDefault("Entity", java.util.Set.of())));
                rows.add(row);
            }
        }
        kd.bos.runner.Store.delete("eb_examine_result_report", new kd.bos.orm.query.QFilter("reportprocess", "=", range.getReportProcessId()));
        kd.bos.runner.Store.save(rows);
        ExamineCheckReport report = new ExamineCheckReport();
        report.setReportProcessId(range.getReportProcessId());
        report.setExamineCheckResultEnum(worst);
        return report;
    }

    public List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest reportCheckRangeRequest) {
        return null;
    }

    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest multiExamineCheckRequest) {
        return null;
    }
}
