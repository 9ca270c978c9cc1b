package kd.epm.eb.formplugin.reportscheme;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for report preparation. It opens side forms (import, display settings, submit range,
 * check results) and keeps per-report state in the page cache, mostly keyed by the current report
 * process id.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin
        implements SearchEnterListener,
        TabSelectListener,BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
        ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport,
        TreeNodeCheckListener {

    protected AbstractReportPlugin abstractReportPlugin = null;

    private void openRpaSchemePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_rpa_scheme_inh");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 维度显示设置
     */
    private void openShowSettingPage() {

        // Any plugin other than DynamicReportProcess, including null, is treated as a fixed
        // report.
        String reportType = abstractReportPlugin instanceof DynamicReportProcess ? BgTemplateTypeEnum.DYNAMIC.getNumber() : BgTemplateTypeEnum.EBFIX.getNumber();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_report_showsetting");
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("reportType", reportType);
        showParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        // 补充分录默认单位
        DynamicObject templateDyObj = getTemplateDynamicObj();
        showParameter.setCustomParam("defaultUnit",
                templateDyObj == null ? "0" : templateDyObj.getString("dataunit"));

        showParameter.setCustomParam("dimShowType", getReportProcessPlugin().getMemberDisplayType());

        // The close callback keys btn_showsetting, importData and examineFloatClose tell the close
        // handler which form returned.
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_showsetting"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    private void closeDimDetailChildView() {
        String dimChildPageId = getPageCache().get("dimChildPageId");
        if (StringUtils.isNotEmpty(dimChildPageId)) {
            IFormView iFormView = getView().getView(dimChildPageId);
            if (iFormView != null) {
                iFormView.close();
                // Closing the child view does not by itself reach the client. sendFormAction
                // pushes that view's close through this view's response.
                getView().sendFormAction(iFormView);
            }
        }
    }


    /**
     * 多个组织同时提交时，打开提交范围选择界面
     */
    private void doMultiOrgCommit(Map<Long, Set<Long>> entityReportProcessMap) {
        ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_report_commit, getModelId(),
                getSchemeBizRange(), getSchemeOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
        reportSubmitRangeViewParam.setSchemeId(getSchemeId());
        reportSubmitRangeViewParam.setSchemeAssignId(getCurrentSchemeAssignId());
        reportSubmitRangeViewParam.setSelectEntityReportProcessMap(entityReportProcessMap);

        ReportSubmitRangeController.getInstance().openSubmitRangeView(this, this.getView(), reportSubmitRangeViewParam);
    }

    /**
     * 采用统一提交流程
     */
    private void doSingleOrgListCommit(String itemKey) {
        // When the selected row type check passes, the list is only refreshed and nothing is
        // committed.
        if (ApproveOptimization.getInstance().checkSelectRowType(getView(), true)) {
            clickRefresh();
        } else {
            getRptPluginCommonLogic().checkPerm();
            // These values are set before execute so the commit plugin sees a batch commit with no
            // leftover select_org and with the metric not-null check requested.
            getPageCache().remove("select_org");
            getPageCache().put("submitType", "batchCommit");
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            getCommitPlugin(itemKey).execute(this);
        }
    }

    private String getAppId() {
        return getRptPluginCommonLogic().getAppId();
    }

    /**
     * 显示勾稽检查结果浮层
     */
    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
        // Reports opened from Excel never show the check result panel.
        if ("excel".equals(getView().getPageCache().get("sourceFrom"))) {
            return;
        }
        if (getReportProcessPlugin() == null) {
            return;
        }
        // Records which process the floating panel belongs to before the results are queried.
        getPageCache().put("currentFloatId", getReportProcessPlugin().getProcessId().toString());
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        // A null or empty check result hides the panel and opens nothing.
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            changeSplRuleStatus(true);

        } else {

            QFilter filter = new QFilter("reportprocess", "in", reportIds);
            // When the result panel is already visible, the open eb_examine_cross page is told to
            // reload with the new filter instead of a second page being opened. This path returns
            // before the report ids are cached under the process key below.
            if (Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
                changeSplRuleStatus(false);
                CommandParam commandParam = new CommandParam(getView().getFormShowParameter().getFormId(),
                        "eb_examine_cross",
                        "loadOtherTemplate", new Object[]{SerializationUtils.toJsonString(Collections.singletonList(filter))});
                sendMsg(getView(), commandParam);

                return;
            }
            if (getReportProcessPlugin() == null) {
                return;
            }
            // The key is the process type followed directly by the process id, with no separator.
            getPageCache().put(getReportProcessPlugin().getProcessType() + getReportProcessPlugin().getProcessId(),
                    SerializationUtils.toJsonString(reportIds));

            changeSplRuleStatus(false);

            FormShowParameter showParameter = new FormShowParameter();
            // The page pool is reset to an empty JSON map before the page id for eb_examine_cross
            // is taken and cached.
            setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
            String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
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
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果",
                    "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0]));
            getView().showForm(showParameter);
        }
    }

    /**
     * 隐藏或显示规则运行信息浮层
     */
    public void changeSplRuleStatus(boolean hidden) {
        // The flag stores visibility, the inverse of hidden. It is what decides whether an already
        // open result panel is reused.
        getPageCache().put("isExamineVisible", String.valueOf(!hidden));
        SplitContainer splRptRule = this.getControl("split_rpt_rule");
        if (splRptRule != null) {
            splRptRule.hidePanel(SplitDirection.down, hidden);
            // Without the split container, only the eb_reportquery_new form toggles the panel, yet
            // the visibility flag above is stored in every case.
            splRptRule.setCollapse("split_rule", hidden);
            this.getView().setVisible(!hidden, "showbizrulepanel");
        } else {
            String formId = getView().getFormShowParameter().getFormId();
            if ("eb_reportquery_new".equals(formId)) {
                this.getView().setVisible(!hidden, "showbizrulepanel");
            }
        }
    }


    /**
     * 渲染之前，关闭已打开的浮层设计器，并按需缓存新的浮层页面id
     */
    private void beforeShowDesigner(String pageId, boolean isFloatForm) {
        IFormView rangeDesignerView = getView().getView(getCache("floatDesignerPageId"));
        if (rangeDesignerView != null) {
            // This marker exists only while the old floating designer closes, so code run by that
            // close can tell it was triggered from here. It is removed right after, so later
            // closes by the user are not marked.
            setCache("isNoExecuteShowInDesigner", "1");
            rangeDesignerView.close();
            getView().sendFormAction(rangeDesignerView);
            clearCache("isNoExecuteShowInDesigner");
        }

        if (isFloatForm) {
            setCache("floatDesignerPageId", pageId);
        }
    }

    private void clearCache(String cacheKey) {
        this.getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {
        return this.getPageCache().get(cacheKey);
    }

    private void setCache(String cacheKey, String cacheValue) {
        this.getPageCache().put(cacheKey, cacheValue);
    }

    private void refreshReport() {
        TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        if (tabInfo != null) {
            updateReportTabStatus();
            fireReportTabSelectedEvent(tabInfo.getTabKey());
            // 刷新审批调整状态
            if (getRptPluginCommonLogic().isApproveBill()) {
                List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
                // The save button is only ever shown here, when the current report is in the
                // cached audit list. This method never hides it.
                if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                    getView().setVisible(true, "save");
                }
            }
        }
    }

    private void removeRelationCache() {
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);

        this.getView().getPageCache().remove("approveAdjust");
        this.getView().getPageCache().remove("remarkColRel" + processId);
        // loadAllSpread is also cleared by clearAjdustCache, so either path forces the spread to
        // be reloaded from this flag's absence.
        this.getView().getPageCache().remove("loadAllSpread");
    }

    /**
     * 清除调整记录相关的缓存
     */
    private void clearAjdustCache() {
        Long processId = getCurrentReportProcessId();
        // The adjust-record cache key is the page id, "#", then the process id; page "p1" with
        // process 42 gives "p1#42".
        AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + processId);
        if (this.getView().getPageCache().get("remarkAdjrecord" + processId) != null) {
            this.getView().getPageCache().remove("remarkAdjrecord" + processId);
        }
        // Closing the adjust panel is best effort. Any exception is swallowed, so the cache
        // entries below are still cleared.
        try {
            CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "closeadjustpanel", new Object[0]);
            sendMsg(getView(), commandParam);
        } catch (Exception exception) {

        }
        if (this.getView().getPageCache().get("adjPageModel_" + processId) != null) {
            this.getView().getPageCache().remove("adjPageModel_" + processId);
        }
        this.getView().getPageCache().remove("loadAllSpread");
    }

    private void removeExamineRemarkColCache() {
        Long processId = getCurrentReportProcessId();
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }
        // These entries are per process, so only the current report's check results and marks are
        // dropped.
        this.getView().getPageCache().remove("examineCheckResult" + processId);
        this.getView().getPageCache().remove("examineSignColor" + processId);

        this.getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }

    /**
     * 批量导入数据
     */
    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        //当前左树节点非组织节点，不允许操作
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()) {
            return;
        }

        boolean nopagenumber = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG018);
        long leftCurrentEntityId = getLeftCurrentEntityId();

        // With BG018 on, batch import accepts only leaf organizations. An organization not found
        // in the model cache is let through.
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), this.getSchemeOrgViewId(), leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。",
                        "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", this.getModelId());
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            formShowParameter.setCustomParam("maxfile", 1);
            formShowParameter.setCustomParam("taskprocessId", this.getProcessId());
            formShowParameter.setCustomParam("processId", getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            // Single import cannot open without a template record. The user gets a tip and no form
            // is shown.
            if (templateDynamicObj == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "ReportPreparationListPlugin_excel_02", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //传递当前模板编码
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            //传递当前模板的默认维度
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel != null) {
                Map<String, Long> dimNumIdMap = new HashMap<>(16);
                Map<String, String> currentDefaultPageDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);

                formShowParameter.setCustomParam("defaultPageDimMap",
                        SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap));

                String currentDataUnitKey = getCurrentDataUnitKey();
                // 如果当前暂存了数据单位，说明是切换的数据单位
                if (StringUtils.isNotBlank(currentDataUnitKey)) {
                    // Only the last character of the cached data-unit value is passed on, so a
                    // cached value ending in "3" sends "3". A cached unit takes precedence over
                    // the template's own data unit.
                    String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                    formShowParameter.setCustomParam("currentDataUnit", changeunit);
                } else if (templateModel.getTemplateBaseInfo() != null) {
                    formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
                }
            }
            formShowParameter.setCustomParam("currentEntityId", this.getCurrentOrgId());
        } else {
            // For non-single imports, taskprocessId carries the scheme assign id rather than the
            // process id, and the entity comes from the left tree.
            formShowParameter.setCustomParam("taskprocessId", this.getCurrentSchemeAssignId());
            formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        }
        formShowParameter.setCustomParam("currentPeriodId", this.getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", this.getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", this.getVersionId());
        formShowParameter.setCustomParam("currentEntityViewId", this.getSchemeOrgViewId());
        formShowParameter.setCustomParam("bizRange", this.getSchemeBizRange());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
        // importType is sent Base64-serialized, like defaultPageDimMap, so the import form has to
        // deserialize both the same way.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 当前打开的模板id
     */
    private Long getTemplateId() {
        return IDUtils.toLong(this.getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj() {
        Long templateId = getTemplateId();
        // An empty template id returns null without loading anything.
        if (IDUtils.isEmptyLong(templateId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        }
        ITemplateModel iTemplateModel = TemplateHelper.parseTemplateModel(templateDynamicObj);
        return iTemplateModel;
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(this.getPageCache().get("current_org"));
    }

    private Long getProcessId() {
        return IDUtils.toLong(this.getPageCache().get("current_processid"));
    }

    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Returns null while no model is set. Otherwise the helper is created on first use and reused
     * for the life of this plugin instance.
     */
    private IModelCacheHelper getModelCacheHelper() {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(this.getPageCache().get("current_report_id"));
    }

    /**
     * 获取导出导入数据文件使用的组织名称
     */
    private String getExportDataEntityName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            // Returns an empty string when no report is selected or its record is gone. Each call
            // loads the report process record again.
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }

        return reportProcessObj.getString("entity.name");
    }

    /**
     * 获取导出导入数据文件使用的版本名称
     */
    private String getExportDataVersionName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }

        return reportProcessObj.getString("version.name");
    }

    /**
     * 获取缓存的数据单位
     */
    private String getCurrentDataUnitKey() {
        // The key is "cacheDataUnit" plus the current report process id; process 42 gives
        // "cacheDataUnit42".
        return getPageCache().get("cacheDataUnit" + getCurrentReportProcessId());
    }

}
