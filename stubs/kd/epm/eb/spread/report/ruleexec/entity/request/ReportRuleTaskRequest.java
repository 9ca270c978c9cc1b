// Stand-in, not the real class: only what this project calls; keeps the model, task log and requests it is made with.
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.util.Collection;
import java.util.List;

public class ReportRuleTaskRequest {

    public ReportRuleTaskRequest() {
    }

    private Object modelId;

    private Long logId;

    private List<ReportRuleExecRequest> reportRuleExecRequests;

    public ReportRuleTaskRequest(Object modelId, Long logId, List reportRuleExecRequest) {
        this.modelId = modelId;
        this.logId = logId;
        this.reportRuleExecRequests = reportRuleExecRequest;
    }

    public Object getModelId() {
        return modelId;
    }

    public Long getTaskLogId() {
        return logId;
    }

    public java.util.List<ReportRuleExecRequest> getReportRuleExecRequests() {
        return reportRuleExecRequests;
    }
}
