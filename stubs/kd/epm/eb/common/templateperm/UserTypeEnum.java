// Stand-in, not the real class: the codes are the entity numbers of users and user groups (the pickers list them); the description is the constant's name, as the template type's is.
package kd.epm.eb.common.templateperm;

public enum UserTypeEnum {
    USERGROUP("bos_usergroup"), USER("bos_user");

    private final String code;

    UserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static UserTypeEnum getUserTypeByCode(String userType) {
        for (UserTypeEnum value : values()) {
            if (value.code.equals(userType)) {
                return value;
            }
        }
        return null;
    }

    public String getDesc() {
        return name();
    }
}
