// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.ruleFunction;

public class RuleFunctionFactory {

    public static RuleFunction fromJsonString(String relationStr) {
        return null;
    }

    public static <T> T getFunction(Object functionKey, Object object, Object functionName) {
        return null;
    }

    public static RuleFunction getFunction(Object object) {
        return null;
    }
}
