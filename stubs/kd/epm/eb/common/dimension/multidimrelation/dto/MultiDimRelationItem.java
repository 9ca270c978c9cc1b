// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.multidimrelation.dto;

import java.util.List;

public class MultiDimRelationItem {

    public List<MultiDimRelationMember> getRelationDimMemberList() {
        return null;
    }

    public MultiDimRelationMember getMainDimMember() {
        return null;
    }
}
