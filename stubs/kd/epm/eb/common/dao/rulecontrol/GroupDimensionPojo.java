// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.rulecontrol;

public class GroupDimensionPojo {

    public GroupDimensionPojo() {
    }

    public GroupDimensionPojo(Long dimId, Boolean isOboDim) {
    }

    public GroupDimensionPojo(Object id, boolean isOboDim, Object dimIndex, boolean isMemberRange) {
    }

    public Long getGroupDim() {
        return null;
    }

    public boolean getOboDim() {
        return false;
    }

    public boolean getMemberRange() {
        return false;
    }

    public Long getDimIndex() {
        return null;
    }

    public void setDimIndex(Object dimIndex) {
    }

    public void setMemberRange(Object isMemberRange) {
    }
}
