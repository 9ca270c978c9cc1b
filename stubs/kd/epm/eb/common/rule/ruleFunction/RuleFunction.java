// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.ruleFunction;

import java.util.HashMap;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class RuleFunction {

    public void setFunctionShowStr(Object string) {
    }

    public void setBizRuleId(Object ruleidLong) {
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

    public void setFunctionKey(Object keyString) {
    }

    public void setAllVals(Map allValues) {
    }

    public Object getFunctionName() {
        return null;
    }
}
