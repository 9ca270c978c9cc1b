// Stand-in, not the real class: only what this project calls; it keeps its dimension, range type, view and members.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.List;

public class MemberRange implements java.io.Serializable {

    private String dimNum;
    private Object rangeType;
    private List<MemberInfo> memberInfoList;
    private Long viewId;

    public MemberRange() {
    }

    public String getDimNum() {
        return dimNum;
    }

    public Object getRangeType() {
        return rangeType;
    }

    public List<MemberInfo> getMemberInfoList() {
        return memberInfoList;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setMemberInfoList(List memberInfoList) {
        this.memberInfoList = memberInfoList;
    }

    public void setViewId(Object longValue) {
        this.viewId = (Long) longValue;
    }

    public void setRangeType(Object intValue) {
        this.rangeType = intValue;
    }

    public void setDimNum(Object string) {
        this.dimNum = (String) string;
    }
}
