// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
        return null;
    }

    public Set<GraphNode> getZeroNodes(MutableGraph graph) {
        return null;
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(long value) {
        return null;
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(Long bizModelId) {
        return null;
    }

    public void checkYearValueFun(List enableCopyRules, IModelCacheHelper modelCache) {
    }

    public List<GraphNode> buildAdjNodeList(List enableCopyRules, IModelCacheHelper modelCache, AccountRelationTester accountRelationTester) {
        return null;
    }

    public MutableGraph<GraphNode> buildDagGraph(List nodes) {
        return null;
    }

    public java.util.List<kd.epm.eb.business.bizrule.entity.GraphNode> getGraphNodes(Long p0, List<RuleDto> p1, Set<Long> p2, Long p3) {
        return null;
    }

    public Object saveSuccessors(Long p0, List<GraphNode> p1) {
        return null;
    }
}
