package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener,
        FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    /**
     * dealMsg declares local variables with the same name, so it does not read or write this
     * field.
     */
    protected AbstractReportPlugin abstractReportPlugin = null;

    /**
     * Each fast filter value is expected as "property#value". The property part may list several
     * fields separated by commas, and the value part may hold several terms separated by "\b".
     * Every field is paired with every term. For example, "a.name,b.name#x\by" gives four LIKE
     * filters: a x, a y, b x, b y.
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            // The value is cast to String, so every fast filter passed in must carry a String
            // value.
            String valueStr = (String) fastQFilter.getValue();
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)){
                String property = valueStr.substring(0,valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#") + 1);
                if(property.contains(",")){
                    String[] propertySplit = property.split(",");
                    for (String s : propertySplit) {
                        if(value.contains("\b")){
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(s,"LiKe",string);
                                filters.add(qFilter);
                            }
                        }else{
                            QFilter qFilter = new QFilter(s,"LiKe",value);
                            filters.add(qFilter);
                        }
                    }
                }else{
                    if(value.contains("\b")){
                        String[] strings = value.split("\b");
                        for (String string : strings) {
                            QFilter qFilter = new QFilter(property,"LiKe",string);
                            filters.add(qFilter);
                        }
                    }else{
                        QFilter qFilter = new QFilter(property,"LiKe",value);
                        filters.add(qFilter);
                    }
                }
            }
            // One list is added per input filter, even when its value is empty. This keeps the
            // result aligned by position with fastQFilters.
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        //方案查询
        setSchemeSearchFilter(fieldName, args);
    }

    /**
     * 方案的查询过滤
     * @param fieldName
     * @param args
     */
    private void setSchemeSearchFilter(String fieldName, BeforeFilterF7SelectEvent args) {
        List<QFilter> filters = new ArrayList<>(10);
        String cacheKey = "";
        switch (fieldName){
            case "template.name":
                cacheKey = "templateIdSetFilter";
                break;
            case "task.name":
                cacheKey = "taskIdSetFilter";
                break;
            case "org.name":
                cacheKey = "entityIdSetFilter";
                break;
            case "assigner.name":
                cacheKey = "assignerIdSetFilter";
                break;
        }
        // For a field name not listed above, the cache key stays empty and the F7 receives an
        // empty filter list.
        if(StringUtils.isNotEmpty(cacheKey)){
            String cacheStr = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(cacheStr)) {
                // The cached value is a Base64-serialised Set<Long> of ids, which limits the F7 to
                // those ids.
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }


    private boolean isReadonly() {
        String isreadonly = getPageCache().get("isreadonly");
        // Only the cached value "1" means read-only. A missing or any other value means editable.
        if ("1".equals(isreadonly)) {
            return true;
        }
        return false;
    }


    /**
     * 导入数据的弹窗回调
     * @param event
     */
    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if(returnData == null)
            return;
        Map<String,Object> returnMap = (Map<String,Object>)returnData;
        if(returnMap != null && returnMap.size() > 0 ){
            // The return map holds "taskinfo" as a JSON string, and its "data" entry is another
            // JSON string, so both levels are parsed in turn.
            Map<String,Object> taskInfo = (Map<String,Object>)SerializationUtils.fromJsonString((String)returnMap.get("taskinfo"),HashMap.class);
            if(taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null){
                Map<String,Object> data = (Map<String,Object>) SerializationUtils.fromJsonString((String)taskInfo.get("data"),HashMap.class);
                // When "data" carries a "status" key, the page closes with no message and no tree
                // refresh.
                if(data.containsKey("status")){
                    getView().close();
                    return;
                }
                // "success" is read as a boolean, so every data map that reaches this point must
                // contain it.
                boolean success = (boolean)data.get("success");
                if(success){
                    getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01",
                            "epm-eb-formplugin", new Object[0]));
                } else {
                    String errorMessage = (String)data.get("errorMessage");
                    String errorFileId = (String)data.get("errorFileId");
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorFileId)){
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                        if(dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))){
                            // The file is registered with addTempFileCheck before the download
                            // action is sent, so the same order is used on both the import and
                            // export paths.
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(),10000);
                            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                            // Each download of the error file adds one to its downloadcount, which
                            // is saved right away.
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            // The stored error message is cut to its first 2000 characters. A null
                            // message is stored as null.
                            dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                    getView().showErrorNotification(org.apache.commons.lang3.StringUtils.isEmpty(errorMessage)?ResManager.loadKDString("导入失败","BgTaskExecuteImportPlugin_1",
                            "epm-eb-formplugin", new Object[0]):errorMessage);
                }
                //导入后刷新下当前节点
                fireCurrTreeNodeClick();
            }
        }
    }

    /**
     * 处理导入文件后的回调逻辑
     * @param event 回调事件
     */
    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // A job is dispatched only when the dialog returned both "fileUrl" and "customParams".
            // Otherwise the callback does nothing.
            if (returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap,getView(),getModelId());
                // The id "importDataCloseCallBack" is what tags this job's result when the job
                // form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, getView());
            }
        }
    }

    /**
     * 导出弹窗返回后处理
     * @param event 事件回调参数
     */
    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if(returnData != null){
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests, getView(),new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                // The success message takes precedence. The failure text is shown only when no
                // success text came back, and the download page opens only on success.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
                    getView().showSuccessNotification(success);
                    ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                } else {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)) {
                        getView().showTipNotification(failed);
                    }
                }
            }
        }
    }

    /**
     * 导出回调
     */
    private void handleExportCloseCallBack(Object returnData) {
        if(returnData == null)
            return;
        Map<String,Object> returnMap = (Map<String,Object>)returnData;
        if(returnMap != null && returnMap.size() > 0 ){
            Map<String,Object> taskInfo = (Map<String,Object>)SerializationUtils.fromJsonString((String)returnMap.get("taskinfo"),HashMap.class);
            if(taskInfo != null && taskInfo.size() > 0){
                Map<String,String> data = (Map<String,String>) SerializationUtils.fromJsonString((String)taskInfo.get("data"),HashMap.class);
                if(data!= null && data.size() > 0){
                    String errorMessage = data.get("errorMessage");
                    String exportFileId = data.get("exportFileId");
                    // A non-empty errorMessage wins over exportFileId, so no download happens when
                    // both are present.
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)){
                        getView().showErrorNotification(errorMessage);
                    } else {
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)) {
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                            if(dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))){
                                ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(),10000);
                                ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                                getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10",
                                        "epm-eb-formplugin", new Object[0]));
                                // The download count is raised only after the download action has
                                // been queued for a file with a non-empty url.
                                int download = dynamicObject.getInt("downloadcount") + 1;
                                dynamicObject.set("downloadcount", download);
                                SaveServiceHelper.update(new DynamicObject[]{ dynamicObject });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示勾稽报告列表
     */
    private void treeNodeForExamineReport() {
        showExamineReportListPanel(true);
        new BgExamineReportCommand("examinereport_inlist").execute(this);
    }

    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A null return closes this whole view. Any other value only switches back from the
        // examine report list to the main panel.
        if (returnData == null) {
            getView().close();
            return;
        }
        showExamineReportListPanel(false);
    }

    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        // The two panels are always set to opposite visibility, so exactly one of them is shown.
        getView().setVisible(isShowExamineReportListPanel, new String[]{"flexpanelexalist"});
        getView().setVisible(!isShowExamineReportListPanel, new String[]{"flexpanelap1"});
        // The flag is either "1" or null. isShowExamineReportList treats anything other than "1"
        // as false.
        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    private boolean isShowExamineReportList() {
        return "1".equals(this.getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        this.sendMsg(getView(), com);
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("refreshData".equals(com.getOperation())) {
            // The modified flag is cleared before doRefresh, so the reloaded report starts out
            // unmodified.
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.setModified(false);
            }
            this.doRefresh();
        } else if ("switchFloating".equals(com.getOperation())) {
            String data = (String) com.getParam().get(0);
            Map<String, Object> param = (Map<String, Object>) com.getParam().get(1);
            ForecastHelper.switchFloating(data, param, getView(), this);
        }else if ("switchFloatingVersion".equals(com.getOperation())) {
            VersionConstrastHelper.switchFloating(com,getView(),this);
        }else if ("refreshVersionConstrast".equals(com.getOperation())) {
            new VersionConstrastHelper().versionconstast(this,this.getReportProcessPlugin(),true);
        }else if("remarkVersionConstrastColor".equals(com.getOperation())&&!com.getParam().isEmpty()&&com.getParam().get(0) instanceof kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto){
            // The float-rows custom parameter for this process id is blanked before the cells are
            // recoloured.
            this.getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows" + this.getReportProcessPlugin().getProcessId(), "");
            this.getReportProcessPlugin().updateCellColorByVersionConstrast((kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto) com.getParam().get(0), true);
        }else if("versionConstrastRowClick".equals(com.getOperation())&& com.getParam().size()>=2) {
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                // The parameters are (row, col). They select a single 1x1 cell without firing a
                // selection notification.
                final int row = Convert.toInt(com.getParam().get(0));
                final int col = Convert.toInt(com.getParam().get(1));
                abstractReportPlugin.setSelectionsWithoutNotify(new kd.epm.eb.spread.command.rangedefined.CellArea(row, col, 1, 1), true);
            }
        }  else if ("clearVersionConstrast".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.clearVersionConstrastResult();
            }
        } else if ("removeVersionMark".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.removeVersionMark();
            }
        }else if("switchFloatingAdjustRecord".equals(com.getOperation())){
            AdjustRecordHelper.switchFloating(com,getView(), this);
        }else if("adjustRecordChanged".equals(com.getOperation())){
            // Row and col are cast directly here, so they must arrive as Integer. The other
            // handlers convert through Convert.toInt instead.
            int row = (int) com.getParam().get(0);
            int col = (int) com.getParam().get(1);
            Object value = com.getParam().get(2);
            Map<String, Object> valMap = new HashMap<>(16);
            valMap.put(kd.epm.eb.spread.domain.view.js.SpreadProperties.UpdataValueMethod.R.k(), row);
            valMap.put(kd.epm.eb.spread.domain.view.js.SpreadProperties.UpdataValueMethod.C.k(), col);
            valMap.put(kd.epm.eb.spread.domain.view.js.SpreadProperties.UpdataValueMethod.V.k(), value);
            getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
        } else if ("showAdjustRecord".equals(com.getOperation())) {
            // 清除原来有的调整批注序列
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
            Boolean isShowAll = Convert.toBool(com.getParam().get(0));
            String jsonStr = getView().getPageCache().get("basePageJson_" + getCurrentReportProcessId());
            Map<String, String> pageJson = JSONUtils.parse(jsonStr, HashMap.class);
            pageJson.put("isShowAll", String.valueOf(isShowAll));
            AdjustRecordHelper.showAllRecords(this, getReportProcessPlugin(), pageJson);
        } else if ("adjustRecordClick".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            final int row = Convert.toInt(com.getParam().get(0));
            final int col = Convert.toInt(com.getParam().get(1));
            abstractReportPlugin.setSelectionsWithoutNotify(new kd.epm.eb.spread.command.rangedefined.CellArea(row, col, 1, 1), true);
        } else if ("adjustRecordHasChanged".equals(com.getOperation())) {
            getReportProcessPlugin().setModified(true);
        }  else{
            // 其余消息交给报表通用逻辑处理
            RptPluginCommonLogic.getInstance(this).dealMsg(com);
        }
    }

    @Override
    public void examineRemark(String number) {
        // Nothing is marked until the report has a spread manager.
        if (this.getReportProcessPlugin().getSpreadManager() == null) {
            return;
        }

        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(this.getCurrentReportProcessId());
        // With no check reports, the method returns before removeRemarkCol, so any existing marks
        // stay as they are.
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }
        if (StringUtils.isNotEmpty(number)) {
            // A non-empty number narrows the marking to check reports with exactly that examine
            // number.
            examineCheckReportV1List = examineCheckReportV1List.stream().filter(x -> x.getExamineNumber().equals(number)).collect(Collectors.toList());
        }
        Set<String> examineNumbers = examineCheckReportV1List.stream().map(x -> x.getExamineNumber()).collect(Collectors.toSet());
        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());
        // The remark column is removed before recolouring so that marks from an earlier run do not
        // remain.
        this.getReportProcessPlugin().removeRemarkCol();
        this.getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
    }

    @Override
    public void versionConstrastRemark(Object versionConstrastDto) {
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
        // Pages opened from an excel source never show the examine panel.
        if ("excel".equals(getView().getPageCache().get("sourceFrom"))) {
            return;
        }
        // The current float id is cached before the query, so it is set even when no check reports
        // exist.
        getPageCache().put("currentFloatId", getReportProcessPlugin().getProcessId().toString());
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            // With no check reports, the rule status is switched with true and no panel is shown
            // or updated.
            changeSplRuleStatus(true);
            return;
        }
        QFilter filter = new QFilter("reportprocess", "in", reportIds);
        // When the examine panel is already visible, the existing eb_examine_cross page is told to
        // reload with the new filter instead of opening a new page.
        if (Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
            changeSplRuleStatus(false);
            CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(), "eb_examine_cross", "loadOtherTemplate",
                    new Object[]{SerializationUtils.toJsonString(Collections.singletonList(filter))});
            this.sendMsg(getView(), commandParam);
        } else {
            changeSplRuleStatus(false);
            FormShowParameter showParameter = new FormShowParameter();
            // The page pool is reset to an empty map before the page id is taken, so a fresh pool
            // entry backs the new panel.
            setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
            String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
            // The panel opens inside the "showbizrulepanel" container as a single unpaged list,
            // 270 high, and reports its close through "examineFloatClose".
            showParameter.getOpenStyle().setTargetKey("showbizrulepanel");
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
            showParameter.setCustomParam("pagination", "false");
            showParameter.setCustomParam("single", "true");
            showParameter.setCustomParam("height", "270");
            showParameter.setFormId("eb_examine_cross");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            showParameter.setShowClose(true);
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61",
                    "epm-eb-formplugin", new Object[0]));
            getView().showForm(showParameter);
        }
    }
}
