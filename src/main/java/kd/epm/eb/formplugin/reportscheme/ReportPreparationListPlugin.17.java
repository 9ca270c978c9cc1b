package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements
        SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
        ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener,
        EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    protected AbstractReportPlugin abstractReportPlugin = null;

    private DynamicObject getNewestSchemeAssign() {
        // Only the latest assignment counts. Disabled schemes and applyscope "2" are excluded,
        // rows are sorted by assigntime descending, and the query is limited to one row.
        QFilter filter = new QFilter("model", "=", this.getModelId())
                .and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()))
                .and(new QFilter("applyscope", "!=", "2"));
        DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                "id, scheme, year, datatype, version",
                filter.toArray(), "assigntime desc", 1);
        // Null when the model has no matching assignment, so callers must handle null.
        if (CollectionUtils.isEmpty(assignList)) {
            //未找到匹配的方案，直接返回空
            return null;
        }
        return assignList.get(0);
    }

    /**
     * 获取当前录入表的下发记录
     */
    private DynamicObject getCurrentSchemeAssign() {
        // Matches on scheme, year, version and data type, with the year field compared to the
        // period id. Only id and createdate are loaded.
        QFilter qFilter = new QFilter("scheme", "=", this.getSchemeId());
        qFilter.and("year", "=", this.getPeriodId());
        qFilter.and("version", "=", this.getVersionId());
        qFilter.and("datatype", "=", this.getDataTypeId());
        return QueryServiceHelper.queryOne("eb_schemeassign", "id,createdate", qFilter.toArray());
    }

    @Override
    public void fireCurrTreeNodeClick() {
    }

    @Override
    public void filterCurrentUser(QFBuilder qb) {
    }

    // 页面过滤器-查询
    private void filterContainerSearchClick(SearchClickEvent evt) {
        // 初始化不执行第一次默认查询
        this.getPageCache().put("needDefaultQuery", "false");
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();// 高级筛选条件
        List<QFilter> fastQFilters = evt.getFastQFilters();// 快速筛选条件
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);// 转换qFilter成后台模式
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                // An empty string, not a missing key, marks "no fast filter". This way the filters
                // from an earlier search are overwritten rather than kept.
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                this.getPageCache().put("fastFilters", "");
            }
        } else {
            this.getPageCache().put("fastFilters", "");
        }

        if (CollectionUtils.isNotEmpty(qFilters)) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            this.getPageCache().put("qFilters", "");
        }
        renderRightList();
    }

    /**
     * 转换qFilter成后台模式
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if (StringUtils.isNotEmpty(valueStr)) {
                // Each fast filter value must contain a #. The text before the first # is the
                // property list and the rest is the value, so the value may itself contain #.
                // Without a #, indexOf returns -1 and substring(0, -1) throws.
                String property = valueStr.substring(0, valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#") + 1);
                // Several comma-separated properties and several "\b"-separated values produce
                // every pairing as its own like filter. For example "name,number#ab\bcd" gives
                // four filters: name like ab, name like cd, number like ab, number like cd.
                if (property.contains(",")) { // 多个字段模糊查询
                    String[] propertySplit = property.split(",");
                    for (String s : propertySplit) {
                        if (value.contains("\b")) { // 多个值模糊查询
                            // "\b" in a Java literal is the backspace character, and split treats
                            // it as that literal character, not the regex word boundary.
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(s, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(s, "like", value);
                            filters.add(qFilter);
                        }
                    }
                } else {
                    if (value.contains("\b")) { // 多个值模糊查询
                        String[] strings = value.split("\b");
                        for (String string : strings) {
                            QFilter qFilter = new QFilter(property, "like", string);
                            filters.add(qFilter);
                        }
                    } else {
                        QFilter qFilter = new QFilter(property, "like", value);
                        filters.add(qFilter);
                    }
                }
            }
            // The inner list is added even when the value is empty. The result therefore keeps one
            // entry per fast filter, in the same order.
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        // Template and entity pickers are always limited to the current model. They are narrowed
        // further to the ids cached under "templateIds" or "entityIds" when those are present.
        if (StringUtils.equals("template.name", fieldName)) {// 数据模型-模型过滤
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            filters.add(qFilter);
            String templateIdStr = this.getPageCache().get("templateIds");
            if (StringUtils.isNotEmpty(templateIdStr)) { // 模板-IDS过滤
                List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
                qFilter = new QFilter("id", "in", templateIds);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("entity.name", fieldName)) { // 主体-IDS过滤
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            filters.add(qFilter);
            String entityStr = this.getPageCache().get("entityIds");
            if (StringUtils.isNotEmpty(entityStr)) { // 主体-IDS过滤
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
                qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("submituser.name", fieldName)) { // 提交人过滤
            String submitUserIdStr = this.getPageCache().get("submitUserIds");
            if (StringUtils.isNotEmpty(submitUserIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("modifier.name", fieldName)) { // 修改人过滤
            String modifierIdStr = this.getPageCache().get("modifierIds");
            if (StringUtils.isNotEmpty(modifierIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        // Sets the list built here. For any other field name the list is empty.
        args.setQfilters(filters);
    }

    /**
     * 设置关联报表按钮是否可见
     */
    private void setWeaveVisible() {
        boolean exist = false;
        String templateId = this.getPageCache().get("current_rpt");
        // The button is hidden unless a report template is current and at least one
        // eb_weavedescentity row refers to it.
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity",
                    new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }
        this.getView().setVisible(exist, new String[]{"btn_weavedesc"});
    }

    private void updateModelLables() {
        // Assumes the model field is filled. Both labels show the same name.
        String modelname = ((DynamicObject) this.getModel().getValue("model")).getString("name");
        ((Label) this.getControl("modellabel")).setText(modelname);
        ((Label) this.getControl("modellabelrpt")).setText(modelname);
    }

    private RptPluginCommonLogic rptPluginCommonLogic = null;

    public RptPluginCommonLogic getRptPluginCommonLogic() {
        // Created on first use and reused for the rest of this plugin instance's life.
        if (rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    @Override
    public String getMutexKey() {
        return getPageCache().get("mutexKey");
    }


    private void cacheMutexKey(ReportProcess process) {
        // With a null process the key cached earlier is left unchanged.
        if (process != null) {
            // The key is entity, template, version, data type and period joined by commas, e.g.
            // "1,2,3,4,5", before addCentralBillInfo extends it. The same report context always
            // gives the same key.
            String mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(),
                    process.getTemplateId(),
                    process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
            mutexKey = addCentralBillInfo(mutexKey);
            getPageCache().put("mutexKey", mutexKey);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The lock is released only when this page uses mutex locking.
        if (this.isNeedMutexLock()) {
            this.getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            // Row numbers start at the event's start index. This way each style lands on its own
            // grid row even when the bound rows do not begin at zero.
            int i = e.getStartIndex();
            List<CellStyle> styleList = new ArrayList<>(16);
            for (RowDataEntity rowDataEntity : rows) {
                DynamicObject dataEntity = (DynamicObject) rowDataEntity.getDataEntity();
                String status = dataEntity.getString("status");
                String color;
                // Status holds display text, not a code, so the match relies on the same localized
                // strings. Rows that failed review get the same colour as unprepared ones.
                if (BgTaskStateEnum.UNPREPARED.getName().equals(status) || ResManager.loadKDString("审核未通过",
                        "ReportPreparationListPlugin_55", "epm-eb-formplugin", new Object[0]).equals(status)) { //审核未通过视同未制单
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    // Any other status, including null, gets the third colour.
                    color = BgConstant.COLOR[2];
                }
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }
            EntryGrid entryGrid = ((EntryGrid) this.getView().getControl("billlist_entity"));
            // 设置字体颜色
            entryGrid.setCellStyle(styleList);
        }
    }

    /**
     * 如果存在状态，就转换过滤值
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        // A cached status is consumed once. It becomes the status column default and the cached
        // advanced filter, then it is cleared so later inits do not apply it again.
        String status = this.getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("status".equals(fieldName)) {
                    List<QFilter> qFilters = new ArrayList<>(1);
                    // Stored under "qFilters" in the same Base64 form a search uses, so the first
                    // query already applies this status.
                    qFilters.add(new QFilter("status", "=", status));
                    this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
                    commonFilterColumn.setDefaultValue(status);
                    this.getPageCache().put("status", "");
                }
            }
        }
    }

    @Override
    public void destory() {
        // Only a report plugin that was actually set is destroyed.
        if (abstractReportPlugin != null) {
            abstractReportPlugin.destory();
        }
    }

    @Override
    public String getBGRPSpecialEntity() {
        return null;
    }

    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (MapUtils.isNotEmpty(returnMap)) {
            // Both taskinfo and its data field arrive as JSON strings, so they are parsed in two
            // steps.
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                // A "status" key in the data closes this view without any notification or refresh.
                if (data.containsKey("status")) {
                    this.getView().close();
                    return;
                }
                // When "status" is absent, the data must carry a boolean "success".
                boolean success = (boolean) data.get("success");
                if (success) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                            "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));
                } else {
                    String errorMessage = (String) data.get("errorMessage");
                    String errorFileId = (String) data.get("errorFileId");
                    if (StringUtils.isNotEmpty(errorFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.
                                loadSingle(errorFileId, "eb_exportfilelist");
                        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) { // 下载
                            String processType = this.getPageCache().get("current_rpt_type");
                            if (StringUtils.isNotEmpty(processType)) {
                                // Registered only when the current report type is cached. Task
                                // reports use eb_executetask and all others use
                                // bgm_rptpreparation.
                                ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),
                                        ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation",
                                        ApplicationTypeEnum.BGM.getAppnum(), 10000);
                            }
                            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                            //下载成功次数
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            // The stored message is cut to its first 2000 characters. Shorter or
                            // null messages are stored unchanged.
                            dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                    // Falls back to a generic failure text when no message came back.
                    this.getView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
                }
                // 刷新数据
                this.refreshReport();
            }
        }
    }

    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // Only a return map holding both fileUrl and customParams starts the import job.
            // Anything else, including null data, does nothing.
            if (returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, this.getView(), this.getModelId());
                // When the job closes it returns to this plugin under the key
                // "importDataCloseCallBack".
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, this.getView());
            }
        }
    }

    /**
     * 报表（批量）导出回调
     */
    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            // Completion of the export comes back under "exportCloseCallBack". A null tips map
            // shows nothing.
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests, this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                //导出成功
                String success = returnTipsMap.get("success");
                //部分导出失败
                String failed = returnTipsMap.get("failed");
                // Success text wins. The failure tip is shown only when there is no success text.
                if (StringUtils.isNotBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    // 打开下载页面
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                } else if (StringUtils.isNotBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

    /**
     * 按组织导出
     */
    private void exportReportByOrg(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            Map<String, String> returnTipsMap = (Map<String, String>) returnData;
            //导出成功
            String success = returnTipsMap.get("success");
            //部分导出失败
            String failed = returnTipsMap.get("failed");
            // Success text wins. The failure tip is shown only when there is no success text.
            if (StringUtils.isNotBlank(success)) {
                this.getView().showSuccessNotification(success);
                // 打开下载页面
                openExportDataPage(ReportExportTypeEnum.EXPORT_BY_ORG);
            } else if (StringUtils.isNotBlank(failed)) {
                this.getView().showTipNotification(failed);
            }
        }
    }

    private void handleExportCloseCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (MapUtils.isNotEmpty(returnMap)) {
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {
                Map<String, String> data = (Map<String, String>) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                if (data != null && data.size() > 0) {
                    String errorMessage = data.get("errorMessage");
                    String exportFileId = data.get("exportFileId");
                    // An error message takes precedence over a file id. With neither, nothing is
                    // shown.
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        this.getView().showErrorNotification(errorMessage);
                    } else if (StringUtils.isNotEmpty(exportFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.
                                loadSingle(exportFileId, "eb_exportfilelist");
                        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) { // 下载
                            String processType = this.getPageCache().get("current_rpt_type");
                            if (StringUtils.isNotEmpty(processType)) {
                                ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),
                                        ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation",
                                        ApplicationTypeEnum.BGM.getAppnum(), 10000);
                            }
                            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。",
                                    "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));
                            // The count is raised and saved only when the file row exists and has
                            // a url.
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            }
        }
    }

    /**
     * 审核节点
     */
    private void treeNodeForExamineReport() {
        // A new command is built on every call, always with the "examinereport_inlist" key.
        new BgExamineReportCommand("examinereport_inlist").execute(this);
    }

}
