// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleBatchPlanScopePojo {

    public RuleBatchPlanScopePojo() {
    }

    public RuleBatchPlanScopePojo setDimensionNumberString(Object item) {
        return this;
    }

    public String getDimensionNumberString() {
        return null;
    }

    public List<MemberPojo> getMemberPojoList() {
        return null;
    }

    public RuleBatchPlanScopePojo setMemberPojoList(Object memberPojoList) {
        return this;
    }
}
