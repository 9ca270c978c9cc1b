// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum MemberSourceEnum {
    ADD, PRESET, ANALYZE_VIEW, COSMIC_INVISIBLE, SYSTEM_IMPORT, ENTITY_ADD;

    public String getIndex() {
        return null;
    }
}
