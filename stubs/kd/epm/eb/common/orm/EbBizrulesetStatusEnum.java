// Stand-in, not the real class: only what this project calls, with plain defaults; getDbStatusString gives the stored status.
package kd.epm.eb.common.orm;

public enum EbBizrulesetStatusEnum {
    ENABLE("1"), NOT_ENABLE("0");

    private final String code;

    EbBizrulesetStatusEnum(String code) {
        this.code = code;
    }

    public String getDbStatusString() {
        return code;
    }
}
