// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.util.Collection;
import java.util.List;

public class ReportRuleTaskRequest {

    public ReportRuleTaskRequest() {
    }

    public ReportRuleTaskRequest(Object modelId, Long logId, List reportRuleExecRequest) {
    }

    public Object getModelId() {
        return null;
    }

    public Long getTaskLogId() {
        return null;
    }

    public java.util.List<ReportRuleExecRequest> getReportRuleExecRequests() {
        return null;
    }
}
