// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluencePojo {

    private RuleInfluenceTypeEnum ruleInfluenceTypeEnum;
    private List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList;

    public RuleInfluencePojo() {
    }

    public RuleInfluenceTypeEnum getRuleInfluenceTypeEnum() {
        return ruleInfluenceTypeEnum;
    }

    public List<RuleInfluenceRowPojo> getRuleInfluenceRowPojoList() {
        return ruleInfluenceRowPojoList;
    }

    public RuleInfluencePojo setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum template) {
        this.ruleInfluenceTypeEnum = template;
        return this;
    }

    public RuleInfluencePojo setRuleInfluenceRowPojoList(List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList) {
        this.ruleInfluenceRowPojoList = (List<RuleInfluenceRowPojo>) (Object) ruleInfluenceRowPojoList;
        return this;
    }
}
