// Stand-in, not the real class: a page dimension of a template with its members, keeping what is set.
package kd.epm.eb.spread.template.pagedim;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultPageDimensionEntry implements IPageDimensionEntry, java.io.Serializable {

    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();

    public DefaultPageDimensionEntry() {
    }

    public IDimension getDimension() {
        return dimension;
    }

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    public void setDimension(kd.epm.eb.spread.template.dimension.DefaultDimension defaultDimension) {
        this.dimension = defaultDimension;
    }

    public void addOneMember(IDimensionMember dimensionMember) {
        members.add(dimensionMember);
    }

    public void addOneMember(kd.epm.eb.spread.template.dimension.DefaultDimMember defaultDimMember) {
        members.add(defaultDimMember);
    }

    public void setMembers(ArrayList arrayList) {
        this.members = arrayList;
    }
}
