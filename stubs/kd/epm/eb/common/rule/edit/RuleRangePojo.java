// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo {

    public RuleRangePojo() {
    }

    public void setNameString(Object name) {
    }

    public String getNumberString() {
        return null;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return null;
    }

    public void setNumberString(Object dimensionNumberString) {
    }

    public void setRuleRangMemberPojoList(List list) {
    }

    public Object getNameString() {
        return null;
    }

    public String getIdString() {
        return null;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return null;
    }

    public void setIdString(Object idString) {
    }

    public void setRemoveRuleRangMemberPojoList(Object object) {
    }

    public void setNecessaryBoolean(Object object) {
    }
}
