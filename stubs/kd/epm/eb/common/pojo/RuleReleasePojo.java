// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleReleasePojo {

    public RuleReleasePojo() {
    }

    public void setTypeString(String string) {
    }

    public void setParamString(Object jsonString) {
    }

    public void setRuleReleaseRowPojoList(List ruleReleaseRowPojoList) {
    }

    public void setModelIdLong(Object modelLong) {
    }

    public void setBusinessModelIdLong(Object bizctrlrangeidLong) {
    }

    public Object getTypeString() {
        return null;
    }

    public Object getModelIdLong() {
        return null;
    }

    public Object getBusinessModelIdLong() {
        return null;
    }

    public Object getParamString() {
        return null;
    }

    public List<RuleReleaseRowPojo> getRuleReleaseRowPojoList() {
        return null;
    }
}
