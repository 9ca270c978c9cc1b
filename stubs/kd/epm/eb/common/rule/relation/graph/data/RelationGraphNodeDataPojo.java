// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.data;

public class RelationGraphNodeDataPojo {

    public RelationGraphNodeDataPojo() {
    }

    public void setRelationGraphNodeDataAreaPojo(RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo) {
    }

    public void setPreviousBoolean(boolean notEmpty) {
    }

    public boolean getPreviousBoolean() {
        return false;
    }

    public void setPreviousExpandBoolean(boolean flag) {
    }

    public void setLaterBoolean(boolean notEmpty) {
    }

    public boolean getLaterBoolean() {
        return false;
    }

    public void setLaterExpandBoolean(boolean flag) {
    }

    public Object getRelationGraphNodeDataAreaPojo() {
        return null;
    }
}
