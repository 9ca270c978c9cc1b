// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; delAnnotationInfoV1 deletes annotations from the store.
package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;

public class ExamineCheckReportServiceImpl {

    public static ExamineCheckReportServiceImpl getInstance() {
        return new ExamineCheckReportServiceImpl();
    }

    /** Deletes the annotations (eb_examine_annotatio_v1) of these ids from the store: how many it deleted. */
    public int delAnnotationInfoV1(List ids) {
        return kd.bos.runner.Store.delete("eb_examine_annotatio_v1", ids);
    }

    public List<ExamineCheckReportV1> queryCheckReportByReportProcessListV1(List reportIds) {
        return null;
    }

    public List<ExamineCheckReportV1> queryCheckReportByReportProcessV1(Long currentReportProcessId) {
        return null;
    }

    public void deleteCheckReport(ArrayList arrayList, Object object) {
    }

    public List<ExamineCheckReportV1> queryCheckReportByListV1(List ids) {
        return null;
    }

    public DynamicObjectCollection getProcessMapNew(Long modelId, List selectIds) {
        return null;
    }

    public List<ExamineCheckReportV1> queryCheckReportByReportProcessListNew(List list) {
        return null;
    }
}
