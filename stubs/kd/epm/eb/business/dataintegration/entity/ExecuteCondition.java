// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import java.util.Set;

public class ExecuteCondition {

    public ExecuteCondition() {
    }

    public void setDelOldData(boolean flag) {
    }

    public void setFilters(List dataIntegrationQueryList) {
    }

    public void setTargetSchemeIds(Set targetSchemeIds) {
    }

    public void setModelId(Long modelId) {
    }

    public void setBizModelId(Long bizModelId) {
    }

    public void setActionId(Object object) {
    }

    public void setOut(boolean flag) {
    }
}
