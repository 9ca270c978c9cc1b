// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; the
// cross-check queries read the store's result reports (eb_examine_result_report) that the filters match, in id order;
// deleteReport deletes the results of those ids.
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

    public List<ExamineCheckReportV2> queryCrossData(List filters) {
        return kd.bos.runner.Store.find("eb_examine_result_report", filters, "id", 0).stream().map(record -> {
            ExamineCheckReportV2 report = new ExamineCheckReportV2();
            report.setId(record.getString("id"));
            report.setResult(record.getInt("status"));
            report.setModelId(String.valueOf(record.getLong("model")));
            report.setExamineNumber(record.getString("examine.number"));
            report.setExamineName(record.getString("examine.name"));
            report.setTemplateName(record.getString("template.name"));
            report.setDimRange(record.getString("dimrange"));
            report.setAnnotationRemark(record.getString("annotation.remark"));
            report.setAnnotationTime(record.get("annotation.modifydate"));
            return report;
        }).collect(java.util.stream.Collectors.toList());
    }

    public Object queryTotal(List filter) {
        return queryCrossData(filter).size();
    }

    public List<ExamineCheckReportV2> queryCrossDataByPage(List filter, Object currentPage, Object pageSize) {
        int size = Integer.parseInt(String.valueOf(pageSize));
        return queryCrossData(filter).stream().skip((Integer.parseInt(String.valueOf(currentPage)) - 1L) * size).limit(size)
                .collect(java.util.stream.Collectors.toList());
    }

    public List<Long> queryCrossDataIds(List filter) {
        return queryCrossData(filter).stream().map(report -> Long.valueOf(report.getId())).collect(java.util.stream.Collectors.toList());
    }

    public void deleteReport(List selectIds) {
        kd.bos.runner.Store.delete("eb_examine_result_report", selectIds);
    }
}
