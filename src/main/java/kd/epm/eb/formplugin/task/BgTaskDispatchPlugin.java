/*
 * Drives a budget task-dispatch form with two grids: a tree grid whose root row is the task
 * package and whose children are its usable subtasks, and a dispatch grid of rows that each hold
 * an organization, its executors, its supervisors, an org view and a status. Clicking a tree row
 * stores its id in the page cache as "currentTaskId". Almost every operation then branches on
 * whether that id equals the cached package id, which means package view versus subtask view. Save
 * replaces staged eb_taskdispatchsave records, dispatch writes eb_taskorg records and progress for
 * each target subtask and organization, and cancel removes them in its own transaction. Child
 * forms and confirm dialogs report back through closedCallBack and confirmCallBack, keyed by the
 * action ids that opened them.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.enums.task.TaskDispatchSaveSourceEnum;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OrgMemberUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.task.BgTaskPackServiceHelper;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.importAndExport.TaskDispatchExportPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 任务下达
 */
public class BgTaskDispatchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener, EntryGridBindDataListener {

    /**
     * Form field and entry keys used with getModel and getControl; "entryentity" is the dispatch
     * grid, and it is also the supervisor sub-entry name on the persisted dispatch records.
     */
    private static final String TASKLIST = "f7taskslist";
    private static final String TASKLISTDESC = "tasklistdesc";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TASK_ENTRYENTITY = "taskentryentity";
    private static final String TASK_ENTRY_COPY = "taskentry_copy";
    private static final String EXECUTORS = "executors";
    private static final String SUPERVISORS = "supervisors";
    private static final String ENTRY_SOURCE = "entrysource";
    private static final String ENTRY_SOURCE_TYPE = "sourcetype";
    private static final String ORG = "org";
    private static final String MODEL = "model";
    private static final String TASKSTATUS = "taskstatus";
    private static final String EXECUTORID = "executorid";
    private static final String SENDID = "sendid";
    public static final String BIZMODEL = "bizmodel";
    public static final String BD_YEAR = "year";
    /**
     * Confirm-dialog callback ids: the first is shown by checkExistNoMatchView and the second by
     * checkExistNoEnableTask, and confirmCallBack handles both by re-running dispatch.
     */
    public static final String DEL_NO_MATCH_VIEW_DATA = "delNoMatchViewData";
    public static final String AUTO_SKIP_UNABLE_TASK = "autoSkipUnableTask";

    private final static Log log = LogFactory.getLog(BgTaskDispatchPlugin.class);
    /**
     * Service singletons shared by the handlers below; they are queried for names, subtask ids,
     * statuses and org view ids, and they carry out the dispatch record updates.
     */
    private final BgTaskDeployListService taskDeployService = BgTaskDeployListService.getInstance();
    private final TaskDispatchService taskDispatchService = TaskDispatchService.getInstance();
    private final TaskDecomposeService taskDecomposeService = TaskDecomposeService.getInstance();

    /**
     * Message parameter maps, one per executor of each reminded row, appended by both
     * setParentParamsValues overloads and sent as JSON to the eb_taskmessage_send form.
     */
    private List<Map<String, String>> parentParamsValues = new ArrayList<>();


    /**
     * Registers this plugin as the F7 listener of the task list, executor, supervisor and org
     * fields so beforeF7Select can filter or cancel them. It listens to three toolbars, hears cell
     * clicks on the tree grid to switch the current task, and hears data binding on the dispatch
     * grid to re-apply row locks.
     */
    public void initialize() {
        super.initialize();
        BasedataEdit tasklist = this.getControl(TASKLIST);
        tasklist.addBeforeF7SelectListener(this);
        BasedataEdit executor = this.getControl(EXECUTORS);
        executor.addBeforeF7SelectListener(this);
        BasedataEdit supervisors = this.getControl(SUPERVISORS);
        supervisors.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        //监听左右工具条
        this.addItemClickListeners("toolbarap", "advcontoolbarap", "copytoolbar");
        EntryGrid entryGrid = (EntryGrid) this.getControl("taskentryentity");
        entryGrid.addCellClickListener(this);
        EntryGrid dispatchGrid = (EntryGrid) this.getControl("entryentity");
        dispatchGrid.addDataBindListener(this);
    }

    /**
     * Only defers to the base class; all listeners are attached in initialize instead.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    /**
     * Only the dispatch grid registers this bind listener, so locks are re-applied each time that
     * grid's rows are bound.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 根据下达状态及来源控制下达信息行的可编辑性
        this.setDispatchInfoLock();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads the opener's parameters and copies them into the page cache, because later
        // requests read the model, business model, year and package from the cache rather than
        // from the show parameter.
        String modelid = ((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        String bizmodelId = (String) this.getView().getFormShowParameter().getCustomParam(BIZMODEL);
        String yearId = (String) this.getView().getFormShowParameter().getCustomParam(BD_YEAR);
        Long taskpackid = (Long) this.getView().getFormShowParameter().getCustomParam("TASKPACK");
        this.getPageCache().put(BIZMODEL, bizmodelId);
        this.getPageCache().put(BD_YEAR, yearId);
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        // An empty string is stored when no package was passed, so getTaskPackId returns 0 and the
        // page starts with no package.
        this.getPageCache().put("TASKPACK", taskpackid == null ? "" : String.valueOf(taskpackid));
        if (StringUtils.isNotEmpty(modelid)) {
            this.getModel().setValue(MODEL, modelid);
        }
        // isinit is true, so the unsaved-changes prompt is skipped on first load.
        this.refreshData(true);
    }

    /**
     * When the grid has unsaved edits and this is not the initial load, this asks Save / Don't
     * save / Cancel with callback "refresh" and does nothing else. In confirmCallBack, Yes saves
     * and No reloads without saving. Otherwise the page is reloaded at once.
     */
    private void refreshData(boolean isinit) {
        if (this.getModel().getDataChanged() && !isinit) {
            String msg = ResManager.loadKDString("下达信息未保存，是否保存？", "BgTaskDispatchPlugin_86",
                    "epm-eb-formplugin", new Object[0]);
            Map<Integer, String> btnNames = new HashMap<>(2);
            String cancel = ResManager.loadKDString("取消", "BgTaskDispatchPlugin_89",
                    "epm-eb-formplugin", new Object[0]);
            String noSave = ResManager.loadKDString("不保存", "BgTaskDispatchPlugin_73",
                    "epm-eb-formplugin", new Object[0]);
            String save = ResManager.loadKDString("保存", "BgTaskDispatchPlugin_74",
                    "epm-eb-formplugin", new Object[0]);
            btnNames.put(2, cancel);
            btnNames.put(7, noSave);
            btnNames.put(6, save);
            this.getView().showConfirm(msg, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("refresh"), btnNames);
        } else {
            this.refreshPageView();
        }
    }

    /**
     * Order matters: refreshTaskEntryEntity writes "currentTaskId" into the cache, and only after
     * that can refreshEntryEntity load the dispatch rows of the selected task. With no package (id
     * 0) the header is cleared and the tree gets a single root row with id 0.
     */
    private void refreshPageView() {
        long taskPackId = this.getTaskPackId();
        this.fillTaskListInfo(taskPackId);
        this.refreshTaskEntryEntity(taskPackId);
        if (taskPackId != 0) {
            this.getModel().setValue(TASKLIST, taskPackId);
            DynamicObject taskList = (DynamicObject) this.getModel().getValue(TASKLIST);
            String desc = taskList.getString("description");
            if (desc != null) {
                this.getModel().setValue(TASKLISTDESC, desc);
            }
            this.refreshEntryEntity(this.getCurrentTaskId());
        }
    }


    /**
     * Rebuilds the tree grid. Row 0 is the package itself, followed by its subtasks in taskseq
     * order, leaving out subtasks whose isclosed equals the UNABLE value. Example: package 100
     * with subtasks 201 and 202 and a cached current task 202 gives rows 0:100, 1:201, 2:202,
     * selects row 2 and keeps 202 as the current task. If the cached task is no longer listed, row
     * 0 is selected and the package becomes the current task.
     */
    private void refreshTaskEntryEntity(Long taskPackId) {
        QFilter taskQFilter = new QFilter("tasklist", "=", taskPackId);
        // 排除不可用的子任务
        taskQFilter.and("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
        DynamicObject[] taskLists = BusinessDataServiceHelper.load("eb_task",
                "id,name,begintime,deadline,tasklist.name,isclosed",
                taskQFilter.toArray(), "taskseq");
        this.getModel().deleteEntryData(TASK_ENTRYENTITY);
        // 默认选中任务包
        Long defaultSelTask = taskPackId;
        int defaultSelRow = 0;

        // beginInit and endInit wrap the fill so the row writes do not fire change handlers such
        // as propertyChanged.
        this.getModel().beginInit();
        int i = this.getModel().createNewEntryRow(TASK_ENTRYENTITY);
        this.getModel().setValue("taskid", taskPackId, i);
        this.getModel().setValue("taskname", taskDeployService.getNameByIdAndEntityName(taskPackId, "eb_tasklist"), i);
        // The root is marked as a group node only when it has children, which the tree grid needs
        // in order to show it as expandable.
        this.getModel().setValue("isgroupnode", taskLists.length > 0, i);
        if (taskLists.length > 0) {
            Object subTaskId = this.getCurrentTaskId();
            // 跳转定位子任务
            if (IDUtils.isEmptyObj(subTaskId)) {
                subTaskId = this.getFormCustomParam("subTaskId");
            }

            // Creates the subtask rows under the root in one call; the loop then fills them by
            // advancing i from the root index, so row k holds the k-th subtask.
            this.getModel().batchInsertEntryRow(TASK_ENTRYENTITY, i, taskLists.length);
            for (DynamicObject dynamicObject : taskLists) {
                i++;
                Long taskId = dynamicObject.getLong("id");
                this.getModel().setValue("taskid", taskId, i);
                this.getModel().setValue("taskname", dynamicObject.getString("name"), i);
                this.getModel().setValue("subtaskstatus", dynamicObject.getString("isclosed"), i);
                this.getModel().setValue("begintime", dynamicObject.getDate("begintime"), i);
                this.getModel().setValue("deadline", dynamicObject.getDate("deadline"), i);
                if (IDUtils.equals(taskId, subTaskId)) {
                    defaultSelTask = taskId;
                    defaultSelRow = i;
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(TASK_ENTRYENTITY);

        // Written after the loop, so the cached current task always names a row that exists in the
        // rebuilt tree: either the package or a matched subtask.
        this.getPageCache().put("currentTaskId", String.valueOf(defaultSelTask));

        TreeEntryGrid taskEntryEntity = (TreeEntryGrid) this.getControl(TASK_ENTRYENTITY);
        if (taskLists.length > 0) {
            taskEntryEntity.expand(0);
        }
        taskEntryEntity.selectRows(defaultSelRow);
        this.setItemVisible();
        // Filling the tree must not count as a user edit, otherwise the next refresh or close
        // would prompt to save.
        this.getModel().setDataChanged(false);
        log.info("refreshTaskEntryEntity end! tasklists.size:" + taskLists.length);
    }

    /**
     * Re-selects the current task's tree row after the form binds its data.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.initSelectSubTask();
    }

    /**
     * 子任务列表默认设置选中当前任务
     */
    private void initSelectSubTask() {
        // seq is 1-based, so seq - 1 is the grid row index passed to selectRows; the loop stops at
        // the first match.
        Long currentTaskId = this.getCurrentTaskId();
        // 默认选中子任务
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                if (IDUtils.equals(object.getLong("taskid"), currentTaskId)) {
                    TreeEntryGrid taskEntryEntity = (TreeEntryGrid) this.getControl(TASK_ENTRYENTITY);
                    taskEntryEntity.selectRows(object.getInt("seq") - 1);
                    break;
                }
            }
        }
    }

    /**
     * Reloads the dispatch grid for one task. It returns early for a null or 0 id, or when the id
     * exists in neither eb_task nor eb_tasklist (checkExistTask shows a tip then). Rows come from
     * getSelectedTaskList: staged records, or dispatched eb_taskorg records when nothing is
     * staged. Each row gets a source name (the package name for package-sourced rows, else the
     * task name), an org, executors, supervisors, a normalized status and an org view, and paging
     * is reset to page 1.
     */
    private void refreshEntryEntity(Long taskId) {
        if (taskId == null || taskId == 0 || checkExistTask(taskId)) {
            return;
        }

        // The package's org view, used for rows whose record has no view of its own.
        Long defaultViewId = this.getDefaultViewId();
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(defaultViewId, "eb_dimensionview");
        String taskPackageName = taskDeployService.getNameByIdAndEntityName(this.getTaskPackId(), "eb_tasklist");
        String taskName = taskDeployService.getNameByIdAndEntityName(taskId, "eb_task");
        DynamicObject[] disOrgs = this.getSelectedTaskList(taskId);
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (disOrgs != null && disOrgs.length != 0) {
            int i = 0;
            this.getModel().beginInit();
            // Rows are created in one batch and filled by index; i advances only after a row has
            // been filled.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, disOrgs.length);
            for (DynamicObject d : disOrgs) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
                if (rowEntity == null) {
                    continue;
                }
                TaskDispatchStatusEnum statusEnum = TaskDispatchStatusEnum.getEnumByValue((String) d.get(TASKSTATUS));
                TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.SUB_TASK;
                // Records without a sourcetype property are treated as subtask-sourced.
                if (d.containsProperty(ENTRY_SOURCE_TYPE)) {
                    sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(d.getString(ENTRY_SOURCE_TYPE));
                }
                rowEntity.set("sourcetype", sourceType.getValue());
                rowEntity.set(ENTRY_SOURCE, sourceType == TaskDispatchSaveSourceEnum.TASK_PACKAGE ? taskPackageName : taskName);
                rowEntity.set(ORG, d.get("distorg"));
                this.setValueToExecutors(d, rowEntity);
                this.setValueToSupervisors(d, rowEntity);
                rowEntity.set(TASKSTATUS, statusEnum.getValue());
                rowEntity.set("id", d.getLong("id"));
                rowEntity.set("modifier", d.get("modifier"));
                rowEntity.set("modifydate", d.get("modifydate"));
                this.setValueToOrgView(viewObj, d, rowEntity);
                i++;
            }
            this.getModel().endInit();
        }

        // The freshly loaded rows become the baseline, so only later user edits mark the form as
        // changed.
        this.getModel().setDataChanged(false);
        this.getView().updateView(ENTRYENTITY);
        // 重新设置到第一页
        EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
        Integer pageIndex = control.getEntryState().getCurrentPageIndex();
        if (pageIndex > 1) {
            control.setPageIndex(1);
        }
        // Clears a select-all state left over from the previous task's rows.
        control.getEntryState().setSelectAllRows(false);
    }

    /**
     * 设置下达详情列表对应的锁定特性
     */
    private void setDispatchInfoLock() {
        // Only rows in SAVE status keep org and executors editable; dispatched rows have both
        // disabled. In subtask view, package-sourced rows are also painted grey and fully locked.
        // Example: viewing a subtask, a dispatched row whose source is the package gets org and
        // executors disabled and the whole row locked; the same row in package view is only
        // disabled.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            boolean taskPackageEntryRow = this.isTaskPackageEntryRow();
            // 仅在子任务列表中查看任务包下达记录时, 需要将部分记录锁定
            List<Integer> needLockRowIndex = new ArrayList<>(16);
            for (DynamicObject object : entryEntity) {
                TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(object.getString("sourcetype"));
                TaskDispatchStatusEnum statusEnum = TaskDispatchStatusEnum.getEnumByValue(object.getString(TASKSTATUS));

                int rowIndex = object.getInt("seq") - 1;
                // 子任务中来源为任务包的行需置灰并锁定
                if (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE == sourceType) {
                    needLockRowIndex.add(rowIndex);
                }

                this.getView().setEnable(statusEnum == TaskDispatchStatusEnum.SAVE, rowIndex, new String[]{"org", "executors"});
            }

            if (!needLockRowIndex.isEmpty()) {
                EntryGrid control = this.getView().getControl(ENTRYENTITY);
                int[] rowIndexes = ArrayUtils.toPrimitive(needLockRowIndex.toArray(new Integer[0]));
                control.setRowBackcolor("#f2f2f2", rowIndexes);
                control.setRowLock(true, rowIndexes);
            }
        }
    }

    /**
     * 是否存在子任务
     *
     * @param taskId
     * @return
     */
    private boolean checkExistTask(Long taskId) {
        // Returns true when the id is found in neither the subtask entity nor the package entity,
        // after showing a "task does not exist" tip; refreshEntryEntity stops on true.
        if (!QueryServiceHelper.exists("eb_task", taskId) && !QueryServiceHelper.exists("eb_tasklist", taskId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中任务不存在。", "BgTaskDispatchPlugin_75",
                    "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 设置组织视图
     *
     * @param viewObj     默认组织视图
     * @param d           下达记录
     * @param rowEntity   设置组织entry
     */
    private void setValueToOrgView(DynamicObject viewObj, DynamicObject d, DynamicObject rowEntity) {
        // Only staged eb_taskdispatchsave records carry an orgview field; eb_taskorg records, and
        // staged records with no view, get the package's default view.
        String entityName = d.getDynamicObjectType().getName();
        if ("eb_taskdispatchsave".equals(entityName)) {
            DynamicObject dynamicObject = d.getDynamicObject("orgview");
            if (dynamicObject != null) {
                rowEntity.set("orgview", dynamicObject);
            } else {
                rowEntity.set("orgview", viewObj);
            }
        } else {
            rowEntity.set("orgview", viewObj);
        }
    }

    /**
     * 设置监督人员
     *
     * @param d
     * @param rowEntity
     */
    private void setValueToSupervisors(DynamicObject d, DynamicObject rowEntity) {
        // Persisted records keep supervisors in a sub-entry with a "supervisor" field, while the
        // grid uses a multi-basedata field with "fbasedataid". The existing list is cleared first;
        // if the record has no supervisors, the org's owner is used as the single supervisor when
        // it is set.
        DynamicObjectCollection dcs = d.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection supervisors = rowEntity.getDynamicObjectCollection(SUPERVISORS);
        supervisors.clear();
        if (CollectionUtils.isNotEmpty(dcs)) {
            for (DynamicObject dc : dcs) {
                DynamicObject aNew = supervisors.addNew();
                aNew.set("fbasedataid", dc.get("supervisor"));
            }
        } else if (d.get("distorg.owner") != null) {
            DynamicObject aNew = supervisors.addNew();
            aNew.set("fbasedataid", d.get("distorg.owner"));
        }
    }

    /**
     * 设置执行人员
     *
     * @param d
     * @param rowEntity
     */
    private void setValueToExecutors(DynamicObject d, DynamicObject rowEntity) {
        // When the record has no executors, the org's own executor is added to the record's
        // collection, and that collection is then set on the row. The row therefore always shows
        // the record's executors or the org default.
        DynamicObjectCollection dcs = d.getDynamicObjectCollection(EXECUTORS);
        if (dcs.size() == 0 && d.get("distorg.executor") != null) {
            DynamicObject object = dcs.addNew();
            object.set("fbasedataid", d.get("distorg.executor"));
        }
        rowEntity.set(EXECUTORS, dcs);
    }

    /**
     * Dispatch code and the org F7 both use the package's org view as the default view.
     */
    private Long getDefaultViewId() {
        return getTaskListOrgViewId();
    }

    /**
     * 删除执行明细
     */
    private void deleteEntryRow() {
        // Removes the selected rows from the grid, skipping rows whose status is "1" (dispatched).
        // Example: rows 0, 1 and 2 selected with row 1 dispatched removes rows 0 and 2 and shows
        // the skip tip. Persisted ids of removed rows go to the "deleteRowIds" cache only when
        // nothing was skipped. The staged table itself changes only on the next save, which
        // rewrites it from the grid.
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();

        List<Integer> allowDel = new ArrayList<>(16);
        boolean flag = true;
        if (rows.length > 0) {
            Set<Long> set = new HashSet<>(16);
            for (int row : rows) {
                if ("1".equals(getModel().getValue(TASKSTATUS, row))) {
                    flag = false;
                    continue;
                }
                allowDel.add(row);
                if (StringUtils.isNotEmpty((String) getModel().getValue("id", row))) {
                    set.add(IDUtils.toLong(getModel().getValue("id", row)));
                }
            }
            // Copies the allowed row indexes into the int[] that deleteEntryRows requires.
            int[] dels = new int[allowDel.size()];
            int i = 0;
            for (Integer integer : allowDel) {
                dels[i] = integer;
                i++;
            }
            this.getModel().deleteEntryRows(ENTRYENTITY, dels);
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("已下达任务不可删除，系统已自动跳过。",
                        "BgTaskDispatchPlugin_26", "epm-eb-formplugin", new Object[0]));
            } else {
                if (CollectionUtils.isNotEmpty(set)) {
                    this.getPageCache().put("deleteRowIds", ObjectSerialUtil.toByteSerialized(set));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "BgTaskDispatchPlugin_27", "epm-eb-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Saves the grid first, without removing mismatched-view rows, so the staged table matches
     * what the user sees. It then cancels the selected dispatched orgs (rows without executors or
     * still in SAVE status are skipped) for every target subtask, including disabled ones, and
     * logs the timings.
     */
    private void cancelDispatch() {
        StringBuilder executeLog = new StringBuilder("cancelDispatch executeLog: ");
        long l1 = System.currentTimeMillis();
        this.saveEntryEntityData(false, Boolean.FALSE);
        executeLog.append("save cost time:").append(System.currentTimeMillis() - l1).append(";");

        Set<Long> selDispatchedOrgIds = this.getSelDispatchedOrgIds(true);
        Set<Long> executeSubTaskIds = this.getExecuteSubTaskIds(false);
        Long orgViewId = this.getTaskListOrgViewId();
        l1 = System.currentTimeMillis();
        this.executeCancelDispatch(selDispatchedOrgIds, executeSubTaskIds, orgViewId);

        executeLog.append("orgIds:").append(StringUtils.join(selDispatchedOrgIds.toArray(), ",")).append(";");
        executeLog.append("subTaskIds:").append(StringUtils.join(executeSubTaskIds.toArray(), ",")).append(";");
        executeLog.append("executeCancelDispatch cost time:").append(System.currentTimeMillis() - l1).append(";");

        // The number of distinct cancelled orgs is compared with the number of selected rows to
        // choose between the plain success message and the skipped-rows message.
        this.afterCancelDispatch(selDispatchedOrgIds.size());
        executeLog.append("dispatchCount:").append(selDispatchedOrgIds.size()).append(";");
        log.info(executeLog.toString());
    }

    /**
     * 执行取消下达
     * @param orgIds
     * @param executeSubTaskIds
     * @param orgViewId
     */
    private void executeCancelDispatch(Set<Long> orgIds, Set<Long> executeSubTaskIds, Long orgViewId) {
        // Does nothing when no dispatched org was selected. Report process requests tied to
        // approval bills are gathered before the transaction, because the deletions inside it
        // remove the data they are derived from. Inside a new transaction it deletes report
        // processes, task progress, dispatch records and decomposition records, resets the staged
        // records to SAVE and updates task flow monitoring; any exception marks the transaction
        // for rollback and is rethrown.
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        Long modelId = this.getModelId();
        // 先检查要删除的是否关联审批单据
        List<BaseRptProcessRequest> reportProcess = taskDispatchService.checkExistRelApproveBill(executeSubTaskIds, orgIds, modelId, orgViewId);
        // Marks every request as a task-level cancel before the report processes are deleted.
        reportProcess.forEach(v -> v.setCancelType(BaseRptProcessRequest.CancelType.TASK));

        // A new transaction, separate from the one opened by the save in cancelDispatch.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //删除关联报表流程和报表过程
                reportProcessAggService.deleteReportProcess(reportProcess, modelId);
                // 删除任务进度记录
                taskDispatchService.deleteTaskProcess(executeSubTaskIds, orgIds, modelId, orgViewId);
                // 删除下达记录
                taskDispatchService.deleteTaskDispatchData(executeSubTaskIds, orgIds);
                // 删除任务分解记录
                taskDispatchService.deleteTaskDecomposeDispatchRecord(executeSubTaskIds, orgIds, modelId, orgViewId);
                // 更新任务包下达暂存记录
                taskDispatchService.updateTaskDispatchSaveRecord(TaskDispatchStatusEnum.SAVE, this.getTaskPackId(), executeSubTaskIds, orgIds, null);
                // 处理任务流程监控
                TaskFlowServiceHelper.executeTaskFlowNodeUpdate(executeSubTaskIds, modelId, this.getYearId(), this.getVersionId(), this.getDataTypeId());

                writeLog("unAllocation", new MultiLangEnumBridge("取消下达", "BgTaskDispatchPlugin_33", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("取消“任务下达”成功。", "BgTaskDispatchPlugin_32", "epm-eb-formplugin"));
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Routes child-form results by the action id given to each CloseCallBack: "import" from
     * importFromOtherTask, ORG from openOrgF7, the two batch keys from batchSetUser, "importPage"
     * from fileImport, "copyTaskEntry" from showTaskSelectForCopy, and "taskmessageremin" from the
     * message forms.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("import".equals(actionId)) {
            otherSubTaskImportCallBack(closedCallBackEvent);
        } else if (ORG.equals(actionId)) {
            this.fillOrg(closedCallBackEvent);
        } else if ("batchsetexecutor".equals(actionId)) {
            batchFillExecutorOrSupervisor(EXECUTORS, closedCallBackEvent);
        } else if ("batchsetsupervisors".equals(actionId)) {
            batchFillExecutorOrSupervisor(SUPERVISORS, closedCallBackEvent);
        } else if ("importPage".equals(actionId)) {
            this.refreshEntryEntity(this.getCurrentTaskId());
        } else if ("copyTaskEntry".equals(actionId)) {
            // 复制任务处理： 存在则替换，不存在新增
            copyTaskDispatchInfoCallBack(closedCallBackEvent);
        }else if ("taskmessageremin".equals(actionId)) {
            // The message form returns this same key as its return data only when sending
            // succeeded.
            if ("taskmessageremin".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "消息发送成功。", "BgTaskPersonRemindPlugin_2",
                        "epm-eb-formplugin", new Object[0]));
            }
        }

    }

    /**
     * 复制任务处理： 存在则替换，不存在新增
     *
     * @param event
     */
    private void copyTaskDispatchInfoCallBack(ClosedCallBackEvent event) {

        // Copies the current task's dispatch rows into each subtask picked in the copy list,
        // through doCopyTaskEntry, and accumulates the number of records written. Example: 3
        // source rows and 2 targets, where one target already has 1 of those orgs dispatched,
        // writes 3 + 2 = 5, which is less than 6, so the "conflicts skipped" message is shown. The
        // grid is not reloaded because only other tasks change.
        long currentTaskId = this.getCurrentTaskId();
        Object returnData = event.getReturnData();
        if (returnData == null || currentTaskId == 0) {
            return;
        }

        ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;

        DynamicObject[] source = getSelectedTaskList(currentTaskId);
        if (source == null || source.length == 0) {
            return;
        }

        int copyCount = 0;
        for (ListSelectedRow datum : data) {
            Long primaryKeyValue = (Long) datum.getPrimaryKeyValue();
            copyCount = doCopyTaskEntry(source, primaryKeyValue, copyCount);
        }

        MultiLangEnumBridge msg;
        if (copyCount > 0) {
            // Full success means every source row was written to every target.
            if (copyCount == source.length * data.size()) {
                msg = new MultiLangEnumBridge("下达信息复制成功。",
                        "BgTaskDispatchPlugin_66", "epm-eb-formplugin");
            } else {
                msg = new MultiLangEnumBridge("已自动略过与当前存在冲突的数据。",
                        "BgTaskDispatchPlugin_44", "epm-eb-formplugin");
            }
        } else {
            msg = new MultiLangEnumBridge("已自动略过所有下达信息。",
                    "BgTaskDispatchPlugin_64", "epm-eb-formplugin");
        }

        this.getView().showTipNotification(msg.loadKDString());
        writeLog("copy", new MultiLangEnumBridge("复制下达信息", "BgTaskDispatchPlugin_91", "epm-eb-formplugin"), msg);
    }

    /**
     * 其他任务列表下子任务的任务下达导入回调事件处理
     *
     * @param event
     */
    private void otherSubTaskImportCallBack(ClosedCallBackEvent event) {
        // The import list is single-select, so only the first returned row is used. That subtask's
        // rows, from another package, are copied into the current task. The grid is reloaded for
        // the selected tree row only when something was written. Example: 4 source rows with 1
        // conflicting writes 3 and shows the conflicts message.
        if (event.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
        Long id = (Long) data.get(0).getPrimaryKeyValue();
        DynamicObject[] source = this.getSelectedTaskList(id);
        if (source == null || source.length == 0) {
            return;
        }
        int copyCount = this.doCopyTaskEntry(source, this.getCurrentTaskId(), 0);
        MultiLangEnumBridge msg;
        if (copyCount > 0) {
            if (copyCount == source.length) {
                msg = new MultiLangEnumBridge("成功导入其他任务列表的子任务下达信息。",
                        "BgTaskDispatchPlugin_65", "epm-eb-formplugin");
            } else {
                msg = new MultiLangEnumBridge("已自动略过与当前存在冲突的数据。",
                        "BgTaskDispatchPlugin_44", "epm-eb-formplugin");
            }
            EntryGrid control = (EntryGrid) this.getControl(TASK_ENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            if (selectRows.length > 0) {
                Long taskId = IDUtils.toLong(this.getModel().getValue("taskid", selectRows[0]));
                if (IDUtils.isNotEmptyLong(taskId)) {
                    this.refreshEntryEntity(taskId);
                }
            }
        } else {
            msg = new MultiLangEnumBridge("已自动略过所有下达信息。",
                    "BgTaskDispatchPlugin_64", "epm-eb-formplugin");
        }
        this.getView().showTipNotification(msg.loadKDString());
        writeLog("import", new MultiLangEnumBridge("其他子任务导入", "BgTaskDispatchPlugin_90", "epm-eb-formplugin"), msg);

    }

    /**
     * 填充执行人或者监督人
     */
    private void batchFillExecutorOrSupervisor(String filPropName, ClosedCallBackEvent closedCallBackEvent) {
        // Supervisors are applied to every selected row, executors only to rows still in SAVE
        // status. The picked users replace the row value as an array of ids, and an empty pick
        // leaves the rows unchanged. A tip is shown when more rows were selected than were
        // updated.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // 行处理，提示需要跳过已下达的数据
        DynamicObjectCollection dynamicObjects;
        if (SUPERVISORS.equals(filPropName)) {
            dynamicObjects = this.getSelectedRowCollection();
        } else {
            dynamicObjects = this.getSelectedRowCollection(TaskDispatchStatusEnum.SAVE);
        }
        ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        List<Long> userIds = data.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
        this.getModel().beginInit();
        if (!userIds.isEmpty()) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // seq is 1-based, hence the -1 to get the row index.
                this.getModel().setValue(filPropName, userIds.toArray(new Long[0]), dynamicObject.getInt("seq") - 1);
            }
        }
        this.getModel().endInit();
        // 行选择
        EntryGrid eg = (EntryGrid) getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > dynamicObjects.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("自动跳过已下达的任务。",
                    "BgTaskDispatchPlugin_35", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().updateView(ENTRYENTITY);
        // updateView redraws the grid, so the previous selection is restored afterwards. rows[0]
        // is safe because checkBatchSetExeOrSup cancels the button when nothing is selected.
        eg.selectRows(rows, rows[0]);
    }

    /**
     * copy任务下达信息
     *
     * @param source
     * @param targetId
     * @param copyCount
     * @return
     */
    private int doCopyTaskEntry(DynamicObject[] source, Long targetId, int copyCount) {
        // 目标任务中已下达或来源于任务包的组织
        Set<Long> issuedData = new HashSet<>(16);
        // Target orgs that are already dispatched (status 1) or come from the package are never
        // overwritten. Any other org that already has a staged target record reuses that record's
        // id, and all other orgs get a new record with a global id. Each written record is reset
        // to status "0" and source type "1", and gets the current user and time, copied executor
        // and supervisor ids, and the source view or the default view. The return value is
        // copyCount plus the number written, so callers can chain it over several targets.
        DynamicObject[] target = this.getSelectedTaskList(targetId);
        // 目标子任务原始下达任务数据
        Map<Long, Long> entityMap = new HashMap<>(16);
        if (target != null && target.length > 0) {
            for (DynamicObject dynamicObject : target) {
                TaskDispatchSaveSourceEnum sourceEnum = TaskDispatchSaveSourceEnum.getEnumByValue(dynamicObject.getString(ENTRY_SOURCE_TYPE));
                if (dynamicObject.getInt(TASKSTATUS) == 1 || sourceEnum == TaskDispatchSaveSourceEnum.TASK_PACKAGE) {
                    issuedData.add(dynamicObject.getLong("distorg.id"));
                }
                entityMap.put(dynamicObject.getLong("distorg.id"), dynamicObject.getLong("id"));
            }
        }

        List<DynamicObject> needCopy = Arrays.stream(source)
                .filter(dynamicObject -> !issuedData.contains(dynamicObject.getLong("distorg.id")))
                .collect(Collectors.toList());
        Date date = new Date();
        Long userId = UserUtils.getUserId();

        //  在当前的相同记录ID基础上更新，不存在的新增
        List<DynamicObject> data = new ArrayList<>(needCopy.size());
        for (DynamicObject dynamicObject : needCopy) {
            long distorg = dynamicObject.getLong("distorg.id");
            DynamicObject save;
            // An org id of 0 always gets a new record rather than matching an existing one.
            if (!entityMap.containsKey(distorg) || distorg == 0) {
                save = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
                save.set("id", GlobalIdUtil.genGlobalLongId());
            } else {
                save = BusinessDataServiceHelper.loadSingle(entityMap.get(distorg), "eb_taskdispatchsave");
            }
            save.set("task", this.getTaskPackId());
            save.set("taskid", targetId);
            save.set("distorg", distorg);
            // The same constant range value that setRowToTaskOrgData writes and executeDispatch
            // pairs with every org.
            save.set("rangevalue", "10");

            DynamicObjectCollection copyExecutors = dynamicObject.getDynamicObjectCollection(EXECUTORS);
            DynamicObjectCollection executors = save.getDynamicObjectCollection(EXECUTORS);
            executors.clear();
            if (CollectionUtils.isNotEmpty(copyExecutors)) {
                for (DynamicObject copyExecutor : copyExecutors) {
                    DynamicObject _executor = executors.addNew();
                    _executor.set("fbasedataid_id", copyExecutor.getLong("fbasedataid_id"));
                }
            }
            save.set("creater", userId);
            save.set("createdate", date);
            save.set("modifier", userId);
            save.set("modifydate", date);
            save.set(TASKSTATUS, "0");
            save.set("sourcetype", "1");

            long viewId = dynamicObject.getLong("orgview.id");
            // Sources without a view of their own fall back to the package's default view.
            if (viewId != 0) {
                save.set("orgview", viewId);
            } else {
                save.set("orgview", this.getDefaultViewId());
            }
            DynamicObjectCollection copySupervisors = (DynamicObjectCollection) dynamicObject.get(ENTRYENTITY);
            DynamicObjectCollection saveSupervisors = save.getDynamicObjectCollection(ENTRYENTITY);
            saveSupervisors.clear();
            if (CollectionUtils.isNotEmpty(copySupervisors)) {
                for (DynamicObject copySupervisor : copySupervisors) {
                    DynamicObject _supervisor = saveSupervisors.addNew();
                    _supervisor.set("supervisor_id", copySupervisor.getLong("supervisor_id"));
                }
            }
            data.add(save);
        }
        if (data.size() > 0) {
            SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
        }
        return copyCount + data.size();
    }

    /**
     * 获取任务包
     *
     * @return
     */
    private long getTaskPackId() {
        // Returns 0 when the cache holds no package, for example after removeCache; callers treat
        // 0 as "no package".
        String taskPack = this.getPageCache().get("TASKPACK");
        if (StringUtils.isNotEmpty(taskPack)) {
            return Long.parseLong(taskPack);
        }
        return 0;
    }

    /**
     * 获取当前任务id
     *
     * @return
     */
    private long getCurrentTaskId() {
        // Returns 0 when no task is selected; cellClick clears the value when the grid is clicked
        // outside a row.
        String currentTaskId = this.getPageCache().get("currentTaskId");
        if (StringUtils.isNotEmpty(currentTaskId)) {
            return Long.parseLong(currentTaskId);
        }
        return 0;
    }


    /**
     * 验证是否选择了任务列表
     *
     * @return
     */
    private boolean hasSelectTask() {
        // Gate for most toolbar buttons. It checks, in order, that a package is chosen, that a
        // task is selected, and that the selected task still exists in the entity matching its
        // kind: eb_tasklist for the package row and eb_task for a subtask. Each failure shows its
        // own tip and returns false.
        DynamicObject taskList = (DynamicObject) this.getModel().getValue(TASKLIST);
        if (taskList == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务列表。"
                    , "BgTaskDispatchPlugin_28", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        long currentTaskId = this.getCurrentTaskId();
        if (IDUtils.isEmptyLong(currentTaskId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务，再进行操作。"
                    , "BgTaskDispatchPlugin_67", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        String entityName = this.isTaskPackageEntryRow() ? "eb_tasklist" : "eb_task";
        if (!QueryServiceHelper.exists(entityName, new QFilter("id", "=", currentTaskId).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中任务不存在。", "BgTaskDispatchPlugin_75",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 处理组织回调
     *
     * @param closedCallBackEvent
     */
    private void fillOrg(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the multi-select org F7 for the selected row. Orgs already running or finished
        // in the package are dropped first, then orgs already listed; each stage can end the call
        // with its own tip. The row is then replaced by one row per remaining org, inserted from
        // its position. Example: row 3 picked for orgs A and B puts A on row 3, inheriting the
        // row's executors and supervisors when they are non-empty, and B on row 4, which gets the
        // org's default executor and owner.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        ListSelectedRowCollection dcs = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (dcs.isEmpty()) {
            return;
        }

        ListSelectedRowCollection tmpDcs = this.removeExecutingTask(dcs);
        ListSelectedRowCollection orgsDcs = this.removeExistOrg(tmpDcs);
        if (tmpDcs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选组织正在执行该任务列表的任务。",
                    "BgTaskDispatchPlugin_37", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (orgsDcs == null || orgsDcs.isEmpty()) {
            String msg = this.isTaskPackageEntryRow()
                    ? ResManager.loadKDString("所选组织在当前或子任务执行列表已存在。",
                            "BgTaskDispatchPlugin_83", "epm-eb-formplugin", new Object[0])
                    : ResManager.loadKDString("所选组织在任务执行列表已存在。",
                            "BgTaskDispatchPlugin_38", "epm-eb-formplugin", new Object[0]);

            this.getView().showTipNotification(msg);
            return;
        }

        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];

        // The replaced row's persisted id is added to the "deleteRowIds" set kept in the page
        // cache, which is serialized as bytes.
        String deleteRowIds = this.getPageCache().get("deleteRowIds");
        Set<Long> set = new HashSet<>(16);
        if (StringUtils.isNotEmpty(deleteRowIds)) {
            set = (Set<Long>) ObjectSerialUtil.deSerializedBytes(deleteRowIds);
        }
        set.add(IDUtils.toLong(getModel().getValue("id", selectRow)));
        this.getPageCache().put("deleteRowIds", ObjectSerialUtil.toByteSerialized(set));

        // Captured before the row is deleted, so the first inserted row can keep the user's chosen
        // executors and supervisors.
        DynamicObjectCollection curRowExecutors = (DynamicObjectCollection) getModel().getValue(EXECUTORS, selectRow);
        DynamicObjectCollection curRowSupervisors = (DynamicObjectCollection) getModel().getValue(SUPERVISORS, selectRow);

        String taskName = taskDeployService.getNameByIdAndEntityName(this.getCurrentTaskId(), "eb_task");
        // 任务下达列表
        String sourceType = this.isTaskPackageEntryRow() ? TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue()
                : TaskDispatchSaveSourceEnum.SUB_TASK.getValue();
        // Loads the picked orgs from the Entity dimension's member model to get their default
        // executor and owner.
        Set<Object> fillOrgIds = orgsDcs.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        DynamicObject[] fllOrgDocs = BusinessDataServiceHelper.load(SysDimensionEnum.Entity.getMemberTreemodel(),
                "id,number,name,executor,owner", new QFilter("id", "in", fillOrgIds).toArray());
        Map<Object, DynamicObject> collectMap = Arrays.stream(fllOrgDocs).collect(Collectors.toMap(e -> e.get("id"), e -> e));
        // Loads the full entry data before the delete and inserts below change row positions.
        this.getModel().getDataEntity(true);
        this.getModel().beginInit();
        this.getModel().deleteEntryRow(ENTRYENTITY, selectRow);
        // Picked orgs that are not found in the member model are skipped and get no row.
        for (int i = 0; i < orgsDcs.size(); i++) {
            ListSelectedRow listSelectedRow = orgsDcs.get(i);
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            DynamicObject orgObject = collectMap.get(primaryKeyValue);
            if (orgObject != null) {
                int row = this.getModel().insertEntryRow(ENTRYENTITY, selectRow + i);
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                if (rowEntity == null) {
                    continue;
                }

                rowEntity.set(ENTRY_SOURCE, taskName);
                rowEntity.set(ENTRY_SOURCE_TYPE, sourceType);
                rowEntity.set(ORG, orgObject);

                // 优先获取当前行的数据
                if (row == selectRow && !curRowExecutors.isEmpty()) {
                    rowEntity.set(EXECUTORS, curRowExecutors);
                } else {
                    DynamicObject curOrgExecutor = orgObject.getDynamicObject("executor");
                    if (curOrgExecutor != null) {
                        DynamicObjectCollection executors = rowEntity.getDynamicObjectCollection(EXECUTORS);
                        executors.clear();
                        DynamicObject aNew = executors.addNew();
                        aNew.set("fbasedataid", curOrgExecutor);
                    }
                }
                if (row == selectRow && !curRowSupervisors.isEmpty()) {
                    rowEntity.set(SUPERVISORS, curRowSupervisors);
                } else {
                    DynamicObject curOrgOwner = orgObject.getDynamicObject("owner");
                    if (curOrgOwner != null) {
                        DynamicObjectCollection supervisors = rowEntity.getDynamicObjectCollection(SUPERVISORS);
                        supervisors.clear();
                        DynamicObject aNew = supervisors.addNew();
                        aNew.set("fbasedataid", curOrgOwner);
                    }
                }
                // The F7 row data may carry the view the org was picked from; otherwise the view
                // stays unset here.
                if (dataMap != null) {
                    Object viewId = dataMap.get("viewid");
                    if (viewId != null) {
                        rowEntity.set("orgview_id", viewId);
                    }
                }
            }
        }

        this.getModel().endInit();

        // Fewer rows after the first filter means running orgs were dropped; the message then
        // depends on whether the existing-org filter dropped more. If only the existing-org filter
        // dropped rows, the third message is shown.
        if (tmpDcs.size() < dcs.size()) {
            if (orgsDcs.size() == tmpDcs.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("已自动略过正在执行或执行完成该任务的组织。",
                        "BgTaskDispatchPlugin_39", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("任务列表中存在正在执行或已执行完成的任务，已自动略过该组织的执行。",
                        "BgTaskDispatchPlugin_40", "epm-eb-formplugin", new Object[0]));
            }
        } else if (orgsDcs.size() < tmpDcs.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("已自动略过该任务执行列表存在的组织。",
                    "BgTaskDispatchPlugin_41", "epm-eb-formplugin", new Object[0]));
        }

        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 去除已经填写的组织
     *
     * @param dynamicObjects
     */
    private ListSelectedRowCollection removeExistOrg(ListSelectedRowCollection dynamicObjects) {
        // Collects org ids already listed in the grid, except the selected row's own org on its
        // own row, so re-picking the same org for the same row is allowed. In package view it also
        // adds every org staged under the package for any subtask. If nothing is collected the
        // input is returned unchanged; otherwise a filtered copy is returned. It reads
        // selectRows[0], so a row must be selected.
        DynamicObjectCollection existDcs = this.getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        String selectedRow = "";
        DynamicObject rowData = (DynamicObject) this.getModel().getValue(ORG, selectRows[0]);
        if (rowData != null && rowData.getString("id") != null) {
            selectedRow = rowData.getString("id");
        }
        Set<Long> existOrgId = new HashSet<>(16);
        for (DynamicObject dc : existDcs) {
            if (dc.get("org.id") == null) {
                continue;
            }
            // seq is 1-based while selectRows holds 0-based indexes, hence the + 1.
            if (selectedRow.equals(dc.getString("org.id")) && selectRows[0] + 1 == dc.getInt("seq")) {
                continue;
            }
            existOrgId.add(dc.getLong("org.id"));
        }

        if (isTaskPackageEntryRow()) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave", "distorg",
                    new QFilter("task", "=", this.getTaskPackId()).toArray());
            if (CollectionUtils.isNotEmpty(query)) {
                for (DynamicObject object : query) {
                    existOrgId.add(object.getLong("distorg"));
                }
            }
        }

        if (existOrgId.size() == 0) {
            return dynamicObjects;
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (ListSelectedRow dynamicObject : dynamicObjects) {
            if (!existOrgId.contains(Long.parseLong(dynamicObject.getPrimaryKeyValue().toString()))) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    /**
     * 去除正在执行的任务
     *
     * @param dynamicObjects
     * @return
     */
    private ListSelectedRowCollection removeExecutingTask(ListSelectedRowCollection dynamicObjects) {
        // Drops picked orgs that have running or finished progress in any subtask of the package.
        // A null input yields an empty collection, and no running orgs returns the input
        // unchanged.
        if (dynamicObjects == null) {
            return new ListSelectedRowCollection();
        }
        Set<Long> executeOrgs = getExecuteTaskOrg(this.getTaskPackId());
        if (executeOrgs == null || executeOrgs.size() == 0) {
            return dynamicObjects;
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (ListSelectedRow dynamicObject : dynamicObjects) {
            if (!executeOrgs.contains(Long.parseLong(dynamicObject.getPrimaryKeyValue().toString()))) {
                result.add(dynamicObject);
            }
        }
        return result;
    }


    /**
     * 获得已选择的任务
     *
     * @param taskId
     * @return
     */
    private DynamicObject[] getSelectedTaskList(Long taskId) {
        // Staged records are preferred, ordered by source type and then org number, both
        // descending. Only when the task has none are its dispatched eb_taskorg records used;
        // these are loaded without the orgview field. When both are empty, the empty staged result
        // is returned.
        String selects1 = "id,task,distorg,distorg.number,executor,creater,createdate,modifier,modifydate,entryentity.supervisor,taskstatus,taskid,executors,sourcetype";
        String selects2 = selects1 + ",orgview";

        QFilter qFilters = new QFilter("taskid", "=", taskId);
        DynamicObject[] d = BusinessDataServiceHelper.load("eb_taskdispatchsave", selects2,
                qFilters.toArray(), "sourcetype desc, distorg.number desc");
        if (d == null || d.length == 0) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_taskorg", selects1, qFilters.toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                return dynamicObjects;
            }
        }
        return d;
    }

    /**
     * 从其他任务列表导入
     */
    private void importFromOtherTask() {
        // Opens a single-select list of subtasks in the same model whose package belongs to the
        // same business model but differs from the current package; the result comes back through
        // closedCallBack as "import".
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_task");
        showParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        showParameter.setCloseCallBack(closeCallBack);

        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter(MODEL, "=", Convert.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
        qFilterList.add(new QFilter("tasklist", "in", queryTaskListByBizModel()));
        showParameter.getListFilterParameter().setQFilters(qFilterList);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    /**
     * 查询相同业务模型下的其他任务包
     *
     * @return
     */
    private List<Long> queryTaskListByBizModel() {
        // Returns the ids of packages in the cached business model other than the selected one.
        // With no selected package the id filter is "!= 0", which leaves every package in the
        // business model.
        QFilter bizmodel = new QFilter("bizmodel", "=", Convert.toLong(this.getPageCache().get(BIZMODEL)));
        DynamicObject taskList = (DynamicObject) this.getModel().getValue(TASKLIST);
        long currentTaskList = 0L;
        if (taskList != null) {
            currentTaskList = taskList.getLong("id");
        }
        QFilter taskFilter = new QFilter("id", "!=", currentTaskList);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_tasklist", "id", new QFilter[]{taskFilter, bizmodel});
        List<Long> ids = new ArrayList<>(10);
        if (query != null) {
            for (DynamicObject dynamicObject : query) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 批量设置执行人或监督人
     */
    private void batchSetUser(String key, boolean multiSelect) {
        // key is used both as the callback id and as the batch field selector, so closedCallBack
        // knows whether to fill executors or supervisors.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bos_user");
        showParameter.setFormId("bos_usertreelistf7");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");

        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(multiSelect);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);

        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Every button except close and refresh first needs hasSelectTask to pass. Close, copy, file
     * import and file export with unsaved edits are cancelled and replaced by a save prompt
     * handled in confirmCallBack; for copy, import and export the user must click the button again
     * afterwards. The remaining checks return true to block, except checkBeforeDispatch, which
     * returns true to allow and is therefore negated.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!"close".equals(itemKey) && !"refresh".equals(itemKey) && !this.hasSelectTask()) {
            evt.setCancel(true);
            return;
        }
        if ("close".equals(itemKey) || "copy".equals(itemKey) || "fileimport".equals(itemKey) || "fileexport".equals(itemKey)) {
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                evt.setCancel(true);
                String msg = ResManager.loadKDString("部分下达信息未保存，确认退出吗？", "BgTaskDispatchPlugin_69",
                        "epm-eb-formplugin", new Object[0]);
                Map<Integer, String> btnNames = new HashMap<>(2);
                String cancel = ResManager.loadKDString("不保存退出", "BgTaskDispatchPlugin_70",
                        "epm-eb-formplugin", new Object[0]);
                String sure = ResManager.loadKDString("保存并退出", "BgTaskDispatchPlugin_71",
                        "epm-eb-formplugin", new Object[0]);
                // Copy, import and export use plain Save / Don't save labels; close keeps the "and
                // exit" wording.
                if ("copy".equals(itemKey) || "fileimport".equals(itemKey) || "fileexport".equals(itemKey)) {
                    msg = ResManager.loadKDString("请确认是否保存下达信息。", "BgTaskDispatchPlugin_72",
                            "epm-eb-formplugin", new Object[0]);
                    cancel = ResManager.loadKDString("不保存", "BgTaskDispatchPlugin_73",
                            "epm-eb-formplugin", new Object[0]);
                    sure = ResManager.loadKDString("保存", "BgTaskDispatchPlugin_74",
                            "epm-eb-formplugin", new Object[0]);
                }
                btnNames.put(2, cancel);
                btnNames.put(6, sure);

                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(itemKey), btnNames);
            }
        } else if ("dispatch".equals(itemKey)) {
            // checkBeforeDispatch may open a confirm dialog and return false; dispatch then
            // resumes from confirmCallBack instead of from this click.
            evt.setCancel(!this.checkBeforeDispatch());
        } else if ("canceldispatch".equals(itemKey)) {
            evt.setCancel(this.checkBeforeCancelDispatch());
        } else if ("batchsetexecutor".equals(itemKey) || "batchsetsupervisors".equals(itemKey)) {
            evt.setCancel(checkBatchSetExeOrSup());
        } else if ("deleterow".equals(itemKey)) {
            evt.setCancel(checkBeforeDelRow());
        }
    }

    /**
     * Runs only when beforeItemClick did not cancel the click, so the selection and save checks
     * have already passed.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "addrow":
                this.addEntryRow();
                break;
            case "deleterow":
                this.deleteEntryRow();
                break;
            case "refresh":
                this.refreshData(false);
                break;
            case "copy":
                this.importFromOtherTask();
                break;
            case "batchsetexecutor":
            case "batchsetsupervisors":
                this.batchSetUser(key, true);
                break;
            case "save":
                this.save();
                break;
            case "dispatch":
                this.dispatch();
                break;
            case "canceldispatch":
                this.cancelDispatch();
                break;
            case "messagedinmin":
                this.messagedinmin();
                break;
            case "fileimport":
                this.fileImport();
                break;
            case "fileexport":
                this.fileExport();
                break;
            case "taskentry_copy":
                this.showTaskSelectForCopy();
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the grid after saving so rows show the ids and statuses of the newly written
     * records.
     */
    private void save() {
        this.saveEntryEntityData(true, false);
        this.refreshEntryEntity(this.getCurrentTaskId());
    }

    /**
     * 更新已下达的记录的监督人相关信息
     */
    private void updateDispatchedSupervisors() {
        // Pushes supervisor edits on dispatched rows into the live records, since the supervisor
        // field stays editable after dispatch. It maps each dispatched org to its supervisor ids;
        // an empty set clears them. Example: org 5 with users u1 and u2 gives {5: {u1, u2}},
        // applied to dispatch, progress and decomposition records of every target subtask,
        // including disabled ones.
        DynamicObjectCollection dispatchedRows = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(dispatchedRows)) {
            return;
        }
        // 组织Id:监督人
        Map<Long, Set<Long>> orgToSupervisors = new HashMap<>(16);
        for (DynamicObject dispatchedRow : dispatchedRows) {
            // 只更新已下达记录的监督人
            if (TaskDispatchStatusEnum.SAVE == TaskDispatchStatusEnum.getEnumByValue(dispatchedRow.getString(TASKSTATUS))) {
                continue;
            }
            Long orgId = dispatchedRow.getLong("org.id");
            DynamicObjectCollection supervisors = dispatchedRow.getDynamicObjectCollection(SUPERVISORS);
            if (IDUtils.isNotEmptyLong(orgId)) {
                if (CollectionUtils.isNotEmpty(supervisors)) {
                    Set<Long> supervisorIds = supervisors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    orgToSupervisors.put(orgId, supervisorIds);
                } else {
                    orgToSupervisors.put(orgId, new HashSet<>(0));
                }
            }
        }

        if (orgToSupervisors.isEmpty()) {
            return;
        }
        Set<Long> taskIds = this.getExecuteSubTaskIds(false);

        int updateTaskDisOrgSupervisorCount = taskDispatchService.updateTaskDisOrgSupervisors(taskIds, orgToSupervisors);
        int updateTaskProcessSupervisorCount = taskDispatchService.updateTaskProcessSupervisors(taskIds, orgToSupervisors);
        int updateTaskDecomposeSupervisorCount = taskDispatchService.updateTaskDecomposeSupervisors(taskIds, orgToSupervisors);
        log.info(String.format("updateTaskDisOrgSupervisorCount:%s; updateTaskProcessSupervisorCount:%s; updateTaskDecomposeSupervisorCount:%s"
                , updateTaskDisOrgSupervisorCount, updateTaskProcessSupervisorCount, updateTaskDecomposeSupervisorCount));
    }

    /**
     * Multi-select list of the other subtasks in the same package, newest first; each pick becomes
     * a copy target in copyTaskDispatchInfoCallBack. Its toolbar is hidden in package view, so the
     * current task here is a subtask.
     */
    private void showTaskSelectForCopy() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_task");
        showParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "copyTaskEntry");
        showParameter.setCloseCallBack(closeCallBack);

        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter(MODEL, "=", IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
        qFilterList.add(new QFilter("tasklist", "=", Long.parseLong(this.getPageCache().get("TASKPACK"))));
        qFilterList.add(new QFilter("id", "!=", this.getCurrentTaskId()));

        showParameter.getListFilterParameter().setQFilters(qFilterList);
        showParameter.getListFilterParameter().setOrderBy("modifydate desc");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        showParameter.setCaption(ResManager.loadKDString("请选择子任务粘贴下达信息。",
                "BgTaskDispatchPlugin_68", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true, after showing the errors, when the package's year variables are invalid; it
     * returns false when there is no package in the cache.
     */
    private boolean checkYearVarValidByTaskList() {
        Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
        String taskpack = this.getPageCache().get("TASKPACK");
        if (taskpack == null) {
            return false;
        }
        Long id = Long.parseLong(taskpack);
        Collection<String> errInfo = ReportVarUtil.checkYearVarValidByTaskList(modelId, id);

        if (errInfo != null && !errInfo.isEmpty()) {
            this.getView().showErrorNotification(errInfo.toString());
            return true;
        }

        return false;
    }


    /**
     * 收集父类参数
     *
     * @param dynamicObjects
     * @param enterRows
     */
    private void setParentParamsValues(DynamicObjectCollection dynamicObjects, DynamicObjectCollection enterRows) {
        // For each selected row it takes the staged record with the same id to get the task,
        // model, year, version and data type context. It adds one parameter map per executor, all
        // sharing one generated id for that row. When the staged record has no task name, the
        // row's source name and the form's model are used instead.
        for (DynamicObject dy : dynamicObjects) {
            List<DynamicObject> param = enterRows.stream().filter(e -> e.getLong("id") == dy.getLong("id")).collect(Collectors.toList());
            DynamicObject taskRow = param.get(0);
            String id = StrUtils.getSimpleUuidIdString();
            String taskName = taskRow.getString("taskid.name");
            String modelNumber = taskRow.getString("taskid.model.shownumber");
            String modelName = taskRow.getString("taskid.model.name");
            String datatypeNubmer = taskRow.getString("task.datatype.number");
            String datatypeName = taskRow.getString("task.datatype.name");
            String yearNumber = taskRow.getString("task.year.number");
            String yearName = taskRow.getString("task.year.name");
            String versionNumber = taskRow.getString("task.version.number");
            String versionName = taskRow.getString("task.version.name");
            String catalog = taskRow.getString("task.catalog");
            String modelId = String.valueOf(this.getModelId());
            // The row's last modifier is sent as the sender of the reminder.
            String sendId = dy.getString("modifier.id");
            String orgNumber = dy.getString("org.number");
            String orgName = dy.getString("org.name");
            // task可能为空，需要重新赋值
            if (taskName == null || "".equals(taskName)) {
                taskName = dy.getString(ENTRY_SOURCE);
                modelNumber = ((DynamicObject) this.getModel().getValue(MODEL)).getString("shownumber");
                modelName = ((DynamicObject) this.getModel().getValue(MODEL)).getString("name");
            }
            DynamicObjectCollection dyList = dy.getDynamicObjectCollection(EXECUTORS);
            for (DynamicObject dynamicObject : dyList) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", id);
                parentParamsValue.put("receiver", dynamicObject.getString("fbasedataid_id"));
                parentParamsValue.put(SENDID, sendId);
                parentParamsValue.put("model.number", modelNumber);
                parentParamsValue.put("model.name", modelName);
                parentParamsValue.put("datatype.number", datatypeNubmer);
                parentParamsValue.put("datatype.name", datatypeName);
                parentParamsValue.put("year.number", yearNumber);
                parentParamsValue.put("year.name", yearName);
                parentParamsValue.put("version.number", versionNumber);
                parentParamsValue.put("version.name", versionName);
                parentParamsValue.put("catalog", catalog);
                parentParamsValue.put("taskname", taskName);
                parentParamsValue.put("org.number", orgNumber);
                parentParamsValue.put("org.name", orgName);
                parentParamsValue.put("modelId", modelId);
                parentParamsValues.add(parentParamsValue);
            }
        }
    }

    /**
     * 消息提醒
     */
    private void messagedinmin() {
        // Requires a chosen package, and every selected row must be dispatched; a single
        // undispatched row throws and aborts the whole reminder. Context for the messages is read
        // from the staged records whose ids match the selected rows, and the parameter maps are
        // passed to the send form as JSON.
        if (this.getModel().getValue(TASKLIST) != null) {
            EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
            int[] rows = eg.getSelectRows();
            Set<String> remindSet = new HashSet<>(rows.length);
            Set<String> sendSet = new HashSet<>(rows.length);
            DynamicObjectCollection dynamicObjects = this.getSelectedRowCollection();
            // 收集要消息提醒的行id
            Set<Long> entryIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

            for (DynamicObject entryRowEntity : dynamicObjects) {
                if ("0".equals(entryRowEntity.getString(TASKSTATUS)) ||
                        entryRowEntity.getString(TASKSTATUS) == null) {
                    throw new KDBizException(ResManager.loadKDString("任务未下达无法提醒。", "BgTaskDispatchPlugin_46",
                            "epm-eb-formplugin", new Object[0]));
                }
            }
            DynamicObjectCollection enterRows = QueryServiceHelper.query("eb_taskdispatchsave",
                    "id,taskid.id,taskid.number,taskid.name,taskid.model.id,taskid.model.shownumber,taskid.model.name,task.number,task.name,task.year.number,task.year.name,task.datatype.number,task.datatype.name,task.version.number,task.version.name,task.org.number,task.org.name,task.catalog",
                    new QFilter[]{new QFilter("id", "in", entryIds)});
            // 收集父类参数消息
            this.setParentParamsValues(dynamicObjects, enterRows);
            // The dispatch check above runs before this selection check, so with no rows selected
            // only the selection tip is shown.
            if (rows.length > 0) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_taskmessage_send");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setShowTitle(true);
                formShowParameter.setCustomParam(EXECUTORID, SerializationUtils.serializeToBase64(remindSet));
                formShowParameter.setCustomParam(SENDID, SerializationUtils.serializeToBase64(sendSet));
                formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要消息提醒的任务。"
                        , "BgTaskDispatchPlugin_47", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务列表。"
                    , "BgTaskDispatchPlugin_48", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Report-process service shared by cancel, checkStatus and updateAllocateTaskProcess.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    /**
     * 执行下达
     */
    private void dispatch() {
        // Saves first with mismatched-view removal on, so undispatched rows whose view differs
        // from the package view lose their staged records. It then keeps only selected rows with
        // an org and executors, and drops undispatched rows whose view differs. Example: 5
        // selected rows, one missing executors and one in another view, dispatches 3;
        // afterTaskDispatch sees 5 > 3 and reports the skipped rows.
        StringBuilder executeLog = new StringBuilder("dispatch executeLog--");
        long startSave = System.currentTimeMillis();
        // 保存
        this.saveEntryEntityData(false, Boolean.TRUE);
        executeLog.append("save cost time ").append(System.currentTimeMillis() - startSave).append(";");

        // 获取选中的行
        DynamicObjectCollection entryEntity = this.getSelectedRowCollection();
        int beforeRemoveSize = entryEntity.size();
        // 1. 必填项组织+执行人不为空
        entryEntity.removeIf(e -> e.get("org") == null
                || CollectionUtils.isEmpty(e.getDynamicObjectCollection(EXECUTORS)));
        // 2. 未下达的行组织视图需与任务组织视图一致
        Long taskListOrgViewId = this.getTaskListOrgViewId();
        // Already dispatched rows (status "1") are kept whatever their view, so they are
        // dispatched again with the others.
        entryEntity.removeIf(e -> !"1".equals(e.getString(TASKSTATUS))
                && taskListOrgViewId.longValue() != e.getLong("orgview.id"));

        int afterRemoveSize = entryEntity.size();

        this.executeDispatch(entryEntity, executeLog, taskListOrgViewId);
        this.afterTaskDispatch(beforeRemoveSize, afterRemoveSize);

        executeLog.append("beforeRemoveSize:").append(beforeRemoveSize).append(";")
                .append("afterRemoveSize:").append(afterRemoveSize).append(";");
        log.info(executeLog.toString());
    }

    /**
     * 异步处理规则关联任务流程
     */
    private void asynDealRule() {
        // Runs rule reassignment for the package on a shared thread pool. The trace id is copied
        // into the worker's request context so its log lines match this request. The page cache
        // and the model id are read when the task runs.
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            RuleRelationService.getInstance().reassignRuleToTemplateByTasklist(getModelId(),
                    Long.parseLong(this.getPageCache().get("TASKPACK")), Convert.toLong(this.getPageCache().get(BIZMODEL)));
        });
    }

    /**
     * 获得选中行的组织IDS
     *
     * @param isDel 是否排除暂存状态的行
     * @return
     */
    private Set<Long> getSelDispatchedOrgIds(boolean isDel) {
        // Collects distinct org ids of the selected rows, skipping rows without executors and,
        // when isDel is true, rows still in SAVE status.
        Set<Long> executeIds = new HashSet<>(16);
        DynamicObjectCollection selOrgs = this.getSelectedRowCollection();
        for (DynamicObject selOrg : selOrgs) {
            if (selOrg == null || CollectionUtils.isEmpty(selOrg.getDynamicObjectCollection(EXECUTORS))) {
                continue;
            }
            TaskDispatchStatusEnum taskStatus = TaskDispatchStatusEnum.getEnumByValue(selOrg.getString(TASKSTATUS));
            if (isDel && taskStatus == TaskDispatchStatusEnum.SAVE) {
                continue;
            }
            DynamicObject dynamicObject = selOrg.getDynamicObject("org");
            if (dynamicObject != null) {
                long id = dynamicObject.getLong("id");
                executeIds.add(id);
            }
        }
        return executeIds;
    }


    /**
     * 保存下达信息
     *
     * @param isShowTips 保存成功的提示信息是否显示
     * @param isRemoveNoMatchView 是否排除不合法视图数据
     */
    private void saveEntryEntityData(boolean isShowTips, boolean isRemoveNoMatchView) {
        // Replaces the staged records in scope with records rebuilt from the grid: delete by
        // getDeleteQFilter, then save, both in one transaction. After the commit, supervisors of
        // dispatched rows are pushed to the live records and a log entry is written. Any failure
        // is logged and rethrown as a business exception carrying the original message.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> dyLists = getNeedSaveEntryData(isRemoveNoMatchView, entity);

        try {
            // Joins an outer transaction if one is open, otherwise starts one; an exception marks
            // it for rollback so the delete does not stand without the save.
            try (TXHandle tx = TX.required()) {
                try {
                    DeleteServiceHelper.delete("eb_taskdispatchsave", this.getDeleteQFilter().toArray());
                    SaveServiceHelper.save(dyLists.toArray(new DynamicObject[0]));
                } catch (Exception txEx) {
                    tx.markRollback();
                    throw txEx;
                }
            }

            // 更新监督人
            this.updateDispatchedSupervisors();

            // 暂存日志
            writeLog("save", new MultiLangEnumBridge("保存", "BgTaskDispatchPlugin_11", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务下达成功。", "BgTaskDispatchPlugin_12", "epm-eb-formplugin"));
            log.info("save success! dylists.size:" + dyLists.size());
            if (isShowTips) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDispatchPlugin_55",
                        "epm-eb-formplugin", new Object[0]));
            }

        } catch (Exception ex) {
            log.error("fail to saveTaskDispatchSave : " + ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 删除数据的条件
     *
     * @return
     */
    private QFilter getDeleteQFilter() {
        // Package view removes every package-sourced staged record of the package, including the
        // per-subtask copies, because those copies carry the package as "task". Subtask view
        // removes the subtask's own records but keeps package-sourced ones, which
        // getNeedSaveEntryData also leaves out, so they survive untouched.
        if (this.isTaskPackageEntryRow()) {
            return new QFilter("task", "=", this.getTaskPackId())
                    .and("sourcetype", "=", TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue());
        }
        return new QFilter("taskid", "=", this.getCurrentTaskId())
                .and("sourcetype", "!=", TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue());
    }

    /**
     * 获取需要保存数据
     *
     * @param isRemoveNoMatchView
     * @param entity
     * @return
     */
    private List<DynamicObject> getNeedSaveEntryData(boolean isRemoveNoMatchView, DynamicObjectCollection entity) {
        // Builds the records to save from the grid rows, skipping completely blank rows, complete
        // undispatched rows in another view when isRemoveNoMatchView is true, and package-sourced
        // rows in subtask view. Example: in subtask view, rows A (subtask, SAVE), B (package,
        // dispatched) and C (blank) save only A; B's record stays because the delete filter spares
        // it. Status is normalized to "1" or "0", and in package view the per-subtask copies are
        // added.
        if (CollectionUtils.isEmpty(entity)) {
            return new ArrayList<>(0);
        }

        Date date = new Date();
        Long userId = UserUtils.getUserId();
        long taskPackId = this.getTaskPackId();
        long currentTaskId = this.getCurrentTaskId();
        Long taskListOrgViewId = this.getTaskListOrgViewId();
        boolean taskPackageEntryRow = this.isTaskPackageEntryRow();
        List<DynamicObject> dyLists = new ArrayList<>(16);
        for (DynamicObject dob : entity) {
            if ((dob.get("org") == null && CollectionUtils.isEmpty(dob.getDynamicObjectCollection(EXECUTORS))
                    && CollectionUtils.isEmpty(dob.getDynamicObjectCollection(SUPERVISORS)))
                    // 排除未下达且组织视图与任务组织视图不一致的行
                    || isRemoveNoMatchView && null != dob.get(ORG) && CollectionUtils.isNotEmpty(dob.getDynamicObjectCollection(EXECUTORS)) &&
                    (!"1".equals(dob.getString(TASKSTATUS))
                            && taskListOrgViewId.longValue() != dob.getLong("orgview.id"))
                    // 对于非任务包(子任务列表)编辑, 排除来源为任务包的数据
                    || !taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue(dob.getString(ENTRY_SOURCE_TYPE))) {
                continue;
            }

            DynamicObject dynamicObject = setRowToTaskOrgData(dob, taskPackId, currentTaskId, userId, date, "eb_taskdispatchsave");
            dynamicObject.set(ENTRY_SOURCE_TYPE, dob.getString(ENTRY_SOURCE_TYPE));
            dynamicObject.set(TASKSTATUS, "1".equals(dob.getString(TASKSTATUS)) ? "1" : "0");
            dyLists.add(dynamicObject);
        }

        // 任务包整体下达时, 需要同步保存子任务数据
        if (taskPackageEntryRow && dyLists.size() > 0) {
            this.addEachSubTaskSaveRecord(dyLists);
        }
        return dyLists;
    }

    /**
     * Creates a new record of the given entity from a grid row, with the package, the task, the
     * org, the constant range value, the current user and time, and executor and supervisor ids.
     * Only the view field name differs: "orgview" for staged records and "distorgview" for
     * dispatch records. Status and source type are set by the callers.
     */
    private DynamicObject setRowToTaskOrgData(DynamicObject rowData, Long taskPackId, Long taskId, Long userId, Date date, String entity) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
        dynamicObject.set("task", taskPackId);
        dynamicObject.set("taskid", taskId);
        dynamicObject.set("distorg", rowData.getLong("org.id"));
        dynamicObject.set("rangevalue", "10");
        dynamicObject.set("creater", userId);
        dynamicObject.set("createdate", date);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifydate", date);
        if ("eb_taskdispatchsave".equals(entity)) {
            dynamicObject.set("orgview", rowData.getLong("orgview.id"));
        } else {
            dynamicObject.set("distorgview", rowData.getLong("orgview.id"));
        }

        // 处理执行人信息
        DynamicObjectCollection rowDataExecutors = rowData.getDynamicObjectCollection(EXECUTORS);
        DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection(EXECUTORS);
        for (DynamicObject rowDataExecutor : rowDataExecutors) {
            DynamicObject entry = executors.addNew();
            entry.set("fbasedataid_id", rowDataExecutor.getLong("fbasedataid_id"));
        }

        // 处理监督人信息
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) rowData.get(SUPERVISORS);
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject supervisorEntry : entryEntity) {
            DynamicObject entry = entries.addNew();
            entry.set("supervisor", supervisorEntry.getLong("fbasedataid_id"));
        }
        return dynamicObject;
    }

    /**
     * A new package caches its id and business model and reloads in init mode, so no save prompt
     * is shown; clearing it empties both grids, clears the cache and blanks the header. On an org
     * change, an org with running or finished progress in the selected dispatched rows is put
     * back. An empty executor or supervisor list is then filled from the org's executor and owner,
     * and an empty view is set to the package view.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (key.equals(TASKLIST)) {
            DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValueObj != null) {
                String desc = newValueObj.getString("description");
                if (desc != null) {
                    this.getModel().setValue(TASKLISTDESC, desc);
                }
                this.getPageCache().put("TASKPACK", newValueObj.getString("id"));
                this.getPageCache().put(BIZMODEL, newValueObj.getString("bizmodel.id"));
                this.refreshData(true);
            } else {
                this.getModel().deleteEntryData(TASK_ENTRYENTITY);
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.removeCache();
                this.fillTaskListInfo(0L);
            }
        } else if (ORG.equals(key)) {
            // 校验组织 不可修改（当前行组织）
            DynamicObject oldValueObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (null != oldValueObj) {
                // getExecuteSubTaskIds throws when the package has no subtasks, which aborts the
                // org change.
                Set<Long> statusSet = this.checkStatus(this.getExecuteSubTaskIds(false));
                if (statusSet.contains(oldValueObj.getLong("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织的任务分配记录已经执行，不能再修改。",
                            "BgTaskDispatchPlugin_60", "epm-eb-formplugin", new Object[0]));
                    this.getModel().setValue(ORG, oldValueObj.getString("id"), e.getChangeSet()[0].getRowIndex());
                }
            }
            // 选择组织时，如果执行人、监督人为空，则设置值
            int index = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection curRowExecutors = (DynamicObjectCollection) getModel().getValue(EXECUTORS, index);
            DynamicObjectCollection curRowSupervisors = (DynamicObjectCollection) getModel().getValue(SUPERVISORS, index);
            DynamicObject d = (DynamicObject) this.getModel().getValue(ORG, index);
            if (d != null) {
                Long executor = d.getLong("executor.id");
                Long supervisor = d.getLong("owner.id");
                if (curRowExecutors.isEmpty()) {
                    // A null value clears the field when the org has no default executor; the
                    // supervisor line below does the same.
                    this.getModel().setValue(EXECUTORS, IDUtils.isNotEmptyLong(executor) ? new Long[]{executor} : null, index);
                }
                if (curRowSupervisors.isEmpty()) {
                    this.getModel().setValue(SUPERVISORS, IDUtils.isNotEmptyLong(supervisor) ? new Long[]{supervisor} : null, index);
                }
            }
            // 组织视图为空时默认取任务列表组织视图
            DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview", index);
            if (orgView == null) {
                this.getModel().setValue("orgview", this.getTaskListOrgViewId(), index);
            }
        }
    }

    /**
     * 移除缓存
     */
    private void removeCache() {
        // Empty strings make getTaskPackId and getCurrentTaskId return 0.
        this.getPageCache().put("TASKPACK", "");
        this.getPageCache().put("currentTaskId", "");
    }

    /**
     * 带出任务列表中已经选择的任务列表信息
     *
     * @param taskPackId
     */
    private void fillTaskListInfo(long taskPackId) {
        // Copies the package's data type, year, version and catalog into the header, or blanks
        // them for 0. getYearId, getVersionId and getDataTypeId later read these fields for task
        // flow updates.
        if (taskPackId != 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskPackId, "eb_tasklist",
                    "datatype,year,version,catalog");
            if (dynamicObject != null) {
                this.getModel().setValue("datatype", dynamicObject.getLong("datatype.id"));
                this.getModel().setValue(BD_YEAR, dynamicObject.getLong("year.id"));
                this.getModel().setValue("version", dynamicObject.getLong("version.id"));
                this.getModel().setValue("catalog", dynamicObject.getString("catalog"));
            }
        } else {
            this.getModel().setValue("datatype", "");
            this.getModel().setValue(BD_YEAR, "");
            this.getModel().setValue("version", "");
            this.getModel().setValue("catalog", "");
        }
    }

    /**
     * 选择组织
     *
     * @param e
     */
    private void openOrgF7(BeforeF7SelectEvent e) {
        // Blocks the org F7 when no package is chosen, when the row is dispatched and already has
        // an org, or when a package-sourced row is edited in subtask view. Otherwise it opens a
        // multi-select Entity-member F7 limited to the row's view or else the package view. Root,
        // permission checks and disabled members are turned off, numbers ending in "offsetentry"
        // and orgs already in use are filtered out, and the row's org is preselected.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // The grid's first selected row is taken as the row being edited.
        int row = selectRows[0];
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG, row);
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview", row);
        if (this.getModel().getValue(TASKLIST) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务列表。"
                    , "BgTaskDispatchPlugin_48", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        } else if (org != null && "1".equals(this.getModel().getValue(TASKSTATUS, row))) {
            this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。",
                    "BgTaskDispatchPlugin_56", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // 子任务列表中不允许更改任务包下达的情况
        if (!this.isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue((String) getModel().getValue(ENTRY_SOURCE_TYPE, row))) {
            this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。",
                    "BgTaskDispatchPlugin_77", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, ORG);
        Long modelId = this.getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
        f7Param.setBusModelId(getBizModelId());
        f7Param.setCanSelectRoot(false);
        f7Param.setVerifyPermission(false);
        f7Param.setShowDisableVisible(false);
        if (orgView != null) {
            f7Param.setViewId(orgView.getLong("id"));
        } else {
            f7Param.setViewId(this.getTaskListOrgViewId());
        }
        f7Param.addCustomFilter(new QFilter("number", "not like", "%offsetentry").and("number", "not in", getExistOrgNumbers()));
        if (org != null) {
            f7Param.setSelectId(org.getLong("id"));
        }
        NewF7Utils.openF7(e, f7Param, closeCallBack);
    }

    /**
     * Org numbers to hide in the org F7: staged orgs of the target subtasks, orgs dispatched
     * through task decomposition, and every org already in the grid. null is removed so the "not
     * in" filter holds only real numbers.
     */
    private Set<String> getExistOrgNumbers() {
        Set<Long> taskIds = this.getExecuteSubTaskIds(false);
        // 已下达未执行的组织
        Set<String> taskDispatchSaveOrgNumbers = taskDispatchService.getTaskDispatchSaveOrgNumbers(taskIds);
        // 已分解下达组织
        taskDispatchSaveOrgNumbers.addAll(taskDecomposeService.getTaskDecomposeDispatchOrgNumbers(taskIds));

        // 当前下达列表
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String orgNumber = object.getString("org.number");
                if (StringUtils.isNotEmpty(orgNumber)) {
                    taskDispatchSaveOrgNumbers.add(orgNumber);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(taskDispatchSaveOrgNumbers)) {
            taskDispatchSaveOrgNumbers.remove(null);
        }
        return taskDispatchSaveOrgNumbers;
    }

    /**
     * Task list: limits the choice to the model and to packages of the cached business model and
     * year that have at least one subtask. Executors: blocked on dispatched rows that have an org
     * and on package rows in subtask view; both tips can show. Supervisors: only the package-row
     * check applies, so dispatched rows stay editable. Org: handled by openOrgF7.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (key.equals(TASKLIST)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter(MODEL, "=", IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
            String bizModelId = this.getPageCache().get(BIZMODEL);
            String bgYear = this.getPageCache().get(BD_YEAR);
            if (bizModelId == null || bgYear == null) {
                this.getView().showTipNotification(ResManager.loadKDString("参数为空。",
                        "BgTaskDispatchPlugin_57", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
            Set<Long> hasTaskIds = this.getHasTask(IDUtils.toLong(bizModelId), IDUtils.toLong(bgYear));
            qFilterList.add(new QFilter("id", "in", hasTaskIds));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (EXECUTORS.equals(key)) {
            int index = e.getRow();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG, index);
            if (org != null && "1".equals(this.getModel().getValue(TASKSTATUS, index))) {
                this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。",
                        "BgTaskDispatchPlugin_56", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }

            if (!this.isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue((String) getModel().getValue(ENTRY_SOURCE_TYPE, index))) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。",
                        "BgTaskDispatchPlugin_77", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
        } else if (SUPERVISORS.equals(key)) {
            // 子任务列表中不允许更改任务包下达的情况
            if (!this.isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue((String) getModel().getValue(ENTRY_SOURCE_TYPE, e.getRow()))) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。",
                        "BgTaskDispatchPlugin_77", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
        } else if (ORG.equals(key)) {
            this.openOrgF7(e);
        }
    }

    /**
     * Returns true to let dispatch proceed. It needs a selection and at least one enabled target
     * subtask. For each complete row it rejects package rows in subtask view, disabled orgs in the
     * package view, an org repeated on two rows, and orgs dispatched through decomposition. It
     * then rejects decomposition root orgs, template variable errors, year variable errors and
     * incomplete monitoring fields, and finally runs the confirm checks.
     */
    private boolean checkBeforeDispatch() {
        DynamicObjectCollection dcs = this.getSelectedRowCollection();
        if (dcs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务执行数据行。"
                    , "BgTaskDispatchPlugin_58", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        boolean taskPackageEntryRow = this.isTaskPackageEntryRow();
        Set<Long> taskIds = this.getExecuteSubTaskIds(false);
        Map<Long, SubTaskStatusEnum> subTaskStatus = taskDeployService.getSubTasksStatus(taskIds);
        // Example: subtasks {1: ENABLE, 2: UNABLE} pass this check, while a package whose subtasks
        // are all UNABLE stops here.
        if (!subTaskStatus.containsValue(SubTaskStatusEnum.ENABLE)) {
            String tipInfo = taskPackageEntryRow
                    ? ResManager.loadKDString("该任务包下所有的子任务都未启用，无法下达。", "BgTaskDispatchPlugin_96", "epm-eb-formplugin", new Object[0])
                    : ResManager.loadKDString("所选的子任务未启用，无法下达。", "BgTaskDispatchPlugin_95", "epm-eb-formplugin", new Object[0]);
            this.getView().showTipNotification(tipInfo);
            return false;
        }

        Set<String> taskDecomposeDispatchOrgNumbers = taskDecomposeService.getTaskDecomposeDispatchOrgNumbers(taskIds);

        Long orgViewId = this.getDefaultViewId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        Set<Long> executeOrgIds = new HashSet<>(16);
        Map<Long, String> map = new HashMap<>(16);
        for (DynamicObject dc : dcs) {
            if (dc.get(ORG) == null || CollectionUtils.isEmpty(dc.getDynamicObjectCollection(EXECUTORS))) {
                continue;
            }
            Long orgId = dc.getLong("org.id");
            String orgNumber = dc.getString("org.number");

            // 子任务列表中不允许下达任务包记录
            if (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue(dc.getString(ENTRY_SOURCE_TYPE))) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许下达来源于任务包的下达信息。",
                        "BgTaskDispatchPlugin_79", "epm-eb-formplugin", new Object[0]));
                return false;
            }

            // 校验下达组织是否禁用
            Member org = modelCache.getMember("Entity", orgViewId, orgId);
            if (org != null && org.isDisable()) {
                this.getView().showTipNotification(ResManager.loadResFormat("组织成员“%1”已禁用，不允许下达。",
                        "ReportSchemeAssignPlugin_25", "epm-eb-formplugin", org.getName()));
                return false;
            }
            // Maps each org id to the seq of the first row that used it; the same org on a
            // different seq is a duplicate. Example: org 7 on seq 2 and seq 5 stops at the second
            // row.
            if (map.containsKey(orgId) && !map.get(orgId).equals(dc.getString("seq"))) {
                this.getView().showTipNotification(ResManager.loadKDString("任务执行组织不允许相同，请修改后重试。", "BgTaskDispatchPlugin_59",
                        "epm-eb-formplugin", new Object[0]));
                return false;
            }
            map.put(orgId, dc.get("seq").toString());

            // 校验是否存在分解下达的组织
            if (taskDecomposeDispatchOrgNumbers.contains(orgNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选组织存在已分解下达的组织，不允许下达。", "BgTaskDispatchPlugin_85",
                        "epm-eb-formplugin", new Object[0]));
                return false;
            }
            executeOrgIds.add(orgId);
        }

        // 查询下达组织在任务分解中已分解下达的根组织
        Map<Long, Map<Long, Long>> taskDecomposeDispatchedRootOrg = taskDispatchService.getTaskDecomposeDispatchedRootOrg(taskIds, executeOrgIds, this.getModelId());

        // Each map value is keyed by the decomposed org, whose value is the root org; any root org
        // being dispatched now blocks the dispatch.
        for (Map.Entry<Long, Map<Long, Long>> entry : taskDecomposeDispatchedRootOrg.entrySet()) {
            Collection<Long> rootDecomposeOrgIds = entry.getValue().keySet();
            // 下达组织中存在已在任务分解中分解下达的组织时不允许下达
            if (rootDecomposeOrgIds.stream().anyMatch(executeOrgIds::contains)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的任务执行组织存在已在任务分解中分解下达的组织，不允许下达。",
                        "BgTaskDispatchPlugin_92", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }


        Long taskPack = this.getTaskPackId();
        // 校验模板中的变量
        String errInfo = TemplateVarUtil.checkVarInTemplate(taskPack, ModelUtils.getBizModel(this.getModelId()), null, null, "dispatch");
        if (StringUtils.isNotEmpty(errInfo)) {
            this.getView().showErrorNotification(errInfo);
            return false;
        }

        if (checkYearVarValidByTaskList()) {
            return false;
        }

        // 校验子任务受控操作相关字段是否填写完整
        Set<String> taskNames = taskDeployService.checkSubTaskMonitorComplete(getModelId(), taskPack);
        if (CollectionUtils.isNotEmpty(taskNames)) {
            this.getView().showTipNotification(ResManager.loadResFormat(
                    "当前任务包子任务“%1”受控操作相关字段未填写完整，请填写完整后再下达。",
                    "BgTaskPackageListPlugin_38", "epm-eb-formplugin",
                    StringUtils.join(taskNames.toArray(), "、")));
            return false;
        }
        // Passing true runs the not-enabled subtask prompt as well; a shown prompt makes the
        // dispatch wait for its callback.
        return this.confirmCheckBeforeDispatch(true, subTaskStatus);
    }

    /**
     * Each check returns true when it has opened a confirm dialog, so the result is true only when
     * no dialog was needed. The retry from AUTO_SKIP_UNABLE_TASK passes false and an empty map, so
     * only the view check runs.
     */
    private boolean confirmCheckBeforeDispatch(boolean checkExistNoEnableTask, Map<Long, SubTaskStatusEnum> subTaskStatus) {
        boolean checkPass = true;
        // 存在子任务不为启用状态校验
        if (checkExistNoEnableTask) {
            checkPass = !this.checkExistNoEnableTask(subTaskStatus);
        }

        if (checkPass) {
            checkPass = !this.checkExistNoMatchView();
        }
        return checkPass;
    }

    private boolean checkExistNoEnableTask(Map<Long, SubTaskStatusEnum> subTaskStatus) {
        // Any target subtask that is not enabled triggers the prompt. If confirmed, the dispatch
        // that follows reaches only enabled subtasks, because executeDispatch calls
        // getExecuteSubTaskIds(true).
        if (subTaskStatus.values().stream().anyMatch(e-> e != SubTaskStatusEnum.ENABLE)) {
            String confirmRes = ResManager.loadKDString("任务包下达，只能批量下达启用状态的子任务。",
                    "BgTaskDispatchPlugin_94", "epm-eb-formplugin", new Object[0]);
            this.getView().showConfirm(confirmRes, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(AUTO_SKIP_UNABLE_TASK, this));
            return true;
        }
        return false;
    }

    /**
     * 校验状态, 是否存在进度状态为 进行中 或 已完成 的
     *
     * @param subTaskIds
     * @return
     */
    private Set<Long> checkStatus(Set<Long> subTaskIds) {
        // Returns org ids among the selected dispatched orgs whose report process is underway or
        // completed, plus their decomposition root orgs. Statuses are keyed
        // "period#version#datatype#template#entity", and each progress row is matched with the
        // package's year, version and data type followed by its template and org. Example: year
        // 11, version 22, data type 33, template 44, org 55 gives "11#22#33#44#55"; an UNDERWAY
        // status there adds 55. A missing package gives an empty set.
        QFilter taskListQFilter = new QFilter("id", "=", this.getTaskPackId());
        DynamicObject tasklist = QueryServiceHelper.queryOne("eb_tasklist", "datatype,year,version", taskListQFilter.toArray());
        if (tasklist == null) {
            return new HashSet<>(0);
        }

        String taskListStr = tasklist.getString("year") + "#" + tasklist.getString("version") + "#" + tasklist.getString("datatype") + "#";
        Long entityViewId = this.getTaskListOrgViewId();
        Set<Long> orgIds = getSelDispatchedOrgIds(true);

        // 查询下达组织中在任务分解中分解过子组织的下达组织的最大父组织
        Map<Long, Map<Long, Long>> taskDecomposeDispatchedRootOrg = taskDispatchService.getTaskDecomposeDispatchedRootOrg(subTaskIds, orgIds, this.getModelId());
        Map<String, String> map = new HashMap<>(16);

        List<BaseRptProcessRequest> reportProcess =
                taskDispatchService.createReportProcess(subTaskIds, this.getModelId(), orgIds, entityViewId);
        List<ReportProcess> reportProcessList = reportProcessAggService.getReportProcessList(reportProcess);
        for (ReportProcess process : reportProcessList) {
            String str = process.getPeriodId() + "#" + process.getVersionId() + "#"
                    + process.getDataTypeId() + "#" + process.getTemplateId() + "#" + process.getEntityId();
            map.put(str, process.getStatus());
        }
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_taskprocess", "org,template,task",
                new QFilter("task", "in", subTaskIds).toArray());
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject process : processes) {
            String str = taskListStr + process.getString("template") + "#" + process.getString("org");
            String status = map.get(str);
            if (StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber()) || StringUtils.equals(status, BgTaskStateEnum.COMPLETED.getNumber())) {
                result.add(process.getLong("org"));
                // 同时添加对应的的分解父组织
                Map<Long, Long> decomposeOrgToRootOrgMap = taskDecomposeDispatchedRootOrg.get(process.getLong("task"));
                if (decomposeOrgToRootOrgMap != null && IDUtils.isNotEmptyLong(decomposeOrgToRootOrgMap.get(process.getLong("org")))) {
                    result.add(decomposeOrgToRootOrgMap.get(process.getLong("org")));
                }
            }
        }
        return result;
    }

    /**
     * 获取正在或完成执行的组织
     *
     * @param taskListId
     * @return
     */
    private Set<Long> getExecuteTaskOrg(Long taskListId) {
        // Collects the orgs of every progress record in the underway or completed state for any
        // subtask of the package. fillOrg uses this to keep such orgs from being listed again.
        Set<String> states = new HashSet<>(16); // 状态集合
        Set<Long> set = new HashSet<>(16);
        Set<Long> exeTaskId = new HashSet<>(16);
        states.add(BgTaskStateEnum.UNDERWAY.getNumber());
        states.add(BgTaskStateEnum.COMPLETED.getNumber());
        QFBuilder builder = new QFBuilder();
        DynamicObjectCollection ids = QueryServiceHelper.query("eb_task", "id",
                new QFilter("tasklist", "=", taskListId).toArray());
        if (ids == null) {
            return set;
        }
        for (DynamicObject id : ids) {
            exeTaskId.add(id.getLong("id"));
        }
        builder.add(new QFilter("task", "in", exeTaskId));
        builder.add(new QFilter("state", "in", states));
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_taskprocess", "id,org",
                builder.toArrays());
        if (dcs == null) {
            return set;
        }
        for (DynamicObject dc : dcs) {
            set.add(dc.getLong("org"));
        }
        return set;
    }

    /**
     * Returns 0 when the form has no model.
     */
    @Override
    public Long getModelId() {
        long modelId = 0;
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * close: Yes saves and returns a message to the parent, then the form closes whatever the
     * answer. copy, import, export: Yes saves and clears the changed flag, anything else reloads
     * the grid and drops the edits; the user then clicks again. AUTO_SKIP_UNABLE_TASK and
     * DEL_NO_MATCH_VIEW_DATA: Yes re-runs dispatch. refresh: Yes saves and reloads the grid, No
     * reloads the page.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();

        switch (callBackId) {
            case "message_reminder":
                if (MessageBoxResult.Yes == result) {
                    this.openMessage();
                }
                break;
            case "close":
                if (MessageBoxResult.Yes == result) {
                    this.saveEntryEntityData(true, Boolean.FALSE);
                    this.getView().returnDataToParent(ResManager.loadKDString("保存成功。", "BgTaskDispatchPlugin_55",
                            "epm-eb-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("close");
                break;
            case "copy":
            case "fileexport":
            case "fileimport":
                if (MessageBoxResult.Yes == result) {
                    this.saveEntryEntityData(true, Boolean.FALSE);
                    // 为避免重复结束弹出框， 需要重置
                    this.getModel().setDataChanged(false);
                } else {
                    this.refreshEntryEntity(this.getCurrentTaskId());
                }
                break;
            case AUTO_SKIP_UNABLE_TASK:
                // Passing false skips the not-enabled prompt so it is not shown a second time;
                // only the view check can still interrupt.
                if (MessageBoxResult.Yes == result && this.confirmCheckBeforeDispatch(false, new HashMap<>(0))) {
                    this.dispatch();
                }
                break;
            case DEL_NO_MATCH_VIEW_DATA:
                if (MessageBoxResult.Yes == result) {
                    // Dispatch saves with mismatched-view removal, which deletes the staged
                    // records the user agreed to remove.
                    this.dispatch();
                }
                break;
            case "refresh":
                if (MessageBoxResult.Yes == result) {
                    this.save();
                } else if (MessageBoxResult.No == result) {
                    this.refreshPageView();
                }
                break;
            default:
        }
    }

    /**
     * Opens the reminder form with the executor, sender and parameter values that cacheMessageInfo
     * stored in the page cache during dispatch.
     */
    private void openMessage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessage_send");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam(EXECUTORID, this.getPageCache().get(EXECUTORID));
        formShowParameter.setCustomParam(SENDID, this.getPageCache().get(SENDID));
        formShowParameter.setCustomParam("parentParamsValues", this.getPageCache().get("parentParamsValues"));
        formShowParameter.setCustomParam("rowsList", this.getPageCache().get("rowsList"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);
        writeLog("warn", new MultiLangEnumBridge("消息提醒", "BgTaskDispatchPlugin_87", "epm-eb-formplugin"),
                new MultiLangEnumBridge("任务下达消息提醒", "BgTaskDispatchPlugin_88", "epm-eb-formplugin"));
    }

    /**
     * 文件导入
     */
    private void fileImport() {
        // Opens the generic import form with the task-dispatch import plugin and the current
        // model, package, task, view and business model; on close, "importPage" reloads the grid.
        Object tasklist = this.getModel().getValue(TASKLIST);
        if (tasklist == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务列表。"
                    , "BgTaskDispatchPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODEL, this.getModelId());
        showParameter.setCustomParam("modelName", ((DynamicObject) getModel().getValue(MODEL)).getString("name"));
        showParameter.setCustomParam("taskListId", ((DynamicObject) tasklist).getString("id"));
        showParameter.setCustomParam("taskId", this.getCurrentTaskId());
        showParameter.setCustomParam("viewId", String.valueOf(this.getDefaultViewId()));
        showParameter.setCustomParam("bizModelId", String.valueOf(this.getBizModelId()));
        showParameter.setCaption(ResManager.loadKDString("任务执行 - 导入", "BgTaskDispatchPlugin_61",
                "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.importAndExport.TaskDispatchImportPlugin");
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Exports the current task's dispatch rows through the export helper bound to this view.
     */
    private void fileExport() {
        TaskDispatchExportPlugin.getInstance(this.getCurrentTaskId(), this.getView()).loadData();
    }

    /**
     * Returns 0 when no package is chosen.
     */
    private long getBizModelId() {
        DynamicObject tasklist = (DynamicObject) this.getModel().getValue(TASKLIST);
        if (tasklist == null) {
            return 0L;
        }
        return tasklist.getLong("bizmodel.id");
    }

    /**
     * 获取指定业务模型，指定年度的任务列表
     *
     * @param bizModelId
     * @param bgYear
     * @return
     */
    private Set<Long> getHasTask(Long bizModelId, Long bgYear) {
        // Returns the packages of the given business model and year that have at least one
        // subtask. Example: packages 1, 2 and 3 where only 1 and 3 have subtasks gives {1, 3}.
        // Duplicates collapse in the set.
        Set<Long> ids = new HashSet<>(16);
        QFilter qFilter = new QFilter("bizmodel", "=", bizModelId);
        QFilter qFilter1 = new QFilter("year", "=", bgYear);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_tasklist", "id",
                new QFilter[]{qFilter, qFilter1});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return ids;
        }
        Set<Long> taskpackids = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            taskpackids.add(dynamicObject.getLong("id"));
        }
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "tasklist",
                new QFilter[]{new QFilter("tasklist", "in", taskpackids)});
        if (tasks == null || tasks.size() == 0) {
            return ids;
        }
        for (DynamicObject task : tasks) {
            ids.add(task.getLong("tasklist"));
        }
        return ids;
    }

    /**
     * Only the tree grid is handled. A click outside a row (-1) clears the current task and
     * empties the dispatch grid. Switching rows saves pending edits first, then stores the new
     * task, toggles the copy toolbar, warns when nothing can be dispatched, and reloads the
     * dispatch grid.
     */
    public void cellClick(CellClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (TASK_ENTRYENTITY.equals(entryKey)) {
            int row = evt.getRow();
            if (row == -1) {
                this.getPageCache().put("currentTaskId", "");
                this.getModel().deleteEntryData(ENTRYENTITY);
                return;
            }
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TASK_ENTRYENTITY, row);
            if (entryRowEntity == null) {
                return;
            }

            long taskId = entryRowEntity.getLong("taskid");
            String currentTaskId = this.getPageCache().get("currentTaskId");
            // The save must run before "currentTaskId" is overwritten, because getDeleteQFilter
            // and the records being saved use the current task id.
            if (StringUtils.isNotEmpty(currentTaskId) && this.getModel().getDataChanged()) {
                // 切换时暂存数据
                this.saveEntryEntityData(true, Boolean.FALSE);
            }
            this.getPageCache().put("currentTaskId", String.valueOf(taskId));
            // 切换子任务时, 移除子任务列表下的部分按钮
            this.setItemVisible();
            // 提示未启用的任务无法下达
            if (this.isTaskPackageEntryRow()) {
                // In package view the warning covers the whole package; in subtask view it covers
                // only the clicked subtask.
                if (taskDeployService.isTaskPackageNotExistEnableTask(taskId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该任务包下所有的子任务都未启用，无法下达。",
                            "BgTaskDispatchPlugin_96", "epm-eb-formplugin", new Object[0]));
                }
            } else if (taskDeployService.isTaskNotEnable(taskId)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选的子任务未启用，无法下达。",
                        "BgTaskDispatchPlugin_93", "epm-eb-formplugin", new Object[0]));
            }
            this.refreshEntryEntity(taskId);

        }
    }

    /**
     * Required by CellClickListener; double clicks are ignored.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * 存在不匹配组织视图数据
     *
     * @return
     */
    private boolean checkExistNoMatchView() {
        // Finds the first complete, undispatched selected row whose view differs from the package
        // view. It then asks, naming the package view, whether to delete staged records in other
        // views, and returns true. Yes re-runs dispatch, whose save removes those records.
        DynamicObjectCollection dcs = this.getSelectedRowCollection();
        // 获得任务包的默认组织视图
        Long defaultViewId = this.getTaskListOrgViewId();
        for (DynamicObject dc : dcs) {
            if (dc.get(ORG) == null || CollectionUtils.isEmpty(dc.getDynamicObjectCollection(EXECUTORS))) {
                continue;
            }
            // 存在未下达且组织视图不一致的数据时, 提示是否删除
            if (!"1".equals(dc.getString(TASKSTATUS)) && defaultViewId.longValue() != dc.getLong("orgview.id")) {
                DynamicObject viewObject = QueryServiceHelper.queryOne("eb_dimensionview", "name", new QFilter("id", "=", defaultViewId).toArray());
                String confirmRes = ResManager.loadResFormat("目前组织视图选择为“%1视图”，存在不同组织视图的下达记录，是否确认删除非“%2视图”的暂存下达记录？",
                        "BgTaskDispatchPlugin_76", "epm-eb-formplugin", viewObject.getString("name"), viewObject.getString("name"));
                this.getView().showConfirm(confirmRes, MessageBoxOptions.YesNo, new ConfirmCallBackListener(DEL_NO_MATCH_VIEW_DATA, this));
                return true;
            }
        }
        return false;
    }

    /**
     * Resolved through the service on every call from the model, business model and package.
     */
    private Long getTaskListOrgViewId() {
        return taskDeployService.getDefaultViewId(this.getModelId(), this.getBizModelId(), this.getTaskPackId());
    }


    /**
     * SAVE removes dispatched rows, DISPATCHED keeps only dispatched rows, and any other value
     * leaves the selection as is. The filtering works on the new collection built by
     * getSelectedRowCollection and leaves the grid's rows in place.
     */
    @SuppressWarnings("unchecked")
    private DynamicObjectCollection getSelectedRowCollection(TaskDispatchStatusEnum dispatchStatusEnum) {
        DynamicObjectCollection selectedRowCollection = this.getSelectedRowCollection();
        if (TaskDispatchStatusEnum.SAVE == dispatchStatusEnum) {
            selectedRowCollection.removeIf(e -> TaskDispatchStatusEnum.DISPATCHED.getValue().equals(e.getString(TASKSTATUS)));
        } else if (TaskDispatchStatusEnum.DISPATCHED == dispatchStatusEnum) {
            selectedRowCollection.removeIf(e -> !TaskDispatchStatusEnum.DISPATCHED.getValue().equals(e.getString(TASKSTATUS)));
        }
        return selectedRowCollection;
    }

    /**
     * Builds a new collection of the selected rows' data. Above 100 selected rows it indexes the
     * full entry list once instead of asking the model for each row; null rows are skipped either
     * way.
     */
    @SuppressWarnings("unchecked")
    private DynamicObjectCollection getSelectedRowCollection() {
        DynamicObjectCollection entryEntity = new DynamicObjectCollection();
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > 100) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
            for (int row : rows) {
                DynamicObject d = (DynamicObject) dynamicObjectCollection.get(row);
                if (d != null) {
                    entryEntity.add(d);
                }
            }
        } else {
            for (int row : rows) {
                DynamicObject d = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                if (d != null) {
                    entryEntity.add(d);
                }
            }
        }
        return entryEntity;
    }


    /**
     * 下达任务分录新增行
     */
    private void addEntryRow() {
        // The new row's source type follows the current view: package-sourced in package view,
        // subtask-sourced otherwise.
        boolean isTaskPackageEntryRow = this.isTaskPackageEntryRow();
        String taskName = taskDeployService.getNameByIdAndEntityName(this.getCurrentTaskId(), "eb_task");
        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        String sourceType = isTaskPackageEntryRow ? TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue()
                : TaskDispatchSaveSourceEnum.SUB_TASK.getValue();
        this.getModel().setValue(ENTRY_SOURCE_TYPE, sourceType, newEntryRow);
        this.getModel().setValue(ENTRY_SOURCE, taskName, newEntryRow);
    }

    /**
     * 在任务包中执行任务分配时：给每条下达记录，匹配生成对应子任务数量的任务记录
     */
    private void addEachSubTaskSaveRecord(List<DynamicObject> dyList) {
        // For each package-level record it adds one record per subtask of the package, copying the
        // org, view, people and audit fields. Each copy's status comes from that subtask's
        // existing dispatch status for the org, looked up by "subTaskId_orgId". Example: 2 package
        // rows and 3 subtasks add 6 records, so the list grows from 2 to 8.
        long taskPackId = this.getTaskPackId();
        DynamicObject[] subTasks = taskDeployService.getSubTaskData(this.getModelId().longValue(), taskPackId, "id");
        Set<Long> subTaskIds = Arrays.stream(subTasks).map(e -> e.getLong("id")).collect(Collectors.toSet());

        if (CollectionUtils.isNotEmpty(subTaskIds) && CollectionUtils.isNotEmpty(dyList)) {
            // 子任务ID_任务组织：状态
            Map<String, String> subTaskDispatchOrgStatus = taskDeployService.getSubTaskDispatchOrgStatus(subTaskIds);

            List<DynamicObject> subTaskTaskSaveRecord = new ArrayList<>(10);
            for (DynamicObject object : dyList) {
                DynamicObjectCollection executors = object.getDynamicObjectCollection(EXECUTORS);
                DynamicObjectCollection entryEntity = object.getDynamicObjectCollection(ENTRYENTITY);

                for (Long subTaskId : subTaskIds) {
                    DynamicObject _record = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
                    _record.set("task", object.getLong("task"));
                    _record.set("taskid", subTaskId);
                    _record.set("distorg", object.getLong("distorg"));
                    _record.set("rangevalue", object.getString("rangevalue"));
                    _record.set("creater", object.getLong("creater"));
                    _record.set("createdate", object.getDate("createdate"));
                    _record.set("modifier", object.getLong("modifier"));
                    _record.set("modifydate", object.getDate("modifydate"));
                    _record.set("orgview", object.getLong("orgview"));
                    _record.set(ENTRY_SOURCE_TYPE, object.getString(ENTRY_SOURCE_TYPE));
                    String status = subTaskDispatchOrgStatus.get(subTaskId + "_" + object.getLong("distorg"));
                    _record.set(TASKSTATUS, TaskDispatchStatusEnum.getEnumByValue(status).getValue());

                    if (!executors.isEmpty()) {
                        DynamicObjectCollection entries = _record.getDynamicObjectCollection("executors");
                        for (DynamicObject executor : executors) {
                            DynamicObject _entry = entries.addNew();
                            _entry.set("fbasedataid_id", executor.getLong("fbasedataid_id"));
                        }
                    }

                    if (!entryEntity.isEmpty()) {
                        DynamicObjectCollection entries = _record.getDynamicObjectCollection("entryentity");
                        for (DynamicObject supervisorEntry : entryEntity) {
                            DynamicObject entry = entries.addNew();
                            entry.set("supervisor", supervisorEntry.getLong("supervisor"));
                        }
                    }
                    subTaskTaskSaveRecord.add(_record);
                }
            }
            dyList.addAll(subTaskTaskSaveRecord);
        }
    }

    /**
     * 执行下达操作
     *
     * @param entryEntity  下达明细
     * @param executeLog   日志内容，方便查看
     * @param entityViewId
     */
    private void executeDispatch(DynamicObjectCollection entryEntity, StringBuilder executeLog, Long entityViewId) {
        // Dispatches the rows to every enabled target subtask. When records were built, it
        // replaces the eb_taskorg records of these subtasks and orgs, caches reminder data,
        // updates progress and report processes, saves decomposition root records and marks the
        // staged records dispatched. The record map is passed there only in package view. Failures
        // are logged together with the collected log text and rethrown as a business exception.
        long l1 = System.currentTimeMillis();

        Long modelId = this.getModelId();
        Set<Long> subTaskIds = this.getExecuteSubTaskIds(true);

        Set<Long> executeOrgIds = entryEntity.stream().map(e -> e.getLong("org.id")).collect(Collectors.toSet());

        // 子任务ID_任务组织
        Map<String, DynamicObject> taskDispatchRecord = this.getNeedSaveTaskDispatchData(entryEntity, subTaskIds);

        // Pairs each org with the constant range value that setRowToTaskOrgData stores.
        List<Object[]> distOrg = new ArrayList<>(executeOrgIds.size());
        for (Long executeOrgId : executeOrgIds) {
            distOrg.add(new Object[]{executeOrgId, "10"});
        }

        executeLog.append("subTaskIds :").append(StringUtils.join(subTaskIds.toArray(), ",")).append(";");
        executeLog.append("orgIds :").append(StringUtils.join(executeOrgIds.toArray(), ",")).append(";");

        try {

            // No rows left after filtering means nothing is written, but the log entry is still
            // recorded.
            if (!taskDispatchRecord.isEmpty()) {
                // 删除任务组织下达记录
                taskDispatchService.deleteTaskDispatchData(subTaskIds, executeOrgIds);
                // 保存任务组织下达记录
                SaveServiceHelper.save(taskDispatchRecord.values().toArray(new DynamicObject[0]));
                // 缓存消息提醒信息
                this.cacheMessageInfo(taskDispatchRecord.values());

                // 任务分配更新任务进度
                this.updateAllocateTaskProcess(subTaskIds, taskDispatchRecord, distOrg, entityViewId);

                // 保存任务分解的根组织记录
                taskDispatchService.saveTaskDecomposeRootRecord(modelId, subTaskIds, executeOrgIds);

                // 更新对应组织暂存任务任务数据
                taskDispatchService.updateTaskDispatchSaveRecord(TaskDispatchStatusEnum.DISPATCHED, this.getTaskPackId(),
                        subTaskIds, executeOrgIds, this.isTaskPackageEntryRow() ? taskDispatchRecord : null);
            }
            writeLog("allocation", new MultiLangEnumBridge("下达", "BgTaskDispatchPlugin_84", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务下达成功。", "BgTaskDispatchPlugin_53", "epm-eb-formplugin"));
        } catch (Exception ex) {
            log.error("fail to executeDispatch : " + ex.getMessage(), ex);
            log.info(executeLog.toString());
            throw new KDBizException(ex.getMessage());
        }
        executeLog.append("executeDispatch cost time :").append(System.currentTimeMillis() - l1).append(";");
    }

    /**
     * 获取本次执行的任务基本数据
     *
     * @param onlyEnable 是否只要状态为启用的数据
     * @return
     */
    private Set<Long> getExecuteSubTaskIds(boolean onlyEnable) {
        // In subtask view the current subtask is the only target; in package view the service
        // returns the package's subtasks, only enabled ones when onlyEnable is true. An empty
        // result throws "no executable subtask".
        Set<Long> subTaskIds = Sets.newHashSet(this.getCurrentTaskId());
        if (this.isTaskPackageEntryRow()) {
            subTaskIds = taskDeployService.getSubTaskIds(this.getModelId(), this.getTaskPackId(), onlyEnable);
        }
        if (CollectionUtils.isEmpty(subTaskIds)) {
            throw new KDBizException(ResManager.loadKDString("不存在可执行的子任务。", "BgTaskDispatchPlugin_78",
                    "epm-eb-formplugin", new Object[0]));
        }
        return subTaskIds;
    }

    /**
     * 获得待保存的任务组织数据
     *
     * @param entryEntity 选中的数据行
     * @param subTaskIds  本次执行的子任务IDS
     * @return
     */
    private Map<String, DynamicObject> getNeedSaveTaskDispatchData(DynamicObjectCollection entryEntity, Set<Long> subTaskIds) {
        // Builds one dispatch record per subtask and row, keyed "subTaskId_orgId", all with status
        // "1". Example: subtasks 201 and 202 with orgs 7 and 8 give the keys 201_7, 201_8, 202_7
        // and 202_8. Repeated orgs would share a key, which checkBeforeDispatch rules out.
        Map<String, DynamicObject> taskDispatchData = new HashMap<>(16);
        if (!entryEntity.isEmpty()) {
            Date date = new Date();
            Long userId = UserUtils.getUserId();
            long taskPackId = this.getTaskPackId();
            for (Long subTaskId : subTaskIds) {
                for (DynamicObject dob : entryEntity) {
                    DynamicObject dynamicObject = setRowToTaskOrgData(dob, taskPackId, subTaskId, userId, date, "eb_taskorg");
                    dynamicObject.set(TASKSTATUS, "1");
                    taskDispatchData.put(subTaskId + "_" + dob.getLong("org.id"), dynamicObject);
                }
            }
        }
        return taskDispatchData;
    }


    /**
     * 构建父亲参数
     *
     * @param rows
     * @param remindSet
     * @param sendSet
     */
    private void setParentParamsValues(int[] rows, Set<String> remindSet, Set<String> sendSet) {
        // For each selected row it adds the row's modifier to the senders and its executors to the
        // recipients, caching both sets Base64-encoded, so after the loop the cache holds every
        // row. It then adds one parameter map per executor with header context (model, data type,
        // year, version, catalog, task name) and a UUID per row. The header casts expect the
        // package fields to be filled.
        for (int row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            String sendId = entryRowEntity.getString("modifier.id");
            sendSet.add(sendId);
            DynamicObjectCollection executors = entryRowEntity.getDynamicObjectCollection(EXECUTORS);
            if (CollectionUtils.isNotEmpty(executors)) {
                executors.forEach(e -> remindSet.add(e.getString("fbasedataid_id")));
            }
            this.getPageCache().put(EXECUTORID, SerializationUtils.serializeToBase64(remindSet));
            this.getPageCache().put(SENDID, SerializationUtils.serializeToBase64(sendSet));
            // org赋值
            String orgNumber = entryRowEntity.getString("org.number");
            String orgName = entryRowEntity.getString("org.name");

            String modelNumber = ((DynamicObject) this.getModel().getValue(MODEL)).getString("shownumber");
            String modelName = ((DynamicObject) this.getModel().getValue(MODEL)).getString("name");
            String datatypeNubmer = ((DynamicObject) this.getModel().getValue("datatype")).getString("number");
            String datatypeName = ((DynamicObject) this.getModel().getValue("datatype")).getString("name");
            String yearNumber = ((DynamicObject) this.getModel().getValue(BD_YEAR)).getString("number");
            String yearName = ((DynamicObject) this.getModel().getValue(BD_YEAR)).getString("name");
            String versionNumber = ((DynamicObject) this.getModel().getValue("version")).getString("number");
            String versionName = ((DynamicObject) this.getModel().getValue("version")).getString("name");
            String catalog = (String) this.getModel().getValue("catalog");
            String taskName = (String) this.getModel().getValue("taskname");
            String modelId = String.valueOf(this.getModelId());

            String id = UUID.randomUUID().toString();

            for (DynamicObject dynamicObject : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", id);
                parentParamsValue.put("receiver", dynamicObject.getString("fbasedataid_id"));
                parentParamsValue.put(SENDID, sendId);
                parentParamsValue.put("model.number", modelNumber);
                parentParamsValue.put("model.name", modelName);
                parentParamsValue.put("datatype.number", datatypeNubmer);
                parentParamsValue.put("datatype.name", datatypeName);
                parentParamsValue.put("year.number", yearNumber);
                parentParamsValue.put("year.name", yearName);
                parentParamsValue.put("version.number", versionNumber);
                parentParamsValue.put("version.name", versionName);
                parentParamsValue.put("catalog", catalog);
                parentParamsValue.put("taskname", taskName);
                parentParamsValue.put("org.number", orgNumber);
                parentParamsValue.put("org.name", orgName);
                parentParamsValue.put("modelId", modelId);
                parentParamsValues.add(parentParamsValue);
            }
        }
    }


    /**
     * 收集消息提醒信息
     *
     * @param dynamicObjects
     */
    private void cacheMessageInfo(Collection<DynamicObject> dynamicObjects) {
        // Gathers reminder data from the selected rows and stores the recipients, senders and
        // parameter JSON in the page cache, where openMessage reads them if the user accepts the
        // reminder prompt.
        Set<String> remindSet = new HashSet<>(16);
        Set<String> sendSet = new HashSet<>(16);
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            this.setParentParamsValues(rows, remindSet, sendSet);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_taskmessage_send");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setShowTitle(true);
            this.getPageCache().put(EXECUTORID, SerializationUtils.serializeToBase64(remindSet));
            this.getPageCache().put(SENDID, SerializationUtils.serializeToBase64(sendSet));

            formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));

            this.getPageCache().put("parentParamsValues", JSON.toJSONString(parentParamsValues));

        }
    }

    /**
     * 更新任务分配的任务进度记录
     *
     * @param subTaskIds
     * @param taskDispatchRecord
     * @param distOrg
     * @param entityViewId
     */
    private void updateAllocateTaskProcess(Set<Long> subTaskIds, Map<String, DynamicObject> taskDispatchRecord, List<Object[]> distOrg, Long entityViewId) {
        // Resolves the org units of the dispatched orgs, distributes progress records for the
        // subtasks, creates and saves the linked report processes, and updates task flow
        // monitoring. Any failure is logged and replaced by a message carrying the request's trace
        // id.
        Long modelId = this.getModelId();
        Map<Long, DynamicObject> orgUnitMap = OrgMemberUtils.getSelectOrgUnits(modelId, distOrg);
        // 更新任务进度
        Set<Long> orgIds = distOrg.stream().map(o -> (Long) o[0]).collect(Collectors.toSet());
        try {
            BgTaskPackServiceHelper.distributionTaskProcess(modelId, subTaskIds, distOrg, orgUnitMap, null, taskDispatchRecord);
            // 关联报表流程和报表过程
            List<BaseRptProcessRequest> saveRptProcessRequests =
                    taskDispatchService.createReportProcess(subTaskIds, modelId, orgIds, entityViewId);
            reportProcessAggService.saveReportProcess(saveRptProcessRequests, modelId, null);

            // 处理任务流程监控
            TaskFlowServiceHelper.executeTaskFlowNodeUpdate(subTaskIds, modelId, this.getYearId(), this.getVersionId(), this.getDataTypeId());
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("下达发生异常，请联系管理员查看日志。Trace ID：%1。",
                    "ReportSchemeAssignPlugin_38", "epm-eb-formplugin",
                    RequestContext.get().getTraceId()));
        }
    }

    /**
     * When some rows were skipped it shows a plain tip if none were dispatched, otherwise the
     * reminder prompt and a skipped-rows tip. With nothing skipped it shows the reminder prompt
     * and the success message. Example: 5 before and 3 after takes the skipped-rows branch. The
     * grid is always reloaded and rule reassignment is always started.
     */
    private void afterTaskDispatch(int beforeRemoveSize, int afterRemoveSize) {
        if (beforeRemoveSize > afterRemoveSize) {
            if (afterRemoveSize == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所选行不存在满足下达条件的数据。", "BgTaskDispatchPlugin_50",
                        "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("已完成下达,是否需要进行消息提醒?", "BgTaskDispatchPlugin_51",
                        "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("message_reminder", this));
                this.getView().showTipNotification(ResManager.loadKDString("任务下达成功，已跳过未填写完整的数据行信息。", "BgTaskDispatchPlugin_52",
                        "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showConfirm(ResManager.loadKDString("已完成下达,是否需要进行消息提醒?", "BgTaskDispatchPlugin_51",
                    "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("message_reminder", this));
            this.getView().showSuccessNotification(ResManager.loadKDString("任务下达成功。", "BgTaskDispatchPlugin_53",
                    "epm-eb-formplugin", new Object[0]));
        }
        // 刷新下达列表
        this.refreshEntryEntity(this.getCurrentTaskId());
        asynDealRule();
    }


    /**
     * Returns true to block batch setting when nothing is selected, or when a package-sourced row
     * is selected in subtask view.
     */
    private boolean checkBatchSetExeOrSup() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectedRow = entryGrid.getSelectRows();
        if (selectedRow == null || selectedRow.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作的数据行。",
                    "BgTaskDispatchPlugin_62", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        boolean taskPackageEntryRow = this.isTaskPackageEntryRow();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (int i : selectedRow) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
            TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(dynamicObject.getString(ENTRY_SOURCE_TYPE));
            if (!taskPackageEntryRow && sourceType == TaskDispatchSaveSourceEnum.TASK_PACKAGE) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许设置来源于任务包的下达信息。",
                        "BgTaskDispatchPlugin_82", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true to block cancelling when nothing is selected, when a package-sourced row is
     * selected in subtask view, or when no selected row is dispatched.
     */
    private boolean checkBeforeCancelDispatch() {
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgTaskDispatchPlugin_49",
                    "epm-eb-formplugin", new Object[0]));
            return true;
        }
        boolean taskPackageEntryRow = this.isTaskPackageEntryRow();
        boolean isExistDispatch = false;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (int row : rows) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(row);
            // 子任务列表中不允许取消下达来源于任务包的记录
            if (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue().equals(dynamicObject.getString(ENTRY_SOURCE_TYPE))) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许取消下达来源于任务包的下达信息。",
                        "BgTaskDispatchPlugin_80", "epm-eb-formplugin", new Object[0]));
                return true;
            }
            if ("1".equals(dynamicObject.get(TASKSTATUS))) {
                isExistDispatch = true;
            }
        }
        if (!isExistDispatch) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已下达的任务。", "BgTaskDispatchPlugin_29",
                    "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Example: 3 rows selected with 2 distinct dispatched orgs gives 3 > 2, so the skipped-rows
     * message is shown. The grid is then reloaded.
     */
    private void afterCancelDispatch(int dispatchCount) {
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > dispatchCount) {
            this.getView().showTipNotification(ResManager.loadKDString("取消任务下达成功,自动跳过未下达的任务。"
                    , "BgTaskDispatchPlugin_31", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("取消“任务下达”成功。",
                    "BgTaskDispatchPlugin_32", "epm-eb-formplugin", new Object[0]));
        }
        this.refreshEntryEntity(this.getCurrentTaskId());
    }


    /**
     * Returns true to block deletion when nothing is selected, or when a package-sourced row is
     * selected in subtask view.
     */
    private boolean checkBeforeDelRow() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作的数据行。",
                    "BgTaskDispatchPlugin_62", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        boolean taskPackageEntryRow = this.isTaskPackageEntryRow();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (int row : rows) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(row);
            // 子任务列表中不允许删除来源于任务包的记录
            if (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue().equals(dynamicObject.getString(ENTRY_SOURCE_TYPE))) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许删除来源于任务包的下达信息。",
                        "BgTaskDispatchPlugin_81", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 移除任务包条目下不需要的工具栏按钮
     */
    private void setItemVisible() {
        // Both copy actions work only on subtasks, so they are hidden while the package row is
        // current.
        getView().setVisible(!isTaskPackageEntryRow(), "copytoolbar", "copy");
    }

    /**
     * Both ids come from the page cache; when neither is set they are both 0, which also counts as
     * package view.
     */
    private boolean isTaskPackageEntryRow() {
        return IDUtils.equals(this.getTaskPackId(), this.getCurrentTaskId());
    }

    /**
     * Header values used for task flow updates; each returns 0 when its field is blank, as after
     * fillTaskListInfo(0).
     */
    protected Long getYearId() {
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        if (year != null) {
            return year.getLong("id");
        }
        return 0L;
    }

    protected Long getVersionId() {
        DynamicObject version = (DynamicObject) this.getModel().getValue("version");
        if (version != null) {
            return version.getLong("id");
        }
        return 0L;
    }

    protected Long getDataTypeId() {
        DynamicObject dataType = (DynamicObject) this.getModel().getValue("datatype");
        if (dataType != null) {
            return dataType.getLong("id");
        }
        return 0L;
    }
}
