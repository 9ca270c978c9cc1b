// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.List;

public class ExecuteRuleCasePojo {

    public ExecuteRuleCasePojo() {
    }

    public List<RuleReleaseChangePojo> getRuleReleaseChangePojoList() {
        return null;
    }

    public Long getModelIdLong() {
        return null;
    }

    public Long getBusinessModelIdLong() {
        return null;
    }

    public Long getSelectedExecuteRuleCaseIdLong() {
        return null;
    }

    public ExecuteRuleCasePojo setModelIdLong(Object longValue) {
        return this;
    }

    public ExecuteRuleCasePojo setBusinessModelIdLong(Object longValue) {
        return this;
    }

    public ExecuteRuleCasePojo setSelectedExecuteRuleCaseIdLong(Object longValue) {
        return this;
    }

    public ExecuteRuleCasePojo setRuleReleaseChangePojoList(List ruleReleaseChangePojoList) {
        return this;
    }
}
