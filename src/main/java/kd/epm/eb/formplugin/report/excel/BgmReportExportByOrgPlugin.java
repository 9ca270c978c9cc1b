/*
 * Runs the "export by organization" dialog: when the user clicks btn_ok, it builds one report
 * export request and hands it to the shared export controller. Each getter reads an id from the
 * opener's custom show parameters, and click copies these ids, together with the chosen
 * organization range from the form model, into a ReportExportDataRequest of type EXPORT_BY_ORG.
 * The controller's result map decides which notification is shown. The map is then returned to the
 * parent and the dialog closes.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 按组织导出-弹窗
 */
public class BgmReportExportByOrgPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BgmReportExportByOrgPlugin.class);

    /**
     * A single controller instance from getInstance is held statically and shared by every dialog
     * of this class.
     */
    private static final ReportExportDataController reportExportDataController = ReportExportDataController.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok is registered, so click below is reached only for that button.
        this.addClickListeners("btn_ok");
    }

    /**
     * Reads the model from the "model" custom parameter set by the opener; the private getters
     * below read their ids the same way, each from its own parameter key.
     */
    @Override
    public Long getModelId() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        return IDUtils.toLong(model);
    }

    private Long getSchemeAssignId() {
        Object schemeAssignId = this.getView().getFormShowParameter().getCustomParam("schemeAssignId");
        return IDUtils.toLong(schemeAssignId);
    }

    private Long getSchemeId() {
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
        return IDUtils.toLong(schemeId);
    }

    private Long getPeriodId() {
        Object period = this.getView().getFormShowParameter().getCustomParam("period");
        return IDUtils.toLong(period);
    }

    private Long getDataTypeId() {
        Object dataType = this.getView().getFormShowParameter().getCustomParam("dataType");
        return IDUtils.toLong(dataType);
    }

    private Long getVersionId() {
        Object version = this.getView().getFormShowParameter().getCustomParam("version");
        return IDUtils.toLong(version);
    }

    private Long getOrgViewId() {
        Object orgViewId = this.getView().getFormShowParameter().getCustomParam("orgViewId");
        return IDUtils.toLong(orgViewId);
    }

    private Long getCurrentEntityId() {
        Object currentEntity = this.getView().getFormShowParameter().getCustomParam("currentEntity");
        return IDUtils.toLong(currentEntity);
    }

    private Long getDataSetId() {
        Object dataSetId = this.getView().getFormShowParameter().getCustomParam("dataSetId");
        return IDUtils.toLong(dataSetId);
    }

    private Set<Long> getTemplateIdSet() {
        Object templateIdSet = this.getView().getFormShowParameter().getCustomParam("templateIdSet");
        // The opener passes template ids as a Base64 string of a serialized set; when the
        // parameter is absent an empty set is returned, so the request always gets a set object.
        if (templateIdSet != null) return (Set) SerializationUtils.deSerializeFromBase64(templateIdSet.toString());
        return new HashSet<>(16);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                // With no range chosen the click returns early: nothing is exported and the dialog
                // stays open.
                Object orgrange = this.getModel().getValue("orgrange");
                if (orgrange == null) {
                    return;
                }
                ReportExportDataRequest request = new ReportExportDataRequest();
                request.setEntityId(getCurrentEntityId());
                String fileName = ResManager.loadKDString("导出文件", "BgmReportExportDataPlugin_14", "epm-eb-formplugin", new Object[]{});
                request.setFileName(fileName);
                request.setExportData(true);
                request.setProcessType(ProcessTypeEnum.REPORT);
                request.setExportTypeEnum(ReportExportTypeEnum.EXPORT_BY_ORG);
                request.setEntityViewId(getOrgViewId());
                request.setReportProcessId(getSchemeAssignId());
                request.setModelId(getModelId());
                request.setExportByOrgTemplateIdSet(getTemplateIdSet());

                // 维度信息
                request.setSchemeId(getSchemeId());
                request.setPeriodId(getPeriodId());
                request.setDataTypeId(getDataTypeId());
                request.setVersionId(getVersionId());
                request.setDataSetId(getDataSetId());
                request.setUserId(this.getUserId());
                // The range field holds a numeric code, e.g. "1" becomes 1 and is mapped by
                // RangeEnum.getRangeByVal; a non-numeric value makes parseInt throw
                // NumberFormatException.
                RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(orgrange.toString()));
                request.setExportByOrgRange(rangeByVal);

                // The controller takes a list of requests; this dialog always sends exactly one.
                List<ReportExportDataRequest> reportExportDataRequestList = new ArrayList<>(16);
                reportExportDataRequestList.add(request);
                Map<String, String> returnTipsMap = reportExportDataController.exportReportData(reportExportDataRequestList, this.getView(), null);
                // A non-blank success message wins over the failed message; a null map shows
                // nothing but is still returned to the parent before closing.
                if (returnTipsMap != null) {
                    String success = returnTipsMap.get("success");
                    String failed = returnTipsMap.get("failed");
                    if (StringUtils.isNotBlank(success)) {
                        this.getView().showSuccessNotification(success);
                    } else if (StringUtils.isNotBlank(failed)) {
                        this.getView().showTipNotification(failed);
                    }
                }
                this.getView().returnDataToParent(returnTipsMap);
                this.getView().close();
            default:
                break;
        }
    }
}
