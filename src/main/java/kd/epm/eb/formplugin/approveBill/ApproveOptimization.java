/*
 * Serves the form plugins of the budget approval pages: it checks the rows a user picked, then
 * opens modal confirm, tip, reject, export or download forms, or runs the resulting operations.
 * Cancel, approve and unaudit each follow two steps. A batch method first checks row status,
 * submitter, approval kind and the upper organisation's bills, and stops with one joined tip if
 * anything fails. It then opens a confirm form whose close or confirm callback carries one of the
 * key constants back to the named plugin, which hands the returned data to batchCancelBills or
 * batchUnAuditBills. Rows under local approval are carried as report process ids and workflow rows
 * as approval bill ids. No fields change after loading, so state between steps travels only
 * through custom params, returned data and the page cache, as with toUnAuditBills.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ApproveDecisionEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 审批功能优化
 */
public class ApproveOptimization implements BgTaskExecuteConstant {
    //单例对象
    private final static ApproveOptimization instance = new ApproveOptimization();

    //关闭页面标识
    public static final String CANCEL_CLOSE_KEY = "btn_batchcancel";
    /**
     * Action id of the close callback set by showApproveConfirmPage, so the calling plugin can
     * tell that the approve confirm form has returned; APPROVE_CLOSE_KEY_TIP plays the same role
     * for the form opened by showApproveTipPage.
     */
    public static final String APPROVE_CLOSE_KEY = "btn_batchapprove";
    public static final String APPROVE_CLOSE_KEY_TIP = "btn_batchapprove_tip";
    /**
     * Used as the callback id of the OK/Cancel box in showUnApproveConfirmPage, not of a form
     * close callback; the plugin's answer is then processed by batchUnAuditBills.
     */
    public static final String UN_AUDIT_CLOSE_KEY = "btn_batchunapprove";
    /**
     * Serves two roles: it is the close-callback action id of both reject forms, and it is also
     * added to their hidden-control lists as a control key of the confirm form.
     */
    public static final String REJECT_CLOSE_KEY = "btn_reject";

    /**
     * Returns the single eagerly built instance. Every field is static final, so no call leaves
     * state in the object; per-call data lives in locals, the view and its page cache.
     */
    public static ApproveOptimization getInstance() {
        return instance;
    }

    /**
     * 判断上级编制组织是否存在待审批的单据
     *
     * @param view
     * @param templateId
     * @param modelId
     * @return 上级编制组织是否存在审批中的单据
     */
    public boolean isParentEntityInApprove(IFormView view, Long templateId, Long modelId) {
        // Answers false, without querying, whenever the view or its page cache is missing or the
        // page already holds a central bill; only after those exits does it assemble the four
        // dimension members the upper-organisation lookup needs.
        if (view == null) {
            return false;
        }

        IPageCache pageCache = view.getPageCache();
        if (pageCache == null) {
            return false;
        }

        if (ApproveBillHelper.hasCentralBill(view)) {
            return false;
        }

        // These four cached members are the fast path: if all are present, they are used as they
        // are; if any is empty, the map is rebuilt from the user's last F7 choices and the task
        // list instead.
        String org = pageCache.get("current_org");
        String period = pageCache.get("CURRENT_PERIOD");
        String version = pageCache.get("CURRENT_VERSION");
        String dataType = pageCache.get("CURRENT_DATATYPE");
        //获取当前视图
        String viewId = pageCache.get("current_entity_view_id");
        // Converted through ConvertUtils and passed on as the organisation view for the
        // ApproveUtils lookup at the end.
        Long view_id = ConvertUtils.toLong(viewId);

        Map<String, Long> dimMembers;
        if (StringUtils.isEmpty(period) || StringUtils.isEmpty(org) || StringUtils.isEmpty(version) || StringUtils.isEmpty(dataType)) {
            // Starts from the "lastselect_" entries of the page cache, so a dimension the user
            // picked last time wins over both current_org and the task list values filled in
            // below.
            dimMembers = getUserSelectF7FromCache(pageCache);
            if (!dimMembers.containsKey(SysDimensionEnum.Entity.getNumber())) {
                // The cached organisation fills Entity only when no last-selected entity exists;
                // an empty current_org goes through IDUtils.toLong as it is.
                dimMembers.put(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(org));
            }

            if (!dimMembers.containsKey(SysDimensionEnum.DataType.getNumber())
                    || !dimMembers.containsKey(SysDimensionEnum.Version.getNumber())
                    || !dimMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {

                // Missing period, version or data type are read from the eb_tasklist row cached as
                // current_taskp; if that row does not exist the method gives up and reports false
                // rather than querying with holes in the map.
                Long taskPk = ConvertUtils.toLong(pageCache.get("current_taskp"));
                DynamicObject taskP = QueryServiceHelper.queryOne("eb_tasklist", "year, version, datatype", new QFilter[]{new QFilter("id", QCP.equals, taskPk)});
                if (taskP == null) {
                    return false;
                }

                // Each of the three dimensions is filled only when still absent, so a
                // last-selected value is never overwritten by the task list value.
                if (!dimMembers.containsKey(SysDimensionEnum.DataType.getNumber())) {
                    dimMembers.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype"));
                }

                if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
                    dimMembers.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version"));
                }

                if (!dimMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year"));
                }
            }
        } else {
            // All four cached values are present here and are parsed with Long.parseLong, which
            // throws NumberFormatException if any cached text is not a plain number.
            dimMembers = new HashMap<>(16);
            dimMembers.put(SysDimensionEnum.Entity.getNumber(), Long.parseLong(org));
            dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), Long.parseLong(period));
            dimMembers.put(SysDimensionEnum.Version.getNumber(), Long.parseLong(version));
            dimMembers.put(SysDimensionEnum.DataType.getNumber(), Long.parseLong(dataType));
        }

        // ApproveUtils returns the number of a blocking bill or null; only its presence matters
        // here, so any non-null bill number makes the method return true.
        String billNo = ApproveUtils.getInstance().isParentEntityInApprove(dimMembers, Collections.singletonList(templateId), modelId, view_id);
        return billNo != null;
    }

    /**
     * Builds a fresh, mutable map from every page-cache entry whose key starts with "lastselect_",
     * using the rest of the key as the dimension number; for example "lastselect_X" holding "123"
     * gives X mapped to 123. Null values are skipped, and Long.valueOf throws on non-numeric text.
     * The caller adds entries to the returned map.
     */
    private Map<String, Long> getUserSelectF7FromCache(IPageCache pageCache) {
        Map<String, Long> f7KeyValues = new HashMap<>(16);
        for (Map.Entry<String, String> e : pageCache.getAll().entrySet()) {
            if (!e.getKey().startsWith("lastselect_")) {
                continue;
            }

            if (e.getValue() == null) {
                continue;
            }

            String dimNumber = e.getKey().substring("lastselect_".length());
            f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
        }
        return f7KeyValues;
    }


    /**
     * 查看审批意见
     */
    public void viewApproveOpinion(IFormView view, Long modelId, String entryKey, String pluginName) {
        // Shows the opinion list only when getSelectReportId yields exactly one report process id;
        // every failure has already shown its own tip there, so this method just returns.
        Long selectReport = getSelectReportId(view, entryKey);
        if (selectReport == null) {
            return;
        }
        viewApproveOpinion(view, selectReport, modelId, pluginName);
    }

    /**
     * 查看审核意见
     *
     * @param view
     * @param reportProcessId 报表实例id
     * @param modelId         模型id
     */
    public void viewApproveOpinion(IFormView view, Long reportProcessId, Long modelId, String pluginName) {
        // Passes 0L as the approval bill id, so the opinion form receives only the report process
        // id.
        viewApproveOpinion(view, reportProcessId, 0L, modelId, pluginName);
    }

    /**
     * 查看审核意见
     *
     * @param view
     * @param reportProcessId 报表实例id
     * @param modelId         模型id
     */
    public void viewApproveOpinion(IFormView view, Long reportProcessId, Long approveBillId, Long modelId, String pluginName) {
        // Uses the form id of the calling view as checkFormId, so the opinion form knows which
        // page opened it.
        viewApproveOpinion(view, reportProcessId, approveBillId, modelId, pluginName, view.getFormShowParameter().getFormId());
    }

    /**
     * 查看审核意见
     *
     * @param view
     * @param reportProcessId 报表实例id
     * @param modelId         模型id
     */
    public void viewApproveOpinion(IFormView view, Long reportProcessId, Long approveBillId, Long modelId, String pluginName, String formId) {
        // Opens eb_approveopinion_list modally, passing process id, approval bill id, model id and
        // plugin name as custom params; checkFormId is added only when a non-empty form id was
        // given.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopinion_list");
        formShowParameter.setCustomParam("processId", reportProcessId);
        formShowParameter.setCustomParam("approveBillId", approveBillId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("pluginName", pluginName);
        if (StringUtils.isNotEmpty(formId)) {
            formShowParameter.setCustomParam("checkFormId", formId);
        }
        //弹窗展示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     * 选择报表
     *
     * @param view
     * @param entryKey
     * @return
     */
    public Long getSelectReportId(IFormView view, String entryKey) {
        // Reads the selection of the given entry grid and accepts exactly one row. No row, several
        // rows, or a row whose "process.id" is empty each show a different tip and return null, so
        // callers only need a null check.
        EntryGrid control = (EntryGrid) view.getControl(entryKey);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "ApproveOptimization_0", "epm-eb-formplugin"));
            return null;
        }

        if (selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("不能同时查看多个报表审核意见",
                    "ApproveOptimization_1", "epm-eb-formplugin"));
            return null;
        }

        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryKey, selectRows[0]);
        long reportProcessId = entryRowEntity.getLong("process.id");
        if (IDUtils.isEmptyLong(reportProcessId)) {
            view.showTipNotification(ResManager.loadKDString("获取报表实例失败",
                    "ApproveOptimization_2", "epm-eb-formplugin"));
            return null;
        }
        return reportProcessId;
    }

    /**
     * 查看流程图
     * @param view
     * @param entryKey
     * @param processFiledKey
     */
    public void viewRptFlowChart(IFormView view, String entryKey, String processFiledKey) {
        // Collects the value of processFiledKey from each selected row into a set, so rows that
        // point at the same report process count once, then hands the set to the set-based
        // overload.
        EntryGrid control = (EntryGrid) view.getControl(entryKey);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要操作的数据。",
                    "ApproveOptimization_3", "epm-eb-formplugin"));
            return;
        }

        Set<Long> reportProcessIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryKey, selectRow);
            long reportProcessId = entryRowEntity.getLong(processFiledKey);
            reportProcessIds.add(reportProcessId);
        }
        getInstance().viewRptFlowChart(view, reportProcessIds);
    }

    /**
     * 查看流程图
     */
    public void viewRptFlowChart(IFormView view, Set<Long> reportProcessIds) {
        // Maps each report process to its approval bills and merges all of them; an empty input
        // set returns without any tip.
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            return;
        }

        Set<Long> approveBillIds = new HashSet<>(16);
        Map<Long, Set<Long>> reportBillMap = ApproveBillServiceHelper.getReportBillMap(new HashSet<>(reportProcessIds));
        if (!reportBillMap.isEmpty()) {
            reportBillMap.values().forEach(approveBillIds::addAll);
        }

        // No bill at all means none of the reports is in a flow, so only a tip is shown.
        if (approveBillIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "BgTaskExecutePlugin_viewflow_2", "epm-eb-formplugin"));
        } else if (approveBillIds.size() <= 1 || reportBillMap.size() <= 1) {
            WorkflowServiceHelper.viewFlowchart(view.getPageId(), approveBillIds.iterator().next());
        } else {
            view.showTipNotification(ResManager.loadKDString("不能同时查询多张单据的流程。", "ReportPreparationListPlugin_48", "epm-eb-formplugin"));
        }
    }

    /**
     * 获取选择的单据Id
     *
     * @param view
     * @return
     */
    public Long getSelectedApproveBill(IFormView view, String tip) {
        // Resolves one approval bill for all rows selected in billlist_entity. A row without
        // "approvebill.id" falls back to the first bill mapped to its report process. Rows
        // resolving to 0 are ignored, and any second distinct id shows the caller's tip and
        // returns null. For rows resolving to 0, 5 and 5 the result is 5; for 5 and 7 it is null;
        // if no row resolves, 0 is returned.
        EntryGrid control = (EntryGrid) view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要操作的数据。",
                    "ApproveOptimization_3", "epm-eb-formplugin"));
            return null;
        }

        long approveBillId = 0L;
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long billId = entryRowEntity.getLong("approvebill.id");
            if (billId == 0) {
                long reportProcessId = entryRowEntity.getLong("process.id");
                Set<Long> approveIds = ApproveBillServiceHelper.getReportBillMap(reportProcessId);
                if (CollectionUtils.isNotEmpty(approveIds)) {
                    billId = approveIds.iterator().next();
                }
            }

            // The first non-zero id becomes the reference; a leading row that resolves to 0 leaves
            // it at 0, so the next row takes over that role.
            if (approveBillId == 0) {
                approveBillId = billId;
                continue;
            }

            if (billId == 0 || billId == approveBillId) {
                continue;
            }
            view.showTipNotification(tip);
            return null;
        }
        return approveBillId;
    }


    /**
     * 批量撤销
     *
     * @param view
     * @param pluginName
     */
    public void batchCancel(IFormView view, String pluginName) {
        // Checks every selected row before anything is cancelled. A row must be in UNDERWAY state
        // and submitted by the current user, its bill must belong to the row's own organisation,
        // and its reports must have no approval adjustment. Only then is the cancel confirm form
        // opened; any failed check shows a tip and stops.
        EntryGrid control = (EntryGrid) view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择撤销数据",
                    "ApproveOptimization_4", "epm-eb-formplugin"));
            return;
        }

        List<String> statusNotMatch = new ArrayList<>(16);
        Map<Long, List<String>> checkSubmitUserMap = new HashMap<>(16);
        List<String> submitUserNotMatch = new ArrayList<>(16);
        List<Long> relateApproveBills = new ArrayList<>(16);
        List<Long> checkApproveBills = new ArrayList<>(16);
        boolean containLocalApprove = false;
        Set<Long> processIds = new HashSet<>(16);
        List<DynamicObject> rows = new ArrayList<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        // The bill ids are gathered first so that queryRelBillInfo can fill auditTypeMap for all
        // of them in one call before the per-row checks run.
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long approveBill = entryRowEntity.getLong("approvebill.id");
            approveBillIds.add(approveBill);
            rows.add(entryRowEntity);
        }

        Map<Long, String> auditTypeMap = new HashMap<>(16);
        ApproveUtils.getInstance().queryRelBillInfo(approveBillIds, auditTypeMap);

        //审批记录缓存
        Map<String, List<IApprovalRecordGroup>> records = new HashMap<>(16);
        Map<Long, String> reportNameMaps = new HashMap<>(rows.size());
        for (DynamicObject entryRowEntity : rows) {
            String reportName = entryRowEntity.getString("reportname");
            reportNameMaps.put(entryRowEntity.getLong("approvebill.id"), reportName);
            String status = entryRowEntity.getString("status");
            // Rows not in UNDERWAY state are only named in the error list, without duplicates, and
            // take no further part in the checks.
            if (!BgTaskStateEnum.UNDERWAY.getName().equals(status)) {
                if (!statusNotMatch.contains(reportName)) {
                    statusNotMatch.add(reportName);
                }
                continue;
            }
            long processId = entryRowEntity.getLong("process.id");
            processIds.add(processId);
            // Groups report names per report process so that a process submitted by someone else
            // can list every affected report name in the submitter error.
            List<String> reportNames = checkSubmitUserMap.computeIfAbsent(processId, k -> new ArrayList<>(16));
            reportNames.add(reportName);
            long approveBill = entryRowEntity.getLong("approvebill.id");
            // Local approvals are carried by report process id and workflow approvals by approval
            // bill id, so relateApproveBills mixes both kinds of id; batchCancelBills later looks
            // the list up in eb_approvebill and, when containLocalApprove is true, in
            // eb_reportprocess as well.
            if (ApproveUtils.getInstance().notInWorkFlow(approveBill, auditTypeMap.get(approveBill), records)) {
                containLocalApprove = true;
                relateApproveBills.add(processId);
            } else {
                relateApproveBills.add(approveBill);
            }
            checkApproveBills.add(approveBill);
        }

        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        long userId = UserUtils.getUserId();
        // One query over the accepted processes feeds both the submitter check and the two maps
        // used by the upper-organisation check below.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, submituser, entity, approvebill", new QFilter[]{new QFilter("id", QCP.in, processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            List<String> reportNames = checkSubmitUserMap.get(processId);
            if (userId != process.getLong("submituser")) {
                if (reportNames != null && reportNames.size() != 0) {
                    for (String reportName : reportNames) {
                        if (submitUserNotMatch.contains(reportName)) {
                            continue;
                        }
                        submitUserNotMatch.add(reportName);
                    }
                }
            }
            processEntityMap.put(processId, process.getLong("entity"));
            // Keyed by approval bill, so when several processes share one bill the process read
            // last is the one used for that bill below.
            processBillMap.put(process.getLong("approvebill"), processId);
        }

        List<String> errMessages = new ArrayList<>(16);
        // Status and submitter problems are reported together, joined by ";", so the user sees
        // every reason in one tip before anything runs.
        String statusErrMessage = String.join("、", statusNotMatch);
        if (StringUtils.isNotEmpty(statusErrMessage)) {
            errMessages.add(ResManager.loadKDString("报表%s不是已提交状态，不允许撤销", "ApproveOptimization_5", "epm-eb-formplugin", statusErrMessage));
        }

        String submitUserErrMessage = String.join("、", submitUserNotMatch);
        if (StringUtils.isNotEmpty(submitUserErrMessage)) {
            errMessages.add(ResManager.loadKDString("不能撤销非本人提交的报表: %s", "ApproveOptimization_6", "epm-eb-formplugin", submitUserErrMessage));
        }

        String errMessage = String.join(";", errMessages);
        if (StringUtils.isNotEmpty(errMessage)) {
            view.showTipNotification(errMessage);
            return;
        }

        // Only bills still in SUBMIT or AUDIT status are examined. A bill whose eborgid differs
        // from the entity of its process was raised by another organisation; for example, process
        // entity 100 with bill organisation 200 puts that bill number in the list and blocks the
        // cancel. Rows with no process or no entity in the maps are passed over.
        boolean existApproveBill = false;
        List<String> unValidates = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", QCP.in, checkApproveBills);
        qFilter.and("billstatus", QCP.in, Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id, billno, eborgid", new QFilter[]{qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;
            long id = approveBill.getLong("id");
            Long processId = processBillMap.get(id);
            if (processId == null || processId == 0) {
                continue;
            }

            Long entity = processEntityMap.get(processId);
            if (entity == null || entity == 0) {
                continue;
            }

            long orgId = approveBill.getLong("eborgid");
            String billNo = approveBill.getString("billno");
            if (orgId == entity) {
                continue;
            }

            if (!unValidates.contains(billNo)) {
                unValidates.add(billNo);
            }
        }

        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)) {
            view.showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s", "ApproveOptimization_7", "epm-eb-formplugin", validateMessage));
            return;
        }

        // Stops when no live bill was found and either no row is a local approval or none of the
        // collected ids exists as a report process.
        if (!existApproveBill && (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{new QFilter("id", QCP.in, relateApproveBills)}))) {
            view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                    "ApproveOptimization_8", "epm-eb-formplugin"));
            return;
        }

        // Reads the model from the form's "model" field; any bill with approval adjustment records
        // blocks the whole cancel.
        Long modelId = ((DynamicObject) view.getModel().getValue("model")).getLong("id");
        final Set<Long> hasAdjs = AdjustRecordHelper.hasAdjustRecords(modelId, approveBillIds);
        if (!hasAdjs.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("以下报表已被审批调整，撤销失败。", "CommitCancel_03",
                    "epm-eb-formplugin"));
            int index = 1;
            // Builds a numbered list such as "1.A；2.B。" from reportNameMaps, which holds one name
            // per bill, the name of the last row read for that bill.
            for (Long failAproveId : hasAdjs) {
                if (index != 1)
                    stringBuilder.append("；");
                stringBuilder.append(String.format("%s.%s", index++, reportNameMaps.get(failAproveId)));
            }
            stringBuilder.append("。");
            view.showTipNotification(stringBuilder.toString());
            return;
        }

        showCancelConfirmPage(view, relateApproveBills, pluginName, containLocalApprove);
    }

    /**
     * 显示撤销确认提示页
     *
     * @param view
     * @param relateApproveBills
     * @param pluginName
     */
    private void showCancelConfirmPage(IFormView view, List<Long> relateApproveBills, String pluginName, boolean containLocalApprove) {
        // Passes the model id, the JSON list of mixed ids and the local-approval flag as custom
        // params, so the confirm form can return them to batchCancelBills through the
        // CANCEL_CLOSE_KEY callback.
        IDataModel model = view.getModel();
        Long modelId = ((DynamicObject) model.getValue("model")).getLong("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batchcancelconfirm");
        //弹窗展示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(relateApproveBills));
        customMap.put("containLocalApprove", String.valueOf(containLocalApprove));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, CANCEL_CLOSE_KEY));
        view.showForm(formShowParameter);
    }

    /**
     * 批量撤销
     *
     * @param view
     * @param returnData
     */
    public void batchCancelBills(IFormView view, Object returnData, String pluginName) {
        // Expects returnData to be JSON text holding containLocalApprove and relateApproveBills;
        // null or an empty map ends the call silently.
        if (returnData == null) {
            return;
        }

        Map<String, Object> retData = (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(), HashMap.class);
        if (retData == null || retData.size() == 0) {
            return;
        }

        boolean containLocalApprove = Convert.toBool(retData.get("containLocalApprove"), false);
        List<Long> relateApproveBills = (List<Long>) SerializationUtils.fromJsonString(retData.get("relateApproveBills").toString(), ArrayList.class);
        Map<String, String> errMessages = new HashMap<>(16);
        Map<Long, String> billInfoMap = new HashMap<>(16);
        List<Long> toCancelBills = new ArrayList<>(16);
        // Only ids that exist as eb_approvebill rows become toCancelBills; local-approval process
        // ids are handled in the block further down.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id, billno, eborgid", new QFilter[]{new QFilter("id", QCP.in, relateApproveBills)});
        for (DynamicObject approveBill : approveBills) {
            String billNo = approveBill.getString("billno");
            long approveBillId = approveBill.getLong("id");
            billInfoMap.put(approveBillId, billNo);
            toCancelBills.add(approveBillId);
        }

        Map<String, Set<String>> successInfos = new HashMap<>(16);
        Set<String> successInfo = new HashSet<>(16);
        // All found bills are submitted to the unsubmit01 operation in one call, with the two
        // option variables set for the operation to read.
        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", "bgm");
        op.setVariableValue("fromreport", "fromreport");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill", toCancelBills.toArray(), op);
        // On success, each returned primary key is turned back into its bill number for the result
        // form.
        if (operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            successPkIds.forEach(e -> successInfo.add(billInfoMap.get(ConvertUtils.toLong(e))));
        } else {
            // On failure, errors are keyed by bill number; when the operation gives only a general
            // message, that message is attached to every bill that was sent, so no bill is left
            // without a reason.
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                String billNo = billInfoMap.get(ConvertUtils.toLong(iOperateInfo.getPkValue()));
                errMessages.put(billNo, iOperateInfo.getMessage());
            }

            if (errMessages.size() == 0 && StringUtils.isNotEmpty(operationResult.getMessage())) {
                for (Long toCancelBill : toCancelBills) {
                    String billNo = billInfoMap.get(toCancelBill);
                    errMessages.put(billNo, operationResult.getMessage());
                }
            }
        }

        // Local-approval rows are undone by direct table updates instead of an operation. Their
        // report processes are grouped by approval bill: the template ids, template names and
        // process ids of each bill are collected.
        if (containLocalApprove) {
            String fields = "id, template.name as tempName, template.id as tempId, model, approvebill, period, version, datatype, entity.number";
            DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields, new QFilter[]{new QFilter("id", QCP.in, relateApproveBills)});
            Map<Long, List<Long>> tempIds = new HashMap<>(16);
            List<Long> approveBillIds = new ArrayList<>(16);
            Map<Long, List<String>> tempNameMap = new HashMap<>(16);
            Map<Long, List<Long>> approveProcessMap = new HashMap<>(16);
            processes.forEach(e -> {
                long id = e.getLong("id");
                long approveBill = e.getLong("approvebill");
                tempIds.computeIfAbsent(approveBill, k -> new ArrayList<>(16)).add(e.getLong("tempId"));
                approveBillIds.add(approveBill);
                List<String> tempNames = tempNameMap.computeIfAbsent(approveBill, k -> new ArrayList<>(16));
                tempNames.add(e.getString("tempName"));
                List<Long> ref_processIds = approveProcessMap.computeIfAbsent(approveBill, k -> new ArrayList<>(16));
                ref_processIds.add(id);
            });

            Set<String> success_tmp = new HashSet<>(16);
            Set<Long> toUpdateProcessIds = new HashSet<>(16);
            Set<Long> toUpdateApproveIds = new HashSet<>(16);
            Set<Long> hasCheckedBills = new HashSet<>(16);
            // Each bill is checked once even though approveBillIds holds one entry per process. A
            // bill fails if CommitCheck reports that the upper organisation has blocked it, or if
            // ApproveUtils returns an upper-organisation bill number; failures are keyed by the
            // joined template names.
            for (Long approveBillId : approveBillIds) {
                if (hasCheckedBills.contains(approveBillId)) {
                    continue;
                }

                List<String> tempNames = tempNameMap.getOrDefault(approveBillId, new ArrayList<>(16));
                //校验上级组织是否有审核中的单据
                boolean canOperation = new CommitCheck().checkCurrentSchemeOrTaskEntityReportCanOperation(approveBillId, null, false);
                if (!canOperation) {
                    errMessages.put(String.join("、", tempNames),
                            ResManager.loadKDString("上级组织已提交，无法撤销或反审核。", "CommitCheck_6", "epm-eb-business"));
                    continue;
                }

                String billNo = ApproveUtils.getInstance().isParentEntityInApprove(approveBillId);
                if (billNo != null) {
                    errMessages.put(String.join("、", tempNames),
                            ResManager.loadResFormat("上级组织已提交单据“%1”，无法撤销或反审核。", "CommitCheck_11",
                                    "epm-eb-formplugin", billNo));
                } else {
                    success_tmp.addAll(tempNames);
                    toUpdateProcessIds.addAll(approveProcessMap.getOrDefault(approveBillId, new ArrayList<>(16)));
                    toUpdateApproveIds.add(approveBillId);
                }
                hasCheckedBills.add(approveBillId);
            }

            // Reports are reset only when at least one bill passed; the id set is first widened to
            // all processes related to those processes across entities.
            if (toUpdateProcessIds.size() != 0) {
                //需要更新的报表
                Set<Long> process_all = ApproveUtils.getInstance().getProcessRefReportProcessInfoWithAllEntity(toUpdateProcessIds);
                if (process_all.size() != 0) {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    // Processes never modified get status '0' and modified ones get '7'; both lose
                    // submit date, submitter, submit entity and approval bill link. A null
                    // fmodifier matches only the first statement, because "fmodifier != 0" is not
                    // true for NULL in SQL.
                    sqlBuilder.append("update t_eb_reportprocess set fstatus = '0', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
                    sqlBuilder.appendIn("fid", process_all.toArray());
                    sqlBuilder.append(" and (fmodifier = 0 or fmodifier is null)");
                    DB.execute(DBRoute.of("epm"), sqlBuilder);

                    sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("update t_eb_reportprocess set fstatus = '7', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
                    sqlBuilder.appendIn("fid", process_all.toArray());
                    sqlBuilder.append(" and fmodifier != 0");
                    DB.execute(DBRoute.of("epm"), sqlBuilder);


                    //兼容如果报表模板本身是只读状态，不能改变报表状态
                    updateProcessStatusByRptReadOnlyTemplate(process_all);
                }

                //删除审批意见
                ApproveUtils.getInstance().deleteRefApproveDesc(toUpdateProcessIds);
                //解锁被占用的维度（先解锁）
                ApproveBillServiceHelper.unLockDimMemForLocalApprove(toUpdateApproveIds);
                //删除审核单关联信息
                for (Long toUpdateApproveId : toUpdateApproveIds) {
                    // Called once per bill so that each bill loses only the entries of its own
                    // templates and is deleted only if no other template remains.
                    deleteTemplateInApproveBill(Lists.newArrayList(toUpdateApproveId), tempIds.getOrDefault(toUpdateApproveId, new ArrayList<>(16)));
                }
                //手动清除缓存
                UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
                //显示成功数据
                successInfo.addAll(success_tmp);
            }
        }

        // The successes are grouped under the "cancelled" label, and CentralAppBillService shows
        // them together with every collected error in one result view.
        if (successInfo.size() != 0) {
            successInfos.put(ResManager.loadKDString("已撤销",
                    "ApproveOptimization_9", "epm-eb-formplugin"), successInfo);
        }

        //输出结果
        String opName = ResManager.loadKDString("撤销", "ApproveOptimization_10", "epm-eb-formplugin");
        CentralAppBillService.getInstance().showOperationResult(opName, successInfos, errMessages, view, pluginName);
    }


    /**
     * Removes the entries of the given templates from the given approval bills, and deletes a bill
     * header only when it has no entry for another template. For bill 1 holding templates 10 and
     * 11: tempIds [10] deletes entry 10 and keeps the bill; [10, 11] deletes both entries and the
     * bill. An empty tempIds list changes nothing.
     */
    public void deleteTemplateInApproveBill(List<Long> approveBillIds, List<Long> tempIds) {
        if (tempIds == null || tempIds.size() == 0) {
            return;
        }

        Map<Long, Boolean> existTemp = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, ftempid from t_eb_approvebillentry where ");
        sqlBuilder.appendIn("fid", approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryApproveEntry", DBRoute.of("epm"), sqlBuilder)) {
            // Marks every bill that still has an entry whose template is outside tempIds; those
            // bills must survive the header delete below.
            while (ds.hasNext()) {
                Row row = ds.next();
                Long tempId = row.getLong("ftempid");
                if (tempIds.contains(tempId)) {
                    continue;
                }

                existTemp.put(row.getLong("fid"), true);
            }
        }

        // 删除已撤销模板的分录，单据下已无其他模板时删除单据
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approvebillentry where ");
        sqlBuilder.appendIn("fid", approveBillIds.toArray());
        sqlBuilder.append(" and ").appendIn("ftempid", tempIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        // Bills with no surviving entry, including bills that had no entries at all, are deleted;
        // afterwards the cached eb_approvebill entities are cleared.
        List<Long> toRemoveApproveBills = new ArrayList<>(approveBillIds);
        toRemoveApproveBills.removeAll(existTemp.keySet());
        if (toRemoveApproveBills.size() != 0) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_eb_approvebill where ");
            sqlBuilder.appendIn("fid", toRemoveApproveBills.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }

        //手动清除缓存
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_approvebill");
    }

    /**
     * 批量审批
     *
     * @param view
     * @param entryKey
     * @param pluginName
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId) {
        // Grid-based approval: both isApproveList and isApprove are false.
        batchApprove(view, entryKey, pluginName, modelId, false);
    }

    /**
     * 批量审批
     *
     * @param view
     * @param entryKey
     * @param pluginName
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId, boolean isApprove) {
        // Fixes isApproveList to false; isApprove true means the rows come from approval bills
        // instead of a report grid.
        batchApprove(view, entryKey, pluginName, modelId, false, isApprove);
    }

    /**
     * 批量审批
     *
     * @param view
     * @param entryKey
     * @param pluginName
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId, boolean isApproveList, boolean isApprove) {
        // Turns three kinds of pages into one shape: selectRows indexes either approveBillIds with
        // approveInfos (bill pages) or the entry grid (report pages). checkAuditAndShowApprovePage
        // reads the rows through getRowDynamicInfo using the same flag.
        int[] selectRows;
        List<Long> approveBillIds = new ArrayList<>(16);
        Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
        if (isApprove) {
            // The aliases make a bill row look like a report row: billno is read as reportname and
            // billstatus as status by the checks that follow.
            String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
            if (isApproveList) {
                List<String> billNumbers = new ArrayList<>(16);
                BillList billList = view.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                selectedRows.forEach(e -> {
                    approveBillIds.add(ConvertUtils.toLong(e.getPrimaryKeyValue()));
                    billNumbers.add(e.getNumber());
                });
                DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[]{new QFilter("id", QCP.in, approveBillIds)});

                bills.forEach(e -> {
                    DynamicObject object = approveInfos.put(e.getLong("id"), e);
                });

                // For the bill list, selectRows is simply 0..n-1 over approveBillIds; the call
                // stops at the first selected bill that no longer exists.
                selectRows = new int[approveBillIds.size()];
                for (int i = 0; i < approveBillIds.size(); i++) {
                    if (approveInfos.get(approveBillIds.get(i)) == null) {
                        view.showTipNotification(ResManager.loadKDString("单据%s已不存在，请刷新后重试。",
                                "ApproveOptimization_38", "epm-eb-formplugin", billNumbers.get(i)));
                        return;
                    }
                    selectRows[i] = i;
                }
            } else {
                // On a single bill page the bill comes from the page's primary key; selectRows is
                // one zero-filled slot, which indexes the one id added below.
                Object pkId = ConvertUtils.toLong(((BillShowParameter) view.getFormShowParameter()).getPkId());
                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", QCP.equals, pkId)});
                if (bill == null) {
                    view.showTipNotification(ResManager.loadKDString("单据已不存在，请检查",
                            "ApproveOptimization_11", "epm-eb-formplugin"));
                    return;
                }
                //由于不是从列表页进入页面，没有选中行，此处做默认处理
                selectRows = new int[1];

                approveInfos.put(bill.getLong("id"), bill);
                approveBillIds.add(bill.getLong("id"));
            }
        } else {
            EntryGrid control = (EntryGrid) view.getControl(entryKey);
            selectRows = control.getSelectRows();
        }

        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择审核数据。",
                    "ApproveOptimization_12", "epm-eb-formplugin"));
            return;
        }

        // Passes a new, empty process id list; checkAuditAndShowApprovePage fills it from grid
        // rows for the reject-on-report and upper-organisation checks.
        checkAuditAndShowApprovePage(view, selectRows, approveBillIds, new ArrayList<>(16), approveInfos, entryKey, pluginName, modelId, isApproveList, isApprove);
    }

    /**
     * 单据审核权限处理
     *
     * @param view
     * @param selectRows     选中行数据
     * @param approveBillIds 审核单id
     * @param entryKey
     * @param pluginName
     */
    public void checkAuditAndShowApprovePage(IFormView view, int[] selectRows, List<Long> approveBillIds, List<Long> processIds,
                                             Map<Long, DynamicObject> approveInfos, String entryKey, String pluginName, long modelId, boolean isApproveList, boolean isApprove) {
        // Sorts the rows into local, workflow and central-approval cases. All errors are collected
        // into one joined tip, then either the approve confirm form or, for central bills, the
        // approve tip form is opened. A reject-on-report case can finish the whole audit early.
        Map<Long, Set<Long>> entityPermIds = new HashMap<>(16);
        Set<String> statusNotMatch = new HashSet<>(16);
        Set<String> cannotApproveBills = new HashSet<>(16);
        Set<Long> relateApproveBills = new HashSet<>(16);
        Set<String> notMatchingWorkFlows = new HashSet<>(16);
        Set<String> notEntityPermBills = new HashSet<>(16);
        Set<Long> centralApproveBills = new HashSet<>(16);
        Set<Long> checkApproveBills = new HashSet<>(16);
        boolean containLocalApprove = false;
        boolean containWorkFlowApprove = false;
        List<DynamicObject> rows = new ArrayList<>(16);
        List<Long> approveIds = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            // With isApprove the selected index is also the position of the bill id; otherwise the
            // bill id comes from the grid row's "approvebill.id".
            DynamicObject entryRowEntity = getRowDynamicInfo(view, selectRow, approveBillIds, approveInfos, entryKey, isApprove);
            long approveBill = isApprove ? approveBillIds.get(selectRow) : entryRowEntity.getLong("approvebill.id");
            approveIds.add(approveBill);
            rows.add(entryRowEntity);
        }

        Map<Long, String> auditTypeMap = new HashMap<>(16);
        ApproveUtils.getInstance().queryRelBillInfo(approveIds, auditTypeMap);

        //审批记录缓存
        Map<String, List<IApprovalRecordGroup>> records = new HashMap<>(16);
        Map<String, String> approveMap = new HashMap<>(16);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject dynamicObject = rows.get(i);
            String reportName = dynamicObject.getString("reportname");
            String status = dynamicObject.getString("status");
            // Rows pass only when status equals UNDERWAY's name or the literal "B"; on bill pages
            // this compares the billstatus alias.
            if (!BgTaskStateEnum.UNDERWAY.getName().equals(status) && !"B".equals(status)) {
                statusNotMatch.add(reportName);
                continue;
            }

            long approveBill = approveIds.get(i);
            // The first approval kind met wins: once a local row was seen, later workflow rows are
            // skipped and only raise containWorkFlowApprove, and the reverse also holds. For rows
            // [local, workflow] the first is kept, the second is skipped, and the mix error
            // appears below.
            if (ApproveUtils.getInstance().notInWorkFlow(approveBill, auditTypeMap.get(approveBill), records)) {
                containLocalApprove = true;
                if (containWorkFlowApprove) {
                    continue;
                }
                if (isApprove) {
                    // On bill pages an rptprocesstype of "1", the value openExportPageFromList
                    // treats as a task-list bill, is reported as not matching a workflow.
                    if ("1".equals(dynamicObject.getString("rptprocesstype"))) {
                        notMatchingWorkFlows.add(reportName);
                    } else {
                        // A null permission set means the helper returned none to filter with, and
                        // the bill passes; otherwise the bill's eborgid must be in the readable
                        // set.
                        Set<Long> entityIds = getEntityPermIdInApproveList(entityPermIds, dynamicObject);
                        if (entityIds == null || entityIds.contains(dynamicObject.getLong("eborgid"))) {
                            // For a local bill from a bill page, all of its report process ids are
                            // added, so relateApproveBills again carries process ids for local
                            // approvals.
                            relateApproveBills.addAll(ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singleton(approveBill)));
                        } else {
                            notEntityPermBills.add(reportName);
                        }
                    }
                } else {
                    relateApproveBills.add(dynamicObject.getLong("process.id"));
                }
            } else {
                containWorkFlowApprove = true;
                if (containLocalApprove) {
                    continue;
                }
                // A workflow bill can be approved only if the current user holds a task on it. On
                // report grids, a bill with no such task that is at its current wait node is
                // treated as a central approval and recorded in approveMap as process id to bill
                // id.
                Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(approveBill), UserUtils.getUserId());
                if (taskId == null || taskId == 0) {
                    if (!isApprove && ApproveUtils.getInstance().isCurWaitNode(approveBill)) {
                        centralApproveBills.add(approveBill);
                        long processId = dynamicObject.getLong("process.id");
                        approveMap.put(String.valueOf(processId), String.valueOf(approveBill));
                        processIds.add(processId);
                    } else {
                        cannotApproveBills.add(reportName);
                    }
                } else {
                    relateApproveBills.add(approveBill);
                    if (!isApprove) {
                        processIds.add(dynamicObject.getLong("process.id"));
                    }
                }
            }

            checkApproveBills.add(approveBill);
        }

        // When RejectOnReportService takes over the audit for these bills and processes, success
        // is shown and none of the checks below run.
        if (RejectOnReportService.getInstance().handleRejectOnReportForAudit(new HashSet<>(approveIds), new HashSet<>(processIds))) {
            view.showSuccessNotification(ResManager.loadKDString("审核成功", "ApproveBillListPlugin_27",
                    "epm-eb-formplugin"));
            return;
        }

        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        // processIds is filled only on grid paths, so on bill pages the maps stay empty and the
        // upper-organisation check below skips every bill; the bill list skips it explicitly.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, submituser, entity, approvebill", new QFilter[]{new QFilter("id", QCP.in, processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            processEntityMap.put(processId, process.getLong("entity"));
            processBillMap.put(process.getLong("approvebill"), processId);
        }

        boolean existApproveBill = false;
        List<String> unValidates = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", QCP.in, checkApproveBills);
        qFilter.and("billstatus", QCP.in, Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id, billno, eborgid", new QFilter[]{qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;

            if (isApproveList) {
                continue;
            }

            long id = approveBill.getLong("id");
            Long processId = processBillMap.get(id);
            if (processId == null || processId == 0) {
                continue;
            }

            Long entity = processEntityMap.get(processId);
            if (entity == null || entity == 0) {
                continue;
            }

            long orgId = approveBill.getLong("eborgid");
            String billNo = approveBill.getString("billno");
            if (orgId == entity) {
                continue;
            }

            if (!unValidates.contains(billNo)) {
                unValidates.add(billNo);
            }
        }

        List<String> errMessages = new ArrayList<>(16);

        String statusErrMessage = String.join("、", statusNotMatch);
        // The error texts name rows as reports on grid pages and as bills on bill pages.
        String type = ResManager.loadKDString("报表", "ApproveOptimization_13", "epm-eb-formplugin");
        if (isApprove) {
            type = ResManager.loadKDString("单据", "ApproveOptimization_14", "epm-eb-formplugin");
        }

        if (StringUtils.isNotEmpty(statusErrMessage)) {
            errMessages.add(ResManager.loadResFormat("%1 %2不是已提交状态，不允许审核",
                    "ApproveOptimization_15", "epm-eb-formplugin", type, statusErrMessage));
        }

        String approveErrMessage = String.join("、", cannotApproveBills);
        if (StringUtils.isNotEmpty(approveErrMessage)) {
            errMessages.add(ResManager.loadResFormat("不能审核非本人处理的%1：%2",
                    "ApproveOptimization_16", "epm-eb-formplugin", type, approveErrMessage));
        }

        String errMessage1 = String.join("、", notMatchingWorkFlows);
        if (StringUtils.isNotEmpty(errMessage1)) {
            errMessages.add(ResManager.loadKDString("单据%s未能匹配对应的工作流",
                    "ApproveOptimization_17", "epm-eb-formplugin", errMessage1));
        }

        String errMessage2 = String.join("、", notEntityPermBills);
        if (StringUtils.isNotEmpty(errMessage2)) {
            errMessages.add(ResManager.loadKDString("不能审核无对应编制组织权限的单据%s",
                    "ApproveOptimization_18", "epm-eb-formplugin", errMessage2));
        }

        // These rules reject mixed batches: local with workflow, workflow with central, and more
        // than one central bill. For example, two central bills with no workflow bill hit only the
        // third rule.
        if (containLocalApprove && containWorkFlowApprove) {
            errMessages.add(ResManager.loadKDString("不能同时审核工作流单据和本地审核单据",
                    "ApproveOptimization_19", "epm-eb-formplugin"));
        }

        if (centralApproveBills.size() > 0 && relateApproveBills.size() != 0) {
            errMessages.add(ResManager.loadKDString("不能同时审核工作流单据和归口审核单据",
                    "ApproveOptimization_20", "epm-eb-formplugin"));
        }

        if (centralApproveBills.size() > 1 && relateApproveBills.size() == 0) {
            errMessages.add(ResManager.loadKDString("不能同时审核多个归口审核主单据",
                    "ApproveOptimization_21", "epm-eb-formplugin"));
        }

        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)) {
            errMessages.add(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s", "ApproveOptimization_22", "epm-eb-formplugin", validateMessage));
        }

        String errMessage = String.join(";", errMessages);
        if (StringUtils.isNotEmpty(errMessage)) {
            view.showTipNotification(errMessage);
            return;
        }

        // Central bills bypass the existence check, because they are confirmed through the tip
        // form instead.
        if (!existApproveBill && centralApproveBills.size() == 0 && (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{new QFilter("id", QCP.in, relateApproveBills)}))) {
            view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                    "ApproveOptimization_8", "epm-eb-formplugin"));
            return;
        }

        // Central bills go to the tip form with the process-to-bill map; all other cases go to the
        // confirm form with the related ids.
        if (centralApproveBills.size() == 0) {
            showApproveConfirmPage(view, relateApproveBills, pluginName, modelId, containLocalApprove);
        } else {
            showApproveTipPage(view, approveMap, pluginName, modelId);
        }
    }

    /**
     * Serialises the map of process id to bill id, both as strings, for eb_approvetip, and tags
     * the close callback with APPROVE_CLOSE_KEY_TIP.
     */
    private void showApproveTipPage(IFormView view, Map<String, String> bills, String pluginName, long modelId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvetip");
        //弹窗展示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);
        customMap.put("bills", SerializationUtils.toJsonString(bills));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, APPROVE_CLOSE_KEY_TIP));
        view.showForm(formShowParameter);
    }

    /**
     * 显示审核确认页
     *
     * @param view
     */
    public void showApproveConfirmPage(IFormView view, Collection<Long> relateApproveBills, String pluginName, long modelId, boolean isLocalApprove) {
        // Configures the shared eb_approveopconfirm form for approval. REJECT_CLOSE_KEY is always
        // hidden; local approvals also hide the workflow reject and reject-on-report controls, and
        // workflow approvals hide the local reject control.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        //弹窗展示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);

        List<String> invisibleObjects = new ArrayList<>(16);
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);
        List<String> approveObjects = new ArrayList<>(16);
        List<String> opinionObjects = new ArrayList<>(16);
        List<String> reportObjects = new ArrayList<>(16);
        List<String> localObjects = new ArrayList<>(16);

        invisibleObjects.add(REJECT_CLOSE_KEY);
        if (isLocalApprove) {
            invisibleObjects.add("reject");
            invisibleObjects.add("rejectonreport");
            localObjects.add("auditpasspanel");
            localObjects.add("rejectnode");
            localObjects.add("mustreject");
            localObjects.add("status");
            localObjects.add("tip");
        } else {
            invisibleObjects.add("localreject");
            opinionObjects.add("auditpasspanel");
            opinionObjects.add("status");
            opinionObjects.add("tip");
            reportObjects.add("auditpasspanel");
            reportObjects.add("mustreject");
        }

        // Built per decision index from ApproveDecisionEnum, these lists are sent as JSON under
        // alterRelateInvisible for the form to apply when the user changes the decision; the
        // approve decision always lists the reject panel and reject node.
        approveObjects.add("rejectpanel");
        approveObjects.add("rejectnode");

        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_TASK.getIndex(), opinionObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.APPROVE.getIndex(), approveObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_LOCAL.getIndex(), localObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);

        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(relateApproveBills));
        customMap.put("containLocalApprove", String.valueOf(isLocalApprove));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, APPROVE_CLOSE_KEY));
        view.showForm(formShowParameter);
    }

    /**
     * 审批是否确认
     *
     * @param retData
     */
    public boolean isApproveConfirm(Object retData) {
        // Expects the returned data to be a map; only a "result" value of exactly "success" counts
        // as confirmed, and null returns false.
        if (retData == null) {
            return false;
        }

        Map<String, Object> returnData = (Map<String, Object>) retData;
        String result = (String) returnData.get("result");
        return "success".equals(result);
    }

    /**
     * 当前审批列表可看查看权限组织ID
     *
     * @param entityPermIds  权限组织ID
     * @param dynamicObject  列表行数据
     * @return
     */
    public Set<Long> getEntityPermIdInApproveList(Map<Long, Set<Long>> entityPermIds, DynamicObject dynamicObject) {
        // Caches readable entity ids per business model in the caller's map. When the permission
        // helper returns null, a singleton {-1} is stored as a marker and null is returned, and
        // later rows of that model return null at once without another lookup. A real permission
        // set equal to {-1} is read the same way. A null row yields an empty set.
        if (dynamicObject == null) {
            return new HashSet<>(16);
        }

        long bizModelId = dynamicObject.getLong("bizmodelid");
        Long orgViewId = dynamicObject.getLong("orgviewid.id");
        Set<Long> hasPerms = entityPermIds.get(bizModelId);
        if (hasPerms == null) {
            hasPerms = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("modelid"), bizModelId, orgViewId, DimMembPermType.READ, true);
            if (hasPerms == null) {
                entityPermIds.put(bizModelId, Collections.singleton(-1L));
                return null;
            }

            entityPermIds.put(bizModelId, hasPerms);
        } else if (hasPerms.size() == 1 && hasPerms.contains(-1L)) {
            return null;
        }
        return hasPerms;
    }

    /**
     * Bill pages treat selectRow as an index into approveBillIds and read the cached bill row;
     * report pages read the grid row directly.
     */
    private DynamicObject getRowDynamicInfo(IFormView view, int selectRow, List<Long> approveBillIds, Map<Long, DynamicObject> approveInfos, String entryKey, boolean isApprove) {
        if (isApprove) {
            return approveInfos.get(approveBillIds.get(selectRow));
        } else {
            return view.getModel().getEntryRowEntity(entryKey, selectRow);
        }
    }

    /**
     * 打开下载页签
     * @param view
     * @param modelId
     */
    public void openDownloadPage(IFormView view, Long modelId) {
        // Opens the export file list modally at 1000 by 600, both as custom params and as list
        // filters limited to the given model and the current user, with multi-select on and lookup
        // off.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1000");
        css.setHeight("600");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        Long userId = UserUtils.getUserId();
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("creater", userId);
        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", QCP.equals, modelId));
        filters.add(new QFilter("creater", QCP.equals, userId));
        showParameter.getListFilterParameter().setQFilters(filters);
        view.showForm(showParameter);
    }

    /**
     * 批量反审核
     * @param view
     * @param pluginName
     */
    public void batchUnAudit(IFormView view, String pluginName, Long schemeAssignId) {
        // Only COMPLETED rows whose upper organisation still allows the operation for this scheme
        // assignment can be unaudited. Workflow rows the current user still holds a task on are
        // reported as still in flow. The same superior-organisation and existence checks as the
        // cancel path follow, and then a confirm box is shown.
        EntryGrid control = (EntryGrid) view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择反审核数据",
                    "ApproveOptimization_23", "epm-eb-formplugin"));
            return;
        }

        List<String> statusNotMatch = new ArrayList<>(16);
        List<String> cannotUnApproveBills = new ArrayList<>(16);
        List<Long> relateApproveBills = new ArrayList<>(16);
        boolean containLocalApprove = false;
        boolean containWorkFlowApprove = false;
        List<DynamicObject> rows = new ArrayList<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        Set<Long> checkApproveBills = new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long approveBill = entryRowEntity.getLong("approvebill.id");
            approveBillIds.add(approveBill);
            rows.add(entryRowEntity);
        }

        Map<Long, String> auditTypeMap = new HashMap<>(16);
        ApproveUtils.getInstance().queryRelBillInfo(approveBillIds, auditTypeMap);

        //审批记录缓存
        Map<String, List<IApprovalRecordGroup>> records = new HashMap<>(16);
        List<Long> currentSchemeCannotUnAduit = new ArrayList<>(16);
        for (DynamicObject entryRowEntity : rows) {
            String reportName = entryRowEntity.getString("reportname");
            String status = entryRowEntity.getString("status");
            if (!BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                if (!statusNotMatch.contains(reportName)) {
                    statusNotMatch.add(reportName);
                }
                continue;
            }

            long approveBill = entryRowEntity.getLong("approvebill.id");
            long processId = entryRowEntity.getLong("process.id");
            long orgId = entryRowEntity.getLong("process.entity.id");
            processIds.add(processId);
            //校验上级组织主单据是否具有操作权限
            boolean canOperation = new CommitCheck().checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(schemeAssignId, null, false, orgId);
            if (!canOperation) {
                currentSchemeCannotUnAduit.add(approveBill);
                continue;
            }
            // As in the approve path, the first approval kind met wins and rows of the other kind
            // only raise their flag, producing the mix error below.
            if (ApproveUtils.getInstance().notInWorkFlow(approveBill, auditTypeMap.get(approveBill), records)) {
                containLocalApprove = true;
                if (containWorkFlowApprove) {
                    continue;
                }
                relateApproveBills.add(entryRowEntity.getLong("process.id"));
            } else {
                containWorkFlowApprove = true;
                if (containLocalApprove) {
                    continue;
                }
                // A pending task for the current user means the bill is still moving through the
                // workflow, so it cannot be unaudited; without one, the bill id is kept.
                Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(approveBill), UserUtils.getUserId());
                if (taskId != null && taskId != 0) {
                    if (!cannotUnApproveBills.contains(reportName)) {
                        cannotUnApproveBills.add(reportName);
                    }
                } else {
                    relateApproveBills.add(approveBill);
                }
            }

            checkApproveBills.add(approveBill);
        }
        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, entity, approvebill", new QFilter[]{new QFilter("id", QCP.in, processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            processEntityMap.put(processId, process.getLong("entity"));
            processBillMap.put(process.getLong("approvebill"), processId);
        }

        boolean existApproveBill = false;
        List<String> unValidates = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", QCP.in, checkApproveBills);
        qFilter.and("billstatus", QCP.in, Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id, billno, eborgid", new QFilter[]{qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;
            long id = approveBill.getLong("id");
            Long processId = processBillMap.get(id);
            if (processId == null || processId == 0) {
                continue;
            }

            Long entity = processEntityMap.get(processId);
            if (entity == null || entity == 0) {
                continue;
            }

            long orgId = approveBill.getLong("eborgid");
            String billNo = approveBill.getString("billno");
            if (orgId == entity) {
                continue;
            }

            if (!unValidates.contains(billNo)) {
                unValidates.add(billNo);
            }
        }

        List<String> errMessages = new ArrayList<>(16);

        String statusErrMessage = String.join("、", statusNotMatch);
        if (StringUtils.isNotEmpty(statusErrMessage)) {
            errMessages.add(ResManager.loadKDString("报表%s不是已审核状态，不允许反审核", "ApproveOptimization_24", "epm-eb-formplugin", statusErrMessage));
        }

        String approveErrMessage = String.join("、", cannotUnApproveBills);
        if (StringUtils.isNotEmpty(approveErrMessage)) {
            errMessages.add(ResManager.loadKDString("报表%s还在流转中，不能反审核", "ApproveOptimization_25", "epm-eb-formplugin", approveErrMessage));
        }

        if (containLocalApprove && containWorkFlowApprove) {
            errMessages.add(ResManager.loadKDString("不能同时反审核工作流单据和本地审核单据", "ApproveOptimization_26", "epm-eb-formplugin"));
        }

        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)) {
            errMessages.add(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s", "ApproveOptimization_7", "epm-eb-formplugin", validateMessage));
        }

        if (CollectionUtils.isNotEmpty(currentSchemeCannotUnAduit)) {
            errMessages.add(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveOptimization_41", "epm-eb-formplugin"));
        }
        String errMessage = String.join(";", errMessages);
        if (StringUtils.isNotEmpty(errMessage)) {
            view.showTipNotification(errMessage);
            return;
        }

        // Same rule as the cancel path: no live bill and no existing local report process means
        // the linked bills are gone.
        if (!existApproveBill && (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{new QFilter("id", QCP.in, relateApproveBills)}))) {
            view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                    "ApproveOptimization_8", "epm-eb-formplugin"));
            return;
        }

        showUnApproveConfirmPage(view, relateApproveBills, pluginName, containLocalApprove);
    }

    /**
     * 显示反审核确认页
     *
     * @param view
     * @param pluginName
     */
    public void showUnApproveConfirmPage(IFormView view, List<Long> relateApproveBills, String pluginName, boolean isLocalApprove) {
        // Stores the ids and the flag in the page cache because a confirm box only returns the
        // button pressed; batchUnAuditBills reads toUnAuditBills back. The flag is stored as
        // "true" or as null.
        view.getPageCache().put("isLocalApprove", isLocalApprove ? "true" : null);
        view.getPageCache().put("toUnAuditBills", SerializationUtils.toJsonString(relateApproveBills));
        view.showConfirm(ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？",
                "ReportPreparationListPlugin_58", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(UN_AUDIT_CLOSE_KEY, pluginName));
    }

    /**
     * 批量反审核
     *
     * @param view
     * @param returnData
     */
    public void batchUnAuditBills(IFormView view, Object returnData, String pluginName, String appId, boolean isLocalApprove) {
        // The cached list is read and removed before the Cancel check, so a cancelled box leaves
        // no stale ids behind for a later call.
        String toUnAuditBillsJson = view.getPageCache().get("toUnAuditBills");
        view.getPageCache().remove("toUnAuditBills");
        MessageBoxResult result = (MessageBoxResult) returnData;
        if (MessageBoxResult.Cancel == result) {
            return;
        }

        List<Long> unauditBillIds = (List<Long>) SerializationUtils.fromJsonString(toUnAuditBillsJson, ArrayList.class);
        // Local approvals are undone per report process; of the three lists gathered here, only
        // the process ids are passed on.
        if (isLocalApprove) {
            String fields = "id, template.id as tempId, approvebill";
            DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields, new QFilter[]{new QFilter("id", QCP.in, unauditBillIds)});
            List<Long> processIds = new ArrayList<>(16);
            List<Long> tempIds = new ArrayList<>(16);
            List<Long> approveBillIds = new ArrayList<>(16);
            processes.forEach(e -> {
                processIds.add(e.getLong("id"));
                tempIds.add(e.getLong("tempId"));
                approveBillIds.add(e.getLong("approvebill"));
            });
            ApproveBillServiceHelper.unauditReportsForLocal(new HashSet<>(processIds));
        } else {
            // For workflow bills, the report ids come from the grid's current selection, so they
            // must still match the rows chosen before the confirm box.
            Set<Long> reportIds = new HashSet<>(16);
            EntryGrid control = (EntryGrid) view.getControl("billlist_entity");
            int[] selectRows = control.getSelectRows();
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
                Long reportId = entryRowEntity.getLong("process.id");
                reportIds.add(reportId);
            }
            ApproveBillServiceHelper.unauditReportsForWF(new HashSet<>(unauditBillIds), reportIds);
        }
        view.showSuccessNotification(ResManager.loadKDString("反审核成功", "ApproveOptimization_30", "epm-eb-formplugin"));
    }

    /**
     * Runs after the status updates in batchCancelBills and sets status '0' for processes whose
     * template has rptreadonly set and isreadonly not set; processes with isreadonly are left as
     * they are.
     */
    private void updateProcessStatusByRptReadOnlyTemplate(Set<Long> processIds) {
        if (CollectionUtils.isEmpty(processIds)) {
            return;
        }

        QFilter qFilter = new QFilter("id", QCP.in, processIds);
        DynamicObjectCollection reportProcessList = QueryServiceHelper.query("eb_reportprocess", "id,template.isreadonly,template.rptreadonly", new QFilter[]{qFilter});
        Set<Long> filterReportProcessSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(reportProcessList)) {
            for (DynamicObject reportProcess : reportProcessList) {
                if (reportProcess.getBoolean("template.isreadonly")) {
                    continue;
                }

                if (reportProcess.getBoolean("template.rptreadonly")) {
                    filterReportProcessSet.add(reportProcess.getLong("id"));
                }
            }

            if (CollectionUtils.isNotEmpty(filterReportProcessSet)) {
                SqlBuilder sqlBuilder1 = new SqlBuilder();
                sqlBuilder1.append("update t_eb_reportprocess set fstatus = '0' where ");
                sqlBuilder1.appendIn("fid", filterReportProcessSet.toArray());
                DB.execute(DBRoute.of("epm"), sqlBuilder1);
            }
        }
    }

    /**
     * 打开驳回弹窗
     *
     * @param view
     * @param pluginName
     */
    public void openRejectPage(IFormView view, String pluginName, Long approveBillId, Long modelId, Collection<Long> selectProcessIds) {
        // Opens eb_approveopconfirm as a workflow reject form for one bill, with REJECT_TASK
        // preselected. When the parent is a workflow approval page, the decision, message and next
        // node are copied from it, and the opinion and pass panels are hidden under a 490px
        // height.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        //弹窗展示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        IFormView parentView = view.getParentView();
        boolean fromAuditPage = isFromAuditPage(parentView);
        if (fromAuditPage) {
            IDataModel model = parentView.getModel();
            customMap.put("decision", model.getValue("combo_decision"));
            customMap.put("approveMessage", model.getValue("msg_approval"));
            // Parses "<users>_and_<node>". For "u1、u2、_and_n9" the users part becomes "u1_u2_",
            // its last character is dropped, and rejectNode is "n9#u1_u2". A value with no "_and_"
            // sends no reject node.
            String nodeValue = model.getValue("textfield_nextnodevalue").toString();
            String[] split = nodeValue.split("_and_");
            if (split.length >= 2) {
                String userStr = split[0].trim().replaceAll("、","_");
                String nodeId = split[1];
                if (StringUtils.isNotEmpty(userStr)) {
                    nodeId = nodeId + "#" + userStr.substring(0, userStr.length() - 1);
                }
                customMap.put("rejectNode", nodeId);
            }
            customMap.put("isFromAuditPage", "true");
            customMap.put("selectProcessIds", SerializationUtils.toJsonString(selectProcessIds));
        }

        customMap.put("relateApproveBills", SerializationUtils.toJsonString(Collections.singletonList(approveBillId)));
        customMap.put("defaultAlternative", ApproveDecisionEnum.REJECT_TASK.getIndex());

        List<String> invisibleObjects = new ArrayList<>(16);
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);
        List<String> opinionObjects = new ArrayList<>(16);
        List<String> reportObjects = new ArrayList<>(16);
        invisibleObjects.add("approve");
        invisibleObjects.add("localreject");
        if (fromAuditPage) {
            invisibleObjects.add("opinionpanel");
            invisibleObjects.add("auditpasspanel");
            invisibleObjects.add("flexpanelap");
            invisibleObjects.add("rejectonreport");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("490px");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

            opinionObjects.add("rejectnode");
        }
        opinionObjects.add("status");
        opinionObjects.add("tip");
        // The report-reject decision lists the reject close button and mustreject, and the
        // task-reject decision lists status and tip, plus rejectnode when coming from the audit
        // page.
        reportObjects.add(REJECT_CLOSE_KEY);
        reportObjects.add("mustreject");
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_TASK.getIndex(), opinionObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);

        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
        customMap.put("modelId", modelId);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, REJECT_CLOSE_KEY));
        formShowParameter.setCaption(ResManager.loadKDString("录入驳回信息",
                "ApproveOptimization_31", "epm-eb-formplugin"));
        view.showForm(formShowParameter);
    }

    //是否来自报表审核页面
    private boolean isFromAuditPage(IFormView view) {
        // Only the two workflow approval page form ids count; a null parent view is not an audit
        // page.
        if (view == null) {
            return false;
        }

        String formId = view.getFormShowParameter().getFormId();
        return "wf_approvalpage_bac".equals(formId) || "wf_pcprocesspagetpl_epm".equals(formId);
    }

    /**
     * 点击驳回按钮
     * 是否需要关闭页面
     *
     * @param returnData
     * @return
     */
    public boolean needRejectClose(Object returnData) {
        // The reject form returns plain text; only "rejectAndClosePage" asks the caller to close
        // its page.
        if (returnData == null || StringUtils.isEmpty(returnData.toString())) {
            return false;
        }
        return "rejectAndClosePage".equals(returnData.toString());
    }

    /**
     * 获取审核单id
     *
     * @param view
     * @return
     */
    public Long getApproveId(IFormView view) {
        //先从报表审核页面获取
        Long taskApproveBill = ApproveBillHelper.getAppBillIdFromPage(view);
        // The bill id from the approval page wins; 0 means none was found there, and the main bill
        // of the cached current report process is used instead.
        if (taskApproveBill == 0L) {
            //再从报表填报页面获取
            String process = view.getPageCache().get("current_report_id");
            return ApproveUtils.getInstance().getProcessRefMainApproveBillId(ConvertUtils.toLong(process));
        } else {
            return taskApproveBill;
        }
    }

    /**
     * 局部驳回
     *
     * @param view
     * @param pluginName
     * @param approveBillId
     * @param modelId
     * @param selectProcessIds
     */
    public void openSingleRejectPage(IFormView view, String pluginName, Long approveBillId, Long modelId, Collection<Long> selectProcessIds) {
        // Same form as openRejectPage, but fixed to rejecting part of the reports: REJECT_REPORT
        // is preselected and the alternative panel is hidden, so no other decision can be picked.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        //弹窗展示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        IFormView parentView = view.getParentView();
        boolean fromAuditPage = isFromAuditPage(parentView);
        if (fromAuditPage) {
            customMap.put("selectProcessIds", SerializationUtils.toJsonString(selectProcessIds));
        }

        customMap.put("relateApproveBills", SerializationUtils.toJsonString(Collections.singletonList(approveBillId)));
        customMap.put("defaultAlternative", ApproveDecisionEnum.REJECT_REPORT.getIndex());

        List<String> invisibleObjects = new ArrayList<>(16);
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);
        List<String> reportObjects = new ArrayList<>(16);
        invisibleObjects.add("approve");
        invisibleObjects.add("localreject");
        invisibleObjects.add("auditpasspanel");
        invisibleObjects.add("alternative_panel");
        reportObjects.add(REJECT_CLOSE_KEY);
        reportObjects.add("mustreject");
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);

        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
        customMap.put("modelId", modelId);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, REJECT_CLOSE_KEY));
        formShowParameter.setCaption(ResManager.loadKDString("驳回部分报表",
                "ApproveOptimization_32", "epm-eb-formplugin"));
        view.showForm(formShowParameter);
    }

    /**
     * 校验当前页面选中行类型
     * 判断是否需要通过
     *
     * @return false: 继续执行当前页面逻辑  true：已在此处处理完成
     */
    public boolean checkSelectRowType(IFormView view, boolean isList) {
        // Decides whether a submit is a resubmission of rejected reports; the @return javadoc
        // gives the meaning of true and false. The report process to main bill map comes from the
        // grid on list pages, or from the current report on a fill-in page.
        String formId = view.getFormShowParameter().getFormId();
        if (StringUtils.isEmpty(formId)) {
            return false;
        }

        Map<Long, Long> selectedReportProcessIdSet;
        if (isList) {
            selectedReportProcessIdSet = getSelectedReportProcessIdSet(view);
        } else {
            IPageCache pageCache = view.getPageCache();
            if (pageCache == null) {
                return false;
            }

            Long processId = ConvertUtils.toLong(pageCache.get("current_report_id"));
            if (processId == 0) {
                return false;
            }

            Long approveId = getInstance().getApproveId(view);
            selectedReportProcessIdSet = new HashMap<>(16);
            selectedReportProcessIdSet.put(processId, approveId);
        }

        if (selectedReportProcessIdSet.size() == 0) {
            return false;
        }

        ApproveUtils instance = ApproveUtils.getInstance();
        Set<Long> approveBills = new HashSet<>(selectedReportProcessIdSet.values());
        // True only when every selected process maps to bill 0. For {p1:0, p2:0} it is true; for
        // {p1:0, p2:5} it is false and the bill set becomes {5} once 0 is removed.
        boolean isNotRelateApprove = approveBills.size() == 1 && approveBills.contains(0L);
        approveBills.remove(0L);
        Set<Long> processIds = new HashSet<>(selectedReportProcessIdSet.keySet());
        if (isNotRelateApprove) {
            // For processes with no main bill: reject reports still being handled block the
            // submit; if every process is a reject-on-report, new bills are created and submitted;
            // if none is, the normal page logic continues; a partial mix is refused with the
            // report names.
            Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds, approveBills);
            if (notAllDealProcesses.size() != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("提交失败，当前单据存在如下未处理完成的驳回报表:",
                        "ApproveOptimization_33", "epm-eb-formplugin")).append("\r\n")
                        .append(String.join("\r\n", notAllDealProcesses));
                view.showTipNotification(sb.toString());
                return true;
            }

            Set<Long> rejectOnReports = RejectOnReportService.getInstance().getRejectOnReports(processIds);
            if (rejectOnReports.containsAll(processIds)) {
                RejectOnReportService.getInstance().createAndSubmitBills(processIds);
                view.showSuccessNotification(ResManager.loadKDString("提交成功", "ApproveOptimization_35", "epm-eb-formplugin"));
                return true;
            }

            if (rejectOnReports.isEmpty()) {
                return false;
            }

            Set<String> rejectReportNames = RejectOnReportService.getInstance().getRejectReportNames(rejectOnReports);
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("提交失败，以下报表关联的审批单仍在流程中:",
                    "ApproveOptimization_40", "epm-eb-formplugin")).append("\r\n").append(String.join("\r\n", rejectReportNames));
            view.showTipNotification(sb.toString());
            return true;
        }

        QFilter qFilter = new QFilter("id", QCP.in, processIds);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,status", qFilter.toArray());
        // Any selected process already in UNDERWAY state sends control back to the normal submit
        // logic.
        for (DynamicObject report : reportList) {
            String reportStatus = report.getString("status");
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus)) {
                return false;
            }
        }

        Set<Long> inRejectProcessIds = new HashSet<>(16);
        instance.getInRejectApproveBills(approveBills, inRejectProcessIds);
        // Every selected process must belong to a bill in reject; otherwise the normal submit
        // logic handles the selection.
        if (!inRejectProcessIds.containsAll(processIds)) {
            return false;
        }

        Set<Long> unableToSubmitProcessIds = new HashSet<>(16);
        for (Map.Entry<Long, Long> entry : selectedReportProcessIdSet.entrySet()) {
            Long approveBillId = entry.getValue();
            Long processId = entry.getKey();
            // A process may be resubmitted if it is at the submit node, or if it was rejected on
            // report and the current user is dealing with it; all others are named in the error.
            RejectStatus processRejectStatus = instance.getProcessRejectStatus(processId, approveBillId);
            if (processRejectStatus.isSubmitNode()) {
                continue;
            }

            if (processRejectStatus.isRejectOnReport() && processRejectStatus.isReportCurDeal()) {
                continue;
            }

            unableToSubmitProcessIds.add(processId);
        }

        Set<String> tempNames = instance.getTempNameNumberByProcessIds(unableToSubmitProcessIds, true);
        if (tempNames.size() != 0) {
            view.showTipNotification(ResManager.loadKDString("当前用户不是 %s 报表的处理人，不能处理",
                    "ApproveOptimization_34", "epm-eb-formplugin", String.join("、", tempNames)));
            return true;
        }

        Long modelId = IDUtils.toLong(view.getPageCache().get("modelid"));
        boolean isMatchNewWorkFlow = RejectOnReportService.getInstance().isMatchNewWorkFlow(modelId);
        // Models on the new workflow get a reject bill created with "submit". Others mark the
        // reject finished, widen processIds with the reports of the source bills, set every one of
        // them to UNDERWAY by SQL and clear the process cache.
        if (isMatchNewWorkFlow) {
            RejectOnReportService.getInstance().createRejectBill(approveBills, processIds, "submit");
        } else {
            Set<Long> bills = new HashSet<>(selectedReportProcessIdSet.values());
            RejectOnReportService.getInstance().updateRejectStatus2FinishWithMsg(bills, processIds);
            Map<Long, Set<Long>> billRptMap = RejectOnReportService.getInstance().getSrcBillRptIds(bills, processIds);
            if (billRptMap != null && !billRptMap.isEmpty()) {
                billRptMap.values().stream().forEach(rptIds -> processIds.addAll(rptIds));
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set fstatus = ? ", BgTaskStateEnum.UNDERWAY.getNumber());
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn("fid", processIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);

            UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
        }

        view.showSuccessNotification(ResManager.loadKDString("提交成功", "ApproveOptimization_35", "epm-eb-formplugin"));
        return true;
    }

    /**
     * Collects the non-empty "process.id" values of the selected grid rows and maps each to its
     * main approval bill through ApproveUtils; no selection returns an empty map.
     */
    public Map<Long, Long> getSelectedReportProcessIdSet(IFormView view) {
        Map<Long, Long> result = new HashMap<>(16);
        EntryGrid control = (EntryGrid) view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }

        Set<Long> processIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            if (entryRowEntity == null) {
                continue;
            }

            long reportProcessId = entryRowEntity.getLong("process.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                continue;
            }

            processIds.add(reportProcessId);
        }

        return ApproveUtils.getInstance().getProcessRefMainApproveBillIds(processIds);
    }

    /**
     * 打开批量填写页面
     *
     * @param view
     * @param pluginName
     */
    public void openBatchSetPage(IFormView view, String pluginName, String invisibleKeys, Long modelId, String entryKey) {
        // Requires at least one selected grid row, then opens eb_batchsetopinion modally with the
        // keys to hide and the model id, returning through a "batchSet" close callback.
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryKey);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要批量填写的行。", "ApproveOptimization_36", "epm-eb-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batchsetopinion");
        formShowParameter.setCustomParam("invisible", invisibleKeys);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "batchSet"));
        formShowParameter.setCaption(ResManager.loadKDString("批量填写", "ApproveOptimization_39", "epm-eb-formplugin"));
        view.showForm(formShowParameter);
    }

    /**
     * 工作流相关引用按钮
     *
     * @return
     */
    public String[] getWFRefBtnKeys() {
        // Returns a new array on each call, so callers may change it without side effects.
        return new String[]{"btn_circulation", "btn_circulationrecord", "btn_allowaddsign", "btn_transfer", "btn_coordinate", "btn_coortransfer"};
    }

    public void setWfRefBtnVisible(IFormView view) {
        // Uses the same view both as the one checked and the one whose buttons are set.
        setWfRefBtnVisible(view, view);
    }

    /**
     *
     * @param checkView 被校验视图
     * @param curView   需要设置权限按钮页面
     */
    public void setWfRefBtnVisible(IFormView checkView, IFormView curView) {
        // All workflow buttons are hidden unless the checked view was opened with SCENE
        // "AUDITFLOW" and has a parent with a page cache. Each button then follows a flag in the
        // parent's cache read through Convert.toBool; btn_coortransfer needs both the coordinate
        // and the transfer flags.
        String[] wfRefBtnKeys = getWFRefBtnKeys();
        if (checkView == null) {
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }

        Object scene = checkView.getFormShowParameter().getCustomParam("SCENE");
        if (scene == null || !"AUDITFLOW".equals(scene.toString())) {
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }

        IFormView parentView = checkView.getParentView();
        if (parentView == null) {
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }

        IPageCache pageCache = parentView.getPageCache();
        if (pageCache == null) {
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }

        List<String> visibleKeys = new ArrayList<>(16);
        List<String> invisibleKeys = new ArrayList<>(16);
        for (String wfRefBtnKey : wfRefBtnKeys) {
            if ("btn_coortransfer".equals(wfRefBtnKey)) {
                if (checkCacheExist(getRelateCacheKey("btn_coordinate"), pageCache) && checkCacheExist(getRelateCacheKey("btn_transfer"), pageCache)) {
                    visibleKeys.add(wfRefBtnKey);
                } else {
                    invisibleKeys.add(wfRefBtnKey);
                }
            } else {
                String relateCacheKey = getRelateCacheKey(wfRefBtnKey);
                if (checkCacheExist(relateCacheKey, pageCache)) {
                    visibleKeys.add(wfRefBtnKey);
                } else {
                    invisibleKeys.add(wfRefBtnKey);
                }
            }
        }

        if (visibleKeys.size() != 0) {
            curView.setVisible(true, visibleKeys.toArray(new String[0]));
        }

        if (invisibleKeys.size() != 0) {
            curView.setVisible(false, invisibleKeys.toArray(new String[0]));
        }
    }

    /**
     * Maps a button key to its cache flag name; both circulation buttons share one flag, and keys
     * with no mapping make checkCacheExist return false, so those buttons are hidden.
     */
    private String getRelateCacheKey(String wfRefBtnKey) {
        String relateCacheKey = "";
        if (StringUtils.isEmpty(wfRefBtnKey)) {
            return relateCacheKey;
        }

        switch (wfRefBtnKey) {
            case "btn_circulation":
            case "btn_circulationrecord":
                relateCacheKey = "btncirculation";
                break;
            case "btn_allowaddsign":
                relateCacheKey = "allowaddsign";
                break;
            case "btn_transfer":
                relateCacheKey = "btntransfer";
                break;
            case "btn_coordinate":
                relateCacheKey = "btncoordinate";
                break;
            default:
                break;
        }
        return relateCacheKey;
    }

    private boolean checkCacheExist(String relateCacheKey, IPageCache pageCache) {
        if (pageCache == null || StringUtils.isEmpty(relateCacheKey)) {
            return false;
        }

        String relateCacheValue = pageCache.get(relateCacheKey);
        return Convert.toBool(relateCacheValue, false);
    }

    /**
     * 从本地列表导出
     * 不选中指定报表
     */
    public void openExportPageFromList(IFormView view, CloseCallBack closeCallBack, Long approveBillId, Long modelId) {
        // A null process id list means every report of the bill is preselected for export.
        openExportPageFromList(view, closeCallBack, approveBillId, null, modelId);
    }

    /**
     * 从本地列表导出
     *
     * @param approveBillId 审批单据id
     * @param processIds    导出指定报表列表页报表
     */
    public void openExportPageFromList(IFormView view, CloseCallBack closeCallBack, Long approveBillId, List<Long> processIds, Long modelId) {
        // Opens bgm_addexportreport for the reports of one approval bill. Scope comes from the
        // bill's period, data type, version, organisation view and source. Report processes are
        // found by template and the bill's organisation and ordered by the bill's entry order.
        // Task-list bills also send a map from report process to task process.
        String selectFields = "eborgid, dim_datatype, dim_period, dim_version, orgviewid, source, rptprocesstype, entryentity.taskprocessid, entryentity.tempid";
        DynamicObject approveBill = BusinessDataServiceHelper.loadSingle(approveBillId, "eb_approvebill", selectFields);
        if (approveBill == null) {
            view.showTipNotification(ResManager.loadKDString("当前单据不存在，请刷新后重试。", "ApproveOptimization_37", "epm-eb-formplugin"));
            return;
        }

        // rptprocesstype "1" selects the task-list path; every other value is treated as a report
        // scheme.
        boolean isTaskList = "1".equals(approveBill.getString("rptprocesstype"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_addexportreport");
        formShowParameter.setCaption(ResManager.loadKDString("导出报表选择",
                "ReportPreparationListPlugin_excel_13",
                "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        long yearId = approveBill.getLong("dim_period.id");
        long dataTypeId = approveBill.getLong("dim_datatype.id");
        long versionId = approveBill.getLong("dim_version.id");
        long schemeId = approveBill.getLong("source_id");
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("sourceType", isTaskList ? "eb_tasklist" : "eb_rptscheme");
        formShowParameter.setCustomParam("pageType", "export");
        formShowParameter.setCustomParam("period", yearId);
        formShowParameter.setCustomParam("dataType", dataTypeId);
        formShowParameter.setCustomParam("version", versionId);
        formShowParameter.setCustomParam("orgViewId", approveBill.getLong("orgviewid.id"));
        // REPORT is the default process type; the task-list branch replaces it with TASK and may
        // set processId to the first task process.
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        formShowParameter.setCustomParam("processId", 0L);
        formShowParameter.setCustomParam("reportProcessId", 0L);

        DynamicObjectCollection entryEntity = approveBill.getDynamicObjectCollection("entryentity");
        List<TemplateEntityDto> templateEntityDtos = new ArrayList<>(16);
        List<Long> templates = new ArrayList<>(16);
        Long _entity = approveBill.getLong("eborgid.id");
        entryEntity.forEach(e -> {
            long templateId = e.getLong("tempid.id");
            templates.add(templateId);
            templateEntityDtos.add(new TemplateEntityDto(templateId, _entity));
        });

        List<BaseRptProcessRequest> queryRptProcessRequests = new ArrayList<>(16);
        queryRptProcessRequests.add(new BaseRptProcessRequest(modelId, approveBill.getLong("orgviewid.id"), yearId, dataTypeId, versionId, templateEntityDtos));
        ReportProcessAggService instance = ReportProcessAggService.getInstance();
        List<ReportProcess> reportProcessList = instance.getReportProcessList(queryRptProcessRequests);
        if (isTaskList) {
            Map<Long, Long> taskProcessIdMap = new LinkedHashMap<>(16);
            // Each task process is matched to its report process through a key built from model,
            // template, entity, period, data type and version; task processes with no match are
            // left out.
            Map<ReportProcess, ReportProcess> reportProcessMap = instance.convertReportProcessListToCombinationMap(reportProcessList);
            QFilter qFilter = new QFilter("org", QCP.equals, _entity);
            qFilter.and("template", QCP.in, templates);
            qFilter.and("task.tasklist.year", QCP.equals, yearId);
            qFilter.and("task.tasklist.version", QCP.equals, versionId);
            qFilter.and("task.tasklist.datatype", QCP.equals, dataTypeId);
            qFilter.and("task.tasklist", QCP.equals, schemeId);
            DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess", "id, template", qFilter.toArray());
            //按模板ID排序
            taskProcesses.sort((o1, o2) -> {
                int index1 = templates.indexOf(o1.getLong("template"));
                int index2 = templates.indexOf(o2.getLong("template"));

                // 如果模板ID不在templates中，将其放在最后
                if (index1 == -1) {
                    index1 = Integer.MAX_VALUE;
                }
                if (index2 == -1) {
                    index2 = Integer.MAX_VALUE;
                }

                // 比较索引值
                return Integer.compare(index1, index2);
            });
            for (DynamicObject taskProcess : taskProcesses) {
                Long taskProcessId = taskProcess.getLong("id");
                Long templateId = taskProcess.getLong("template");
                ReportProcess reportProcessKey = ReportProcess.buildReportProcessCombination(modelId, templateId, _entity, yearId, dataTypeId, versionId);
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                if (reportProcess == null) {
                    continue;
                }
                taskProcessIdMap.put(reportProcess.getId(), taskProcessId);
            }

            formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
            formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
            if (taskProcessIdMap.size() != 0) {
                // The LinkedHashMap keeps the sorted order, so processId becomes the task process
                // of the bill's first matched template.
                formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
            }
        } else {
            QFilter qFilter = new QFilter("scheme", QCP.equals, schemeId);
            qFilter.and("year", QCP.equals, yearId);
            qFilter.and("version", QCP.equals, versionId);
            qFilter.and("datatype", QCP.equals, dataTypeId);
            // For scheme bills, processId is the eb_schemeassign row matching scheme, period,
            // version and data type; it stays 0 when none exists.
            DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "id", new QFilter[]{qFilter});
            if (assign != null) {
                formShowParameter.setCustomParam("processId", assign.getLong("id"));
            }
        }
        //按模板ID排序
        reportProcessList.sort((o1, o2) -> {
            int index1 = templates.indexOf(o1.getTemplateId());
            int index2 = templates.indexOf(o2.getTemplateId());

            // 如果模板ID不在templates中，将其放在最后
            if (index1 == -1) {
                index1 = Integer.MAX_VALUE;
            }
            if (index2 == -1) {
                index2 = Integer.MAX_VALUE;
            }

            // 比较索引值
            return Integer.compare(index1, index2);
        });
        // allReportProcessId always holds every ordered report, while reportProcessIdSet holds
        // either the caller's list or, when that is null, the same full list.
        List<Long> reportProcessIds = reportProcessList.stream().map(ReportProcess::getId).collect(Collectors.toList());
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(reportProcessIds));
        if (processIds == null) {
            formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(reportProcessIds));
        } else {
            formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(processIds));
        }

        formShowParameter.setCustomParam("exportType", ReportExportTypeEnum.EXPORT_DATA);
        formShowParameter.setCustomParam("schemeId", schemeId);

        // Central-approval bills add their dimension ranges as a byte-serialised filter, so the
        // export stays within the members of the central approval.
        List<Map<String, List<MemberCondition>>> centralDimRange = ApproveUtils.getInstance().getCentralDimRange(approveBillId);
        if (CollectionUtils.isNotEmpty(centralDimRange)) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(centralDimRange));
        }

        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(formShowParameter);
    }

    /**
     * 处理弹窗回调信息
     * @param formView
     * @param modelId 模型id
     * @param returnData
     */
    public void handleCloseCallback(IFormView formView, Long modelId, Object returnData) {
        // Expects the export form to return a map of strings; a non-blank "success" value opens
        // the download list for the model.
        if (returnData == null) {
            return;
        }

        Map<String, String> returnDataMap = (Map<String, String>) returnData;
        String success = returnDataMap.get("success");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
            getInstance().openDownloadPage(formView, modelId);
        }
    }
}
