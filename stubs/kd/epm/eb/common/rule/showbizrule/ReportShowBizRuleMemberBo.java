// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.showbizrule;

import java.util.Map;
import java.util.Set;

public class ReportShowBizRuleMemberBo {

    private String memberKey;
    private boolean canTraceBack;
    private Map<String, String> dimNumberToMemberNumber;
    private Map<String, Set<String>> dimToMemMap;
    private Object value;
    private Object originValueObject;
    private Long dataSetId;

    public String getMemberKey() {
        return memberKey;
    }

    public boolean isCanTraceBack() {
        return canTraceBack;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public Map<String, Set<String>> getDimToMemMap() {
        return dimToMemMap;
    }

    public Object getValue() {
        return value;
    }

    public ReportShowBizRuleMemberBo setOriginValueObject(Object olapValue) {
        this.originValueObject = olapValue;
        return this;
    }

    public ReportShowBizRuleMemberBo setValue(Object dataUnitValue) {
        this.value = dataUnitValue;
        return this;
    }

    public Long getDataSetId() {
        return dataSetId;
    }
    public Object getOriginValueObject() {
        return originValueObject;
    }

}
