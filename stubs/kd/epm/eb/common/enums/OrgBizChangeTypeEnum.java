// Stand-in, not the real class: only what this project calls; the value is the constant's name (stand-in value).
package kd.epm.eb.common.enums;

public enum OrgBizChangeTypeEnum {
    initNewlyAdded;

    public String getValue() {
        return name();
    }
}
