// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

import java.util.List;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

public interface IDimension {

    default String getNumber() {
        return null;
    }

    default Object getId() {
        return null;
    }

    default <T> T getMemberModel() {
        return null;
    }

    default String getName() {
        return null;
    }

    default int getDSeq() {
        return 0;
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

    default Object getShortNumber() {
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
