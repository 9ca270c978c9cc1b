// Stand-in, not the real class: only what this project calls; the values of a dispatch record's taskstatus: saved "0", dispatched "1";
// getEnumByValue finds the constant of a value, SAVE for none.
package kd.epm.eb.common.enums.task;

public enum TaskDispatchStatusEnum {
    SAVE, DISPATCHED;

    public Object getValue() {
        return String.valueOf(ordinal());
    }

    public static TaskDispatchStatusEnum getEnumByValue(Object string) {
        for (TaskDispatchStatusEnum e : values()) {
            if (e.getValue().equals(String.valueOf(string))) {
                return e;
            }
        }
        return SAVE;
    }
}
