// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum OrgBizChangeTypeEnum {
    initNewlyAdded;

    public String getValue() {
        return null;
    }
}
