// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.task;

public enum TaskDispatchStatusEnum {
    SAVE, DISPATCHED;

    public Object getValue() {
        return null;
    }

    public static TaskDispatchStatusEnum getEnumByValue(Object string) {
        return null;
    }
}
