// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleBatchPlanScopePojo {

    private String dimensionNumberString;
    private List<MemberPojo> memberPojoList;

    public RuleBatchPlanScopePojo() {
    }

    public RuleBatchPlanScopePojo setDimensionNumberString(String item) {
        this.dimensionNumberString = item;
        return this;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public RuleBatchPlanScopePojo setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
        return this;
    }
}
