// Stand-in, not the real class: only what this project calls; it keeps its list of condition rows (empty when none is set); serializable, as a function keeps its steps' data so.
package kd.epm.eb.common.analysereport.pojo.condition;

public class JudgeCondition implements java.io.Serializable {

    private java.util.List<?> conditionList = new java.util.ArrayList<>();

    public java.util.List<?> getConditionList() {
        return conditionList;
    }

    public void setConditionList(java.util.List<?> conditionList) {
        this.conditionList = conditionList;
    }
}
