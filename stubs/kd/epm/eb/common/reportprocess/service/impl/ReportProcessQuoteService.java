// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
        return null;
    }

    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long longValue, Long modelId) {
        return null;
    }
}
