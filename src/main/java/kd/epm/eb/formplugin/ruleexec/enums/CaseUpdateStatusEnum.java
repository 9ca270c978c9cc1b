package kd.epm.eb.formplugin.ruleexec.enums;

public enum CaseUpdateStatusEnum {
    UPDATE_ING, UPDATE_END, STAGING, NONE, UPDATE_FAIL, UPDATE_WAIT;

    public Object getName() {
        return null;
    }

    public Object getCode() {
        return null;
    }

    public static CaseUpdateStatusEnum getStatusByCode(Object string) {
        return null;
    }
}
