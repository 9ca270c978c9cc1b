// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;

public class ExamineCheckReportServiceImpl {

    public static ExamineCheckReportServiceImpl getInstance() {
        return new ExamineCheckReportServiceImpl();
    }

    public int delAnnotationInfoV1(List ids) {
        return 0;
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
