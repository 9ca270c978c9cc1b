package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.util.Collection;
import java.util.List;

public class ReportShowBizRulePojo {

    public ReportShowBizRulePojo() {
    }

    public void setFromReportBoolean(boolean isFromReport) {
    }

    public void setReportShowBizRuleBoList(List reportShowBizRuleBoList) {
    }

    public void setRuleMembKeyString(String ruleMembKey) {
    }

    public Collection<?> getReportShowBizRuleBoList() {
        return null;
    }

    public boolean getFromReportBoolean() {
        return false;
    }

    public String getRuleMembKeyString() {
        return null;
    }
}
