// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluenceModelPojo {

    private List<RuleInfluencePojo> ruleInfluencePojoList;

    public RuleInfluenceModelPojo() {
    }

    public List<RuleInfluencePojo> getRuleInfluencePojoList() {
        return ruleInfluencePojoList;
    }

    public RuleInfluenceModelPojo setRuleInfluencePojoList(List<RuleInfluencePojo> ruleInfluencePojoList) {
        this.ruleInfluencePojoList = (List<RuleInfluencePojo>) (Object) ruleInfluencePojoList;
        return this;
    }
}
