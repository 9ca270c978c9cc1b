// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.enums;

public enum PermConditionType {
    MODEL, USERCHAHNGE, DIMENSION, UESRDEL, BIZCTRLRANGE, REFLESH;

    public static PermConditionType getConditionType(String callBackKey) {
        return null;
    }
}
