// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.templateperm;

public enum EntityTypeEnum {
    DEFINED_PROPERTY, ENTITY;

    public Object getCode() {
        return null;
    }

    public static EntityTypeEnum getEnumByCode(String entityType) {
        return null;
    }

    public Object getDesc() {
        return null;
    }
}
