// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum RuleFunctionTypeEnum {
    Finance, All, Relation, String;

    public Object getName() {
        return null;
    }

    public java.lang.String getKey() {
        return null;
    }

    public static RuleFunctionTypeEnum getEnumByKey(java.lang.String funKey) {
        return null;
    }

    public static class String {
    }

    public static class All {
    }
}
