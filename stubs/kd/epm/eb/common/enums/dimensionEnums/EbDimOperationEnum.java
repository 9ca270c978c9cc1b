// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum EbDimOperationEnum {
    ALL;

    public static String[] getOperateKeys(String entityNumber) {
        return null;
    }

    public String[] getOperateKeys() {
        return null;
    }
}
