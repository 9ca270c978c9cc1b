// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimOperationEnum {
    ALL;

    public static String[] getOperateKeys(long value, String entityNumber) {
        return null;
    }

    public String[] getOperateKeys() {
        return null;
    }
}
