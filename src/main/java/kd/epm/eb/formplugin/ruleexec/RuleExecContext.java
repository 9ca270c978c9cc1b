/*
 * Carries model ids, rule ids, edges and tracking items as one mutable bean with plain getters and
 * setters. The setters store the given collections themselves rather than copies, so later changes
 * made by the caller show through the getters. No field has a default, so every getter returns
 * null until its setter has been called.
 */
package kd.epm.eb.formplugin.ruleexec;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;

/**
 * The rule graph of a rule case as the case editor hands it (as JSON) to the graph page, which
 * keeps it in its page cache.
 */
public class RuleExecContext {

    private Long modelIdLong;
    private Long businessModelIdLong;
    /**
     * A set, so each rule id is held once no matter how many edges touch it.
     */
    private Set<Long> graphRuleIdLongSet;
    /**
     * Edges are kept in the order given. Nothing here checks that their ends are in
     * graphRuleIdLongSet.
     */
    private List<EdgePojo> graphEdgePojoList;
    private List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList;

    public RuleExecContext() {
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelId) {
        this.modelIdLong = modelId;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long bizModelId) {
        this.businessModelIdLong = bizModelId;
    }

    public Set<Long> getGraphRuleIdLongSet() {
        return graphRuleIdLongSet;
    }

    public void setGraphRuleIdLongSet(Set<Long> graphRuleIdLongSet) {
        this.graphRuleIdLongSet = graphRuleIdLongSet;
    }

    public List<EdgePojo> getGraphEdgePojoList() {
        return graphEdgePojoList;
    }

    public void setGraphEdgePojoList(List<EdgePojo> edgePojoList) {
        this.graphEdgePojoList = edgePojoList;
    }

    public List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList() {
        return relationGraphDataTrackingItemPojoList;
    }

    public void setRelationGraphDataTrackingItemPojoList(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList) {
        this.relationGraphDataTrackingItemPojoList = relationGraphDataTrackingItemPojoList;
    }
}
