// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.multidimrelation.dto;

public class MultiDimRelationMember {

    public String getDimColumnKey() {
        return null;
    }

    public Long getDimMemberId() {
        return null;
    }

    public boolean isLeaf() {
        return false;
    }

    public String getDimNumber() {
        return null;
    }
}
