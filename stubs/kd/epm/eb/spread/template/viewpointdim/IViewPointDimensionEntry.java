// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IViewPointDimensionEntry {

    default IDimension getDimension() {
        return null;
    }

    default IDimensionMember getMember() {
        return null;
    }

    default void setDimension(DefaultDimension defaultDimension) {
    }

    default void setMember(DefaultDimMember defaultDimMember) {
    }

    default void setDimension(IDimension dimension) {
    }

    default void setMember(IDimensionMember dimensionMember) {
    }
}
