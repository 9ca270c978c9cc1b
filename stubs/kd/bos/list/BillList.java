// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickListener;
import kd.epm.eb.formplugin.adminmode.MntExecutePlanListPlugin;
import kd.epm.eb.formplugin.analysereport.AnalyseReportTemplateListPlugin;
import kd.epm.eb.formplugin.analysereport.RptShareSchemeListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasBoxListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasCompareListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasNotePlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasShareListPlugin;
import kd.epm.eb.formplugin.analyze.AnalyzeListSet;
import kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew;
import kd.epm.eb.formplugin.bgadjust.budgetform.BaseSchemaTaskListPlugin;
import kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupList2;
import kd.epm.eb.formplugin.centralapproval.ApproveBillAttachmentPlugin;
import kd.epm.eb.formplugin.centralapproval.ApproveDimensionlistPlugin;
import kd.epm.eb.formplugin.centralized.CentralControlListPlugin;
import kd.epm.eb.formplugin.control.ControlBillCheckListPlugin;
import kd.epm.eb.formplugin.control.ControlOperLogPlugin;
import kd.epm.eb.formplugin.control.RuleControlListPlugin;
import kd.epm.eb.formplugin.control.controlprocess.replace.ControlProcessListPlugin;
import kd.epm.eb.formplugin.control.controlprocess.replace.WriteoffSchemePlugin;
import kd.epm.eb.formplugin.dataAcquisition.collection.DataCollectionListPlugin;
import kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionListPlugin;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeListPlugin;
import kd.epm.eb.formplugin.dataUpload.EbDatauploadloglistPlugin;
import kd.epm.eb.formplugin.dataUpload.ReceiveParameterListPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.EbShareDimensionList2Plugin;
import kd.epm.eb.formplugin.dataintegration.plugin.EbShareDimensionTreef7Plugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperListPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeListPlugin;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin;
import kd.epm.eb.formplugin.dimension.view.BusinessModelListPlugin;
import kd.epm.eb.formplugin.examine.ExamineListPlugin;
import kd.epm.eb.formplugin.examine.ExamineReportNewListPlugin;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportShareListPlugin;
import kd.epm.eb.formplugin.mapping.DimMemberMappingListPlugin;
import kd.epm.eb.formplugin.memberf7.memberF7New.MemberLeftTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.model.BgmdModelList;
import kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSListPlugin;
import kd.epm.eb.formplugin.report.excel.ExportFileListPlugin;
import kd.epm.eb.formplugin.report.mob.MobReportListPlugin;
import kd.epm.eb.formplugin.report.query.QueryListPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin;
import kd.epm.eb.formplugin.rollingbudget.EbRollBudgetPlugin;
import kd.epm.eb.formplugin.rollingbudget.EbRollInitListPlugin;
import kd.epm.eb.formplugin.rpa.RpaIntegrationListPlugin;
import kd.epm.eb.formplugin.ruleexec.ReportRuleCaseExecPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRecordPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.RuleExecCaseListPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.SelectExecuteCaseRangePlugin;
import kd.epm.eb.formplugin.sonmodel.MainSubModelBizrulePlugin;
import kd.epm.eb.formplugin.sonmodel.MainSubModelExaminePlugin;
import kd.epm.eb.formplugin.taskflow.TaskFlowListPlugin;
import kd.epm.eb.formplugin.template.ApplyTemplateListPlugin;
import kd.epm.eb.formplugin.template.BgTemplateListPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateHyperLinkF7Plugin;
import kd.epm.eb.formplugin.versioncopy.VersionCopyRecordListPlugin;
import kd.epm.eb.formplugin.versioncopy.VersionCopySchemeListPlugin;

public class BillList {

    public void addSetFilterListener(EbRollBudgetPlugin ebRollBudgetPlugin) {
    }

    public void addHyperClickListener(EbRollBudgetPlugin ebRollBudgetPlugin) {
    }

    public void clearSelection() {
    }

    public void refresh() {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public void addCreateListDataProviderListener(EbRollInitListPlugin ebRollInitListPlugin) {
    }

    public void addListRowClickListener(EbRollInitListPlugin ebRollInitListPlugin) {
    }

    public Object getFocusRowPkId() {
        return null;
    }

    public void setClearSelection(boolean flag) {
    }

    public void addCreateListDataProviderListener(BgmdModelList bgmdModelList) {
    }

    public Object getModel() {
        return null;
    }

    public Object getEntityType() {
        return null;
    }

    public void addSetFilterListener(Function function) {
    }

    public void addCreateListDataProviderListener(ReportSchemeEditPlugin reportSchemeEditPlugin) {
    }

    public void addCreateListColumnsListener(ReportSchemeEditPlugin reportSchemeEditPlugin) {
    }

    public Object getListModel() {
        return null;
    }

    public void clearData() {
    }

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return null;
    }

    public void setListFieldsControlColumns(List temp) {
    }

    public void refreshData() {
    }

    public void addSetFilterListener(BaseSchemaTaskListPlugin baseSchemaTaskListPlugin) {
    }

    public void addAfterBindDataListener(Consumer consumer) {
    }

    public void setCellFieldValue(String string, int i, String string2) {
    }

    public void setFilterParameter(FilterParameter filterParameter) {
    }

    public void addHyperClickListener(AnalysisCanvasNotePlugin analysisCanvasNotePlugin) {
    }

    public void addSetFilterListener(Consumer consumer) {
    }

    public void addHyperClickListener(AnalysisCanvasShareListPlugin analysisCanvasShareListPlugin) {
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return null;
    }

    public void selectRows(int i, boolean flag) {
    }

    public void addHyperClickListener(AnalysisCanvasBoxListPlugin analysisCanvasBoxListPlugin) {
    }

    public void addHyperClickListener(AnalysisCanvasListPlugin analysisCanvasListPlugin) {
    }

    public void addHyperClickListener(AnalysisCanvasCompareListPlugin analysisCanvasCompareListPlugin) {
    }

    public void addHyperClickListener(ApprovalTypeListPluginNew approvalTypeListPluginNew) {
    }

    public void addCreateListColumnsListener(Function function) {
    }

    public void clearPageSelection() {
    }

    public void selectRows(int[] ints, int focus) {
    }

    public void addHyperClickListener(TaskFlowListPlugin taskFlowListPlugin) {
    }

    public void addListRowSortListeners(Function function) {
    }

    public void addHyperClickListener(QingAnalysisDSListPlugin qingAnalysisDSListPlugin) {
    }

    public void addCreateListDataProviderListener(MntExecutePlanListPlugin mntExecutePlanListPlugin) {
    }

    public void addSetFilterListener(SetFilterListener setFilterListener) {
    }

    public void addCreateListDataProviderListener(MobReportListPlugin mobReportListPlugin) {
    }

    public void addBeforeBindDataListener(MobReportListPlugin mobReportListPlugin) {
    }

    public void addSetFilterListener(QueryListPlugin queryListPlugin) {
    }

    public void addHyperClickListener(QueryListPlugin queryListPlugin) {
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return null;
    }

    public void addSetFilterListener(ExportFileListPlugin exportFileListPlugin) {
    }

    public void addPagerClickListener(Consumer consumer) {
    }

    public void setFilter(Object object) {
    }

    public void addHyperClickListener(RptShareSchemeListPlugin rptShareSchemeListPlugin) {
    }

    public void addSetFilterListener(RptShareSchemeListPlugin rptShareSchemeListPlugin) {
    }

    public FilterParameter getFilterParameter() {
        return null;
    }

    public void addSetFilterListener(AnalyseReportTemplateListPlugin analyseReportTemplateListPlugin) {
    }

    public void addHyperClickListener(AnalyseReportTemplateListPlugin analyseReportTemplateListPlugin) {
    }

    public void clearEntryState() {
    }

    public void addPagerClickListener(PagerClickListener pagerClickListener) {
    }

    public void addHyperClickListener(HyperLinkClickListener hyperLinkClickListener) {
    }

    public void setCellStyle(List cellStyles) {
    }

    public void addCreateListDataProviderListener(Function function) {
    }

    public void addListRowClickListener(TargetSchemeListPlugin targetSchemeListPlugin) {
    }

    public void addHyperClickListener(TargetSchemeListPlugin targetSchemeListPlugin) {
    }

    public void addListRowClickListener(TargetSchemeDimMapperListPlugin targetSchemeDimMapperListPlugin) {
    }

    public void addHyperClickListener(TargetSchemeDimMapperListPlugin targetSchemeDimMapperListPlugin) {
    }

    public void addHyperClickListener(ExecuteAnalyseReportShareListPlugin executeAnalyseReportShareListPlugin) {
    }

    public void addSetFilterListener(ExecuteAnalyseReportShareListPlugin executeAnalyseReportShareListPlugin) {
    }

    public Object getDataPermQFilters() {
        return null;
    }

    public void addCreateListDataProviderListener(DimMemberMappingListPlugin dimMemberMappingListPlugin) {
    }

    public List<IListColumn> getShowListColumns() {
        return null;
    }

    public void addHyperClickListener(RuleControlListPlugin ruleControlListPlugin) {
    }

    public void addCreateListColumnsListener(RuleControlListPlugin ruleControlListPlugin) {
    }

    public void addCreateListDataProviderListener(RuleControlListPlugin ruleControlListPlugin) {
    }

    public void addSetFilterListener(RuleControlListPlugin ruleControlListPlugin) {
    }

    public void addListRowClickListener(RuleControlListPlugin ruleControlListPlugin) {
    }

    public void addCreateListDataProviderListener(ControlProcessListPlugin controlProcessListPlugin) {
    }

    public void addHyperClickListener(ControlProcessListPlugin controlProcessListPlugin) {
    }

    public void addListRowClickListener(ControlProcessListPlugin controlProcessListPlugin) {
    }

    public void addListRowClickListener(WriteoffSchemePlugin writeoffSchemePlugin) {
    }

    public void addHyperClickListener(ControlBillCheckListPlugin controlBillCheckListPlugin) {
    }

    public void addListRowDoubleClickListener(ControlOperLogPlugin controlOperLogPlugin) {
    }

    public void addSetFilterListener(ControlOperLogPlugin controlOperLogPlugin) {
    }

    public void addPackageDataListener(Function function) {
    }

    public void addHyperClickListener(ControlOperLogPlugin controlOperLogPlugin) {
    }

    public void addHyperClickListener(ExamineReportNewListPlugin examineReportNewListPlugin) {
    }

    public void addCreateListDataProviderListener(ExamineListPlugin examineListPlugin) {
    }

    public void addHyperClickListener(ExamineListPlugin examineListPlugin) {
    }

    public void addHyperClickListener(DataCollectionListPlugin dataCollectionListPlugin) {
    }

    public void addHyperClickListener(ExecuteCollectionListPlugin executeCollectionListPlugin) {
    }

    public void setSplitPage(boolean flag) {
    }

    public void addHyperClickListener(EbShareDimensionList2Plugin ebShareDimensionList2Plugin) {
    }

    public void setDraggable(boolean flag) {
    }

    public void setDroppable(boolean flag) {
    }

    public void addCreateListColumnsListener(EbShareDimensionTreef7Plugin ebShareDimensionTreef7Plugin) {
    }

    public void addCreateListDataProviderListener(EbShareDimensionTreef7Plugin ebShareDimensionTreef7Plugin) {
    }

    public void addListRowClickListener(EbShareDimensionTreef7Plugin ebShareDimensionTreef7Plugin) {
    }

    public FilterParameter getQueryFilterParameter() {
        return null;
    }

    public void bindData(Object object) {
    }

    public void addHyperClickListener(RpaIntegrationListPlugin rpaIntegrationListPlugin) {
    }

    public void addCreateListColumnsListener(CentralControlListPlugin centralControlListPlugin) {
    }

    public void addCreateListDataProviderListener(CentralControlListPlugin centralControlListPlugin) {
    }

    public void addSetFilterListener(CentralControlListPlugin centralControlListPlugin) {
    }

    public void addHyperClickListener(CentralControlListPlugin centralControlListPlugin) {
    }

    public void addHyperClickListener(AnalyzeListSet analyzeListSet) {
    }

    public void addSetFilterListener(DimensionManagerList dimensionManagerList) {
    }

    public void addCreateListDataProviderListener(DimensionManagerList dimensionManagerList) {
    }

    public void addCreateListColumnsListener(DimensionManagerList dimensionManagerList) {
    }

    public void addHyperClickListener(DimensionManagerList dimensionManagerList) {
    }

    public void addListRowClickListener(DimensionRelationListPlugin dimensionRelationListPlugin) {
    }

    public void addHyperClickListener(DimensionRelationListPlugin dimensionRelationListPlugin) {
    }

    public void addCreateListDataProviderListener(BusinessModelListPlugin businessModelListPlugin) {
    }

    public void addSetFilterListener(BusinessModelListPlugin businessModelListPlugin) {
    }

    public void addHyperClickListener(BusinessModelListPlugin businessModelListPlugin) {
    }

    public void addHyperClickListener(Function function) {
    }

    public void addSetFilterListener(MemberLeftTreeF7 memberLeftTreeF7) {
    }

    public void addListRowDoubleClickListener(ListRowClickListener listRowClickListener) {
    }

    public AbstractGrid.GridState getEntryState() {
        return null;
    }

    public void setOrderBy(Object object) {
    }

    public Object getContext() {
        return null;
    }

    public void setPageRow(Object value) {
    }

    public void setMulti(Object multiSelect) {
    }

    public void putSelectedRows(Object object) {
    }

    public Object getEntityId() {
        return null;
    }

    public void addSetFilterListener(AbstractListF7 abstractListF7) {
    }

    public void addBeforePackageDataListener(Consumer consumer) {
    }

    public Object addPackageDataListener(Consumer consumer) {
        return null;
    }

    public Object addCreateListColumnsListener(Consumer consumer) {
        return null;
    }

    public void addPagerClickListener(Function function) {
    }

    public void addListRowSelectAllListeners(Consumer consumer) {
    }

    public void addClearSelectionListener(Consumer consumer) {
    }

    public void addListRowClickListener(AbstractSelectedF7 abstractSelectedF7) {
    }

    public void addListRowDoubleClickListener(AbstractSelectedF7 abstractSelectedF7) {
    }

    public void restoreSelection(String rowId) {
    }

    public void selectRows(Object base) {
    }

    public void addCreateListDataProviderListener(EbDatauploadloglistPlugin ebDatauploadloglistPlugin) {
    }

    public void addHyperClickListener(EbDataUploadSchemeListPlugin ebDataUploadSchemeListPlugin) {
    }

    public void addHyperClickListener(ReceiveParameterListPlugin receiveParameterListPlugin) {
    }

    public void addSetFilterListener(ReceiveParameterListPlugin receiveParameterListPlugin) {
    }

    public void addHyperClickListener(BizRuleGroupList2 bizRuleGroupList2) {
    }

    public void addCreateListDataProviderListener(Consumer consumer) {
    }

    public void addCreateListDataProviderListener(MainSubModelBizrulePlugin mainSubModelBizrulePlugin) {
    }

    public void addHyperClickListener(MainSubModelBizrulePlugin mainSubModelBizrulePlugin) {
    }

    public void addHyperClickListener(MainSubModelExaminePlugin mainSubModelExaminePlugin) {
    }

    public void addSetFilterListener(VersionCopySchemeListPlugin versionCopySchemeListPlugin) {
    }

    public void addCreateListDataProviderListener(VersionCopySchemeListPlugin versionCopySchemeListPlugin) {
    }

    public void addCreateListColumnsListener(VersionCopySchemeListPlugin versionCopySchemeListPlugin) {
    }

    public void addHyperClickListener(VersionCopySchemeListPlugin versionCopySchemeListPlugin) {
    }

    public void addCreateListColumnsListener(VersionCopyRecordListPlugin versionCopyRecordListPlugin) {
    }

    public void addCreateListDataProviderListener(VersionCopyRecordListPlugin versionCopyRecordListPlugin) {
    }

    public void addHyperClickListener(VersionCopyRecordListPlugin versionCopyRecordListPlugin) {
    }

    public void addHyperClickListener(ReportRuleCaseExecPlugin reportRuleCaseExecPlugin) {
    }

    public String getEntryEntity() {
        return null;
    }

    public void addHyperClickListener(RuleExecCaseListPlugin ruleExecCaseListPlugin) {
    }

    public void addSetFilterListener(RuleExecCaseListPlugin ruleExecCaseListPlugin) {
    }

    public void addCreateListDataProviderListener(RuleExecCaseListPlugin ruleExecCaseListPlugin) {
    }

    public void addSetFilterListener(ExecuteRecordPlugin executeRecordPlugin) {
    }

    public void addListRowClickListener(ExecuteRecordPlugin executeRecordPlugin) {
    }

    public void addHyperClickListener(ExecuteRecordPlugin executeRecordPlugin) {
    }

    public void addSetFilterListener(SelectExecuteCaseRangePlugin selectExecuteCaseRangePlugin) {
    }

    public void addHyperClickListener(SelectExecuteCaseRangePlugin selectExecuteCaseRangePlugin) {
    }

    public void addSetFilterListener(ApproveBillAttachmentPlugin approveBillAttachmentPlugin) {
    }

    public void addCreateListDataProviderListener(ApproveBillAttachmentPlugin approveBillAttachmentPlugin) {
    }

    public void addHyperClickListener(ApproveBillAttachmentPlugin approveBillAttachmentPlugin) {
    }

    public void addCreateListDataProviderListener(ApproveDimensionlistPlugin approveDimensionlistPlugin) {
    }

    public void addSetFilterListener(ApproveDimensionlistPlugin approveDimensionlistPlugin) {
    }

    public void addHyperClickListener(ApproveDimensionlistPlugin approveDimensionlistPlugin) {
    }

    public Object getBillFormId() {
        return null;
    }

    public void setEntityId(Object string) {
    }

    public void setBillFormId(Object entitytNum) {
    }

    public void setEntryEntity(Object entitytNum) {
    }

    public void addListRowClickListener(FixTemplateHyperLinkF7Plugin fixTemplateHyperLinkF7Plugin) {
    }

    public void addListRowDoubleClickListener(FixTemplateHyperLinkF7Plugin fixTemplateHyperLinkF7Plugin) {
    }

    public void addHyperClickListener(ApplyTemplateListPlugin applyTemplateListPlugin) {
    }

    public void addCreateListDataProviderListener(BgTemplateListPlugin bgTemplateListPlugin) {
    }
}
