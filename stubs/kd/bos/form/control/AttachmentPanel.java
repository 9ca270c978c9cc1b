// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.analysereport.AttachePopupPlugin;
import kd.epm.eb.formplugin.applybill.BgApplyAuditBillPlugin;
import kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin;
import kd.epm.eb.formplugin.applybill.fileImport.RejectUserImportPlugin;
import kd.epm.eb.formplugin.bailorg.BailOrgImportFormPlugin;
import kd.epm.eb.formplugin.billimpexp.AbstractImportTempPlugin;
import kd.epm.eb.formplugin.centerscheme.CentralSchemeImportPlugin;
import kd.epm.eb.formplugin.centralrelation.CentralRelationImportPlugin;
import kd.epm.eb.formplugin.control.RuleControlImportPlugin;
import kd.epm.eb.formplugin.control.budgetwarnning.ControlWarningRecipientMappingImportPlugin;
import kd.epm.eb.formplugin.control.budgetwarnning.WarnningTargetImportPlugin;
import kd.epm.eb.formplugin.dataModelTrans.DataModelImportBillPlugin;
import kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationUploadPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DimMemberUploadPlugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeImportPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperImportPlugin;
import kd.epm.eb.formplugin.decomposescheme.SplitSchemeImport;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUploadPlugin;
import kd.epm.eb.formplugin.dimension.dimensionrelation.MultiDimensionRelationUploadPlugin;
import kd.epm.eb.formplugin.examine.ExamineAnnotationV1Plugin;
import kd.epm.eb.formplugin.importplugin.CustomPropertyImport;
import kd.epm.eb.formplugin.importplugin.DimMemImportBasePlugin;
import kd.epm.eb.formplugin.mapping.DimMappingImportPlugin;
import kd.epm.eb.formplugin.perm.DimMembPermImportPlugin;
import kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSConfigImportPlugin;
import kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin;
import kd.epm.eb.formplugin.rpa.RpaEntityRefImportPlugin;
import kd.epm.eb.formplugin.rpa.RpaIntegrationEditPlugin;
import kd.epm.eb.formplugin.rulemanage.dynamic.ImportPlugin;
import kd.epm.eb.formplugin.task.importAndExport.TaskDecomposeImport;
import kd.epm.eb.formplugin.task.importAndExport.TaskDispatchImportPlugin;
import kd.epm.eb.formplugin.template.weavedesc.TemplateWeaveDescSettingPlugin;
import kd.epm.eb.formplugin.templateImport.TemplateImport;

public class AttachmentPanel extends Control {

    public void addUploadListener(DataModelImportBillPlugin dataModelImportBillPlugin) {
    }

    public void addUploadListener(SplitSchemeImport splitSchemeImport) {
    }

    public void addUploadListener(TaskDecomposeImport taskDecomposeImport) {
    }

    public void addUploadListener(TaskDispatchImportPlugin taskDispatchImportPlugin) {
    }

    public void addUploadListener(DimMembPermImportPlugin dimMembPermImportPlugin) {
    }

    public void addUploadListener(QingAnalysisDSConfigImportPlugin qingAnalysisDSConfigImportPlugin) {
    }

    public void bindData(ArrayList arrayList) {
    }

    public void bindData(List eb_reportattachment) {
    }

    public void addUploadListener(BgmReportImportDataPlugin bgmReportImportDataPlugin) {
    }

    public void addBeforeUploadListener(BgmReportImportDataPlugin bgmReportImportDataPlugin) {
    }

    public void addUploadListener(AttachePopupPlugin attachePopupPlugin) {
    }

    public void addDownloadListener(AttachePopupPlugin attachePopupPlugin) {
    }

    public List<Map<String, Object>> getAttachmentData() {
        return null;
    }

    public void addUploadListener(TargetSchemeDimMapperImportPlugin targetSchemeDimMapperImportPlugin) {
    }

    public void addUploadListener(DecomposeImportPlugin decomposeImportPlugin) {
    }

    public void addUploadListener(AbstractImportTempPlugin abstractImportTempPlugin) {
    }

    public void addUploadListener(TemplateImport templateImport) {
    }

    public void addUploadListener(DimMappingImportPlugin dimMappingImportPlugin) {
    }

    public void addUploadListener(WarnningTargetImportPlugin warnningTargetImportPlugin) {
    }

    public void addUploadListener(ControlWarningRecipientMappingImportPlugin controlWarningRecipientMappingImportPlugin) {
    }

    public void addUploadListener(RuleControlImportPlugin ruleControlImportPlugin) {
    }

    public void addUploadListener(ExamineAnnotationV1Plugin examineAnnotationV1Plugin) {
    }

    public void addUploadListener(DimMemberUploadPlugin dimMemberUploadPlugin) {
    }

    public void addUploadListener(DataIntegrationUploadPlugin dataIntegrationUploadPlugin) {
    }

    public void addUploadListener(RejectUserImportPlugin rejectUserImportPlugin) {
    }

    public void addOperaClickListener(BgApplyAuditBillPlugin bgApplyAuditBillPlugin) {
    }

    public void addUploadListener(BgApplyBillBasePlugin bgApplyBillBasePlugin) {
    }

    public void addDownloadListener(BgApplyBillBasePlugin bgApplyBillBasePlugin) {
    }

    public void addOperaClickListener(BgApplyBillBasePlugin bgApplyBillBasePlugin) {
    }

    public void addAttachOperaBtn(List btns) {
    }

    public void addUploadListener(CentralRelationImportPlugin centralRelationImportPlugin) {
    }

    public void addUploadListener(RpaEntityRefImportPlugin rpaEntityRefImportPlugin) {
    }

    public void addUploadListener(RpaIntegrationEditPlugin rpaIntegrationEditPlugin) {
    }

    public void addUploadListener(MultiDimensionRelationUploadPlugin multiDimensionRelationUploadPlugin) {
    }

    public void addUploadListener(DimensionRelationUploadPlugin dimensionRelationUploadPlugin) {
    }

    public void addUploadListener(DataUploadAccountImportPlugin dataUploadAccountImportPlugin) {
    }

    public void addUploadListener(CentralSchemeImportPlugin centralSchemeImportPlugin) {
    }

    public void addUploadListener(BailOrgImportFormPlugin bailOrgImportFormPlugin) {
    }

    public void addUploadListener(ImportPlugin importPlugin) {
    }

    public void addUploadListener(DimMemImportBasePlugin dimMemImportBasePlugin) {
    }

    public void addUploadListener(CustomPropertyImport customPropertyImport) {
    }

    public void setCollapse(boolean flag) {
    }

    public void addUploadListener(TemplateWeaveDescSettingPlugin templateWeaveDescSettingPlugin) {
    }

    public void addDownloadListener(TemplateWeaveDescSettingPlugin templateWeaveDescSettingPlugin) {
    }

    public void upload(List attachments) {
    }
}
