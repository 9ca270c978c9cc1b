// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphActionPojo {

    public RelationGraphActionPositionPojo getRelationGraphActionPositionPojo() {
        return null;
    }

    public String getIdString() {
        return null;
    }
}
