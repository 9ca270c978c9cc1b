// Stand-in, not the real class: only what this project calls; the value is the position (stand-in value); SAVE is a plain default.
package kd.epm.eb.common.applybill;

public enum ApplyTempStatusEnum {
    PUBLISH;

    public static Object SAVE;

    public static Object getEnumByValue(String templateStatus) {
        for (ApplyTempStatusEnum status : values()) {
            if (String.valueOf(status.getValue()).equals(templateStatus)) {
                return status;
            }
        }
        return null;
    }

    public int getValue() {
        return ordinal();
    }
}
