// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimRelationScope {
    TEMPLATE, BIZMODEL;

    public Object getIndex() {
        return null;
    }
}
