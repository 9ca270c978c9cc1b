// Stand-in, not the real class: only what this project calls. The options of the member function
// dialog: option key and the field that holds its value.
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum MemberFunctionParamEnum {
    BTN_DIMGROUP("1", "dimgroup", "维度组合"), BTN_STRINGFUN("2", "stringfun", "字符串函数"), BTN_FIXSTRING("3", "fixstring", "固定字符串");

    private final String key;
    private final String memberKey;
    private final String name;

    MemberFunctionParamEnum(String key, String memberKey, String name) {
        this.key = key;
        this.memberKey = memberKey;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public String getName() {
        return name;
    }

    public static MemberFunctionParamEnum getEnumByKey(String key) {
        for (MemberFunctionParamEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
