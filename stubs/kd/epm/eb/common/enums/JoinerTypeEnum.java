// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum JoinerTypeEnum {
    NO, UNDER_LINE, CENTER_LINE;

    public static Object getSignByIndex(String joiner) {
        return null;
    }

    public Object getIndex() {
        return null;
    }
}
