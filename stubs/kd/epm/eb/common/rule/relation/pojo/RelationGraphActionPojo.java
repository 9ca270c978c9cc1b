// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphActionPojo {

    private RelationGraphActionPositionPojo relationGraphActionPositionPojo;
    private String idString;

    public RelationGraphActionPositionPojo getRelationGraphActionPositionPojo() {
        return relationGraphActionPositionPojo;
    }

    public String getIdString() {
        return idString;
    }
}
