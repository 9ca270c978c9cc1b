// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// filterReportProcessByProcessType keeps the report processes (eb_reportprocess) whose rptprocesstype is the type's;
// getReportProcessQuote gives a process's quotes (eb_reportprocessquote records: reportprocess, processtype, reportortask,
// sourceid, sourceid2, sourceid3) by process type.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

public class ReportProcessQuoteService {

    public static ReportProcessQuoteService getInstance() {
        return new ReportProcessQuoteService();
    }

    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long reportProcessId, long modelId) {
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject q : kd.bos.runner.Store.find("eb_reportprocessquote",
                new kd.bos.orm.query.QFilter("reportprocess", "=", reportProcessId), "id", 0)) {
            ProcessTypeEnum type = ProcessTypeEnum.getProcessTypeByNumber(q.getString("processtype"));
            quotes.computeIfAbsent(type, k -> new java.util.LinkedHashSet<>()).add(new ReportProcessQuote(type, q.getLong("reportortask"),
                    q.getLong("sourceid"), q.getLong("sourceid2"), q.getLong("sourceid3")));
        }
        return quotes;
    }

    public Set<Long> filterReportProcessByProcessType(Set reportProcessIds, ProcessTypeEnum processTypeEnum, Long modelID) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        for (Object id : reportProcessIds) {
            kd.bos.dataentity.entity.DynamicObject process = kd.bos.runner.Store.byId("eb_reportprocess", id);
            if (process != null && processTypeEnum.getNumber().equals(process.getString("rptprocesstype"))) {
                ids.add(process.getLong("id"));
            }
        }
        return ids;
    }

    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long reportProcessId, Long modelId) {
        return getReportProcessQuote(reportProcessId, modelId == null ? 0L : modelId.longValue());
    }
}
