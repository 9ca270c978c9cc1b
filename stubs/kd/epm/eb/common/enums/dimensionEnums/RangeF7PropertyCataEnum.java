// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum RangeF7PropertyCataEnum {
    Var, Property, Member;

    public static RangeF7PropertyCataEnum of(String type) {
        return null;
    }

    public String getIndex() {
        return null;
    }

    public static RangeF7PropertyCataEnum ofIndex(Object string) {
        return null;
    }

}
