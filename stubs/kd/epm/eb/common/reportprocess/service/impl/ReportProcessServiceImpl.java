// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

public class ReportProcessServiceImpl {

    public static ReportProcessServiceImpl getInstance() {
        return new ReportProcessServiceImpl();
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Object longValue, Object longValue2, Object longValue3, Set entityIdSet, Set templateIdSet) {
        return null;
    }

    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List reportProcessList) {
        return null;
    }

    public List<ReportProcess> getReportProcessList(HashSet hashSet) {
        return null;
    }

    public List<ReportProcess> getReportProcess(ArrayList arrayList) {
        return null;
    }

    public List<ReportProcess> getReportProcessDynamicList(QFilter qFilter) {
        return null;
    }

    public ReportProcess getReportProcess(Long modelId, Long templateId, Long reportLastSelectEntity, Long periodId, Long dataTypeId, Long versionId) {
        return null;
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Long viewId, Set entityIds, Set tempIds, Long yearPeriodId, Long dataTypeId, Long versionId) {
        return null;
    }

    public List<ReportProcess> getReportProcess(Set selectRptIds) {
        return null;
    }

    public ReportProcess getReportProcess(long modelId, long templateId, Long entityId, long periodId, long dataTypeId, long versionId) {
        return null;
    }
}
