// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import java.util.Set;

public class RuleCachePojo {

    private Set<Long> savedInDbRuleIdLongSet;
    private Long modelIdLong;
    private Set<Long> mutexRuleIdLongSet;
    private List ruldIdLongList;
    private Long businessModelIdLong;

    public RuleCachePojo() {
    }

    public Set<Long> getSavedInDbRuleIdLongSet() {
        return savedInDbRuleIdLongSet;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Set<Long> getMutexRuleIdLongSet() {
        return mutexRuleIdLongSet;
    }

    public RuleCachePojo setMutexRuleIdLongSet(Set<Long> mutexRuleIdLongSet) {
        this.mutexRuleIdLongSet = (Set<Long>) (Object) mutexRuleIdLongSet;
        return this;
    }

    public RuleCachePojo setRuldIdLongList(List ruldIdLongList) {
        this.ruldIdLongList = ruldIdLongList;
        return this;
    }

    public RuleCachePojo setSavedInDbRuleIdLongSet(Set<Long> savedInDbRuleIdLongSet) {
        this.savedInDbRuleIdLongSet = (Set<Long>) (Object) savedInDbRuleIdLongSet;
        return this;
    }

    public RuleCachePojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public RuleCachePojo setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }
    public List getRuldIdLongList() {
        return ruldIdLongList;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

}
