// Stand-in, not the real class: only what this project calls. A rule function: its name, key,
// shown text and parameter values.
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

public interface IRuleFunction {

    String getFunctionKey();

    String getFunctionName();

    Object getValue(Object key);

    Map<String, Object> getAllValues();

    void setValue(String key, String value);

    void setFunctionShowStr(String functionShowStr);

    String getFunctionShowStr();

    default java.util.List<kd.epm.eb.common.dao.memberQuote.MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizCtrlRangeId, Long ruleId) {
        return new java.util.ArrayList<>(0);
    }

    default String genNewFunParseStr() {
        return getFunctionShowStr();
    }

    public default Object getBizRuleId() {
        return null;
    }

    public default IRuleFunction setBizRuleId(Long bizRuleId) {
        return this;
    }

    default kd.bos.dataentity.entity.DynamicObject toDynamicObj() {
        return null;
    }
}
