// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.task;

public class PreTaskMonitorLogic {

    // The logic of a task's pretasklogic field: the value it is looked up by (null when the task has none yet).
    private final Object value;

    private PreTaskMonitorLogic(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public static PreTaskMonitorLogic getEnumByValue(Object string) {
        return new PreTaskMonitorLogic(string);
    }
}
