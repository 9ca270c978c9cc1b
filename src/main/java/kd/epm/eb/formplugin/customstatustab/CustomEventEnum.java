package kd.epm.eb.formplugin.customstatustab;

/**
 * Events the custom status tab control sends to the plug-in, by the name the control uses.
 */
public enum CustomEventEnum {
    STATUS_TAB_SELECTED("statusTabSelected"),
    STATUS_TAB_ADD_CLICK("statusTabAddClick"),
    STATUS_TAB_CLOSE_CLICK("statusTabCloseClick"),
    STATUS_TAB_AFTER_OPERATION("statusTabAfterOperation");

    /**
     * Must equal the name the control sends, exactly and case-sensitively, or getEnumByName will
     * not find it.
     */
    private final String name;

    CustomEventEnum(String name) {
        this.name = name;
    }

    public String getEventName() {
        return name;
    }

    /** The constant with the given name, or null. */
    public static CustomEventEnum getEnumByName(String name) {
        // Linear scan over the constants. A null or unknown name matches nothing and gives null,
        // since equals on a constant's name never throws.
        for (CustomEventEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
