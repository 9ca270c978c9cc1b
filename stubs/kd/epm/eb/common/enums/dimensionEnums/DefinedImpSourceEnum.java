// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum DefinedImpSourceEnum {
    country, assistant;

    public String getEntityNum() {
        return null;
    }

    public String getEntitytNum() {
        return null;
    }

    public static boolean isOrgFilter(Object entitytNum) {
        return false;
    }

    public static DefinedImpSourceEnum getDefinedSourceEnum(String sourceIndex) {
        return null;
    }

    public Object getGroupEntityNum() {
        return null;
    }
}
