// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.List;

public class ExecuteRuleCasePojo {

    private List<RuleReleaseChangePojo> ruleReleaseChangePojoList;
    private Long modelIdLong;
    private Long businessModelIdLong;
    private Long selectedExecuteRuleCaseIdLong;

    public ExecuteRuleCasePojo() {
    }

    public List<RuleReleaseChangePojo> getRuleReleaseChangePojoList() {
        return ruleReleaseChangePojoList;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public Long getSelectedExecuteRuleCaseIdLong() {
        return selectedExecuteRuleCaseIdLong;
    }

    public ExecuteRuleCasePojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public ExecuteRuleCasePojo setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }

    public ExecuteRuleCasePojo setSelectedExecuteRuleCaseIdLong(Long selectedExecuteRuleCaseIdLong) {
        this.selectedExecuteRuleCaseIdLong = selectedExecuteRuleCaseIdLong;
        return this;
    }

    public ExecuteRuleCasePojo setRuleReleaseChangePojoList(List<RuleReleaseChangePojo> ruleReleaseChangePojoList) {
        this.ruleReleaseChangePojoList = (List<RuleReleaseChangePojo>) (Object) ruleReleaseChangePojoList;
        return this;
    }
}
