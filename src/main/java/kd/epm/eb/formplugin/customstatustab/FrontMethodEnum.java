package kd.epm.eb.formplugin.customstatustab;

public enum FrontMethodEnum {
    INIT_STATUS_TABS, RELOAD_STATUS_TABS, FOCUS_STATUS_TAB, ADD_STATUS_TABS, DEL_STATUS_TABS, UPDATE_STATUS_TABS;

    public static FrontMethodEnum getEnumByName(String operation) {
        return null;
    }

    public Object getMethodName() {
        return null;
    }
}
