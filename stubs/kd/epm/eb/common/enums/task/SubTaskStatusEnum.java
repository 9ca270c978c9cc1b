// Stand-in, not the real class: only what this project calls; the values of a task's "isclosed" field: "0" enabled,
// "1" closed, "2" unable; getEnumByValue finds the constant of a value; getName the state's name, the text of the
// operation that sets it in the project's task list (BgTaskPackageListPlugin: 禁用, 启用, 关闭).
package kd.epm.eb.common.enums.task;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum SubTaskStatusEnum {
    UNABLE("2", "禁用"), ENABLE("0", "启用"), CLOSE("1", "关闭");

    private final String value;

    private final String name;

    SubTaskStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return new MultiLangEnumBridge(name, "", "");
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
