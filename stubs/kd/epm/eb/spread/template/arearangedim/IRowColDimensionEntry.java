// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.arearangedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IRowColDimensionEntry {

    default IDimension getDimension() {
        return null;
    }

    default List<IDimensionMember> getMembers() {
        return null;
    }

    default void setDimension(IDimension dimension) {
    }

    default void addOneMember(IDimensionMember dimensionMember) {
    }

    default String getDefaultParentNum() {
        return null;
    }

    default boolean isQuickAddNew() {
        return false;
    }

    default boolean isFloat() {
        return false;
    }

    default void setDimension(DefaultDimension dimEntity) {
    }

    default void setFloat(boolean isFloat) {
    }

    default void setQuickAddNew(Object quickAddNew) {
    }

    default void setMembers(Object members) {
    }

    default void setDefaultParentNum(Object number) {
    }
}
