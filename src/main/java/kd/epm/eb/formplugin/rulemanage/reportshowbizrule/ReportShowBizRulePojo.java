package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.util.List;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

/**
 * The rules shown for a report cell, kept in the page cache of the rule display page: the rules,
 * whether the page was opened from a report and the key of the member the rules were looked up by.
 */
public class ReportShowBizRulePojo {

    /**
     * This is a primitive, so it is false when never set.
     */
    private boolean fromReportBoolean;

    private List<ReportShowBizRuleBo> reportShowBizRuleBoList;

    /**
     * The key of the member the rules were looked up by; it is null until set.
     */
    private String ruleMembKeyString;

    public ReportShowBizRulePojo() {
    }

    public boolean getFromReportBoolean() {
        return fromReportBoolean;
    }

    public void setFromReportBoolean(boolean isFromReport) {
        this.fromReportBoolean = isFromReport;
    }

    public List<ReportShowBizRuleBo> getReportShowBizRuleBoList() {
        return reportShowBizRuleBoList;
    }

    public void setReportShowBizRuleBoList(List<ReportShowBizRuleBo> reportShowBizRuleBoList) {
        this.reportShowBizRuleBoList = reportShowBizRuleBoList;
    }

    public String getRuleMembKeyString() {
        return ruleMembKeyString;
    }

    public void setRuleMembKeyString(String ruleMembKey) {
        this.ruleMembKeyString = ruleMembKey;
    }
}
