// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

public interface IRuleFunction {

    default String getFunctionKey() {
        return null;
    }

    default String getFunctionName() {
        return null;
    }

    default Object getValue(Object key) {
        return null;
    }

    default Map<String, Object> getAllValues() {
        return null;
    }

    default void setValue(String string, String value) {
    }

    default void setFunctionShowStr(String string) {
    }

    default Object getFunctionShowStr() {
        return null;
    }
}
