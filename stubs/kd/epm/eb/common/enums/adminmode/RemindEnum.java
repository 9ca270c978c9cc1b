// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.adminmode;

public class RemindEnum {

    public static RemindEnum getRemindEnumByIndex(Object string) {
        return null;
    }

    public long getMillis() {
        return 0L;
    }
}
