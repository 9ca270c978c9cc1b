package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public enum ExecuteStatusEnum {
    SUCCESS, FAILED, PARTFAILED, CANCEL, RUNNING;

    public static ExecuteStatusEnum getEnumByIndex(String executestatus) {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getIndex() {
        return null;
    }
}
