// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import java.util.Set;

public class ExecuteCondition {

    private boolean delOldData;
    private List filters;
    private Set targetSchemeIds;
    private Long modelId;
    private Long bizModelId;
    private Object actionId;
    private boolean out;

    public ExecuteCondition() {
    }

    public void setDelOldData(boolean delOldData) {
        this.delOldData = delOldData;
    }

    public void setFilters(List dataIntegrationQueryList) {
        this.filters = dataIntegrationQueryList;
    }

    public void setTargetSchemeIds(Set targetSchemeIds) {
        this.targetSchemeIds = targetSchemeIds;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setActionId(Object actionId) {
        this.actionId = actionId;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public boolean isDelOldData() {
        return delOldData;
    }

    public List getFilters() {
        return filters;
    }

    public Set getTargetSchemeIds() {
        return targetSchemeIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Object getActionId() {
        return actionId;
    }

    public boolean isOut() {
        return out;
    }
}
