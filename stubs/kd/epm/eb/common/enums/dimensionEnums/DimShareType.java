// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimShareType {
    BUDGETDIM, BASEDATA;

    public Object getIndex() {
        return null;
    }
}
