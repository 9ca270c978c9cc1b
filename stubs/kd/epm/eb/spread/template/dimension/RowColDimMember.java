// Stand-in, not the real class: only what this project calls, with plain defaults; the members set for a dimension of a
// partition row (a batch member or float setting), whether they float and whether new members may be added; serializable.
package kd.epm.eb.spread.template.dimension;

import java.util.List;

public class RowColDimMember implements java.io.Serializable {

    private boolean isFloat;
    private boolean quickAddNew;
    private List<IDimensionMember> members = new java.util.ArrayList<>();

    public RowColDimMember() {
    }

    public void setFloat(Object floatValue) {
        this.isFloat = Boolean.TRUE.equals(floatValue);
    }

    public void setQuickAddNew(Object quickAddNew) {
        this.quickAddNew = Boolean.TRUE.equals(quickAddNew);
    }

    public void setMembers(Object members) {
        this.members = members == null ? new java.util.ArrayList<>() : (List<IDimensionMember>) members;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setDefaultParent(DefaultDimMember defaultDimMember) {
    }

    public boolean isFloat() {
        return isFloat;
    }

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public kd.epm.eb.common.cache.impl.Member getDefaultParent() {
        return null;
    }
}
