// Stand-in, not the real class: only what this project calls; it keeps its member ranges and its filter condition; its step is the member filter;
// its check refuses a filter without ranges or a range without a dimension or members.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.List;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;

public class MemberFilter extends FunctionStepData {

    public MemberFilter() {
    }

    private final List<MemberRange> memberRanges = new java.util.ArrayList<>();
    private JudgeCondition filterCondition = new JudgeCondition();

    public List<MemberRange> getMemberRanges() {
        return memberRanges;
    }

    public kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition getFilterCondition() {
        return filterCondition;
    }

    public void check(CheckResult checkResult) {
        if (memberRanges.isEmpty()) {
            checkResult.addErrorInfo("请设置成员范围。");
        }
        for (MemberRange range : memberRanges) {
            if (range.getDimNum() == null || range.getDimNum().isEmpty()
                    || range.getMemberInfoList() == null || range.getMemberInfoList().isEmpty()) {
                checkResult.addErrorInfo("维度" + (range.getDimNum() == null ? "" : range.getDimNum()) + "的成员范围未设置。");
            }
        }
    }

    public void setFilterCondition(JudgeCondition condition) {
        this.filterCondition = condition;
    }

    public kd.epm.eb.common.analysereport.constants.FunctionStepEnum getStepType() {
        return kd.epm.eb.common.analysereport.constants.FunctionStepEnum.MEMBERFILTER;
    }
}
