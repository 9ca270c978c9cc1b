// Stand-in, not the real class: only what this project calls, with plain defaults; each constant has its index ("1", "2", "3" in order).
package kd.epm.eb.common.analysereport.constants;

public enum DimMemberTypeEnum {
    PARAM("1"), MEMBER("2"), FUNCTION("3");

    private final String index;

    DimMemberTypeEnum(String index) {
        this.index = index;
    }

    public static DimMemberTypeEnum getDimMemberTypeEnumByIndex(String dimMemberTypeStr) {
        return null;
    }

    public Object getIndex() {
        return index;
    }
}
