// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex gives the affect-range code.
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimRelationScope {
    TEMPLATE("1"), BIZMODEL("2");

    private final String code;

    DimRelationScope(String code) {
        this.code = code;
    }

    public Object getIndex() {
        return code;
    }
}
