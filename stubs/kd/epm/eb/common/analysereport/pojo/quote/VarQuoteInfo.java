// Stand-in, not the real class: only what this project calls; it holds the dimension groups and conditions that are added.
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.Collection;

public class VarQuoteInfo {

    private final java.util.Set<Long> refDimGroupIds = new java.util.LinkedHashSet<>();
    private final java.util.Set<Long> refConditionIds = new java.util.LinkedHashSet<>();

    public VarQuoteInfo() {
    }

    public void addDimGroupId(Object longValue) {
        refDimGroupIds.add((Long) longValue);
    }

    public Collection getRefDimGroupIds() {
        return refDimGroupIds;
    }

    public void setModelId(Long modelId) {
    }

    public java.util.Set<Long> getRefConditionIds() {
        return refConditionIds;
    }
}
