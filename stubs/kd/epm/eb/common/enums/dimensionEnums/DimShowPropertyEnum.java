// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public class DimShowPropertyEnum {

    public static DimShowPropertyEnum getEnumBySign(Object membermodel) {
        return null;
    }

    public String[] getShowlist() {
        return null;
    }
}
