// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum DimensionViewGroupEnum {
    ENTITY_VIEW_GROUP, CT_VIEW_GROUP, INTERNAL_COMPANY_VIEW_GROUP;

    public String getNumber() {
        return null;
    }
}
