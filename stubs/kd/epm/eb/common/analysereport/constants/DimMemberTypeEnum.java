// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public enum DimMemberTypeEnum {
    PARAM, MEMBER, FUNCTION;

    public static DimMemberTypeEnum getDimMemberTypeEnumByIndex(String dimMemberTypeStr) {
        return null;
    }

    public Object getIndex() {
        return null;
    }
}
