// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.task;

import kd.bos.dataentity.resource.ResManager;

public enum SubTaskStatusEnum {
    UNABLE, ENABLE, CLOSE;

    public ResManager getName() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public static SubTaskStatusEnum getEnumByValue(Object string) {
        return null;
    }
}
