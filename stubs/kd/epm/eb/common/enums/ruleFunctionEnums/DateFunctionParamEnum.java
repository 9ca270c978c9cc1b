// Stand-in, not the real class: only what this project calls. The options of the date function
// dialog: option key and the field that holds its value.
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum DateFunctionParamEnum {
    CurrMember("1", "period"), Date("2", "datetime"), BudgetPeriod("3", "specifiedperiod");

    private final String key;
    private final String memberKey;

    DateFunctionParamEnum(String key, String memberKey) {
        this.key = key;
        this.memberKey = memberKey;
    }

    public String getKey() {
        return key;
    }

    public String getMemberKey() {
        return memberKey;
    }
}
