// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.sonmodel;

public enum MainSubTransportRangeEnum {
    DIMENSION_AND_MEMBER, EXAMINE_TAB, TEMPLATE_TAB, BIZRULE_TAB;

    public static MainSubTransportRangeEnum getEnumByCode(String s) {
        return null;
    }

    public MainSubModelEnum getMainSubModelEnum() {
        return null;
    }

    public String getCode() {
        return null;
    }
}
