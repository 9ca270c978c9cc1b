// Stand-in, not the real class: only what this project calls, a plain data holder (RuleCacheService fills the rules;
// no rule has period-offset successors).
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleCacheContext {

    private Map<String, Set<String>> offSuccessorMap = new java.util.HashMap<>();
    private List<RuleDto> ruleDtoList;

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }

    public RuleCacheContext setRuleDtoList(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = ruleDtoList;
        return this;
    }
}
