// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum MemberFunctionParamEnum {
    BTN_DIMGROUP, BTN_STRINGFUN, BTN_FIXSTRING;

    public Object getKey() {
        return null;
    }

    public Object getMemberKey() {
        return null;
    }

    public static MemberFunctionParamEnum getEnumByKey(String singleSelectMemFun) {
        return null;
    }

    public Object getName() {
        return null;
    }
}
