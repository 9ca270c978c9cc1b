// Stand-in, not the real class: only what this project calls, with plain defaults; FIELD_MONEY is the money measure FMONEY.
package kd.epm.eb.common.enums;

public enum FacTabFieldDefEnum {
    FIELD_MONEY;

    public String getField() {
        return "FMONEY";
    }
}
