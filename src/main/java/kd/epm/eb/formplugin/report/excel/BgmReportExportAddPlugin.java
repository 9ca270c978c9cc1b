/*
 * Runs a dialog that lists report processes in an entry grid, fills the grid from process ids
 * passed by the opening form, and preselects some of its rows. From the selected rows it can do
 * one of three things: return row details to the parent, open the range-adjust export form, or
 * export the data of the chosen processes. For the export, it queries each process's template and
 * entity, resolves page dimension members for each process, and builds one request per process for
 * the export controller. Processes whose member lookup throws are recorded in errorInfoMap. The
 * built requests wait in the page cache while the user confirms, and confirmCallBack reads them
 * back to finish the export. Which buttons show depends on the pageType parameter.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表导出 -追加项
 *
 */
public class BgmReportExportAddPlugin extends AbstractFormPlugin {

    /**
     * Shared logger for failed member lookups and failed exports.
     */
    private final static Log log = LogFactory.getLog(BgmReportExportAddPlugin.class);

    /**
     * Rebuilds the grid from the allReportProcessId JSON list on each new-data event. Existing
     * rows are cleared first, then one row is added for each id in the list's order. Ids the query
     * did not return are skipped, and an id listed twice yields two rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().deleteEntryData("entryentity");
        setBtnVisible();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object processIdsJson = customParams.get("allReportProcessId");
        if (processIdsJson == null) {
            return;
        }
        List<Long> processIds = SerializationUtils.fromJsonString(processIdsJson.toString(), ArrayList.class);
        if (processIds == null || processIds.size() == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", processIds);
        DynamicObjectCollection reportProcess = QueryServiceHelper.query("eb_reportprocess",
                "id, template, entity, modifier, modifydate", new QFilter[]{filter});
        if (reportProcess.size() == 0) {
            return;
        }

        // Keyed by id so the rows follow the order of processIds rather than the order of the
        // query result; ids from one query are unique, so toMap meets no duplicate key.
        Map<Long, DynamicObject> processMap = reportProcess.stream().collect(Collectors.toMap(k -> k.getLong("id"), k -> k));
        Object sourceType = customParams.get("sourceType");
        Object sourceId = customParams.get("schemeId");
        for (Long processId : processIds) {
            DynamicObject process = processMap.get(processId);
            if (process == null) {
                continue;
            }
            // 创建过程
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            getModel().setValue("reportprocess", process.getLong("id"), newEntryRow);
            getModel().setValue("template", process.getLong("template"), newEntryRow);
            getModel().setValue("entity", process.getLong("entity"), newEntryRow);
            // The source type and scheme come from the opening form. A scheme id is written only
            // when a source type is also present, so a scheme id without a type is dropped.
            if (sourceType != null) { //方案类型
                getModel().setValue("sourcetype", sourceType.toString(), newEntryRow);
                if (sourceId != null) { // 当方案类型不为空的时候才可以赋值方案
                    getModel().setValue("source", ConvertUtils.toLong(sourceId), newEntryRow);
                }
            }
            getModel().setValue("modifier", process.getLong("modifier"), newEntryRow);
            getModel().setValue("modifytime", process.getDate("modifydate"), newEntryRow);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs after binding because it selects grid rows that afterCreateNewData has just
        // created.
        setDefaultSelect();
    }

    /**
     * 按钮可见性
     */
    private void setBtnVisible() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object pageType = formShowParameter.getCustomParam("pageType");
        // A missing pageType counts as add mode, where only OK stays visible. Any other value
        // hides OK and leaves adjust-range and export visible.
        if (pageType == null || "add".equals(pageType.toString())) {
            this.getView().setVisible(false, "btn_adjustrange", "btn_export");
        } else {
            this.getView().setVisible(false, "btn_ok");
        }
    }

    /**
     * 对分录设置默认选中
     */
    private void setDefaultSelect() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object processIdsJson = customParams.get("reportProcessIdSet");
        if (processIdsJson == null) {
            return;
        }
        // Ids of the rows to preselect; the ids of the rows added to the grid come from
        // allReportProcessId instead.
        List<Long> processIds = SerializationUtils.fromJsonString(processIdsJson.toString(), ArrayList.class);
        // An empty list falls back to the single curProcessId. For example, [] with curProcessId 7
        // selects the row whose process is 7.
        if (processIds.size() == 0) {
            Object curProcessIdJson = customParams.get("curProcessId");
            if (curProcessIdJson != null) {
                processIds.add(ConvertUtils.toLong(curProcessIdJson));
            }
        }

        List<Integer> toSelectRows = new ArrayList<>(16);
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        // Collects the 0-based grid indices of rows whose process id is in the list. With no
        // match, the method returns and the grid selection is left unchanged.
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entity.get(i);
            long reportProcessId = dynamicObject.getLong("reportprocess");
            if (processIds.contains(reportProcessId)) {
                toSelectRows.add(i);
            }
        }
        if (toSelectRows.size() == 0) {
            return;
        }
        // The boxed index list is copied into the int array that selectRows takes, keeping grid
        // order.
        int[] rows = new int[toSelectRows.size()];
        int index = 0;
        for (Integer toSelectRow : toSelectRows) {
            rows[index++] = toSelectRow;
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.selectRows(rows,0);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the only buttons click dispatches on.
        this.addClickListeners("btn_ok","btn_adjustrange","btn_export");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control picks the action; other controls do nothing here.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            returnSelectReportProcess();
        } else if ("btn_adjustrange".equals(key)) {
            openAdjustPage();
        } else if ("btn_export".equals(key)) {
            exportSelectedProcess();
        }
    }

    /**
     * 选择报表过程后关闭页面
     */
    private void returnSelectReportProcess() {
        // Each selected row becomes [process id, template number, template name, entity name]. A
        // template or entity that is not a loaded object leaves its strings empty, and with no
        // selection the parent receives an empty JSON array.
        List<Object[]> retValues = new ArrayList<>(16);
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        for (int row : rows) {

            Object[] retValue = new Object[4];
            retValue[0] = getModel().getValue("reportprocess", row);

            Object templateObj = getModel().getValue("template", row);
            String templateNumber = "";
            String templateName = "";
            if (templateObj instanceof DynamicObject) {
                DynamicObject template = (DynamicObject) templateObj;
                templateNumber = template.getString("number");
                templateName = template.getString("name");
            }
            retValue[1] = templateNumber;
            retValue[2] = templateName;

            Object entityObj = getModel().getValue("entity", row);
            String entityName = "";
            if (entityObj instanceof DynamicObject) {
                DynamicObject entity = (DynamicObject) entityObj;
                entityName = entity.getString("name");
            }
            retValue[3] = entityName;

            retValues.add(retValue);
        }
        // The JSON is handed to the parent before the view is closed.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(retValues));
        this.getView().close();
    }

    /**
     * 打开调整范围页面
     */
    private void openAdjustPage() {
        List<Long> selectedProcess = getSelectedProcess();
        // A null list means no row was selected, and getSelectedProcess has already shown a tip.
        if (selectedProcess == null) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // The child export form runs with BgmReportExportDataPlugin attached as an extra plugin.
        formShowParameter.setFormId("bgm_reportexport");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The child gets this form's custom parameters, with reportProcessIdSet replaced by the
        // process ids selected here as a JSON list.
        customParams.put("reportProcessIdSet", SerializationUtils.toJsonString(selectedProcess));

        // 获取基表到过程的映射
        String taskProcessMapJson = (String)customParams.get("taskProcessIdMap");
        // taskProcessIdMap is a Base64-serialized map from process id to task process id. It is
        // decoded and encoded again before being put back, and it is left as it is when empty.
        Map<Long,Long> taskProcessIdMap = StringUtils.isNotEmpty(taskProcessMapJson)?(Map<Long,Long>)SerializationUtils.deSerializeFromBase64(taskProcessMapJson):null;
        if (taskProcessIdMap != null){
            customParams.put("taskProcessIdMap",SerializationUtils.serializeToBase64(taskProcessIdMap));
        }
        
        formShowParameter.setCustomParams(customParams);
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800px");
        styleCss.setWidth("1200px");
        openStyle.setInlineStyleCss(styleCss);
        // The addItems flag goes only to the child form, alongside the copied parameters.
        formShowParameter.setCustomParam("addItems", "true");//标识这里是走逻辑通过过程获取维度选择
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 导出选择的报表过程
     */
    private void exportSelectedProcess() {
        List<Long> selectedProcess = getSelectedProcess();
        if (selectedProcess == null) {
            return;
        }


        // Building the requests refills errorInfoMap, so the map is read only after this call.
        try {
            List<ReportExportDataRequest> reportExportDataRequestList = createReportExportDataRequestList(selectedProcess);
            // When any process failed its member lookup, only the requests that did build are
            // cached, and the user is asked whether to export them anyway. confirmCallBack reads
            // them back under the same cache key.
            if (errorInfoMap != null && errorInfoMap.size() > 0) {
                List<String> errorInfos = new ArrayList<>(16);

                for(Map.Entry<String, Set<String>> entry : errorInfoMap.entrySet()){
                    String key = entry.getKey();
                    Set<String> value = entry.getValue();
                    for (String s : value) {
                        // One line per failing template: the template label, then the error
                        // message. For example, a label Budget【T01】 with message M gives
                        // "Budget【T01】:M".
                        errorInfos.add(ResManager.loadResFormat("%1:%2", "BgmReportExportDataPlugin_13", "epm-eb-formplugin", s, key));
                    }
                }
                getPageCache().put("reportExportDataRequestList", SerializationUtils.serializeToBase64(reportExportDataRequestList));
                //当前导出中存在不符合合法性校验的模板，请确认是否继续导出
                String errorTitle = ResManager.loadKDString("当前导出中存在不符合合法性校验的模板，请确认是否继续导出", "BgmReportExportDataPlugin_12", "epm-eb-formplugin");

                this.getView().showConfirm(errorTitle, String.join("\n", errorInfos), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener("exportDataConfirm"));
            } else {

                CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
                // Without errors the export runs at once. A non-blank success tip is returned to
                // the parent and closes the view. Otherwise a non-blank failure tip is shown and
                // the view stays open.
                Map<String, String> returnTipsMap = ReportExportDataController.getInstance().
                        exportReportData(reportExportDataRequestList, this.getView(), closeCallBack);
                if (returnTipsMap != null) {
                    String success = returnTipsMap.get("success");
                    String failed = returnTipsMap.get("failed");
                    if (StringUtils.isNotBlank(success)) {
                        getView().returnDataToParent(returnTipsMap);
                        this.getView().close();
                    } else {
                        if (StringUtils.isNotBlank(failed)) {
                            this.getView().showTipNotification(failed);
                        }
                    }
                }

            }
        } catch (Exception exception) {
            // On any failure, the export file record whose id is cached under exportfileid is set
            // to status 2 and saved. The error is then logged and rethrown as KDBizException,
            // keeping a business message as it is and turning any other exception into its text.
            String exportFileId = getPageCache().get("exportfileid");
            if (StringUtils.isNotEmpty(exportFileId)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                if (dynamicObject != null) {
                    dynamicObject.set("status", "2");
                    SaveServiceHelper.update(dynamicObject);
                }
            }

            log.error(this.getClass().getName());
            log.error(exception);
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            } else {
                throw new KDBizException( ThrowableHelper.toString(exception));
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes result for the export confirmation proceeds. Other results leave the cached
        // requests unused.
        if ("exportDataConfirm".equals(callBackId)
            && result == MessageBoxResult.Yes) {
            try {
                String reportExportDataRequestListStr = getPageCache().get("reportExportDataRequestList");
                // An empty cache entry means no requests were parked, and nothing is exported.
                if (StringUtils.isNotEmpty(reportExportDataRequestListStr)) {
                    List<ReportExportDataRequest> reportExportDataRequestList = (List<ReportExportDataRequest>)SerializationUtils.deSerializeFromBase64(reportExportDataRequestListStr);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
                    Map<String, String> returnTipsMap = ReportExportDataController.getInstance().
                            exportReportData(reportExportDataRequestList, this.getView(), closeCallBack);
                    if (returnTipsMap != null) {
                        String success = returnTipsMap.get("success");
                        String failed = returnTipsMap.get("failed");
                        if (StringUtils.isNotBlank(success)) {
                            // Unlike the direct export path, a success here is shown as a
                            // notification and the view stays open.
                            this.getView().showSuccessNotification(success);
                        } else {
                            if (StringUtils.isNotBlank(failed)) {
                                this.getView().showTipNotification(failed);
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                log.error(exception);
                // Same recovery as in exportSelectedProcess: the cached export file record is set
                // to status 2 before the error is rethrown as KDBizException.
                String exportFileId = getPageCache().get("exportfileid");
                if (StringUtils.isNotEmpty(exportFileId)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                    if (dynamicObject != null) {
                        dynamicObject.set("status", "2");
                        SaveServiceHelper.update(dynamicObject);
                    }
                }

                log.error(this.getClass().getName());
                log.error(exception);
                if (exception instanceof KDBizException) {
                    throw new KDBizException(exception.getMessage());
                } else {
                    throw new KDBizException( ThrowableHelper.toString(exception));
                }
            }
        }
    }

    /**
     * Maps an error message to the set of template labels, written as name【number】, whose page
     * dimension lookup threw it. It is null until the first request build, replaced at each build,
     * and read by exportSelectedProcess right after that build.
     */
    private Map<String, Set<String>> errorInfoMap = null;

    /**
     * Builds one export request per selected process, in selection order. Processes whose page
     * members could not be resolved are left out, and the reason is recorded in errorInfoMap.
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList(List<Long> selectedProcesses) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgView = ConvertUtils.toLong(customParams.get("orgViewId"));
        // The process type arrives Base64-serialized and is decoded here.
        ProcessTypeEnum processType = (ProcessTypeEnum)SerializationUtils.deSerializeFromBase64((String)customParams.get("processtype"));
        Long modelId = ConvertUtils.toLong(customParams.get("model"));
        // Data export is chosen only when the parameter equals EXPORT_DATA's string form. A
        // missing or different value means template export.
        ReportExportTypeEnum exportType = ReportExportTypeEnum.EXPORT_DATA.toString().equals(customParams.get("exportType"))
                ? ReportExportTypeEnum.EXPORT_DATA : ReportExportTypeEnum.EXPORT_TEMPLATE;
        String taskProcessMapJson = (String)customParams.get("taskProcessIdMap");
        Map<Long,Long> taskProcessIdMap = StringUtils.isNotEmpty(taskProcessMapJson)?(Map<Long,Long>)SerializationUtils.deSerializeFromBase64(taskProcessMapJson):null;
        long processId = IDUtils.toLong(customParams.get("processId"));

        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);
        Map<Long, DynamicObject> processes = new HashMap<>(16);
        String fields = "id, template.id, template.name, template.number, entity.id, entity.name, entity.number";
        DynamicObjectCollection processInfos = QueryServiceHelper.query("eb_reportprocess",
                fields, new QFilter[]{new QFilter("id", "in", selectedProcesses)});
        // errorInfoMap is replaced below before getAllPageDimMember runs, because that method adds
        // entries to it with computeIfAbsent.
        processInfos.forEach(e -> processes.put(e.getLong("id"), e));

        // 收集错误信息
        errorInfoMap = new HashMap<>(16);
        // 获取所有页面维度及成员
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMember(processes, customParams, processId, processType);
        for (Long selectedProcess : selectedProcesses) {
            DynamicObject process = processes.get(selectedProcess);
            long templateId = process.getLong("template.id");
            long taskProcessId = 0L;
            // With a map such as {101→5}, process 101 gets task process 5 and process 102 gets 0.
            // Without a map, every process gets the processId parameter.
            if (taskProcessIdMap != null) {
                taskProcessId = taskProcessIdMap.getOrDefault(selectedProcess,0L);
            } else {
                taskProcessId = processId;
            }
            
            long entityId = process.getLong("entity.id");
            Map<String, String> pageDimMemberMap = allPageDimMemberMap.get(selectedProcess);
            // No member map means the lookup for this process threw and was recorded in
            // errorInfoMap, so the process gets no request.
            if (pageDimMemberMap == null){
                continue;
            }

            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(templateId, entityId, orgView,
                    selectedProcess, taskProcessId, processType, modelId,
                    false, false, pageDimMemberMap, ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11",
                    "epm-eb-formplugin"), getSheetName(process), exportType, true);
            // Each request also carries the form's business entity number, the flag to show
            // dimension names, the current user and the optional member filter.
            reportExportDataRequest.setFormId(getBizEntityNumber());
            reportExportDataRequest.setShowDimName(true);
            reportExportDataRequest.setUserId(getUserId());
            reportExportDataRequest.setFilterMemberList(getFilter());
            reportExportDataRequests.add(reportExportDataRequest);

        }

        return reportExportDataRequests;
    }

    /**
     * 获取筛选条件
     */
    private List<Map<String, List<MemberCondition>>> getFilter() {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // filterInfo holds serialized text that ObjectSerialUtil decodes into a list of maps from
        // key to member conditions. The method returns null when the parameter is empty or
        // missing.
        String filterInfo = (String)formShowParameter.getCustomParam("filterInfo");
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(filterInfo)) {
            return (List<Map<String, List<MemberCondition>>>)ObjectSerialUtil.deSerializedBytes(filterInfo);
        }
        return null;
    }

    private Map<Long, Map<String, String>> getAllPageDimMember(Map<Long, DynamicObject> selectedProcesses,
                                                               Map<String, Object> customParams, long processId, ProcessTypeEnum processType) {

        // Resolves page dimension members for each process by iterating a HashMap, so the order is
        // not the selection order. The map being built is passed to the helper on each call.
        Map<Long, Map<String, String>> allPageDimMemberMap = new HashMap<>(16);
        // Defaults for period, data type and version are built once and shared by every lookup.
        Map<String, Long> defaultDimensionNumberIdMap = getDefaultDimensionNumberIdMap(customParams);
        Long period = ConvertUtils.toLong(customParams.get("period"));


        for (Map.Entry<Long, DynamicObject> entry : selectedProcesses.entrySet()) {
            Long process = entry.getKey();
            DynamicObject processInfo = entry.getValue();
            Long templateId = processInfo.getLong("template.id");
            try {
                Map<String, String> dimMemberNumberMap = ReportExportHelper.getInstance().getDimMemberNumberMap(getView(),
                        allPageDimMemberMap,
                        defaultDimensionNumberIdMap, getModelId(), period,  processType,  processId,  process,  templateId,
                        processInfo.getLong("entity.id"), processInfo.getString("entity.number"),
                        ConvertUtils.toLong(customParams.get("orgViewId")),null);
                allPageDimMemberMap.put(process, dimMemberNumberMap);
            } catch (KDBizException e) {
                log.error(e);
                String number = processInfo.getString("template.number");
                String name = processInfo.getString("template.name");
                Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
                strings.add(name + "【" + number + "】");
            }
        }

        return allPageDimMemberMap;
    }

    /**
     * 默认维度编码-默认值map
     */
    private Map<String, Long> getDefaultDimensionNumberIdMap(Map<String, Object> customParams) {
        // Maps the numbers of the BudgetPeriod, DataType and Version system dimensions to the
        // member ids passed as period, dataType and version.
        Map<String, Long> result = new HashMap<>(16);
        result.put(SysDimensionEnum.BudgetPeriod.getNumber(), ConvertUtils.toLong(customParams.get("period")));
        result.put(SysDimensionEnum.DataType.getNumber(), ConvertUtils.toLong(customParams.get("dataType")));
        result.put(SysDimensionEnum.Version.getNumber(), ConvertUtils.toLong(customParams.get("version")));
        return result;
    }

    private String getSheetName(DynamicObject process) {
        // Joins template name and entity name, so template Income with entity East gives the sheet
        // name Income_East.
        return process.getString("template.name") + "_" + process.getString("entity.name");
    }

    /**
     * 获取选中的报表过程
     */
    private List<Long> getSelectedProcess() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        // With nothing selected, a tip is shown and null is returned. Callers treat null as
        // "stop".
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。",
                    "BgmReportExportAddPlugin_1", "epm-eb-formplugin"));
            return null;
        }
        List<Long> selectedProcessIds = new ArrayList<>(16);
        // Process ids are collected in the order the grid reports the selected rows.
        for (int row : rows) {
            Object processId = getModel().getValue("reportprocess", row);
            selectedProcessIds.add(ConvertUtils.toLong(processId));
        }

        return selectedProcessIds;
    }

    /**
     *  获取模型id
     */
    @Override
    public Long getModelId() {
        // The model id comes from the opening form's model parameter rather than from this form's
        // data.
        return ConvertUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
    }

}
