// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.List;

public class ExecuteRuleCasePojo {

    public ExecuteRuleCasePojo() {
    }

    public List<RuleReleaseChangePojo> getRuleReleaseChangePojoList() {
        return null;
    }

    public Object getModelIdLong() {
        return null;
    }

    public Object getBusinessModelIdLong() {
        return null;
    }

    public Long getSelectedExecuteRuleCaseIdLong() {
        return null;
    }

    public void setModelIdLong(Object longValue) {
    }

    public void setBusinessModelIdLong(Object longValue) {
    }

    public void setSelectedExecuteRuleCaseIdLong(Object longValue) {
    }

    public void setRuleReleaseChangePojoList(List ruleReleaseChangePojoList) {
    }
}
