// Stand-in, not the real class: only what this project calls; the number is the constant's name (stand-in value).
package kd.epm.eb.common.enums;

public enum DimensionViewGroupEnum {
    ENTITY_VIEW_GROUP, CT_VIEW_GROUP, INTERNAL_COMPANY_VIEW_GROUP;

    public String getNumber() {
        return name();
    }
}
