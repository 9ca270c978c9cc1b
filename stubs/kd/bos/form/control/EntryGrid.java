// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.FieldEdit;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.analysereport.AnalyReportVariableListPlugin;
import kd.epm.eb.formplugin.analysereport.webOffice.AnalyseTmpSetWebOfficePlugin;
import kd.epm.eb.formplugin.analyze.AnalyzeWayPlugin;
import kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin;
import kd.epm.eb.formplugin.applybill.BgApplySplitBillPlugin;
import kd.epm.eb.formplugin.applybill.BgCollectAuditBillPlugin;
import kd.epm.eb.formplugin.applybill.BgQueryPlan;
import kd.epm.eb.formplugin.applyschedule.BgApplyScheduleQueryListPlugin;
import kd.epm.eb.formplugin.applytemplate.config.ApplyTemplateCfgPlugin;
import kd.epm.eb.formplugin.applytemplate.config.ApplyTemplateSortCfgPlugin;
import kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin;
import kd.epm.eb.formplugin.bgadjust.AdjustRuleEditPlugin;
import kd.epm.eb.formplugin.bgadjust.BaseEbAdjustBillEditPlugin;
import kd.epm.eb.formplugin.bgadjust.EbAdjustProjectPlugin;
import kd.epm.eb.formplugin.centerscheme.BgCentralSchemeListPlugin;
import kd.epm.eb.formplugin.centralapproval.ApproveBillListNew;
import kd.epm.eb.formplugin.centralapproval.ApproveDimensionAddEditPlugin;
import kd.epm.eb.formplugin.centralapproval.ApprovePlanEditPlugin;
import kd.epm.eb.formplugin.centralapproval.ApproveRecordListFormPlugin;
import kd.epm.eb.formplugin.centralapproval.ApproveSelAppBillListPlugin;
import kd.epm.eb.formplugin.centralapproval.BgSplitScheduleQueryPlugin;
import kd.epm.eb.formplugin.centralaudit.CentralApproveListPlugin;
import kd.epm.eb.formplugin.control.ControlRuleGroupSelectDimPlugin;
import kd.epm.eb.formplugin.control.bgavailablebalance.BgAvailBalanceListPlugin;
import kd.epm.eb.formplugin.currencyconvert.CurrencyConvertListPlugin;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadRecordPlugin;
import kd.epm.eb.formplugin.datadelete.DataDeletePlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.AbstractDataIntegrationPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.BCMDataIntegrationPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.GLDataIntegrationPlugin;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeDimensionOrderPlugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeTaskPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperPlugin;
import kd.epm.eb.formplugin.dimension.ViewMemberRefPlugin;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.formplugin.examine.ExamineListPlugin;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin;
import kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin;
import kd.epm.eb.formplugin.forecast.PredictParamPlugin;
import kd.epm.eb.formplugin.materule.AddDimmateRuleNew;
import kd.epm.eb.formplugin.memberedit.AccountMemberEdit;
import kd.epm.eb.formplugin.memberedit.DimensionMemberBaseEdit;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractRangeF7;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.model.permission.EBFunPermPlugin;
import kd.epm.eb.formplugin.perm.DataPermByMemberPlugin;
import kd.epm.eb.formplugin.perm.DimMembPermBasePlugin;
import kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin;
import kd.epm.eb.formplugin.report.reportview.FloatPasteCheckPlugin;
import kd.epm.eb.formplugin.report.submission.view.ReportSubmitRangePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin;
import kd.epm.eb.formplugin.ruleexec.RuleExecCaseEditPlugin;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityPlugin;
import kd.epm.eb.formplugin.rulemanage.functionEdit.RuleFunctionEditPlugin;
import kd.epm.eb.formplugin.scheme.EbSchemeEditPlugin;
import kd.epm.eb.formplugin.sonmodel.MainSubModelDimension;
import kd.epm.eb.formplugin.task.BgTaskDecomposePlugin;
import kd.epm.eb.formplugin.task.BgTaskDispatchPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.BgTaskMontorProcessPlugin;
import kd.epm.eb.formplugin.task.BgTaskSubmitDetailPlugin;
import kd.epm.eb.formplugin.task.BgTaskSupervisionRemindPlugin;
import kd.epm.eb.formplugin.task.BgTaskTransferFormPlugin;
import kd.epm.eb.formplugin.taskflow.TaskFlowEditPlugin;
import kd.epm.eb.formplugin.template.BgBatchDimemSettingPlugin;
import kd.epm.eb.formplugin.template.BgFloatSettingPlugin;
import kd.epm.eb.formplugin.template.BgTemplatePartitionSettingPlugin;
import kd.epm.eb.formplugin.template.DimPropertySetting;
import kd.epm.eb.formplugin.template.FixDimViewSetting;
import kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin;
import kd.epm.eb.formplugin.utils.RuleAggregatePlugin;
import kd.epm.eb.formplugin.versioncopy.VersionCopySchemePlugin;

public class EntryGrid extends Control {

    public Object key;

    public EntryGrid() {
    }

    public String getEntryKey() {
        return null;
    }

    public <T> T getSelectRows() {
        return null;
    }

    public void clearEntryState() {
    }

    public void addRowClickListener(EBFunPermPlugin eBFunPermPlugin) {
    }

    public void addRowClickListener(DimensionMemberBaseEdit dimensionMemberBaseEdit) {
    }

    public String getKey() {
        return null;
    }

    public void addRowClickListener(AccountMemberEdit accountMemberEdit) {
    }

    public void selectRows(int[] rows, int value) {
    }

    public void addHyperClickListener(ReportSchemeListPlugin reportSchemeListPlugin) {
    }

    public void addRowClickListener(ReportSchemeListPlugin reportSchemeListPlugin) {
    }

    public IFormView getView() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public void setPageRows(int rows) {
    }

    public int getPageRow() {
        return 0;
    }

    public void setPageIndex(int pageIndex) {
    }

    public EntryData getEntryData() {
        return null;
    }

    public AbstractGrid.GridState getEntryState() {
        return null;
    }

    public void setCellStyle(List styleList) {
    }

    public void setKey(String key) {
    }

    public void setEntryKey(String key) {
    }

    public void addHyperClickListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void setSplitPage(boolean flag) {
    }

    public void addDataBindListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void addSelectRowsListener(SelectRowsEventListener selectRowsEventListener) {
    }

    public List<Control> getItems() {
        return null;
    }

    public void selectRowsChanged(List selectRows, ArrayList arrayList) {
    }

    public void addCellClickListener(BaseEbAdjustBillEditPlugin baseEbAdjustBillEditPlugin) {
    }

    public void addHyperClickListener(BaseEbAdjustBillEditPlugin baseEbAdjustBillEditPlugin) {
    }

    public void addCellClickListener(AdjustRuleEditPlugin adjustRuleEditPlugin) {
    }

    public void addCellClickListener(EbAdjustProjectPlugin ebAdjustProjectPlugin) {
    }

    public void addRowClickListener(EbAdjustProjectPlugin ebAdjustProjectPlugin) {
    }

    public void addPackageDataListener(Consumer consumer) {
    }

    public void addCellClickListener(BgTaskDispatchPlugin bgTaskDispatchPlugin) {
    }

    public void addDataBindListener(BgTaskDispatchPlugin bgTaskDispatchPlugin) {
    }

    public void addHyperClickListener(BgTaskSubmitDetailPlugin bgTaskSubmitDetailPlugin) {
    }

    public void addRowClickListener(BgTaskDecomposePlugin bgTaskDecomposePlugin) {
    }

    public void addDataBindListener(BgTaskDecomposePlugin bgTaskDecomposePlugin) {
    }

    public void addDataBindListener(BgTaskTransferFormPlugin bgTaskTransferFormPlugin) {
    }

    public void addDataBindListener(BgTaskExecutePlugin bgTaskExecutePlugin) {
    }

    public void addHyperClickListener(BgTaskExecutePlugin bgTaskExecutePlugin) {
    }

    public void addSelectRowsListener(BgTaskSupervisionRemindPlugin bgTaskSupervisionRemindPlugin) {
    }

    public void addRowClickListener(BgTaskSupervisionRemindPlugin bgTaskSupervisionRemindPlugin) {
    }

    public void addHyperClickListener(BgTaskSupervisionRemindPlugin bgTaskSupervisionRemindPlugin) {
    }

    public void addHyperClickListener(BgTaskMontorProcessPlugin bgTaskMontorProcessPlugin) {
    }

    public void addDataBindListener(BgTaskMontorProcessPlugin bgTaskMontorProcessPlugin) {
    }

    public void addRowClickListener(AddDimmateRuleNew addDimmateRuleNew) {
    }

    public void addRowClickListener(AdjustRecordPlugin adjustRecordPlugin) {
    }

    public void addHyperClickListener(AdjustRecordPlugin adjustRecordPlugin) {
    }

    public void focusCell(int value, String string) {
    }

    public void addHyperClickListener(TaskFlowEditPlugin taskFlowEditPlugin) {
    }

    public void addCellClickListener(ApplyTemplateCfgPlugin applyTemplateCfgPlugin) {
    }

    public void addRowClickListener(ApplyTemplateCfgPlugin applyTemplateCfgPlugin) {
    }

    public void addRowClickListener(ApplyTemplateSortCfgPlugin applyTemplateSortCfgPlugin) {
    }

    public void addHyperClickListener(DataPermByMemberPlugin dataPermByMemberPlugin) {
    }

    public void addSelectRowsListener(DimMembPermBasePlugin dimMembPermBasePlugin) {
    }

    public void selectRows(int value, boolean flag) {
    }

    public void addRowClickListener(FloatPasteCheckPlugin floatPasteCheckPlugin) {
    }

    public void addRowClickListener(BgmReportExportDataPlugin bgmReportExportDataPlugin) {
    }

    public void addRowClickListener(ReportSubmitRangePlugin reportSubmitRangePlugin) {
    }

    public void addHyperClickListener(ReportSubmitRangePlugin reportSubmitRangePlugin) {
    }

    public void addRowClickListener(CurrencyConvertListPlugin currencyConvertListPlugin) {
    }

    public void setRowLock(boolean flag, Object object) {
    }

    public void addHyperClickListener(AnalyReportVariableListPlugin analyReportVariableListPlugin) {
    }

    public void addRowClickListener(AnalyseTmpSetWebOfficePlugin analyseTmpSetWebOfficePlugin) {
    }

    public List<Control> getControls() {
        return null;
    }

    public void addCellClickListener(TargetSchemeDimMapperPlugin targetSchemeDimMapperPlugin) {
    }

    public void addHyperClickListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void addCellClickListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void clickCell(String string, int index) {
    }

    public void addRowClickListener(DecomposeDimensionOrderPlugin decomposeDimensionOrderPlugin) {
    }

    public void addRowClickListener(RelQueryExecuteRecordPlugin relQueryExecuteRecordPlugin) {
    }

    public void addHyperClickListener(RelQueryExecuteRecordPlugin relQueryExecuteRecordPlugin) {
    }

    public void addCellClickListener(CellClickListener cellClickListener) {
    }

    public void setPageRow(Object value) {
    }

    public void addHyperClickListener(ExecuteAnalyseReportPlugin executeAnalyseReportPlugin) {
    }

    public void addHyperClickListener(CentralApproveListPlugin centralApproveListPlugin) {
    }

    public void addRowClickListener(ControlRuleGroupSelectDimPlugin controlRuleGroupSelectDimPlugin) {
    }

    public void addCellClickListener(ControlRuleGroupSelectDimPlugin controlRuleGroupSelectDimPlugin) {
    }

    public List<FieldEdit> getFieldEdits() {
        return null;
    }

    public void addRowClickListener(BgAvailBalanceListPlugin bgAvailBalanceListPlugin) {
    }

    public void addCellClickListener(BgAvailBalanceListPlugin bgAvailBalanceListPlugin) {
    }

    public void addRowClickListener(TemplateUserPermPlugin templateUserPermPlugin) {
    }

    public void entryRowClick(int value) {
    }

    public void addCellClickListener(EbExamineEditPlugin ebExamineEditPlugin) {
    }

    public void addHyperClickListener(ExamineListPlugin examineListPlugin) {
    }

    public void addRowClickListener(PredictParamPlugin predictParamPlugin) {
    }

    public void addDataBindListener(BCMDataIntegrationPlugin bCMDataIntegrationPlugin) {
    }

    public void addDataBindListener(GLDataIntegrationPlugin gLDataIntegrationPlugin) {
    }

    public void addDataBindListener(AbstractDataIntegrationPlugin abstractDataIntegrationPlugin) {
    }

    public void addRowClickListener(BgApplySplitBillPlugin bgApplySplitBillPlugin) {
    }

    public void addHyperClickListener(BgApplySplitBillPlugin bgApplySplitBillPlugin) {
    }

    public void setRowBackcolor(String string, Object object) {
    }

    public void addRowClickListener(BgApplyBillBasePlugin bgApplyBillBasePlugin) {
    }

    public void addCellClickListener(BgApplyBillBasePlugin bgApplyBillBasePlugin) {
    }

    public void addDataBindListener(BgApplyBillBasePlugin bgApplyBillBasePlugin) {
    }

    public void addDataBindListener(BgQueryPlan bgQueryPlan) {
    }

    public void addSelectRowsListener(BgCollectAuditBillPlugin bgCollectAuditBillPlugin) {
    }

    public void addHyperClickListener(DataDeletePlugin dataDeletePlugin) {
    }

    public void selectRows(int[] selectRows, Integer integer) {
    }

    public void addRowClickListener(RowClickEventListener rowClickEventListener) {
    }

    public void addHyperClickListener(AnalyzeWayPlugin analyzeWayPlugin) {
    }

    public void setColumnProperty(Object object, String string, Object localeString) {
    }

    public void addHyperClickListener(ViewMemberRefPlugin viewMemberRefPlugin) {
    }

    public void selectRows(Object object) {
    }

    public void setView(Object view) {
    }

    public void setModel(Object model) {
    }

    public void addSelectRowsListener(AbstractSelectedF7 abstractSelectedF7) {
    }

    public void addRowClickListener(AbstractRangeF7 abstractRangeF7) {
    }

    public void addHyperClickListener(AbstractRangeF7 abstractRangeF7) {
    }

    public void addDataBindListener(AbstractRangeF7 abstractRangeF7) {
    }

    public void setRowLock(Boolean booleanValue, int[] rows) {
    }

    public void addClickListener(EbDataUploadRecordPlugin ebDataUploadRecordPlugin) {
    }

    public void addCellClickListener(MainSubModelDimension mainSubModelDimension) {
    }

    public void addHyperClickListener(BgCentralSchemeListPlugin bgCentralSchemeListPlugin) {
    }

    public void addRowClickListener(VersionCopySchemePlugin versionCopySchemePlugin) {
    }

    public void addHyperClickListener(BgApplyScheduleQueryListPlugin bgApplyScheduleQueryListPlugin) {
    }

    public void addClickListener(RuleAggregatePlugin ruleAggregatePlugin) {
    }

    public void addRowClickListener(RuleExecCaseEditPlugin ruleExecCaseEditPlugin) {
    }

    public void addHyperClickListener(RuleExecCaseEditPlugin ruleExecCaseEditPlugin) {
    }

    public void addRowClickListener(BailOrgFormPlugin bailOrgFormPlugin) {
    }

    public void addRowClickListener(RuleFunctionEditPlugin ruleFunctionEditPlugin) {
    }

    public void addHyperClickListener(DynamicEntryEntityPlugin dynamicEntryEntityPlugin) {
    }

    public void addCellClickListener(EbSchemeEditPlugin ebSchemeEditPlugin) {
    }

    public void addHyperClickListener(DataSetListPlugin dataSetListPlugin) {
    }

    public void addSelectRowsListener(ApproveSelAppBillListPlugin approveSelAppBillListPlugin) {
    }

    public void addDataBindListener(ApproveSelAppBillListPlugin approveSelAppBillListPlugin) {
    }

    public void addClickListener(ApproveSelAppBillListPlugin approveSelAppBillListPlugin) {
    }

    public void addRowClickListener(ApprovePlanEditPlugin approvePlanEditPlugin) {
    }

    public void addHyperClickListener(ApproveRecordListFormPlugin approveRecordListFormPlugin) {
    }

    public void addRowClickListener(ApproveRecordListFormPlugin approveRecordListFormPlugin) {
    }

    public void addRowClickListener(ApproveDimensionAddEditPlugin approveDimensionAddEditPlugin) {
    }

    public void addHyperClickListener(ApproveBillListNew approveBillListNew) {
    }

    public void bindData(Object object) {
    }

    public void setCellStyle(ArrayList cellStyles) {
    }

    public void addHyperClickListener(BgSplitScheduleQueryPlugin bgSplitScheduleQueryPlugin) {
    }

    public void addCellClickListener(BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin) {
    }

    public void addCellClickListener(BgFloatSettingPlugin bgFloatSettingPlugin) {
    }

    public void addRowClickListener(BgFloatSettingPlugin bgFloatSettingPlugin) {
    }

    public void addCellClickListener(BgBatchDimemSettingPlugin bgBatchDimemSettingPlugin) {
    }

    public void addRowClickListener(DimPropertySetting dimPropertySetting) {
    }

    public void addRowClickListener(FixDimViewSetting fixDimViewSetting) {
    }

    public Object getPrimaryField() {
        return null;
    }
}
