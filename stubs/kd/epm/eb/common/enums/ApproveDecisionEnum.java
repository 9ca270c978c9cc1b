// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum ApproveDecisionEnum {
    APPROVE, REJECT_REPORT, REJECT_TASK, REJECT_LOCAL;

    public static ApproveDecisionEnum getDecisionByIndex(String string) {
        return null;
    }

    public String getIndex() {
        return null;
    }
}
