// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.condition;

public class JudgeCondition {

    public java.util.List<?> getConditionList() {
        return null;
    }
}
