// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum AdjustBillStateEnum {
    SAVE, NOPASS, SUBMIT, PASS, DISCARD;

    public Object getShortNumber() {
        return null;
    }
}
