// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

public interface IDimensionMember extends kd.epm.eb.spread.template.IBaseEntry {

    default Long getId() {
        return null;
    }

    default String getNumber() {
        return null;
    }

    default int getScope() {
        return 0;
    }

    default String getName() {
        return null;
    }

    default String getType() {
        return null;
    }

    default java.util.List<kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry> getPropertyValueEntries() {
        return null;
    }

    default void setNumber(Object number) {
    }

    default void setScope(Object scope) {
    }

    default Object getLongNumber() {
        return null;
    }

    default void setId(Object id) {
    }

    default void setName(Object name) {
    }

    default void setLongNumber(String longNumber) {
    }
}
