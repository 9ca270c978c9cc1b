// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

import java.util.LinkedList;
import java.util.List;

public class RelationGraphDataPojo {

    public RelationGraphDataPojo() {
    }

    public void setRelationGraphNodePojoList(List ruleGraphNodePojoList) {
    }

    public void setRelationGraphLinkPojoList(List relationGraphLinkPojoList) {
    }

    public List<RelationGraphNodePojo> getRelationGraphNodePojoList() {
        return null;
    }

    public List<RelationGraphLinkPojo> getRelationGraphLinkPojoList() {
        return null;
    }

    public void setRootIdString(Object idString) {
    }

    public void setRelationGraphLinkPojoList(LinkedList linkedList) {
    }

    public Object getRootIdString() {
        return null;
    }
}
