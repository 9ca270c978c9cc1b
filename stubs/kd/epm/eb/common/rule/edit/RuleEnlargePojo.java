// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.Set;
import java.math.BigInteger;

public class RuleEnlargePojo {
    private Long ruleIdLong;

    private java.math.BigInteger magnificationTimesBigInteger;
    private String ruleNumberString;
    private Object dimensionNumberStringSet;

    public java.math.BigInteger getMagnificationTimesBigInteger() {
        return magnificationTimesBigInteger;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public Object getDimensionNumberStringSet() {
        return dimensionNumberStringSet;
    }

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public RuleEnlargePojo setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
        return this;
    }

    public RuleEnlargePojo setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
        return this;
    }

    public RuleEnlargePojo setMagnificationTimesBigInteger(java.math.BigInteger magnificationTimesBigInteger) {
        this.magnificationTimesBigInteger = magnificationTimesBigInteger;
        return this;
    }

    public RuleEnlargePojo setDimensionNumberStringSet(Object dimensionNumberStringSet) {
        this.dimensionNumberStringSet = dimensionNumberStringSet;
        return this;
    }
}
