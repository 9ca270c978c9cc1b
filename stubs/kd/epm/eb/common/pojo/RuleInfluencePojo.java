// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluencePojo {

    public RuleInfluencePojo() {
    }

    public Object getRuleInfluenceTypeEnum() {
        return null;
    }

    public List<RuleInfluenceRowPojo> getRuleInfluenceRowPojoList() {
        return null;
    }

    public void setRuleInfluenceTypeEnum(Object template) {
    }

    public void setRuleInfluenceRowPojoList(List ruleInfluenceRowPojoList) {
    }
}
