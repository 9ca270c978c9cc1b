/*
 * Runs a batch submission dialog. Organizations are listed on the left, the report processes of
 * the selected organizations on the right, and the chosen range is turned into approval bills that
 * are saved and submitted. Every step reads a ReportSubmitRangeViewParam, deserialized again on
 * each call from the "params" custom parameter. Opening the form fills user info, the period,
 * version and data type labels, and the organization rows; row clicks rebuild the report list; the
 * OK button runs submitReport. submitReport is a chain of checks, and each may stop with a message
 * or open a dialog whose close callback runs the submission again with some checks turned off.
 * Approval notes typed per report are kept in the page cache as one serialized map and read back
 * when bills are built.
 */
package kd.epm.eb.formplugin.report.submission.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillCreateInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.dto.ReportBatchSubmitResponse;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 提交范围
 */
public class ReportSubmitRangePlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(ReportSubmitRangePlugin.class);

    /**
     * Action id passed to the organization F7's close callback; closedCallBack compares against it
     * to recognise that the returned members should become new organization rows.
     */
    private static final String addRowActionId = "memberselect";
    /**
     * Key of the left grid; each row holds submitorgid, submitorgnumber, submitorgname,
     * reportcount and submitdesc, and its rows define the submission range.
     */
    private static final String ORGENTRYENTITY = "orgentryentity";
    /**
     * Key of the right grid, cleared and rebuilt by fillRightEntry with one row per report process
     * of the organizations selected on the left.
     */
    private static final String REPORTENTRYENTITY = "reportentryentity";
    /**
     * Field with the number of reports per organization row; it is also the hyperlink field that
     * hyperLinkClick reacts to by expanding the report panel.
     */
    private static final String REPORTCOUNT = "reportcount";

    /**
     * Wires toolbar item clicks, the switchdept, btn_cancel and btn_ok buttons, and both row
     * clicks and hyperlink clicks of the organization grid to this plugin. Row clicks drive
     * fillRightEntry and hyperlink clicks drive the panel expansion, so both listeners must be on
     * the organization grid rather than on the report grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
        this.addClickListeners("switchdept", "btn_cancel", "btn_ok");
        EntryGrid entryGrid = (EntryGrid) this.getControl(ORGENTRYENTITY);
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once when the new form data is created. The orgCommitCheck flag is copied into the
        // page cache only when the custom parameter is exactly the string "true"; any other value
        // leaves the cache untouched.
        super.afterCreateNewData(e);
        String orgCommitCheck = (String) this.getFormCustomParam("orgCommitCheck");
        if (StringUtils.isNotEmpty(orgCommitCheck) && "true".equals(orgCommitCheck)) {
            this.getPageCache().put("orgCommitCheck", "true");
        }

        // Fills, in order: the applier and company labels, the period, version and data type
        // labels, the organization grid, and finally the enabled state of the add-row button,
        // which depends on the submit type read from the same params.
        this.fillUserInfo();
        this.fillBaseInfo();
        this.fillLeftEntry();
        this.setVisible();
    }

    /**
     * Maps each organization id to the ids of its report processes whose status is in
     * ReportSubmitRangeController.RPTFILTERSTATUS; callers use only the set sizes as report
     * counts. An absent params object gives an empty map, which makes every count zero. A scheme
     * entry delegates to ReportPreparationListHelper across all template trees of the scheme; any
     * other entry walks the task's process rows.
     */
    private Map<Long, Set<Long>> initReportProcessMap(Set<Long> entityIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        ReportSubmitRangeViewParam params = this.getParams();
        if (params == null) {
            return result;
        }
        Long modelId = params.getModelId();
        Long schemeId = params.getSchemeId();
        Long entityViewId = params.getEntityViewId();
        Long schemeAssignId = params.getSchemeAssignId();
        Long periodId = params.getPeriodId();
        Long dataTypeId = params.getDataTypeId();
        Long versionId = params.getVersionId();
        if (params.getReportSubmitEnterEnum() == ProcessTypeEnum.REPORT) {
            // 1. 获取方案下所有模板
            ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
            // All template tree ids of the scheme are gathered first so the helper can look for
            // processes of every template for the given organizations.
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId);
            // The helper applies the same status filter, so the scheme branch and the task branch
            // count reports by the same rule.
            return new ReportPreparationListHelper().getCurrentUserReportProcessMap(modelId,
                    params.getPeriodId(),
                    params.getDataTypeId(),
                    params.getVersionId(),
                    ModelCacheContext.getOrCreate(modelId),
                    entityViewId,
                    schemeId,
                    entityIds,
                    templateTreeIdSet,
                    ReportSubmitRangeController.RPTFILTERSTATUS);
        } else {
            // Task entry: one row per organization and template reachable through the task list
            // under the user's role, limited to the given organizations.
            List<Map<String, Object>> taskProcessList = new ListPanelDraw(this.getModelId(), params.getRole(), params.getTaskListId() + "",
                    null, null, null, this.getView(), false)
                    .getTaskProcessList(entityIds, 0L);
            // 获取任务下的报表进度
            Map<ReportProcess, ReportProcess> reportProcessMap = ReportSubmitRangeController.getInstance().getReportProcessMap(modelId, periodId, dataTypeId, versionId, entityIds, null);
            for (Map<String, Object> row : taskProcessList) {
                Long orgid = IDUtils.toLong(row.get("orgid"));
                Long templateId = IDUtils.toLong(row.get("template"));
                // The organization's entry is created before any filtering, so an organization
                // whose reports all fail the filter still maps to an empty set and shows a count
                // of 0.
                Set<Long> rptIds = result.computeIfAbsent(orgid, t -> new HashSet<>(16));
                ReportProcess reportProcess = new ReportProcess(modelId, templateId, orgid, periodId, dataTypeId, versionId);
                ReportProcess reportProcessFromDb = reportProcessMap.get(reportProcess);
                // A row with no stored process, or with a status outside the filter, adds nothing;
                // a set is used so a process reached through several rows counts once.
                if (reportProcessFromDb != null) {
                    if (ReportSubmitRangeController.RPTFILTERSTATUS.contains(reportProcessFromDb.getStatus())) {
                        rptIds.add(reportProcessFromDb.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fills the organization grid when the form opens; the submit type decides where the rows come
     * from, and no params or an unknown type leave the grid empty. Rows are created in one batch
     * between beginInit and endInit, followed by updateView so the client shows them.
     */
    private void fillLeftEntry() {
        ReportSubmitRangeViewParam params = this.getParams();
        if (params == null) {
            return;
        }
        ReportSubmitTypeEnum submitType = this.getSubmitType();
        if (submitType == null) {
            return;
        }
        // Organization batch: the selected ids are looked up in epm_entitymembertree, so only ids
        // found there get a row, and the count is the size of the filtered process set from
        // initReportProcessMap.
        if (submitType == ReportSubmitTypeEnum.batch_org_commit) {
            Set<Long> selectedOrgIds = params.getSelectedOrgIds();
            DynamicObjectCollection result = QueryServiceHelper.query("epm_entitymembertree",
                    "id, name, number", new QFilter[]{new QFilter("id", "in", selectedOrgIds)});
            if (CollectionUtils.isEmpty(result)) {
                return;
            }
            Map<Long, Set<Long>> entityTemplateIdMap = initReportProcessMap(selectedOrgIds);
            this.getModel().beginInit();
            // One row is created per query result, and index walks the created row indexes in step
            // with the results.
            int[] createNewEntryRowIndex = this.getModel().batchCreateNewEntryRow(ORGENTRYENTITY, result.size());
            int index = 0;
            for (DynamicObject dynamicObject : result) {
                int reportcount = 0;
                Set<Long> templateIds = entityTemplateIdMap.get(dynamicObject.getLong("id"));
                if (CollectionUtils.isNotEmpty(templateIds)) {
                    // 组织有需要提交的报表
                    reportcount = templateIds.size();
                }
                this.getModel().setValue("submitorgid", dynamicObject.getLong("id"), createNewEntryRowIndex[index]);
                this.getModel().setValue("submitorgnumber", dynamicObject.getString("number"), createNewEntryRowIndex[index]);
                this.getModel().setValue("submitorgname", dynamicObject.getString("name"), createNewEntryRowIndex[index]);
                this.getModel().setValue(REPORTCOUNT, reportcount, createNewEntryRowIndex[index]);
                index++;
            }
            this.getModel().endInit();
            this.getView().updateView(ORGENTRYENTITY);
        } else if (submitType == ReportSubmitTypeEnum.batch_report_commit) {
            // 1. 获取提交范围
            Map<Long, Set<Long>> selectEntityReportProcessMap = params.getSelectEntityReportProcessMap();
            // An absent or empty map leaves the grid empty.
            if (selectEntityReportProcessMap == null || selectEntityReportProcessMap.size() <= 0) {
                return;
            } else {
                Set<Long> selectRptOrgIds = selectEntityReportProcessMap.keySet();
                // 2. 提交范围进行赋值
                Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("epm_entitymembertree", "id, name, number",
                        new QFilter[]{new QFilter("id", "in", selectRptOrgIds)});
                this.getModel().beginInit();
                // Rows are sized by the key set and filled in the map's entry order; an
                // organization missing from the cache still gets a row, with only its id and count
                // set.
                int[] createNewEntryRowIndex = this.getModel().batchCreateNewEntryRow(ORGENTRYENTITY, selectRptOrgIds.size());
                int index = 0;
                for (Map.Entry<Long, Set<Long>> entry : selectEntityReportProcessMap.entrySet()) {
                    this.getModel().setValue("submitorgid", entry.getKey(), createNewEntryRowIndex[index]);
                    DynamicObject dynamicObject = objectMap.get(entry.getKey());
                    if (dynamicObject != null) {
                        this.getModel().setValue("submitorgnumber", dynamicObject.getString("number"), createNewEntryRowIndex[index]);
                        this.getModel().setValue("submitorgname", dynamicObject.getString("name"), createNewEntryRowIndex[index]);
                    }
                    this.getModel().setValue(REPORTCOUNT, entry.getValue().size(), createNewEntryRowIndex[index]);
                    index++;
                }
                this.getModel().endInit();
                this.getView().updateView(ORGENTRYENTITY);
            }
        }
    }

    /**
     * Puts the period, version and data type ids on the model and shows each member's name in its
     * label, resolving the members by id through the model cache of the form's model; nothing is
     * set when params are absent.
     */
    private void fillBaseInfo() {
        ReportSubmitRangeViewParam params = this.getParams();
        if (params == null) {
            return;
        }
        this.getModel().setValue("period", params.getPeriodId());
        this.getModel().setValue("version", params.getVersionId());
        this.getModel().setValue("datatype", params.getDataTypeId());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Member periodMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, params.getPeriodId());
        Member versionMember = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), null, params.getVersionId());
        Member datatypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), null, params.getDataTypeId());
        Label period = this.getControl("periodname");
        period.setText(periodMember.getName());
        Label version = this.getControl("versionname");
        version.setText(versionMember.getName());
        Label datatype = this.getControl("datatypename");
        datatype.setText(datatypeMember.getName());
    }


    /**
     * Deserializes the Base64 "params" custom parameter on every call, so each caller gets its own
     * ReportSubmitRangeViewParam object; returns null when the form was opened without it.
     */
    private ReportSubmitRangeViewParam getParams() {
        Object params = this.getView().getFormShowParameter().getCustomParam("params");
        if (params == null) {
            return null;
        }
        return (ReportSubmitRangeViewParam) SerializationUtils.deSerializeFromBase64(params.toString());
    }

    /**
     * Only enables or disables btn_addrow: adding organizations through the F7 is allowed for an
     * organization batch, while a report batch keeps the range it was opened with.
     */
    private void setVisible() {
        this.getView()
                .setEnable(this.getSubmitType() == ReportSubmitTypeEnum.batch_org_commit, "btn_addrow");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btn_ok":
                // OK runs the full submission with both the examine check and the
                // unprepared-report check on.
                try {
                    submitReport(true, true);
                } catch (Exception e) {
                    // A business exception is raised again as a new KDBizException with the same
                    // message text; any other exception is logged with its stack trace and
                    // replaced by a generic message carrying the request's trace id, so the log
                    // entry can be matched.
                    if (e instanceof KDBizException) {
                        throw new KDBizException(e.getMessage());
                    }
                    log.error("ReportSubmitRangePlugin" + ExceptionUtils.getStackTrace(e), e);
                    throw new KDBizException(ResManager.loadResFormat("组织批量提交异常，请联系管理员。Trace ID：%1。",
                            "", "epm-eb-formplugin", RequestContext.get().getTraceId()));
                }
                break;
            // Opens the department picker; its result comes back through closedCallBack under the
            // same action id.
            case "switchdept": {
                selectDept();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Maps organization ids to their numbers through epm_entitymembertree; a null or empty input
     * returns an empty set without querying, and ids not found add nothing. The numbers feed the
     * bail organization lookup in submitReport.
     */
    private Set<String> queryEntityNumberByIds(Set<Long> entityIds) {
        Set<String> submitEntityNumbers = new HashSet<>(16);
        if (CollectionUtils.isEmpty(entityIds)) {
            return submitEntityNumbers;
        }
        DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree",
                "number",
                new QFilter[]{new QFilter("id", "in", entityIds)});
        for (DynamicObject dynamicObject : query) {
            submitEntityNumbers.add(dynamicObject.getString("number"));
        }

        return submitEntityNumbers;
    }

    /**
     * Runs the submission: params and permission checks, report process gathering, optional
     * unprepared and examine checks, metric and operability checks, then building, saving and
     * submitting approval bills in a new transaction and handling the successful bills. Each
     * failed check shows a message and returns before any bill is built. The flags let callbacks
     * run it again: examineCheckResult passes (false, false) and rptPreparedCheckResult passes
     * (true, false).
     */
    private void submitReport(boolean needCheckExamine, boolean needCheckPrepared) {
        ReportSubmitRangeViewParam params = this.getParams();
        if (params == null) {
            return;
        }
        // A controller-level gate on the params; when it fails the method returns at once.
        if (!ReportSubmitRangeController.getInstance().checkSubmitRptEnable(this.getView(), params)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ORGENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            // An empty organization grid is refused with a tip before any permission lookup.
            this.getView().showTipNotification(ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin"));
            return;
        }
        // 校验当前用户有没有提交范围的权限
        Set<Long> hasNotPermOrgIds = new HashSet<>(16);
        // Permitted organizations are computed again on every submission, so rows added earlier or
        // passed in by the caller are checked against the user's current rights.
        Set<Long> userPermEntityIds = getUserPermEntityIds();
        if (CollectionUtils.isEmpty(userPermEntityIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可提交的组织。", "ReportSubmitRangePlugin_2", "epm-eb-formplugin"));
            return;
        }
        Map<Long, String> orgDescMap = new HashMap<>(16);
        // Rows outside the permitted set are collected for the message; permitted rows put their
        // submitdesc into orgDescMap, whose keys become the submission range, so two rows for one
        // organization collapse into one entry holding the later description.
        for (DynamicObject dynamicObject : entryEntity) {
            long submitorgid = dynamicObject.getLong("submitorgid");
            if (!userPermEntityIds.contains(submitorgid)) {
                hasNotPermOrgIds.add(submitorgid);
                continue;
            }
            String submitdesc = dynamicObject.getString("submitdesc");
            orgDescMap.put(submitorgid, submitdesc);
        }
        if (CollectionUtils.isNotEmpty(hasNotPermOrgIds)) {
            // Any refused organization stops the whole submission; the refused ids are handed to
            // the message format as a set.
            this.getView().showTipNotification(ResManager.loadResFormat("当前用户没有组织“%1”的权限，请重新选择提交范围。", "ReportSubmitRangePlugin_3", "epm-eb-formplugin", hasNotPermOrgIds));
            return;
        }
        // The submission range is a view of orgDescMap's keys; orgDescMap is only read from here
        // on.
        Set<Long> submitEntityIds = orgDescMap.keySet();

        Long modelId = params.getModelId();
        Long bizModelId = params.getBizModelId();

        Long periodId = params.getPeriodId();
        Long dataTypeId = params.getDataTypeId();
        Long versionId = params.getVersionId();
        Long entityViewId = params.getEntityViewId();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Refuses a range in which one chosen organization has another chosen organization above
        // or below it in the entity view, as the message states.
        if (ReportSubmitRangeController.getInstance().checkSubmitEntityHasInclude(submitEntityIds, entityViewId, modelCacheHelper)) {
            this.getView().showTipNotification(ResManager.loadKDString("批量提交只允许选择没有上下级关系的组织，请重新选择提交范围。", "ReportSubmitRangeController_002", "epm-eb-formplugin"));
            return;
        }
        ProcessTypeEnum processTypeEnum = params.getReportSubmitEnterEnum();
        // The source id is the scheme assignment for a scheme entry and the task list otherwise;
        // the report variables and the metric and examine checks all use it.
        Long taskProcessId = ProcessTypeEnum.REPORT == processTypeEnum ? params.getSchemeAssignId() : params.getTaskListId();
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(Integer.valueOf(processTypeEnum.getIndex()), params.getModelId(), taskProcessId);

        // 获取选中的组织都有哪些报表任务，以及拥有的子任务ID
        Map<Long, Long> processTaskIdMap = new HashMap<>(16);
        // Collects the report processes per submitted organization. processTaskIdMap is handed
        // over only for a task entry, to be filled with report process id to sub-task id; for a
        // scheme entry null is passed and the map stays empty.
        Map<Long, Set<ReportProcess>> entityRptMap = CommitCommandUtil
                .initReportProcessListMap(submitEntityIds, processTypeEnum == ProcessTypeEnum.REPORT ? null : processTaskIdMap, getParams(),
                        getView());

        // Task entry only: every sub-task reached by the chosen reports must be enabled, then the
        // task monitor is asked about each organization, and the first one with an error message
        // stops the submission.
        if (ProcessTypeEnum.TASK == processTypeEnum) {
            Set<Long> taskIds = new HashSet<>(16);
            for (Map.Entry<Long, Long> entry : processTaskIdMap.entrySet()) {
                taskIds.add(entry.getValue());
            }

            // A non-empty result holds the names of the sub-tasks that are not enabled and is
            // shown as an error.
            String taskNotEnableNames = BgTaskExecuteHelper.isTaskNotEnable(taskIds);
            if (StringUtils.isNotEmpty(taskNotEnableNames)) {
                this.getView().showErrorNotification(ResManager.loadResFormat("子任务“%1”未启用，无法进行此操作。",
                        "ReportSubmitRangeController_001", "epm-eb-formplugin", taskNotEnableNames));
                return;
            }

            for (Long submitEntityId : submitEntityIds) {
                String errInfo = BgTaskDeployListService.getInstance().checkTaskMonitor(modelId, taskIds, ReportOperationEnum.SUBMIT,
                        submitEntityId, entityViewId);
                if (StringUtils.isNotEmpty(errInfo)) {
                    this.getView().showErrorNotification(errInfo);
                    return;
                }
            }
        }

        // 获取审批单时业务模板的map
        Set<Long> templateIds = new HashSet<>(16);
        // 验证是否所有选中组织下的报表都可以提交
        Set<Long> hasNotCanSubmitRptEntityIds = new HashSet<>(16);

        // A report batch never asks about unprepared reports, whatever the caller passed.
        if (ReportSubmitTypeEnum.batch_report_commit == params.getReportSubmitTypeEnum()) {
            // 批量选择报表节点提交不需要判断是否存在未填报报表
            needCheckPrepared = false;
        }
        // For an organization batch the prompt appears only when the user has not chosen to skip
        // it and the model's control parameter asks for confirmation; either condition alone turns
        // it off.
        if (needCheckPrepared) {
            // 是否无需再次提示
            boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(this.getModelId(), UserUtils.getUserId());
            boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(this.getModelId());
            needCheckPrepared = !noAgainPrompt && isUnWeaveReportConfirm;
        }
        // All templates of the model are loaded once so each unprepared report can be labelled
        // with its template name.
        Map<Object, DynamicObject> templateMap = queryTemplateMap(null);
        List<ApproveBillRptTemp> unPreparedList = new ArrayList<>(10);
        // An organization with no report processes is recorded and later blocks the whole
        // submission; otherwise every process adds its template id, and an UNPREPARED process is
        // listed for the confirmation while the prompt is on.
        for (Map.Entry<Long, Set<ReportProcess>> entry : entityRptMap.entrySet()) {
            Set<ReportProcess> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                hasNotCanSubmitRptEntityIds.add(entry.getKey());
                continue;
            }
            for (ReportProcess reportProcess : value) {
                if (needCheckPrepared && BgTaskStateEnum.UNPREPARED.getNumber().equals(reportProcess.getStatus())) {
                    ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                    approveBillRptTemp.setRptId(reportProcess.getId());
                    DynamicObject dynamicObject = templateMap.get(reportProcess.getTemplateId());
                    approveBillRptTemp.setTempName(dynamicObject.getString("name"));
                    approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                    unPreparedList.add(approveBillRptTemp);
                }
                templateIds.add(reportProcess.getTemplateId());
            }
        }
        // Organization names are collected to a set, so equal names appear once, and are joined
        // with semicolons into the message.
        if (CollectionUtils.isNotEmpty(hasNotCanSubmitRptEntityIds)) {
            DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree",
                    "name",
                    new QFilter[]{new QFilter("id", "in", hasNotCanSubmitRptEntityIds)});

            this.getView().showTipNotification(ResManager.loadResFormat("组织“%1”没有可提交的报表。", "", "epm-eb-formplugin",
                    String.join(";", query.stream().map(t -> t.getString("name")).collect(Collectors.toSet()))));
            return;
        }
        // Unprepared reports open a confirmation and end this run; when the user confirms, the
        // rptPreparedCheckResult callback runs submitReport again with the prepared check off.
        if (CollectionUtils.isNotEmpty(unPreparedList)) {
            CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(), "eb_notprompt_confirm", this, "", "rptPreparedCheckResult", getModelId(), entityViewId);
            return;
        }

        // 校验指标非空
        ReportBatchSubmitResponse reportSubmitResponse = new ReportBatchSubmitResponse();

        // One response object collects the metric-not-null reports here and the examine reports in
        // step 3. A failed metric check always returns, but its detail form opens only when
        // reports were produced.
        if (!new MetricNotNullCheck().checkMetricNotNull(modelId, processTypeEnum, entityViewId, periodId, dataTypeId, versionId, varValues, taskProcessId, entityRptMap, templateIds, reportSubmitResponse)) {
            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getMetricNotNullCheckReports())) {
                new MetricNotNullCheck().showMetricNotNullCheck(getView(), this, reportSubmitResponse.getMetricNotNullCheckReports(), modelId);
            }
            return;
        }

        // For each submitted organization, its members in the entity view under
        // RangeEnum.ALL_EXCLUDE; organizations with none are left out of the map.
        Map<Long, Set<Long>> orgMap = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(submitEntityIds)) {
            for (Long entityId : submitEntityIds) {
                Set<Long> entityIdSetByRange = orgMap.get(entityId);
                if (CollectionUtils.isEmpty(entityIdSetByRange)) {
                    entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCacheHelper, entityViewId, entityId, RangeEnum.ALL_EXCLUDE.getIndex());
                    if (CollectionUtils.isNotEmpty(entityIdSetByRange)) {
                        orgMap.put(entityId, entityIdSetByRange);
                    }
                }
            }
        }

        // The operability check runs only when at least one organization has such members; false
        // ends the submission.
        if (orgMap != null && orgMap.isEmpty() == false) {
            // 校验组织下的报表是否可以提交，不可以则阻断
            CommitCheck commitCheck = new CommitCheck();
            boolean b = commitCheck.checkCurrentSchemeOrTaskEntityReportCanOperation(
                    modelId,
                    params.getSchemeId(),
                    params.getTaskListId(),
                    processTypeEnum,
                    entityViewId,
                    periodId,
                    dataTypeId,
                    versionId,
                    orgMap,
                    this.getView(),
                    null,
                    true);
            if (!b) {
                return;
            }
        }
        // step 3 检查审核
        if (needCheckExamine) {
            // Runs the examine rules for the chosen reports into reportSubmitResponse;
            // handleCheckReport decides whether to continue, and false ends this run. When the
            // examineCheckResult callback later returns success, submitReport runs again with both
            // checks off.
            new CommitExaminCheck().checkExamineIsOk(modelId, processTypeEnum, entityViewId, periodId, dataTypeId, versionId, varValues, taskProcessId, entityRptMap, templateIds, reportSubmitResponse);
            List<ExamineCheckReport> examineCheckReports = reportSubmitResponse.getExamineCheckReports();
            if (!new CommitExaminCheck().handleCheckReport(examineCheckReports, this.getView(), null, this, ExamineExecTypeEnum.Commit)) {
                return;
            }
        }
        // 获取审批说明
        Map<Long, String> rptApproveDescFromCache = this.getRptApproveDescFromCache();
        // step 4 保存审批单并提交
        Set<String> addBillNos = new HashSet<>(16);
        // 提交组织编码集合
        Set<String> submitEntityNumbers = queryEntityNumberByIds(submitEntityIds);
        // 担保组织信息
        Map<Long, BailOrgRelation> bailOrgRelationMap = BailOrgService.getInstance().getBailOrgRelationMap(modelId, submitEntityNumbers);

        // 担保主体Id
        Long bailOrgId = null;
        // 审批单appid
        String appid = null;
        // 审批单formid
        String formId = null;
        // 单据创建组织id
        DynamicObject dynamicObjectCompany = (DynamicObject) this.getModel().getValue("company");
        // Department id falls back to 0 and position to an empty string when the form has none;
        // both are copied onto every bill.
        Long departmentId = this.getModel().getValue("department") == null ? 0L : ((DynamicObject) this.getModel().getValue("department")).getLong("id");
        String position = this.getModel().getValue("position") == null ? "" : this.getModel().getValue("position").toString();

        // The bill's creator organization is the company on the form, 0 when none is set;
        // approveBillInfos, loaded next, holds the existing bills so the creator can see them.
        Long creatorOrgId = dynamicObjectCompany == null ? 0L : ((DynamicObject) this.getModel().getValue("company")).getLong("id");

        // 审批单创建服务
        ApproveBillAutoCreate approveBillAutoCreate = new ApproveBillAutoCreate();
        // key: 审批单ID, value: 审批单信息
        Map<Long, ApproveBillCreateInfo> approveBillInfos = getApproveBillInfo(modelId, periodId, dataTypeId, versionId, submitEntityIds);
        // 审批单
        List<DynamicObject> toSaveApproveBillDynamicObjects = new ArrayList<>(16);
        // 提交来源ID
        Long approveBillSourceId = ProcessTypeEnum.REPORT == processTypeEnum ? params.getSchemeId() : params.getTaskListId();
        // 是否禁止提交上级组织
        boolean forbidCommitParent = ControlParamsSettingUtil.forbidCommitParent(modelId);
        // 保存每个组织下的提交信息
        Map<Long, ApproveBillSubMitInfo> entitySubMitInfoMap = new HashMap<>(16);
        // 保存组织下新增的请求单号
        Map<Long, Set<String>> entityBillNoMap = new HashMap<>(16);
        // 保存请求单号与id的关系
        Map<String, Long> billNoIdMap = new HashMap<>(16);
        // The report map is filtered through RejectOnReportService before bills are built; only
        // the filtered map is used from here on.
        entityRptMap = RejectOnReportService.getInstance().filterEntityRptMap(entityRptMap);
        // Builds one submission info per organization and asks the creator for the bill objects it
        // needs; the bill numbers it adds are tracked per organization and overall so they can be
        // matched to ids after saving.
        for (Map.Entry<Long, Set<ReportProcess>> entry : entityRptMap.entrySet()) {
            Long submitEntityId = entry.getKey();
            Set<ReportProcess> submitRptList = entry.getValue();
            // 提交模板
            Set<Long> submitTemplateIds = new LinkedHashSet<>(16);
            // 提交模板参数
            Collection<ApproveBillRptTemp> rptTemps = createRptTempParams(submitRptList, processTypeEnum, approveBillSourceId, processTaskIdMap, rptApproveDescFromCache, submitTemplateIds);
            // 获取担保组织信息
            BailOrgRelation bailOrgRelation = bailOrgRelationMap.get(submitEntityId);
            // Reset for each organization so a bail id never carries over from the previous
            // organization.
            bailOrgId = null;
            if (bailOrgRelation != null) {
                bailOrgId = bailOrgRelation.getDefaultBailId();
            }
            // 组织说明
            String orgDesc = orgDescMap.get(submitEntityId);
            ApproveBillSubMitInfo approveBillSubMitInfo = createApproveBillParams(modelId, bizModelId, periodId, dataTypeId, versionId, submitEntityId, entityViewId, orgDesc, bailOrgId,
                    submitTemplateIds, rptTemps, processTypeEnum, creatorOrgId, departmentId, position);
            // The app id and form id come from the first organization's submission info and are
            // used for the single submit call covering the whole batch.
            if (appid == null) {
                appid = ApproveBillCommon.getAppId(approveBillSubMitInfo);
            }
            if (formId == null) {
                formId = ApproveBillCommon.getFormId(approveBillSubMitInfo);
            }
            // When the model forbids submitting a parent, the first organization whose child bills
            // block it stops the method with a message; no bill has been saved at that point.
            if (forbidCommitParent) {
                String commitMsg = CommitCommandUtil.checkChildrenApproveBill(approveBillSubMitInfo);
                if (StringUtils.isNotEmpty(commitMsg)) {
                    this.getView().showMessage("", commitMsg, MessageTypes.Default);
                    return;
                }
            }

            Set<String> currentBillNos = new HashSet<>(16);
            // 生成需要保存的审批单
            List<DynamicObject> dynamicObjectList = createToSaveApproveBillDynamicObjects(approveBillSubMitInfo, approveBillInfos, approveBillAutoCreate, currentBillNos);
            toSaveApproveBillDynamicObjects.addAll(dynamicObjectList);

            entityBillNoMap.put(submitEntityId, currentBillNos);
            entitySubMitInfoMap.put(submitEntityId, approveBillSubMitInfo);
            addBillNos.addAll(currentBillNos);
        }

        //提交审批单
        OperationResult operationResult;
        // Saving and submitting share one new transaction; any exception marks it for rollback,
        // platform exceptions are thrown again as they are, and others become a generic business
        // error.
        try (TXHandle tx = TX.requiresNew("submitBillAndUpdateRpt")) {
            try {
                // The saved bill objects give the ids to submit and a bill number to id map used
                // for the passive-commit messages below.
                Object[] approveBillIds = approveBillAutoCreate.saveApproveBill(toSaveApproveBillDynamicObjects, addBillNos);
                Set<Long> toSubmitBills = null;
                if (approveBillIds != null && approveBillIds.length > 0) {
                    toSubmitBills = Arrays.stream(approveBillIds).map(p -> ((DynamicObject) p).getLong("id")).collect(Collectors.toSet());

                    for (Object approveBillId : approveBillIds) {
                        billNoIdMap.put(((DynamicObject) approveBillId).getString("billno"), ((DynamicObject) approveBillId).getLong("id"));
                    }
                }
                // When no bill was saved there is nothing to submit, so the method shows a tip and
                // returns.
                if (CollectionUtils.isEmpty(toSubmitBills)) {
                    this.getView().showTipNotification(ResManager.loadKDString("审批单创建失败。", "BgDimRangeSelect_1", "epm-eb-formplugin"));
                    return;
                }
                // batchOrgCommit is set to "true" for the submit operation, and descInfo carries
                // the per-report approval notes as JSON when the note map is present.
                OperateOption op = OperateOption.create();
                op.setVariableValue("batchOrgCommit", "true");
                if (null != rptApproveDescFromCache) {
                    op.setVariableValue("descInfo", SerializationUtils.toJsonString(rptApproveDescFromCache));
                }
                // 提交
                operationResult = ApproveBillSubmitHelper.getInstance().submitApproveBillWithShowMessage(this.getView(), appid, formId, modelId, toSubmitBills, op);
            } catch (Exception e1) {
                // The error is logged before rollback is marked, so the cause is kept even when a
                // generic message is shown.
                log.error(e1);
                // 回滚事务
                tx.markRollback();
                if (e1 instanceof KDException) {
                    throw e1;
                } else {
                    throw new KDBizException(ResManager.loadKDString("发生异常，请联系管理员。", "", "epm-eb-formplugin"));
                }

            }
        }
        // operationResult is set only when the transaction block ran to the submit call; otherwise
        // the method has already returned or thrown.
        if (operationResult != null) {

            RptSubmitResult rptSubmitResult = new RptSubmitResult();
            // 设置提交类型标识
            String submitType = (String) this.getView().getFormShowParameter().getCustomParam("submitType");
            // The submit type from the form's custom parameter goes back to the parent with the
            // result.
            rptSubmitResult.setSubmitType(submitType);
            // 提交成功的审批单ID
            Set<Long> pkIds = (Set<Long>) operationResult.getSuccessPkIds().stream().map(ConvertUtils::toLong).collect(Collectors.toSet());
            // 保存审批单提交信息
            ApproveUtils.getInstance().saveSubmitInfos(pkIds);
            // 保存审批单审批类型及版本
            ApproveUtils.getInstance().saveApproveBillAuditType(pkIds);
            // 更新驳回单据状态
            Set<Long> rptIds = ApproveUtils.getInstance().getApproveReportProcessIds(pkIds);
            // The successful bill ids drive three follow-ups: saving submit info, saving approval
            // type and version, and updating rejected bills for the report processes those bills
            // cover.
            ApproveUtils.getInstance().updateRejectBillStatus(pkIds, rptIds);

            // The success id list is emptied before serialization, so the JSON sent to the parent
            // holds the operation result without the ids.
            operationResult.setSuccessPkIds(new ArrayList<>(16));
            // 记录提交结果
            rptSubmitResult.setOpResult(SerializationUtils.toJsonString(operationResult));

            StringBuilder stringBuilder = new StringBuilder();
            // For each organization, its new bill numbers are mapped back to ids through
            // billNoIdMap and checked for child organizations submitted along with it; each
            // non-empty message takes one line.
            for (Map.Entry<Long, ApproveBillSubMitInfo> entry : entitySubMitInfoMap.entrySet()) {
                Long entityId = entry.getKey();
                ApproveBillSubMitInfo subMitInfo = entry.getValue();
                Set<String> strings = entityBillNoMap.get(entityId);
                List<Object> billIds = new ArrayList<>(16);
                for (String string : strings) {
                    billIds.add(billNoIdMap.get(string));
                }
                String passiveCommit = CommitCommandUtil.checkChildPassiveCommit(subMitInfo, billIds);
                if (StringUtils.isNotEmpty(passiveCommit)) {
                    stringBuilder.append(passiveCommit).append("\n");
                }
            }
            // 显示子组织被动提交信息
            if (StringUtils.isNotEmpty(stringBuilder)) {
                // The last character, the trailing newline, is cut from the joined messages.
                rptSubmitResult.setPassiveCommitMsg(stringBuilder.substring(0, stringBuilder.length() - 1));
            }

            // Full success sends the result JSON to the parent and closes this form; otherwise the
            // form stays open and shows the operation result.
            if (operationResult.isSuccess()) {
                // 提交成功
                this.getView().returnDataToParent(SerializationUtils.toJsonString(rptSubmitResult));
                this.getView().close();
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }


    /**
     * Packs one organization's submission into an ApproveBillSubMitInfo: entry point index, note,
     * bail organization, creator organization, department and position, plus a dimension set of
     * organization, view, models, version, data type, period and templates, and the per-report
     * parameters. The bail set always has exactly one element, which is null when the organization
     * has no bail relation. Commit type is the fixed code "2".
     */
    private ApproveBillSubMitInfo createApproveBillParams(Long modelId, Long bizModelId, Long periodId, Long dataTypeId, Long versionId, Long submitEntityId, Long entityViewId, String orgDesc,
                                                          Long bailOrgId, Set<Long> submitTemplateIds, Collection<ApproveBillRptTemp> rptTemps, ProcessTypeEnum processTypeEnum,
                                                          Long creatorOrgId, Long departmentId, String position) {
        ApproveBillSubMitInfo approveBillSubMitInfo = new ApproveBillSubMitInfo();
        // 提交位置
        approveBillSubMitInfo.setRptProcessType(processTypeEnum.getIndex());
        // 审批单说明
        approveBillSubMitInfo.setApproveNote(orgDesc);
        // 担保组织
        approveBillSubMitInfo.setBailOrgIds(Collections.singleton(bailOrgId));
        approveBillSubMitInfo.setView(false);
        approveBillSubMitInfo.setBtnKey("");
        //设置审批单主单的单据组织【审批单中的提交组织】
        approveBillSubMitInfo.setCreateOrgId(creatorOrgId);
        approveBillSubMitInfo.setDepartment(departmentId);
        approveBillSubMitInfo.setPosition(position);
        // 提交维度
        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        // 实体
        submitDims.setOrgId(submitEntityId);
        submitDims.setViewId(entityViewId);
        submitDims.setModelId(modelId);
        submitDims.setBizModelId(bizModelId);
        // 提交类型
        submitDims.setCommitType("2");
        submitDims.setVersionId(versionId);
        submitDims.setDataTypeId(dataTypeId);
        // 提交模板
        submitDims.setTempIds(submitTemplateIds);
        submitDims.setYearPeriodId(periodId);
        approveBillSubMitInfo.setSubmitDims(submitDims);
        // 设置模板参数
        approveBillSubMitInfo.setRptTemps(rptTemps);
        return approveBillSubMitInfo;
    }

    /**
     * Turns each report process into an ApproveBillRptTemp and also adds its template id to
     * submitTemplateIds, which the caller creates as a LinkedHashSet so template order follows
     * report order. The source id is the scheme or task list id shared by all reports.
     */
    private Collection<ApproveBillRptTemp> createRptTempParams(Set<ReportProcess> submitRptList, ProcessTypeEnum processTypeEnum,
                                                               Long approveBillSourceId, Map<Long, Long> processTaskIdMap, Map<Long, String> rptApproveDescFromCache,
                                                               Set<Long> submitTemplateIds) {
        // 提交模板参数
        Collection<ApproveBillRptTemp> result = new ArrayList<>(16);
        for (ReportProcess reportProcess : submitRptList) {
            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
            approveBillRptTemp.setRptId(reportProcess.getId());
            approveBillRptTemp.setTempId(reportProcess.getTemplateId());
            approveBillRptTemp.setRptType(processTypeEnum.getNumber());
            approveBillRptTemp.setOrgId(reportProcess.getEntityId());
            approveBillRptTemp.setStatus(reportProcess.getStatus());
            approveBillRptTemp.setTaskListId(approveBillSourceId);
            // submitReport always passes a non-null map, so for a scheme entry the empty map gives
            // every report a sub-task id of 0.
            if (processTaskIdMap != null) {
                approveBillRptTemp.setSubTaskId(processTaskIdMap.get(reportProcess.getId()) == null ? 0L : processTaskIdMap.get(reportProcess.getId()));
            }
            // A report without a cached note gets an empty string rather than null.
            if (null != rptApproveDescFromCache) {
                approveBillRptTemp.setApproveDesc(null == rptApproveDescFromCache.get(reportProcess.getId()) ? "" : rptApproveDescFromCache.get(reportProcess.getId()));
            }
            result.add(approveBillRptTemp);
            submitTemplateIds.add(reportProcess.getTemplateId());
        }
        return result;
    }

    /**
     * Delegates to the creator, which receives the existing bills and adds the numbers of the
     * bills it creates to addBillNos.
     */
    private List<DynamicObject> createToSaveApproveBillDynamicObjects(ApproveBillSubMitInfo approveBillSubMitInfo, Map<Long, ApproveBillCreateInfo> approveBillInfos, ApproveBillAutoCreate approveBillAutoCreate,
                                                                      Set<String> addBillNos) {
        return approveBillAutoCreate.getNeedSaveApproveBillList(approveBillSubMitInfo, approveBillInfos, addBillNos);
    }

    /**
     * Loads existing approval bills of the model for this period, version and data type and the
     * submitted organizations, excluding child bills of the central bill type. Each row is one
     * bill entry, so rows are folded by bill id: the first row sets the header fields and every
     * row adds its template. Example: a bill with entries for templates 11 and 12 gives two rows
     * and one ApproveBillCreateInfo with templates {11, 12}.
     */
    private Map<Long, ApproveBillCreateInfo> getApproveBillInfo(Long modelId, Long periodId, Long dataTypeId, Long versionId, Set<Long> submitEntityIds) {
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("dim_period", "=", periodId);
        qFilter.and("dim_version", "=", versionId);
        qFilter.and("dim_datatype", "=", dataTypeId);
        qFilter.and("eborgid", "in", submitEntityIds);
        qFilter.and("centralbilltype", "!=", CentralBillType.Child.getNumber());
        String fields = "id,billno,billstatus,dim_period,dim_version,dim_datatype,entryentity.tempid as tempid,eborgid,approvetype,approvetypeversion";

        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields, qFilter.toArray());
        // key: 审批单ID, value: ApproveBillCreateInfo
        Map<Long, ApproveBillCreateInfo> tempBillMap = new HashMap<>(16);
        for (DynamicObject approveBill : approveBills) {
            long billId = approveBill.getLong("id");
            ApproveBillCreateInfo approveBillCreateInfo = tempBillMap.get(billId);
            if (approveBillCreateInfo == null) {
                approveBillCreateInfo = new ApproveBillCreateInfo();
                approveBillCreateInfo.setId(billId);
                approveBillCreateInfo.setBillNo(approveBill.getString("billno"));
                approveBillCreateInfo.setBillStatus(approveBill.getString("billstatus"));
                approveBillCreateInfo.setTemplates(new HashSet<>(16));
                approveBillCreateInfo.setApproveType(approveBill.getLong("approvetype"));
                approveBillCreateInfo.setApproveTypeVersion(approveBill.getLong("approvetypeversion"));
                tempBillMap.put(billId, approveBillCreateInfo);
            }
            Set<Long> templateIds = approveBillCreateInfo.getTemplates();
            templateIds.add(approveBill.getLong("tempid"));
        }
        return tempBillMap;
    }


    /**
     * Only approvedesc edits are handled: the first change's row index locates the report row, and
     * the note is cached under that row's report process id, with a null value stored as an empty
     * string. The cache keeps notes across fillRightEntry rebuilds, which restore them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("approvedesc".equals(key)) {
            // 保存审批说明到缓存中
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(REPORTENTRYENTITY, rowIndex);
            if (entryRowEntity != null) {
                long reportprocessid = entryRowEntity.getLong("reportprocessid");
                cacheRptApproveDesc(reportprocessid, newValue == null ? "" : newValue.toString());
            }
        }
    }

    /**
     * Reads the whole note map, replaces the entry for this report, and writes the whole map back
     * serialized; a later note for the same report overwrites the earlier one.
     */
    private void cacheRptApproveDesc(Long rptId, String desc) {
        Map<Long, String> rptApproveDescMap = this.getRptApproveDescFromCache();
        rptApproveDescMap.put(rptId, desc);
        this.getPageCache().put("rptApproveDescStr", SerializationUtils.serializeToBase64(rptApproveDescMap));
    }

    /**
     * Returns a new empty map when nothing is cached, otherwise the deserialized map; changes to
     * the returned map persist only when written back through cacheRptApproveDesc.
     */
    private Map<Long, String> getRptApproveDescFromCache() {
        Map<Long, String> rptApproveDescMap = new HashMap<>(16);
        String rptApproveDescStr = this.getPageCache().get("rptApproveDescStr");
        if (StringUtils.isNotEmpty(rptApproveDescStr)) {
            rptApproveDescMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(rptApproveDescStr);
        }
        return rptApproveDescMap;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // The add-row toolbar item opens the organization F7.
            case "btn_addrow":
                this.addRowF7();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the organizations the current user may submit for. A scheme entry uses the helper's
     * entity tree ids for model, scheme, business model and view; a task entry takes the orgid of
     * every task process row for the period, data type and version under the user's role. Missing
     * params or another entry type give an empty set.
     */
    private Set<Long> getUserPermEntityIds() {
        Set<Long> result = new HashSet<>(16);
        ReportSubmitRangeViewParam params = this.getParams();
        if (params == null) {
            return result;
        }
        if (params.getReportSubmitEnterEnum() == ProcessTypeEnum.REPORT) {
            return new ReportPreparationListHelper().getEntityTreeIdSet(
                    params.getModelId(),
                    params.getSchemeId(),
                    params.getBizModelId(),
                    params.getEntityViewId());
        } else if (params.getReportSubmitEnterEnum() == ProcessTypeEnum.TASK) {
            // 执行报表任务权限管理接口，取可控组织ID。
            TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(this.getModelId(), params.getRole(), null, this.getView());
            List<Map<String, Object>> rst = taskTreePanelDraw.getTaskProcessMapList(null, null,
                    params.getPeriodId(), params.getDataTypeId(), params.getVersionId());
            if (CollectionUtils.isNotEmpty(rst)) {
                for (Map<String, Object> row : rst) {
                    Long _orgId = (Long) row.get("orgid");
                    result.add(_orgId);
                }
            }
        }
        return result;
    }

    /**
     * Opens the entity member F7 to add organizations to the left grid, limited to
     * getUserPermEntityIds; it does nothing without params or permitted organizations. The chosen
     * members come back through closedCallBack under addRowActionId.
     */
    private void addRowF7() {
        ReportSubmitRangeViewParam params = this.getParams();
        if (params == null) {
            return;
        }
        // 1. 获取有权限范围的entityIds
        Set<Long> entityTreeIdSet = getUserPermEntityIds();
        if (CollectionUtils.isEmpty(entityTreeIdSet)) {
            return;
        }
        // 2. 组织F7元数据设置
        RangeF7Param param = new RangeF7Param();
        param.setCanSelectBudgetPeriodRoot(false);
        param.setEnableView(false);
        List<QFilter> qFilters = new ArrayList<>(16);
        DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(params.getEntityViewId(), "eb_dimensionview", "id,number,name,source,usage,version,viewgroup.id");
        QFilter qFilter;
        // With an existing entity view the filter goes through view membership by memberid;
        // otherwise it filters members by id directly.
        if (view != null) {
            qFilter = new QFilter("view", "=", params.getEntityViewId());
            qFilter.and("memberid", "in", entityTreeIdSet);
        } else {
            qFilter = new QFilter("id", "in", entityTreeIdSet);
        }
        qFilters.add(qFilter);
        param.setqFilters(qFilters);
        param.setOpenProperty(false);
        FormShowParameter formShowParameter = new FormShowParameter();
        param.setShowParameter(formShowParameter);
        param.setPattern(F7PatternEnum.NORMAL);
        // The callback id links the F7 result to closedCallBack, and the selectable range is
        // restricted to RangeEnum.ONLY.
        param.setCloseCallBack(new CloseCallBack(this, addRowActionId));
        List<String> useRange = new ArrayList<>();
        useRange.add(RangeEnum.ONLY.getIndex() + "");
        param.setUserRange(useRange);
        param.setShowDisableVisible(false);
        // 3. 获取列表中已经有的组织，并传递到F7参数中
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ORGENTRYENTITY);
        // Existing rows that have a number are passed to the F7 as member conditions with range
        // ONLY; rows without a number are skipped.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            List<MemberCondition> members = new ArrayList<>(16);
            for (DynamicObject dynamicObject : entryEntity) {
                if (dynamicObject == null || StringUtils.isEmpty(dynamicObject.getString("submitorgnumber"))) {
                    continue;
                }
                members.add(new MemberCondition(dynamicObject.getString("submitorgnumber"),
                        dynamicObject.getString("submitorgname"),
                        null,
                        RangeEnum.ONLY.getIndex() + ""));
            }
            param.setCon_list(members);
        }
        // 4. 打开F7
        CustomF7utils.openCustomF7Range(params.getModelId(),
                SysDimensionEnum.Entity.getNumber(),
                params.getEntityViewId(),
                this.getView(),
                param);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // No extra handling beyond the base class.
        super.beforeDoOperation(args);
    }

    @Override
    public Long getModelId() {
        // Uses the model id from params instead of the base lookup, 0 when the form has no params.
        ReportSubmitRangeViewParam params = this.getParams();
        if (params == null) {
            return 0L;
        }
        return params.getModelId();
    }

    private void fillUserInfo() {
        // Sets the applier to the current user and lets BasicInfoHelper fill the related form
        // info, then shows the applier's name, phone, avatar and company. If no applier is
        // available afterwards, a tip is shown and the labels are left as they are.
        IDataModel dataModel = this.getModel();
        dataModel.setValue("applier", UserUtils.getUserId());
        BasicInfoHelper.setFormInfo(dataModel, this.getView(), true);
        DynamicObject object = (DynamicObject) dataModel.getValue("applier");
        if (null == object) {
            this.getView().showTipNotification(ResManager.loadKDString("获取用户信息失败。", "EbAdjustBillEditPlugin_24", "epm-eb-formplugin"));
            return;
        }
        Label label = this.getControl("appliertag");
        label.setText(object.getString("name"));
        label = this.getControl("userphone");
        label.setText(object.getString("phone"));

        Image pic = this.getControl("userpic");
        Long userId = object.getLong("id");
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // The avatar lookup takes a list, so the single user id is wrapped and the same id reads
        // the path back.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        pic.setUrl(userPics.get(userId));
        //设置单位
        DynamicObject dynamicObjectCompany = (DynamicObject) dataModel.getValue("company");
        // The company label shows the company name, or is cleared when there is none; it is
        // skipped only when the control does not exist.
        if (dynamicObjectCompany != null && (label = this.getControl("companytag")) != null) {
            label.setText(dynamicObjectCompany.getString("name"));
        } else if (dynamicObjectCompany == null && (label = this.getControl("companytag")) != null) {
            label.setText("");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the action id of the closed child form: added organizations, a department
        // switch, the examine result, or the unprepared-report confirmation.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (addRowActionId.equals(actionId)) {
            // 获取选择的组织
            DynamicObjectCollection backMemb = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            // Closing the F7 without a choice returns null or an empty collection, and nothing
            // changes.
            if (backMemb == null || CollectionUtils.isEmpty(backMemb)) {
                return;
            }
            // More than 5000 members gets one message and more than 100 another, so in effect at
            // most 100 organizations can be added per selection; for example, 150 members get the
            // 100-organization message.
            if (backMemb.size() > 5000) {
                this.getView().showTipNotification(ResManager.loadResFormat("最多仅支持选择%1条记录。", "BgFloatSettingPlugin_22",
                        "epm-eb-formplugin",
                        "5000"));
                return;
            }

            if (backMemb.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin"));
                return;
            }
            // 将选择的组织添加到左侧列表中
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ORGENTRYENTITY);
            // Numbers already in the grid are used to skip members that are already listed.
            Set<String> existOrgNumbers = new HashSet<>(16);
            for (DynamicObject dynamicObject : entryEntity) {
                existOrgNumbers.add(dynamicObject.getString("submitorgnumber"));
            }
            EntryGrid entryGrid = ((EntryGrid) this.getControl(ORGENTRYENTITY));
            // The current grid selection is captured before rows are added and restored after the
            // refresh.
            int[] selectRows = entryGrid.getSelectRows();
            this.getModel().beginInit();
            // One row is pre-created per returned member. A member already listed has its
            // pre-created row deleted and index is not advanced; deleting moves later rows up by
            // one, so the next member is written to the freed index. Example: 3 rows, 3 members
            // with the second a duplicate: rows 3, 4, 5 are created, the first member goes to 3,
            // row 4 is deleted, and the third member goes to row 4.
            int[] createNewEntryRow = this.getModel().batchCreateNewEntryRow(ORGENTRYENTITY, backMemb.size());
            int index = 0;
            // 被选中的组织
            Map<Long, Integer> selectedOrgIdMap = new HashMap<>(16);
            for (DynamicObject member : backMemb) {
                if (existOrgNumbers.contains(member.getString("number"))) {
                    this.getModel().deleteEntryRow(ORGENTRYENTITY, createNewEntryRow[index]);
                    continue;
                }
                selectedOrgIdMap.put(member.getLong("id"), createNewEntryRow[index]);
                this.getModel().setValue("submitorgid", member.getLong("id"), createNewEntryRow[index]);
                this.getModel().setValue("submitorgnumber", member.getString("number"), createNewEntryRow[index]);
                this.getModel().setValue("submitorgname", member.getString("name"), createNewEntryRow[index]);
                index++;
            }
            // Report counts are computed only for the newly added organizations, with the same
            // filter as the opening fill; an organization with no matching report gets 0.
            Map<Long, Set<Long>> entityTemplateIdMap = initReportProcessMap(selectedOrgIdMap.keySet());
            for (Map.Entry<Long, Integer> entry : selectedOrgIdMap.entrySet()) {
                int count = 0;
                Set<Long> templateIds = entityTemplateIdMap.get(entry.getKey());
                if (CollectionUtils.isNotEmpty(templateIds)) {
                    count = templateIds.size();
                }
                this.getModel().setValue(REPORTCOUNT, count, entry.getValue());
            }

            this.getModel().endInit();
            this.getView().updateView(ORGENTRYENTITY);
            if (selectRows != null && selectRows.length > 0) {
                entryGrid.selectRows(selectRows, selectRows[0]);
            }
        } else if ("switchdept".equals(actionId)) {
            // The department picker returns JSON of string fields, or null when closed without a
            // choice; a value updates the form through BasicInfoHelper.
            String data = (String) closedCallBackEvent.getReturnData();
            // 选择的部门信息，可以为空
            if (data != null) {
                IDataModel dataModel = this.getModel();
                @SuppressWarnings("unchecked") Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
                BasicInfoHelper.setFormInfo(dataModel, this.getView(), dataMap);
            }
        } else if ("examineCheckResult".equals(actionId)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // Only the exact value "success" continues.
            if (!"success".equals(returnData)) {
                return;
            }
            // Both checks are off for this run: the user has handled the examine result, and the
            // unprepared check comes earlier in submitReport, so it had already passed.
            submitReport(false, false);
        } else if ("rptPreparedCheckResult".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The confirmation returns a map; the user's do-not-prompt choice is saved first, then
            // a result of "true" runs the submission again with the prepared check off and the
            // examine check still on.
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                //记录操作,无需再次提示
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(), this.getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    this.submitReport(true, false);
                }
            }
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Each row click rebuilds the report grid from all organizations currently selected in the
        // left grid, not only the clicked row.
        RowClickEventListener.super.entryRowClick(evt);
        fillRightEntry();
    }

    /**
     * Reads submitorgid from each selected row of the organization grid; no selection gives an
     * empty set.
     */
    private Set<Long> getSelectOrgIds() {
        Set<Long> selectOrgIds = new HashSet<>(16);
        // 获取选中的行
        EntryGrid entryGrid = (EntryGrid) this.getControl(ORGENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ORGENTRYENTITY, selectRow);
            long submitorgid = entryRowEntity.getLong("submitorgid");
            selectOrgIds.add(submitorgid);
        }
        return selectOrgIds;
    }

    /**
     * With no ids it loads every template of the current model; with ids it filters by id alone
     * and drops the model filter. Both callers pass null, so the model filter applies.
     */
    private Map<Object, DynamicObject> queryTemplateMap(Set<Long> selectTemplateIds) {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if (CollectionUtils.isNotEmpty(selectTemplateIds)) {
            qFilter = new QFilter("id", "in", selectTemplateIds);
        }
        return BusinessDataServiceHelper.loadFromCache("eb_templateentity",
                "id, name, number, templatetype,",
                new QFilter[]{qFilter});
    }

    /**
     * Same pattern for organizations; its only caller passes the non-empty selected ids, so the id
     * filter applies.
     */
    private Map<Object, DynamicObject> queryEntityMap(Set<Long> selectOrgIds) {
        QFilter qFilter = new QFilter("model", "in", getModelId());
        if (CollectionUtils.isNotEmpty(selectOrgIds)) {
            qFilter = new QFilter("id", "in", selectOrgIds);
        }
        return BusinessDataServiceHelper.loadFromCache("epm_entitymembertree",
                "id, number, name",
                new QFilter[]{qFilter});
    }

    private void fillRightEntry() {
        // The grid is cleared first, so an empty selection, a missing submit type, or
        // organizations without reports all leave the report grid empty.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(REPORTENTRYENTITY);
        this.getModel().endInit();
        this.getView().updateView(REPORTENTRYENTITY);
        ReportSubmitTypeEnum submitType = this.getSubmitType();
        if (submitType == null) {
            return;
        }
        // 1. 获取所有已经选中的组织
        Set<Long> selectOrgIds = getSelectOrgIds();
        if (CollectionUtils.isEmpty(selectOrgIds)) {
            return;
        }
        //所有的业务模板
        Map<Object, DynamicObject> templateMap = queryTemplateMap(null);
        //选中的组织
        Map<Object, DynamicObject> orgMap = queryEntityMap(selectOrgIds);

        Map<Long, String> rptApproveDescFromCache = this.getRptApproveDescFromCache();
        // 查询所有的报表
        int rptCount = 0;
        // Report processes are counted first so all rows can be created in one batch; for example,
        // organization A with 2 reports and B with 3 gives 5 rows.
        Map<Long, Set<ReportProcess>> entityReportProcessMap =
                CommitCommandUtil
                        .initReportProcessListMap(selectOrgIds, null, getParams(), getView());
        for (Map.Entry<Long, Set<ReportProcess>> entry : entityReportProcessMap.entrySet()) {
            rptCount += entry.getValue().size();
        }
        if (rptCount == 0) {
            return;
        }
        this.getModel().beginInit();
        int[] createNewEntryRow = this.getModel().batchCreateNewEntryRow(REPORTENTRYENTITY, rptCount);
        int index = 0;
        // Filling walks the selected organizations and their processes in turn, with index
        // stepping through the pre-created rows; each row gets its cached approval note by report
        // process id.
        for (Long selectOrgId : selectOrgIds) {
            Set<ReportProcess> reportProcesses = entityReportProcessMap.get(selectOrgId);
            if (CollectionUtils.isEmpty(reportProcesses)) {
                continue;
            }
            for (ReportProcess reportProcess : reportProcesses) {
                // 审批说明
                String approveDesc = rptApproveDescFromCache.get(reportProcess.getId());
                DynamicObject templateDynamicObject = templateMap.get(reportProcess.getTemplateId());
                DynamicObject orgDynamicObject = orgMap.get(reportProcess.getEntityId());
                renderReportEntryRow(createNewEntryRow[index], reportProcess.getId(), reportProcess.getStatus(), approveDesc,
                        templateDynamicObject, orgDynamicObject);
                index++;
            }
        }
        this.getModel().endInit();
        this.getView().updateView(REPORTENTRYENTITY);
    }


    /**
     * Writes one report row. Template fields are set only when the template was found and the
     * organization name only when the organization was found; process id, status and note are
     * always set, and the note may be null.
     */
    private void renderReportEntryRow(Integer rowIndex, Long reportProcessId, String
            reportStatus, String approveDesc, DynamicObject templateDynamicObject, DynamicObject orgDynamicObject) {
        if (templateDynamicObject != null) {
            this.getModel().setValue("templatetype", templateDynamicObject.getString("templatetype"), rowIndex);
            this.getModel().setValue("reportname", templateDynamicObject.getString("name"), rowIndex);
            this.getModel().setValue("reportnumber", templateDynamicObject.getString("number"), rowIndex);
            this.getModel().setValue("templateid", templateDynamicObject.getLong("id"), rowIndex);
        }
        if (orgDynamicObject != null) {
            this.getModel().setValue("reportorgname", orgDynamicObject.getString("name"), rowIndex);
        }
        this.getModel().setValue("reportprocessid", reportProcessId, rowIndex);
        this.getModel().setValue("reportstatus", reportStatus, rowIndex);
        this.getModel().setValue("approvedesc", approveDesc, rowIndex);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String fieldName = hyperLinkClickEvent.getFieldName();
        // 点击报表数展开报表面板
        if (REPORTCOUNT.equals(fieldName)) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.setCollapse("splitpanelap1", false);
        }
    }

    /**
     * Submit type from params, or null when there are no params, in which case both grid fills do
     * nothing.
     */
    public ReportSubmitTypeEnum getSubmitType() {
        ReportSubmitRangeViewParam params = this.getParams();
        if (params != null) {
            return params.getReportSubmitTypeEnum();
        }
        return null;
    }

    /**
     * Opens eb_userdeptlist as a modal form for the current applier. The user id is passed only
     * when an applier is set, the department id only when a department is also set, and position
     * only with both. The choice comes back through closedCallBack under the switchdept action id.
     */
    private void selectDept() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_userdeptlist");
        Object user = this.getModel().getValue("applier");
        Object dept = this.getModel().getValue("department");
        String position = (String) this.getModel().getValue("position");
        if (user instanceof DynamicObject) {
            formShowParameter.setCustomParam("user", ((DynamicObject) user).getString("id"));
            if (dept instanceof DynamicObject) {
                formShowParameter.setCustomParam("dept.id", ((DynamicObject) dept).getString("id"));
                if (position != null) {
                    formShowParameter.setCustomParam("position", position);
                }
            }
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "switchdept"));
        this.getView().showForm(formShowParameter);
    }
}
