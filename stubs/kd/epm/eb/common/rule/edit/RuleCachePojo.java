// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import java.util.Set;

public class RuleCachePojo {

    public RuleCachePojo() {
    }

    public Set<Long> getSavedInDbRuleIdLongSet() {
        return null;
    }

    public Object getModelIdLong() {
        return null;
    }

    public Set<Long> getMutexRuleIdLongSet() {
        return null;
    }

    public void setMutexRuleIdLongSet(Set mutexRuleIdLongSet) {
    }

    public void setRuldIdLongList(List ruldIdLongList) {
    }

    public void setSavedInDbRuleIdLongSet(Set savedInDbRuleIdLongSet) {
    }

    public void setModelIdLong(Object longValue) {
    }

    public void setBusinessModelIdLong(Object longValue) {
    }
}
