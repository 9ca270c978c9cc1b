// Stand-in, not the real class: a dimension of a row or column partition with its members, keeping what is set (view,
// float and quick-add flags, default parent).
package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultRowColDimensionEntry implements IRowColDimensionEntry, java.io.Serializable {

    private IDimension dimension;

    private List<IDimensionMember> members = new ArrayList<>();

    private String viewId;

    private Object viewNumber;

    private boolean isFloat;

    private boolean quickAddNew;

    private String defaultParentNum;

    public DefaultRowColDimensionEntry() {
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public Object getViewNumber() {
        return viewNumber;
    }

    public void setDimension(DefaultDimension dimEntity) {
        this.dimension = dimEntity;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    public void setMembers(List members) {
        this.members = members;
    }

    @Override
    public void setMembers(Object members) {
        this.members = (List<IDimensionMember>) members;
    }

    public void setViewNumber(Object viewNumber) {
        this.viewNumber = viewNumber;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    @Override
    public void addOneMember(IDimensionMember dimensionMember) {
        members.add(dimensionMember);
    }

    @Override
    public String getDefaultParentNum() {
        return defaultParentNum;
    }

    @Override
    public void setDefaultParentNum(Object number) {
        this.defaultParentNum = number == null ? null : String.valueOf(number);
    }

    @Override
    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    @Override
    public void setQuickAddNew(Object quickAddNew) {
        this.quickAddNew = Boolean.parseBoolean(String.valueOf(quickAddNew));
    }

    @Override
    public boolean isFloat() {
        return isFloat;
    }

    @Override
    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }
}
