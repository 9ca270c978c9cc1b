// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public enum ApplyTempStatusEnum {
    PUBLISH;

    public static Object SAVE;

    public static Object getEnumByValue(String templateStatus) {
        return null;
    }

    public int getValue() {
        return 0;
    }
}
