// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

public interface IDimensionMember {

    default Object getId() {
        return null;
    }

    default String getNumber() {
        return null;
    }

    default int getScope() {
        return 0;
    }

    default Object getName() {
        return null;
    }

    default Object getType() {
        return null;
    }

    default Object getPropertyValueEntries() {
        return null;
    }

    default void setNumber(Object number) {
    }

    default void setScope(Object scope) {
    }

    default Object getLongNumber() {
        return null;
    }

    default void setId(Object longValue) {
    }

    default void setName(Object string) {
    }

    default void setLongNumber(String string) {
    }
}
