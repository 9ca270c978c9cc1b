// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.form.control.events.SearchEnterListener;
import kd.epm.eb.formplugin.analysereport.DimensionCombinationEditNewPlugin;
import kd.epm.eb.formplugin.approveType.ApprovalTypeEditPluginNew;
import kd.epm.eb.formplugin.bgadjust.budgetform.AdjustBudgetFormPlugin;
import kd.epm.eb.formplugin.centralapproval.ApproveBillAttachmentPlugin;
import kd.epm.eb.formplugin.centralapproval.ApprovePlanListPlugin;
import kd.epm.eb.formplugin.centralapproval.approveplan.ApprovePlanAdjSchemeListPlugin;
import kd.epm.eb.formplugin.centralaudit.CentralApproveListPlugin;
import kd.epm.eb.formplugin.control.ControlOperLogPlugin;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.dimension.EbDimensionManagerList;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin;
import kd.epm.eb.formplugin.dimension.dimensionrelation.MultiDimensionRelationListPlugin;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportShareListPlugin;
import kd.epm.eb.formplugin.memberf7.newf7.MemberTreeRangeF7;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractRangeF7;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTree;
import kd.epm.eb.formplugin.perm.DataPermByMemberPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.rulebatch.RuleBatchPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.functionEdit.RuleFunctionEditPlugin;
import kd.epm.eb.formplugin.rulemanage.variable.VariableManagerList;
import kd.epm.eb.formplugin.task.BgTaskMonitoringNewPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateHyperLinkF7Plugin;
import kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin;

public class Search {

    public void addEnterListener(Consumer consumer) {
    }

    public String getSearchKey() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public void addEnterListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void addEnterListener(SearchEnterListener searchEnterListener) {
    }

    public void setSearchKey(String string) {
    }

    public void addEnterListener(AdjustBudgetFormPlugin adjustBudgetFormPlugin) {
    }

    public void addEnterListener(ApprovalTypeEditPluginNew approvalTypeEditPluginNew) {
    }

    public void addEnterListener(BgTaskMonitoringNewPlugin bgTaskMonitoringNewPlugin) {
    }

    public void addEnterListener(Function function) {
    }

    public void addEnterListener(DataPermByMemberPlugin dataPermByMemberPlugin) {
    }

    public void addEnterListener(ReportQueryListPagePlugin reportQueryListPagePlugin) {
    }

    public void addEnterListener(DimensionCombinationEditNewPlugin dimensionCombinationEditNewPlugin) {
    }

    public void addEnterListener(ExecuteAnalyseReportShareListPlugin executeAnalyseReportShareListPlugin) {
    }

    public void addEnterListener(CentralApproveListPlugin centralApproveListPlugin) {
    }

    public void addEnterListener(ControlOperLogPlugin controlOperLogPlugin) {
    }

    public void addEnterListener(TemplateUserPermPlugin templateUserPermPlugin) {
    }

    public void addEnterListener(RuleBatchPlugin ruleBatchPlugin) {
    }

    public void addEnterListener(EbDimensionManagerList ebDimensionManagerList) {
    }

    public void addEnterListener(DimensionManagerList dimensionManagerList) {
    }

    public void addEnterListener(MultiDimensionRelationListPlugin multiDimensionRelationListPlugin) {
    }

    public void addEnterListener(DimensionRelationListPlugin dimensionRelationListPlugin) {
    }

    public void addEnterListener(ISearchTree iSearchTree) {
    }

    public void addEnterListener(MemberTreeRangeF7 memberTreeRangeF7) {
    }

    public void addEnterListener(AbstractListF7 abstractListF7) {
    }

    public void addEnterListener(AbstractRangeF7 abstractRangeF7) {
    }

    public void addEnterListener(AbstractTreeF7 abstractTreeF7) {
    }

    public void addEnterListener(RuleManagePlugin3 ruleManagePlugin3) {
    }

    public void addEnterListener(VariableManagerList variableManagerList) {
    }

    public void addEnterListener(RuleFunctionEditPlugin ruleFunctionEditPlugin) {
    }

    public void addEnterListener(ApproveBillAttachmentPlugin approveBillAttachmentPlugin) {
    }

    public void addEnterListener(ApprovePlanListPlugin approvePlanListPlugin) {
    }

    public void addEnterListener(ApprovePlanAdjSchemeListPlugin approvePlanAdjSchemeListPlugin) {
    }

    public void addEnterListener(FixTemplateHyperLinkF7Plugin fixTemplateHyperLinkF7Plugin) {
    }
}
