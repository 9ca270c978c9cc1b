// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph;

import java.util.LinkedList;
import java.util.List;

public class RelationGraphDataPojo {

    private List<RelationGraphNodePojo> relationGraphNodePojoList;
    private List<RelationGraphLinkPojo> relationGraphLinkPojoList;
    private String rootIdString;

    public RelationGraphDataPojo() {
    }

    public RelationGraphDataPojo setRelationGraphNodePojoList(List<RelationGraphNodePojo> ruleGraphNodePojoList) {
        this.relationGraphNodePojoList = (List<RelationGraphNodePojo>) (Object) ruleGraphNodePojoList;
        return this;
    }


    public List<RelationGraphNodePojo> getRelationGraphNodePojoList() {
        return relationGraphNodePojoList;
    }

    public List<RelationGraphLinkPojo> getRelationGraphLinkPojoList() {
        return relationGraphLinkPojoList;
    }

    public RelationGraphDataPojo setRootIdString(String idString) {
        this.rootIdString = idString;
        return this;
    }

    public RelationGraphDataPojo setRelationGraphLinkPojoList(List<RelationGraphLinkPojo> linkedList) {
        this.relationGraphLinkPojoList = (List<RelationGraphLinkPojo>) (Object) linkedList;
        return this;
    }

    public String getRootIdString() {
        return rootIdString;
    }
}
