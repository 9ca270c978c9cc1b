// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleReleasePojo {

    private String typeString;
    private String paramString;
    private List<RuleReleaseRowPojo> ruleReleaseRowPojoList;
    private Long modelIdLong;
    private Long businessModelIdLong;

    public RuleReleasePojo() {
    }

    public RuleReleasePojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public RuleReleasePojo setParamString(String jsonString) {
        this.paramString = jsonString;
        return this;
    }

    public RuleReleasePojo setRuleReleaseRowPojoList(List<RuleReleaseRowPojo> ruleReleaseRowPojoList) {
        this.ruleReleaseRowPojoList = (List<RuleReleaseRowPojo>) (Object) ruleReleaseRowPojoList;
        return this;
    }

    public RuleReleasePojo setModelIdLong(Long modelLong) {
        this.modelIdLong = modelLong;
        return this;
    }

    public RuleReleasePojo setBusinessModelIdLong(Long bizctrlrangeidLong) {
        this.businessModelIdLong = bizctrlrangeidLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public String getParamString() {
        return paramString;
    }

    public List<RuleReleaseRowPojo> getRuleReleaseRowPojoList() {
        return ruleReleaseRowPojoList;
    }
}
