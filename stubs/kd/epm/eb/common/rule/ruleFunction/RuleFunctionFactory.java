// Stand-in, not the real class: only what this project calls. Makes rule functions from a name or
// from their stored JSON ({"functionName", "functionKey", "functionShowStr", "allValues"}).
package kd.epm.eb.common.rule.ruleFunction;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Map;

public class RuleFunctionFactory {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static RuleFunction fromJsonString(String relationStr) {
        try {
            Map<String, Object> map = MAPPER.readValue(relationStr, new TypeReference<Map<String, Object>>() { });
            RuleFunction ruleFunction = new RuleFunction((String) map.get("functionName"));
            ruleFunction.setFunctionKey((String) map.get("functionKey"));
            ruleFunction.setFunctionShowStr((String) map.get("functionShowStr"));
            ruleFunction.setAllVals((Map<String, Object>) map.get("allValues"));
            return ruleFunction;
        } catch (Exception e) {
            throw new IllegalArgumentException("not a rule function: " + relationStr, e);
        }
    }

    /** A function of the given name, with its key and stored parameter values (JSON). */
    public static RuleFunction getFunction(String functionKey, String functionInfoStr, String functionName) {
        RuleFunction ruleFunction = new RuleFunction(functionName);
        ruleFunction.setFunctionKey(functionKey);
        if (functionInfoStr != null && !functionInfoStr.isEmpty()) {
            try {
                ruleFunction.setAllVals(MAPPER.readValue(functionInfoStr, new TypeReference<Map<String, Object>>() { }));
            } catch (Exception e) {
                throw new IllegalArgumentException("bad function values: " + functionInfoStr, e);
            }
        }
        return ruleFunction;
    }

    public static RuleFunction getFunction(String functionName) {
        return new RuleFunction(functionName);
    }
}
