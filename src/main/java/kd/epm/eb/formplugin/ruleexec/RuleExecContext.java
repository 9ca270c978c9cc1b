package kd.epm.eb.formplugin.ruleexec;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;

public class RuleExecContext {

    public RuleExecContext() {
    }

    public void setModelIdLong(Long modelId) {
    }

    public void setBusinessModelIdLong(Long bizModelId) {
    }

    public void setGraphRuleIdLongSet(Set graphRuleIdLongSet) {
    }

    public void setGraphEdgePojoList(List edgePojoList) {
    }

    public Set<Long> getGraphRuleIdLongSet() {
        return null;
    }

    public List<EdgePojo> getGraphEdgePojoList() {
        return null;
    }

    public void setRelationGraphDataTrackingItemPojoList(List relationGraphDataTrackingItemPojoList) {
    }

    public List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList() {
        return null;
    }
}
