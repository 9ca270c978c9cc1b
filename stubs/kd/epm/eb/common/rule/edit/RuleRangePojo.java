// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo {

    public RuleRangePojo() {
    }

    public RuleRangePojo setNameString(Object name) {
        return this;
    }

    public String getNumberString() {
        return null;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return null;
    }

    public RuleRangePojo setNumberString(Object dimensionNumberString) {
        return this;
    }

    public RuleRangePojo setRuleRangMemberPojoList(List list) {
        return this;
    }

    public String getNameString() {
        return null;
    }

    public String getIdString() {
        return null;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return null;
    }

    public RuleRangePojo setIdString(Object idString) {
        return this;
    }

    public RuleRangePojo setRemoveRuleRangMemberPojoList(Object object) {
        return this;
    }

    public RuleRangePojo setNecessaryBoolean(Object object) {
        return this;
    }
}
