package kd.epm.eb.formplugin.customstatustab;

/**
 * Methods of the custom status tab control the plug-in calls, by the name the control uses; the control reports the same name back after the operation.
 */
public enum FrontMethodEnum {
    INIT_STATUS_TABS("initStatusTabs"),
    RELOAD_STATUS_TABS("reloadStatusTabs"),
    FOCUS_STATUS_TAB("focusStatusTab"),
    ADD_STATUS_TABS("addStatusTabs"),
    DEL_STATUS_TABS("delStatusTabs"),
    UPDATE_STATUS_TABS("updateStatusTabs");

    /**
     * The exact string the control expects and echoes back after the operation, so renaming it
     * breaks both directions.
     */
    private final String name;

    FrontMethodEnum(String name) {
        this.name = name;
    }

    public String getMethodName() {
        return name;
    }

    /** The constant with the given name, or null. */
    public static FrontMethodEnum getEnumByName(String name) {
        // Case-sensitive linear scan; null or an unknown name gives null, and a switch on that
        // null result throws.
        for (FrontMethodEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
