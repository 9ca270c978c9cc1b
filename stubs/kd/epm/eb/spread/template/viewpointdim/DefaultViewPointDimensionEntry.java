// Stand-in, not the real class: a viewpoint dimension of a template with its member, keeping what is set.
package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry, java.io.Serializable {

    private IDimension dimension;
    private IDimensionMember member;

    public DefaultViewPointDimensionEntry() {
    }

    public IDimension getDimension() {
        return dimension;
    }

    public IDimensionMember getMember() {
        return member;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    public void setDimension(kd.epm.eb.spread.template.dimension.DefaultDimension defaultDimension) {
        this.dimension = defaultDimension;
    }

    public void setMember(IDimensionMember dimensionMember) {
        this.member = dimensionMember;
    }

    public void setMember(kd.epm.eb.spread.template.dimension.DefaultDimMember defaultDimMember) {
        this.member = defaultDimMember;
    }
}
