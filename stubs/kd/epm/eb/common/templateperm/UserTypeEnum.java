// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.templateperm;

public enum UserTypeEnum {
    USERGROUP, USER;

    public String getCode() {
        return null;
    }

    public static UserTypeEnum getUserTypeByCode(String userType) {
        return null;
    }

    public String getDesc() {
        return null;
    }
}
