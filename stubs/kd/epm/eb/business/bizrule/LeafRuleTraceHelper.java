// Stand-in, not the real class: only what this project calls; findRuleToGraph gives, plainly, the part of the total rule
// graph that holds the rules writing into the leaf scope (a rule's left members meet the scope in every dimension both
// name), with the edges among them.
package kd.epm.eb.business.bizrule;

import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class LeafRuleTraceHelper {

    public static MutableGraph<GraphNode> findRuleToGraph(LeafRuleTraceHelper.LeafRuleTraceContext leafRuleTraceContext) {
        Set<GraphNode> nodes = new java.util.LinkedHashSet<>();
        for (RuleDto rule : leafRuleTraceContext.ruleDtoList) {
            GraphNode node = new GraphNode(rule.getId(), rule.getNumber());
            if (leafRuleTraceContext.totalGraph.nodes().contains(node) && writesInto(rule, leafRuleTraceContext.leafScope)) {
                nodes.add(node);
            }
        }
        return Graphs.inducedSubgraph(leafRuleTraceContext.totalGraph, nodes);
    }

    private static boolean writesInto(RuleDto rule, Map<String, Set<String>> leafScope) {
        Map<String, Set<String>> left = rule.getLeftMembers();
        if (left == null) {
            return false;
        }
        for (Map.Entry<String, Set<String>> dim : left.entrySet()) {
            Set<String> scope = leafScope.get(dim.getKey());
            if (scope != null && dim.getValue().stream().noneMatch(scope::contains)) {
                return false;
            }
        }
        return true;
    }

    public static class LeafRuleTraceContext {

        private Map<String, Set<String>> leafScope = java.util.Collections.emptyMap();

        private List<RuleDto> ruleDtoList = java.util.Collections.emptyList();

        private MutableGraph<GraphNode> totalGraph;

        public LeafRuleTraceContext() {
        }

        public LeafRuleTraceContext(Map leafScope, List ruleDtoList, MutableGraph totalGraph, Object modelCache) {
            this.leafScope = leafScope;
            this.ruleDtoList = ruleDtoList;
            this.totalGraph = totalGraph;
        }
    }
}
