// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasCompareEditPlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartBatchPlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartRangePlugin;
import kd.epm.eb.formplugin.analyze.AddCostType;
import kd.epm.eb.formplugin.centralapproval.ApproveDimensionDefautPlugin;
import kd.epm.eb.formplugin.combinoffset.OffsetRuleSettingPlugin;
import kd.epm.eb.formplugin.control.ControlVersionEditPlugin;
import kd.epm.eb.formplugin.dataAcquisition.memberMap.EbDimMemberMapPlugin;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadRecordPlugin;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeEditPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationFilterEditPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperPlugin;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin;
import kd.epm.eb.formplugin.dimension.view.BusinessModelEditPlugin;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.formplugin.examine.ExamineFormulaSettingPlugin;
import kd.epm.eb.formplugin.mapping.DimMemberMappingPlugin;
import kd.epm.eb.formplugin.memberedit.AccountMemberEdit;
import kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSConfigPlugin;
import kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSEditPlugin;
import kd.epm.eb.formplugin.report.ReportPageDimFloatFormPlugin;
import kd.epm.eb.formplugin.report.designer.ReportQueryDesigner;
import kd.epm.eb.formplugin.report.mob.MobReportMembSettingF7Plugin;
import kd.epm.eb.formplugin.rollingbudget.EbRollConfigPlugin;
import kd.epm.eb.formplugin.template.BgFixTemplateAreaSettingPlugin;
import kd.epm.eb.formplugin.template.BgFixTemplateDimSettingPlugin;
import kd.epm.eb.formplugin.template.BgTemplatePartitionSettingPlugin;

public class TextEdit {

    public TextEdit() {
    }

    public void addClickListener(EbRollConfigPlugin ebRollConfigPlugin) {
    }

    public void addClickListener(AccountMemberEdit accountMemberEdit) {
    }

    public void setCaption(LocaleString localeString) {
    }

    public void addClickListener(AnalysisCanvasCompareEditPlugin analysisCanvasCompareEditPlugin) {
    }

    public void addClickListener(AnalysisCanvasChartRangePlugin analysisCanvasChartRangePlugin) {
    }

    public void addClickListener(AnalysisCanvasChartBatchPlugin analysisCanvasChartBatchPlugin) {
    }

    public void setView(Object view) {
    }

    public void setModel(Object model) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void addClickListener(QingAnalysisDSConfigPlugin qingAnalysisDSConfigPlugin) {
    }

    public void addClickListener(QingAnalysisDSEditPlugin qingAnalysisDSEditPlugin) {
    }

    public void addClickListener(MobReportMembSettingF7Plugin mobReportMembSettingF7Plugin) {
    }

    public void setEntryKey(Object memberTreemodelByNumber) {
    }

    public void addClickListener(ReportPageDimFloatFormPlugin reportPageDimFloatFormPlugin) {
    }

    public void setKey(Object key) {
    }

    public void addClickListener(ReportQueryDesigner reportQueryDesigner) {
    }

    public void addClickListener(OffsetRuleSettingPlugin offsetRuleSettingPlugin) {
    }

    public void addClickListener(TargetSchemeDimMapperPlugin targetSchemeDimMapperPlugin) {
    }

    public void addClickListener(DimMemberMappingPlugin dimMemberMappingPlugin) {
    }

    public void addClickListener(ControlVersionEditPlugin controlVersionEditPlugin) {
    }

    public void addClickListener(EbExamineEditPlugin ebExamineEditPlugin) {
    }

    public void addClickListener(ExamineFormulaSettingPlugin examineFormulaSettingPlugin) {
    }

    public void addClickListener(EbDimMemberMapPlugin ebDimMemberMapPlugin) {
    }

    public void setMustInput(boolean flag) {
    }

    public void addClickListener(DataIntegrationFilterEditPlugin dataIntegrationFilterEditPlugin) {
    }

    public void addClickListener(AddCostType addCostType) {
    }

    public void addClickListener(DimensionRelationListPlugin dimensionRelationListPlugin) {
    }

    public void addClickListener(BusinessModelEditPlugin businessModelEditPlugin) {
    }

    public void addClickListener(EbDataUploadSchemeEditPlugin ebDataUploadSchemeEditPlugin) {
    }

    public void addClickListener(EbDataUploadRecordPlugin ebDataUploadRecordPlugin) {
    }

    public void setVisible(Object object, boolean flag) {
    }

    public Object getKey() {
        return null;
    }

    public void addTips(Tips tips) {
    }

    public void addClickListener(ApproveDimensionDefautPlugin approveDimensionDefautPlugin) {
    }

    public void addInputFocusListener(BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin) {
    }

    public void setDraggable(boolean flag) {
    }

    public void setDroppable(boolean flag) {
    }

    public void addClickListener(BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin) {
    }

    public boolean isFireFocus() {
        return false;
    }

    public void addClickListener(BgFixTemplateDimSettingPlugin bgFixTemplateDimSettingPlugin) {
    }

    public void addInputFocusListener(BgFixTemplateAreaSettingPlugin bgFixTemplateAreaSettingPlugin) {
    }
}
