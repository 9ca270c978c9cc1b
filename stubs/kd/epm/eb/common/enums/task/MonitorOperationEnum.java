// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.task;

public class MonitorOperationEnum {

    public static MonitorOperationEnum getEnumByValue(Object string) {
        return null;
    }
}
