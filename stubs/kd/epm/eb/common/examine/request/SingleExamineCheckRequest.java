// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.request;

import java.util.Map;

public class SingleExamineCheckRequest {

    public SingleExamineCheckRequest() {
    }

    public void setExecutorId(Object userId) {
    }

    public void setModelId(Long modelId) {
    }

    public void setTriggerEvent(Object object) {
    }

    public void setReportCheckRange(ReportCheckRange reportCheckRange) {
    }

    public void setProcessTypeEnum(Object object) {
    }

    public void setVarValues(Map varValues) {
    }
}
