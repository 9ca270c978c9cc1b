// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.ruleFunction;

import java.util.HashMap;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class RuleFunction implements IRuleFunction {

    public RuleFunction setFunctionShowStr(Object string) {
        return this;
    }

    public RuleFunction setBizRuleId(Object ruleidLong) {
        return this;
    }

    public Map<String, Object> getAllValues() {
        return null;
    }

    public FunctionRefMember genRefMemberFirst(HashMap hashMap, IModelCacheHelper modelCacheHelper, HashMap hashMap2) {
        return null;
    }

    public Object getFunctionShowStr() {
        return null;
    }

    public Object getFunctionKey() {
        return null;
    }

    public RuleFunction setFunctionKey(Object keyString) {
        return this;
    }

    public RuleFunction setAllVals(Map allValues) {
        return this;
    }

    public Object getFunctionName() {
        return null;
    }
}
