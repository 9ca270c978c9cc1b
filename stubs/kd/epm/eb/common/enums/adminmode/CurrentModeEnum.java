// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex gives the model's mode code
// (epm_model.currentmode: admin "1"; normal's combo item "0", kept blank as " ", the empty mode); the desc is the name.
package kd.epm.eb.common.enums.adminmode;

public enum CurrentModeEnum {
    NORMAL("0"), ADMIN("1"), EMPTYMODE(" ");

    private final String code;

    CurrentModeEnum(String code) {
        this.code = code;
    }

    public Object getIndex() {
        return code;
    }

    public String getDesc() {
        return name();
    }
}
