// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.epm.eb.formplugin.analysereport.AnalyReportVariableListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasMovePlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasShareListPlugin;
import kd.epm.eb.formplugin.analyze.DiffExpressionEditPlugin;
import kd.epm.eb.formplugin.applybill.util.BgApplyBillListBasePlugin;
import kd.epm.eb.formplugin.applytemplate.FormColumnSettingPlugin;
import kd.epm.eb.formplugin.approveType.ApprovalTypeCentralPlugin;
import kd.epm.eb.formplugin.approveType.ApprovalTypeEditPluginNew;
import kd.epm.eb.formplugin.bgadjust.budgetform.AdjustBudgetFormPlugin;
import kd.epm.eb.formplugin.bgadjust.budgetform.BaseSchemaTaskListPlugin;
import kd.epm.eb.formplugin.centralapproval.ApproveBillSeTemplate;
import kd.epm.eb.formplugin.centralapproval.ApprovePlanEditPlugin;
import kd.epm.eb.formplugin.centralapproval.ApprovePlanListPlugin;
import kd.epm.eb.formplugin.centralrelation.CentralRelationSettingPlugin;
import kd.epm.eb.formplugin.control.BillFieldAddPlugin;
import kd.epm.eb.formplugin.control.ControlMessageSetPlugin;
import kd.epm.eb.formplugin.control.FieldRegisterList;
import kd.epm.eb.formplugin.control.budgetwarnning.ViewOrgAndRecipientPlugin;
import kd.epm.eb.formplugin.control.controlprocess.replace.ControlProcessAssignOrgPlugin;
import kd.epm.eb.formplugin.control.messageTpl.MessageSettingPlugin;
import kd.epm.eb.formplugin.controlParamsSetting.LogParamSettingPlugin;
import kd.epm.eb.formplugin.dataAcquisition.collection.DataCollectionListPlugin;
import kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionEditPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationEasListPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationListBasePlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationMapListPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.EbShareDimensionTreef7Plugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeTaskPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeRecordAddPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin;
import kd.epm.eb.formplugin.dimension.dimensionrelation.MultiDimensionRelationListPlugin;
import kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.formplugin.examine.ExamineFormulaSettingPlugin;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportShareListPlugin;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeListPlugin;
import kd.epm.eb.formplugin.formula.BizRuleListPlugin;
import kd.epm.eb.formplugin.importplugin.DimSysImportBasePlugin;
import kd.epm.eb.formplugin.importplugin.UserDefinedSysImport;
import kd.epm.eb.formplugin.memberedit.DimensionMemberBaseEdit;
import kd.epm.eb.formplugin.memberf7.memberF7New.MemberLeftTreeF7;
import kd.epm.eb.formplugin.paramter.ParamterControlPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.report.reportview.ReportAnalysisPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin;
import kd.epm.eb.formplugin.rulebatch.RuleBatchPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.variable.VariableManagerList;
import kd.epm.eb.formplugin.sonmodel.MainSubModelBizrulePlugin;
import kd.epm.eb.formplugin.task.BgSubTaskEditPlugin;
import kd.epm.eb.formplugin.task.BgTaskDecomposePlugin;
import kd.epm.eb.formplugin.task.BgTaskPersonRemindEditPlugin;
import kd.epm.eb.formplugin.task.BgTaskSupervisionRemindPlugin;
import kd.epm.eb.formplugin.template.DimPropertySetting;
import kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin;

public class TreeView {

    public void addTreeNodeClickListener(LogParamSettingPlugin logParamSettingPlugin) {
    }

    public void addNode(TreeNode root) {
    }

    public IFormView getView() {
        return null;
    }

    public void addNodes(List listNodeInMenu) {
    }

    public void addTreeNodeClickListener(DimensionMemberBaseEdit dimensionMemberBaseEdit) {
    }

    public void deleteAllNodes() {
    }

    public String getKey() {
        return null;
    }

    public TreeView.TreeState getTreeState() {
        return null;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener treeNodeClickListener) {
    }

    public void expand(Object id) {
    }

    public void setRootVisible(boolean flag) {
    }

    public void updateNode(TreeNode node) {
    }

    public void addTreeNodeCheckListener(ReportSchemeEditPlugin reportSchemeEditPlugin) {
    }

    public void addTreeNodeClickListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void addTreeNodeCheckListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void focusNode(Object baseClone) {
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener treeNodeCheckListener) {
    }

    public void deleteNodes(List checkedNodeIds) {
    }

    public void addTreeNodeClickListener(BaseSchemaTaskListPlugin baseSchemaTaskListPlugin) {
    }

    public void addTreeNodeClickListener(AdjustBudgetFormPlugin adjustBudgetFormPlugin) {
    }

    public void addTreeNodeClickListener(AnalysisCanvasMovePlugin analysisCanvasMovePlugin) {
    }

    public void addTreeNodeClickListener(AnalysisCanvasShareListPlugin analysisCanvasShareListPlugin) {
    }

    public void addTreeNodeClickListener(AnalysisCanvasListPlugin analysisCanvasListPlugin) {
    }

    public void addTreeNodeCheckListener(ApprovalTypeEditPluginNew approvalTypeEditPluginNew) {
    }

    public void collapse(Object id) {
    }

    public void addTreeNodeCheckListener(ApprovalTypeCentralPlugin approvalTypeCentralPlugin) {
    }

    public void uncheckNode(Object id) {
    }

    public void addTreeNodeClickListener(BgTaskDecomposePlugin bgTaskDecomposePlugin) {
    }

    public void addTreeNodeCheckListener(Consumer consumer) {
    }

    public void addTreeNodeClickListener(BgTaskSupervisionRemindPlugin bgTaskSupervisionRemindPlugin) {
    }

    public void addTreeNodeClickListener(BgTaskPersonRemindEditPlugin bgTaskPersonRemindEditPlugin) {
    }

    public void addTreeNodeCheckListener(BgSubTaskEditPlugin bgSubTaskEditPlugin) {
    }

    public void updateNodes(List templateNodes) {
    }

    public void addTreeNodeClickListener(FormColumnSettingPlugin formColumnSettingPlugin) {
    }

    public void addTreeNodeClickListener(ParamterControlPlugin paramterControlPlugin) {
    }

    public void addTreeNodeClickListener(ReportAnalysisPlugin reportAnalysisPlugin) {
    }

    public void addTreeNodeClickListener(ReportQueryListPagePlugin reportQueryListPagePlugin) {
    }

    public void addTreeNodeClickListener(BizRuleListPlugin bizRuleListPlugin) {
    }

    public void addTreeNodeClickListener(AnalyReportVariableListPlugin analyReportVariableListPlugin) {
    }

    public void addTreeNodeCheckListener(TargetSchemeRecordAddPlugin targetSchemeRecordAddPlugin) {
    }

    public void addTreeNodeClickListener(TargetSchemeRecordAddPlugin targetSchemeRecordAddPlugin) {
    }

    public void addTreeNodeClickListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void addTreeNodeQueryListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void addTreeNodeClickListener(ExecuteAnalyseReportShareListPlugin executeAnalyseReportShareListPlugin) {
    }

    public void addTreeNodeClickListener(ExecuteAnalyseSchemeListPlugin executeAnalyseSchemeListPlugin) {
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener treeNodeQueryListener) {
    }

    public void checkNodesWithoutChild(List selectTreeNodes) {
    }

    public void addTreeNodeClickListener(FieldRegisterList fieldRegisterList) {
    }

    public void addTreeNodeClickListener(ViewOrgAndRecipientPlugin viewOrgAndRecipientPlugin) {
    }

    public void addTreeNodeClickListener(BillFieldAddPlugin billFieldAddPlugin) {
    }

    public void addTreeNodeQueryListener(BillFieldAddPlugin billFieldAddPlugin) {
    }

    public void checkNodeWithoutChild(TreeNode currentNode) {
    }

    public void uncheckNodes(Object checkedNodeIds) {
    }

    public void checkNodes(Object children) {
    }

    public void addTreeNodeClickListener(ControlMessageSetPlugin controlMessageSetPlugin) {
    }

    public void addTreeNodeCheckListener(ControlProcessAssignOrgPlugin controlProcessAssignOrgPlugin) {
    }

    public void addTreeNodeClickListener(ControlProcessAssignOrgPlugin controlProcessAssignOrgPlugin) {
    }

    public void addTreeNodeClickListener(MessageSettingPlugin messageSettingPlugin) {
    }

    public void addTreeNodeClickListener(TemplateUserPermPlugin templateUserPermPlugin) {
    }

    public void addTreeNodeCheckListener(TemplateUserPermPlugin templateUserPermPlugin) {
    }

    public void treeNodeCheck(Object parentid, Object id, boolean flag) {
    }

    public void addTreeNodeClickListener(EbExamineEditPlugin ebExamineEditPlugin) {
    }

    public void addTreeNodeClickListener(ExamineFormulaSettingPlugin examineFormulaSettingPlugin) {
    }

    public void addTreeNodeClickListener(DataCollectionListPlugin dataCollectionListPlugin) {
    }

    public void addTreeNodeClickListener(ExecuteCollectionEditPlugin executeCollectionEditPlugin) {
    }

    public void addTreeNodeClickListener(RuleBatchPlugin ruleBatchPlugin) {
    }

    public void addTreeNodeClickListener(DataIntegrationEasListPlugin dataIntegrationEasListPlugin) {
    }

    public void addTreeNodeClickListener(DataIntegrationListBasePlugin dataIntegrationListBasePlugin) {
    }

    public void addTreeNodeClickListener(DataIntegrationMapListPlugin dataIntegrationMapListPlugin) {
    }

    public void addTreeNodeClickListener(EbShareDimensionTreef7Plugin ebShareDimensionTreef7Plugin) {
    }

    public void updateNodes(ArrayList arrayList) {
    }

    public void addTreeNodeQueryListener(BgApplyBillListBasePlugin bgApplyBillListBasePlugin) {
    }

    public void addTreeNodeClickListener(CentralRelationSettingPlugin centralRelationSettingPlugin) {
    }

    public void addTreeNodeClickListener(DiffExpressionEditPlugin diffExpressionEditPlugin) {
    }

    public void deleteNode(String srcNodeId) {
    }

    public void addTreeNodeClickListener(DimensionManagerList dimensionManagerList) {
    }

    public void treeNodeClick(Object parentid, Object focusId) {
    }

    public void addTreeNodeClickListener(MultiDimensionRelationListPlugin multiDimensionRelationListPlugin) {
    }

    public void addTreeNodeClickListener(DimensionRelationListPlugin dimensionRelationListPlugin) {
    }

    public void addTreeNodeClickListener(BaseDimensionManager baseDimensionManager) {
    }

    public void addTreeNodeQueryListener(BaseDimensionManager baseDimensionManager) {
    }

    public void addTreeNodeClickListener(OrganizationViewEditPlugin organizationViewEditPlugin) {
    }

    public void checkNode(Object baseClone) {
    }

    public void addTreeNodeClickListener(MemberLeftTreeF7 memberLeftTreeF7) {
    }

    public void addTreeNodeQueryListener(MemberLeftTreeF7 memberLeftTreeF7) {
    }

    public Map<String, Object> getCustomProperties() {
        return null;
    }

    public void setMulti(Object multiSelect) {
    }

    public void treeNodeCheck(String string, String nodeId, Boolean booleanValue) {
    }

    public void addTreeNodeClickListener(MainSubModelBizrulePlugin mainSubModelBizrulePlugin) {
    }

    public void addTreeNodeClickListener(RuleManagePlugin3 ruleManagePlugin3) {
    }

    public void addTreeNodeClickListener(VariableManagerList variableManagerList) {
    }

    public void addTreeNodeCheckListener(ApprovePlanEditPlugin approvePlanEditPlugin) {
    }

    public void addTreeNodeCheckListener(ApproveBillSeTemplate approveBillSeTemplate) {
    }

    public void addTreeNodeClickListener(ApprovePlanListPlugin approvePlanListPlugin) {
    }

    public void addTreeNodeQueryListener(DimSysImportBasePlugin dimSysImportBasePlugin) {
    }

    public void addTreeNodeCheckListener(DimSysImportBasePlugin dimSysImportBasePlugin) {
    }

    public void addTreeNodeClickListener(UserDefinedSysImport userDefinedSysImport) {
    }

    public void addTreeNodeClickListener(DimPropertySetting dimPropertySetting) {
    }

    public static class TreeState {

        public List<String> getCheckedNodeIds() {
            return null;
        }

        public Map<String, Object> getFocusNode() {
            return null;
        }

        public String getFocusNodeId() {
            return null;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return null;
        }

        public List<String> getSelectedNodeId() {
            return null;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return null;
        }

        public void check(ArrayList arrayList) {
        }
    }
}
