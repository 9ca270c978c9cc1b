// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.Collection;

public class VarQuoteInfo {

    public VarQuoteInfo() {
    }

    public void addDimGroupId(Object longValue) {
    }

    public Collection getRefDimGroupIds() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public java.util.Set<Long> getRefConditionIds() {
        return null;
    }
}
