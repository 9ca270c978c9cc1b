// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

import java.util.LinkedList;
import java.util.List;

public class RelationGraphDataPojo {

    public RelationGraphDataPojo() {
    }

    public RelationGraphDataPojo setRelationGraphNodePojoList(List ruleGraphNodePojoList) {
        return this;
    }

    public RelationGraphDataPojo setRelationGraphLinkPojoList(List relationGraphLinkPojoList) {
        return this;
    }

    public List<RelationGraphNodePojo> getRelationGraphNodePojoList() {
        return null;
    }

    public List<RelationGraphLinkPojo> getRelationGraphLinkPojoList() {
        return null;
    }

    public RelationGraphDataPojo setRootIdString(Object idString) {
        return this;
    }

    public RelationGraphDataPojo setRelationGraphLinkPojoList(LinkedList linkedList) {
        return this;
    }

    public String getRootIdString() {
        return null;
    }
}
