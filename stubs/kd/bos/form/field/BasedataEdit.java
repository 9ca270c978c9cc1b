// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.adminmode.AnnouncementPlugin;
import kd.epm.eb.formplugin.adminmode.MntExecutePlanListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasCompareEditPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasReportConfigPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasSplitConfigPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasVarConfigPlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartBarLineChildPlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartMapChildPlugin;
import kd.epm.eb.formplugin.analyze.AddCostType;
import kd.epm.eb.formplugin.analyze.AnalyzeListSet;
import kd.epm.eb.formplugin.analyze.ExecuteAnalyze;
import kd.epm.eb.formplugin.apphome.BGMDHomePlugin;
import kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin;
import kd.epm.eb.formplugin.applybill.BgApplyBillDataInitListPlugin;
import kd.epm.eb.formplugin.applybill.util.ApplyDataCompareToolPlugin;
import kd.epm.eb.formplugin.applytemplate.FixedValueSettingEditPlugin;
import kd.epm.eb.formplugin.applytemplate.FixedValueSettingListPlugin;
import kd.epm.eb.formplugin.applytemplate.FormColumnSettingPlugin;
import kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin;
import kd.epm.eb.formplugin.bailorg.BailOrgQueryFromPlugin;
import kd.epm.eb.formplugin.bgadjust.AdjustRuleEditPlugin;
import kd.epm.eb.formplugin.bgadjust.BaseEbAdjustBillEditPlugin;
import kd.epm.eb.formplugin.bgadjust.EbAdjustProjectPlugin;
import kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupList2;
import kd.epm.eb.formplugin.bizRuleGroup2.BizRuleManagePlatformPlugin;
import kd.epm.eb.formplugin.bizRuleGroup2.BizRuleVariablePlugin;
import kd.epm.eb.formplugin.centralapproval.ApproveDimensionAddEditPlugin;
import kd.epm.eb.formplugin.centralapproval.ApproveDimensionlistPlugin;
import kd.epm.eb.formplugin.centralapproval.ApprovePlanEditPlugin;
import kd.epm.eb.formplugin.centralized.CentralControlAddVersion2;
import kd.epm.eb.formplugin.centralized.CentralControlListPlugin;
import kd.epm.eb.formplugin.centralrelation.CentralRelationSettingPlugin;
import kd.epm.eb.formplugin.combinoffset.OffsetEntryAddNewPluginV2;
import kd.epm.eb.formplugin.combinoffset.OffsetRuleListPlugin;
import kd.epm.eb.formplugin.control.BgmControldinemsionPlugin;
import kd.epm.eb.formplugin.control.BillFieldAddPlugin;
import kd.epm.eb.formplugin.control.ControlBillCheckPlugin;
import kd.epm.eb.formplugin.control.ControlOperLogPlugin;
import kd.epm.eb.formplugin.control.ControlRuleGroupAddPlugin;
import kd.epm.eb.formplugin.control.ControlVersionEditPlugin;
import kd.epm.eb.formplugin.control.DimMemberHistoryPlugin;
import kd.epm.eb.formplugin.control.RuleControlAddNewPlugin;
import kd.epm.eb.formplugin.control.RuleControlListPlugin;
import kd.epm.eb.formplugin.control.fieldregister.BillFieldDefaultEditPlugin;
import kd.epm.eb.formplugin.controlParamsSetting.AdjustBillParamPlugin;
import kd.epm.eb.formplugin.controlParamsSetting.BgmReportDatalockParamShowBg011;
import kd.epm.eb.formplugin.controlParamsSetting.ControlParamsSetttingPlugin;
import kd.epm.eb.formplugin.currencyconvert.CurrencyConvertListPlugin;
import kd.epm.eb.formplugin.currencyconvert.CurrencyConvertLogPlugin;
import kd.epm.eb.formplugin.currencyconvert.CurrencyConvertSchemePlugin;
import kd.epm.eb.formplugin.dataAcquisition.collection.DataCollectionListPlugin;
import kd.epm.eb.formplugin.dataAcquisition.collection.DataCollectionPlanPlugin;
import kd.epm.eb.formplugin.dataAcquisition.execute.BgmExecuteDataCollectionPlugin;
import kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionEditPlugin;
import kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionListPlugin;
import kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteDataCollectionPlugin;
import kd.epm.eb.formplugin.dataAcquisition.memberMap.EbDimMemberMapListPlugin;
import kd.epm.eb.formplugin.dataAcquisition.memberMap.EbDimMemberMapPlugin;
import kd.epm.eb.formplugin.dataModelTrans.DataModelImportBillPlugin;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeEditPlugin;
import kd.epm.eb.formplugin.dataUpload.EbDatauploadloglistPlugin;
import kd.epm.eb.formplugin.dataanalyse.BgBaseDataPlugin;
import kd.epm.eb.formplugin.datadelete.DataDeletePlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationMapListPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DimMemberMapperPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.EbShareDimensionEditPlugin;
import kd.epm.eb.formplugin.datalock.DataLockListPlugin;
import kd.epm.eb.formplugin.datalock.bgmdDataLock.BgmdDataLockListPlugin;
import kd.epm.eb.formplugin.dataset.DataSetEditPlugin;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeEditPlugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeTaskPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperListPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.dimension.EntityAdjustPlugin;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin;
import kd.epm.eb.formplugin.dimension.dimensionrelation.MultiDimensionRelationListPlugin;
import kd.epm.eb.formplugin.dimension.group.DimensionViewGroupEditPlugin;
import kd.epm.eb.formplugin.dimension.view.AppScenarioListPlugin;
import kd.epm.eb.formplugin.dimension.view.BusinessModelEditPlugin;
import kd.epm.eb.formplugin.dimension.view.BusinessModelListPlugin;
import kd.epm.eb.formplugin.dimension.view.DimensionViewPlugin;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.formplugin.examine.ExamineBaseInfoPlugin;
import kd.epm.eb.formplugin.examine.ExamineListPlugin;
import kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin;
import kd.epm.eb.formplugin.forecast.ForecastConfigPlugin;
import kd.epm.eb.formplugin.forecast.PredictParamPlugin;
import kd.epm.eb.formplugin.forecast.PredictParamTargetPlugin;
import kd.epm.eb.formplugin.mapping.DimMemberMappingListPlugin;
import kd.epm.eb.formplugin.mapping.DimMemberMappingPlugin;
import kd.epm.eb.formplugin.mapping.MappingReigstPlugin;
import kd.epm.eb.formplugin.materule.AddDimmateRuleNew;
import kd.epm.eb.formplugin.memberedit.AccountMemberEdit;
import kd.epm.eb.formplugin.memberedit.DimensionMemberBaseEdit;
import kd.epm.eb.formplugin.memberedit.EntityMemberEdit;
import kd.epm.eb.formplugin.memberf7.newf7.MemberFloatF7;
import kd.epm.eb.formplugin.memberf7.newf7.MemberParamSetBg029;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractTreeF7;
import kd.epm.eb.formplugin.model.permission.ModelDistributeEditPlugin;
import kd.epm.eb.formplugin.perm.EbPermDimSettingPlugin;
import kd.epm.eb.formplugin.perm.UserPermQueryFormPlugin;
import kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSEditPlugin;
import kd.epm.eb.formplugin.report.ReportPageDimFloatFormPlugin;
import kd.epm.eb.formplugin.report.designer.ShareQuerySettingPlugin;
import kd.epm.eb.formplugin.report.mob.MobReportDetailMorePlugin;
import kd.epm.eb.formplugin.report.mob.MobReportDetailPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.report.reportview.ReportAnalysisPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin;
import kd.epm.eb.formplugin.rollingbudget.EbRollBudgetPlugin;
import kd.epm.eb.formplugin.rollingbudget.EbRollConfigPlugin;
import kd.epm.eb.formplugin.rpa.RpaEntityRefEditPlugin;
import kd.epm.eb.formplugin.rpa.RpaIntegrationCellEditPlugin;
import kd.epm.eb.formplugin.rpa.RpaIntegrationEditPlugin;
import kd.epm.eb.formplugin.rpa.RpaIntegrationListPlugin;
import kd.epm.eb.formplugin.rpa.RpaIntegrationSheetEditPlugin;
import kd.epm.eb.formplugin.rpa.RpaSchemeEditPlugin;
import kd.epm.eb.formplugin.rulebatch.RuleBatchPlugin;
import kd.epm.eb.formplugin.ruleexec.RuleExecCaseEditPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.functionEdit.RuleManageMemberEditPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.RuleExecCaseListPlugin;
import kd.epm.eb.formplugin.rulemanage.variable.AddVariableDimensionPlugin;
import kd.epm.eb.formplugin.rulemanage.variable.AddVariableMemberPlugin;
import kd.epm.eb.formplugin.scheme.EbIntegrationSchemeListPlugin;
import kd.epm.eb.formplugin.scheme.EbSchemeEditPlugin;
import kd.epm.eb.formplugin.scheme.EbSchemeSyncPlugin;
import kd.epm.eb.formplugin.scheme.EbShareDimensionDataListPlugin;
import kd.epm.eb.formplugin.sonmodel.MainSubModel;
import kd.epm.eb.formplugin.task.BgSubTaskEditPlugin;
import kd.epm.eb.formplugin.task.BgTaskDecomposePlugin;
import kd.epm.eb.formplugin.task.BgTaskDispatchPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.BgTaskPackageEditPlugin;
import kd.epm.eb.formplugin.task.BgTaskPackagePlugin;
import kd.epm.eb.formplugin.task.BgTaskPersonRemindNewPlugin;
import kd.epm.eb.formplugin.task.BgTaskTransferFormPlugin;
import kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin;
import kd.epm.eb.formplugin.template.ApplyTemplateMasterEditPlugin;
import kd.epm.eb.formplugin.template.BgFixTemplateAreaSettingPlugin;
import kd.epm.eb.formplugin.template.BgTemplateListPlugin;
import kd.epm.eb.formplugin.template.DynamicTemplateEdit;
import kd.epm.eb.formplugin.template.FixDimViewSetting;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcess;
import kd.epm.eb.formplugin.templateperm.UserTemplateQueryFormPlugin;
import kd.epm.eb.formplugin.utils.RuleAggregatePlugin;
import kd.epm.eb.formplugin.versioncopy.VersionCopyRecordListPlugin;
import kd.epm.eb.formplugin.versioncopy.VersionCopySchemeListPlugin;
import kd.epm.eb.formplugin.versioncopy.VersionCopySchemePlugin;
import kd.epm.eb.formplugin.versioncopy.VersionDataValidationPlugin;

public class BasedataEdit extends Control {

    public BasedataEdit() {
    }

    public void addBeforeF7SelectListener(Consumer consumer) {
    }

    public void addBeforeF7SelectListener(DataLockListPlugin dataLockListPlugin) {
    }

    public void addBeforeF7SelectListener(BgmdDataLockListPlugin bgmdDataLockListPlugin) {
    }

    public List<QFilter> getQFilters() {
        return null;
    }

    public void addBeforeF7SelectListener(BgmReportDatalockParamShowBg011 bgmReportDatalockParamShowBg011) {
    }

    public void addBeforeF7SelectListener(AdjustBillParamPlugin adjustBillParamPlugin) {
    }

    public void addBeforeF7SelectListener(ControlParamsSetttingPlugin controlParamsSetttingPlugin) {
    }

    public String getKey() {
        return null;
    }

    public void addBeforeF7SelectListener(EbRollConfigPlugin ebRollConfigPlugin) {
    }

    public void addBeforeF7SelectListener(EbRollBudgetPlugin ebRollBudgetPlugin) {
    }

    public void addBeforeF7SelectListener(ModelDistributeEditPlugin modelDistributeEditPlugin) {
    }

    public void addBeforeF7SelectListener(DimensionMemberBaseEdit dimensionMemberBaseEdit) {
    }

    public void setFieldKey(String key) {
    }

    public void setDisplayProp(String string) {
    }

    public void addBeforeF7SelectListener(EntityMemberEdit entityMemberEdit) {
    }

    public void addBeforeF7SelectListener(AccountMemberEdit accountMemberEdit) {
    }

    public void addBeforeF7SelectListener(ReportSchemeListPlugin reportSchemeListPlugin) {
    }

    public void addBeforeF7SelectListener(ReportSchemeEditPlugin reportSchemeEditPlugin) {
    }

    public void addBeforeF7SelectListener(ReportSchemeAssignPlugin reportSchemeAssignPlugin) {
    }

    public String getFieldKey() {
        return null;
    }

    public void addBeforeF7SelectListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void addBeforeF7SelectListener(DataModelImportBillPlugin dataModelImportBillPlugin) {
    }

    public void addBeforeF7SelectListener(BaseEbAdjustBillEditPlugin baseEbAdjustBillEditPlugin) {
    }

    public void addBeforeF7SelectListener(AdjustRuleEditPlugin adjustRuleEditPlugin) {
    }

    public void addBeforeF7SelectListener(EbAdjustProjectPlugin ebAdjustProjectPlugin) {
    }

    public void addBeforeF7SelectListener(AnalysisCanvasSplitConfigPlugin analysisCanvasSplitConfigPlugin) {
    }

    public void addBeforeF7SelectListener(AnalysisCanvasDesignPlugin analysisCanvasDesignPlugin) {
    }

    public void addBeforeF7SelectListener(AnalysisCanvasCompareEditPlugin analysisCanvasCompareEditPlugin) {
    }

    public void addBeforeF7SelectListener(AnalysisCanvasVarConfigPlugin analysisCanvasVarConfigPlugin) {
    }

    public void addBeforeF7SelectListener(AnalysisCanvasReportConfigPlugin analysisCanvasReportConfigPlugin) {
    }

    public void setModel(Object dataModel) {
    }

    public void addBeforeF7SelectListener(AnalysisCanvasChartBarLineChildPlugin analysisCanvasChartBarLineChildPlugin) {
    }

    public void addBeforeF7SelectListener(AnalysisCanvasChartMapChildPlugin analysisCanvasChartMapChildPlugin) {
    }

    public void setCaption(LocaleString localeString) {
    }

    public void addBeforeF7SelectListener(BgTaskDispatchPlugin bgTaskDispatchPlugin) {
    }

    public void addBeforeF7SelectListener(BgTaskDecomposePlugin bgTaskDecomposePlugin) {
    }

    public void addBeforeF7SelectListener(BgTaskTransferFormPlugin bgTaskTransferFormPlugin) {
    }

    public void addBeforeF7SelectListener(BgTaskPersonRemindNewPlugin bgTaskPersonRemindNewPlugin) {
    }

    public void addBeforeF7SelectListener(BgTaskExecutePlugin bgTaskExecutePlugin) {
    }

    public void addAfterF7SelectListener(Function function) {
    }

    public void addBeforeF7SelectListener(BgTaskTransferSettingPlugin bgTaskTransferSettingPlugin) {
    }

    public void addBeforeF7SelectListener(BgTaskPackageEditPlugin bgTaskPackageEditPlugin) {
    }

    public void addBeforeF7SelectListener(BgTaskPackagePlugin bgTaskPackagePlugin) {
    }

    public void addBeforeF7SelectListener(BgSubTaskEditPlugin bgSubTaskEditPlugin) {
    }

    public void addBeforeF7SelectListener(AddDimmateRuleNew addDimmateRuleNew) {
    }

    public Object getDisplayName() {
        return null;
    }

    public void setView(Object view) {
    }

    public void addBeforeF7SelectListener(FixedValueSettingListPlugin fixedValueSettingListPlugin) {
    }

    public void addBeforeF7SelectListener(FormColumnSettingPlugin formColumnSettingPlugin) {
    }

    public void addBeforeF7SelectListener(FixedValueSettingEditPlugin fixedValueSettingEditPlugin) {
    }

    public void addBeforeF7SelectListener(UserPermQueryFormPlugin userPermQueryFormPlugin) {
    }

    public void addBeforeF7SelectListener(EbPermDimSettingPlugin ebPermDimSettingPlugin) {
    }

    public void addBeforeF7SelectListener(QingAnalysisDSEditPlugin qingAnalysisDSEditPlugin) {
    }

    public void addBeforeF7SelectListener(AnnouncementPlugin announcementPlugin) {
    }

    public void addBeforeF7SelectListener(MntExecutePlanListPlugin mntExecutePlanListPlugin) {
    }

    public void addBeforeF7SelectListener(ReportAnalysisPlugin reportAnalysisPlugin) {
    }

    public Object getQFilter() {
        return null;
    }

    public void addBeforeF7SelectListener(MobReportDetailPlugin mobReportDetailPlugin) {
    }

    public void addBeforeF7SelectListener(MobReportDetailMorePlugin mobReportDetailMorePlugin) {
    }

    public void addBeforeF7SelectListener(ReportQueryListPagePlugin reportQueryListPagePlugin) {
    }

    public void setKey(Object key) {
    }

    public void addBeforeF7SelectListener(ReportPageDimFloatFormPlugin reportPageDimFloatFormPlugin) {
    }

    public void addBeforeF7SelectListener(ShareQuerySettingPlugin shareQuerySettingPlugin) {
    }

    public void addBeforeF7SelectListener(CurrencyConvertListPlugin currencyConvertListPlugin) {
    }

    public void addBeforeF7SelectListener(CurrencyConvertLogPlugin currencyConvertLogPlugin) {
    }

    public void addBeforeF7SelectListener(CurrencyConvertSchemePlugin currencyConvertSchemePlugin) {
    }

    public void click() {
    }

    public void addBeforeF7SelectListener(Function function) {
    }

    public void addBeforeF7SelectListener(OffsetEntryAddNewPluginV2 offsetEntryAddNewPluginV2) {
    }

    public void addBeforeF7SelectListener(OffsetRuleListPlugin offsetRuleListPlugin) {
    }

    public void addBeforeF7SelectListener(TargetSchemeListPlugin targetSchemeListPlugin) {
    }

    public void addBeforeF7SelectListener(TargetSchemeDimMapperPlugin targetSchemeDimMapperPlugin) {
    }

    public void addBeforeF7SelectListener(TargetSchemeDimMapperListPlugin targetSchemeDimMapperListPlugin) {
    }

    public void addBeforeF7SelectListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void addBeforeF7SelectListener(DecomposeSchemeEditPlugin decomposeSchemeEditPlugin) {
    }

    public boolean isF7Click() {
        return false;
    }

    public void addBeforeF7SelectListener(RelQueryExecuteRecordPlugin relQueryExecuteRecordPlugin) {
    }

    public void addBeforeF7SelectListener(DimMemberMappingListPlugin dimMemberMappingListPlugin) {
    }

    public void addBeforeF7SelectListener(MappingReigstPlugin mappingReigstPlugin) {
    }

    public void addBeforeF7SelectListener(DimMemberMappingPlugin dimMemberMappingPlugin) {
    }

    protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
        return null;
    }

    public void addBeforeF7SelectListener(RuleControlListPlugin ruleControlListPlugin) {
    }

    public void addAfterF7SelectListener(RuleControlListPlugin ruleControlListPlugin) {
    }

    public void addBeforeF7SelectListener(ControlBillCheckPlugin controlBillCheckPlugin) {
    }

    public void addBeforeF7SelectListener(DimMemberHistoryPlugin dimMemberHistoryPlugin) {
    }

    public void setF7BatchFill(boolean flag) {
    }

    public void addBeforeF7SelectListener(BillFieldAddPlugin billFieldAddPlugin) {
    }

    public void addBeforeF7SelectListener(BillFieldDefaultEditPlugin billFieldDefaultEditPlugin) {
    }

    public void addBeforeF7SelectListener(ControlVersionEditPlugin controlVersionEditPlugin) {
    }

    public void addBeforeF7SelectListener(RuleControlAddNewPlugin ruleControlAddNewPlugin) {
    }

    public void addBeforeF7SelectListener(ControlOperLogPlugin controlOperLogPlugin) {
    }

    public void addBeforeF7SelectListener(ControlRuleGroupAddPlugin controlRuleGroupAddPlugin) {
    }

    public void addBeforeF7SelectListener(BgmControldinemsionPlugin bgmControldinemsionPlugin) {
    }

    public void addBeforeF7SelectListener(UserTemplateQueryFormPlugin userTemplateQueryFormPlugin) {
    }

    public void addBeforeF7SelectListener(EbExamineEditPlugin ebExamineEditPlugin) {
    }

    public void addBeforeF7SelectListener(ExamineBaseInfoPlugin examineBaseInfoPlugin) {
    }

    public void addBeforeF7SelectListener(ExamineListPlugin examineListPlugin) {
    }

    public void addBeforeF7SelectListener(BgBaseDataPlugin bgBaseDataPlugin) {
    }

    public void addBeforeF7SelectListener(DataCollectionListPlugin dataCollectionListPlugin) {
    }

    public void addBeforeF7SelectListener(DataCollectionPlanPlugin dataCollectionPlanPlugin) {
    }

    public void addBeforeF7SelectListener(ExecuteCollectionListPlugin executeCollectionListPlugin) {
    }

    public void addBeforeF7SelectListener(BgmExecuteDataCollectionPlugin bgmExecuteDataCollectionPlugin) {
    }

    public void addBeforeF7SelectListener(ExecuteCollectionEditPlugin executeCollectionEditPlugin) {
    }

    public void addBeforeF7SelectListener(ExecuteDataCollectionPlugin executeDataCollectionPlugin) {
    }

    public void addBeforeF7SelectListener(EbDimMemberMapPlugin ebDimMemberMapPlugin) {
    }

    public void addBeforeF7SelectListener(EbDimMemberMapListPlugin ebDimMemberMapListPlugin) {
    }

    public void addBeforeF7SelectListener(PredictParamTargetPlugin predictParamTargetPlugin) {
    }

    public void addBeforeF7SelectListener(PredictParamPlugin predictParamPlugin) {
    }

    public void addBeforeF7SelectListener(ForecastConfigPlugin forecastConfigPlugin) {
    }

    public void addBeforeF7SelectListener(RuleBatchPlugin ruleBatchPlugin) {
    }

    public void addBeforeF7SelectListener(EbShareDimensionEditPlugin ebShareDimensionEditPlugin) {
    }

    public void addBeforeF7SelectListener(DimMemberMapperPlugin dimMemberMapperPlugin) {
    }

    public void addBeforeF7SelectListener(DataIntegrationMapListPlugin dataIntegrationMapListPlugin) {
    }

    public void addBeforeF7SelectListener(ApplyDataCompareToolPlugin applyDataCompareToolPlugin) {
    }

    public void addBeforeF7SelectListener(BgApplyBillBasePlugin bgApplyBillBasePlugin) {
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener beforeF7SelectListener) {
    }

    public String getEntryKey() {
        return null;
    }

    public void addBeforeF7SelectListener(BgApplyBillDataInitListPlugin bgApplyBillDataInitListPlugin) {
    }

    public void addBeforeF7SelectListener(CentralRelationSettingPlugin centralRelationSettingPlugin) {
    }

    public void addBeforeF7SelectListener(DataDeletePlugin dataDeletePlugin) {
    }

    public void addBeforeF7SelectListener(RpaSchemeEditPlugin rpaSchemeEditPlugin) {
    }

    public void addBeforeF7SelectListener(RpaIntegrationCellEditPlugin rpaIntegrationCellEditPlugin) {
    }

    public void addBeforeF7SelectListener(RpaIntegrationEditPlugin rpaIntegrationEditPlugin) {
    }

    public void addBeforeF7SelectListener(RpaIntegrationSheetEditPlugin rpaIntegrationSheetEditPlugin) {
    }

    public void addBeforeF7SelectListener(RpaEntityRefEditPlugin rpaEntityRefEditPlugin) {
    }

    public void addBeforeF7SelectListener(RpaIntegrationListPlugin rpaIntegrationListPlugin) {
    }

    public void addBeforeF7SelectListener(CentralControlAddVersion2 centralControlAddVersion2) {
    }

    public void addBeforeF7SelectListener(CentralControlListPlugin centralControlListPlugin) {
    }

    public void addBeforeF7SelectListener(AddCostType addCostType) {
    }

    public void addBeforeF7SelectListener(ExecuteAnalyze executeAnalyze) {
    }

    public void addBasedataFuzzySearchListener(Object executeAnalyze) {
    }

    public void addBeforeF7SelectListener(AnalyzeListSet analyzeListSet) {
    }

    public void addBeforeF7SelectListener(EntityAdjustPlugin entityAdjustPlugin) {
    }

    public void addBeforeF7SelectListener(DimensionViewGroupEditPlugin dimensionViewGroupEditPlugin) {
    }

    public void addBeforeF7SelectListener(MultiDimensionRelationListPlugin multiDimensionRelationListPlugin) {
    }

    public void addBeforeF7SelectListener(DimensionRelationListPlugin dimensionRelationListPlugin) {
    }

    public void addBeforeF7SelectListener(BaseDimensionManager baseDimensionManager) {
    }

    public void addBeforeF7SelectListener(DimensionViewPlugin dimensionViewPlugin) {
    }

    public void addBeforeF7SelectListener(BusinessModelListPlugin businessModelListPlugin) {
    }

    public void addBeforeF7SelectListener(AppScenarioListPlugin appScenarioListPlugin) {
    }

    public void addBeforeF7SelectListener(BusinessModelEditPlugin businessModelEditPlugin) {
    }

    public void setMustInput(boolean flag) {
    }

    public void addBeforeF7SelectListener(MemberParamSetBg029 memberParamSetBg029) {
    }

    public void addBeforeF7SelectListener(MemberFloatF7 memberFloatF7) {
    }

    public void addBeforeF7SelectListener(AbstractTreeF7 abstractTreeF7) {
    }

    public void addBeforeF7SelectListener(EbDatauploadloglistPlugin ebDatauploadloglistPlugin) {
    }

    public void setQFilters(Object arrayList) {
    }

    public void addBeforeF7SelectListener(EbDataUploadSchemeEditPlugin ebDataUploadSchemeEditPlugin) {
    }

    public void addBeforeF7SelectListener(BizRuleGroupList2 bizRuleGroupList2) {
    }

    public void addBeforeF7SelectListener(BizRuleVariablePlugin bizRuleVariablePlugin) {
    }

    public void addBeforeF7SelectListener(BizRuleManagePlatformPlugin bizRuleManagePlatformPlugin) {
    }

    public void addBeforeF7SelectListener(MainSubModel mainSubModel) {
    }

    public void addBeforeF7SelectListener(VersionCopySchemePlugin versionCopySchemePlugin) {
    }

    public void addBeforeF7SelectListener(VersionDataValidationPlugin versionDataValidationPlugin) {
    }

    public void addBeforeF7SelectListener(VersionCopySchemeListPlugin versionCopySchemeListPlugin) {
    }

    public void addBeforeF7SelectListener(VersionCopyRecordListPlugin versionCopyRecordListPlugin) {
    }

    public void addBeforeF7SelectListener(RuleAggregatePlugin ruleAggregatePlugin) {
    }

    public void addAfterF7SelectListener(AfterF7SelectListener afterF7SelectListener) {
    }

    public void addBeforeF7SelectListener(RuleExecCaseEditPlugin ruleExecCaseEditPlugin) {
    }

    public void addBeforeF7SelectListener(BailOrgQueryFromPlugin bailOrgQueryFromPlugin) {
    }

    public void addAfterF7SelectListener(BailOrgQueryFromPlugin bailOrgQueryFromPlugin) {
    }

    public void addBeforeF7SelectListener(BailOrgFormPlugin bailOrgFormPlugin) {
    }

    public void addAfterF7SelectListener(BailOrgFormPlugin bailOrgFormPlugin) {
    }

    public void addBeforeF7SelectListener(RuleExecCaseListPlugin ruleExecCaseListPlugin) {
    }

    public void addBeforeF7SelectListener(RuleManagePlugin3 ruleManagePlugin3) {
    }

    public void addBeforeF7SelectListener(AddVariableMemberPlugin addVariableMemberPlugin) {
    }

    public void addBeforeF7SelectListener(AddVariableDimensionPlugin addVariableDimensionPlugin) {
    }

    public void addBeforeF7SelectListener(RuleManageMemberEditPlugin ruleManageMemberEditPlugin) {
    }

    public void addBeforeF7SelectListener(EbShareDimensionDataListPlugin ebShareDimensionDataListPlugin) {
    }

    public void addBeforeF7SelectListener(EbSchemeSyncPlugin ebSchemeSyncPlugin) {
    }

    public void addBeforeF7SelectListener(EbIntegrationSchemeListPlugin ebIntegrationSchemeListPlugin) {
    }

    public void addBeforeF7SelectListener(EbSchemeEditPlugin ebSchemeEditPlugin) {
    }

    public void setQFilter(Object object) {
    }

    public void addBeforeF7SelectListener(BGMDHomePlugin bGMDHomePlugin) {
    }

    public void addBeforeF7SelectListener(DataSetEditPlugin dataSetEditPlugin) {
    }

    public void addBeforeF7SelectListener(DataSetListPlugin dataSetListPlugin) {
    }

    public void addBeforeF7SelectListener(ApprovePlanEditPlugin approvePlanEditPlugin) {
    }

    public void addBeforeF7SelectListener(ApproveDimensionAddEditPlugin approveDimensionAddEditPlugin) {
    }

    public void addBeforeF7SelectListener(ApproveDimensionlistPlugin approveDimensionlistPlugin) {
    }

    public void addBeforeF7SelectListener(FixTemplateProcess fixTemplateProcess) {
    }

    public void setEntryKey(Object memberModel) {
    }

    public void addBeforeF7SelectListener(ApplyTemplateMasterEditPlugin applyTemplateMasterEditPlugin) {
    }

    public void addBeforeF7SelectListener(BgTemplateListPlugin bgTemplateListPlugin) {
    }

    public void addBeforeF7SelectListener(BgFixTemplateAreaSettingPlugin bgFixTemplateAreaSettingPlugin) {
    }

    public void addAfterF7SelectListener(BgFixTemplateAreaSettingPlugin bgFixTemplateAreaSettingPlugin) {
    }

    public void setDraggable(boolean flag) {
    }

    public void setDroppable(boolean flag) {
    }

    public void addBeforeF7SelectListener(FixDimViewSetting fixDimViewSetting) {
    }

    public void addBeforeF7SelectListener(DynamicTemplateEdit dynamicTemplateEdit) {
    }
}
