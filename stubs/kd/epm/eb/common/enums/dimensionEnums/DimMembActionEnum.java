// Stand-in, not the real class: only what this project calls, with plain defaults; an action's key is its name in lower
// case (the real keys are not known) and getActionEnumByKey finds the action by it.
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimMembActionEnum {
    ADDAGAIN, ADDCHILD, DELETE, EDIT, MOVEUP, MOVEDOWN, PASTE, CUT, ADDBROTHER;

    public static DimMembActionEnum getActionEnumByKey(String permKey) {
        for (DimMembActionEnum e : values()) {
            if (e.getKey().equals(permKey)) {
                return e;
            }
        }
        return null;
    }

    public String getKey() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
