// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.showbizrule;

import java.util.List;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class ReportShowBizRuleBo {

    private Long id;
    private ReportShowBizRuleBo beforeReportShowBizRuleBo;
    private List<ReportShowBizRuleMemberBo> rightMembers;
    private ReportShowBizRuleMemberBo leftMember;
    private String number;
    private String beforeRightMemberKey;
    private Long busModelByDataSet;
    private String name;
    private String formulaString;
    private List<RuleFunction> function;
    private Object leftMemberCollect;
    private Object leftDataSetId;
    private Object viewMap;
    private Object analysisContext;
    private Object funcValueMap;
    private Object showInPageFuncValueMap;

    public Long getId() {
        return id;
    }

    public ReportShowBizRuleBo getBeforeReportShowBizRuleBo() {
        return beforeReportShowBizRuleBo;
    }

    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public String getNumber() {
        return number;
    }

    public ReportShowBizRuleBo setBeforeRightMemberKey(String ruleMembKey) {
        this.beforeRightMemberKey = ruleMembKey;
        return this;
    }

    public ReportShowBizRuleBo setBeforeReportShowBizRuleBo(ReportShowBizRuleBo currentReportShowBizRuleBo) {
        this.beforeReportShowBizRuleBo = currentReportShowBizRuleBo;
        return this;
    }

    public String getBeforeRightMemberKey() {
        return beforeRightMemberKey;
    }

    public ReportShowBizRuleBo setBusModelByDataSet(Long busModelByDataSet) {
        this.busModelByDataSet = busModelByDataSet;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public List<RuleFunction> getFunction() {
        return function;
    }

    public Long getBusModelByDataSet() {
        return busModelByDataSet;
    }

    public Object getLeftMemberCollect() {
        return leftMemberCollect;
    }

    public Object getLeftDataSetId() {
        return leftDataSetId;
    }

    public Object getViewMap() {
        return viewMap;
    }

    public Object getAnalysisContext() {
        return analysisContext;
    }

    public Object getFuncValueMap() {
        return funcValueMap;
    }

    public Object getShowInPageFuncValueMap() {
        return showInPageFuncValueMap;
    }
}
