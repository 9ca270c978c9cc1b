// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getReportProcessDynamicList gives the eb_reportprocess records of the runner's store that pass the filter, and
// getReportProcessList those of a model, period, data type and version with the given entities and templates (also with a view);
// getReportProcess(ids) the processes of those ids, getReportProcess(model, template, entity, period, data type, version) the process
// of that combination; convertReportProcessListToCombinationMap keys each process by itself (a process equals its combination).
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

    public List<ReportProcess> getReportProcessList(Long modelId, Object periodId, Object dataTypeId, Object versionId, Set entityIdSet, Set templateIdSet) {
        QFilter f = new QFilter("model", "=", modelId);
        f.and(new QFilter("period", "=", periodId)).and(new QFilter("datatype", "=", dataTypeId)).and(new QFilter("version", "=", versionId));
        f.and(new QFilter("entity", "in", entityIdSet)).and(new QFilter("template", "in", templateIdSet));
        return getReportProcessDynamicList(f);
    }

    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List reportProcessList) {
        Map<ReportProcess, ReportProcess> map = new java.util.HashMap<>();
        for (Object p : reportProcessList) {
            map.put((ReportProcess) p, (ReportProcess) p);
        }
        return map;
    }

    public List<ReportProcess> getReportProcessList(HashSet rptProcessIds) {
        return null;
    }

    public List<ReportProcess> getReportProcess(ArrayList processIds) {
        return getReportProcess(new HashSet<>(processIds));
    }

    public List<ReportProcess> getReportProcessDynamicList(QFilter qFilter) {
        List<ReportProcess> result = new ArrayList<>();
        kd.bos.runner.Store.find("eb_reportprocess", qFilter, null, 0).forEach(o -> result.add(ReportProcess.createProcessFromDynamicObjectV2(o)));
        return result;
    }

    /** The process of that model, template, entity, period, data type and version (an eb_reportprocess record), or null. */
    public ReportProcess getReportProcess(Long modelId, Long templateId, Long reportLastSelectEntity, Long periodId, Long dataTypeId, Long versionId) {
        List<ReportProcess> found = getReportProcessDynamicList(new QFilter("model", "=", modelId).and("template", "=", templateId)
                .and("entity", "=", reportLastSelectEntity).and("period", "=", periodId).and("datatype", "=", dataTypeId).and("version", "=", versionId));
        return found.isEmpty() ? null : found.get(0);
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Long viewId, Set entityIds, Set tempIds, Long yearPeriodId, Long dataTypeId, Long versionId) {
        return getReportProcessList(modelId, yearPeriodId, dataTypeId, versionId, entityIds, tempIds);
    }

    public List<ReportProcess> getReportProcess(Set selectRptIds) {
        return getReportProcessDynamicList(new QFilter("id", "in", selectRptIds));
    }

    public ReportProcess getReportProcess(long modelId, long templateId, Long entityId, long periodId, long dataTypeId, long versionId) {
        return getReportProcess(Long.valueOf(modelId), Long.valueOf(templateId), entityId, Long.valueOf(periodId), Long.valueOf(dataTypeId), Long.valueOf(versionId));
    }
}
