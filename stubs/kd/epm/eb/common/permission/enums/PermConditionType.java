// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.enums;

public enum PermConditionType {
    MODEL, USERCHAHNGE, DIMENSION, UESRDEL, BIZCTRLRANGE, REFLESH;

    /** The type of that name (the key a confirm's callback id carries after its prefix); null for any other key. */
    public static PermConditionType getConditionType(String callBackKey) {
        for (PermConditionType type : values()) {
            if (type.name().equals(callBackKey)) {
                return type;
            }
        }
        return null;
    }
}
