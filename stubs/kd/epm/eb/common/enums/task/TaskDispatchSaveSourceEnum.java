// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.task;

public enum TaskDispatchSaveSourceEnum {
    SUB_TASK, TASK_PACKAGE;

    public String getValue() {
        return null;
    }

    public static TaskDispatchSaveSourceEnum getEnumByValue(Object string) {
        return null;
    }
}
