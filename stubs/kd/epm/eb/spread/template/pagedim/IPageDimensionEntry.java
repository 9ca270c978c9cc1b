// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.pagedim;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IPageDimensionEntry {

    default IDimension getDimension() {
        return null;
    }

    default List<IDimensionMember> getMembers() {
        return null;
    }

    default void setDimension(DefaultDimension defaultDimension) {
    }

    default void addOneMember(IDimensionMember dimensionMember) {
    }

    default void addOneMember(DefaultDimMember defaultDimMember) {
    }

    default void setDimension(IDimension dimension) {
    }

    default void setMembers(ArrayList arrayList) {
    }
}
