// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum ShowTypeEnum {
    NAME, NUMBER, NUMNAME, ALL;

    public String getValue() {
        return null;
    }

    public static ShowTypeEnum getShowTypeByValue(String string) {
        return null;
    }

    public String getName() {
        return null;
    }
}
