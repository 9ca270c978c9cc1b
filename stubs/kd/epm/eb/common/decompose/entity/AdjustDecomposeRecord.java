// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose.entity;

import java.util.List;
import java.util.Map;

public class AdjustDecomposeRecord {

    public AdjustDecomposeRecord() {
    }

    public void setBusinessModelId(Long bizModelId) {
    }

    public void setAccountId(Object memberId) {
    }

    public void setAuditTrailId(Object memberId) {
    }

    public void setBudgetPeriodId(Object memberId) {
    }

    public void setDataTypeId(Object memberId) {
    }

    public void setCurrencyId(Object memberId) {
    }

    public void setEntityId(Object memberId) {
    }

    public void setVersionId(Object memberId) {
    }

    public void setMemberMap(Map memberMap) {
    }

    public void setDetails(List list) {
    }

    public void setModelId(Object modelId) {
    }

    public void setDataSetId(Object datasetId) {
    }

    public void addDetail(AdjustDecomposeDetail detail) {
    }
}
