// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.adminmode;

public enum PlanStatusEnum {
    CANCEL, END, WAIT, EXECUTING;

    public Object getIndex() {
        return null;
    }

    public String getTitle() {
        return null;
    }
}
