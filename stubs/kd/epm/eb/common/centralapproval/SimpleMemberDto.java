// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;

public class SimpleMemberDto {

    public SimpleMemberDto() {
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public DimensionMemberRange getRange() {
        return null;
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setRange(Object rangeByVal) {
    }

    public void setId(Object longValue) {
    }
}
