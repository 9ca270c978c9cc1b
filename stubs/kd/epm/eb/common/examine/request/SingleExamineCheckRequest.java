// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its model, report range and process type.
package kd.epm.eb.common.examine.request;

import java.util.Map;

public class SingleExamineCheckRequest {

    private Long modelId;
    private ReportCheckRange reportCheckRange;
    private Object processTypeEnum;

    public SingleExamineCheckRequest() {
    }

    public Long getModelId() {
        return modelId;
    }

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    public Object getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setExecutorId(Object userId) {
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setTriggerEvent(Object triggerEvent) {
    }

    public void setReportCheckRange(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public void setProcessTypeEnum(Object processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setVarValues(Map varValues) {
    }
}
