// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {

    public RuleRangMemberPojo() {
    }

    public String getViewIdString() {
        return null;
    }

    public RuleRangMemberPojo setVariable(boolean flag) {
        return this;
    }

    public RuleRangMemberPojo setNameString(Object memberNameString) {
        return this;
    }

    public RuleRangMemberPojo setRangEnumNumberString(Object rangeString) {
        return this;
    }

    public String getRangEnumNumberString() {
        return null;
    }

    public RuleRangMemberPojo setRangEnumNameString(Object name) {
        return this;
    }

    public RuleRangMemberPojo setPropBoolean(boolean flag) {
        return this;
    }

    public RuleRangMemberPojo setViewNameString(Object viewNameString) {
        return this;
    }

    public RuleRangMemberPojo setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        return this;
    }

    public RuleRangMemberPojo setIdString(Object string) {
        return this;
    }

    public String getNumberString() {
        return null;
    }

    public String getNameString() {
        return null;
    }

    public Boolean getPropBoolean() {
        return null;
    }

    public Object getVariable() {
        return null;
    }

    public String getIdString() {
        return null;
    }

    public RuleRangMemberPojo setViewIdString(Object string) {
        return this;
    }

    public RuleRangMemberPojo setViewNumberString(Object string) {
        return this;
    }

    public String getScopeString() {
        return null;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return null;
    }

    public String getRangEnumNameString() {
        return null;
    }

    public Boolean getHasAggBoolean() {
        return null;
    }

    public RuleRangMemberPojo setHasAggBoolean(Object object) {
        return this;
    }

    public RuleRangMemberPojo setNumberString(Object memberNumberString) {
        return this;
    }

    public RuleRangMemberPojo setShowNumberString(Object memberNumberString) {
        return this;
    }

    public RuleRangMemberPojo setScopeString(Object scopeString) {
        return this;
    }
}
