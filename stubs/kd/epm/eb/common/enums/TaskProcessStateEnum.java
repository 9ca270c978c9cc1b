// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum TaskProcessStateEnum {
    UNDO, DONE;

    public Object getCode() {
        return null;
    }

    public Object getName() {
        return null;
    }
}
