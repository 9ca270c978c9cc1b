// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.examinev2.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;

public class ExamineCheckDataServiceImpl {

    public static ExamineCheckDataServiceImpl getInstance() {
        return new ExamineCheckDataServiceImpl();
    }

    public DynamicObjectCollection getReportStatus(List reportProcessIds) {
        return null;
    }

    public List<ExamineCheckReportV2> queryCrossData(List list) {
        return null;
    }

    public Object queryTotal(List filter) {
        return null;
    }

    public List<ExamineCheckReportV2> queryCrossDataByPage(List filter, Object currentPage, Object pageSize) {
        return null;
    }

    public List<Long> queryCrossDataIds(List filter) {
        return null;
    }

    public void deleteReport(List selectIds) {
    }
}
