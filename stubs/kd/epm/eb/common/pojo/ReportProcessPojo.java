// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListContext;

public class ReportProcessPojo {

    public ReportProcessPojo() {
    }

    public void setReportOrTaskIdLong(Object longValue) {
    }

    public void setReportProcessIdLong(Object processId) {
    }

    public void setReportProcessTypeString(Object processType) {
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
    }

    public BizRuleGroupListContext getTemplatePojo() {
        return null;
    }

    public Long getReportProcessIdLong() {
        return null;
    }

    public String getReportProcessTypeString() {
        return null;
    }

    public Object getReportOrTaskIdLong() {
        return null;
    }
}
