// Stand-in, not the real class: only what this project calls; the state of a task at an organisation: UNDO (code "0") while
// one of its reports is not completed, DONE (code "1") (stand-in codes); getName gives the constant's name.
package kd.epm.eb.common.enums;

public enum TaskProcessStateEnum {
    UNDO, DONE;

    public String getCode() {
        return String.valueOf(ordinal());
    }

    public String getName() {
        return name();
    }
}
