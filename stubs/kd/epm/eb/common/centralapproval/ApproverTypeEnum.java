// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public enum ApproverTypeEnum {
    PERSON, RELATE, WORKFLOW_ROLE;

    public static ApproverTypeEnum getApproverEnumByValue(String string) {
        return null;
    }

    public Object getDesc() {
        return null;
    }

    public Object getValue() {
        return null;
    }
}
