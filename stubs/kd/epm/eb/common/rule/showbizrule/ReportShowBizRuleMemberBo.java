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

    public void setOriginValueObject(Object olapValue) {
    }

    public void setValue(Object dataUnitValue) {
    }

    public Long getDataSetId() {
        return null;
    }
}
