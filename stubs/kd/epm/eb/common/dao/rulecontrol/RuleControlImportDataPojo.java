// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.rulecontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.epm.eb.common.cache.impl.Member;

public class RuleControlImportDataPojo {

    public RuleControlImportDataPojo() {
    }

    public void setGroupName(String groupName) {
    }

    public void setGroupDimensions(List groupDimensions) {
    }

    public CharSequence getGroupName() {
        return null;
    }

    public void setAccountMemberList(List accountMemberList) {
    }

    public void setOboMemberRanges(List oboMemberRanges) {
    }

    public void setPeriodClassify(Object object) {
    }

    public void setControlType(Object object) {
    }

    public void setCoefficient(String coefficient) {
    }

    public void setIsBeyond(Object object) {
    }

    public void setOrgRangeList(List orgRangeMemberList) {
    }

    public void setOrgMember(List orgMemberDtos) {
    }

    public void setCurGroupMemberIds(List curGroupMemberIds) {
    }

    public void setAccountMemberList(ArrayList arrayList) {
    }

    public void setIllustrate(String illustrate) {
    }

    public void setEffectiveDate(Date effectiveDate) {
    }

    public void setInvalidDate(Object object) {
    }

    public Object getPeriodClassify() {
        return null;
    }

    public Object getControlType() {
        return null;
    }

    public Object getCoefficient() {
        return null;
    }

    public Object getIsBeyond() {
        return null;
    }

    public Object getIllustrate() {
        return null;
    }

    public Object getEffectiveDate() {
        return null;
    }

    public Object getInvalidDate() {
        return null;
    }

    public List<Member> getAccountMemberList() {
        return null;
    }

    public List<Member> getOrgRangeList() {
        return null;
    }

    public List<GroupDimensionPojo> getGroupDimensions() {
        return null;
    }

    public List<OboMemberRangePojo> getOboMemberRanges() {
        return null;
    }

    public List<List<Long>> getCurGroupMemberIds() {
        return null;
    }

    public java.util.List<kd.epm.eb.common.central.OrgMemberDto> getOrgMember() {
        return null;
    }
}
