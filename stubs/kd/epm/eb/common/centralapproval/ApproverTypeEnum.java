// Stand-in, not the real class: only what this project calls; the value is the position from 0 as text (stand-in value), the
// description the constant's name (no texts here).
package kd.epm.eb.common.centralapproval;

public enum ApproverTypeEnum {
    PERSON, RELATE, WORKFLOW_ROLE;

    public static ApproverTypeEnum getApproverEnumByValue(String value) {
        for (ApproverTypeEnum type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public Object getDesc() {
        return name();
    }

    public Object getValue() {
        return String.valueOf(ordinal());
    }
}
