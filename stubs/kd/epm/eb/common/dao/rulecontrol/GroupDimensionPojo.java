// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.rulecontrol;

public class GroupDimensionPojo {

    public GroupDimensionPojo() {
    }

    public GroupDimensionPojo(Long dimId, Boolean isOboDim) {
    }

    public GroupDimensionPojo(Object id, boolean flag, Object object, boolean flag2) {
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

    public void setDimIndex(Object object) {
    }

    public void setMemberRange(Object booleanValue) {
    }
}
