// Stand-in, not the real class: only what this project calls; the values of a dispatch record's sourcetype: from a subtask "0", from its package "1";
// getEnumByValue finds the constant of a value, SUB_TASK for none.
package kd.epm.eb.common.enums.task;

public enum TaskDispatchSaveSourceEnum {
    SUB_TASK, TASK_PACKAGE;

    public String getValue() {
        return String.valueOf(ordinal());
    }

    public static TaskDispatchSaveSourceEnum getEnumByValue(Object string) {
        for (TaskDispatchSaveSourceEnum e : values()) {
            if (e.getValue().equals(String.valueOf(string))) {
                return e;
            }
        }
        return SUB_TASK;
    }
}
