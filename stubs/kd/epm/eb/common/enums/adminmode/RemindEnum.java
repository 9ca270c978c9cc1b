// Stand-in, not the real class: only what this project calls; a reminder's index n is a lead time of n hours before the
// start (1: one hour), none for a missing index.
package kd.epm.eb.common.enums.adminmode;

public class RemindEnum {

    private final long millis;

    private RemindEnum(long millis) {
        this.millis = millis;
    }

    public static RemindEnum getRemindEnumByIndex(Object string) {
        return string == null || !String.valueOf(string).trim().matches("\\d+") ? null : new RemindEnum(Long.parseLong(String.valueOf(string).trim()) * 3_600_000L);
    }

    public long getMillis() {
        return millis;
    }
}
