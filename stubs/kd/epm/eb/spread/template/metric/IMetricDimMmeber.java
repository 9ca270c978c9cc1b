// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.metric;

public interface IMetricDimMmeber extends kd.epm.eb.spread.template.dimension.IDimensionMember {

    default String getNumber() {
        return null;
    }

    default Long getId() {
        return null;
    }

    default void setShowNumber(Object showNumber) {
    }

    default void setName(Object name) {
    }

    default void setNumber(Object dimMemberNumber) {
    }

    default void setDecimalnum(Object decimalnum) {
    }

    default void setSign(Object sign) {
    }

    default String getDimnumber() {
        return null;
    }

    default String getName() {
        return null;
    }

    default int getScope() {
        return 0;
    }

    default String getUse() {
        return null;
    }

    default void setId(Object value) {
    }

    default void setScope(int value) {
    }

    default void setUse(String use) {
    }
}
