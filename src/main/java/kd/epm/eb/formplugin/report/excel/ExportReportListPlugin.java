/*
 * Runs a dialog that gathers export options for one report template and hands them back to the
 * opening form as a one-element list of ReportExportDataRequest. When the form is created, it
 * limits the bill list to the template id passed in and loads the user's remembered checkbox
 * choices (skipped for template export). It then shows or hides option fields by export type and
 * defaults the include-data flag from approval status. Most inputs are read from the show
 * parameter's custom params, while the checkbox and size values come from the model. Clicking
 * btn_export saves the remembered choices, builds the request, returns it to the parent and closes
 * the view.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.excel.controller.ExportReportListUserRememberController;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

/**
 * 根据报表导出
 *
 */
public class ExportReportListPlugin extends AbstractBaseFormPlugin {


    /**
     * Shared by every instance of the plugin; each call below scopes its remembered values by the
     * form key "bgm_exportreportlist".
     */
    private static final ExportReportListUserRememberController userRememberController = ExportReportListUserRememberController.getInstance();


    @Override
    public void afterCreateNewData(EventObject e) {

        Long templateId = getTemplateId();
        // Creation stops here when no usable template id was passed, before any control is
        // configured.
        if (IDUtils.isEmptyLong(templateId)) {
            throw new KDBizException(ResManager.loadKDString("模板获取失败。",
                    "ExportReportListPlugin_01", "epm-eb-formplugin", new Object[0]));
        }

        // Narrows the bill list to the single template row whose id equals templateId.
        BillList billlistap = this.getView().getControl("billlistap");
        QFilter filter = new QFilter("id", "=", templateId);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billlistap.setFilterParameter(fp);


        // Runs before setVisible and setDefault; it throws if a remembered value cannot be loaded
        // for data export, so the later steps then do not run.
        setUserRememberValue();

        setVisible();
        setDefault();

    }

    private void setDefault() {
        this.getModel().setValue("isexportdata", this.getDefaultIncludeData());
    }

    /**
     * Returns true when the loaded report process's approval bill status is "B" or "E". Otherwise
     * it falls back to the billstatus custom param with the same test. For example, a stored
     * status "A" with param "E" gives true, and a missing record with no param gives false.
     */
    private boolean getDefaultIncludeData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        Object billstatus = customParams.get("billstatus");

        Long reportProcessId = getReportProcessId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportProcessId, "eb_reportprocess");
        // A report process that cannot be loaded, or one without an approval bill, skips straight
        // to the custom param check.
        if (dynamicObject != null) {
            DynamicObject approvebill = dynamicObject.getDynamicObject("approvebill");
            if (approvebill != null) {
                String billstatus1 = approvebill.getString("billstatus");
                if (StringUtils.equals("B", billstatus1) || StringUtils.equals("E", billstatus1)) {
                    return true;
                }
            }
        }


        if (billstatus != null && (
                StringUtils.equals("B", billstatus.toString()) || StringUtils.equals("E", billstatus.toString())
        )) {
            return true;
        }

        return false;
    }

    /**
     * Data export shows only the two checkboxes, and template export shows only isexportdata. When
     * the exportType param is absent, getExportTypeEnum returns null and both groups are hidden.
     */
    private void setVisible() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();

        this.getView().setVisible(
                ReportExportTypeEnum.EXPORT_DATA == exportTypeEnum,
                new String[]{"checkbox_isdividecell", "checkbox_includepagedim"}
        );
        this.getView().setVisible(
                ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum,
                new String[]{"isexportdata"}
        );
    }

    /**
     * 设置用户记忆值
     */
    private void setUserRememberValue() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();

        // Template export keeps the checkboxes at their model defaults. A null export type does
        // not return here, so it still loads the remembered values.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }

        UserRememberEntity userRemember = userRememberController.getIsDivideCell("bgm_exportreportlist");
        // A missing remembered value throws, so the dialog cannot open without it.
        if (userRemember == null) {
            throw new KDBizException(ResManager.loadKDString("获取合并单元格拆分的用户记忆失败。",
                    "ExportReportListPlugin_02", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("checkbox_isdividecell", userRemember.getValue());


        UserRememberEntity isIncludePageDim = userRememberController.getIsIncludePageDim("bgm_exportreportlist");
        if (isIncludePageDim == null) {
            throw new KDBizException(ResManager.loadKDString("获取包含页面维的用户记忆失败。",
                    "ExportReportListPlugin_03", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("checkbox_includepagedim", isIncludePageDim.getValue());


    }

    private Long getCurrentOrgId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("entityId"));
    }

    private Long getTemplateId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("templateId"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_export");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The key of the clicked control decides which action runs; only btn_export is handled.
        String clickKey = ((Control) evt.getSource()).getKey();

        if (StringUtils.equals("btn_export", clickKey)) {

            // The choices are saved before the request is built, so they stay stored even if
            // building later throws.
            handleUserRemember();

            List<ReportExportDataRequest> reportExportDataRequests = this.exportReportData();

            // The parent form receives the list built above as the dialog's return data.
            this.getView().returnDataToParent(reportExportDataRequests);
            this.getView().close();
        }
    }

    /**
     * 处理用户记忆。
     */
    private void handleUserRemember() {

        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();

        // Mirrors setUserRememberValue: template export neither loads nor saves the checkbox
        // choices.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }


        userRememberController.saveIsDivideCell(this.isDivideCell(), "bgm_exportreportlist");
        userRememberController.saveIsIncludePageDim(this.isIncludePageDim(), "bgm_exportreportlist");
    }

    /**
     * Every exception from building the request is rethrown as a KDBizException. A business
     * exception keeps only its message; any other exception is turned into text by
     * ThrowableHelper.
     */
    private List<ReportExportDataRequest> exportReportData() {
        try {
            return createReportExportDataRequestList();

        } catch (Exception exception) {
            log.error(this.getClass().getName());
            log.error(exception);

            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            } else {
                throw new KDBizException(ThrowableHelper.toString(exception));
            }
        }
    }

    private boolean isExportData() {
        return (boolean) this.getModel().getValue("isexportdata");
    }



    private List<ReportExportDataRequest> createReportExportDataRequestList() {
        // Exactly one request is added, so the returned list always has one element.
        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);

        Map<String, String> defaultDimMemberMap = getDefaultDimMemberMap();
        // Arguments are positional and must follow the constructor's parameter order. Each getter
        // reads its custom param at call time, and getExcelFileName and getExcelSheetName each
        // load the template record.
        ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(getTemplateId(),
                getCurrentOrgId(),
                getOrgViewId(),
                getReportProcessId(),
                getProcessId(),
                getProcessTypeEnum(),
                getModelId(),
                isDivideCell(),
                isIncludePageDim(),
                defaultDimMemberMap,
                this.getDataUnit(),
                getExcelFileName(),
                getExcelSheetName(),
                getExportTypeEnum(),
                true,
                isExportData()
        );

        reportExportDataRequests.add(reportExportDataRequest);

        //是否显示空行空列
        reportExportDataRequest.setShowEmptyRow(this.isShowEmptyRow());
        reportExportDataRequest.setShowEmptyCol(this.isShowEmptyCol());


        // 根据对话框中选择来决定导出成员的显示格式
        MemberDisplayTypeEnum showDimType = getShowDimType();

        // At most one of these eight flags is true, because each compares the same value with a
        // different constant. A display type outside these eight leaves all of them false.
        reportExportDataRequest.setShowDimNumber(showDimType == MemberDisplayTypeEnum.NUMBER);

        reportExportDataRequest.setShowDimName(showDimType == MemberDisplayTypeEnum.NAME);

        reportExportDataRequest.setShowDimNameNumber(showDimType == MemberDisplayTypeEnum.NAMEANDNUMBER);

        reportExportDataRequest.setShowDimSimNameNumber(showDimType == MemberDisplayTypeEnum.SIMNAMENUMBER);

        reportExportDataRequest.setShowDimLongName(showDimType == MemberDisplayTypeEnum.LONGNAME);

        reportExportDataRequest.setShowDimLongNumber(showDimType == MemberDisplayTypeEnum.LONGNUMBER);

        reportExportDataRequest.setShowDimLongNameNumber(showDimType == MemberDisplayTypeEnum.LONGNAMENUMBER);

        reportExportDataRequest.setShowSimName(showDimType == MemberDisplayTypeEnum.SIMPLENAME);

        //设置模型的标识字符串
        reportExportDataRequest.setFormId(getBizEntityNumber());

        // Null when no filterInfo was passed.
        reportExportDataRequest.setFilterMemberList(this.getFilter());

        //导出最大行数
        IDataEntityProperty MAXEXPORTSIZEProp = this.getModel().getProperty("maxexportsize");
        // Each of these three fields is set only if the model defines the property. The value is
        // parsed from its text, so non-numeric text throws NumberFormatException, which
        // exportReportData rethrows as KDBizException.
        if(MAXEXPORTSIZEProp != null){
            Object maxexportsizeObj = this.getModel().getValue("maxexportsize");
            reportExportDataRequest.setMaxExportSize(Integer.parseInt(maxexportsizeObj.toString()));
        }
        //导出线程失败超时时间
        IDataEntityProperty EXPORTTIMOUTProp = this.getModel().getProperty("exporttimout");
        if(EXPORTTIMOUTProp != null){
            Object exporttimoutObj = this.getModel().getValue("exporttimout");
            reportExportDataRequest.setExportTimeout(Integer.parseInt(exporttimoutObj.toString()));
        }
        //浮动行最大导出大小
        IDataEntityProperty MAXEXPORTFLOATROWSIZEProp = this.getModel().getProperty("maxexportfloatrowsize");
        if(MAXEXPORTFLOATROWSIZEProp != null){
            Object maxexportfloatrowsizeObj = this.getModel().getValue("maxexportfloatrowsize");
            reportExportDataRequest.setMaxExportFloatRowSize(Integer.parseInt(maxexportfloatrowsizeObj.toString()));
        }

        return reportExportDataRequests;
    }

    private ReportExportTypeEnum getExportTypeEnum() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object exportType = formShowParameter.getCustomParam("exportType");
        if (exportType == null) {
            return null;
        }

        // Any present value whose text differs from EXPORT_DATA maps to EXPORT_TEMPLATE; only an
        // absent param yields null.
        return StringUtils.equals(exportType.toString(), ReportExportTypeEnum.EXPORT_DATA.toString()) ?
                ReportExportTypeEnum.EXPORT_DATA :
                ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    private List<Map<String,List<MemberCondition>>> getFilter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String filterInfo = (String) formShowParameter.getCustomParam("filterInfo");
        if(StringUtils.isNotEmpty(filterInfo)) {
            // filterInfo is a serialized string that ObjectSerialUtil turns back into the member
            // condition list; the cast is unchecked.
            return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfo);
        }
        return null;
    }

    /**
     * 从传进的参数来获取把成员按照哪种方式显示
     *
     * @return
     */
    private MemberDisplayTypeEnum getShowDimType() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Object showDimType = formShowParameter.getCustomParam("showDimType");

        // A missing param, or an index that matches no constant, falls back to NAME. A value that
        // is not a number throws NumberFormatException.
        if (showDimType == null) {
            return MemberDisplayTypeEnum.NAME;
        }

        int i = Integer.parseInt(showDimType.toString());
        for (final MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
            if (value.index == i) {
                return value;
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }


    private boolean isShowEmptyRow() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isShowEmptyRow = formShowParameter.getCustomParam("isShowEmptyRow");

        // An absent param means show empty rows. A present param counts only if it is a Boolean
        // object, so the string "true" gives false here.
        if (isShowEmptyRow == null) {
            return true;
        }
        return isShowEmptyRow instanceof Boolean ? (boolean) isShowEmptyRow : false;
    }

    private boolean isShowEmptyCol() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isShowEmptyCol = formShowParameter.getCustomParam("isShowEmptyCol");


        // Unlike isShowEmptyRow, any value whose text is exactly "true" counts. For example, the
        // string "true" gives true here but false for rows.
        if (isShowEmptyCol == null) {
            return true;
        }

        return StringUtils.equals("true", isShowEmptyCol.toString());
    }

    /**
     * 流程 类型
     *
     * @return
     */
    private ProcessTypeEnum getProcessTypeEnum() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object processType = formShowParameter.getCustomParam("processType");

        if (processType == null) {
            return null;
        }

        // The param's text is compared with each constant's getNumber(); no match gives null, the
        // same as an absent param.
        String s = String.valueOf(processType);
        for (ProcessTypeEnum value : ProcessTypeEnum.values()) {
            if (value.getNumber().equals(s)) {
                return value;
            }
        }
        return null;
    }

    private Long getOrgViewId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object orgViewId = formShowParameter.getCustomParam("orgViewId");
        // An absent param is passed on as null instead of going through IDUtils.toLong.
        if (orgViewId == null) {
            return null;
        }

        return IDUtils.toLong(orgViewId);
    }

    private Integer getDataUnit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object dataUnit = formShowParameter.getCustomParam("dataUnit");
        // A present value must be integer text, or parseInt throws.
        if (dataUnit == null) {
            return null;
        }

        return Integer.parseInt(dataUnit.toString());
    }



    private Map<String, String> getDefaultDimMemberMap() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object defaultDimMemberMap = formShowParameter.getCustomParam("defaultDimMemberMap");
        if (defaultDimMemberMap == null) {
            // An absent param yields a new empty map, so the request never receives null here.
            return new HashMap<>(16);
        }

        // The param is JSON text parsed into a raw HashMap of dimension keys to member values.
        return SerializationUtils.fromJsonString(defaultDimMemberMap.toString(), HashMap.class);
    }

    private Long getProcessId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Reads "processId", a different param from the "reportProcessId" read below.
        Object reportProcessIdObj = formShowParameter.getCustomParam("processId");

        return IDUtils.toLong(reportProcessIdObj);
    }

    private Long getReportProcessId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object reportProcessIdObj = formShowParameter.getCustomParam("reportProcessId");

        return IDUtils.toLong(reportProcessIdObj);
    }

    private String getEntityName() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("entityName");
    }

    private String getTemplateName() {
        // Loaded again on each call; an unloadable template yields an empty name.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getTemplateId(), "eb_templateentity");

        return dynamicObject == null ? "" : dynamicObject.getString("name");
    }

    private String getVersionName() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("versionName");
    }

    private String getExcelFileName() {
        // Template "Budget", entity "Org1" and version "V1" give "Budget_Org1_V1". A missing
        // entity or version param becomes the text "null" through string concatenation.
        return this.getTemplateName() + "_" + this.getEntityName() + "_" + this.getVersionName();
    }

    private String getExcelSheetName() {
        return this.getTemplateName();
    }

    public Long getModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("modelId"));
    }

    /**
     * 是否展开合并单元格
     *
     * @return
     */
    private boolean isDivideCell() {
        // A null value gives false. Otherwise Boolean.parseBoolean reads the text, so only "true"
        // in any letter case gives true.
        Object isDivideCell = this.getModel().getValue("checkbox_isdividecell");
        if (isDivideCell != null) {
            return Boolean.parseBoolean(isDivideCell.toString());
        }
        return false;
    }

    private boolean isIncludePageDim() {
        // Same rule as isDivideCell, applied to the page-dimension checkbox.
        Object checkbox_includepagedim = this.getModel().getValue("checkbox_includepagedim");
        if (checkbox_includepagedim != null) {
            return Boolean.parseBoolean(checkbox_includepagedim.toString());
        }
        return false;
    }


}
