// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

import java.util.List;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

public interface IDimension extends kd.epm.eb.spread.template.IBaseEntry {

    default String getNumber() {
        return null;
    }

    default Long getId() {
        return null;
    }

    default String getMemberModel() {
        return null;
    }

    default String getName() {
        return null;
    }

    default Integer getDSeq() {
        return null;
    }

    default void setNumber(Object number) {
    }

    default void setMemberModel(Object memberModel) {
    }

    default void setFieldMapped(Object fieldMapped) {
    }

    default List<PropertyEntry> getPropertyEntries() {
        return null;
    }

    default String getShortNumber() {
        return null;
    }

    default void setId(Object value) {
    }

    default void setShortNumber(Object string) {
    }

    default void setName(Object string) {
    }

    default void setDSeq(Object value) {
    }
}
