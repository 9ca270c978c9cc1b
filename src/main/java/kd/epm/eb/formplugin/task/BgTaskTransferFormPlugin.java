/*
 * Lists the budget task assignments of the chosen executors and lets the user hand selected ones
 * over to other people. A search clears the grid entryentity1 and then runs a chain of queries:
 * first the task packages that match the model and header filters, then their tasks, then the task
 * process rows that carry a chosen executor, and then the report process status of each process.
 * The surviving rows fill the grid sorted by package and task sequence. beforeF7Select narrows
 * each header picker by the choices already made, so a model must be chosen before business model,
 * package, period, version or data type. The page-cache entry "taskPackageCache" holds a
 * non-manager's package-to-task/org scope for the current model; it is written by the package
 * picker or by search, read by search, and dropped when the model changes.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TaskProcessStateEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.task.BgTaskProcessServiceHelper;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.executeanalyse.ReportFormPlugin;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * Registers itself as the F7 listener of each header picker and as the data-bind listener of the
 * result grid, so rows of closed tasks are restyled each time the grid binds.
 */
public class BgTaskTransferFormPlugin extends ReportFormPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {

    private static final Log LOG = LogFactory.getLog(BgTaskTransferFormPlugin.class);

    private static final String MODEL = "model";

    private static final String BIZMODEL = "bizmodel";

    private static final String TASK_PACKAGE = "task_package";

    private static final String TASK = "task";

    private static final String BUDGET_PERIOD = "budget_period";

    private static final String VERSION = "version";

    private static final String DATA_TYPE = "data_type";

    private static final String ENTRY_ENTITY = "entryentity1";

    private static final String BTN_TRANSFER = "btn_transfer";

    /**
     * registerListener splits this list on commas and hooks each key that resolves to a
     * BasedataEdit. executor and supervisor are hooked too, but beforeF7Select has no case for
     * them, so their pickers open with their default filters.
     */
    private static final String F7_KEYS = "model,bizmodel,task_package,task,executor,supervisor,budget_period,version,data_type";

    /**
     * Maps each member-picker property name to the system dimension number used to open its member
     * F7. Keys must equal the property names, because beforeF7Select looks them up by the changed
     * property's name.
     */
    private static HashMap<String, String> dimensionMap = new HashMap<>(3);

    static {
        dimensionMap.put(BUDGET_PERIOD, SysDimensionEnum.BudgetPeriod.getNumber());
        dimensionMap.put(VERSION, SysDimensionEnum.Version.getNumber());
        dimensionMap.put(DATA_TYPE, SysDimensionEnum.DataType.getNumber());
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] f7Keys = F7_KEYS.split(",");
        for (String key : f7Keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
        // Clicks on toolbar "toolbarap" reach itemClick, where only btn_transfer is handled.
        addItemClickListeners("toolbarap");

        ReportFilter reportFilter = this.getControl("reportfilterap");
        // The filter panel's search event goes to search, the same method the transfer callback
        // reruns, so both paths fill the grid the same way.
        reportFilter.addSearchListener(this::search);
        EntryGrid dispatchGrid = this.getControl(ENTRY_ENTITY);
        dispatchGrid.addDataBindListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        if(IDUtils.isNull(model)){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue(MODEL, model);
        // The grid is disabled because rows come only from search and are not entered by hand.
        this.getView().setEnable(Boolean.FALSE, new String[]{ENTRY_ENTITY});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        String propName = beforeF7SelectEvent.getProperty().getName();
        Long modelId = this.getModelId();
        switch (propName) {
            case MODEL:
                // 体系过滤
                List<QFilter> qFilterList = ((BasedataEdit)this.getControl(MODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                // For the model picker the list filter is replaced with a new one built from the
                // control's own filters plus the user's model filter, so the qFilters list taken
                // above is not used in this case.
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                break;
            case BIZMODEL:
                // getModelId returns 0 rather than null when no model is chosen, so 0 is the "no
                // model" marker here.
                if(modelId == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(new QFilter(MODEL, "=", modelId));
                break;
            case TASK_PACKAGE:
                if(modelId == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(new QFilter("model", "=", modelId));
                // Header multi-select fields are collections whose elements carry the chosen id
                // under fbasedataid.id. Business model, period, version and data type narrow the
                // packages the same way getTaskPackageMap does, so the picker offers the packages
                // that search can also find.
                DynamicObjectCollection bizModel = getModel().getDataEntity().getDynamicObjectCollection(BIZMODEL);
                if (CollectionUtils.isNotEmpty(bizModel)) {
                    Set<Long> bizModelIds = bizModel.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                            .collect(Collectors.toSet());
                    qFilters.add(new QFilter("bizmodel", "in", bizModelIds));
                }

                DynamicObjectCollection budgetPeriod = getModel().getDataEntity().getDynamicObjectCollection(BUDGET_PERIOD);
                if (CollectionUtils.isNotEmpty(budgetPeriod)) {
                    Set<Long> budgetPeriodIds = budgetPeriod.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                            .collect(Collectors.toSet());
                    qFilters.add(new QFilter("year", "in", budgetPeriodIds));
                }
                DynamicObjectCollection version = getModel().getDataEntity().getDynamicObjectCollection(VERSION);
                if (CollectionUtils.isNotEmpty(version)) {
                    Set<Long> versionIds = version.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                            .collect(Collectors.toSet());
                    qFilters.add(new QFilter("version", "in", versionIds));
                }
                DynamicObjectCollection dataType = getModel().getDataEntity().getDynamicObjectCollection(DATA_TYPE);
                if (CollectionUtils.isNotEmpty(dataType)) {
                    Set<Long> dataTypeIds = dataType.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                            .collect(Collectors.toSet());
                    qFilters.add(new QFilter("datatype", "in", dataTypeIds));
                }
                // A non-manager is limited to the packages in the scope returned by the service.
                // When that scope is empty, the id set stays empty, the IN filter is still added,
                // and nothing is cached.
                boolean modelManager = MemberPermHelper.isModelManager(modelId);
                if (!modelManager) {
                    Map<Long, Set<String>> taskPackageMap = TaskDecomposeService.getInstance().getUserManageTaskOrg(modelId, UserUtils.getUserId());
                    LOG.info(String.format("userManageTaskOrg:%s", SerializationUtils.toJsonString(taskPackageMap)));
                    Set<Long> taskPackageIds = new HashSet<>(16);
                    if(!CollectionUtils.isEmpty(taskPackageMap)){
                        taskPackageIds.addAll(taskPackageMap.keySet());
                        // Caching the scope here lets search reuse it without calling the service
                        // again for the same model.
                        this.getView().getPageCache().put("taskPackageCache", SerializationUtils.serializeToBase64(taskPackageMap));
                    }
                    qFilters.add(new QFilter("id", "in", taskPackageIds));
                }
                // This filter is added only when the service returns a non-empty set; an empty set
                // leaves the package list unnarrowed by it.
                Set<Long> existNoUnableTaskPackageIds = BgTaskDeployListService.getInstance().getExistNoUnableTaskPackageIds(modelId);
                if(!existNoUnableTaskPackageIds.isEmpty()){
                    qFilters.add(new QFilter("id", "in", existNoUnableTaskPackageIds));
                }
                break;
            case TASK:
                // Tasks can only be picked within the chosen packages. The UNABLE exclusion
                // matches getTaskMap, so any picked task can also appear in a search.
                DynamicObjectCollection taskPackage = getModel().getDataEntity().getDynamicObjectCollection(TASK_PACKAGE);
                if(CollectionUtils.isEmpty(taskPackage)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择任务包名称。", "BgTaskTransferFormPlugin_1", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> taskPackageIds = taskPackage.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                qFilters.add(new QFilter("tasklist", "in", taskPackageIds));
                qFilters.add(new QFilter("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue()));
                break;
            case BUDGET_PERIOD:
            case VERSION:
            case DATA_TYPE:
                if(modelId == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Opens a multi-select member picker on the dimension mapped from this property,
                // returning ListSelectedRow rows. The root member cannot be selected.
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimensionMap.get(propName)), ListSelectedRow.class.getName());
                f7Param.setCanSelectRoot(false);
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
                break;
            default:
                break;
        }
    }

    @Override
    public Long getModelId() {
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_TRANSFER.equals(itemKey)) {
            // 打开所选任务的转交设置
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectedRows = entryGrid.getSelectRows();
            if (selectedRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择任务进行转交。", "BgTaskTransferFormPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            List<TaskTransferDto> taskList = new ArrayList<>(selectedRows.length);
            for (int i = 0; i < selectedRows.length; i++) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRows[i]);
                // Rows that return null are skipped. If every selected row is null, no form opens
                // and no tip is shown.
                if (rowObj != null) {
                    Long taskId = rowObj.getLong("taskid");
                    String taskPackageName = rowObj.getString("task_package_name");
                    String executorIds = rowObj.getString("executorids");
                    Long orgId = rowObj.getLong("orgid");
                    TaskTransferDto taskTransferDto = new TaskTransferDto();
                    taskTransferDto.setTaskId(taskId);
                    taskTransferDto.setTaskPackageName(taskPackageName);
                    taskTransferDto.setExecutorIds(executorIds);
                    taskTransferDto.setOrgId(orgId);
                    taskList.add(taskTransferDto);
                }
            }
            if(taskList.size() == 0){
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eb_task_transfer_setting");
            parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(taskList));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskTransferFormPlugin_3", "epm-eb-formplugin", new Object[0]));
            // The action id "transfer_callback" is the one closedCallBack matches to refresh the
            // grid.
            parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
            this.getView().showForm(parameter);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if("transfer_callback".equals(actionId)){
            this.getView().showSuccessNotification(ResManager.loadKDString("转交成功。",
                    "BgTaskTransferFormPlugin_5", "epm-eb-formplugin", new Object[0]));
            search(null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            this.getView().getPageCache().remove("taskPackageCache");
            Long modelId = this.getModelId();
            if (IDUtils.isNotNull(modelId)) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
        }
    }

    /**
     * Steps run in a fixed order because each query is keyed by the previous result: packages,
     * tasks, processes, report statuses, rows. An empty result at any step ends the search with an
     * empty grid, because the grid is cleared first.
     */
    public void search(SearchEvent event) {
        // Clearing before any check means every early return leaves an empty grid rather than rows
        // from an earlier search.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        Long modelId = this.getModelId();
        if(IDUtils.isNull(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 查询执行人
        DynamicObjectCollection qryExecutors = getModel().getDataEntity().getDynamicObjectCollection("executor");
        if(CollectionUtils.isEmpty(qryExecutors)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择执行人。", "BgTaskTransferFormPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Keys are package ids, and taskMap below is keyed by task id; later lookups rely on both
        // keyings.
        Map<Object, DynamicObject> taskPackageMap = getTaskPackageMap(modelId);
        if (CollectionUtils.isEmpty(taskPackageMap)) {
            LOG.info("[BgTaskDeliverFormPlugin#search] taskPackageMap is empty");
            return;
        }

        Map<Object, DynamicObject> taskMap = getTaskMap(taskPackageMap.keySet());
        Set<Long> qryExecutorIds = qryExecutors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                .collect(Collectors.toSet());
        DynamicObject[] taskProcessArr = getTaskProcessCollection(taskMap, qryExecutorIds);
        if (taskProcessArr.length == 0) {
            LOG.info("[BgTaskDeliverFormPlugin#search] not found any task");
            return;
        }

        // Keyed by task process id, not template id. Only processes that appear here reach the
        // grid.
        Map<Long, String> templateStatusMap = getTaskTemplateIds(modelId, taskProcessArr, taskMap, taskPackageMap);
        if(CollectionUtils.isEmpty(templateStatusMap)){
            LOG.info("[BgTaskDeliverFormPlugin#search] not found any template");
            return;
        }

        List<TaskTransferDto> taskTransferDtoList = getTaskTransferList(taskProcessArr, qryExecutorIds, taskMap, templateStatusMap);
        fillEntryEntity(taskTransferDtoList);
    }

    /**
     * Builds one ReportProcess key per task process row, with template and org from the process
     * and period, data type and version from its task package. It then loads matching
     * eb_reportprocess rows. The result maps task process id to the status of its own report
     * process, and only task processes present in it count in later steps.
     */
    private Map<Long, String> getTaskTemplateIds(Long modelId, DynamicObject[] taskProcessArr, Map<Object, DynamicObject> taskMap, Map<Object, DynamicObject> taskPackageMap) {
        // The list is built in the same order as taskProcessArr, and the loop near the end relies
        // on index i being aligned across both arrays.
        List<ReportProcess> reportProcessList = new ArrayList<>(taskProcessArr.length);
        for (DynamicObject taskProcess : taskProcessArr) {
            Long taskId = taskProcess.getLong("task.id");
            // Processes are loaded with task.id in taskMap's keys, and tasks with tasklist in
            // taskPackageMap's keys, so both lookups find an entry.
            DynamicObject taskObj = taskMap.get(taskId);
            Long taskPackageId = taskObj.getLong("tasklist.id");
            DynamicObject taskPackage = taskPackageMap.get(taskPackageId);
            ReportProcess reportProcess = new ReportProcess(modelId, taskProcess.getLong("template.id"),
                    taskProcess.getLong("org.id"), taskPackage.getLong("year.id"), taskPackage.getLong("datatype.id"),
                    taskPackage.getLong("version.id"));
            reportProcessList.add(reportProcess);
        }
        // Each dimension is filtered with its own IN set rather than per combination. A report
        // process whose template, org, period, version and data type each appear somewhere in the
        // list matches here, even if no single task process has that exact combination; each task
        // process is matched to its exact combination below.
        QFilter reportFilter = new QFilter("model", "=", modelId);
        Set<Long> templateIds = reportProcessList.stream().map(process -> process.getTemplateId()).collect(Collectors.toSet());
        reportFilter.and(new QFilter("template.id", "in", templateIds));
        Set<Long> orgIds = reportProcessList.stream().map(process -> process.getEntityId()).collect(Collectors.toSet());
        reportFilter.and(new QFilter("entity.id", "in", orgIds));
        Set<Long> periodIds = reportProcessList.stream().map(process -> process.getPeriodId()).collect(Collectors.toSet());
        reportFilter.and(new QFilter("period.id", "in", periodIds));
        Set<Long> versionIds = reportProcessList.stream().map(process -> process.getVersionId()).collect(Collectors.toSet());
        reportFilter.and(new QFilter("version.id", "in", versionIds));
        Set<Long> dataTypeIds = reportProcessList.stream().map(process -> process.getDataTypeId()).collect(Collectors.toSet());
        reportFilter.and(new QFilter("datatype.id", "in", dataTypeIds));

        // The header task_state picks the allowed report statuses: UNDO allows one set of codes
        // and DONE allows one code. Any other value adds no status filter.
        String taskState = this.getModel().getDataEntity().getString("task_state");
        if (TaskProcessStateEnum.UNDO.getCode().equals(taskState)) {
            List<String> stateList = Arrays.asList("0", "3", "7");
            reportFilter.and(new QFilter("status", "in", stateList));
        } else if (TaskProcessStateEnum.DONE.getCode().equals(taskState)) {
            reportFilter.and(new QFilter("status", "=", "5"));
        }

        DynamicObject[] reportProcessArr = BusinessDataServiceHelper.load("eb_reportprocess", "template.id,entity.id,period.id,version.id,datatype.id,status",
                reportFilter.toArray());
        // Each task process takes the status of the report process with its exact template, org,
        // period, version and data type.
        Map<String, String> reportStateMap = new HashMap<>(reportProcessArr.length);
        for (DynamicObject reportProcess : reportProcessArr) {
            // Builds the exact-combination key; template 11, org 22, period 33, version 44 and
            // data type 55 give "11_22_33_44_55". If two loaded rows share a key, the later one
            // overwrites the earlier.
            String key = reportProcess.getLong("template.id") + "_" + reportProcess.getLong("entity.id") + "_" + reportProcess.getLong("period.id") + "_" + reportProcess.getLong("version.id") + "_" + reportProcess.getLong("datatype.id");
            reportStateMap.put(key, reportProcess.getString("status"));
        }
        Map<Long, String> templateStateMap = new HashMap<>(taskProcessArr.length);
        // Process i is matched through reportProcessList.get(i). A process with no report process
        // of its exact combination, or one filtered out by task_state, is left out.
        for (int i = 0; i < taskProcessArr.length; i++) {
            ReportProcess process = reportProcessList.get(i);
            String status = reportStateMap.get(process.getTemplateId() + "_" + process.getEntityId() + "_" + process.getPeriodId() + "_" + process.getVersionId() + "_" + process.getDataTypeId());
            if (status != null) {
                templateStateMap.put(taskProcessArr[i].getLong("id"), status);
            }
        }

        return templateStateMap;
    }


    private void fillEntryEntity(List<TaskTransferDto> taskTransferDtoList) {
        // Batch-creates one grid row per DTO and writes each field at the matching index from
        // rows. An empty or null list leaves the grid as it is, which search has already cleared.
        if (CollectionUtils.isEmpty(taskTransferDtoList)) {
            return;
        }
        int entryRowCounts = taskTransferDtoList.size();
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, entryRowCounts);
        int i = 0;
        for (TaskTransferDto taskTransferDto : taskTransferDtoList) {
            this.getModel().setValue("task_package_name", taskTransferDto.getTaskPackageName(), rows[i]);
            this.getModel().setValue("taskid", taskTransferDto.getTaskId(), rows[i]);
            this.getModel().setValue("task_name", taskTransferDto.getTaskName(), rows[i]);
            this.getModel().setValue("task_state_name", taskTransferDto.getTaskStateName(), rows[i]);
            // Stores the raw status value, which setCloseTaskFontColor compares against CLOSE to
            // grey out the task name.
            this.getModel().setValue("subtaskstatus", taskTransferDto.getSubTaskStatus().getValue(), rows[i]);
            this.getModel().setValue("orgid", taskTransferDto.getOrgId(), rows[i]);
            this.getModel().setValue("org_name", taskTransferDto.getOrgName(), rows[i]);
            this.getModel().setValue("executorids", taskTransferDto.getExecutorIds(), rows[i]);
            this.getModel().setValue("executor_name", taskTransferDto.getExecutorNames(), rows[i]);
            this.getModel().setValue("supervisor_name", taskTransferDto.getSupervisorNames(), rows[i]);
            Date startDate = taskTransferDto.getStartData();
            // Begin and end dates are left blank when unset. The modify date is formatted without
            // a null check, with seconds included.
            if(startDate != null){
                this.getModel().setValue("begin_date", DateTimeUtils.format(startDate, "yyyy-MM-dd"), rows[i]);
            }
            Date endDate = taskTransferDto.getEndDate();
            if(endDate != null){
                this.getModel().setValue("end_date", DateTimeUtils.format(endDate, "yyyy-MM-dd"), rows[i]);
            }
            this.getModel().setValue("modifier_name", taskTransferDto.getModifierName(), rows[i]);
            this.getModel().setValue("modify_date", DateTimeUtils.format(taskTransferDto.getModifyDate(), "yyyy-MM-dd HH:mm:ss"), rows[i]);
            i++;
        }
        // Pushes the batch of setValue calls to the client in one refresh of the grid.
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        setCloseTaskFontColor();
    }

    private void setCloseTaskFontColor() {
        // For each row whose stored subtaskstatus equals the CLOSE value, sets the task_name
        // cell's foreground to #999999. setCellStyle is called only when at least one row matched.
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowCount <= 0) {
            return;
        }

        List<CellStyle> styleList = new ArrayList<>(16);
        for (int i = 0; i < rowCount; i++) {
            if(SubTaskStatusEnum.CLOSE.getValue().equals(getModel().getValue("subtaskstatus", i))){
                CellStyle style = new CellStyle();
                style.setFieldKey("task_name");
                style.setRow(i);
                style.setForeColor("#999999");
                styleList.add(style);
            }
        }

        if (!styleList.isEmpty()) {
            EntryGrid control = this.getControl(ENTRY_ENTITY);
            control.setCellStyle(styleList);
        }
    }

    /**
     * Turns task process rows into grid rows. It keeps only processes that have a report status,
     * applies the user's task/org scope, and keeps one row per task and org pair. The result is
     * sorted by package seq and then task seq.
     */
    private List<TaskTransferDto> getTaskTransferList(DynamicObject[] taskProcessArr, Set<Long> qryExecutorIds, Map<Object, DynamicObject> taskMap,
                                             Map<Long, String> templateStatusMap) {
        // Built first so that each row's state reflects every report status of its task and org
        // pair, not just the first process seen.
        Map<String, Set<String>> taskStateMap = getTaskStateMap(taskProcessArr, templateStatusMap);
        Set<Long> taskTemplateIds = templateStatusMap.keySet();
        Set<String> taskSet = new HashSet<>(taskProcessArr.length);

        // 用户可以管控的任务包id+任务id+组织id
        Map<Long, Set<String>> taskPackageMap = null;
        // The scope is present only if the package picker or getTaskPackageMap cached it for the
        // current model. Without it, no scope filter applies here.
        String taskPackageCache = this.getView().getPageCache().get("taskPackageCache");
        if(StringUtils.isNotEmpty(taskPackageCache)){
            taskPackageMap = (Map<Long, Set<String>>) SerializationUtils.deSerializeFromBase64(taskPackageCache);
        }

        List<TaskTransferDto> taskTransferDtoList = new ArrayList<>(taskProcessArr.length);
        for (DynamicObject taskProcessObj : taskProcessArr) {
            Long processId = taskProcessObj.getLong("id");
            if (taskTemplateIds.contains(processId)) {
                Long taskId = taskProcessObj.getLong("task.id");
                Long orgId = taskProcessObj.getLong("org.id");
                DynamicObject taskObj = taskMap.get(taskId);
                if(taskObj != null){
                    Long taskPackageId = taskObj.getLong("tasklist.id");
                    if(taskPackageMap != null){
                        Set<String> taskOrgSet = taskPackageMap.get(taskPackageId);
                        // A process is dropped only when its package has a scope set and that set
                        // lacks "taskId_orgId". For example, with scope {7: {"100_200"}}, task 100
                        // for org 201 in package 7 is skipped, while packages absent from the map
                        // pass.
                        if(taskOrgSet != null && !taskOrgSet.contains(taskId + "_" + orgId)){
                            continue;
                        }
                    }
                }
                // One row per task and org: several processes, such as one per template, for task
                // 100 and org 200 share the key "100!!200", and only the first in load order
                // becomes a row.
                if(!taskSet.contains(taskId + "!!" + orgId)){
                    taskSet.add(taskId + "!!" + orgId);
                }else{
                    continue;
                }
                // Removes executors outside the queried set from the loaded process, so the ids
                // and names shown, and later passed to the transfer form, cover only the queried
                // executors. Both are sets, so their joined order is not fixed.
                DynamicObjectCollection executorColl = taskProcessObj.getDynamicObjectCollection("executors");
                Iterator<DynamicObject> iterator = executorColl.iterator();
                while (iterator.hasNext()){
                    Long executorId = iterator.next().getLong("fbasedataid.id");
                    if(!qryExecutorIds.contains(executorId)){
                        iterator.remove();
                    }
                }
                Set<String> executorIds = executorColl.stream().map(dynamicObject ->
                        String.valueOf(dynamicObject.getLong("fbasedataid.id"))).collect(Collectors.toSet());
                Set<String> executorNames = executorColl.stream().map(dynamicObject ->
                        dynamicObject.getString("fbasedataid.name")).collect(Collectors.toSet());
                String executorShowIds = "";
                if (CollectionUtils.isNotEmpty(executorColl)) {
                    executorShowIds = String.join(",", executorIds);
                }
                String executorShowNames = "";
                if (CollectionUtils.isNotEmpty(executorNames)) {
                    executorShowNames = String.join(",", executorNames);
                }
                Set<String> supervisorNames = new HashSet<>(16);
                // Lists every supervisor on the process, whether or not it was a search filter.
                DynamicObjectCollection entryColl = taskProcessObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryObj : entryColl) {
                    String supervisorName = entryObj.getString("supervisor.name");
                    supervisorNames.add(supervisorName);
                }
                String supervisorShowNames = "";
                if (CollectionUtils.isNotEmpty(supervisorNames)) {
                    supervisorShowNames = String.join(",", supervisorNames);
                }

                String orgName = taskProcessObj.getString("org.name");
                TaskTransferDto taskTransferDto = new TaskTransferDto();
                taskTransferDto.setTaskId(taskId);
                taskTransferDto.setOrgId(orgId);
                taskTransferDto.setOrgName(orgName);
                // The state is derived by the helper from all report statuses collected for this
                // task and org pair.
                TaskProcessStateEnum taskProcessStateEnum = BgTaskProcessServiceHelper.getTaskStateEnum(
                        taskStateMap.get(taskId + "!!" + orgId));
                taskTransferDto.setTaskStateCode(taskProcessStateEnum.getCode());
                taskTransferDto.setTaskStateName(taskProcessStateEnum.getName());
                taskTransferDto.setExecutorIds(executorShowIds);
                taskTransferDto.setExecutorNames(executorShowNames);
                taskTransferDto.setSupervisorNames(supervisorShowNames);
                // Task-level fields, sequences and dates come from the task; the modify date comes
                // from the process.
                if(taskObj != null){
                    taskTransferDto.setTaskName(taskObj.getString("name"));
                    taskTransferDto.setTaskPackageName(taskObj.getString("tasklist.name"));
                    taskTransferDto.setTaskPackageSeq(taskObj.getInt("tasklist.tpseq"));
                    taskTransferDto.setSubTaskStatus(SubTaskStatusEnum.getEnumByValue(taskObj.getString("isclosed")));
                    taskTransferDto.setTaskSeq(taskObj.getInt("taskseq"));
                    taskTransferDto.setModifierName(taskObj.getString("modifier.name"));
                    taskTransferDto.setModifyDate(taskProcessObj.getDate("modifydate"));
                    taskTransferDto.setStartData(taskObj.getDate("begintime"));
                    taskTransferDto.setEndDate(taskObj.getDate("deadline"));
                }

                taskTransferDtoList.add(taskTransferDto);
            }
        }

        //按 任务包seq+任务seq排序
        taskTransferDtoList.sort(Comparator.comparingInt(TaskTransferDto::getTaskPackageSeq).thenComparingInt(TaskTransferDto::getTaskSeq));

        return taskTransferDtoList;
    }

    private Map<String, Set<String>> getTaskStateMap(DynamicObject[] taskProcessArr, Map<Long, String> templateStatusMap) {
        // Groups the report statuses of processes present in templateStatusMap by "taskId!!orgId".
        // For example, two processes for task 100 and org 200 with statuses x and y give
        // {"100!!200": {x, y}}, and duplicate statuses collapse in the set.
        Set<Long> taskTemplateIds = templateStatusMap.keySet();
        Map<String, Set<String>> taskStateMap = new HashMap<>(taskProcessArr.length);
        for (DynamicObject taskProcessObj : taskProcessArr) {
            Long processId = taskProcessObj.getLong("id");
            if (taskTemplateIds.contains(processId)) {
                Long taskId = taskProcessObj.getLong("task.id");
                Long orgId = taskProcessObj.getLong("org.id");
                Set<String> stateSet = taskStateMap.computeIfAbsent(taskId + "!!" + orgId, k -> new HashSet<>(16));
                stateSet.add(templateStatusMap.get(processId));
            }
        }
        return taskStateMap;
    }

    private DynamicObject[] getTaskProcessCollection(Map<Object, DynamicObject> taskMap, Set<Long> qryExecutorIds) {
        // Loads processes of the found tasks that have at least one queried executor, and also at
        // least one chosen supervisor when supervisors are set. The selected fields include the
        // executors collection and the supervisor entries that getTaskTransferList reads.
        QFilter taskProcessQFilter = new QFilter("task.id", "in", taskMap.keySet());
        taskProcessQFilter.and("executors.fbasedataid_id", "in", qryExecutorIds);
        DynamicObjectCollection supervisors = getModel().getDataEntity().getDynamicObjectCollection("supervisor");
        if (CollectionUtils.isNotEmpty(supervisors)) {
            Set<Long> supervisorIds = supervisors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            taskProcessQFilter.and(new QFilter("entryentity.supervisor.id", "in", supervisorIds));
        }
        DynamicObject[] taskProcessArr = BusinessDataServiceHelper.load("eb_taskprocess", "task.id,state,org,template.id,executors,entryentity.supervisor,modifydate",
                taskProcessQFilter.toArray());
        return taskProcessArr;
    }

    private Map<Object, DynamicObject> getTaskMap(Set<Object> taskPackageIds) {
        // Loads the tasks of the given packages except UNABLE ones, narrowed to the header tasks
        // when any are chosen. loadFromCache returns a map keyed by task id, which the later
        // lookups use.
        QFilter taskQFilter = new QFilter("tasklist", "in", taskPackageIds);
        taskQFilter.and(new QFilter("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue()));
        DynamicObjectCollection taskColl = getModel().getDataEntity().getDynamicObjectCollection(TASK);
        if (CollectionUtils.isNotEmpty(taskColl)) {
            Set<Long> taskIds = taskColl.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            taskQFilter.and(new QFilter("id", "in", taskIds));
        }
        return BusinessDataServiceHelper.loadFromCache("eb_task", "id,name,tasklist,modifier,modifydate,begintime,deadline,isclosed,taskseq", taskQFilter.toArray());
    }

    private Map<Object, DynamicObject> getTaskPackageMap(Long modelId) {
        // Chosen packages take precedence over the user's scope. With no packages chosen, a
        // non-manager is limited to the scoped package ids, and a model manager gets no id
        // restriction.
        QFilter taskPackageQFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection bizModel = getModel().getDataEntity().getDynamicObjectCollection(BIZMODEL);
        if (CollectionUtils.isNotEmpty(bizModel)) {
            Set<Long> bizModelIds = bizModel.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            taskPackageQFilter.and(new QFilter("bizmodel", "in", bizModelIds));
        }
        DynamicObjectCollection taskPackage = getModel().getDataEntity().getDynamicObjectCollection(TASK_PACKAGE);
        if (CollectionUtils.isNotEmpty(taskPackage)) {
            Set<Long> taskPackageIds = taskPackage.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            taskPackageQFilter.and(new QFilter("id", "in", taskPackageIds));
        }else{
            boolean modelManager = MemberPermHelper.isModelManager(modelId);
            if (!modelManager) {
                String taskPackageCache = this.getView().getPageCache().get("taskPackageCache");
                Map<Long, Set<String>> taskPackageMap;
                // The cached scope is reused when present, so the service is called once per model
                // until propertyChanged clears it. The scope is written back only when non-empty.
                if(StringUtils.isEmpty(taskPackageCache)){
                    taskPackageMap = TaskDecomposeService.getInstance().getUserManageTaskOrg(modelId, UserUtils.getUserId());
                    LOG.info(String.format("userManageTaskOrg:%s", SerializationUtils.toJsonString(taskPackageMap)));
                }else{
                    taskPackageMap = (Map<Long, Set<String>>) SerializationUtils.deSerializeFromBase64(taskPackageCache);
                }
                Set<Long> taskPackageIds = new HashSet<>(16);
                if(CollectionUtils.isNotEmpty(taskPackageMap)){
                    taskPackageIds.addAll(taskPackageMap.keySet());
                    this.getView().getPageCache().put("taskPackageCache", SerializationUtils.serializeToBase64(taskPackageMap));
                }
                taskPackageQFilter.and(new QFilter("id", "in", taskPackageIds));
            }
        }

        DynamicObjectCollection budgetPeriod = getModel().getDataEntity().getDynamicObjectCollection(BUDGET_PERIOD);
        if (CollectionUtils.isNotEmpty(budgetPeriod)) {
            Set<Long> budgetPeriodIds = budgetPeriod.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            // The period choice is matched against the package's year field, as in the package
            // picker.
            taskPackageQFilter.and(new QFilter("year", "in", budgetPeriodIds));
        }
        DynamicObjectCollection version = getModel().getDataEntity().getDynamicObjectCollection(VERSION);
        if (CollectionUtils.isNotEmpty(version)) {
            Set<Long> versionIds = version.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            taskPackageQFilter.and(new QFilter("version", "in", versionIds));
        }
        DynamicObjectCollection dataType = getModel().getDataEntity().getDynamicObjectCollection(DATA_TYPE);
        if (CollectionUtils.isNotEmpty(dataType)) {
            Set<Long> dataTypeIds = dataType.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            taskPackageQFilter.and(new QFilter("datatype", "in", dataTypeIds));
        }
        // Loads only id, year, version and datatype, which getTaskTemplateIds reads to build
        // report process keys.
        return BusinessDataServiceHelper.loadFromCache("eb_tasklist", "id,year,version,datatype", taskPackageQFilter.toArray());
    }

}
