// Stand-in, not the real class: only what this project calls; the values of a task's "isclosed" field: "0" enabled,
// "1" closed, "2" unable; getEnumByValue finds the constant of a value.
package kd.epm.eb.common.enums.task;

import kd.bos.dataentity.resource.ResManager;

public enum SubTaskStatusEnum {
    UNABLE("2"), ENABLE("0"), CLOSE("1");

    private final String value;

    SubTaskStatusEnum(String value) {
        this.value = value;
    }

    public ResManager getName() {
        return null;
    }

    public Object getValue() {
        return value;
    }

    public static SubTaskStatusEnum getEnumByValue(Object string) {
        for (SubTaskStatusEnum e : values()) {
            if (e.value.equals(String.valueOf(string))) {
                return e;
            }
        }
        return null;
    }
}
