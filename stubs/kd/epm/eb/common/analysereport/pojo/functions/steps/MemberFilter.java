// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.List;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;

public class MemberFilter extends FunctionStepData {

    public MemberFilter() {
    }

    public List<MemberRange> getMemberRanges() {
        return null;
    }

    public kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition getFilterCondition() {
        return null;
    }

    public void check(CheckResult checkResult) {
    }

    public void setFilterCondition(JudgeCondition condition) {
    }
}
