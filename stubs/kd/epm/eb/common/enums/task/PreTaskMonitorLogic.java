// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.task;

public class PreTaskMonitorLogic {

    public Object getValue() {
        return null;
    }

    public static PreTaskMonitorLogic getEnumByValue(Object string) {
        return null;
    }
}
