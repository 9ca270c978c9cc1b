// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleCacheContext {

    public Map<String, Set<String>> getOffSuccessorMap() {
        return null;
    }

    public List<RuleDto> getRuleDtoList() {
        return null;
    }
}
