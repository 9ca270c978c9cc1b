// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum TaskProcessStateEnum {
    UNDO, DONE;

    public String getCode() {
        return null;
    }

    public String getName() {
        return null;
    }
}
