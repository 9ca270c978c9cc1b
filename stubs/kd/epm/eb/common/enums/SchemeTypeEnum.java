// Stand-in, not the real class: only what this project calls, with plain defaults; getValue gives the scheme type code (copy "0"; "1" the data-effective
// type, whose org view and dates are checked).
package kd.epm.eb.common.enums;

public enum SchemeTypeEnum {
    COPY_SCHEME("0"), DATA_VALIDATION("1");

    private final String code;

    SchemeTypeEnum(String code) {
        this.code = code;
    }

    public Object getValue() {
        return code;
    }
}
