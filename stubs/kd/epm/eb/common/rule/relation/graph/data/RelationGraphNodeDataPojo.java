// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph.data;

public class RelationGraphNodeDataPojo {

    private RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo;
    private boolean previousBoolean;
    private boolean previousExpandBoolean;
    private boolean laterBoolean;
    private boolean laterExpandBoolean;

    public RelationGraphNodeDataPojo() {
    }

    public RelationGraphNodeDataPojo setRelationGraphNodeDataAreaPojo(RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo) {
        this.relationGraphNodeDataAreaPojo = relationGraphNodeDataAreaPojo;
        return this;
    }

    public RelationGraphNodeDataPojo setPreviousBoolean(boolean notEmpty) {
        this.previousBoolean = notEmpty;
        return this;
    }

    public boolean getPreviousBoolean() {
        return previousBoolean;
    }

    public RelationGraphNodeDataPojo setPreviousExpandBoolean(boolean previousExpandBoolean) {
        this.previousExpandBoolean = previousExpandBoolean;
        return this;
    }

    public RelationGraphNodeDataPojo setLaterBoolean(boolean notEmpty) {
        this.laterBoolean = notEmpty;
        return this;
    }

    public boolean getLaterBoolean() {
        return laterBoolean;
    }

    public RelationGraphNodeDataPojo setLaterExpandBoolean(boolean laterExpandBoolean) {
        this.laterExpandBoolean = laterExpandBoolean;
        return this;
    }

    public RelationGraphNodeDataAreaPojo getRelationGraphNodeDataAreaPojo() {
        return relationGraphNodeDataAreaPojo;
    }
    public boolean getPreviousExpandBoolean() {
        return previousExpandBoolean;
    }

    public boolean getLaterExpandBoolean() {
        return laterExpandBoolean;
    }

}
