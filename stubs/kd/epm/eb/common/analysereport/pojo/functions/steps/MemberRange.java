// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.List;

public class MemberRange {

    public MemberRange() {
    }

    public String getDimNum() {
        return null;
    }

    public Object getRangeType() {
        return null;
    }

    public List<MemberInfo> getMemberInfoList() {
        return null;
    }

    public Long getViewId() {
        return null;
    }

    public void setMemberInfoList(List memberInfoList) {
    }

    public void setViewId(Object longValue) {
    }

    public void setRangeType(Object intValue) {
    }

    public void setDimNum(Object string) {
    }
}
