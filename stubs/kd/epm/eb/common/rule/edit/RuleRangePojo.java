// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo {

    private String nameString;
    private String numberString;
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;
    private String idString;
    private List<RuleRangMemberPojo> removeRuleRangMemberPojoList;
    private Boolean necessaryBoolean;

    public RuleRangePojo() {
    }

    public RuleRangePojo setNameString(String name) {
        this.nameString = name;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public RuleRangePojo setNumberString(String dimensionNumberString) {
        this.numberString = dimensionNumberString;
        return this;
    }

    public RuleRangePojo setRuleRangMemberPojoList(List<RuleRangMemberPojo> list) {
        this.ruleRangMemberPojoList = (List<RuleRangMemberPojo>) (Object) list;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public String getIdString() {
        return idString;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return removeRuleRangMemberPojoList;
    }

    public RuleRangePojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public RuleRangePojo setRemoveRuleRangMemberPojoList(List<RuleRangMemberPojo> object) {
        this.removeRuleRangMemberPojoList = object;
        return this;
    }

    public RuleRangePojo setNecessaryBoolean(Boolean object) {
        this.necessaryBoolean = object;
        return this;
    }
    public Boolean getNecessaryBoolean() {
        return necessaryBoolean;
    }

}
