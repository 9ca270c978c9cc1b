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

    public RuleErrorPojo setBizctrlrangeIdLong(Long p0) {
        this.bizctrlrangeIdLong = p0;
        return this;
    }

    public RuleErrorPojo setRuleNumberString(String p0) {
        this.ruleNumberString = p0;
        return this;
    }

    public List<DimensionPojo> getDimensionPojoList() {
        return dimensionPojoList;
    }

    public RuleErrorPojo setDimensionPojoList(List<DimensionPojo> p0) {
        this.dimensionPojoList = p0;
        return this;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public RuleErrorPojo setMemberPojoList(List<MemberPojo> p0) {
        this.memberPojoList = p0;
        return this;
    }

    public Long getBizctrlrangeIdLong() {
        return bizctrlrangeIdLong;
    }

    public RuleErrorPojo setBizctrlrangeNameString(String p0) {
        this.bizctrlrangeNameString = p0;
        return this;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public String getBizctrlrangeNameString() {
        return bizctrlrangeNameString;
    }
}
