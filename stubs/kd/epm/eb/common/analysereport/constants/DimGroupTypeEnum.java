// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public enum DimGroupTypeEnum {
    NUMBER, FORMULA;

    public static DimGroupTypeEnum getDimGroupEnumByIndex(String dimGroupType) {
        return null;
    }

    public String getIndex() {
        return null;
    }

    public String getName() {
        return null;
    }
}
