// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimMembActionEnum {
    ADDAGAIN, ADDCHILD, DELETE, EDIT, MOVEUP, MOVEDOWN, PASTE, CUT, ADDBROTHER;

    public static DimMembActionEnum getActionEnumByKey(String permKey) {
        return null;
    }

    public String getKey() {
        return null;
    }
}
