// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.adjust.budgetform;

import java.util.Set;

public class SchemaTaskReq {

    public SchemaTaskReq() {
    }

    public void setModelId(Long modelId) {
    }

    public void setBizModelId(Long bizModelId) {
    }

    public void setPeriodIds(Set periodIds) {
    }
}
