// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval.entity;

public class AuditorRelationEntity {

    public String getReferenceperson() {
        return null;
    }

    public Integer getRelation() {
        return null;
    }

    public Integer getRelationtype() {
        return null;
    }

    public Integer getRow() {
        return null;
    }
}
