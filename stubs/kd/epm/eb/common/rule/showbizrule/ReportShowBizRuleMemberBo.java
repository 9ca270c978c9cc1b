// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.showbizrule;

import java.util.Map;
import java.util.Set;

public class ReportShowBizRuleMemberBo {

    public Object getMemberKey() {
        return null;
    }

    public boolean isCanTraceBack() {
        return false;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return null;
    }

    public Map<String, Set<String>> getDimToMemMap() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public ReportShowBizRuleMemberBo setOriginValueObject(Object olapValue) {
        return this;
    }

    public ReportShowBizRuleMemberBo setValue(Object dataUnitValue) {
        return this;
    }

    public Long getDataSetId() {
        return null;
    }
}
