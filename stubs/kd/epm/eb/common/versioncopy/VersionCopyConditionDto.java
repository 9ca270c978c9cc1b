// Stand-in, not the real class: a dimension's member conditions of a version copy scheme (kept as set).
package kd.epm.eb.common.versioncopy;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class VersionCopyConditionDto {

    private Long dimId;
    private String dimNumber;
    private Long viewId;
    private List<MemberCondition> conditions;

    public VersionCopyConditionDto() {
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Object id) {
        dimId = id == null ? null : Long.valueOf(id.toString());
    }

    /** The conditions (read from JSON: maps of number, name and range). */
    public void setConditions(Object memberConditions) {
        conditions = memberConditions == null ? null : new java.util.ArrayList<>();
        if (memberConditions != null) {
            for (Object c : (List<?>) memberConditions) {
                if (c instanceof java.util.Map) {
                    java.util.Map<?, ?> conditionMap = (java.util.Map<?, ?>) c;
                    c = new MemberCondition(null, conditionMap.get("number"), conditionMap.get("name"), null, conditionMap.get("range"));
                }
                conditions.add((MemberCondition) c);
            }
        }
    }

    public Long getViewId() {
        return viewId;
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    public void setViewId(Object value) {
        viewId = value == null ? null : Long.valueOf(value.toString());
    }

    public void setDimNumber(Object number) {
        dimNumber = number == null ? null : number.toString();
    }
}
