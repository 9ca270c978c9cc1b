// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

import java.util.List;

public class RowColDimMember {

    public RowColDimMember() {
    }

    public void setFloat(Object floatValue) {
    }

    public void setQuickAddNew(Object quickAddNew) {
    }

    public void setMembers(Object object) {
    }

    public boolean isQuickAddNew() {
        return false;
    }

    public void setDefaultParent(DefaultDimMember defaultDimMember) {
    }

    public boolean isFloat() {
        return false;
    }

    public List<IDimensionMember> getMembers() {
        return null;
    }

    public kd.epm.eb.common.cache.impl.Member getDefaultParent() {
        return null;
    }
}
