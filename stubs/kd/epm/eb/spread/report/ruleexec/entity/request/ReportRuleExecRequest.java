// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.util.Map;
import java.util.Set;

public class ReportRuleExecRequest implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public ReportRuleExecRequest() {
    }

    public Long getModelId() {
        return values.get("modelId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("modelId"));
    }

    public Long getBizModelId() {
        return values.get("bizModelId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("bizModelId"));
    }

    public Map<String, Long> getViewMap() {
        return (Map<String, Long>) values.get("viewMap");
    }

    public Map<String, Set<String>> getExecMemberMap() {
        return (Map<String, Set<String>>) values.get("execMemberMap");
    }

    public String getTemplate() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("template"));
    }

    public Object getEntityId() {
        return values.get("entityId");
    }

    public Long getReportProcessId() {
        return values.get("reportProcessId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("reportProcessId"));
    }

    public void setModelId(Long modelId) {
        values.put("modelId", modelId);
    }

    public void setBizModelId(Long bizModelId) {
        values.put("bizModelId", bizModelId);
    }

    public void setReportProcessId(Long reportProcessId) {
        values.put("reportProcessId", reportProcessId);
    }

    public void setEntityId(Long entityId) {
        values.put("entityId", entityId);
    }

    public void setTemplate(String template) {
        values.put("template", template);
    }

    public void setExecMemberMap(Map allMembers) {
        values.put("execMemberMap", allMembers);
    }

    public void setViewMap(Map viewMap) {
        values.put("viewMap", viewMap);
    }
}
