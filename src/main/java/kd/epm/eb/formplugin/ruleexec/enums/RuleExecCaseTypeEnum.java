package kd.epm.eb.formplugin.ruleexec.enums;

public enum RuleExecCaseTypeEnum {
    RULE, RANGE;

    public static RuleExecCaseTypeEnum getByType(String type) {
        return null;
    }

    public Object getCode() {
        return null;
    }
}
