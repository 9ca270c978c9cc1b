// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// getDagGraphByBizmodel gives the graph of the rules (of the business model's released rules): a node per rule, an edge
// from a rule to each rule that reads what it writes (a right-side member set of the reader meets the writer's left
// members in every dimension both name); getZeroNodes gives the nodes no edge leads to.
package kd.epm.eb.business.bizrule;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import com.google.common.graph.MutableGraph;
import java.util.List;
import java.util.Set;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class RuleGraphService {

    public static RuleGraphService getInstance() {
        return new RuleGraphService();
    }

    public void updateGraphByModel(Long modelId) {
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(List allEnableRuleDto) {
        MutableGraph<GraphNode> graph = com.google.common.graph.GraphBuilder.directed().allowsSelfLoops(false).build();
        List<RuleDto> rules = allEnableRuleDto == null ? java.util.Collections.emptyList() : (List<RuleDto>) allEnableRuleDto;
        for (RuleDto rule : rules) {
            graph.addNode(new GraphNode(rule.getId(), rule.getNumber(), rule.getName()));
        }
        for (RuleDto writer : rules) {
            for (RuleDto reader : rules) {
                if (writer != reader && reads(reader, writer)) {
                    graph.putEdge(new GraphNode(writer.getId(), writer.getNumber()), new GraphNode(reader.getId(), reader.getNumber()));
                }
            }
        }
        return graph;
    }

    private static boolean reads(RuleDto reader, RuleDto writer) {
        java.util.Map<String, Set<String>> left = writer.getLeftMembers();
        if (left == null || left.isEmpty() || reader.getRightMembers() == null) {
            return false;
        }
        for (java.util.Map<String, Set<String>> right : reader.getRightMembers().values()) {
            boolean shared = false;
            boolean meets = true;
            for (java.util.Map.Entry<String, Set<String>> dim : left.entrySet()) {
                Set<String> read = right.get(dim.getKey());
                if (read != null) {
                    shared = true;
                    meets &= read.stream().anyMatch(dim.getValue()::contains);
                }
            }
            if (shared && meets) {
                return true;
            }
        }
        return false;
    }

    public Set<GraphNode> getZeroNodes(MutableGraph graph) {
        Set<GraphNode> zeroNodes = new java.util.LinkedHashSet<>();
        for (Object node : graph.nodes()) {
            if (graph.inDegree(node) == 0) {
                zeroNodes.add((GraphNode) node);
            }
        }
        return zeroNodes;
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(long bizModelId) {
        return getDagGraphByBizmodel(Long.valueOf(bizModelId));
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(Long bizModelId) {
        return getDagGraphByBizmodel(kd.epm.eb.olap.impl.bizrule.RuleService.getInstance().listRule(bizModelId, true, null));
    }

    public void checkYearValueFun(List enableCopyRules, IModelCacheHelper modelCache) {
    }

    public List<GraphNode> buildAdjNodeList(List enableCopyRules, IModelCacheHelper modelCache, AccountRelationTester accountRelationTester) {
        return null;
    }

    public MutableGraph<GraphNode> buildDagGraph(List nodes) {
        return null;
    }

    public java.util.List<kd.epm.eb.business.bizrule.entity.GraphNode> getGraphNodes(Long bizCtrlRangeId, List<RuleDto> ruleDtoList, Set<Long> affectedRuleIds, Long modelId) {
        return null;
    }

    public Object saveSuccessors(Long bizCtrlRangeId, List<GraphNode> graphNodes) {
        return null;
    }
}
