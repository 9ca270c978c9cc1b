// Stand-in, not the real class: only what this project calls, with plain defaults; a source's index is its name (a view member's membersource).
package kd.epm.eb.common.enums.dimensionEnums;

public enum ViewMemberSourceEnum {
    INNER_REF, PRESET, OUTER_REF, ADD, COSMIC_INVISIBLE;

    public String getIndex() {
        return name();
    }
}
