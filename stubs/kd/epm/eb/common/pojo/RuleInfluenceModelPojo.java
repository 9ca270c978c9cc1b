// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluenceModelPojo {

    public RuleInfluenceModelPojo() {
    }

    public List<RuleInfluencePojo> getRuleInfluencePojoList() {
        return null;
    }

    public RuleInfluenceModelPojo setRuleInfluencePojoList(List ruleInfluencePojoList) {
        return this;
    }
}
