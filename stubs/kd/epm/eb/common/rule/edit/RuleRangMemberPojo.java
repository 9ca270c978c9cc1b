// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {

    public RuleRangMemberPojo() {
    }

    public String getViewIdString() {
        return null;
    }

    public void setVariable(boolean flag) {
    }

    public void setNameString(Object memberNameString) {
    }

    public void setRangEnumNumberString(Object rangeString) {
    }

    public Object getRangEnumNumberString() {
        return null;
    }

    public void setRangEnumNameString(Object name) {
    }

    public void setPropBoolean(boolean flag) {
    }

    public void setViewNameString(Object viewNameString) {
    }

    public void setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
    }

    public void setIdString(Object string) {
    }

    public String getNumberString() {
        return null;
    }

    public Object getNameString() {
        return null;
    }

    public Object getPropBoolean() {
        return null;
    }

    public Object getVariable() {
        return null;
    }

    public String getIdString() {
        return null;
    }

    public void setViewIdString(Object string) {
    }

    public void setViewNumberString(Object string) {
    }

    public Object getScopeString() {
        return null;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return null;
    }

    public Object getRangEnumNameString() {
        return null;
    }

    public Object getHasAggBoolean() {
        return null;
    }

    public void setHasAggBoolean(Object object) {
    }

    public void setNumberString(Object memberNumberString) {
    }

    public void setShowNumberString(Object memberNumberString) {
    }

    public void setScopeString(Object scopeString) {
    }
}
