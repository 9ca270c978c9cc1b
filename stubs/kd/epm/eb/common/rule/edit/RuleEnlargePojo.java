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

    public RuleEnlargePojo setRuleIdLong(Long p0) {
        this.ruleIdLong = p0;
        return this;
    }

    public RuleEnlargePojo setRuleNumberString(String p0) {
        this.ruleNumberString = p0;
        return this;
    }

    public RuleEnlargePojo setMagnificationTimesBigInteger(java.math.BigInteger p0) {
        this.magnificationTimesBigInteger = p0;
        return this;
    }

    public RuleEnlargePojo setDimensionNumberStringSet(Object p0) {
        this.dimensionNumberStringSet = p0;
        return this;
    }
}
