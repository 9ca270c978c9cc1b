// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// filterReportProcessByProcessType keeps the report processes (eb_reportprocess) whose rptprocesstype is the type's.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

public class ReportProcessQuoteService {

    public static ReportProcessQuoteService getInstance() {
        return new ReportProcessQuoteService();
    }

    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long longValue, long modelId) {
        return null;
    }

    public Set<Long> filterReportProcessByProcessType(Set set, ProcessTypeEnum processTypeEnum, Long modelID) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        for (Object id : set) {
            kd.bos.dataentity.entity.DynamicObject process = kd.bos.runner.Store.byId("eb_reportprocess", id);
            if (process != null && processTypeEnum.getNumber().equals(process.getString("rptprocesstype"))) {
                ids.add(process.getLong("id"));
            }
        }
        return ids;
    }

    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long longValue, Long modelId) {
        return null;
    }
}
