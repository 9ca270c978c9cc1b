// Stand-in, not the real class: only what this project calls; the codes are the entity numbers of the records a right's
// organisation is (an entity member, a custom property value: the page queries them by that code); the description is the
// constant's name, as the user type's is.
package kd.epm.eb.common.templateperm;

public enum EntityTypeEnum {
    DEFINED_PROPERTY("eb_custompropertyvalue"), ENTITY("epm_entitymembertree");

    private final String code;

    EntityTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static EntityTypeEnum getEnumByCode(String entityType) {
        for (EntityTypeEnum value : values()) {
            if (value.code.equals(entityType)) {
                return value;
            }
        }
        return null;
    }

    public Object getDesc() {
        return name();
    }
}
