// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public class MemberFunctionPermEnum {

    public static MemberFunctionPermEnum getMemberPermEnum(String actionKey) {
        return null;
    }

    public String getFunctionKey() {
        return null;
    }

    public Object getFunctionName() {
        return null;
    }
}
