// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; delAnnotationInfoV1 deletes annotations from the store;
// the V1 queries of results give the stored results (eb_examine_result_report) of those report processes or ids, in id order;
// getProcessMapNew gives the stored results of those ids in the model; deleteCheckReport deletes the results of those report processes.
package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;

public class ExamineCheckReportServiceImpl {

    public static ExamineCheckReportServiceImpl getInstance() {
        return new ExamineCheckReportServiceImpl();
    }

    /** Deletes the annotations (eb_examine_annotatio_v1) of these ids from the store: how many it deleted. */
    public int delAnnotationInfoV1(List ids) {
        return kd.bos.runner.Store.delete("eb_examine_annotatio_v1", ids);
    }

    /** The stored results that pass the filter: each one's check number and result (its status, the result's index). */
    private static List<ExamineCheckReportV1> reports(kd.bos.orm.query.QFilter filter) {
        return kd.bos.runner.Store.find("eb_examine_result_report", filter, "id", 0).stream().map(r -> new ExamineCheckReportV1(r.getString("examine.number"),
                kd.epm.eb.common.examine.enums.ExamineCheckResultEnum.values()[r.getInt("status")])).collect(java.util.stream.Collectors.toList());
    }

    public List<ExamineCheckReportV1> queryCheckReportByReportProcessListV1(List reportIds) {
        return reports(new kd.bos.orm.query.QFilter("reportprocess", "in", reportIds));
    }

    public List<ExamineCheckReportV1> queryCheckReportByReportProcessV1(Long currentReportProcessId) {
        return null;
    }

    public void deleteCheckReport(ArrayList reportUniques, Object object) {
        kd.bos.runner.Store.delete("eb_examine_result_report", new kd.bos.orm.query.QFilter("reportprocess", "in",
                ((List<ExamineReportUnique>) reportUniques).stream().map(ExamineReportUnique::getReportProcessId).collect(java.util.stream.Collectors.toList())));
    }

    public List<ExamineCheckReportV1> queryCheckReportByListV1(List ids) {
        return reports(new kd.bos.orm.query.QFilter("id", "in", ids));
    }

    public DynamicObjectCollection getProcessMapNew(Long modelId, List selectIds) {
        return kd.bos.servicehelper.QueryServiceHelper.query("eb_examine_result_report", "id, status, examine.number, reportprocess",
                new kd.bos.orm.query.QFilter("id", "in", selectIds).and("model", "=", modelId).toArray());
    }

    public List<ExamineCheckReportV1> queryCheckReportByReportProcessListNew(List reportProcessIds) {
        return null;
    }
}
