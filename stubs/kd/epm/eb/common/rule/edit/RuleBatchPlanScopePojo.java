// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleBatchPlanScopePojo {

    public RuleBatchPlanScopePojo() {
    }

    public void setDimensionNumberString(Object item) {
    }

    public Object getDimensionNumberString() {
        return null;
    }

    public List<MemberPojo> getMemberPojoList() {
        return null;
    }

    public void setMemberPojoList(Object memberPojoList) {
    }
}
