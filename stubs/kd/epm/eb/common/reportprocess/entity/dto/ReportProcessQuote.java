// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.dto;

import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportProcessQuote {

    public ReportProcessQuote() {
    }

    public ReportProcessQuote(Object object, Object id, Long schemeId, Long schemeAssignId, Long schemeOrgViewId) {
    }

    public Long getSourceId2() {
        return null;
    }

    public Long getSourceId3() {
        return null;
    }

    public Long getSourceId() {
        return null;
    }

    public Long getReportOrTaskIdLong() {
        return null;
    }

    public Object getReportProcessId() {
        return null;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return null;
    }
}
