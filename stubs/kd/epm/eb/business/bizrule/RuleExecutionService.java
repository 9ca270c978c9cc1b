// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.bizrule;

import com.google.common.graph.MutableGraph;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;

public class RuleExecutionService {

    public static RuleExecutionService getInstance() {
        return new RuleExecutionService();
    }

    public Set<Long> getOffsetRuleId(RuleBo exeRule, MutableGraph graph, MutableGraph graph2, RuleExecutionContext ctx) {
        return null;
    }

    public void unionOffsetLeft(Set offsetRuleIds, Map leafScope, RuleBo exeRule, Map allEnableRuleMap, IModelCacheHelper modelCache) {
    }

    public void executeRuleChain(Object templateInfo, Long dataSetId, Long modelId, List changeCells, Object type) {
    }

    public void sendMessage(long modelId, List list, String title, String messageDate) {
    }
}
