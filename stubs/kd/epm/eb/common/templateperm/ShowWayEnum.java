// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.templateperm;

public enum ShowWayEnum {
    TEMPLATE_SHOW, USER_SHOW, ENTITY_SHOW;

    public static ShowWayEnum getShowWayEnumByCode(String showWay) {
        return null;
    }

    public Object getCode() {
        return null;
    }
}
