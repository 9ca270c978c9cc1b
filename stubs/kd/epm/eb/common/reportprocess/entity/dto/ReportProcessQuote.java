// Stand-in, not the real class: only what this project calls; keeps what it is made with: the process type, the report
// or task process id, and the source ids (the scheme, its assignment and its org view).
package kd.epm.eb.common.reportprocess.entity.dto;

import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportProcessQuote implements java.io.Serializable {

    private ProcessTypeEnum processType;
    private Long reportOrTaskId;
    private Long sourceId;
    private Long sourceId2;
    private Long sourceId3;

    public ReportProcessQuote() {
    }

    public ReportProcessQuote(Object processType, Object id, Long schemeId, Long schemeAssignId, Long schemeOrgViewId) {
        this.processType = (ProcessTypeEnum) processType;
        this.reportOrTaskId = id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
        this.sourceId = schemeId;
        this.sourceId2 = schemeAssignId;
        this.sourceId3 = schemeOrgViewId;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public Long getSourceId3() {
        return sourceId3;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskId;
    }

    public Object getReportProcessId() {
        return reportOrTaskId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processType;
    }
}
