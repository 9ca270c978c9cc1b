// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bizrule;

import com.google.common.graph.MutableGraph;
import java.util.List;
import java.util.Map;
import kd.epm.eb.business.bizrule.entity.GraphNode;

public class LeafRuleTraceHelper {

    public static MutableGraph<GraphNode> findRuleToGraph(LeafRuleTraceHelper.LeafRuleTraceContext leafRuleTraceContext) {
        return null;
    }

    public static class LeafRuleTraceContext {

        public LeafRuleTraceContext() {
        }

        public LeafRuleTraceContext(Map leafScope, List ruleDtoList, MutableGraph totalGraph, Object modelCache) {
        }
    }
}
