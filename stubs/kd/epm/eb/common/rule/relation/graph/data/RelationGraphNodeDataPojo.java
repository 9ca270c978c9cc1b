// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.data;

public class RelationGraphNodeDataPojo {

    public RelationGraphNodeDataPojo() {
    }

    public RelationGraphNodeDataPojo setRelationGraphNodeDataAreaPojo(RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo) {
        return this;
    }

    public RelationGraphNodeDataPojo setPreviousBoolean(boolean notEmpty) {
        return this;
    }

    public boolean getPreviousBoolean() {
        return false;
    }

    public RelationGraphNodeDataPojo setPreviousExpandBoolean(boolean flag) {
        return this;
    }

    public RelationGraphNodeDataPojo setLaterBoolean(boolean notEmpty) {
        return this;
    }

    public boolean getLaterBoolean() {
        return false;
    }

    public RelationGraphNodeDataPojo setLaterExpandBoolean(boolean flag) {
        return this;
    }

    public Object getRelationGraphNodeDataAreaPojo() {
        return null;
    }
}
