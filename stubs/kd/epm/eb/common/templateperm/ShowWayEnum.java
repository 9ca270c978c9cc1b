// Stand-in, not the real class: only what this project calls; the code is the position from 0 as text (stand-in value).
package kd.epm.eb.common.templateperm;

public enum ShowWayEnum {
    TEMPLATE_SHOW, USER_SHOW, ENTITY_SHOW;

    public static ShowWayEnum getShowWayEnumByCode(String showWay) {
        for (ShowWayEnum way : values()) {
            if (way.getCode().equals(showWay)) {
                return way;
            }
        }
        return null;
    }

    public Object getCode() {
        return String.valueOf(ordinal());
    }
}
