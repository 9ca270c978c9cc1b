// Stand-in, not the real class: only what this project calls; it keeps its list of condition rows (empty when none is set).
package kd.epm.eb.common.analysereport.pojo.condition;

public class JudgeCondition {

    private java.util.List<?> conditionList = new java.util.ArrayList<>();

    public java.util.List<?> getConditionList() {
        return conditionList;
    }

    public void setConditionList(java.util.List<?> conditionList) {
        this.conditionList = conditionList;
    }
}
