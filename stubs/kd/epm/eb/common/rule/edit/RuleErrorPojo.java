// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleErrorPojo {

    private Long bizctrlrangeIdLong;
    private String ruleNumberString;
    private List<DimensionPojo> dimensionPojoList;
    private List<MemberPojo> memberPojoList;
    private String bizctrlrangeNameString;

    public RuleErrorPojo setBizctrlrangeIdLong(Long bizctrlrangeIdLong) {
        this.bizctrlrangeIdLong = bizctrlrangeIdLong;
        return this;
    }

    public RuleErrorPojo setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
        return this;
    }

    public List<DimensionPojo> getDimensionPojoList() {
        return dimensionPojoList;
    }

    public RuleErrorPojo setDimensionPojoList(List<DimensionPojo> dimensionPojoList) {
        this.dimensionPojoList = dimensionPojoList;
        return this;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public RuleErrorPojo setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
        return this;
    }

    public Long getBizctrlrangeIdLong() {
        return bizctrlrangeIdLong;
    }

    public RuleErrorPojo setBizctrlrangeNameString(String bizctrlrangeNameString) {
        this.bizctrlrangeNameString = bizctrlrangeNameString;
        return this;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public String getBizctrlrangeNameString() {
        return bizctrlrangeNameString;
    }
}
