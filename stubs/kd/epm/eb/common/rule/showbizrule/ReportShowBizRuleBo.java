// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.showbizrule;

import java.util.List;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class ReportShowBizRuleBo {

    public Long getId() {
        return null;
    }

    public ReportShowBizRuleBo getBeforeReportShowBizRuleBo() {
        return null;
    }

    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return null;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public ReportShowBizRuleBo setBeforeRightMemberKey(String ruleMembKey) {
        return this;
    }

    public ReportShowBizRuleBo setBeforeReportShowBizRuleBo(ReportShowBizRuleBo currentReportShowBizRuleBo) {
        return this;
    }

    public Object getBeforeRightMemberKey() {
        return null;
    }

    public ReportShowBizRuleBo setBusModelByDataSet(Long busModelByDataSet) {
        return this;
    }

    public Object getName() {
        return null;
    }

    public String getFormulaString() {
        return null;
    }

    public List<RuleFunction> getFunction() {
        return null;
    }

    public Object getBusModelByDataSet() {
        return null;
    }

    public Object getLeftMemberCollect() {
        return null;
    }

    public Object getLeftDataSetId() {
        return null;
    }

    public Object getViewMap() {
        return null;
    }

    public Object getAnalysisContext() {
        return null;
    }

    public Object getFuncValueMap() {
        return null;
    }

    public Object getShowInPageFuncValueMap() {
        return null;
    }
}
