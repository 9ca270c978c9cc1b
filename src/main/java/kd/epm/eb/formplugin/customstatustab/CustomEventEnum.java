package kd.epm.eb.formplugin.customstatustab;

public enum CustomEventEnum {
    STATUS_TAB_SELECTED, STATUS_TAB_ADD_CLICK, STATUS_TAB_CLOSE_CLICK, STATUS_TAB_AFTER_OPERATION;

    public static CustomEventEnum getEnumByName(String name) {
        return null;
    }

    public Object getEventName() {
        return null;
    }
}
