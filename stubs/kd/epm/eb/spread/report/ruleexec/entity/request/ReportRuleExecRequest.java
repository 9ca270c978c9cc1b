// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.util.Map;
import java.util.Set;

public class ReportRuleExecRequest {

    public ReportRuleExecRequest() {
    }

    public Long getModelId() {
        return null;
    }

    public Long getBizModelId() {
        return null;
    }

    public Map<String, Long> getViewMap() {
        return null;
    }

    public Map<String, Set<String>> getExecMemberMap() {
        return null;
    }

    public String getTemplate() {
        return null;
    }

    public Object getEntityId() {
        return null;
    }

    public Long getReportProcessId() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setBizModelId(Long bizModelId) {
    }

    public void setReportProcessId(Long reportProcessId) {
    }

    public void setEntityId(Long entityId) {
    }

    public void setTemplate(String template) {
    }

    public void setExecMemberMap(Map allMembers) {
    }

    public void setViewMap(Map viewMap) {
    }
}
