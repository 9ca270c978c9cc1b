// Stand-in, not the real class: only what this project calls; the values of an imported rule row, kept as set.
package kd.epm.eb.common.dao.rulecontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.epm.eb.common.cache.impl.Member;

public class RuleControlImportDataPojo {

    private String groupName;
    private List groupDimensions;
    private List accountMemberList;
    private List oboMemberRanges;
    private Object periodClassify;
    private Object controlType;
    private String coefficient;
    private Object isBeyond;
    private List orgRangeList;
    private List orgMember;
    private List curGroupMemberIds;
    private String illustrate;
    private Date effectiveDate;
    private Object invalidDate;

    public RuleControlImportDataPojo() {
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupDimensions(List groupDimensions) {
        this.groupDimensions = groupDimensions;
    }

    public CharSequence getGroupName() {
        return groupName;
    }

    public void setAccountMemberList(List accountMemberList) {
        this.accountMemberList = accountMemberList;
    }

    public void setOboMemberRanges(List oboMemberRanges) {
        this.oboMemberRanges = oboMemberRanges;
    }

    public void setPeriodClassify(Object periodClassify) {
        this.periodClassify = periodClassify;
    }

    public void setControlType(Object controlType) {
        this.controlType = controlType;
    }

    public void setCoefficient(String coefficient) {
        this.coefficient = coefficient;
    }

    public void setIsBeyond(Object isBeyond) {
        this.isBeyond = isBeyond;
    }

    public void setOrgRangeList(List orgRangeMemberList) {
        this.orgRangeList = orgRangeMemberList;
    }

    public void setOrgMember(List orgMemberDtos) {
        this.orgMember = orgMemberDtos;
    }

    public void setCurGroupMemberIds(List curGroupMemberIds) {
        this.curGroupMemberIds = curGroupMemberIds;
    }

    public void setAccountMemberList(ArrayList accountMemberList) {
        this.accountMemberList = accountMemberList;
    }

    public void setIllustrate(String illustrate) {
        this.illustrate = illustrate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setInvalidDate(Object invalidDate) {
        this.invalidDate = invalidDate;
    }

    public Object getPeriodClassify() {
        return periodClassify;
    }

    public Object getControlType() {
        return controlType;
    }

    public Object getCoefficient() {
        return coefficient;
    }

    public Object getIsBeyond() {
        return isBeyond;
    }

    public Object getIllustrate() {
        return illustrate;
    }

    public Object getEffectiveDate() {
        return effectiveDate;
    }

    public Object getInvalidDate() {
        return invalidDate;
    }

    public List<Member> getAccountMemberList() {
        return accountMemberList == null ? new ArrayList<>() : accountMemberList;
    }

    public List<Member> getOrgRangeList() {
        return orgRangeList == null ? new ArrayList<>() : orgRangeList;
    }

    public List<GroupDimensionPojo> getGroupDimensions() {
        return groupDimensions == null ? new ArrayList<>() : groupDimensions;
    }

    public List<OboMemberRangePojo> getOboMemberRanges() {
        return oboMemberRanges == null ? new ArrayList<>() : oboMemberRanges;
    }

    public List<List<Long>> getCurGroupMemberIds() {
        return curGroupMemberIds == null ? new ArrayList<>() : curGroupMemberIds;
    }

    public java.util.List<kd.epm.eb.common.central.OrgMemberDto> getOrgMember() {
        return orgMember == null ? new ArrayList<>() : orgMember;
    }
}
