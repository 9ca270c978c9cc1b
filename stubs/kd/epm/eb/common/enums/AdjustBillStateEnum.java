// Stand-in, not the real class: only what this project calls, with plain defaults; getShortNumber gives the bill status.
package kd.epm.eb.common.enums;

public enum AdjustBillStateEnum {
    SAVE("A"), NOPASS("D"), SUBMIT("B"), PASS("C"), DISCARD("H");

    private final String code;

    AdjustBillStateEnum(String code) {
        this.code = code;
    }

    public Object getShortNumber() {
        return code;
    }
}
