// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.adminmode;

public enum CurrentModeEnum {
    NORMAL, ADMIN, EMPTYMODE;

    public Object getIndex() {
        return null;
    }

    public String getDesc() {
        return null;
    }
}
