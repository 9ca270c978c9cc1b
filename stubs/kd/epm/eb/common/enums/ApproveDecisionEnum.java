// Stand-in, not the real class: the index of a decision is its position ("0" approve, ...).
package kd.epm.eb.common.enums;

public enum ApproveDecisionEnum {
    APPROVE, REJECT_REPORT, REJECT_TASK, REJECT_LOCAL;

    public static ApproveDecisionEnum getDecisionByIndex(String index) {
        for (ApproveDecisionEnum value : values()) {
            if (value.getIndex().equals(index)) {
                return value;
            }
        }
        return null;
    }

    public String getIndex() {
        return String.valueOf(ordinal());
    }
}
