// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Map;

public class MultiExamineCheckRequest {

    public MultiExamineCheckRequest() {
    }

    public void setExecutorId(Object userId) {
    }

    public void setModelId(Long modelId) {
    }

    public void setTriggerEvent(Object triggerEvent) {
    }

    public void setReportCheckRangeList(List reportCheckRanges) {
    }

    public void setVarValues(Map varValues) {
    }

    public void setTemplateMetricNullChcekExamineMap(Map templateNotNullCheckExamineMap) {
    }

    public void setProcessTypeEnum(Object processTypeByIndex) {
    }

    public void setModelId(long modelId) {
    }

    public void setCartesian(Boolean cartesian) {
    }

    public void setCartesian(boolean cartesian) {
    }
}
