// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import kd.epm.eb.formplugin.applybill.BgApplyBillMultColTreePlugin;
import kd.epm.eb.formplugin.applybill.BgApplySplitBillPlugin;
import kd.epm.eb.formplugin.centralapproval.BgSplitScheduleQueryPlugin;
import kd.epm.eb.formplugin.control.ControlOperLogDetailNewPlugin;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin;
import kd.epm.eb.formplugin.report.mob.MobReportListPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ReportShowBizRulePlugin2;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastPlugin;

public class Label extends Control {

    public Label() {
    }

    public void setText(Object string) {
    }

    public void addClickListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void addClickListener(VersionConstrastPlugin versionConstrastPlugin) {
    }

    public void hideTips() {
    }

    public void addClickListener(MobReportListPlugin mobReportListPlugin) {
    }

    public void setKey(Object controlKey) {
    }

    public void setModel(Object model) {
    }

    public void addClickListener(ExecuteAnalyseReportPlugin executeAnalyseReportPlugin) {
    }

    public void addClickListener(ControlOperLogDetailNewPlugin controlOperLogDetailNewPlugin) {
    }

    public Object getKey() {
        return null;
    }

    public void setView(Object view) {
    }

    public void addClickListener(BgApplyBillMultColTreePlugin bgApplyBillMultColTreePlugin) {
    }

    public void addClickListener(BgApplySplitBillPlugin bgApplySplitBillPlugin) {
    }

    public void addClickListener(ReportShowBizRulePlugin2 reportShowBizRulePlugin2) {
    }

    public void addClickListener(BgSplitScheduleQueryPlugin bgSplitScheduleQueryPlugin) {
    }
}
