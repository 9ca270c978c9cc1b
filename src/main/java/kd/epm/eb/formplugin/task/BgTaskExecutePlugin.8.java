package kd.epm.eb.formplugin.task;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Task-execution list plugin: opens the show-setting, RPA, import and export pages and keeps
 * page-cache entries keyed by the current report process id.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null;

    private void openRpaSchemePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_rpa_scheme_inh");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void openShowSettingPage() {
        // Any plugin other than DynamicReportProcess, including none, is treated as a fixed
        // report.
        String reportType = this.abstractReportPlugin instanceof DynamicReportProcess ? BgTemplateTypeEnum.DYNAMIC.getNumber() : BgTemplateTypeEnum.EBFIX.getNumber();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_report_showsetting");
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("reportType", reportType);
        showParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        DynamicObject templateDyObj = this.getTemplateDynamicObj();
        // "0" is sent as the default unit when the template record is not found.
        showParameter.setCustomParam("defaultUnit", null == templateDyObj ? "0" : templateDyObj.getString("dataunit"));
        showParameter.setCustomParam("dimShowType", this.getReportProcessPlugin().getMemberDisplayType());
        // The close handler must match on "btn_showsetting" to receive this page's result.
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_showsetting"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 报表页面关闭确认框回调
     */
    private void rptCloseConfirm() {
        final TabManager tabManager = getTaskTabManager();
        if (tabManager != null && tabManager.getSelectedTabInfo() != null) {
            // 关闭前清空外部过滤条件
            getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
            // The filter cache key is built from current_report_id as it stands before closeTab is
            // dispatched.
            customEvent(new CustomEventArgs(this, "reporttab", "closeTab", tabManager.getSelectedTabInfo().getTabKey()));
        }
        // Sort, relation and adjustment caches are cleared whether or not a tab was selected.
        getView().getPageCache().remove(this.getSortInfoKey());
        //清除报表维度关系缓存
        this.removeRelationCache();
        this.clearAjdustCache();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.removeRelationCache();
    }

    /**
     * 刷新列表
     */
    private void doRefresh() {
        // Relation caches are dropped first so the refresh rebuilds them.
        this.removeRelationCache();
        if (this.isApproveBill()) {
            this.clickRefresh();
            List<String> cacheAuditList = this.getCacheAuditList();
            if (cacheAuditList != null && cacheAuditList.contains(this.getProcessIdStr())) {
                this.getView().setVisible(true, new String[]{"save"});
                if (!this.isApproveBill()) {
                    this.getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                }
            }
            //恢复缓存的单元格样式
            if (this.getView().getPageCache().get("remarkAdjrecord" + this.getCurrentReportProcessId()) != null) {
                List<AreasStyle> lastAreaStyles = (List) SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("remarkAdjrecord" + this.getCurrentReportProcessId()));
                if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                    this.getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }
        } else {
            this.clickRefresh();
        }
        // A stored float id makes the designer reopen in its container for the current report
        // process.
        String json = this.getPageCache().get("currentFloatId");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(json)) {
            showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
        }
    }

    /**
     * 删除维度关系缓存
     */
    private void removeRelationCache() {
        // Relation caches and remarkColRel are keyed by report process id; approveAdjust has one
        // key for the whole page.
        Long processId = this.getCurrentReportProcessId();
        //删除维度关系缓存
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
        //删除维度成员关系缓存
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
        this.getView().getPageCache().remove("approveAdjust");
        this.getView().getPageCache().remove("remarkColRel" + processId);
    }

    /**
     * 删除调整数数据缓存
     */
    private void clearAjdustCache() {
        Long processId = this.getCurrentReportProcessId();
        //删除调整数信息缓存
        AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + processId);
        //删除强化风格缓存
        if (this.getView().getPageCache().get("remarkAdjrecord" + processId) != null) {
            this.getView().getPageCache().remove("remarkAdjrecord" + processId);
        }

        // A failure while telling the preparation page to close its adjustment panel is swallowed,
        // so the adjPageModel_ entry below is still removed.
        try {
            // 执行命令
            CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "closeadjustpanel");
            sendMsg(this.getView(), commandParam);
        } catch (Exception e) {
            // 容错
        }

        //删除调整数页面model相关缓存
        if (this.getView().getPageCache().get("adjPageModel_" + processId) != null) {
            this.getView().getPageCache().remove("adjPageModel_" + processId);
        }
    }


    /**
     * 删除检查结果相关缓存
     */
    private void removeExamineRemarkColCache() {
        Long processId = this.getCurrentReportProcessId();
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        // The remark column is removed only if a report plugin is open; the cache entries are
        // removed either way.
        if (reportProcessPlugin != null) {
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }
        //删除检查结果缓存
        this.getView().getPageCache().remove("examineCheckResult" + processId);
        //删除检查标记颜色缓存
        this.getView().getPageCache().remove("examineSignColor" + processId);

        //删除打开页面执行的检查标记
        removeRunExamineWhenOpenSign();
    }


    /**
     * 删除打开页面执行的校验标记
     */
    private void removeRunExamineWhenOpenSign() {
        Long processId = this.getCurrentReportProcessId();

        // Without this flag the examine run on opening is not marked for this report process.
        this.getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }


    /**
     * 检查当前单据的审批状态
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = this.getCurrentReportProcessId();
        //超链接打开的报表直接返回false
        if (isFromHyperLink(reportProcessId)) {
            return false;
        }

        Long approveBillId = this.getApproveBillId();
        if (getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(getTemplateId(),
                    getPeriodId(), getVersionId(), getDataTypeId(), getCurrentOrgViewId());
            // With a report plugin open, the id is swapped for the one ReportHelper resolves from
            // the template, period, version, data type and org view, and that id is then used for
            // the status check.
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, approveBillId, spreadManager, processQInfo);
        }

        // A resolved id of 0 means no report process exists, which counts as editable; otherwise
        // only a submitted or audited bill makes the result false.
        if (reportProcessId != 0L) {
            //已提交或已审核时返回false
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, approveBillId);
            return !ApproveBillStatus.SUBMIT.getNumber().equals(approveBillStatus) &&
                    !ApproveBillStatus.AUDIT.getNumber().equals(approveBillStatus);
        }

        return true;
    }

    /**
     * 返回操作
     */
    private void clickBack() {
        //中央调整单据：返回集中列表或直接关闭
        if (this.isCentralBill()) {
            // A central bill goes back to the central list only when it was opened from that list
            // and not through open-all; every other case closes the view.
            if (CentralOptimization.getInstance().isFromCentralList(getView())
                    && !CentralOptimization.getInstance().isCentralOpenAll(getView())) {
                getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
            } else {
                this.getView().close();
            }
        } else {
            String currentNodeId = getCacheCurrentNodeID();
            TreeNode treeNode = getCacheLeftRoot();
            if (StringUtils.isNotEmpty(currentNodeId) && treeNode != null) {
                // If the cached node still exists, its parent is focused, which moves one level up
                // from the current report.
                TreeNode currentTreeNode = treeNode.getTreeNode(currentNodeId, 5);
                switchShowLeftPanel(true);
                if (currentTreeNode != null) {
                    // The flag is written before the click is fired so the click handler sees it.
                    this.getPageCache().put("needCheckSelect", "false");
                    this.fireClickTreeNodeAndFocus(currentTreeNode.getParentid());
                } else if(CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                    fireClickTreeNodeAndFocus(treeNode.getChildren().get(0).getId());
                }else{
                    //当左侧树被清空时，需要显示panel面板
                    this.getView().setVisible(true, new String[]{"lefttreepanel"});
                    this.getView().setVisible(false, new String[]{"flexpanelap14"});
                }
            }
        }
        // Runs on every path, including after the view was closed.
        setParentPageItemVisible(true);
    }

    /**
     * 提交审核报表的状态
     */
    private void updateReportStatus(){
        // Read-only reports never change status.
        if(this.isRptReadonly()){
            return;
        }
        String task = this.getPageCache().get("current_task");
        Long taskId = IDUtils.toLong(task);
        Long orgId = IDUtils.toLong(this.getPageCache().get("current_org"));
        Long reportProcessId = this.getReportProcessId();
        QFilter qfilter = new QFilter("taskid", "=", taskId).and(new QFilter("distorg", "=", orgId));
        // The org view comes first from the dispatch-save record for this task and org, then from
        // the decomposition entry; if neither exists, no status and no tab is updated.
        DynamicObject taskOrgSaveDy = BusinessDataServiceHelper.loadSingle("eb_taskdispatchsave", "id,distorg,orgview", qfilter.toArray());
        if (taskOrgSaveDy != null) {
            Long orgViewId = IDUtils.toLong( taskOrgSaveDy.getLong("orgview.id") );
            ApproveBillUtil.updateReportStatus(this.getModelId(), reportProcessId, orgViewId);
            updateReportTabStatus();
        } else {
            QFilter qf = new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId));
            DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_taskdecompose_entity", "orgview", qf.toArray());
            if (object != null) {
                ApproveBillUtil.updateReportStatus(this.getModelId(), reportProcessId, object.getLong("orgview.id"));
                updateReportTabStatus();
            }
        }
    }

    private String getCurrentDataUnitKey() {
        return this.getPageCache().get("cacheDataUnit" + this.getCurrentReportProcessId());
    }

    /**
     * 获取导出实体名称
     */
    private String getExportDataEntityName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        // An empty id or a missing report process yields an empty name rather than null.
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        // Same fallback as the entity name: an empty string when there is no id or record.
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    /**
     * 获取当前关联模板ID
     */
    private Long getTemplateId() {
        return IDUtils.toLong(this.getPageCache().get("current_rpt"));
    }

    /**
     * 获取当前关联模板对象
     */
    private DynamicObject getTemplateDynamicObj() {
        return BusinessDataServiceHelper.loadSingle(getTemplateId(), "eb_templateentity");
    }

    /**
     * 获取当前关联模板Model
     */
    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = this.getTemplateDynamicObj();

        if (templateDynamicObj == null)
            return null;

        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    /**
     * 组织
     */
    private Long getCurrentOrgId() {
        return IDUtils.toLong(this.getPageCache().get("current_org"));
    }

    public Long getProcessId() {
        return IDUtils.toLong(this.getProcessIdStr());
    }

    private String getProcessIdStr() {
        return this.getPageCache().get("current_processid");
    }

    private Long getCurrentReportProcessId() {
        return this.getReportProcessId();
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(this.getPageCache().get("current_entity_view_id"));
    }

    private Long getPeriodId() {
        // A dimension missing from the map yields null.
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private Long getDataTypeId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.DataType.getNumber());
    }

    private Long getVersionId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.Version.getNumber());
    }

    /**
     * 导入数据
     * 批量导入或是单个表导入
     */

    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        // Batch imports need an org selected in the left tree; single-report import does not.
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !this.checkCurrentLeftNodeIsOrg()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "BgTaskExecutePlugin_excel_01", "epm-eb-formplugin"));
            return;
        }
        // Single import takes the org from the page cache, batch import from the left tree.
        long leftCurrentEntityId = importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE ? IDUtils.toLong(this.getPageCache().get("current_org")) : this.getLeftCurrentEntityId();
        Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG018);
        // With BG018 on, batch import accepts only leaf orgs; an org not found in the model cache
        // is let through.
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), getCurrentOrgViewId(), leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。", "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin"));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", this.getModelId());
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            //导入单个表
            formShowParameter.setCustomParam("maxfile", 1);
            formShowParameter.setCustomParam("taskprocessId", this.getProcessId());
            formShowParameter.setCustomParam("processId", this.getCurrentReportProcessId());

            DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
            // The raw template and its parsed model are both required; either missing stops the
            // import with the same message.
            if (templateDynamicObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "BgTaskExecutePlugin_excel_02", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));

            ITemplateModel templateModel = this.getTemplateModel();
            if (templateModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "BgTaskExecutePlugin_excel_03", "epm-eb-formplugin"));
                return;
            }

            formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(
                    this.getCurrentDefaultPageDimMemberMap(templateModel)));

            //获取当前数据单位
            String currentDataUnitKey = getCurrentDataUnitKey();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
                // Only the last character of the cached data-unit value is passed on, e.g. a
                // cached "ab5" sends "5", so the unit must fit in one character.
                String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                formShowParameter.setCustomParam("currentDataUnit", changeunit);
            } else if (templateModel.getTemplateBaseInfo() != null) {
                formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
            }
        } else {
            //批量导入报表
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前列表无报表，不允许导入。", "BgTaskExecutePlugin_excel_04", ""));
                return;
            }
            // Batch import passes only the first row's ls_taskprocessid, so every listed row is
            // taken to share one task process.
            long taskProcessId = entryentity.get(0).getLong("ls_taskprocessid");
            formShowParameter.setCustomParam("taskprocessId", taskProcessId);
        }
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", this.getCurrentOrgViewId());
        formShowParameter.setCustomParam("currentPeriodId", this.getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", this.getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", this.getVersionId());
        formShowParameter.setCustomParam("userRole", this.getUserRole());
        formShowParameter.setCustomParam("current_taskp", this.getPageCache().get("current_taskp"));
        formShowParameter.setCustomParam("current_task", this.getPageCache().get("current_task"));
        formShowParameter.setCustomParam("filterCache", this.getPageCache().get("filterCache"));
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.TASK.getNumber());
        // The import type is sent Base64-serialized, so the import page must deserialize it.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "BgTaskExecutePlugin_excel_05", "epm-eb-formplugin"));
        // The form config is looked up from the metadata cache and attached explicitly.
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        // The import page's close is handled under the "importData" key.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 导出报表数据
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        // Delegates with true as the second argument.
        this.openExportDataPage(exportTypeEnum, true);
    }


}
