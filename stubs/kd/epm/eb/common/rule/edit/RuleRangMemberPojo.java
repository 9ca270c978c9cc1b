// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {
    private Boolean leafBoolean;

    private String viewIdString;
    private boolean variable;
    private String nameString;
    private String rangEnumNumberString;
    private String rangEnumNameString;
    private Boolean propBoolean;
    private String viewNameString;
    private RuleRangMemberPojo propRuleRangMemberPojo;
    private String idString;
    private String numberString;
    private String viewNumberString;
    private String scopeString;
    private Boolean hasAggBoolean;
    private String showNumberString;

    public RuleRangMemberPojo() {
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public RuleRangMemberPojo setVariable(boolean variable) {
        this.variable = variable;
        return this;
    }

    public RuleRangMemberPojo setNameString(String memberNameString) {
        this.nameString = memberNameString;
        return this;
    }

    public RuleRangMemberPojo setRangEnumNumberString(String rangeString) {
        this.rangEnumNumberString = rangeString;
        return this;
    }

    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public RuleRangMemberPojo setRangEnumNameString(String name) {
        this.rangEnumNameString = name;
        return this;
    }

    public RuleRangMemberPojo setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
        return this;
    }

    public RuleRangMemberPojo setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
        return this;
    }

    public RuleRangMemberPojo setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
        return this;
    }

    public RuleRangMemberPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    public boolean getVariable() {
        return variable;
    }

    public String getIdString() {
        return idString;
    }

    public RuleRangMemberPojo setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
        return this;
    }

    public RuleRangMemberPojo setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
        return this;
    }

    public String getScopeString() {
        return scopeString;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public Boolean getHasAggBoolean() {
        return hasAggBoolean;
    }

    public RuleRangMemberPojo setHasAggBoolean(Boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
        return this;
    }

    public RuleRangMemberPojo setNumberString(String memberNumberString) {
        this.numberString = memberNumberString;
        return this;
    }

    public RuleRangMemberPojo setShowNumberString(String memberNumberString) {
        this.showNumberString = memberNumberString;
        return this;
    }

    public RuleRangMemberPojo setScopeString(String scopeString) {
        this.scopeString = scopeString;
        return this;
    }
    public String getViewNameString() {
        return viewNameString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public String getShowNumberString() {
        return showNumberString;
    }

    public RuleRangMemberPojo setLeafBoolean(Boolean leafBoolean) {
        this.leafBoolean = leafBoolean;
        return this;
    }
}
