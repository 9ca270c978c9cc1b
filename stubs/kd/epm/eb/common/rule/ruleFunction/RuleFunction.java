// Stand-in, not the real class: only what this project calls; a plain data holder.
package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class RuleFunction implements IRuleFunction, Serializable {

    private static final long serialVersionUID = 1L;

    private String functionName;
    private String functionKey;
    private String functionShowStr;
    private Long bizRuleId;
    private Map<String, Object> allValues = new LinkedHashMap<>(16);

    public RuleFunction() {
    }

    public RuleFunction(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    public RuleFunction setFunctionKey(String keyString) {
        this.functionKey = keyString;
        return this;
    }

    @Override
    public String getFunctionShowStr() {
        return functionShowStr;
    }

    @Override
    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    public Long getBizRuleId() {
        return bizRuleId;
    }

    public RuleFunction setBizRuleId(Long ruleidLong) {
        this.bizRuleId = ruleidLong;
        return this;
    }

    @Override
    public Map<String, Object> getAllValues() {
        return allValues;
    }

    public Map<String, Object> getAllVals() {
        return allValues;
    }

    public RuleFunction setAllVals(Map<String, Object> allValues) {
        this.allValues = allValues == null ? new LinkedHashMap<>(16) : allValues;
        return this;
    }

    @Override
    public Object getValue(Object key) {
        return allValues.get(key);
    }

    @Override
    public void setValue(String key, String value) {
        allValues.put(key, value);
    }

    public FunctionRefMember genRefMemberFirst(HashMap hashMap, IModelCacheHelper modelCacheHelper, HashMap hashMap2) {
        return null;
    }
}
