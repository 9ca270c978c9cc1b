package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * Kind of a rule case (field "type"): "1" chosen rules, "2" built from a member range.
 */
public enum RuleExecCaseTypeEnum {
    RULE("1"), RANGE("2");

    private final String code;

    RuleExecCaseTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Returns null for an unknown or null type, so callers must handle null.
     */
    public static RuleExecCaseTypeEnum getByType(String type) {
        for (RuleExecCaseTypeEnum value : values()) {
            if (value.code.equals(type)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
