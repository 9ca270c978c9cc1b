// Stand-in, not the real class: only what this project calls; getIndex gives the position as text (the real codes are not known).
package kd.epm.eb.common.enums.dimensionEnums;

public enum MemberSourceEnum {
    ADD, PRESET, ANALYZE_VIEW, COSMIC_INVISIBLE, SYSTEM_IMPORT, ENTITY_ADD;

    public String getIndex() {
        return String.valueOf(ordinal());
    }
}
