// Stand-in, not the real class: only what this project calls, with plain defaults (no operation keys: empty arrays).
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimOperationEnum {
    ALL;

    public static String[] getOperateKeys(long value, String entityNumber) {
        return new String[0];
    }

    public String[] getOperateKeys() {
        return new String[0];
    }
}
