// Stand-in, not the real class: keeps what is set, by the setter's name (getValues; addDetail adds to the details).
package kd.epm.eb.common.decompose.entity;

import java.util.List;
import java.util.Map;

public class AdjustDecomposeRecord {

    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public AdjustDecomposeRecord() {
    }

    public java.util.Map<String, Object> getValues() {
        return values;
    }

    public void setBusinessModelId(Long bizModelId) {
        values.put("businessModelId", bizModelId);
    }

    public void setAccountId(Object memberId) {
        values.put("accountId", memberId);
    }

    public void setAuditTrailId(Object memberId) {
        values.put("auditTrailId", memberId);
    }

    public void setBudgetPeriodId(Object memberId) {
        values.put("budgetPeriodId", memberId);
    }

    public void setDataTypeId(Object memberId) {
        values.put("dataTypeId", memberId);
    }

    public void setCurrencyId(Object memberId) {
        values.put("currencyId", memberId);
    }

    public void setEntityId(Object memberId) {
        values.put("entityId", memberId);
    }

    public void setVersionId(Object memberId) {
        values.put("versionId", memberId);
    }

    public void setMemberMap(Map memberMap) {
        values.put("memberMap", memberMap);
    }

    public void setDetails(List details) {
        values.put("details", details);
    }

    public void setModelId(Object modelId) {
        values.put("modelId", modelId);
    }

    public void setDataSetId(Object datasetId) {
        values.put("dataSetId", datasetId);
    }

    public void addDetail(AdjustDecomposeDetail detail) {
        if (!(values.get("details") instanceof java.util.ArrayList)) {
            values.put("details", values.get("details") == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>((List<?>) values.get("details")));
        }
        ((List<Object>) values.get("details")).add(detail);
    }
}
