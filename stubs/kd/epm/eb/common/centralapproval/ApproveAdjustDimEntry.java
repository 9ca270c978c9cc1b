// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.Set;

public class ApproveAdjustDimEntry {

    public ApproveAdjustDimEntry() {
    }

    public void setDimNumber(String dimNum) {
    }

    public void setLevel(String dimmemlevel) {
    }

    public void setEntityField(String orgreferencefield) {
    }

    public void setType(ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue) {
    }

    public void setMembers(Set members) {
    }
}
