// Stand-in, not the real class: only what this project calls, with plain defaults; getType gives the manage type code.
package kd.epm.eb.common.enums;

public enum ManageTypeEnum {
    CREATER("1"), MANAGER("2");

    private final String code;

    ManageTypeEnum(String code) {
        this.code = code;
    }

    public Object getType() {
        return code;
    }
}
