// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleReleasePojo {

    public RuleReleasePojo() {
    }

    public RuleReleasePojo setTypeString(String string) {
        return this;
    }

    public RuleReleasePojo setParamString(Object jsonString) {
        return this;
    }

    public RuleReleasePojo setRuleReleaseRowPojoList(List ruleReleaseRowPojoList) {
        return this;
    }

    public RuleReleasePojo setModelIdLong(Object modelLong) {
        return this;
    }

    public RuleReleasePojo setBusinessModelIdLong(Object bizctrlrangeidLong) {
        return this;
    }

    public String getTypeString() {
        return null;
    }

    public Long getModelIdLong() {
        return null;
    }

    public Long getBusinessModelIdLong() {
        return null;
    }

    public String getParamString() {
        return null;
    }

    public List<RuleReleaseRowPojo> getRuleReleaseRowPojoList() {
        return null;
    }
}
