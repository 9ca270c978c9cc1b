/*
 * Carries out report-page behaviour on behalf of a host IBgTaskExecutePlugin: spreadsheet context
 * menus, loading a report instance, opening and closing report tabs, filter-dimension pickers,
 * attachment deletes, dialog callbacks and the optional status-tab bar. Almost all shared state
 * sits in the host view's page cache under string keys such as current_report_id, defaultMember
 * plus process id, process id plus filterMemberCache, filterToDimCache and
 * TASKTAB_MANAGER_CACHEKEY. loadReport writes most of those keys, so the menu, status and filter
 * methods that read them assume it has run for the current tab. The instance itself only memoises
 * the model id and the tab manager.
 */
package kd.epm.eb.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.PeriodDistribution.PeriodDistributionUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.CustomEventEnum;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Not a plugin itself: each entry point is forwarded from the host, and every dialog or confirm it
 * opens names the host as callback target, so results come back through the host. Status-tab
 * helpers called here without a local definition, such as curCustomInitialized, updateStatusTabs,
 * initStatusTabAp and closeStatusTabs, are inherited from the implemented interfaces and reach the
 * form through the getView override.
 */
public class RptPluginCommonLogic implements BgTaskExecuteConstant, EbMembPerm, ICustomStatusTabAp {

    private static final Log log = LogFactory.getLog(RptPluginCommonLogic.class);

    /**
     * Host plugin that owns the view; the page cache, report plugin, model id and every
     * CloseCallBack or confirm listener target are taken from it, so it must not be null.
     */
    private IBgTaskExecutePlugin formPlugin = null;

    /**
     * Reachable only through getInstance, which builds a new object on every call, so the memoised
     * model id and tab manager are not shared between instances and are re-read from the host or
     * page cache.
     */
    private RptPluginCommonLogic(IBgTaskExecutePlugin plugin) {
        this.formPlugin = plugin;
    }

    public static RptPluginCommonLogic getInstance(IBgTaskExecutePlugin bgTaskExecutePlugin) {
        return new RptPluginCommonLogic(bgTaskExecutePlugin);
    }

    /**
     * Rebuilds the report spreadsheet's right-click menu for the current report: the listed keys
     * are deleted first and then added back, with period distribution and intelligent prediction
     * added only when their conditions hold. propertyChanged calls this again after page-dimension
     * changes so the menu follows the newly selected report state.
     */
    public void addContextMenuItems() {
        SpreadContainer spreadContainer = new SpreadContainer(getView(), getSpreadKey());

        spreadContainer.deleteContextMenuItems(new String[] { "drillthrough", "viewComputeProcess", "periodDistribution" ,"viewAttchement", "showAttchement","modifyNote" ,"dataDetailsItem", "clearSelectArea","reportHyperLink","relQueryExecuteRecord"});
        spreadContainer.addContextMenuItems("drillthrough",
                ResManager.loadKDString("查询分析", "BgTaskExecutePlugin_59", "epm-eb-formplugin", new Object[0]),
                new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));

        spreadContainer.addContextMenuItems("viewComputeProcess",
                ResManager.loadKDString("计算过程", "BgTaskExecutePlugin_63", "epm-eb-formplugin", new Object[0]),
                new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));

        spreadContainer.addContextMenuItems("dimensionDataDetail",
                ResManager.loadKDString("维度数据详情", "BgTaskExecutePlugin_93", "epm-eb-formplugin", new Object[0]),
                new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));

        // Period distribution is offered only when the status is not 3, 5 or 9 (9 is what
        // getReportProcessStatus returns for a report opened by hyperlink), the form is neither
        // report query nor relation graph, the report was not opened by hyperlink and
        // lockReportCache holds no value. Any value at all under lockReportCache counts as locked.
        int reportProcessStatus = getReportProcessStatus();
        String reportProcessId = getPageCache().get("current_report_id");
        boolean fromHyperLink = isFromHyperLink(IDUtils.toLong(reportProcessId));
        boolean isLockReport = getPageCache().get("lockReportCache") != null;
        if (reportProcessStatus != 3 && reportProcessStatus != 5 && reportProcessStatus != 9 && !isReportQuery()
                && !isGraphRelation() && !fromHyperLink && !isLockReport) {
            spreadContainer.addContextMenuItems("periodDistribution",
                    ResManager.loadKDString("期间分布", "BgTaskExecutePlugin_80", "epm-eb-formplugin", new Object[0]),
                    PeriodDistributionUtils.getSubMenus(),
                    new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));
        }
        spreadContainer.addContextMenuItems("viewAttchement",
                ResManager.loadKDString("查看备注", "BgTaskExecutePlugin_64", "epm-eb-formplugin", new Object[0]),
                new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));
        spreadContainer.addContextMenuItems("showAttchement",
                ResManager.loadKDString("插入/查看备注", "BgTaskExecutePlugin_65", "epm-eb-formplugin", new Object[0]),
                new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));
        spreadContainer.addContextMenuItems("deleteAttchement",
                ResManager.loadKDString("删除备注", "BgTaskExecutePlugin_66", "epm-eb-formplugin", new Object[0]),
                new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));

        spreadContainer.addContextMenuItems("clearSelectArea",
                ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin", new Object[0]),
                new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));

        spreadContainer.addContextMenuItems("relQueryExecuteRecord",
                ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin", new Object[0]),
                new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));
        // The prediction item depends only on a per-model switch read through PredictParamService,
        // independent of the report status.
        if (PredictParamService.getInstance().isShow(getModelId())) {
            spreadContainer.addContextMenuItems("predictData",
                    ResManager.loadKDString("智能预测", "BgTaskExecutePlugin_99", "epm-eb-formplugin", new Object[0]),
                    new ContextMenuWorkArea().setViewport(Boolean.valueOf(true)));
        }

        // Runs last because it toggles the visibility of the attachment items that were just
        // added.
        setAttchementMenuItems(spreadContainer);

    }
    /**
     * Returns false at once when the page cache marks the view as locked by a mutex with the exact
     * string true. Otherwise a missing current_report_id becomes report process id 0, and the
     * decision, together with the approve bill id and the host view, is left to
     * ApproveAdjustUtils.
     */
    private boolean isAllowAdjust() {
        if (getView() != null && "true".equals(getView().getPageCache().get("lockedbymutex"))) {
            return false;
        }
        long reportProcessId = 0;
        Long approveBillId = getApproveBillId();
        String reportProcess = getPageCache().get("current_report_id");
        if(StringUtils.isNotEmpty(reportProcess)) {
            reportProcessId = Long.parseLong(reportProcess);
        }
        return ApproveAdjustUtils.getInstance().approveAdjust(getModelId(), reportProcessId, formPlugin.getView(), approveBillId);
    }


    /**
     * True when at least one eb_decomposeadjust row belongs to the current model; no other
     * condition is applied.
     */
    private boolean existAdjustRecord() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        return QueryServiceHelper.exists("eb_decomposeadjust", qFilter.toArray());
    }

    /**
     * Hyperlink-opened reports are marked by a non-empty page-cache value under openByHyperLink_
     * plus the id; a null id looks up the key ending in null.
     */
    private boolean isFromHyperLink(Long reportProcessId){
        String s = this.getPageCache().get("openByHyperLink_" + reportProcessId);
        return  StringUtils.isNotEmpty(s);
    }

    /**
     * Chooses between the editing attachment items (showAttchement, deleteAttchement) and the
     * read-only viewAttchement item, passing one group as each list to hideContextMenuItemsByKey.
     * With no current report the menu is left as it is.
     */
    public void setAttchementMenuItems(SpreadContainer spreadContainer) {
        String reportProcessId = getPageCache().get("current_report_id");
        if (StringUtils.isEmpty(reportProcessId)) {
            return;
        }

        // Hyperlink-opened reports skip the edit-permission query and get the same grouping as the
        // fallback branch below.
        if (isFromHyperLink(IDUtils.toLong(reportProcessId))){
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList(new String[] { "showAttchement", "deleteAttchement" } ),
                    Lists.newArrayList(new String[] { "viewAttchement" }));
            return;
        }

        // canEditAttachement is asked per report; only the results 1 and -3 lead to the other
        // grouping, and only outside the report-query and relation-graph forms. Those two branches
        // issue the same call.
        int canStatus = getReportProcessPlugin().canEditAttachement(IDUtils.toLong(reportProcessId)).intValue();

        if (canStatus == 1 && !isReportQuery() && !isGraphRelation()) {
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList(new String[] { "viewAttchement" } ),
                    Lists.newArrayList(new String[] { "showAttchement", "deleteAttchement" }));
        } else if ((canStatus == -3) && !isReportQuery() && !isGraphRelation()) {
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList(new String[] { "viewAttchement" }),
                    Lists.newArrayList(new String[] { "showAttchement", "deleteAttchement" }));
        } else {
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList(new String[] { "showAttchement", "deleteAttchement" } ),
                    Lists.newArrayList(new String[] { "viewAttchement" }));
        }
    }

    /**
     * 导入数据
     */
    public void importData() {
        // A model id of 0 means neither the host nor the page cache supplied one, so a tip is
        // shown and the file dialog is not opened.
        long modelId = getModelId();
        if (Long.valueOf(0L).equals(Long.valueOf(modelId))) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", "epm-eb-formplugin", new Object[0]));
            return;
        }
        openFileDialog();
    }

    /**
     * Opens epm_import modally in add-new status with the model id, model number and process type,
     * and attaches the import plugin by class name. The close callback id importData is addressed
     * to the host plugin, not to this class's closedCallBack.
     */
    private void openFileDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_import");

        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("modelNumber", getMoreModelNumber());
        formShowParameter.setCustomParam("processtype", (getReportProcessPlugin().getProcessType()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "importData"));
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.task.BgTaskExecuteImportPlugin");
        getView().showForm(formShowParameter);
    }

    /**
     * Reads the number field of the current model from epm_model by id.
     */
    public String getMoreModelNumber() {
        QFBuilder qfBuilder = new QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", getModelId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
        String modelnumber = dynamicObject.getString("number");
        return modelnumber;
    }

    /**
     * Same pattern as the import dialog, for bg_moreexport, also passing the report plugin's
     * process id; no close callback is registered.
     */
    public void exportTemplate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bg_moreexport");

        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("processid", (getReportProcessPlugin().getProcessId()));
        showParameter.setCustomParam("processtype", (getReportProcessPlugin().getProcessType()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        FormConfig formConfig = FormMetadataCache.getFormConfig("bg_moreexport");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.BgTaskExecuteExportPlugin");
        getView().showForm(showParameter);
    }
    /**
     * Memo for getModelId; 0 means not yet resolved, so a zero result is retried on the next call.
     */
    private long modelId = 0L;
    /**
     * Resolution order: memo, host plugin, then KEY_MODEL_ID in the page cache (written by
     * loadReport); an empty value or "0" is ignored. Example: the host returns 0 and the cache
     * holds 123, so 123 is stored and returned on later calls without asking the host again. A
     * non-numeric cache value makes Long.parseLong throw.
     */
    public Long getModelId() {
        if (modelId != 0L) {
            return modelId;
        }
        modelId = formPlugin.getModelId();
        if (modelId != 0L) {
            return modelId;
        }
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        }
        return modelId;
    }
    private String getSpreadKey() {
        return "report";
    }
    /**
     * Compares the current user id string against the auditors custom parameter; an absent
     * parameter gives an empty list and therefore false.
     */
    public boolean currentUserIsAuditor() {
        List<String> auditorIds = getAuditorIds();
        String userId = RequestContext.get().getUserId();
        if ((auditorIds != null) && (auditorIds.contains(userId))) {
            return true;
        }
        return false;
    }
    /**
     * The parameter is a JSON array; each element is converted with String.valueOf so it can be
     * compared with the string user id from RequestContext. The empty case returns the shared
     * immutable Collections.EMPTY_LIST.
     */
    private List<String> getAuditorIds() {
        String audStr = (String)getView().getFormShowParameter().getCustomParam("auditors");
        if (StringUtils.isEmpty(audStr)) {
            return Collections.EMPTY_LIST;
        }
        List<Object> auditors = (List)SerializationUtils.fromJsonString(audStr, List.class);
        List<String> ids = new ArrayList(auditors.size());
        for (Object auditor : auditors) {
            ids.add(String.valueOf(auditor));
        }
        return ids;
    }
    /**
     * Toggles the examine panel eb_dimcontentpanel using isExamineVisible in the page cache. Only
     * the exact value false shows it; an absent value counts as visible, so the first call hides
     * it. When showing, the examine report process ids cached as JSON under process type plus
     * process id are rendered again in the container.
     */
    public void switchHideShowPageDims() {
        if ("false".equals(getPageCache().get("isExamineVisible"))) {
            getView().setVisible(true, new String[] {"eb_dimcontentpanel"});
            String json = formPlugin.getView().getPageCache().get(formPlugin.getReportProcessPlugin().getProcessType() + formPlugin.getReportProcessPlugin().getProcessId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                formPlugin.showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
            }

            getPageCache().put("isExamineVisible", "true");
        } else {
            getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            getPageCache().put("isExamineVisible", "false");
        }

    }
    /**
     * Opens the template-level attachment dialog for the current report. The instance must exist
     * in eb_reportprocess and must not be in the UNSTARTED state, otherwise a tip asks the user to
     * save first. The dialog's callback id callback_upload_attchement is handled in
     * closedCallBack, which refreshes the attachment tag.
     */
    public void showAttchement(Boolean readOnly) {
        String reportProcessId = getPageCache().get("current_report_id");

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(reportProcessId),
                "eb_reportprocess");
        if (dynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("没有报表实例。", "AbstractMultiReportPlugin_155", "epm-eb-budget", new Object[0]));
            return;
        }
        String status = dynamicObject.getString("status");

        if (org.apache.commons.lang3.StringUtils.equals(status, BgTaskStateEnum.UNSTARTED.getNumber())) {
            getView().showTipNotification(ResManager.loadKDString("请先保存报表，再上传附件。", "AbstractMultiReportPlugin_116", "epm-eb-budget", new Object[0]));
            return;
        }

        String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
        getReportProcessPlugin().showAttchement(pageMembersKey, "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue(), readOnly);
    }
    /**
     * Handles a page-dimension F7 change: remembers the chosen member for the field, updates the
     * current entity for budget-form parents, then rebuilds the context menu. Only the first
     * change-set entry is read.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        Object ob = e.getChangeSet()[0].getNewValue();

        // Caches the selected member id under the field name through BgTaskExecuteHelper, the same
        // helper loadReport reads the user's earlier selections from.
        if ((ob instanceof DynamicObject)) {
            BgTaskExecuteHelper.cacheUserSelectF7(getView(), e.getProperty().getName(), ((DynamicObject)ob).getString("id"));
        }

        Object newVal = e.getChangeSet()[0].getNewValue();
        if ((newVal instanceof DynamicObject)) {
            IFormView parentView = formPlugin.getView().getParentView();
            String key = e.getProperty().getName();
            // Only in a budget-form parent and only for the ebf7_entity field: the new org's
            // number becomes the current entity. If Entity is not one of the template's filter
            // dimensions the method returns here, so the context menu is not rebuilt on this path.
            if(BudgetFormHelper.isBudgetForm(parentView) && "ebf7_entity".equals(key)){
                DynamicObject org = (DynamicObject) newVal;
                getReportProcessPlugin().setCurrentEntityNumber(org.getString("number"));
                List<String> filterDims = getReportProcessPlugin().getTemplateModel().getFilterDims();
                if(CollectionUtils.isEmpty(filterDims)||!filterDims.contains(SysDimensionEnum.Entity.getNumber())){
                    return;
                }
                // When a default-member map is cached for this process, its Entity entry is
                // replaced by the new org id and the filter-member cache is dropped, so the next
                // filter computation starts from the new entity instead of the old conditions.
                String defaultMemberStr = getPageCache().get("defaultMember" + getReportProcessPlugin().getProcessId());
                if(StringUtils.isNotEmpty(defaultMemberStr)){
                    Map<String, Long> defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
                    defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), org.getLong("id"));
                   getPageCache().put("defaultMember" + getReportProcessPlugin().getProcessId(), ObjectSerialUtil.toByteSerialized(defaultDimMember));
                   getPageCache().remove(getReportProcessPlugin().getProcessId() + "filterMemberCache");
                }

            }
        }
        addContextMenuItems();
    }

    /**
     * Handles the Yes/No answers of the two attachment-delete confirms; a No answer does nothing.
     * Both paths report that there is nothing to delete when the count is 0 and success otherwise.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("callback_delete_attachement".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                int count = delTaskProAttachement();
                if (count == 0) {
                    getView().showMessage(ResManager.loadKDString("没有要删除内容。", "BgTaskExecutePlugin_70", "epm-eb-formplugin", new Object[0]));
                } else {
                    getView().showMessage(ResManager.loadKDString("删除成功！", "BgTaskExecutePlugin_71", "epm-eb-formplugin", new Object[0]));
                }
            }
        } else if ("callback_delete_cell_attachement".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                // The cell keys are expected as a JSON list under
                // ContextMenuItems_Del_CellAttachement; without them there is nothing to delete
                // and the method stops.
                String membersKey = (String)getPageCache().get("ContextMenuItems_Del_CellAttachement");
                if (StringUtils.isEmpty(membersKey)) {
                    return;
                }

                List<String> membersKeyList = (List)SerializationUtils.fromJsonString(membersKey, ArrayList.class);
                long start = System.currentTimeMillis();
                int count = batchDelCellAttachement(membersKeyList);
                if (count == 0) {
                    getView().showMessage(ResManager.loadKDString("没有要删除内容。", "BgTaskExecutePlugin_70", "epm-eb-formplugin", new Object[0]));
                } else {
                    getView().showMessage(ResManager.loadKDString("删除成功！", "BgTaskExecutePlugin_71", "epm-eb-formplugin", new Object[0]));
                }
                // The key list is removed after use so a later confirm cannot reuse it; the
                // optional range list (a JSON list of maps) is then used to reset the tags of the
                // affected cells. The range entry itself is read but not removed here.
                getPageCache().remove("ContextMenuItems_Del_CellAttachement");
                String rangeStr = (String) getPageCache().get("ContextMenuItems_Del_CellAttachement_Range");
                if (StringUtils.isNotEmpty(rangeStr)) {
                    List<Map<String, String>> rangeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(rangeStr, ArrayList.class);
                    if (CollectionUtils.isNotEmpty(rangeList)) {
                        getReportProcessPlugin().resetCellTags(rangeList);
                    }
                }
            }
        }
    }
    /**
     * Opens the currency-conversion parameter form modally; its result returns to closedCallBack
     * under currency_convert.
     */
    public void openCurrencyCounvertParamPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_currconvertparampage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "currency_convert"));
        getView().showForm(formShowParameter);
    }
    /**
     * Makes the weavedescription container visible and loads bgm_report_desc into it, passing the
     * current template id from current_rpt when one is cached.
     */
    public void openWeaveDesPage() {
        getView().setVisible(true, new String[] {"weavedescription"});
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_report_desc");
        String templateId = getPageCache().get("current_rpt");
        if (StringUtils.isNotEmpty(templateId)) {
            formShowParameter.setCustomParam("templateId", templateId);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("weavedescription");
        getView().showForm(formShowParameter);
    }
    /**
     * Deletes CELL attachments for one members key and then clears that cell's tag, even when
     * nothing was deleted; an empty key returns 0 without any call.
     */
    private int delCellAttachement(String memberskey) {
        if (StringUtils.isEmpty(memberskey)) {
            return 0;
        }
        int count = getReportProcessPlugin().doDeleteAttchement(memberskey, AttachementTypeEnum.CELL.getValue()).intValue();

        getReportProcessPlugin().refreCellTags(memberskey, "", false);
        return count;
    }
    /**
     * Batch form: deletes CELL attachments for all keys in one call and returns the count; tag
     * refresh is left to the caller, which in confirmCallBack resets tags from the cached range
     * list.
     */
    private int batchDelCellAttachement(List<String> membersKeyList) {
        if (CollectionUtils.isEmpty(membersKeyList)) {
            return 0;
        }
        long start = System.currentTimeMillis();
        int count = getReportProcessPlugin().batchDeleteAttchement(membersKeyList, AttachementTypeEnum.CELL.getValue());
        return count;
    }
    /**
     * Deletes the template-level attachments of the current page members key. The attachment tag
     * is refreshed only when something was removed; with no current report nothing is touched and
     * 0 is returned.
     */
    private int delTaskProAttachement() {
        String att = getPageCache().get("current_report_id");
        if (StringUtils.isNotEmpty(att)) {
            String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
            int count = getReportProcessPlugin().doDeleteAttchement(pageMembersKey, AttachementTypeEnum.TEMPLATE.getValue()).intValue();
            if (count != 0) {
                getReportProcessPlugin().setTaskAttachementTag(Long.parseLong(att), pageMembersKey);
            }
            return count;
        }
        return 0;
    }
    /**
     * Dispatches dialog results by action id. Upload callbacks refresh attachment tags,
     * currency_convert runs the conversion, exportReport re-enables the export button,
     * callback_float_pagedim shows the docked page-dimension panel again, and any id starting with
     * filter_ is a filter picker opened by filterClick.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        if ("callback_upload_attchement".equals(key)) {
            String att = this.getPageCache().get("current_report_id");
            if (StringUtils.isNotEmpty(att)) {
                String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
                getReportProcessPlugin().setTaskAttachementTag(Long.parseLong(att), pageMembersKey);
            }
        } else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            setCellTag(backData);
        } else if ("currency_convert".equals(key)) {
            Object res = evt.getReturnData();
            // An empty or null result runs nothing. A CurrencyConvertException is shown as a tip
            // and the page is left as is; any other exception is logged and rethrown as a
            // KDBizException carrying its message. After success the report is refreshed so the
            // converted values are shown.
            if (res != null && StringUtils.isNotEmpty(res.toString())) {
                try {
                    new BgCurrencyConvertCommand(res.toString()).execute(formPlugin);
                    getView().showTipNotification(ResManager.loadKDString("折算完毕，请在折算表中检查数据准确性。", "BgTaskExecutePlugin_72", "epm-eb-formplugin", new Object[0]));
                    formPlugin.clickRefresh();
                } catch (CurrencyConvertException e) {
                    log.error(e);
                    getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(ResManager.loadResFormat("执行货币折算出错“%1”,详情请查看货币折算日志。", "BgTaskExecutePlugin_73", "epm-eb-formplugin", new Object[]{e.getMessage()}));
                }
            }
        } else if ("exportReport".equals(key)) {
            Object backData = evt.getReturnData();
            if (backData != null) {
                getView().setEnable(Boolean.valueOf(true), new String[] {"exportdata"});
            }
        } else if ("callback_float_pagedim".equals(key)) {
            getView().setVisible(true, new String[] {"pagedimspanel"});
        } else if (key.startsWith("filter_")) {
            Object returnData = evt.getReturnData();
            handleFilterF7Return(key, returnData);
        }
    }
    /**
     * Clears the filter of one filter field by rebuilding it from an empty selection, skipped
     * whenever initFilterChange holds any value. The field key is translated to its dimension
     * number through filterToDimCache; the empty collection makes buildFilterMemShowname remove
     * that dimension's conditions, or fall back to the default filter for Entity.
     */
    public void refreshReportByFilterValueReset(String key){
        String initFilterChange = this.getPageCache().get("initFilterChange");
        if(StringUtils.isNotEmpty(initFilterChange)){
            //如果是新开报表重置过滤维度值不走此方法
            return;
        }
        String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
        Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
        String dimNumber = filterToDimMap.get(key);
        this.buildFilterMemShowname(dimNumber, new DynamicObjectCollection());
    }
    /**
     * Refreshes a cell's note tag after the cell attachment dialog closes. With returned data, the
     * base64 map carries memberskey and remark, and the tag is set with that remark when the key
     * is non-empty.
     */
    private void setCellTag(Object backData) {
        if (backData != null) {
            Map<String, Object> data = SerializationUtils.deSerializeFromBase64((String)backData);
            String memberskey = (String)data.get("memberskey");
            String remark = (String)data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            // Without returned data the cell may have been emptied: the most recently modified
            // CELL attachment of this model and report (at most one row) is checked, and if it
            // belongs to the cached memberskey and has neither remark nor attachments, its tag is
            // cleared. Any other most-recent row leaves the tags unchanged.
            String memberskey = (String)getPageCache().get("memberskey");
            if (StringUtils.isNotEmpty(memberskey)) {
                String reportProcessId = getPageCache().get("current_report_id");
                if (StringUtils.isNotEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment",
                            "memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        List<DynamicObject> list = dynamicObjects.stream()
                                .filter((e) -> (e.getString("memberskey") != null) && (e.getString("memberskey").equals(memberskey)))
                                .collect(Collectors.toList());
                        Iterator<DynamicObject> iterator = list.stream().iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            if (StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation only when canDelAttachement allows it; the Yes answer arrives in
     * confirmCallBack as callback_delete_attachement.
     */
    public void deleteAttachment() {
        String reportProcessId = getPageCache().get("current_report_id");
        Boolean canDel = getReportProcessPlugin().canDelAttachement(IDUtils.toLong(reportProcessId));
        if (canDel) {
            showConfirm(ResManager.loadKDString("删除后附件将无法恢复，请确认。", "BgTaskExecutePlugin_68", "epm-eb-formplugin", new Object[0]), "callback_delete_attachement");
        }
    }

    /**
     * Prepares every F7 on the page before it opens. Page-dimension fields get a member F7 limited
     * to the members the template allows, the model and spreadf7 fields get their own handling,
     * and the report plugin's own beforeF7Select runs last whenever the plugin exists.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        Long modelId = getModelId();
        // Member F7 handling needs a spread manager and a host that can map the field key to a
        // dimension number through EbMembPerm.
        if (getReportProcessPlugin() != null && getReportProcessPlugin().getSpreadManager() != null) {
            if ((formPlugin instanceof EbMembPerm)) {
                String dimNumber = ((EbMembPerm)formPlugin).getCurrentDimNumber(key);
                Long viewId = getReportProcessPlugin().getSpreadManager().getDimemsionViews().get(dimNumber);
                BgTemplate templateBaseInfo = getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
                Long bizModel = templateBaseInfo.getBizModel();
                Map<String, Long> dimensionViews = getReportProcessPlugin().getSpreadManager().getDimemsionViews();
                // Only templates whose dataset has a business model get this custom member F7; the
                // F7 uses the dimension's view from the spread manager and the template's dataset.
                if (bizModel != null) {
                    MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                            NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                    f7Param.setBusModelId(bizModel);
                    f7Param.setViewId(dimensionViews.get(dimNumber));
                    f7Param.setDatasetId(templateBaseInfo.getDatasetID());
                    IModelCacheHelper modelCacheHelper = getReportProcessPlugin().getModelCacheHelper();
                    // Entity is restricted from the current entity number. In a budget-form parent
                    // the range comes from the parent's cached org view and org ids; otherwise it
                    // is the current entity and every member in its ALL range.
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                        String curOrgNum = getReportProcessPlugin().getCurrentEntityNumber();
                        if (StringUtils.isNotEmpty(curOrgNum)) {
                            IFormView parentView = formPlugin.getView().getParentView();
                            if (BudgetFormHelper.isBudgetForm(parentView)) {
                                // A cached org view id in the parent replaces the spread manager's
                                // view, both for the F7 and for the member lookups below.
                                String orgViewIdCache = parentView.getPageCache().get("orgViewIdCache");
                                if (StringUtils.isNotEmpty(orgViewIdCache)) {
                                    viewId =IDUtils.toLong(orgViewIdCache);
                                    f7Param.setViewId(viewId);
                                }
                                Set<String> orgNumbers = new HashSet<>(16);
                                String orgIdCache = parentView.getPageCache().get("orgIdsCache");
                                if (StringUtils.isNotEmpty(orgIdCache)) {
                                    List<Long> orgIds = (List<Long>) SerializationUtils.deSerializeFromBase64(orgIdCache);
                                    Member orgMember ;
                                    for (Long orgId : orgIds) {
                                        // When Entity is a page dimension each cached org is
                                        // expanded to its member numbers over RangeEnum.ALL, so
                                        // members below it are selectable; otherwise only the
                                        // org's own number is allowed. The collected numbers feed
                                        // an in-filter on number.
                                        if(BudgetFormHelper.isEntityPageDim(getReportProcessPlugin().getTemplateModel())){
                                            orgMember = modelCacheHelper.getMember(dimNumber, viewId, orgId);
                                            List<Member> memberList = modelCacheHelper.getMember(dimNumber, viewId, orgMember.getNumber(), RangeEnum.ALL.getIndex());
                                            Set<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                                            orgNumbers.addAll(memberNumbers);
                                        }else {
                                            orgMember = modelCacheHelper.getMember(dimNumber, viewId, orgId);
                                            String orgNumber = orgMember.getNumber();
                                            orgNumbers.add(orgNumber);
                                        }
                                    }
                                }
                                QFilter qFilter = new QFilter("number", "in", orgNumbers);
                                f7Param.addCustomFilter(qFilter);

                            } else {
                                // Range ALL below the current entity: by id when the cached member
                                // has one, otherwise by number resolved through the model cache.
                                Member _dimMember = modelCacheHelper.getMember(dimNumber, viewId, curOrgNum);
                                if (_dimMember != null) {
                                    if (_dimMember.getId() != null) {
                                        f7Param.addSelectRange(_dimMember.getId(), RangeEnum.ALL.getIndex());
                                    } else {
                                        f7Param.addSelectRange(_dimMember.getNumber(), RangeEnum.ALL.getIndex(),modelCacheHelper);
                                    }
                                }
                            }
                        }
                    } else {
                        // Other dimensions: the template's page-dimension entry for this dimension
                        // supplies the allowed members, each with its own scope. Template
                        // variables are first turned into real member numbers using the variable
                        // values of this process, so the F7 offers the member the variable
                        // currently points to.
                        List<IPageDimensionEntry> pageDims = getReportProcessPlugin().getTemplateModel().getPagemembentry();
                        if (pageDims != null) {
                            IPageDimensionEntry pageDim = null;
                            for (IPageDimensionEntry entry : pageDims) {
                                if (dimNumber.equals(entry.getDimension().getNumber())) {
                                    pageDim = entry;
                                    break;
                                }
                            }
                            if (pageDim != null) {
                                for (IDimensionMember _member : pageDim.getMembers()) {
                                    if(TemplateVarUtil.checkIsVar(_member,dimNumber)){
                                        Map<String, Map<String, String>>
                                                varValus = ReportVarUtil.getVarValues(getReportProcessPlugin().getSpreadManager()
                                                .getProcessType(),
                                                modelId, getReportProcessPlugin().getSpreadManager().getProcessId(),
                                                templateBaseInfo.getVarBase());
                                        String memNumber = ReportVarUtil.getRealDimByVar(modelId, _member.getNumber(),
                                                dimNumber, varValus);
                                        f7Param.addSelectRange(memNumber, _member.getScope(), modelCacheHelper);
                                    }else if (_member.getId() != null) {
                                        f7Param.addSelectRange(_member.getId(), _member.getScope());
                                    } else {
                                        f7Param.addSelectRange(_member.getNumber(), _member.getScope(), modelCacheHelper);
                                    }
                                }
                            }
                        }
                    }

                    // Dimension relations can narrow the list further: when the field maps to a
                    // dimension that needs relation filtering, only the related member numbers
                    // pass. For Entity those numbers first go through
                    // DimensionRelationUtils.mergeNotLeafMember with the current view.
                    Map<String, String> dimMap = getReportProcessPlugin().getDimMapping();
                    if ((dimMap.containsKey(key)) && (getReportProcessPlugin().checkDimNeedRelationFilter(dimMap.get(key)))) {
                        Set<String> relationMembers = getReportProcessPlugin().getPageDimRelationMemNum(dimMap.get(key));
                        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                            IModelCacheHelper modelCache = getReportProcessPlugin().getModelCacheHelper();
                            DimensionRelationUtils.mergeNotLeafMember(modelCache, viewId, dimNumber, relationMembers);
                        }
                        f7Param.addCustomFilter(new QFilter("number", "in", relationMembers));
                    }
                    // The audit-trail field is the only one that turns off hiding of decomposed
                    // members.
                    if("ebf7_audittrail".equals(key)) {
                        f7Param.setHideDecompose(false);
                    }

                    // openF7 takes over the event with the parameters built above.
                    NewF7Utils.openF7(e, f7Param);

                }
            }
        }

        // Model picker on a task page: restricts models to those of task processes visible to the
        // current user while keeping the control's existing filters, and sets noNeedDefaultQFilter
        // in the custom params.
        if (key.equals("model")) {
            if (isFromTask()) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit)this.getView().getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.add(new QFilter("id", "in", getModelIdsByTasks()));
                if (showParameter.getCustomParams() != null) {
                    showParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
                }
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

            }
        } else if ("spreadf7".equals(key)) {
            e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this.formPlugin,"cellF7"));
        }
        if (getReportProcessPlugin() != null) {
            getReportProcessPlugin().beforeF7Select(e);
        }
    }
    private String getModelSign() {
        return "model";
    }
    /**
     * Collects distinct non-null model ids from eb_taskprocess rows that pass filterCurrentUser;
     * the DataSet is closed by try-with-resources even when iteration throws.
     */
    public Set<Long> getModelIdsByTasks() {
        kd.epm.eb.common.utils.QFBuilder qb = new kd.epm.eb.common.utils.QFBuilder();
        filterCurrentUser(qb);
        Set<Long> modelIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "eb_taskprocess",
                "task.tasklist.model as model", qb.toArray(), null);) {
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long modelId = row.getLong("model");
                    if (IDUtils.isNotNull(modelId)) {
                        modelIds.add(modelId);
                    }
                }
            }
        }
        return modelIds;
    }
    /**
     * A supervisor view filters by entryentity.supervisor and a normal view by executors; an
     * approve-bill page adds no user condition, so every task process passes. A null builder is
     * ignored.
     */
    public void filterCurrentUser(kd.epm.eb.common.utils.QFBuilder qb) {
        if(qb == null) return;
        if (isSupervisorView()) {
            qb.add("entryentity.supervisor", "=", Long.valueOf(getUserId()));
        } else if (!isApproveBill()) {
            qb.add("executors.fbasedataid_id", "=", Long.valueOf(getUserId()));
        }
    }
    private long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
    /**
     * True when the approveBill custom parameter is non-empty; as a side effect it writes
     * isApproveBill=1 to the page cache, which is never cleared here.
     */
    public boolean isApproveBill() {
        boolean flag = false;
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            flag = true;
            this.getPageCache().put("isApproveBill", "1");
        }
        return flag;
    }
    /**
     * Reads billstatus of the page's approve bill; when no bill row exists it falls back to the
     * billstatus custom parameter, which may be null.
     */
    public String getBillStatus() {
        Long approveBillId = this.getApproveBillId();
        DynamicObject approveBill =
                QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter[] { new QFilter("id", "=", approveBillId) });
        if(approveBill == null) {
            return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        }
        return approveBill.getString("billstatus");
    }
    /**
     * Removes one process id from the JSON list under clickAuditIds and writes the list back only
     * when it changed; with no list cached there is nothing to do.
     */
    public void removeAuditId(String processId) {
        if(StringUtils.isEmpty(processId)) return;
        List<String> clickAuditIds;
        if(this.getPageCache().get("clickAuditIds")!=null){
            clickAuditIds = getCacheAuditList();
            if(clickAuditIds == null) {
                return;
            }
            if(clickAuditIds.contains(processId)){
                clickAuditIds.remove(processId);
                this.getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
            }
            return;
        }
    }

    /**
     * Adds a process id to clickAuditIds without duplicates, starting a new list when none is
     * cached; the list is rewritten on every call.
     */
    public void cacheAuditList(String processId) {
        if(StringUtils.isEmpty(processId)) return;
        List<String> clickAuditIds = null;
        if(this.getPageCache().get("clickAuditIds")!=null){
            clickAuditIds = getCacheAuditList();
            if(clickAuditIds != null && !clickAuditIds.contains(processId)){
                clickAuditIds.add(processId);
            }
        }else {
            clickAuditIds = new ArrayList<>(16);
            clickAuditIds.add(processId);
        }
        this.getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
    }

    /**
     * Returns null rather than an empty list when nothing is cached, so callers must test for
     * null.
     */
    public List<String >getCacheAuditList() {
        if(this.getPageCache().get("clickAuditIds") == null) {
            return null;
        }
        List<String> clickAuditIds = SerializationUtils.fromJsonString(this.getPageCache().get("clickAuditIds"), List.class);
        return clickAuditIds;
    }

    /**
     * Supervisor mode is signalled by the role custom parameter equal to supervisor.
     */
    private boolean isSupervisorView() {
        return "supervisor".equals(getView().getFormShowParameter().getCustomParam("role"));
    }

    /**
     * Yes/No confirm whose listener is the host plugin with the given callback id.
     */
    private void showConfirm(String msg, String callBackId) {
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, formPlugin));
    }

    /**
     * A TASK process type on the report plugin means the report belongs to a task.
     */
    private boolean isFromTask() {
        return ProcessTypeEnum.TASK.getNumber().equals(getReportProcessPlugin().getProcessType());
    }
    /**
     * Approve-bill pages are switched to the BGM application id; other pages keep theirs.
     */
    public void setAppId() {
        if (isApproveBill()) {
            formPlugin.getView().getFormShowParameter().setAppId(ApplicationTypeEnum.BGM.getAppnum());
        }
    }
    /**
     * Opens one report instance in the page: builds the template model, resolves the instance's
     * source, writes the page-cache context, works out default page-dimension members and filter
     * conditions, then configures the report plugin and triggers its data creation. A null
     * instance or a missing template returns silently; a missing source or a type-1 template
     * without partitions throws KDBizException.
     */
    public void loadReport(ReportProcess reportProcess) {
        if (reportProcess == null) {
            return;
        }
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel,isreadonly,isrelation,dimrelationinfo2,data,dimmemdefaultdisplaytype,floatcalculate,varbaseforeb";
        // Template row of the instance; the listed fields are all that the rest of this method
        // reads from it.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, new QFilter("id", "=",  IDUtils.toLong(reportProcess.getTemplateId())).toArray());
        if (dyna == null) {
            return;
        }

        // Copies the template row into a BgTemplate; boolean flags are stored as the strings 1 and
        // 0.
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model_id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog_id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset_id"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = (List<Long>) dimrelationinfos.stream().map((e) -> {
            return e.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel_id");
        templateBaseInfo.setBizModel(busModelId);
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        // Stored JSON is parsed when present; otherwise a fresh template model is built from the
        // template type.
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }

        templateModel.setTemplateBaseInfo(templateBaseInfo);

        String processType = null;
        Long processId = null;
        Long orgViewId = null;
        ReportProcessQuote processQuote = reportProcess.getProcessQuote();
        // The instance may arrive without its source. The first non-empty quote set found in the
        // returned map is used and stored back on the instance; when several process types have
        // quotes, the map's iteration order decides which one wins.
        if (processQuote == null) {
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcess.getId(),
                    templateBaseInfo.getModelID());
            if ((quotes != null) && (quotes.size() > 0)) {
                Iterator iterator = quotes.entrySet().iterator();
                Set<ReportProcessQuote> setOfQuote;
                while ((iterator.hasNext())) {
                    Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> entry = (Map.Entry)iterator.next();
                    setOfQuote = entry.getValue();
                    if ((setOfQuote != null) && (setOfQuote.size() > 0)) {
                        processQuote = setOfQuote.iterator().next();
                        reportProcess.setProcessQuote(processQuote);
                        break;
                    }
                }
            }
        }
        // The source gives the process type, the task or report process id (source id 2) and the
        // org view (source id 3). Without a source the report cannot be opened.
        if (processQuote != null) {
            processType = processQuote.getProcessTypeEnum().getNumber();
            processId = processQuote.getSourceId2();
            orgViewId = processQuote.getSourceId3();
        } else {
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
        }

        Long modelId = getModelId();
        // Writes the report context in one put. These keys are read later by getModelId,
        // getReportProcessStatus, setAttchementMenuItems, openWeaveDesPage and the attachment
        // methods; current_report_id holds the instance id and current_processid the source
        // process id.
        Map<String, String> cacheMap = new HashMap<>(16);
        cacheMap.put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        cacheMap.put("isreadonly", templateBaseInfo.getIsReadOnly());
        cacheMap.put("TemplateModel", data);
        cacheMap.put("varbaseforeb", dyna.getString("varbaseforeb"));

        cacheMap.put("current_org", String.valueOf(reportProcess.getEntityId()));
        cacheMap.put("CURRENT_ORG_VIEW", String.valueOf(orgViewId));
        cacheMap.put("CURRENT_ORG_NUMBER", reportProcess.getEntityNumber());
        cacheMap.put("current_rpt", String.valueOf(reportProcess.getTemplateId()));
        cacheMap.put("CURRENT_VERSION", String.valueOf(reportProcess.getVersionId()));
        cacheMap.put("CURRENT_DATATYPE", String.valueOf(reportProcess.getDataTypeId()));
        cacheMap.put("CURRENT_PERIOD", String.valueOf(reportProcess.getPeriodId()));
        cacheMap.put("current_rpt_type", String.valueOf(templateBaseInfo.getTemplatetype()));
        cacheMap.put("current_report_id", String.valueOf(reportProcess.getId()));
        cacheMap.put("current_processid", String.valueOf(processId));
        cacheMap.put("KEY_MODEL_ID", String.valueOf(modelId));
        cacheMap.put("currentApproveBillId", String.valueOf(reportProcess.getApproveBillId()));
        this.getPageCache().put(cacheMap);

        // Type-1 templates need at least one row and one column partition. The check runs after
        // the cache put above, so a failure leaves the new context in the page cache.
        if ((templateBaseInfo.getTemplatetype() == 1) &&
                ((templateModel.getPartitionSetting() == null)
                        || (templateModel.getPartitionSetting().getColPartition().size() == 0)
                        || (templateModel.getPartitionSetting().getRowPartition().size() == 0))) {
            throw new KDBizException(ResManager.loadKDString("报表无法打开，模板未设置行或列分区。", "BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        // Stores a ReportOrTaskPojo describing the report or task through CacheUtils;
        // showExamineResult reads a ReportOrTaskPojo entry back from the page cache. In the REPORT
        // branch setBudgetPeriodIdLong is called twice and the later call wins, so the instance's
        // period id is kept rather than the business model id.
        if (ProcessTypeEnum.REPORT == processQuote.getProcessTypeEnum()) {
            ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
            reportOrTaskPojo.setModelIdLong(getModelId());
            reportOrTaskPojo.setBusinessModelIdLong(busModelId);
            reportOrTaskPojo.setReportProcessIdLong(reportProcess.getId());
            reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
            reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());
            reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
            reportOrTaskPojo.setRptSchemaIdLong(processQuote.getSourceId());
            reportOrTaskPojo.setBudgetPeriodIdLong(reportProcess.getPeriodId());
            reportOrTaskPojo.setVersionIdLong(reportProcess.getVersionId());
            reportOrTaskPojo.setDataTypeIdLong(reportProcess.getDataTypeId());
            reportOrTaskPojo.setEnableMatchReportBoolean(true);
            CacheUtils.put(this.getPageCache(), reportOrTaskPojo);
        } else if (ProcessTypeEnum.TASK == processQuote.getProcessTypeEnum()) {
            ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
            reportOrTaskPojo.setModelIdLong(getModelId());
            reportOrTaskPojo.setBusinessModelIdLong(busModelId);
            reportOrTaskPojo.setReportProcessIdLong(reportProcess.getId());
            reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
            reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());
            reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
            reportOrTaskPojo.setEnableMatchReportBoolean(false);
            CacheUtils.put(this.getPageCache(), reportOrTaskPojo);
        }
        // Default page-dimension members, by precedence: the defalutValue custom parameter (JSON
        // map of dimension number to member id); otherwise the user's earlier F7 choices, where
        // the first opening of this instance is recorded and may use the model's last-selected
        // members. A cached Entity choice then overrides, and DataType, Version and BudgetPeriod
        // are filled from the instance when still absent. Example: a map holding only Entity 900
        // ends with Entity 900 plus the instance's data type, version and period ids.
        Map<String, Long> defaultDimMember = null;
        String defDimMemberStr = (String) this.getView().getFormShowParameter().getCustomParam("defalutValue");
        if (StringUtils.isNotEmpty(defDimMemberStr)) {
            defaultDimMember = (Map)SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
        }

        if (defaultDimMember == null) {
            boolean isFirstOpen = !BgTaskExecuteHelper.getLoadedReportIdsFromCache(getView())
                    .contains(reportProcess.getId() + "");

            if (isFirstOpen) {
                BgTaskExecuteHelper.addLoadedReportIdToCache(getView(), reportProcess.getId() + "");
            }

            defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), true,
                    isFirstOpen && CommonUtils.lastSelectPageMem(getModelId()));
            log.info("get defaultDimMember by userselect:{}", JSONUtils.toString(defaultDimMember));
        }
        String orgId = BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber());
        if (StringUtils.isNotEmpty(orgId)) {
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), Long.valueOf(orgId));
        }
        if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
            defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
        }
        if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
            defaultDimMember.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
        }
        if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            defaultDimMember.put( SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());
        }

        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        // From a relation graph, relationGraphMemberMap maps dimension numbers to member numbers;
        // entries for page dimensions are looked up in the template's view for that dimension and,
        // when found, override the default member id. Non-page dimensions and unknown numbers are
        // ignored.
        String idstr = (String)getView().getFormShowParameter().getCustomParam("relationGraph");
        if (StringUtils.isNotEmpty(idstr)) {
            Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if (pointMap != null) {
                List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
                Set<String> pageDimember = pagemembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Map<String,String> memberMap = (Map)SerializationUtils.fromJsonString((String) pointMap,Map.class);
                for(Map.Entry<String,String> entry : memberMap.entrySet()){
                    if(pageDimember.contains(entry.getKey())){
                        Member member = orCreate.getMember(entry.getKey(), dimensionViews.get(entry.getKey()), entry.getValue());
                        if(member != null) {
                            defaultDimMember.put(entry.getKey(), member.getId());
                        }
                    }
                }
            }

        }

        // Extra lookup filters for page dimensions: Entity uses the host's entity filter and
        // Account is limited to the template's dataset.
        Set<String> pageDims = templateModel.getPagemembentry().stream().map((e) -> {
            return e.getDimension().getNumber();
        }).collect(Collectors.toSet());
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        if (pageDims.contains(SysDimensionEnum.Entity.getNumber())) {
            extraFilters.put(SysDimensionEnum.Entity.getNumber(), formPlugin.setEntityFilter());
        }

        if (pageDims.contains(SysDimensionEnum.Account.getNumber())) {
            extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));
        }

        // initReportPlugin runs before the setters, which then act on the plugin returned by
        // getReportProcessPlugin; the source process id goes in as task process id and the
        // instance id as process id.
        formPlugin.initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
        getReportProcessPlugin().setProcessType(processType);
        getReportProcessPlugin().setProcessId(reportProcess.getId());
        getReportProcessPlugin().setTaskProcessId(processId);
        getReportProcessPlugin().setExtraQfilter(extraFilters);
        getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
        getReportProcessPlugin().setCurrentEntityViewId(String.valueOf(orgViewId));
        getReportProcessPlugin().setCurrentEntityNumber(reportProcess.getEntityNumber());
        getReportProcessPlugin().setTemplateModel(null);

        // Starts from the cached or default filter conditions of this instance, then caches the
        // default members under defaultMember plus instance id, the key that propertyChanged,
        // filterClick and openFloatPageDimForm read.
        String filterMemberStr = this.getPageCache().get(reportProcess.getId() + "filterMemberCache");
        Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr, formPlugin.getReportProcessPlugin().getModelCacheHelper(), reportProcess.getEntityNumber(), templateModel,this.getPageCache(),reportProcess.getId(),orgViewId);
        this.getPageCache().put("defaultMember" + reportProcess.getId(), ObjectSerialUtil.toByteSerialized(defaultDimMember));
        // When a cell-member map (dimension number to member number) is cached for this instance
        // and differs from the cellMemberInfoOld copy, each template filter dimension is pinned to
        // the cell's member, provided that member lies in the allowed filter range and, for
        // non-managers, is readable.
        String cellMemberInfoStr = this.getPageCache().get(reportProcess.getId() + "cellMemberInfo");
        Map<String, String> filterContextMap = new HashMap<String, String>(16);
        if(StringUtils.isNotEmpty(cellMemberInfoStr)){
            Map<String, String> cellMember = (Map)SerializationUtils.fromJsonString(cellMemberInfoStr, Map.class);
            String oldCellMemberInfo = this.getPageCache().get(reportProcess.getId() + "cellMemberInfoOld");
            boolean isNewCell = !cellMemberInfoStr.equals(oldCellMemberInfo);
            getReportProcessPlugin().setCellMember(cellMember);
            boolean modelManager = ModelServiceHelper.isModelManager(modelId);
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            if(CollectionUtils.isNotEmpty(templateModel.getFilterDims()) && isNewCell){
                for(String filterDim : templateModel.getFilterDims()){
                    Long viewId = 0L;
                    IEbSpreadManager spreadManager = null;
                    // A temporary spread manager of the matching kind (EbSpreadManager with a
                    // one-sheet book for type 1, FixSpreadManager otherwise) is built only to
                    // obtain dimension views and allowed ids; it is rebuilt for each filter
                    // dimension.
                    int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
                    if (templatetype ==1) {
                        spreadManager = new EbSpreadManager();
                        spreadManager.setProcessId(processId);
                        spreadManager.setVarFlagStr("1");
                        spreadManager.setProcessType(processType);
                        spreadManager.initModelObj(templateModel);
                        IEBook ieBook = new EBook(new String[] { "Sheet1" });
                        spreadManager.setEbook(ieBook);
                        spreadManager.buildReportManager(templateModel);
                    } else {
                        spreadManager = new FixSpreadManager();
                        spreadManager.setProcessId(processId);
                        spreadManager.setVarFlagStr("1");
                        spreadManager.setProcessType(processType);
                        spreadManager.initModelObj(templateModel);
                        spreadManager.buildReportManager(templateModel);
                    }
                    if(spreadManager.getDimemsionViews()!=null){
                        viewId = spreadManager.getDimemsionViews().get(filterDim);
                    }
                    // Entity always uses the current entity view, overriding the spread manager's
                    // view.
                    if(SysDimensionEnum.Entity.getNumber().equals(filterDim)){
                        viewId = IDUtils.toLong(getReportProcessPlugin().getCurrentEntityViewId());
                    }
                    Set<Long> filterId = ReportDimFilterUtils.getFilterId(viewId,
                            filterDim, defaultDimMember, templateModel, spreadManager, getReportProcessPlugin().getTaskProcessId(), getReportProcessPlugin().getProcessType());
                    // Candidate views are those whose key is the dimension number or starts with
                    // it plus an underscore, e.g. Entity and Entity_2 for Entity; the first view
                    // that resolves the cell's member number wins, and with no candidate the
                    // lookup uses a null view.
                    Set<Long> viewIds = new HashSet<>(16);
                    for(Map.Entry<String,Long> stringLongEntry : dimensionViews.entrySet()){
                        if(stringLongEntry.getKey().equals(filterDim) ||stringLongEntry.getKey().startsWith(filterDim + "_")){
                            viewIds.add(stringLongEntry.getValue());
                        }
                    }
                    Member member = null;
                    if(CollectionUtils.isNotEmpty(viewIds)){
                        for (Long id : viewIds){
                            member = orCreate.getMember(filterDim, id, cellMember.get(filterDim));
                            if(member != null){
                                break;
                            }
                        }
                    }else {
                        member = orCreate.getMember(filterDim, null, cellMember.get(filterDim));
                    }
                    // An unresolved member, an empty allowed set or a member outside it removes
                    // the dimension's filter instead of pinning it.
                    if(member == null || CollectionUtils.isEmpty(filterId) || !filterId.contains(member.getId())){
                        filterMember.remove(filterDim);
                        continue;
                    }
                    // Model managers skip this check. For others, the READ-permitted member
                    // numbers over all candidate views (or the single view) must contain the
                    // cell's member number, otherwise the filter is removed.
                    if (!modelManager) {
                        if (DimMembPermUtil.needCheckDataPerm(filterDim, getModelId())) {
                            Set<String> permMembs = new HashSet<>(16);
                            if(CollectionUtils.isNotEmpty(viewIds)){
                                for(Long id : viewIds){
                                    Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, getModelId(), busModelId,
                                            id, DimMembPermType.READ, true);
                                    if(CollectionUtils.isNotEmpty(permMembNumbers)){
                                        permMembs.addAll(permMembNumbers);
                                    }
                                }
                            }else {
                                Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, getModelId(), busModelId,
                                        viewId, DimMembPermType.READ, true);
                                if(CollectionUtils.isNotEmpty(permMembNumbers)){
                                    permMembs.addAll(permMembNumbers);
                                }
                            }
                            if (CollectionUtils.isEmpty(permMembs) ||
                                    (!permMembs.contains(cellMember.get(filterDim)))) {
                                filterMember.remove(filterDim);
                                continue;
                            }
                        }
                    }
                    // Pinning Entity replaces its $default fallback filter and records the current
                    // entity view in the condition.
                    if(SysDimensionEnum.Entity.getNumber().equals(filterDim)){
                        filterMember.remove(filterDim + "$default");
                        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
                        viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
                    }
                    // One condition with range ALL replaces the dimension's list, and its display
                    // text (name plus range name) is remembered for the filter field.
                    MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(),"",RangeEnum.ALL.getIndex()+"");
                    memberCondition.setId(member.getId()+"");
                    memberCondition.setProp(Boolean.FALSE);
                    memberCondition.setViewId(viewId+"");
                    List<MemberCondition> tempList = new ArrayList<>(16);
                    tempList.add(memberCondition);
                    filterMember.put(filterDim, tempList);
                    filterContextMap.put(filterDim, member.getName()+RangeEnum.ALL.getName());
                }
            }
        }
        // Sets the filters, then runs afterCreateNewData, then handleFilterHidden with the
        // combined filter and centralized list.
        getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(filterMember));
        getReportProcessPlugin().afterCreateNewData(null);

        getReportProcessPlugin().handleFilterHidden(getFilterWithFilterAndCentralized());
        // Writes each pinned member's display text into the filter field whose filterToDimCache
        // entry maps to that dimension; dimensions without a field are skipped.
        if(filterContextMap.size() > 0){
            String filterToDimMapStr = getPageCache().get("filterToDimCache");
            Map<String, String> filterToDimMap = StringUtils.isNotEmpty(filterToDimMapStr) ? (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr) : new HashMap<String, String>(16);
            for(Map.Entry<String, String> entry : filterContextMap.entrySet()){
                Optional<Map.Entry<String, String>> first = filterToDimMap.entrySet().stream().filter(x -> x.getValue().equals(entry.getKey())).findFirst();
                if(first.isPresent()){
                    getView().getModel().setValue(first.get().getKey(),entry.getValue());
                }
            }
        }
    }

    /**
     * Drops the cached last-selected entity per process, so getReportProcessStatus starts from the
     * instance itself rather than from an entity picked during an earlier visit.
     */
    private void cleanVirtualReportProcess(List<Long> processIds) {
        if(CollectionUtils.isNotEmpty(processIds)){
            for(Long processId : processIds){
                this.getPageCache().remove(processId.toString() + "lastselect_" + SysDimensionEnum.Entity.getNumber());
            }
        }
    }

    /**
     * Opens several report instances as tabs in the order of processIds. Instances without entity
     * permission are skipped (except on approve-bill pages) and reported with one tip; instances
     * tied to central bills get one tab per bill.
     */
    public void batchOpenReports(List<Long> processIds, Object orgViewId) {
        cleanVirtualReportProcess(processIds);
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance()
                .getReportProcessDynamicList(new QFilter("id", "in", processIds));
        if ((reportProcessList == null) || (reportProcessList.size() <= 0)) {
            return;
        }

        AtomicInteger seq = new AtomicInteger(0);
        // Maps each id to its position in processIds, starting at 1; a repeated id keeps its later
        // position. Example: [30, 10, 30] gives 30→3 and 10→2, so 10 sorts before 30; ids missing
        // from the map sort last.
        Map<Long, Integer> keyToSeq = processIds.stream().collect(Collectors.toMap(k -> k, v -> seq.incrementAndGet(), (o1, o2) -> o2));
        reportProcessList.sort((o1, o2) -> {
            Integer seq1 = keyToSeq.getOrDefault(o1.getId(), Integer.MAX_VALUE);
            Integer seq2 = keyToSeq.getOrDefault(o2.getId(), Integer.MAX_VALUE);
            return Integer.compare(seq1, seq2);
        });

        boolean isApproveBill = isApproveBill();
        // Approve-bill pages open everything; otherwise checkNoOrgPerm decides against the given
        // org view.
        Set<Long> noPermMap = isApproveBill ? new HashSet<>(16):checkNoOrgPerm(reportProcessList, IDUtils.toLong(orgViewId));
        // Process ids, as strings, mapped to central bills; when any exist, the bills' entity
        // names are fetched once for the tab captions.
        Map<String,List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
        Map<Long, String> centralBillEntityMap = new HashMap<>(16);
        if(processBillMap.size() != 0){
            Set<Long> centralBills = new HashSet<>(16);
            processBillMap.values().forEach(centralBills::addAll);
            centralBillEntityMap.putAll(CentralOptimization.getInstance().getCentralBillEntityMap(centralBills, getModelId()));
        }
        List<TabInfo>tabInfos = new ArrayList<>(reportProcessList.size());

        String readOnlyReport = ResManager.loadKDString("报表分析:", "RptPluginCommonLogic_2", "epm-eb-formplugin", new Object[0]);

        for (ReportProcess reportProcess : reportProcessList) {
            Long processId = reportProcess.getId();
            if (!noPermMap.contains(processId)){
                List<Long> centralBills = processBillMap.get(String.valueOf(processId));
                if(centralBills == null){
                    // Plain tab: the key is the process id and the caption is entity plus template
                    // name, prefixed for read-only instances.
                    String tabName = reportProcess.isReadOnly() ?
                            readOnlyReport + reportProcess.getEntityName() + ' ' + reportProcess.getTemplateName() :
                            reportProcess.getEntityName() + ' ' + reportProcess.getTemplateName();
                    TabInfo tabInfo = new TabInfo(String.valueOf(processId), tabName);
                    tabInfo.putUserObject("reportProcess", reportProcess);
                    tabInfo.putUserObject("orgViewId", orgViewId);
                    tabInfos.add(tabInfo);
                }else {
                    // One tab per central bill, keyed process id!bill id, e.g. 500!77, with the
                    // bill's entity name appended in brackets when known; the bill and entity name
                    // travel as user objects that getStatusTabsInfoByTabManager reads.
                    for(Long centralBill : centralBills){
                        String entityName = centralBillEntityMap.getOrDefault(centralBill,"");
                        String tabName = reportProcess.isReadOnly() ?
                                readOnlyReport + reportProcess.getEntityName() + ' ' + reportProcess.getTemplateName() :
                                reportProcess.getEntityName() + ' ' + reportProcess.getTemplateName();
                        if(StringUtils.isNotEmpty(entityName)){
                            tabName = String.format("%s 【%s】", tabName, entityName);
                        }
                        String tabKey = String.valueOf(processId);
                        tabKey += "!" + centralBill;
                        TabInfo tabInfo = new TabInfo(tabKey, tabName);

                        tabInfo.putUserObject("reportProcess", reportProcess);
                        tabInfo.putUserObject("orgViewId", orgViewId);
                        tabInfo.putUserObject(CentralOptimization.CENTRAL_BILL, centralBill);
                        tabInfo.putUserObject("centralEntity", entityName);
                        tabInfos.add(tabInfo);
                    }
                }
            }
        }

        // Tells the host whether no tab survived, then merges the tabs and refreshes the
        // status-tab bar from the merged manager.
        formPlugin.switchShowLeftPanel(tabInfos.size() == 0);
        handleTabs(tabInfos);

        statusTabReLoad(this.getTabManager());
        if(!isApproveBill && !noPermMap.isEmpty())
            getView().showTipNotification(ResManager.loadKDString("部分报表无组织权限，不能打开报表。", "ReportPreparationListPlugin_9", "epm-eb-formplugin", new Object[0]));

        // A cached currentFloatId leads to the examine container being shown again for the active
        // report.
        String json = this.getPageCache().get("currentFloatId");
        if (StringUtils.isNotEmpty(json)) {
            formPlugin.showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getReportProcessPlugin().getProcessId()));
        }
    }

    /**
     * Returns the ids of instances whose entity id is in the set obtained for their template's
     * business model; the caller treats these as lacking org permission. Templates are queried
     * once in bulk.
     */
    private Set<Long> checkNoOrgPerm(List<ReportProcess> reportProcessList, Long orgViewId) {
        Set<Long> result = new HashSet<>(16);
        Set<Long> tempIds = new HashSet<>(16);
        reportProcessList.forEach((e) -> {
            tempIds.add(e.getTemplateId());
        });
        String selectFields = "id,dataset.businessmodel_id";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity", selectFields, new QFilter("id", "in", tempIds).toArray());
        Map<Long, Long> tempBusMap = new HashMap(16);
        dynamicObjectCollection.forEach((e) -> {
            tempBusMap.put(e.getLong("id"), e.getLong("dataset.businessmodel_id"));
        });
        Map<Long, Set<Long>> map = checkNoOrgPerm(tempBusMap, orgViewId);
        Set set;
        for (ReportProcess reportProcess : reportProcessList) {
            set = (Set) map.get(reportProcess.getTemplateId());
            if (set.contains(reportProcess.getEntityId())) {
                result.add(reportProcess.getId());
            }
        }
        return result;
    }

    /**
     * Asks EpmThreadLocalUtils.getPermMembIds for Entity member ids per business model with READ
     * and false; a null answer becomes an empty set, so templates found by the query always map to
     * a set.
     */
    private Map<Long, Set<Long>> checkNoOrgPerm(Map<Long, Long> tempBusMap, Long orgViewId) {
        Map<Long, Set<Long>> result = new HashMap(16);
        tempBusMap.forEach((k, v) -> {
            Set set = EpmThreadLocalUtils.getPermMembIds("Entity", getModelId(), v, orgViewId, DimMembPermType.READ, false);
            if(set == null) {
                set = new HashSet(16);
            }
            result.put(k, set);
        });
        return result;
    }

    /**
     * Adds new tabs to the shared TabManager (keys already present are left as they are), redraws
     * the reporttab control from every tab in the manager, makes all pages closable, selects the
     * last tab of the input list and caches the manager.
     */
    private void handleTabs(List<TabInfo> tabInfos) {
        if ((tabInfos == null) || (tabInfos.isEmpty())) {
            return;
        }
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);

        TabManager tabManager = getTabManager();
        TabInfo selectedTab = tabManager.getSelectedTabInfo();

        TabInfo t;
        String tabKey = null;
        // tabKey ends as the key of the last input tab, whether or not that tab was new.
        for (Iterator localIterator = tabInfos.iterator(); localIterator.hasNext(); ) {
            t = (TabInfo) localIterator.next();
            tabKey = t.getTabKey();
            TabInfo tabInfo = tabManager.searchTab(tabKey);
            if (tabInfo == null) {
                tabManager.addTabInfo(t);
            }
        }

        List<String> keys = new ArrayList<>(16);
        for (Iterator<TabInfo> it = tabManager.iterator(); it.hasNext(); ) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        // The control metadata carries a zh_CN busy tip shown while tab content loads.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap(1);
        closeMap.put("closable", Boolean.valueOf(true));
        keys.forEach((key) -> {
            getView().updateControlMetadata(key, closeMap);
        });

        // The manager is cached with the new selection under TASKTAB_MANAGER_CACHEKEY, the key
        // getTabManager reads.
        tabManager.setSelectTabInfo(tabKey);
        getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(tabManager));

        Tab reporttab = getView().getControl("reporttab");
        log.info("handleTabs start：{}", reporttab);
        if (reporttab != null) {
            log.info("handleTabs tabKey:{} activeTab:{}", tabKey, getCachedLastActiveTab());
            // selectTab is called only when tabKey equals the last active tab stored by
            // cacheLastActiveTab; activeTab is called in every case.
            if(StringUtil.equals(tabKey, getCachedLastActiveTab())){
                reporttab.selectTab(tabKey);
            }
            reporttab.activeTab(tabKey);
        }

    }

    public void cacheLastActiveTab(String tabKey){
        this.getPageCache().put("LastActiveTab", tabKey);
    }

    public String getCachedLastActiveTab(){
        return this.getPageCache().get("LastActiveTab");
    }

    /**
     * Per-instance copy of the tab manager; the page cache is the lasting store.
     */
    private TabManager tabManager = null;

    /**
     * Uses the field, else deserializes TASKTAB_MANAGER_CACHEKEY, else starts an empty manager; a
     * new manager is not written to the cache until cacheTabManager or handleTabs runs.
     */
    public TabManager getTabManager() {
        if (this.tabManager != null) {
            return this.tabManager;
        }
        String str = this.getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(str)) {
            this.tabManager = ((TabManager)ObjectSerialUtil.deSerializedBytes(str));
        }
        if (this.tabManager == null) {
            this.tabManager = new TabManager();
        }
        return this.tabManager;
    }

    /**
     * Serializes the field as it stands, null included, under the manager key.
     */
    public void cacheTabManager(){
        this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(tabManager));
    }

    /**
     * Forgets the in-memory manager and writes that null field to the cache.
     */
    public void clearTabManager() {
        this.tabManager = null;
        this.cacheTabManager();
    }
    /**
     * 关闭Tab页
     * @param keys 要关闭的页面
     */
    public void closeTabs(Set<String> keys) {
        if ((keys == null) || (keys.isEmpty())) {
            return;
        }
        new VersionConstrastHelper().closeTab(formPlugin, keys);
        AdjustRecordHelper.closeTab(formPlugin, keys);
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        this.tabManager = getTabManager();
        List<TabInfo> removedTabs = new LinkedList<>();
        List<String> removedReportIds = new LinkedList<>();
        // releaseTabByKey may give null for an unknown key; such results and tabs without user
        // objects are not passed to the F7-selection and loaded-report cleanups.
        keys.forEach((k) ->{
            removedTabs.add(this.tabManager.releaseTabByKey(k));
            // 联动过滤记录清除
            this.getPageCache().remove(k + "filterMemberCache");

        });
        for(TabInfo tabInfo : removedTabs){
            if(tabInfo != null && tabInfo.getUserObjects() != null) {
                removedReportIds.add(tabInfo.getTabKey());
            }
        }
        BgTaskExecuteHelper.removeUserSelectF7FromCache(getView(), removedReportIds);
        BgTaskExecuteHelper.removeLoadedReportIdFromCache(getView(), removedReportIds);

        // The control is redrawn from the tabs remaining in the manager only.
        for (Iterator<TabInfo> it = this.tabManager.iterator(); it.hasNext();) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));

        features.put("busyTip", busyTips);
        getView().updateControlMetadata("reporttab", features);

        // Hyperlink and cell-member markers are cleared for the current report id whether or not
        // it was among the closed keys.
        String currentTabKey = this.getPageCache().get("current_report_id");
        this.getPageCache().remove("openByHyperLink_" + currentTabKey);
        this.getPageCache().remove(currentTabKey + "cellMemberInfo");
        this.getPageCache().remove(currentTabKey + "cellMemberInfoOld");

        String activeTabKey = null;
        // Closing the active tab moves the selection to the first remaining tab; otherwise
        // activeTabKey stays null and no tab is re-activated.
        if (keys.contains(currentTabKey)) {
            TabInfo firstTabInfo = this.tabManager.getFirstTabInfo();
            if (firstTabInfo != null) {
                this.tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
                activeTabKey = firstTabInfo.getTabKey();
            }
        }
        cacheTabManager();
        if (this.tabManager.getTabCount() > 0) {
            tabManager.iterator().forEachRemaining( tabInfo -> {
                Map<String, Object> closeMap = new HashMap<>(1);
                closeMap.put("closable", Boolean.valueOf(true));
                getView().updateControlMetadata(tabInfo.getTabKey(), closeMap);
            });
            Tab reporttab = getView().getControl("reporttab");
            if (reporttab != null && activeTabKey != null) {
                reporttab.activeTab(activeTabKey);
            }
        } else {
            // No tabs left: from the central list, the view closes when everything was opened at
            // once, otherwise the central list is shown again without the audit check; in both
            // non-closing cases a synthetic click on treepanelswitchrpt is passed to the host.
            if (CentralOptimization.getInstance().isFromCentralList(getView())) {
                if (CentralOptimization.getInstance().isCentralOpenAll(getView())) {
                    getView().close();
                    return;
                }
                invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
            }
            BeforeClickEvent evt = new BeforeClickEvent(getView().getControl("treepanelswitchrpt"));
            clearSelects(keys);
            formPlugin.click(evt);
        }
        this.clearSelects(keys);
        // 执行Client命令
        this.getView().executeClientCommand("closeTab", new Object[] { keys });

        closeFloatPageDimForm();

        // With status tabs on, each closed key also loses its run-examine-on-open marker and
        // filter cache, and the status tabs are closed with activeTabKey, possibly null, as the
        // new focus.
        if (isOpenStatusTab() && CollectionUtils.isNotEmpty(keys)) {
            keys.forEach((key) -> {
                CacheUtils.remove(this.getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + key);
                // 联动过滤记录清除
                this.getPageCache().remove(key + "filterMemberCache");
            });
            closeStatusTabs(getStatusTabControlKey(), keys, activeTabKey);
        }
    }

    /**
     * 关闭Tab页
     * @param key
     */
    public void closeTab(String key) {
        CacheUtils.remove(this.getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + this.getPageCache().get("current_report_id"));
        closeTabs(Collections.singleton(key));
    }

    /**
     * Sets button state from the approve-bill state: EMPTY and REJECT make editing and commit
     * available, SUBMIT leaves only cancel commit, COMPLETED shows approved and disables editing.
     * btn_recalc is touched only when CommonUtils allows it for the model; any other state throws.
     */
    public void workFlowStatusChangedRpt_new(ApproveBillExistInfo existApproveBill) {
        boolean btn_recalcVisable = CommonUtils.btnReCalcVisible(this.getModelId());
        //审批单状态设置
        switch (existApproveBill) {
            case EMPTY:
                formPlugin.getView().setEnable(true, "save", "delattachement", "btn_import_data",
                        "btn_export_template", "currency_convert", "btn_attachement");
                formPlugin.getView().setVisible(true, "commit", "btn_export_template", "currency_convert");
                formPlugin.getView().setVisible(false, "cancelcommit", "approved");
                if (btn_recalcVisable) {
                    formPlugin.getView().setVisible(true, "btn_recalc");
                }

                break;
            case SUBMIT:
                formPlugin.getView().setEnable(false, "save", "delattachement", "btn_import_data");
                formPlugin.getView().setVisible(true, "cancelcommit");
                formPlugin.getView().setVisible(false, "commit", "approved", "btn_export_template", "currency_convert",
                        "");
                if (btn_recalcVisable) {
                    formPlugin.getView().setVisible(false, "btn_recalc");
                }

                break;
            case COMPLETED:
                formPlugin.getView().setVisible(true, "approved");
                formPlugin.getView().setVisible(false, "commit", "cancelcommit", "btn_export_template",
                        "currency_convert");
                formPlugin.getView().setEnable(false, "save", "delattachement", "btn_import_data", "approved");
                if (btn_recalcVisable) {
                    formPlugin.getView().setVisible(false, "btn_recalc");
                }

                break;
            case REJECT:
                formPlugin.getView().setEnable(true, "save", "delattachement", "btn_import_data", "btn_export_template",
                        "currency_convert", "btn_attachement");
                formPlugin.getView().setVisible(false, "cancelcommit", "approved");
                formPlugin.getView().setVisible(true, "btn_export_template", "currency_convert", "commit");
                if (btn_recalcVisable) {
                    formPlugin.getView().setVisible(true, "btn_recalc");
                }

                break;
            default:
                throw new KDBizException("Invalid approve bill status.");
        }
    }
    /**
     * Integer-coded switching of the same buttons for codes 0 to 3; code 3 also hides commit on
     * approve-bill pages, and any other code throws.
     */
    public void workFlowStatusChangedRpt(int existApproveBill) {
        switch (existApproveBill) {
            case 0:
                this.formPlugin.getView().setEnable(Boolean.valueOf(true), new String[] { "save", "delattachement", "btn_import_data",
                        "btn_export_template", "currency_convert", "btn_attachement" });
                this.formPlugin.getView().setVisible(Boolean.valueOf(true), new String[] { "commit" });
                this.formPlugin.getView().setVisible(Boolean.valueOf(false), new String[] { "cancelcommit", "approved" });
                break;
            case 1:
                this.formPlugin.getView().setEnable(Boolean.valueOf(false), new String[] { "save", "delattachement", "btn_import_data",
                        "btn_export_template", "currency_convert" });
                this.formPlugin.getView().setVisible(Boolean.valueOf(true), new String[] { "cancelcommit" });
                this.formPlugin.getView().setVisible(Boolean.valueOf(false), new String[] { "commit", "approved" });
                break;
            case 2:
                this.formPlugin.getView().setVisible(Boolean.valueOf(true), new String[] { "approved" });
                this.formPlugin.getView().setVisible(Boolean.valueOf(false), new String[] { "commit", "cancelcommit" });
                this.formPlugin.getView().setEnable(Boolean.valueOf(false), new String[] { "save", "delattachement", "btn_import_data",
                        "btn_export_template", "approved", "currency_convert" });
                break;
            case 3:
                this.formPlugin.getView().setEnable(Boolean.valueOf(true), new String[] { "save", "delattachement", "btn_import_data",
                        "btn_export_template", "currency_convert", "btn_attachement" });
                this.formPlugin.getView().setVisible(Boolean.valueOf(false), new String[] { "cancelcommit", "approved" });
                if (isApproveBill()) {
                    this.formPlugin.getView().setVisible(Boolean.valueOf(false), new String[] { "commit" });
                } else {
                    this.formPlugin.getView().setVisible(Boolean.valueOf(true), new String[] { "commit" });
                }
                break;
            default:
                throw new KDBizException("Invalid approve bill status.");
        }
    }

    /**
     * Report plugin of the host; callers such as beforeF7Select and cacheLastSelectCell test it
     * for null.
     */
    private AbstractReportPlugin getReportProcessPlugin() {
        return formPlugin.getReportProcessPlugin();
    }

    /**
     * Every page-cache key in this class lives in the host view's page cache.
     */
    private IPageCache getPageCache() {
        return formPlugin.getView().getPageCache();
    }

    @Override
    public IFormView getView() {
        return formPlugin.getView();
    }

    /**
     * Removes closed ids from totalSelect, a base64-serialized Set<Long> in the page cache, after
     * converting the keys with IDUtils.toLongs. When nothing was cached, an empty set is written.
     */
    public void clearSelects(Set<String> keys) {
        if ((keys == null) || (keys.isEmpty())) {
            return;
        }
        String totalSelectStr = getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(totalSelectStr)) {
            processIds = SerializationUtils.deSerializeFromBase64(totalSelectStr);
        }
        if (processIds != null) {
            processIds.removeAll(IDUtils.toLongs(keys));
            String cache = SerializationUtils.serializeToBase64(processIds);
            getPageCache().put("totalSelect", cache);
        }
    }
    public void clearSelect(String key) {
        clearSelects(Collections.singleton(key));
    }

    /**
     * Remembers the top-left cell of the current selection for a process, except A1, so
     * restoreCellSelect can return to it; an A1 selection leaves any earlier value in place. The
     * assignments inside the condition read the selector and position only after the earlier
     * checks pass.
     */
    public void cacheLastSelectCell(String processId) {
        AbstractReportPlugin processPlugin = getReportProcessPlugin();
        SpreadSelector selector = null;
        String startPos = null;
        if ((processPlugin != null) && (StringUtils.isNotEmpty(processId))
                && (((selector = processPlugin.getSpreadSelector()) != null)) && (!"A1".equals(startPos = selector.getStartPosition()))) {
            getPageCache().put("LAST_SELECT_CELL" + processId, startPos);
        }
    }

    /**
     * True only for the eb_reportquery_new form.
     */
    private boolean isReportQuery() {
        String entityId = getView().getEntityId();
        if ("eb_reportquery_new".equals(entityId)) {
            return true;
        }
        return false;
    }

    /**
     * True when this form or its parent is eb_relation_graph.
     */
    private boolean isGraphRelation() {
        String entityId = this.getView().getEntityId();
        IFormView parentView = getView().getParentView();
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    /**
     * Works out the status of the report shown: 9 for hyperlink-opened reports, -1 when no
     * instance can be found, otherwise a status from the instance or from ApproveBillQuery. When
     * an entity was last selected for this report (lastselect_ plus Entity), the instance for that
     * entity and the cached period, version and data type is used instead of the cached instance.
     */
    private int getReportProcessStatus() {
        Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
        Long reportLastSelectEntity = IDUtils.toLong(getPageCache().get(reportProcessId + "lastselect_" + SysDimensionEnum.Entity.getNumber()));

        if(isFromHyperLink(IDUtils.toLong(getPageCache().get("current_report_id")))){
            return 9;
        }

        Long approveBillId = getApproveBillId();
        // Without a last-selected entity, and with ReportProcessUtil.checkReportProcessStatus
        // false, the status comes straight from ApproveBillQuery for the cached instance and bill.
        if (IDUtils.isNull(reportLastSelectEntity) && !ReportProcessUtil.checkReportProcessStatus(reportProcessId, approveBillId)) {
            return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
        }
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long viewId = IDUtils.toLong(getPageCache().get("CURRENT_ORG_VIEW"));

        Long periodId = IDUtils.toLong(getPageCache().get("CURRENT_PERIOD"));
        Long versionId = IDUtils.toLong(getPageCache().get("CURRENT_VERSION"));
        Long dataTypeId = IDUtils.toLong(getPageCache().get("CURRENT_DATATYPE"));
        // If any of period, version or data type is missing from the cache, all three are reloaded
        // from the instance row through the entity cache.
        if ((IDUtils.isNull(periodId)) || (IDUtils.isNull(versionId)) || (IDUtils.isNull(dataTypeId))) {
            kd.epm.eb.common.utils.QFBuilder builder = new kd.epm.eb.common.utils.QFBuilder();
            builder.add("id", "=", reportProcessId);
            DynamicObject reportProcess1 = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
                    "version.id,datatype.id,period.id", builder.toArrays());
            if (reportProcess1 != null) {
                periodId = reportProcess1.getLong("period.id");
                versionId = reportProcess1.getLong("version.id");
                dataTypeId = reportProcess1.getLong("datatype.id");
            }
        }
        // Entity case: a found instance's numeric status string is returned; otherwise a virtual
        // instance id is looked up for that combination, and none gives -1.
        if (IDUtils.isNotNull(reportLastSelectEntity)) {
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(getModelId(), templateId,
                    reportLastSelectEntity, periodId, dataTypeId, versionId);
            if ((reportProcess != null) && (StringUtils.isNotEmpty(reportProcess.getStatus()))) {
                return Integer.parseInt(reportProcess.getStatus());
            }
            reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(getModelId(), templateId,
                    reportLastSelectEntity, null, periodId, versionId, dataTypeId, viewId);
            if (IDUtils.isNotNull(reportProcessId)) {
                return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId);
            }
            return -1;
        }
        // Otherwise ReportHelper may map the cached id to another instance id using the spread
        // manager and query info; an id of 0 gives -1.
        if (getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(templateId, periodId, versionId, dataTypeId,viewId);
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, spreadManager,processQInfo);
        }
        if (reportProcessId.longValue() != 0L) {
            int status = ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);

            return status;
        }
        return -1;
    }

    /**
     * Re-selects the cell cached by cacheLastSelectCell as a single-cell area; the converted
     * point's y is passed as row and x as column.
     */
    public void restoreCellSelect(String processId) {
        AbstractReportPlugin processPlugin = getReportProcessPlugin();
        String lastSelectCell = null;
        if ((processPlugin != null) && (processPlugin.getSpreadContainer() != null)
                && (StringUtils.isNotEmpty(processId))
                && ((lastSelectCell = getPageCache().get("LAST_SELECT_CELL" + processId)) != null)) {
            Point point = ExcelUtils.pos2Point(lastSelectCell);
            processPlugin.getSpreadContainer().setSelections(new CellArea(point.y, point.x, 1, 1), true);
        }
    }
    /**
     * 隐藏或显示详情
     */
    public void showOrHideDetailLabelClick() {
        Set<String> needLockDims = getNeedLockDimF7Keys();
        if (CollectionUtils.isEmpty(needLockDims)) {
            return;
        }
        String reportProcessId = getPageCache().get("current_report_id");
        String lastVisible = this.getPageCache().get("cache_lock_dim_visible" + reportProcessId);
        boolean newVisible = !"true".equals(lastVisible);
        this.getPageCache().put("cache_lock_dim_visible" + reportProcessId, newVisible ? "true" : "false");
        Label label = this.getView().getControl("showhidedetail");
        if (label != null) {
            label.setText(newVisible ? ResManager.loadKDString("隐藏详情", "BgTaskExecutePlugin_95", "epm-eb-formplugin", new Object[0]):
                    ResManager.loadKDString("显示详情", "BgTaskExecutePlugin_94", "epm-eb-formplugin", new Object[0]));
        }

        getView().setVisible(newVisible, needLockDims.toArray(new String[0]));

    }
    /**
     * Base64 set of F7 keys cached per report; none cached gives an empty set, which makes the
     * toggle a no-op.
     */
    private Set<String> getNeedLockDimF7Keys() {
        String reportProcessId = getPageCache().get("current_report_id");
        String cacheNeedLockPageDimStr = getPageCache().get("cache_need_lock_dimF7Keys"+reportProcessId);
        if(cacheNeedLockPageDimStr != null){
            return SerializationUtils.deSerializeFromBase64(cacheNeedLockPageDimStr);
        }
        return new HashSet<>(0);
    }
    /**
     * Moves the page dimensions into a floating eb_rptpagedim_float form: the docked panel is
     * hidden and the floating form receives the model, template, mappings, current values, default
     * members, cell member, filter caches and serialized spread manager. The page id is cached so
     * closeFloatPageDimForm can find the form, and callback_float_pagedim shows the docked panel
     * again in closedCallBack.
     */
    public void openFloatPageDimForm(String pageId)
    {
        getView().setVisible(false, new String[] { "pagedimspanel" });

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rptpagedim_float");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        String defaultMemberStr = this.getPageCache().get("defaultMember" + getReportProcessPlugin().getProcessId());
        Map<String, Long> defaultMember = new HashMap<>(16);
        if(StringUtils.isNotEmpty(defaultMemberStr)){
            defaultMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
        }
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("templateModel", SerializationUtils.serializeToBase64(reportProcessPlugin.getTemplateModel()));
        showParameter.setCustomParam("currentEntityNumber", reportProcessPlugin.getCurrentEntityNumber());
        showParameter.setCustomParam("dimF7KeyMapping", SerializationUtils.serializeToBase64(reportProcessPlugin.getDimMapping()));
        showParameter.setCustomParam("pageDimValues", SerializationUtils.serializeToBase64(getPageDimValues()));
        showParameter.setCustomParam("needLockDimF7Keys", SerializationUtils.serializeToBase64(getNeedLockDimF7Keys()));
        showParameter.setCustomParam("processId", reportProcessPlugin.getProcessId());
        showParameter.setCustomParam("processType", reportProcessPlugin.getProcessType());
        showParameter.setCustomParam("taskId", reportProcessPlugin.getTaskProcessId());
        showParameter.setCustomParam("defaultDimMember", defaultMember);
        showParameter.setCustomParam("cellMemberInfo", reportProcessPlugin.getCellMember());
        showParameter.setCustomParam("currentEntityViewId", reportProcessPlugin.getCurrentEntityViewId());
        showParameter.setCustomParam("filterToDimCache", reportProcessPlugin.getPageCache().get("filterToDimCache"));
        showParameter.setCustomParam("filterMemberCache", reportProcessPlugin.getPageCache().get(getReportProcessPlugin().getProcessId() + "filterMemberCache"));
        // Template type 1 uses the EbSpreadManager serializer and every other type the fixed one,
        // matching how loadReport chooses temporary managers.
        if (1 == getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getTemplatetype()) {
            showParameter.setCustomParam("spreadManager", EbSpreadManagerSerializerUtil.toJson(reportProcessPlugin.getSpreadManager()));
        } else {
            showParameter.setCustomParam("spreadManager", FixSpreadManagerSerializerUtil.toJson(reportProcessPlugin.getSpreadManager()));
        }

        getPageCache().put("floatPageDimPageId", pageId);
        showParameter.setPageId(pageId);
        showParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "callback_float_pagedim"));
        getView().showForm(showParameter);
    }
    /**
     * Reads the current value of each page-dimension F7 field into dimension number → member id;
     * empty fields are left out.
     */
    public Map<String, Long> getPageDimValues() {
        Map<String, String> dimMapping = getReportProcessPlugin().getDimMapping();
        Map<String, Long> pageDimValues = new HashMap<>(dimMapping.size());
        for (Map.Entry<String, String> entry : dimMapping.entrySet()) {
            String f7key = entry.getKey();
            String dimNumber = entry.getValue();
            DynamicObject value = (DynamicObject)getView().getModel().getValue(f7key);
            if (value != null) {
                pageDimValues.put(dimNumber, value.getLong("id"));
            }
        }
        return pageDimValues;
    }
    /**
     * Handles commands posted from child pages. f7ChangeValue sets a field; filterValueChange
     * takes a dimension number and a collection and updates that filter; the examine, tab and
     * close operations hide the examine panel and record isExamineVisible=false; collapseSplRule
     * collapses the rule split.
     */
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        List<Object> param = com.getParam();
        if ("f7ChangeValue".equals(operation)) {
            getView().getModel().setValue((String)param.get(0), param.get(1));
        }else if("filterValueChange".equals(operation)){
            // An empty collection clears the filter field and the dimension's conditions; a
            // non-empty one writes the joined display text to the field. A dimension with no
            // filter field is ignored when clearing but still gets its conditions updated when
            // values arrive.
            DynamicObjectCollection returnData = (DynamicObjectCollection) param.get(1);
            if(CollectionUtils.isEmpty(returnData)){
                String filterKey = getFilterKey((String)param.get(0));
                if(StringUtils.isNotEmpty(filterKey)) {
                    getView().getModel().setValue(filterKey, null);
                    buildFilterMemShowname((String) param.get(0), null);
                }
            }else {
                String showText = buildFilterMemShowname((String) param.get(0), returnData);
                String filterKey = getFilterKey((String)param.get(0));
                if(StringUtils.isNotEmpty(filterKey)) {
                    getView().getModel().setValue(filterKey, showText);
                }
            }
        }else if("remarkColor".equals(operation)){
            formPlugin.examineRemark(param.get(0).toString());
        }else if("versionConstrastRemarkColor".equals(operation)){
            formPlugin.versionConstrastRemark(param.get(0));
        }else if("float".equals(operation)){
            String json = formPlugin.getView().getPageCache().get(formPlugin.getReportProcessPlugin().getProcessType() + formPlugin.getReportProcessPlugin().getProcessId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                formPlugin.showInContainerDesigner(ShowType.Floating, examineReportProcessIds);
            }
            formPlugin.getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            getPageCache().put("isExamineVisible", "false");

        }else if("openList".equals(operation)){
            showExamineResult();
            formPlugin.getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            getPageCache().put("isExamineVisible", "false");
        } else if ("tabSelect".equals(operation)) {
            formPlugin.getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            getPageCache().put("isExamineVisible", "false");
        } else if ("closeTab".equals(operation) || "closeTabs".equals(operation)) {
            formPlugin.getView().setVisible(false, new String[] {"eb_dimcontentpanel"});
            getPageCache().put("isExamineVisible", "false");
        } else if ("collapseSplRule".equals(operation)) {
            SplitContainer splRptRule = getView().getControl("split_rpt_rule");
            if (splRptRule != null) {
                splRptRule.setCollapse("split_rule", true);
            }
        }
    }
    /**
     * Opens eb_examine_result modally for the current process only when check reports exist. The
     * key parameter is commit when commitType is cached as commit, otherwise examine_remark; the
     * page id is built from the host page id, and the model id is read through a cast of the host
     * to BgTaskExecutePlugin.
     */
    private void showExamineResult() {
        String reportsIds = formPlugin.getView().getPageCache().get(getReportProcessPlugin().getProcessType() + getReportProcessPlugin().getProcessId());
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(formPlugin.getReportProcessPlugin().getProcessId());
        if (CollectionUtils.isEmpty(examineCheckReportV1List)) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        if (StringUtils.isNotEmpty(reportsIds)){
            formShowParameter.setCustomParam("reportIds", reportsIds);
        }
        String reportOrTaskPojoJsonString = CacheUtils.get(this.formPlugin.getView().getPageCache(), ReportOrTaskPojo.class.getName());
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        if ("commit".equals(this.formPlugin.getView().getPageCache().get("commitType"))) {
            formShowParameter.setCustomParam("key", this.formPlugin.getView().getPageCache().get("commitType"));
        } else {
            formShowParameter.setCustomParam("key", "examine_remark");
        }
        formShowParameter.setCustomParam("model", ((BgTaskExecutePlugin)formPlugin).getModelId());
        formShowParameter.setFormId("eb_examine_result");
        formShowParameter.setCaption((ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0])));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);      //弹窗
        formShowParameter.setParentPageId(formPlugin.getView().getPageId());
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "examineCheckResult"));
        formShowParameter.setPageId(formPlugin.getView().getPageId() + "eb_examine_result");
        // REPORT when the host is a ReportPreparationListPlugin, TASK otherwise.
        formShowParameter.setCustomParam("processType", formPlugin instanceof ReportPreparationListPlugin ? (ProcessTypeEnum.REPORT) : (ProcessTypeEnum.TASK));
        formPlugin.getView().showForm(formShowParameter);
    }

    /**
     * Reverse lookup in filterToDimCache (filter field key → dimension number): returns the first
     * field mapped to dimNumber, or null when the cache is empty or no field matches.
     */
    private String getFilterKey(String dimNumber) {
        String filterToDimMapStr = getPageCache().get("filterToDimCache");
        if(StringUtils.isEmpty(filterToDimMapStr)){
            return null;
        }
        Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
        String filterKey = null;
        for(Map.Entry<String, String> entry : filterToDimMap.entrySet()){
            if(dimNumber.equals(entry.getValue())) {
                filterKey = entry.getKey();
                break;
            }
        }
        return filterKey;
    }
    /**
     * Closes the floating page-dimension form remembered by openFloatPageDimForm and sends its
     * form action; nothing happens when no id is cached or the view is gone. The cached id is not
     * removed.
     */
    public void closeFloatPageDimForm() {
        String cachePageDimPageId = (String)getView().getPageCache().get("floatPageDimPageId");
        if (cachePageDimPageId != null) {
            IFormView pageDimFormView = getView().getView(cachePageDimPageId);
            if (pageDimFormView != null) {
                pageDimFormView.close();
                getView().sendFormAction(pageDimFormView);
            }
        }
    }
    /**
     * Status tabs are on only when the isOpenStatusTab control exists and its model value is true.
     */
    public boolean isOpenStatusTab() {
        if (getView().getControl("isOpenStatusTab") == null) {
            return false;
        }
        return ( Boolean) getView().getModel().getValue("isOpenStatusTab");
    }

    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        Map<String, CustomStatusTabAp> map = new HashMap<>(1);
        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();
        TabManager tabManager = this.getTabManager();
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);

        customStatusTabAp.setCustomStatusTabs(customStatusTabs);
        if (tabManager.getSelectedTabInfo() != null) {
            customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
        }
        map.put(getStatusTabControlKey(), customStatusTabAp);
        return map;
    }

    @Override
    public void statusTabCloseClick(String cusControlKey, Set<String> tabIds) {
        if(CollectionUtils.isEmpty(tabIds)) {
            return;
        }

        List<Map<String,Object>> closeInfo = new ArrayList<>(tabIds.size());
        tabIds.forEach(tabId->{
            Map<String,Object> map = new HashMap<>(2);
            map.put("id",tabId);
            map.put("closable",true);
            closeInfo.add(map);
        });
        formPlugin.customEvent(new CustomEventArgs(getView().getControl(getStatusTabControlKey()),cusControlKey,
                "closeTabs",SerializationUtils.toJsonString(closeInfo)));
    }

    @Override
    public void afterDelStatusTabs(String controlKey) {
        String curSelStatusTabId = getCurSelStatusTabId(controlKey);
        if(StringUtils.isNotEmpty(curSelStatusTabId)){
            formPlugin.customEvent(new CustomEventArgs(this.getView().getControl("reporttab"),
                    controlKey, CustomEventEnum.STATUS_TAB_SELECTED.getEventName(),
                    getCurSelStatusTabId(controlKey)));
        }

    }

    @Override
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        final Tab reportTab = getView().getControl("reporttab");
        if (reportTab != null) {
            if(StringUtil.equals(statusTabId, getCachedLastActiveTab())){
                reportTab.selectTab(statusTabId);
            }
            reportTab.activeTab(statusTabId);
            boolean fromHyperLink = isFromHyperLink(IDUtils.toLong(statusTabId));
            if(fromHyperLink){
                return ;
            }
            updateCurReportReadStatus(cusControlKey, statusTabId);
        }
    }

    /**
     * Clears the status label of the tab, whatever updateStatusTabStatus set such as unread, once
     * the user opens it; only while status tabs are initialized and the page's approve bill is in
     * process.
     */
    public void updateCurReportReadStatus(String cusControlKey, String statusTabId) {
        if (!isOpenStatusTab() || !curCustomInitialized(cusControlKey)) {
            return;
        }

        if (!isInProcessApproveBill()) return;

        CustomStatusTab tabItemInfo = getCustomStatusTabItemInfo(cusControlKey, statusTabId);
        if (tabItemInfo != null && StringUtils.isNotEmpty(tabItemInfo.getTabName())) {
            tabItemInfo.setTabStatusName("");
            this.updateStatusTabs(cusControlKey, tabItemInfo, tabItemInfo.getTabId());
        }
    }

    /**
     * In process means the page has an approveBill parameter and the bill's billstatus is anything
     * but A; a missing bill row counts as not in process.
     */
    public boolean isInProcessApproveBill() {
        String param = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isEmpty(param)) {
            return false;
        }

        Long approveBillId = getApproveBillId();
        DynamicObject approveBill =
                QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter("id", "=", approveBillId).toArray());
        if(approveBill == null) return false;
        return !"A".equals(approveBill.getString("billstatus"));
    }

    /**
     * Bulk form keyed by bill id; returns an empty map when the page has no approveBill parameter
     * or no bills match, and callers read missing bills as false.
     */
    public Map<Long, Boolean> isInProcessApproveBills(Collection<Long> approveBillIds) {
        Map<Long, Boolean> approveBillStatus = new HashMap<>(16);
        String param = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(param)) {
            DynamicObjectCollection approveBills =
                    QueryServiceHelper.query("eb_approvebill", "id, billstatus", new QFilter("id", "in", approveBillIds).toArray());
            if(approveBills.size() == 0) return approveBillStatus;
            approveBills.forEach(e-> approveBillStatus.put(e.getLong("id"), !"A".equals(e.getString("billstatus"))));
        }
        return approveBillStatus;
    }

    /**
     * Bill id carried by the page, resolved by ApproveBillHelper.
     */
    public Long getApproveBillId() {
        return ApproveBillHelper.getAppBillIdFromPage(getView());
    }

    private String getCentralOrgName() {
        return null;
    }

    /**
     * Reloads status tabs from the manager and focuses its selected tab; does nothing unless
     * status tabs are on and initialized.
     */
    public void statusTabReLoad(TabManager tabManager){
        if (!isOpenStatusTab() || !curCustomInitialized(getStatusTabControlKey())) {
            return;
        }
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        if (CollectionUtils.isNotEmpty(customStatusTabs)) {
            statusTabReLoad(getStatusTabControlKey(), customStatusTabs, tabManager.getSelectedTabInfo().getTabKey());
        }
    }

    /**
     * Builds one status tab per tab that holds a report instance: caption from entity (short name
     * when BG012 reporttitle is 1) and template, a check-status icon and, when BG013 is on, a
     * status label from updateStatusTabStatus. Tabs are tracked as process id!bill id so the same
     * instance under different central bills stays separate.
     */
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        final String reportTitleShowType = ParamQueryServiceHelper.getChildString(getModelId(),
                ParamEnum.BG012, "reporttitle");
        boolean isShowReportStatus = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG013);

        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(Sets.newHashSet(approveBillId), UserUtils.getUserId());
        Map<Long, Boolean> inProcessApproveBill = isInProcessApproveBills(Sets.newHashSet(approveBillId));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        // key：审批单 value：报表实例
        Map<Long, List<Long>> billRefProcessIds = new HashMap<>(16);
        // 记录缓存的审批单ID
        Set<Long> centralBills = new HashSet<>(16);
        // 记录缓存的实例ID
        Set<Long> processIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(tabs)) {
            Map<String, CustomStatusTab> reportProcessStatusTabs = new HashMap<>(tabs.size());
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
            // Report statuses of all tab instances are fetched in one query and matched per
            // instance below.
            List<Long> reportProcessIds = tabs.stream().map(tab -> {
                ReportProcess reportProcess = (ReportProcess) tab.getUserObject("reportProcess");
                return reportProcess == null ? null : reportProcess.getId();
            }).filter(Objects::nonNull).collect(Collectors.toList());
            DynamicObjectCollection reports = ExamineCheckDataServiceImpl.getInstance().getReportStatus(reportProcessIds);
            List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
            for (TabInfo tab : tabs) {
                // From the central list each tab carries its own central bill, which replaces the
                // page's bill for that tab.
                if (fromCentralList) {
                    Long centralBill = ConvertUtils.toLong(tab.getUserObject(CentralOptimization.CENTRAL_BILL));
                    centralBills.add(centralBill);
                    approveBillId = centralBill;
                }
                ReportProcess reportProcess = (ReportProcess) tab.getUserObject("reportProcess");
                if(null != reportProcess) {
                    Object orgViewId = tab.getUserObject("orgViewId");
                    Member member = modelCacheHelper.getMember("Entity", IDUtils.toLong(orgViewId), reportProcess.getEntityId());
                    String entityName = "";
                    if (null != member) {
                        entityName = "1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName()) ?
                                member.getSimpleName() : member.getName();
                    }

                    String tabName = entityName + ' ' + reportProcess.getTemplateName();
                    String centralEntity = (String)tab.getUserObject("centralEntity");
                    if(StringUtils.isNotEmpty(centralEntity)){
                        tabName = String.format("%s 【%s】", tabName, centralEntity);
                    }
                    CustomStatusTab customStatusTab = new CustomStatusTab();
                    customStatusTab.setTabId(tab.getTabKey());
                    customStatusTab.setTabName(tabName);
                    customStatusTab.setShowClose(true);
                    // The icon reflects the most severe status among the instance's rows: 50
                    // first, then 45, then 40, else the default icon; instances without rows get
                    // no icon.
                    List<DynamicObject> reportStatus = reports.stream().filter(e -> reportProcess.getId().longValue() == e.getLong("reportprocess")).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(reportStatus)){
                        if(reportStatus.stream().anyMatch(e -> 50 == e.getInt("status"))){
                            customStatusTab.setIconClass("kdfont kdfont-jinzhi AqJLx0Mm _2QnPOn2h");
                            customStatusTab.setIconColor("#f56c6c");
                        } else if(reportStatus.stream().anyMatch(e -> 45 == e.getInt("status"))){
                            customStatusTab.setIconClass("kdfont kdfont-bianji AqJLx0Mm _2QnPOn2h");
                            customStatusTab.setIconColor("#409EFF");
                        } else if(reportStatus.stream().anyMatch(e -> 40 == e.getInt("status"))){
                            customStatusTab.setIconClass("kdfont kdfont-Toast-jinggao AqJLx0Mm _2QnPOn2h");
                            customStatusTab.setIconColor("#E6A23C");
                        } else {
                            customStatusTab.setIconClass("kdfont kdfont-danliexuanze AqJLx0Mm _2QnPOn2h");
                            customStatusTab.setIconColor("#5CB87A");
                        }

                    }
                    customStatusTabs.add(customStatusTab);
                    Long processId = reportProcess.getId();
                    // Records the tab under process id!bill id and links the instance to its bill
                    // without duplicates, e.g. bill 77 → [500, 501].
                    reportProcessStatusTabs.put(processId + "!" + approveBillId, customStatusTab);
                    processIds.add(processId);
                    // 记录审批单记录实例之间的关系
                    List<Long> _processIds = billRefProcessIds.computeIfAbsent(approveBillId, k -> new ArrayList<>(16));
                    if(!_processIds.contains(processId)) _processIds.add(processId);
                }
            }

            // 从中心入口进来的需要重新获取信息
            if(fromCentralList){
                readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(centralBills, UserUtils.getUserId());
                inProcessApproveBill = isInProcessApproveBills(centralBills);
            }

            if(isShowReportStatus){
                updateStatusTabStatus(tabManager, readReportProcessIds, inProcessApproveBill, billRefProcessIds, reportProcessStatusTabs, processIds);
            }

            return customStatusTabs;
        }

        return new ArrayList<>(0);

    }

    /**
     * Sets each status tab's label and colour from the instance status; skipped for the central
     * list or when any map is null. For a bill in process the label is blank when the user has
     * read the instance or its tab is selected, and UNREAD otherwise; hyperlink-opened instances
     * always show REPORT_LINK_READONLY. Example: bill 77 in process, instances 500 and 501, only
     * 500 read, 501 not selected: 500 gets no label, 501 gets UNREAD.
     */
    public void updateStatusTabStatus(TabManager tabManager, Map<Long, List<Long>> readReportProcessIds, Map<Long, Boolean> inProcessApproveBill, Map<Long, List<Long>> billRefProcessIds, Map<String, CustomStatusTab> reportProcessStatusTabs, Set<Long> processIds) {
        if(CentralOptimization.getInstance().isFromCentralList(getView())) return;
        if(billRefProcessIds == null || reportProcessStatusTabs == null || inProcessApproveBill == null || readReportProcessIds == null){
            return;
        }
        Map<Long, String> reportProcessStatus = getReportProcessStatus(processIds);
        for(Map.Entry<Long,List<Long>> entry : billRefProcessIds.entrySet()){
            Long approveBill = entry.getKey();
            List<Long> _processIds = entry.getValue();
            Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBill, false);
            List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBill, new ArrayList<>(16));
            for(Long processId : _processIds) {
                String status = reportProcessStatus.get(processId);
                // Instances without a status row are skipped, so their tabs keep no label.
                if(status == null) {
                    continue;
                }

                CustomStatusTab customStatusTab = reportProcessStatusTabs.get(processId + "!" + approveBill);
                if(isInProcess){
                    boolean isOpening = customStatusTab != null && tabManager.getSelectedTabInfo() != null
                            && tabManager.getSelectedTabInfo().getTabKey().equals(customStatusTab.getTabId());
                    status = hasReadProcessIds.contains(processId) || isOpening ? null : BgTaskStateEnum.UNREAD.getNumber();
                }
                if (isFromHyperLink(processId)){
                    status = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
                }
                if(customStatusTab != null){
                    customStatusTab.setTabStatusName(BgTaskStateEnum.getNameByNumber(status));
                    customStatusTab.setTabStatusBackColor(BgTaskStateEnum.getColorByNumber(status));
                }
            }
        }
    }

    /**
     * Initializes the status-tab control once, when status tabs are on and a model id is known.
     */
    public void initStatusTabs() {
        if (!isOpenStatusTab() || !IDUtils.isNotEmptyLong(getModelId()) || curCustomInitialized(getStatusTabControlKey())) {
            return;
        }
        initStatusTabAp();
    }

    public void tabCustomEvent(CustomEventArgs e) {
        statusTabCustomEvent(e);
    }
    public String getStatusTabControlKey() {
        return "customcontrolap";
    }
    /**
     * Updates the existing status tabs in place rather than reloading them, under the same
     * preconditions as statusTabReLoad.
     */
    public void updateReportTabStatus () {
        if (!isOpenStatusTab() || !curCustomInitialized(getStatusTabControlKey())) {
            return;
        }
        TabManager tabManager = this.getTabManager();
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        if (CollectionUtils.isNotEmpty(customStatusTabs)) {
            updateStatusTabs(getStatusTabControlKey(), new HashSet<>(customStatusTabs), tabManager.getSelectedTabInfo().getTabKey());
        }
    }

    /**
     * Maps instance id to status string. When the page's approve bill is a central bill, every
     * instance gets that bill's report status instead of its own; no rows gives an empty map.
     */
    public Map<Long, String> getReportProcessStatus(Set<Long> reportProcessIds) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,status", new QFilter("id", "in", reportProcessIds).toArray());
        if(CollectionUtils.isNotEmpty(query)) {
            ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(getApproveBillId());
            if(approveBillInfo != null && approveBillInfo.isCentralBill()){
                String status = approveBillInfo.getStatus4Rpt();
                return query.stream().collect(Collectors.toMap(e -> e.getLong("id"),
                        e -> status));
            }
            return query.stream().collect(Collectors.toMap(e -> e.getLong("id"),
                    e -> e.getString("status")));
        }
        return new HashMap<>(0);
    }

    /**
     * Opens a multi-select member picker for a filter field. The field key is mapped to its
     * dimension through filterToDimCache, the picker offers the listed custom ranges, allows an
     * empty result and is limited to ids from ReportDimFilterUtils.getFilterId. The close callback
     * id is the field key, which closedCallBack routes to handleFilterF7Return when it starts with
     * filter_.
     */
    public void filterClick(String key) {
        // 联动过滤维度计算
        String filterToDimMapStr = getPageCache().get("filterToDimCache");
        if(StringUtils.isEmpty(filterToDimMapStr) || StringUtil.isEmptyString(key)) {
            return;
        }
        Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
        if(filterToDimMap != null && getReportProcessPlugin() != null &&
                ((formPlugin instanceof EbMembPerm))){
            String dimNumber = filterToDimMap.get(key);
            if(StringUtils.isEmpty(dimNumber)){
                return ;
            }
            BgTemplate templateBaseInfo = getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
            Long modelId = getModelId();
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId,
                    NewF7Utils.getDimension(modelId, dimNumber),
                    DynamicObject.class.getName());
            f8Param.setBusModelId(templateBaseInfo.getBizModel());
            f8Param.setDatasetId(templateBaseInfo.getDatasetID());
            f8Param.setReturnAllData(true);
            f8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
            f8Param.setCusRange(Arrays.asList(
                    RangeEnum.ONLY.getIndStr(),
                    RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(),
                    RangeEnum.DIRECTSUB.getIndStr(),
                    RangeEnum.ALL_EXCLUDE.getIndStr(),
                    RangeEnum.ALL.getIndStr(),
                    RangeEnum.ALL_DETAIL.getIndStr(),
                    RangeEnum.ALL_NOTDETAIL.getIndStr()));
            f8Param.setEnableView(true);
            f8Param.setShowCustomProperty(true);
            f8Param.setShowDisableVisible(true);
            f8Param.setMustSelected(false); //允许为空
            f8Param.setHideDecompose(false);
            Long viewId = getReportProcessPlugin().getSpreadManager().getDimemsionViews().get(dimNumber);
            String defaultMemberStr = getPageCache().get("defaultMember" + getReportProcessPlugin().getProcessId());
            Map<String, Long> defaultMember = new HashMap<>(16);
            if(StringUtils.isNotEmpty(defaultMemberStr)){
                defaultMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
            }

            // The dimension's current conditions are preloaded as the selection, and the first
            // condition's view id, when set, replaces the spread manager's view. Without a filter
            // cache Entity always uses the current entity view; with a cache it does so only when
            // no view was found.
            String memberCacheStr = getPageCache().get(getReportProcessPlugin().getProcessId() + "filterMemberCache");
            if(StringUtils.isNotEmpty(memberCacheStr)){
                Map<String, List<MemberCondition>> memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
                List<MemberCondition> conditionList = memberCacheMap.get(dimNumber);
                if(conditionList != null){
                    IModelCacheHelper modelCache = getReportProcessPlugin().getModelCacheHelper();
                    CustomF7utils.loadSelectedData(conditionList, f8Param,modelCache.getDimension(dimNumber));
                }
                if(conditionList != null && conditionList.size() > 0) {
                    String viewId1 = conditionList.get(0).getViewId();
                    if(StringUtils.isNotEmpty(viewId1)){
                        viewId = IDUtils.toLong(viewId1);
                    }
                }
                if(dimNumber.equals(SysDimensionEnum.Entity.getNumber()) && IDUtils.isNull(viewId)) {
                    AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
                    viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
                }
            } else if(dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
                viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
            }
            f8Param.setSelectRangeIds(ReportDimFilterUtils.getFilterId(viewId,
                    dimNumber, defaultMember, getReportProcessPlugin().getTemplateModel(), getReportProcessPlugin().getSpreadManager(), getReportProcessPlugin().getTaskProcessId(), getReportProcessPlugin().getProcessType()));

            f8Param.setViewId(viewId);
            f8Param.setCutTree(true); // 裁剪树形结构
            // Entity defaults new picks to RangeEnum.ALL_DETAIL.
            if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                f8Param.setDefRangeValue(RangeEnum.ALL_DETAIL);
            }
            NewF7Utils.openF8(getView(), f8Param, new CloseCallBack(formPlugin, key));
        }
    }
    /**
     * Only a DynamicObjectCollection result is handled; anything else, null included, leaves the
     * filter untouched. An empty collection clears the field and conditions, a non-empty one sets
     * the field to the joined display text.
     */
    private void handleFilterF7Return(String key, Object returnData) {
        if(returnData instanceof DynamicObjectCollection){
            String filterToDimMapStr = getPageCache().get("filterToDimCache");
            Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String dimNumber = filterToDimMap.get(key);
            if(StringUtils.isEmpty(dimNumber)){
                return;
            }
            if(CollectionUtils.isEmpty((DynamicObjectCollection)returnData)){
                getView().getModel().setValue(key, null);
                buildFilterMemShowname(dimNumber, null);
            }else {
                String showText = buildFilterMemShowname(dimNumber, (DynamicObjectCollection) returnData);
                getView().getModel().setValue(key, showText);
            }
        }

    }
    /**
     * Rebuilds the filter conditions of one dimension from picker rows and returns their display
     * texts joined by semicolons. Each row gives a MemberCondition with number, name, scope, id
     * and view id, marked as property when type is 2. The result is cached per process, the
     * plugin's defaults are refreshed from the page F7 values, and the report is rebuilt with the
     * new filters.
     */
    private String buildFilterMemShowname(String key, DynamicObjectCollection returnData) {
        List<String> list = new ArrayList<>(returnData == null ? 16 : returnData.size());
        List<MemberCondition> conditionList = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(returnData)){
            for(DynamicObject dyna : returnData){
                String name = dyna.getString("name");
                int scope = dyna.getInt("scope");
                String showtext;
                // Scope VALUE_10 shows the plain name, any other scope appends its range name.
                // Example: East with VALUE_10 and West with another scope give East;West followed
                // by that range's name.
                if(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope)
                        == kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_10){
                    showtext = name;
                }else {
                    showtext = name + kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope).getName();
                }
                MemberCondition memberCondition = new MemberCondition(dyna.getString("number"), dyna.getString("name"),"", dyna.getString("scope"));
                memberCondition.setId(dyna.getString("id"));
                memberCondition.setProp("2".equals(dyna.getString("type")));
                memberCondition.setViewId(dyna.getString("viewId"));
                conditionList.add(memberCondition);
                list.add(showtext);
            }
        }
        String memberCacheStr = getPageCache().get(getReportProcessPlugin().getProcessId() + "filterMemberCache");
        Map<String, List<MemberCondition>> memberCacheMap = new HashMap<>(16);
        if(StringUtils.isNotEmpty(memberCacheStr)){
            memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        memberCacheMap.put(key, conditionList);
        // Clearing Entity restores the $default entity filter derived from the current entity,
        // when one exists; clearing another dimension just removes it. Choosing Entity members
        // drops $default so only the explicit choice applies.
        if(CollectionUtils.isEmpty(conditionList)){
            if(key.equals(SysDimensionEnum.Entity.getNumber())){
                String orgViewId = getReportProcessPlugin().getCurrentEntityViewId();
                List<MemberCondition> defaultFilterEntity = ReportDimFilterUtils.getDefaultFilterEntity(formPlugin.getReportProcessPlugin().getModelCacheHelper(), formPlugin.getReportProcessPlugin().getCurrentEntityNumber(), formPlugin.getReportProcessPlugin().getTemplateModel(), IDUtils.toLong(orgViewId));
                if(CollectionUtils.isNotEmpty(defaultFilterEntity)){
                    memberCacheMap.put(SysDimensionEnum.Entity.getNumber() + "$default", defaultFilterEntity);
                }
                memberCacheMap.remove(SysDimensionEnum.Entity.getNumber());
            }else {
                memberCacheMap.remove(key);
            }
        }else {
            if(key.equals(SysDimensionEnum.Entity.getNumber())){
                memberCacheMap.remove(SysDimensionEnum.Entity.getNumber() + "$default");
            }
        }
        // An empty map removes the cache key instead of storing an empty map.
        if(memberCacheMap.size() > 0){
            getPageCache().put(getReportProcessPlugin().getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(memberCacheMap));
        }else {
            getPageCache().remove(getReportProcessPlugin().getProcessId() + "filterMemberCache");
        }
        // Defaults come from the current F7 field values, then the plugin is rebuilt and hidden
        // filters reapplied in the same order loadReport uses.
        getReportProcessPlugin().setDefaultDimMember(this.getPageDimValues());
        getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(memberCacheMap));
        getReportProcessPlugin().afterCreateNewData(null);
        getReportProcessPlugin().handleFilterHidden(getFilterWithFilterAndCentralized());
        return String.join(";", list);
    }

    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized(){
        return getReportProcessPlugin().getFilterWithFilterAndCentralized();
    }

    /**
     * Forwards to the central list page with the audit check on.
     */
    public void invokeParentOperation(String operateKey) {
        invokeParentOperation(operateKey, true);
    }

    public void invokeParentOperation(String operateKey, boolean needCheckAudit){
        CentralOptimization.getInstance().invokeParentOperation(operateKey, getView(), needCheckAudit);
    }

    public void checkPerm(){
        checkPerm("btn_submit");
    }

    public void checkUnApprovePerm(){
        checkPerm("btn_unaudit");
    }

    /**
     * Checks the button permission on eb_approvebill by default.
     */
    public void checkPerm(String button) {
        String formId = "eb_approvebill";
        checkPerm(button, formId);
    }

    /**
     * The page's app id is kept only when it is the BGRP application; anything else, none
     * included, is replaced by getAppId. The check itself is a remote call to
     * EPMPermissionService.checkPermission with model, user, app id, form and button.
     */
    public void checkPerm(String button, String formId) {
        String appid = null;
        IFormView view = getView();
        if(view != null){
            appid = view.getFormShowParameter().getAppId();
        }
        if(appid == null || !appid.equals(ApplicationTypeEnum.BGRP.getAppnum())){
            appid = this.getAppId();
        }
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission",new Object[]{getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId,button});
    }
    /**
     * EB for models NewEbAppUtil reports as new, BGM otherwise.
     */
    public String getAppId() {
        return NewEbAppUtil.isNewEbModel(getModelId()) ? ApplicationTypeEnum.EB.getAppnum() : ApplicationTypeEnum.BGM.getAppnum();
    }

}
