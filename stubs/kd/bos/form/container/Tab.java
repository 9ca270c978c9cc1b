// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.container;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin;
import kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin;
import kd.epm.eb.formplugin.applybill.BgQueryPlan;
import kd.epm.eb.formplugin.applytemplate.config.ApplyTemplateCfgPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillListNewPlugin;
import kd.epm.eb.formplugin.centralrelation.CentralRelationSettingPlugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeTaskPlugin;
import kd.epm.eb.formplugin.decomposescheme.DecomposeSchemeEditPlugin;
import kd.epm.eb.formplugin.ebupgrades.check.EbModelUpgradeCheckPlugin;
import kd.epm.eb.formplugin.examine.ExamineFormulaSettingPlugin;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportShareListPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.report.reportview.FloatPasteCheckPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin;
import kd.epm.eb.formplugin.rulebatch.RuleBatchPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.task.BgTaskMonitoringNewPlugin;
import kd.epm.eb.formplugin.template.BgTemplatePartitionSettingPlugin;

public class Tab {

    public String getCurrentTab() {
        return null;
    }

    public List<Control> getItems() {
        return null;
    }

    public void addTabSelectListener(ReportSchemeEditPlugin reportSchemeEditPlugin) {
    }

    public Object getKey() {
        return null;
    }

    public void addTabSelectListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void addTabSelectListener(Function function) {
    }

    public void addTabSelectListener(TabSelectListener tabSelectListener) {
    }

    public void selectTab(String string) {
    }

    public void addTabSelectListener(AnalysisCanvasDesignPlugin analysisCanvasDesignPlugin) {
    }

    public void addTabSelectListener(AnalysisCanvasListPlugin analysisCanvasListPlugin) {
    }

    public void addTabSelectListener(DecomposeSchemeEditPlugin decomposeSchemeEditPlugin) {
    }

    public void deleteControls(String[] strings) {
    }

    public void activeTab(Object number) {
    }

    public void addTabSelectListener(BgTaskMonitoringNewPlugin bgTaskMonitoringNewPlugin) {
    }

    public void addTabSelectListener(ApplyTemplateCfgPlugin applyTemplateCfgPlugin) {
    }

    public void addTabSelectListener(FloatPasteCheckPlugin floatPasteCheckPlugin) {
    }

    public void addTabCloseListener(Function function) {
    }

    public void addItemClickListener(ReportQueryListPagePlugin reportQueryListPagePlugin) {
    }

    public void addTabSelectListener(ReportQueryListPagePlugin reportQueryListPagePlugin) {
    }

    public void addItemClickListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void addTabSelectListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void addClickListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void addTabSelectListener(ExecuteAnalyseReportShareListPlugin executeAnalyseReportShareListPlugin) {
    }

    public void addTabSelectListener(ExamineFormulaSettingPlugin examineFormulaSettingPlugin) {
    }

    public void addTabSelectListener(RuleBatchPlugin ruleBatchPlugin) {
    }

    public void addTabSelectListener(BgApplyBillBasePlugin bgApplyBillBasePlugin) {
    }

    public void addTabSelectListener(BgQueryPlan bgQueryPlan) {
    }

    public void addTabSelectListener(CentralRelationSettingPlugin centralRelationSettingPlugin) {
    }

    public void addTabSelectListener(ApproveBillListNewPlugin approveBillListNewPlugin) {
    }

    public void addTabSelectListener(EbModelUpgradeCheckPlugin ebModelUpgradeCheckPlugin) {
    }

    public void addTabSelectListener(RuleManagePlugin3 ruleManagePlugin3) {
    }

    public void addTabSelectListener(Consumer consumer) {
    }

    public void addTabSelectListener(BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin) {
    }
}
