package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.task.TaskDecomposeRecord;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.utils.TreeUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 任务分解
 *
 */
public class BgTaskDecomposePlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, BeforeF7SelectListener, RowClickEventListener, EntryGridBindDataListener {

    private static final String IMPORT = "import";

    private static final String EXPORT = "export";

    /**
     * 添加分解组织行按钮
     */
    private static final String ADD_ROW = "addrow";

    /**
     * 删除分解组织行按钮
     */
    private static final String DELETE_ROW = "deleterow";

    /**
     * 待分解任务列表
     */
    private static final String TO_DEC_ENTRYENTITY = "to_dec_entryentity";

    /**
     * 任务分解列表
     */
    private static final String DEC_ENTRYENTITY = "dec_entryentity";

    /**
     * 任务分解实体标识
     */
    private static final String DECOMPOSE_ENTITY = "eb_taskdecompose_entity";


    /**
     * Shared by most methods here; doDecompose declares a local variable of the same name and
     * reads the same singleton.
     */
    private final TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        // Wires all the events this plugin reacts to; the model, org, search and both grid
        // controls must exist on the form, while the left tree is only attached when present.
        super.registerListener(e);
        addItemClickListeners("toolbar", "advcontoolbarap");
        TreeView leftTree = this.getControl("lefttree");
        if (leftTree != null) {
            leftTree.addTreeNodeClickListener(this);
        }
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        // 搜索框回车事件监听
        Search search = this.getControl("searchap");
        // The typed text is lowercased and trimmed and searched in the tree serialized under
        // "lefttreecache", so search finds nothing until refreshLeftTree has stored that cache.
        search.addEnterListener(event -> TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),
                this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache")));

        addClickListeners("import", "export", ADD_ROW, DELETE_ROW, "searchbefore", "searchnext");
        // 点击待分解任务查看分解数据
        EntryGrid entryGrid = this.getControl(TO_DEC_ENTRYENTITY);
        // A click on a pending row is what loads the child list, through entryRowClick and
        // doEntryRowClick.
        entryGrid.addRowClickListener(this);
        EntryGrid decEntryEntity = this.getControl(DEC_ENTRYENTITY);
        // Each rebind of the child list goes through entryGridBindData, which locks cells of
        // released rows again.
        decEntryEntity.addDataBindListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case "save":
                // Save from the toolbar shows the success tip and reloads the child list from the
                // database afterwards.
                saveTaskDecompose(true, true);
                break;
            case "refresh":
                // With unsaved child list edits the refresh is deferred: the Yes/No answer returns
                // in confirmCallBack under "refreshConfirm", which saves on Yes and then rebuilds
                // the tree either way.
                String entryChange = this.getPageCache().get("entryChange");
                if ("true".equals(entryChange)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？",
                                    "BgTaskDecomposePlugin_18", "", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("refreshConfirm", this));
                    return;
                }
                this.refreshLeftTree();
                break;
            case "message":
                this.messageRemind();
                break;
            case "decompose":
                this.decompose();
                break;
            case "cancel_decompose":
                this.cancelDecompose();
                break;
            case "transfer":
                this.transferTask();
                break;
            case IMPORT:
                this.fileImport();
                break;
            case EXPORT:
                this.exportData();
                break;
            case ADD_ROW:
                this.addEntryRow();
                break;
            case DELETE_ROW:
                this.deleteEntryRow();
                break;
        }
    }

    /**
     * 单据头菜单：转交任务
     */
    private void transferTask() {
        // 获取选中行
        List<Long> ids = getDecomposeTaskSelectIdsByStatus(TaskDecomposeStatus.DECOMPOSED);
        // Null means no child row was selected; selectRowCheck has already shown the tip.
        if (ids == null) {
            return;
        }

        // Chooses the outcome from two counts: all selected rows released opens the transfer form;
        // some released (for example 3 selected, 2 DECOMPOSED) opens it for those 2 and tips that
        // the rest were skipped; none released only tips.
        int[] selectRowsByEntry = this.getSelectRowsByEntry(DEC_ENTRYENTITY);
        if (selectRowsByEntry.length == ids.size()) {
            showTransferForm(ids);
        } else if (ids.size() < selectRowsByEntry.length && CollectionUtils.isNotEmpty(ids)) {
            this.showTransferForm(ids);
            this.getView().showTipNotification(ResManager.loadKDString("已跳过暂存任务。",
                    "BgTaskDecomposePlugin_19", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已分解任务再操作。",
                    "BgTaskDecomposePlugin_20", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void showTransferForm(List<Long> ids) {
        // Expects a non-empty id list; the callers only reach here when at least one DECOMPOSED id
        // was found.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY));
        // The task id of the first loaded record is put on every DTO, and the package name is read
        // once for that task.
        long taskId = dynamicObjects[0].getLong("task.id");
        // 任务包的名称
        DynamicObject data = QueryServiceHelper.queryOne("eb_task", "tasklist.name",
                new QFilter("id", "=", taskId).toArray());
        List<TaskTransferDto> transferDtoList = new ArrayList<>(ids.size());

        // Executors of all chosen records are merged into one set, which the transfer form
        // receives as the people it may pick from.
        Set<Long> executors = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            TaskTransferDto taskTransferDto = new TaskTransferDto();
            taskTransferDto.setOrgId(dynamicObject.getLong("org.id"));
            taskTransferDto.setTaskId(taskId);
            taskTransferDto.setTaskPackageName(data.getString("tasklist.name"));
            transferDtoList.add(taskTransferDto);
            DynamicObjectCollection objects = dynamicObject.getDynamicObjectCollection("executors");
            Set<Long> executorIds = objects.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toSet());
            executors.addAll(executorIds);
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_task_transfer_setting");
        // The DTO list and executor set travel as Base64 serialized custom params; the form's
        // result comes back as "transfer_callback" and on "success" triggers transferDecompose.
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(transferDtoList));
        parameter.setCustomParam("source", "taskDecompose");
        parameter.setCustomParam("canSelectExecutors", SerializationUtils.serializeToBase64(executors));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskDecomposePlugin_21", "epm-eb-formplugin", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        this.getView().showForm(parameter);
    }

    private int[] getSelectRowsByEntry(String entry) {
        EntryGrid entryGrid = this.getControl(entry);
        return entryGrid.getSelectRows();
    }

    /**
     * 根据分解状态获取选中任务
     *
     * @param taskDecomposeStatus 状态枚举
     * @return List
     */
    private List<Long> getDecomposeTaskSelectIdsByStatus(TaskDecomposeStatus taskDecomposeStatus) {
        // Returns the taskdecid of each selected child row whose status equals the given status,
        // an empty list when none match, and null when no row is selected.
        int[] selectRows = this.getSelectRowsByEntry(DEC_ENTRYENTITY);

        if (this.selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            List<Long> needTransferIds = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
                String status = entryRowEntity.getString("status");

                if (taskDecomposeStatus.getValue().equals(status)) {
                    needTransferIds.add(entryRowEntity.getLong("taskdecid"));
                }
            }

            return needTransferIds;
        }
        return null;
    }

    /**
     * 单据头菜单：取消下达
     */
    private void cancelDecompose() {
        int[] selectRows = this.getSelectRowsByEntry(DEC_ENTRYENTITY);
        // Only released child rows can be cancelled; the others are counted as skipped further
        // down.
        if (selectRows == null || !this.selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            return;
        }
        // Rows whose org equals the pending row's own org are self decompositions and take the
        // doDecomposeSelf path; all other released rows go through doCancelDecompose.
        Long toOrgId = IDUtils.toLong(this.getToDecomposeValueFromPageCache("to_org"));
        List<Long> decomposeLowLevelIds = new ArrayList<>(10);
        List<Long> decomposeSelfIds = new ArrayList<>(1);

        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
            String status = entryRowEntity.getString("status");

            if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(status)) {
                if (IDUtils.equals(toOrgId, entryRowEntity.getLong("org.id"))) {
                    decomposeSelfIds.add(entryRowEntity.getLong("taskdecid"));
                } else {
                    decomposeLowLevelIds.add(entryRowEntity.getLong("taskdecid"));
                }
            }
        }

        if (decomposeLowLevelIds.size() > 0) {
            this.doCancelDecompose(decomposeLowLevelIds);
        }
        if (decomposeSelfIds.size() > 0) {
            // Only the first self row is cancelled; a pending org appears at most once in its own
            // child list because org pickers exclude orgs already listed.
            this.doDecomposeSelf(decomposeSelfIds.get(0), toOrgId, true);
        }
        // The handled count against the selection decides the tips, e.g. 4 selected with 3
        // released cancels 3, shows success, then tips that a staged row was skipped.
        int dealIdSize = decomposeLowLevelIds.size() + decomposeSelfIds.size();
        if (dealIdSize > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("下达已取消。",
                    "BgTaskDecomposePlugin_22", "epm-eb-formplugin", new Object[0]));
            writeLog("unAllocation",
                    new MultiLangEnumBridge("取消下达", "BgTaskDecomposePlugin_41", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务分解取消下达成功。", "BgTaskDecomposePlugin_42",
                            "epm-eb-formplugin"));
            // The reload goes through the tree node click, which rebuilds the pending list and
            // then reselects the pending row by the to_taskdecid still in the cache, refreshing
            // its child list and count.
            String currentRowIndex = this.getPageCache().get("currentRowIndex");
            // 刷新本级任务分解列表
            if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
                String currentClickNodeId = this.getPageCache().get("currentClickNodeId");
                // treeClickNode
                if (StringUtils.isNotEmpty(currentClickNodeId)) {
                    this.doTreeNodeClick(currentClickNodeId);
                }
            }
            // 自动跳过暂存任务提醒
            if (dealIdSize < selectRows.length) {
                this.getView().showTipNotification(ResManager.loadKDString("已跳过暂存任务。",
                        "BgTaskDecomposePlugin_19", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已分解的任务。",
                    "BgTaskDecomposePlugin_45", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Undoes a release in a fixed order: build report process requests from the records' long
     * numbers, delete those report processes, delete admin rights, delete the link records, update
     * task flow nodes, and only then set the records back to SAVE.
     */
    private void doCancelDecompose(List<Long> needCancelIds) {
        ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();
        // Needs a selected pending row; the task id comes from that row, not from the child
        // records.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY,
                Integer.parseInt(this.getPageCache().get("currentRowIndex")));

        long taskId = entryRowEntity.getLong("to_task.id");

        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(needCancelIds.toArray(),
                DECOMPOSE_ENTITY);

        Collection<DynamicObject> values = dynamicObjectMap.values();

        // 分解数据longnumber, 用于取消分解清除管理员权限
        Set<String> longNumbers = values.stream().map(dynamicObject -> dynamicObject.getString("longnumber")).collect(Collectors.toSet());
        // 获取需要删除的上报任务
        List<BaseRptProcessRequest> baseRptProcessRequests = decomposeService.checkBeforeCancelDecomposeDispatch(taskId, longNumbers, this.getModelId(), true);
        // Every request is marked as a task-level cancel before being passed to the deletion.
        baseRptProcessRequests.forEach(v -> v.setCancelType(BaseRptProcessRequest.CancelType.TASK));

        // 删除上报任务实例
        reportProcessAggService.deleteReportProcess(baseRptProcessRequests, this.getModelId());

        // 删除管理员权限
        decomposeService.deleteTaskProcess(taskId, longNumbers, this.getModelId());
        // 删除由于分解而产生的关联关系
        decomposeService.deleteToLinkDecomposeRecord(needCancelIds, new QFilter("task", "=", taskId));
        // Task flow nodes are updated with the period, version and data type of the first request
        // only, for the whole task.
        if (CollectionUtils.isNotEmpty(baseRptProcessRequests)) {
            // 按周期、版本、数据类型更新任务流节点
            BaseRptProcessRequest request = baseRptProcessRequests.get(0);
            TaskFlowServiceHelper.executeTaskFlowNodeUpdate(Lists.newArrayList(taskId), this.getModelId(),
                    request.getPeriodId(), request.getVersionId(), request.getDataTypeId());
        }

        for (DynamicObject dynamicObject : values) {
            dynamicObject.set("status", TaskDecomposeStatus.SAVE.getValue());
            dynamicObject.set("modifydate", new Date());
        }

        SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
    }

    /**
     * 单据头菜单：下达任务分解
     */
    private void decompose() {
        // Releases the selected child rows; rows lacking executors or an org are skipped and
        // counted for the tip.
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        if (this.selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            // currentTaskId is put into the cache by doEntryRowClick, so a pending row must have
            // been clicked before release.
            Long currentTaskId = IDUtils.toLong(this.getPageCache().get("currentTaskId"));
            // 校验选择的任务是否为已关闭/禁用任务
            boolean taskNotEnable = BgTaskDeployListService.getInstance().isTaskNotEnable(currentTaskId);
            if (taskNotEnable) {
                this.getView().showTipNotification(ResManager.loadKDString("所选的子任务未启用，无法分解下达。",
                        "BgTaskDecomposePlugin_46", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Long toOrgId = IDUtils.toLong(this.getToDecomposeValueFromPageCache("to_org"));
            Long toDecomposeId = IDUtils.toLong(this.getPageCache().get("to_taskdecid"));
            List<Long> decomposeLowLevelIds = new ArrayList<>(selectRows.length);
            Set<Long> decomposeOrgIds = new HashSet<>(selectRows.length);
            List<Long> decomposeSelfIds = new ArrayList<>(1);

            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
                DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection("executors");
                DynamicObject org = dynamicObject.getDynamicObject("org");
                if (CollectionUtils.isEmpty(executors) || org == null) {
                    continue;
                }

                long decomposeOrgId = org.getLong("id");
                long taskDecId = dynamicObject.getLong("taskdecid");
                // A row whose org equals the pending row's org is a self decomposition; only rows
                // for other orgs are collected with their org ids for the duplicate org check in
                // doDecompose.
                if (IDUtils.equals(toOrgId, decomposeOrgId)) {
                    decomposeSelfIds.add(taskDecId);
                } else {
                    decomposeLowLevelIds.add(taskDecId);
                    decomposeOrgIds.add(decomposeOrgId);
                }
            }
            // 下达前先保存当前分解列表
            this.saveTaskDecompose(false, false);
            // 自动跳过无执行人
            if (decomposeLowLevelIds.size() <= 0 && decomposeSelfIds.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("自动跳过无执行人或无组织数据。",
                        "BgTaskDecomposePlugin_23", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Partial skips still release the valid rows, after showing the same skip tip.
            if (decomposeLowLevelIds.size() + decomposeSelfIds.size() < selectRows.length) {
                this.getView().showTipNotification(ResManager.loadKDString("自动跳过无执行人或无组织数据。",
                        "BgTaskDecomposePlugin_23", "epm-eb-formplugin", new Object[0]));
            }

            if (decomposeLowLevelIds.size() > 0) {
                this.doDecompose(decomposeLowLevelIds, decomposeOrgIds);
            }
            if (decomposeSelfIds.size() > 0) {
                this.doDecomposeSelf(decomposeSelfIds.get(0), toOrgId, false);
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("下达成功。", "BgTaskDecomposePlugin_25",
                    "epm-eb-formplugin", new Object[0]));

            writeLog("allocation",
                    new MultiLangEnumBridge("下达", "BgTaskDecomposePlugin_39", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务分解下达成功。", "BgTaskDecomposePlugin_40",
                            "epm-eb-formplugin"));


            // Reloads the child list from the database so statuses and locked cells reflect the
            // release.
            this.refreshDecomposeEntity(toDecomposeId);

            String currentRowIndexStr = this.getPageCache().get("currentRowIndex");
            // The pending row's decompose_count becomes the number of DECOMPOSED rows in the
            // reloaded child list, e.g. 5 rows with 3 released writes 3.
            this.getModel().setValue("decompose_count",
                    this.getModel().getEntryEntity("dec_entryentity").stream()
                            .filter(o -> TaskDecomposeStatus.DECOMPOSED.getValue().equals(o.getString("status")))
                            .count(), Integer.parseInt(currentRowIndexStr));
        }
    }

    /**
     * Flips one self decomposition record between DECOMPOSED and SAVE; a missing record is not
     * saved, but the link cleanup and the rights update below still run.
     */
    private void doDecomposeSelf(Long decomposeSelfId, Long toOrgId, boolean isCancelDecompose) {

        DynamicObject object = BusinessDataServiceHelper.loadSingle(decomposeSelfId,
                DECOMPOSE_ENTITY);

        if (object != null) {
            object.set("status", isCancelDecompose ? TaskDecomposeStatus.SAVE.getValue() : TaskDecomposeStatus.DECOMPOSED.getValue());
            object.set("modifydate", new Date());

            SaveServiceHelper.save(new DynamicObject[]{object});
        }

        Long currentTaskId = IDUtils.toLong(getPageCache().get("currentTaskId"));
        // 取消下达，清除分解关联关系
        if (isCancelDecompose) {
            // On cancel, link records are removed only within the current task and the pending
            // row's own org.
            QFilter queryRangeQFilter = new QFilter("task", "=", currentTaskId).and("org", "=", toOrgId);
            decomposeService.deleteToLinkDecomposeRecord(decomposeSelfId, queryRangeQFilter);
        }

        // Called on both release and cancel with the same two flags, using the current task and
        // the pending org.
        decomposeService.updateProcessRelUserOfLeafDeSelf(currentTaskId, toOrgId,
                true, true);
    }

    private void doDecompose(List<Long> needDecomposeIds, Set<Long> needDecomposeOrgIds) {
        TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();
        ReportProcessAggService processAggService = ReportProcessAggService.getInstance();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY,
                Integer.parseInt(this.getPageCache().get("currentRowIndex")));

        long taskId = entryRowEntity.getLong("to_task.id");

        // 校验同一子任务下是否已有相同组织已下达
        Long modelId = this.getModelId();
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter taskFilter = new QFilter("task", "=", taskId);
        QFilter idFilter = new QFilter("id", "not in", needDecomposeIds);
        QFilter statusFilter = new QFilter("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(DECOMPOSE_ENTITY, "org",
                new QFilter[]{modelFilter, taskFilter, idFilter, statusFilter});

        Set<Long> decomposeOrgIds = dynamicObjects.stream().map(o -> o.getLong("org")).collect(Collectors.toSet());
        boolean disjoint = Collections.disjoint(decomposeOrgIds, needDecomposeOrgIds);
        if (!disjoint) {
            throw new KDBizException(ResManager.loadKDString("同一个子任务下存在多个相同的组织，请联系管理员。",
                    "BgTaskDecomposePlugin_24", "epm-eb-formplugin", new Object[0]));
        }

        DynamicObject[] values = BusinessDataServiceHelper.load(needDecomposeIds.toArray(),
                EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY));

        Set<String> longNumbers = Arrays.stream(values).map(o -> o.getString("longnumber")).collect(Collectors.toSet());

        List<Long> selOrgs = new ArrayList<>(values.length);
        Map<String, TaskDecomposeRecord> taskDecomposeRecordMap = new HashMap<>(16);
        // Holds the last "taskId_orgId" key built in the loop, e.g. task 88 and org 101 give
        // "88_101".
        String key = "";
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject dynamicObject : values) {
            long orgId = dynamicObject.getLong("org.id");
            selOrgs.add(orgId);

            // Status and modify date are set on the loaded records here and saved in one batch
            // before the report processes are built.
            dynamicObject.set("status", TaskDecomposeStatus.DECOMPOSED.getValue());
            dynamicObject.set("modifydate", new Date());

            key = taskId + "_" + orgId;

            TaskDecomposeRecord taskDecomposeRecord = decomposeService.buildTaskDecomposeRecord(dynamicObject, modelCacheHelper);
            taskDecomposeRecordMap.put(key, taskDecomposeRecord);
        }

        // 保存下达状态
        SaveServiceHelper.save(values);

        List<BaseRptProcessRequest> baseRptProcessRequests =
                decomposeService.checkBeforeCancelDecomposeDispatch(taskId, longNumbers, modelId, false);

        // Admin rights are handed out for the task and selected orgs using the per-org records
        // keyed as above, then the report process instances are saved.
        decomposeService.distributionTaskProcess(modelId, Lists.newArrayList(taskId), selOrgs, taskDecomposeRecordMap);
        // 生成上报任务实例
        processAggService.saveReportProcess(baseRptProcessRequests, modelId, null);

        // As on cancel, task flow nodes are updated with the first request's period, version and
        // data type.
        if (CollectionUtils.isNotEmpty(baseRptProcessRequests)) {
            BaseRptProcessRequest request = baseRptProcessRequests.get(0);
            // 按周期、版本、数据类型更新任务流节点
            TaskFlowServiceHelper.executeTaskFlowNodeUpdate(Lists.newArrayList(taskId), modelId,
                    request.getPeriodId(), request.getVersionId(), request.getDataTypeId());
        }
    }

    /**
     * Persists the child list of the selected pending row; without a current pending row nothing
     * happens.
     */
    private void saveTaskDecompose(boolean showTip, boolean needRefresh) {
        String currentRowIndexStr = this.getPageCache().get("currentRowIndex");
        if (StringUtils.isEmpty(currentRowIndexStr)) {
            return;
        }
        int currentRowIndex = Integer.parseInt(currentRowIndexStr);
        DynamicObject toDecDynamicObject = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, currentRowIndex);
        // The parent record's id, org and long number are copied onto or used to derive every
        // child record.
        long parentDecomposeId = toDecDynamicObject.getLong("to_taskdecid");
        long parentDecomposeOrgId = toDecDynamicObject.getLong("to_org.id");
        String parentLongNumber = toDecDynamicObject.getString("to_longnumber");

        DynamicObjectCollection dec_decompose = this.getModel().getEntryEntity(DEC_ENTRYENTITY);

        // 获取已存在任务分解列表数据
        String entityName = DECOMPOSE_ENTITY;

        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        QFilter qFilter = new QFilter("parentdecompose", "=", parentDecomposeId);
        DynamicObject[] beforeObjects = BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{modelFilter, qFilter});
        // Starts as every stored child id of the parent; each id still present in the list is
        // removed, and what remains is deleted after saving, which is how rows removed from the
        // grid leave the database.
        Set<Long> needRemoveIds = Arrays.stream(beforeObjects).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // The unsaved flag is cleared before writing, so later prompts no longer ask about these
        // edits.
        this.getPageCache().remove("entryChange");

        // An empty child list deletes all stored children of the parent and resets the pending
        // row's count to 0.
        if (CollectionUtils.isEmpty(dec_decompose)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName),
                    needRemoveIds.toArray());

            if (showTip) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "BgTaskDecomposePlugin_8",
                                "epm-eb-formplugin", new Object[0]));

                writeLog("save",
                        new MultiLangEnumBridge("保存", "BgTaskDecomposePlugin_63", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("任务分解保存成功", "BgTaskDecomposePlugin_64",
                                "epm-eb-formplugin"));
            }
            // 更新已下达的任务分解组织数量
            this.getModel().setValue("decompose_count", 0, currentRowIndex);
            return;
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(dec_decompose.size());
        String to_task = this.getToDecomposeValueFromPageCache("to_task");
        long taskId = IDUtils.toLong(to_task);

        Map<Long, Set<Long>> orgSupervisorMap = new HashMap<>(16);
        // Loads the stored versions of all listed ids at once; ids of rows added in this session
        // load nothing.
        DynamicObject[] load = BusinessDataServiceHelper.load(
                dec_decompose.stream().map(o -> o.getLong("taskdecid")).distinct().toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject dynamicObject : dec_decompose) {
            String status = dynamicObject.getString("status");
            long taskdecid = dynamicObject.getLong("taskdecid");
            Long orgId = dynamicObject.getLong("org.id");
            DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection("executors");
            List<Long> executorIds = new ArrayList<>(16);
            executors.forEach(o -> {
                DynamicObject fbasedataid = o.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    executorIds.add((Long) fbasedataid.getPkValue());
                }
            });
            DynamicObjectCollection supervisors = dynamicObject.getDynamicObjectCollection("supervisors");
            Set<Long> supervisorIds = new HashSet<>(16);
            supervisors.forEach(o -> {
                DynamicObject fbasedataid = o.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    supervisorIds.add((Long) fbasedataid.getPkValue());
                }
            });
            DynamicObject save = null;
            // A known id reuses the stored record, and for released rows its supervisors are
            // queued for the task process update; an unknown id becomes a new record with that id
            // and the current user as manager.
            if (needRemoveIds.remove(taskdecid)) {
                Optional<DynamicObject> optional = Arrays.stream(load).filter(o -> o.getLong("id") == taskdecid)
                        .findFirst();

                if (optional.isPresent()) {
                    save = optional.get();
                    if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(status)) {
                        orgSupervisorMap.put(orgId, supervisorIds);
                    }
                }
            } else {
                save = BusinessDataServiceHelper.newDynamicObject(entityName);
                save.set("id", taskdecid);
                // 新增数据的责任人默认为当前操作人
                save.set("manager", this.getUserId());
            }

            // Rows with no org, no executors and no supervisors are not saved; since an existing
            // id was already taken out of needRemoveIds, such a stored record is kept unchanged
            // rather than deleted.
            if (save == null || (IDUtils.isNull(orgId) && executorIds.size() == 0 && supervisorIds.size() == 0)) {
                continue;
            }
            save.set("org", orgId);
            String orgViewStr = this.getToDecomposeValueFromPageCache("to_orgview");
            save.set("orgview", IDUtils.toLong(orgViewStr));
            save.set("status", status);
            save.set("task", taskId);
            save.set("modifier", this.getUserId());
            // The row's own modify date is kept when present, so only edited rows, which
            // propertyChanged stamped, show a new date.
            save.set("modifydate",
                    dynamicObject.get("modifydate") == null ? new Date() : dynamicObject.get("modifydate"));

            // Executor and supervisor collections are cleared and rebuilt from the collected user
            // ids, so the stored sets match the grid.
            DynamicObjectCollection dcs = save.getDynamicObjectCollection("executors");
            dcs.clear();
            for (Long id : executorIds) {
                DynamicObject d = new DynamicObject(dcs.getDynamicObjectType());
                d.set("fbasedataid_id", id);
                dcs.add(d);
            }
            DynamicObjectCollection dcs1 = save.getDynamicObjectCollection("supervisors");
            dcs1.clear();
            for (Long id : supervisorIds) {
                DynamicObject d = new DynamicObject(dcs1.getDynamicObjectType());
                d.set("fbasedataid_id", id);
                dcs1.add(d);
            }

            save.set("parentdecompose", parentDecomposeId);
            save.set("model", this.getModelId());
            save.set("executors", dcs);
            save.set("supervisors", dcs1);
            // A row for the parent's own org keeps the parent long number; other orgs append their
            // number and "|", e.g. parent "P|" with org "B01" gives "P|B01|".
            if (IDUtils.equals(parentDecomposeOrgId, orgId)) {
                save.set("longnumber", parentLongNumber);
            } else {
                save.set("longnumber", parentLongNumber + dynamicObject.getString("org.number") + "|");
            }
            dynamicObjects.add(save);
        }
        // 保存
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        // 删除已从列表中移除的分解记录
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY),
                needRemoveIds.toArray());

        // Supervisor changes of released rows reach the task processes only after the records are
        // saved.
        this.updateTaskProcessSupervisors(taskId, orgSupervisorMap);

        if (showTip) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "BgTaskDecomposePlugin_8",
                            "epm-eb-formplugin", new Object[0]));
            writeLog("save", new MultiLangEnumBridge("保存", "BgTaskDecomposePlugin_63", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务分解保存成功", "BgTaskDecomposePlugin_64",
                            "epm-eb-formplugin"));
        }

        if (needRefresh) {
            this.refreshDecomposeEntity(parentDecomposeId);
        }
    }

    /**
     * The pending org's own supervisors go through the leaf self update and are removed from the
     * map, so only other orgs go into the batch update.
     */
    private void updateTaskProcessSupervisors(Long taskId, Map<Long, Set<Long>> orgSupervisorMap) {
        Long toDecomposeOrgId = IDUtils.toLong(this.getToDecomposeValueFromPageCache("to_org"));
        // 本级组织单独更新任务管理员
        if (orgSupervisorMap.containsKey(toDecomposeOrgId)) {
            decomposeService.updateProcessRelUserOfLeafDeSelf(taskId, toDecomposeOrgId, false,
                    true);
            orgSupervisorMap.remove(toDecomposeOrgId);
        }

        if (orgSupervisorMap.size() > 0) {
            decomposeService.updateTaskProcessSupervisors(Sets.newHashSet(taskId), orgSupervisorMap);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // Moves to the previous or next search hit in the tree cache.
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache", "",
                                TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache", "",
                                TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    /**
     * Removes staged rows from the grid only; released rows are kept, and the database copy of a
     * removed row is deleted on the next save.
     */
    private void deleteEntryRow() {
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        if (this.selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            List<Integer> indexes = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
                String status = dynamicObject.getString("status");

                if (TaskDecomposeStatus.SAVE.getValue().equals(status)) {
                    indexes.add(selectRow);
                }
            }

            // A tip reports skipped released rows; the success tip appears only when every
            // selected row was staged.
            if (indexes.size() < selectRows.length) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("已分解的任务不允许删除，系统已自动跳过。",
                                "BgTaskDecomposePlugin_26", "epm-eb-formplugin", new Object[0]));
            } else if (indexes.size() == selectRows.length) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "BgTaskDecomposePlugin_27", "epm-eb-formplugin", new Object[0]));

            }

            // The unsaved flag is set only when at least one row is actually removed.
            if (indexes.size() > 0) {
                this.getPageCache().put("entryChange", "true");
            }
            getModel().deleteEntryRows(DEC_ENTRYENTITY, indexes.stream().mapToInt(Integer::valueOf).toArray());
        }
    }

    private void addEntryRow() {
        // Uses the pending grid's current selection, not the cached row index, to decide a pending
        // task is chosen.
        EntryGrid entryGrid = this.getControl(TO_DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        if (this.selectRowCheck(selectRows, TO_DEC_ENTRYENTITY)) {
            // Stops when no org of the pending row's tree is left to decompose to.
            boolean canSelected = this.canSelectOrg();
            if (!canSelected) {
                this.getView().showTipNotification(ResManager.loadKDString("组织已全部分解。",
                        "BgTaskDecomposePlugin_44", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The row is created in init mode; the values after endInit go through normal change
            // handling, so setting org runs the org branch of propertyChanged, which fills
            // executors and supervisors from that org when empty.
            this.getModel().beginInit();
            int index = this.getModel().createNewEntryRow(DEC_ENTRYENTITY);

            this.getModel().endInit();

            // The generated global id becomes the record id when the row is first saved.
            getModel().setValue("taskdecid", GlobalIdUtil.genGlobalLongId(), index);
            getModel().setValue("task", this.getToDecomposeValueFromPageCache("to_task"), index);
            getModel().setValue("manager", this.getUserId(), index);
            Long toOrgId = IDUtils.toLong(this.getToDecomposeValueFromPageCache("to_org"));
            Long orgViewId = IDUtils.toLong(this.getToDecomposeValueFromPageCache("to_orgview"));
            Member member = this.getIModelCacheHelper().getMember("Entity", orgViewId, toOrgId);
            // For a leaf pending org the new row is prefilled with that same org and view, giving
            // a self decomposition row.
            if (member != null && member.isLeaf()) {
                getModel().setValue("org", toOrgId, index);
                getModel().setValue("orgview", orgViewId, index);
            }

            this.getView().updateView(DEC_ENTRYENTITY);
            this.setCellEnable();
        }
    }

    /**
     * Tells whether any org remains available, by the same rules as the org picker's filter.
     */
    private boolean canSelectOrg() {
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。",
                    "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        String org = this.getToDecomposeValueFromPageCache("to_org");
        String orgView = this.getToDecomposeValueFromPageCache("to_orgview");
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(orgView)) {
            throw new KDBizException(ResManager.loadKDString("选中的待分解任务的组织为空，请联系管理员。",
                    "BgTaskDecomposePlugin_33", "epm-eb-formplugin", new Object[0]));
        }

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long orgViewId = IDUtils.toLong(orgView);
        Long orgId = IDUtils.toLong(org);
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        if (member == null) {
            return false;
        }
        Long taskId = IDUtils.toLong(this.getToDecomposeValueFromPageCache("to_task"));
        Set<String> existOrgNumbers = this.getExistOrgNumbers();
        // For a leaf org the only candidate is itself: available only if no decomposition record
        // exists for this pending record, task and org, and it is not already in the list.
        if (member.isLeaf()) {
            boolean exists = this.decomposeService
                    .existDecomposeRecord(
                            IDUtils.toLong(this.getPageCache().get("to_taskdecid")), taskId, orgId);
            return !exists && !existOrgNumbers.contains(member.getNumber());
        }

        // For a non-leaf org the candidates are the members returned for the ALL_EXCLUDE range;
        // the task's already decomposed org numbers are reduced to those candidates and merged
        // with the numbers in the list.
        List<Member> children = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());

        Set<String> childrenNumbers = children.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        Set<String> dataNumbers = this.decomposeService.getCurTaskDecomposeOrgNumber(taskId);
        dataNumbers.removeIf(e -> !childrenNumbers.contains(e));
        dataNumbers.addAll(existOrgNumbers);

        // True while candidates outnumber used numbers, e.g. 5 candidates with 3 decomposed and 1
        // more listed gives 5 > 4, so true.
        return children.size() > dataNumbers.size();
    }

    /**
     * Released rows get org and executors locked and staged rows unlocked; seq is 1-based, hence
     * seq - 1 as the row index.
     */
    private void setCellEnable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        for (DynamicObject dynamicObject : entryEntity) {
            int seq = dynamicObject.getInt("seq");
            String status = dynamicObject.getString("status");
            this.getView().setEnable(!TaskDecomposeStatus.DECOMPOSED.getValue().equals(status),
                    seq - 1, new String[]{"org", "executors"});
        }
    }

    /**
     * Filled by setParentParamsValues with one map per executor of each released selected row, and
     * sent as JSON to the message form.
     */
    private List<Map<String, String>> parentParamsValues = new ArrayList<>();

    private void messageRemind() {
        EntryGrid eg = this.getControl(DEC_ENTRYENTITY);

        int[] rows = eg.getSelectRows();
        Set<String> remindSet = new HashSet<>(16);
        Set<String> sendSet = new HashSet<>(rows.length);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        int count = 0;
        // Only released rows contribute message data; staged rows are counted out to choose the
        // tip.
        if (rows.length > 0) {
            for (int row : rows) {
                DynamicObject d = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, row);
                String status = d.getString("status");
                if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(status)) {
                    count++;
                    // 收集选中的已分解任务
                    dynamicObjects.add(d);
                }
            }
            //勾选的分解任务
            Long[] entryIds = dynamicObjects.stream().map(e -> e.getLong("taskdecid")).toArray(Long[]::new);
            //通过分解任务id查询到相关数据
            QFilter qFilter = new QFilter("id", "in", entryIds);

            // Fetches task, package, model, data type, version and year details for each chosen
            // decomposition record by id.
            DynamicObjectCollection enterRows = QueryServiceHelper.query(DECOMPOSE_ENTITY,
                    "id,task.modifier.id,task.name,task.number,task.org.name,task.org.number,task.model.id," +
                            "task.model.shownumber,task.model.name,task.tasklist.catalog," +
                            "task.tasklist.datatype.name,task.tasklist.datatype.number,task.tasklist.id," +
                            "task.tasklist.model.name,task.tasklist.model.shownumber,task.tasklist.name,task.tasklist.number," +
                            "task.tasklist.version.name,task.tasklist.version.number,task.tasklist.year.name,task.tasklist.year.number",
                    new QFilter[]{qFilter});

            setParentParamsValues(dynamicObjects, enterRows);

            //只有勾选的都是已分解状态才打开表单
            if (count > 0 && count == rows.length) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_taskmessage_send");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setShowTitle(true);
                formShowParameter.setCustomParam("executorid", SerializationUtils.serializeToBase64(remindSet));
                formShowParameter.setCustomParam("sendid", SerializationUtils.serializeToBase64(sendSet));
                formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
                this.getView().showForm(formShowParameter);
            } else if (count > 0 && count < rows.length) {
                getView().showTipNotification(ResManager.loadKDString("自动跳过暂存的任务。",
                        "BgTaskDecomposePlugin_29", "epm-eb-formplugin", new Object[0]));
            } else {
                //未勾选已分解任务也提示
                getView().showTipNotification(ResManager.loadKDString("请选择已分解任务再操作。",
                        "BgTaskDecomposePlugin_20", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要消息提醒的任务。",
                    "BgTaskDecomposePlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Each record is matched to its query row by id, which must exist since the query used the
     * same ids; all executor maps of one record share one generated id, e.g. 2 executors give 2
     * maps with the same id and receivers.
     */
    private void setParentParamsValues(DynamicObjectCollection dynamicObjects,
                                       DynamicObjectCollection enterRows) {
        for (DynamicObject dy : dynamicObjects) {
            List<DynamicObject> param = enterRows.stream().filter(e -> e.getLong("id") == dy.getLong("taskdecid")).collect(Collectors.toList());
            DynamicObject taskRow = param.get(0);
            String taskName = taskRow.getString("task.name");
            String modelNumber = taskRow.getString("task.model.shownumber");
            String modelName = taskRow.getString("task.tasklist.model.name");
            String datatypeNubmer = taskRow.getString("task.tasklist.datatype.number");
            String datatypeName = taskRow.getString("task.tasklist.datatype.name");
            String yearNumber = taskRow.getString("task.tasklist.year.number");
            String yearName = taskRow.getString("task.tasklist.year.name");
            String versionNumber = taskRow.getString("task.tasklist.version.number");
            String versionName = taskRow.getString("task.tasklist.version.name");
            String catalog = taskRow.getString("task.tasklist.catalog");
            String modelId = taskRow.getString("task.model.id");
            // The sender is the record's last modifier, not the current user.
            String sendId = dy.getString("modifier.id");
            String orgNumber = dy.getString("org.number");
            String orgName = dy.getString("org.name");
            String id = StrUtils.getSimpleUuidIdString();
            DynamicObjectCollection executors = dy.getDynamicObjectCollection("executors");
            for (DynamicObject dynamicObject : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", id);
                parentParamsValue.put("receiver", dynamicObject.getString("fbasedataid_id"));
                parentParamsValue.put("sendid", sendId);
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

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Uses the user's remembered model; when one is found the tree is built, otherwise the
        // user is asked to pick a model.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            getModel().setValue("model", modelId);
            refreshLeftTree();
            return;
        }

        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 刷新左树
     */
    private void refreshLeftTree() {
        // Clears the tree, both lists and the cached selection keys before rebuilding, so no stale
        // row index or unsaved flag survives.
        TreeView leftTree = (TreeView) this.getView().getControl("lefttree");
        leftTree.deleteAllNodes();

        this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);
        this.removePageCache("to_org", "to_orgview", "to_task", "entryChange",
                "treeNodeIdForConfirm", "currentRowIndex", "currentClickNodeId");

        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
            this.getModel().deleteEntryData(DEC_ENTRYENTITY);
            return;
        }

        QFilter modelQFilter = new QFilter("model", "=", modelId);

        Long userId = this.getUserId();
        // 执行人
        QFilter qFilter = new QFilter("executors.fbasedataid_id", "=", userId);
        DynamicObjectCollection taskDecompose = QueryServiceHelper.query("eb_taskdecompose_entity",
                "task,modifydate", new QFilter[]{modelQFilter, qFilter}, "modifydate desc");

        DynamicObject[] tasks = BusinessDataServiceHelper.load(
                taskDecompose.stream().map(o -> o.getLong("task")).toArray(),
                EntityMetadataCache.getDataEntityType("eb_task"));
        if (tasks == null || tasks.length == 0) {
            return;
        }
        TreeNode root = new TreeNode();
        this.buildLeftTree(root, tasks);

        leftTree.addNode(root);
        // The tree is serialized into the page cache, which tree search and doTreeNodeClick read
        // back.
        this.getPageCache().put("lefttreecache", SerializationUtils.toJsonString(root));

        TreeUtils.expandRoot(leftTree, root);

        List<TreeNode> children = root.getChildren();
        // The first package is clicked automatically; since "entryChange" was removed above, this
        // click never asks for confirmation.
        if (CollectionUtils.isNotEmpty(children)) {
            TreeNode treeNode = children.get(0);
            leftTree.focusNode(treeNode);
            treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));
        }
    }


    /**
     * Groups tasks under their package object in a LinkedHashMap, skipping UNABLE tasks, then
     * builds one package node per group with its tasks sorted by taskseq as children.
     */
    private void buildLeftTree(TreeNode root, DynamicObject[] tasks) {
        // 按任务包对所有任务进行分包
        Map<DynamicObject, List<DynamicObject>> taskListMap = new LinkedHashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            // 未启用的子任务不显示
            if (!SubTaskStatusEnum.UNABLE.getValue().equals(task.getString("isclosed"))) {
                // A package that only has UNABLE tasks gets no node at all.
                List<DynamicObject> dynamicObjects = taskListMap.computeIfAbsent(task.getDynamicObject("tasklist"), k -> new ArrayList<>(16));
                dynamicObjects.add(task);
            }
        }

        // 循环所有任务包,给任务包设置节点
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : taskListMap.entrySet()) {
            DynamicObject pack = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            // 对当前任务包下的任务根据任务序号排序
            List<DynamicObject> collect =
                    value.stream().sorted(Comparator.comparingInt(o -> o.getInt("taskseq"))).collect(Collectors.toList());
            TreeNode node = new TreeNode();
            String id = String.valueOf(pack.getLong("id"));
            Map<String, Object> data = new HashMap<>();
            data.put("id", pack.getLong("id"));
            data.put("name", pack.getString("name"));
            data.put("number", pack.getString("number"));
            // tpseq is stored in the node data because sortTaskPackage orders the package nodes by
            // it.
            data.put("tpseq", pack.getInt("tpseq"));
            data.put("description", pack.getString("description"));
            node.setId(id);
            node.setData(data);
            node.setText(pack.getString("name"));

            // 循环每个任务包下的所有任务 创建子节点
            for (DynamicObject dynamicObject : collect) {
                TreeNode taskNode = new TreeNode();
                Map<String, Object> taskData = new HashMap<>();

                taskData.put("id", dynamicObject.getLong("id"));
                taskData.put("name", dynamicObject.getString("name"));
                taskData.put("number", dynamicObject.getString("number"));
                taskNode.setParentid(id);
                taskNode.setId(String.valueOf(dynamicObject.getLong("id")));
                taskNode.setData(taskData);
                taskNode.setText(dynamicObject.getString("name"));

                // Closed tasks stay clickable but are shown with a grey, blocked icon.
                if (SubTaskStatusEnum.CLOSE.getValue().equals(dynamicObject.getString("isclosed"))) {
                    taskNode.setIcon("kdfont kdfont-jinzhi");
                    taskNode.setColor("#999999");
                }
                node.addChild(taskNode);
            }
            root.addChild(node);
        }
        sortTaskPackage(root);
    }

    /**
     * 按任务包序号排序
     */
    private void sortTaskPackage(TreeNode root) {
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            // Orders package nodes by ascending tpseq read from each node's data map.
            children.sort((t1, t2) -> {
                Map data1 = (Map) t1.getData();
                Map data2 = (Map) t2.getData();
                Integer tpseq1 = (Integer) data1.get("tpseq");
                Integer tpseq2 = (Integer) data2.get("tpseq");
                return tpseq1 - tpseq2;
            });
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 任务分解列表
        this.setCellEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // Changing the model remembers it for the user and rebuilds the whole screen from the new
        // model.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
            this.refreshLeftTree();
        } else if ("org".equals(propName) || "executors".equals(propName)
                || "supervisors".equals(propName)) {
            // Only the first change entry is handled, so its row index is the row to update.
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            if ("org".equals(propName)) {
                Object newValue = changeData.getNewValue();
                if (newValue != null) {
                    long orgId = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getLong("id") :
                            IDUtils.toLong(newValue);
                    DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId,
                            SysDimensionEnum.Entity.getMemberTreemodel());
                    Object executors = this.getModel().getValue("executors", rowIndex);
                    Object supervisors = this.getModel().getValue("supervisors", rowIndex);
                    // When the row has no executors or supervisors, the chosen org's executor and
                    // owner are filled in; the setValue calls re-enter this method for those
                    // fields and only restamp the row.
                    if (executors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) executors)) {
                        // 执行人、主管为空时，默认填充组织的执行人和负责人
                        executors = new Object[]{orgObject.getLong("executor.id")};
                    }
                    if (supervisors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) supervisors)) {
                        supervisors = new Object[]{orgObject.getLong("owner.id")};
                    }
                    this.getModel().setValue("executors", executors, rowIndex);
                    this.getModel().setValue("supervisors", supervisors, rowIndex);
                }
            }

            // Any edit of these fields stamps the row with the current user and time and sets the
            // unsaved flag.
            DynamicObject dec_decompose = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, rowIndex);
            dec_decompose.set("modifydate", new Date());
            dec_decompose.set("modifier", this.getUserId());

            this.getPageCache().put("entryChange", "true");
            this.getView().updateView(DEC_ENTRYENTITY);
            this.setCellEnable();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();

        if (row != -1) {
            String entryChange = this.getPageCache().get("entryChange");
            // With unsaved edits the target row is remembered and a Yes/No question asked; the
            // click is finished in confirmCallBack under "entryRowClickConfirm".
            if (StringUtils.equals("true", entryChange)) {
                this.getPageCache().put("entryRowForConfirm", String.valueOf(row));
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？",
                                        "BgTaskDecomposePlugin_18", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("entryRowClickConfirm", this));

                return;
            }
            this.doEntryRowClick(row);
        }
        // Drops the lazily cached pending values so the next read takes them from the newly
        // selected row.
        this.removePageCache("to_org", "to_orgview", "to_task");
    }

    private void removePageCache(String... strings) {
        for (String string : strings) {
            this.getPageCache().remove(string);
        }
    }

    /**
     * 从待分解任务列表中获取参数
     */
    private String getToDecomposeValueFromPageCache(String pageCacheKey) {
        String cache = this.getPageCache().get(pageCacheKey);
        if (StringUtils.isEmpty(cache)) {
            String currentRowIndex = this.getPageCache().get("currentRowIndex");
            if (StringUtils.isNotEmpty(currentRowIndex)) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("to_dec_entryentity",
                        Integer.parseInt(currentRowIndex));
                long aLong = dynamicObject.getLong(pageCacheKey + ".id");
                this.getPageCache().put(pageCacheKey, String.valueOf(aLong));
                return String.valueOf(aLong);
            }
        }
        return cache;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        // Each confirmation requires modify permission or throws; on Yes the child list is saved
        // with tip and reload, and on either answer the interrupted action goes on, which drops
        // unsaved edits on No.
        switch (callBackId) {
            case "entryRowClickConfirm":
                if (checkHasModifyPerm()) {
                    String entryRowForConfirm = this.getPageCache().get("entryRowForConfirm");
                    if (StringUtils.isNotEmpty(entryRowForConfirm)) {
                        // The flag is removed before the optional save so the row click that
                        // follows does not ask again.
                        this.removePageCache("entryChange");

                        if (MessageBoxResult.Yes == result) {
                            this.saveTaskDecompose(true, true);
                        }

                        this.doEntryRowClick(Integer.parseInt(entryRowForConfirm));
                    }
                    break;
                } else {
                    throw new KDBizException(ResManager.loadKDString("暂无“任务分解”的“修改”操作权限。",
                            "BgTaskDecomposePlugin_47", "epm-eb-formplugin", new Object[0]));
                }
            case "treeNodeClickConfirm":
                if (checkHasModifyPerm()) {
                    if (MessageBoxResult.Yes == result) {
                        this.saveTaskDecompose(true, true);
                    }

                    String treeNodeIdForConfirm = this.getPageCache().get("treeNodeIdForConfirm");
                    // currentRowIndex is cleared before the tree click, because the pending rows
                    // are rebuilt. doTreeNodeClick may then select a row again through
                    // to_taskdecid, and that index is kept.
                    this.removePageCache("currentRowIndex");
                    this.doTreeNodeClick(treeNodeIdForConfirm);

                    // The flag and remembered node are cleared only after the tree click has run.
                    this.removePageCache("entryChange", "treeNodeIdForConfirm");
                    break;
                } else {
                    throw new KDBizException(ResManager.loadKDString("暂无“任务分解”的“修改”操作权限。",
                            "BgTaskDecomposePlugin_47", "epm-eb-formplugin", new Object[0]));
                }
            case "refreshConfirm":
                // 判断用户是否有修改权限
                if (checkHasModifyPerm()) {
                    this.removePageCache("entryChange");
                    if (MessageBoxResult.Yes == result) {
                        this.saveTaskDecompose(true, true);
                    }
                    this.refreshLeftTree();
                    break;
                } else {
                    throw new KDBizException(ResManager.loadKDString("暂无“任务分解”的“修改”操作权限。",
                            "BgTaskDecomposePlugin_47", "epm-eb-formplugin", new Object[0]));
                }
            default:
                break;
        }
    }

    /**
     * Model root permission grants modify; otherwise checkItemPermission on this view's entity and
     * the given permission item decides, with any nonzero result counting as allowed.
     */
    private boolean checkHasModifyPerm() {
        Long userId = this.getUserId();
        Long modelId = this.getModelId();
        // 若不是体系管理员，按修改操作的权限项判断
        if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            int checkItemPermission = this.checkItemPermission(userId, modelId,
                    this.getBizAppId(), this.getView().getEntityId(), "4715a0df000000ac");
            return checkItemPermission != 0;
        }
        return true;
    }

    /**
     * Selects a pending row: caches its index and task id, reloads its child list, caches
     * to_taskdecid and clears the lazily cached org, view and task ids.
     */
    private void doEntryRowClick(int index) {
        this.getPageCache().put("currentRowIndex", String.valueOf(index));
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, index);
        String currentTaskId = dynamicObject.getString("to_task.id");
        this.getPageCache().put("currentTaskId", currentTaskId);

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // The member lookup for the pending org needs a member to be found in the model cache.
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                dynamicObject.getLong("to_orgview.id"),
                dynamicObject.getLong("to_org.id"));

        this.getPageCache().put("currentOrgIsLeaf", String.valueOf(member.isLeaf()));
        this.refreshDecomposeEntity(dynamicObject.getLong("to_taskdecid"));

        this.getPageCache().put("to_taskdecid", String.valueOf(dynamicObject.getLong("to_taskdecid")));
        this.removePageCache("to_org", "to_orgview", "to_task");

        // 校验选择的任务是否为已关闭/禁用任务
        boolean taskNotEnable = BgTaskDeployListService.getInstance().isTaskNotEnable(IDUtils.toLong(currentTaskId));
        // A disabled task only shows a tip here; decompose checks again and refuses to release.
        if (taskNotEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("所选的子任务未启用，无法分解下达。",
                    "BgTaskDecomposePlugin_46", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Reselects the first pending row whose record id matches, both in the cache and in the grid
     * selection.
     */
    private void entryRowClickByToDecId(Long toDecId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TO_DEC_ENTRYENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            if (dynamicObject.getLong("to_taskdecid") == toDecId) {
                this.doEntryRowClick(i);
                EntryGrid control = (EntryGrid) this.getControl(TO_DEC_ENTRYENTITY);
                control.selectRows(i);
                break;
            }
        }
    }

    /**
     * Rebuilds the child list from all records whose parent is the given id, newest modification
     * first, filling rows in init mode and then relocking released rows.
     */
    private void refreshDecomposeEntity(long id) {
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);

        QFilter qFilter = new QFilter("parentdecompose", "=", id);
        DynamicObject[] decomposes = BusinessDataServiceHelper.load(DECOMPOSE_ENTITY,
                "id,task,org,status,manager,executors,supervisors,modifier,modifydate,longnumber", qFilter.toArray(),
                "modifydate desc");
        if (decomposes != null && decomposes.length > 0) {
            this.getModel().beginInit();
            // 创建新行
            this.getModel().batchCreateNewEntryRow(DEC_ENTRYENTITY, decomposes.length);
            for (int i = 0; i < decomposes.length; i++) {
                DynamicObject decompose = decomposes[i];
                this.getModel().setValue("taskdecid", decompose.get("id"), i);
                this.getModel().setValue("org", decompose.get("org"), i);
                this.getModel().setValue("task", decompose.get("task"), i);
                String status = decompose.getString("status");
                this.getModel().setValue("status", status, i);
                this.getModel().setValue("manager", decompose.get("manager"), i);
                this.getModel().setValue("executors", decompose.get("executors"), i);
                this.getModel().setValue("supervisors", decompose.get("supervisors"), i);
                this.getModel().setValue("modifier", decompose.get("modifier"), i);
                this.getModel().setValue("modifydate", decompose.get("modifydate"), i);
                this.getModel().setValue("longnumber", decompose.get("longnumber"), i);
            }

            this.getModel().endInit();
        }

        this.getView().updateView(DEC_ENTRYENTITY);
        this.setCellEnable();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        // 正式执行前，设置基础资料过滤条件
        if ("model".equals(key)) {
            // 分解任务数据有未保存的变更时不允许切换体系（切换后分解任务的数据会被清除）
            String entryChange = this.getPageCache().get("entryChange");
            // Switching the model rebuilds the screen and clears both lists, so it is refused
            // while edits are unsaved.
            if ("true".equals(entryChange)) {
                this.getView().showTipNotification(ResManager.loadKDString("任务分解数据未保存，请先保存数据。",
                        "BgTaskDecomposePlugin_48", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            PluginUtils.setModelFilter(e, this.getView());

        } else if ("org".equals(key)) {
            this.orgBeforeF7(e);
        }
    }

    /**
     * Opens a multi-select member picker on the Entity dimension in the pending row's org view,
     * limited by getOrgBeforeF7Filter; the picked rows return under "orgSelect" to fillOrgData.
     */
    private void orgBeforeF7(BeforeF7SelectEvent e) {
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。",
                    "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        String org = this.getToDecomposeValueFromPageCache("to_org");
        String orgView = this.getToDecomposeValueFromPageCache("to_orgview");
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(orgView)) {
            throw new KDBizException(ResManager.loadKDString("选中的待分解任务的组织为空，请联系管理员。",
                    "BgTaskDecomposePlugin_33", "epm-eb-formplugin", new Object[0]));
        }

        Long orgViewId = IDUtils.toLong(orgView);
        Long orgId = IDUtils.toLong(org);
        Long taskId = IDUtils.toLong(this.getToDecomposeValueFromPageCache("to_task"));
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        // Without the pending org in the model cache the picker is not opened.
        if (member == null) {
            e.setCancel(true);
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "orgSelect");
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
                ListSelectedRow.class.getName());
        // The business model id comes from cacheBizModelId, stored when a tree node was clicked.
        f7Param.setBusModelId(IDUtils.toLong(getPageCache().get("currentBizModel")));
        f7Param.setViewId(orgViewId);
        f7Param.addCustomFilter(this.getOrgBeforeF7Filter(taskId, orgViewId, member));
        f7Param.setCanSelectRoot(false);
        f7Param.setMultiSelect(true);
        f7Param.setVerifyPermission(false);
        NewF7Utils.openF7(e, f7Param, closeCallBack);
    }

    /**
     * A leaf org may only pick itself, and only if it is neither decomposed for this record nor
     * listed; otherwise "1 != 1" matches no member.
     */
    private QFilter getOrgBeforeF7Filter(Long taskId, Long orgViewId, Member member) {
        if (member.isLeaf()) {
            boolean exists = this.decomposeService
                    .existDecomposeRecord(
                            IDUtils.toLong(this.getPageCache().get("to_taskdecid")), taskId, member.getId());
            boolean contains = this.getExistOrgNumbers().contains(member.getNumber());
            if (!exists && !contains) {
                return new QFilter("number", "=", member.getNumber())
                        .and(new QFilter("number", "not like", "%offsetentry"));
            }

            return new QFilter("1", "!=", 1);
        }

        // For a non-leaf org, candidates lose every number already decomposed under the task or
        // listed, e.g. {A,B,C} with A decomposed and B listed leaves only C; numbers ending in
        // "offsetentry" are always excluded.
        List<Member> children = this.getIModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), orgViewId,
                member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        Set<String> childrenNumbers = children.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        Set<String> decomposeOrgNumbers = this.decomposeService.getCurTaskDecomposeOrgNumber(taskId);
        decomposeOrgNumbers.addAll(this.getExistOrgNumbers());

        childrenNumbers.removeIf(decomposeOrgNumbers::contains);

        return new QFilter("number", "in", childrenNumbers)
                .and(new QFilter("number", "not like", "%offsetentry"));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String id = (String) e.getNodeId();
        if (id != null) {
            String entryChange = this.getPageCache().get("entryChange");
            // With unsaved edits the node id is remembered and the click finished in
            // confirmCallBack under "treeNodeClickConfirm".
            if (StringUtils.equals("true", entryChange)) {
                this.getPageCache().put("treeNodeIdForConfirm", id);
                this.getView().showConfirm(
                        ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？",
                                "BgTaskDecomposePlugin_18", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("treeNodeClickConfirm", this));
                return;
            }
            // Removing to_taskdecid first means doTreeNodeClick selects no pending row, and the
            // row index is cleared afterwards.
            this.getPageCache().remove("to_taskdecid");
            this.doTreeNodeClick(id);
            this.removePageCache("treeNodeIdForConfirm", "currentRowIndex");
        }
    }

    private void doTreeNodeClick(String nodeIdStr) {
        this.getPageCache().put("currentClickNodeId", nodeIdStr);
        Long nodeId = IDUtils.toLong(nodeIdStr);

        // The node id is either a task or a package id; an existing eb_task record means a task
        // node.
        boolean exists = QueryServiceHelper.exists("eb_task", nodeId);
        String leftTreeCache = this.getPageCache().get("lefttreecache");
        TreeNode root = SerializationUtils.fromJsonString(leftTreeCache, TreeNode.class);

        if (exists) {
            // A task node loads only that task's pending rows and takes its business model from
            // the parent package node in the cached tree.
            this.refreshToDecomposeEntity(Sets.newHashSet(nodeId));
            TreeNode treeNode = root.getTreeNode(nodeIdStr);

            this.cacheBizModelId(treeNode.getParentid());
        } else {
            // 获取子任务
            QFilter qFilter = new QFilter("tasklist", "=", nodeId).and("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
            DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id", qFilter.toArray());

            Set<Long> taskSet = query.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

            this.refreshToDecomposeEntity(taskSet);

            this.cacheBizModelId(nodeIdStr);
        }
        String toTaskdecid = this.getPageCache().get("to_taskdecid");
        // When to_taskdecid is still cached, as after cancel, transfer or the confirmation path,
        // the matching pending row is selected again.
        if (IDUtils.isNotNull(IDUtils.toLong(toTaskdecid))) {
            this.entryRowClickByToDecId(IDUtils.toLong(toTaskdecid));
        }
    }

    /**
     * Stores the package's business model id as text; nothing is stored when the package is not
     * found.
     */
    private void cacheBizModelId(String parentNodeId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist", "bizmodel",
                new QFilter("id", "=", IDUtils.toLong(parentNodeId)).toArray());
        if (dynamicObject != null) {
            String bizmodel = dynamicObject.getString("bizmodel");
            this.getPageCache().put("currentBizModel", bizmodel);
        }
    }

    /**
     * Fills the pending list with released records of the given tasks where the current user is an
     * executor, ordered by task sequence; the child list is cleared too, since no pending row is
     * selected yet.
     */
    private void refreshToDecomposeEntity(Set<Long> nodeIds) {
        this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);

        // 过滤条件
        Long userId = this.getUserId();
        // 任务
        QFilter taskQFilter = new QFilter("task", "in", nodeIds);
        // 执行人
        QFilter qFilter = new QFilter("executors.fbasedataid_id", "=", userId);
        // 状态
        QFilter statusFilter = new QFilter("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        DynamicObject[] taskDecomposes = BusinessDataServiceHelper.load(DECOMPOSE_ENTITY,
                "id,task,org,orgview,modifier,modifydate,manager,supervisors,longnumber",
                new QFilter[]{taskQFilter, qFilter, statusFilter}, "task.taskseq");
        if (taskDecomposes.length == 0) {
            return;
        }

        // 通过任务ID获取当前任务的状态
        Map<Long, SubTaskStatusEnum> subTaskStatusMap = BgTaskDeployListService.getInstance().getSubTasksStatus(nodeIds);

        this.getModel().beginInit();

        // 创建新行
        this.getModel().batchCreateNewEntryRow(TO_DEC_ENTRYENTITY, taskDecomposes.length);

        // taskdecid_index
        Set<String> taskDecIdAndIndex = new HashSet<>(taskDecomposes.length);
        List<Long> parentDecomposeIds = new ArrayList<>(taskDecomposes.length);
        for (int i = 0; i < taskDecomposes.length; i++) {
            DynamicObject dynamicObject = taskDecomposes[i];
            long id = dynamicObject.getLong("id");
            this.getModel().setValue("to_taskdecid", id, i);
            this.getModel().setValue("to_org", dynamicObject.get("org"), i);
            this.getModel().setValue("to_orgview", dynamicObject.get("orgview"), i);
            this.getModel().setValue("to_task", dynamicObject.get("task"), i);
            // Tasks missing from the status map are shown as ENABLE.
            this.getModel().setValue("to_taskstatus",
                    subTaskStatusMap.getOrDefault(dynamicObject.getLong("task.id"), SubTaskStatusEnum.ENABLE).getValue(), i);
            this.getModel().setValue("to_manager", dynamicObject.get("manager"), i);
            // The executors column shows only the current user, who is an executor of every loaded
            // record by the query filter.
            this.getModel().setValue("to_executors", currentUser, i);
            this.getModel().setValue("to_supervisors", dynamicObject.getDynamicObjectCollection("supervisors"), i);
            this.getModel().setValue("to_modifier", dynamicObject.get("modifier"), i);
            this.getModel().setValue("to_modifydate", dynamicObject.get("modifydate"), i);
            this.getModel().setValue("to_longnumber", dynamicObject.get("longnumber"), i);
            // Each entry pairs a record id with its row index, e.g. "9001_2", so the counts below
            // can be written to the right row.
            taskDecIdAndIndex.add(id + "_" + i);
            parentDecomposeIds.add(id);
        }

        QFilter parentdecompose = new QFilter("parentdecompose", "in", parentDecomposeIds);
        QFilter status = new QFilter("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());

        DynamicObjectCollection decomposeCount = QueryServiceHelper.query(DECOMPOSE_ENTITY,
                "id,parentdecompose", new QFilter[]{parentdecompose, status});

        if (CollectionUtils.isNotEmpty(decomposeCount)) {
            // Counts released children per parent id; a parent with no released children gets no
            // entry and its row receives null.
            Map<Long, Integer> countMap = decomposeCount.stream().collect(
                    Collectors.toMap(e -> e.getLong("parentdecompose"), e -> 1, Integer::sum));
            for (String decIdAndIndex : taskDecIdAndIndex) {
                String[] split = decIdAndIndex.split("_");
                if (split.length == 2) {
                    Integer integer = countMap.get(Long.parseLong(split[0]));
                    this.getModel().setValue("decompose_count", integer, Integer.parseInt(split[1]));
                }
            }
        }

        this.getModel().endInit();

        this.getView().updateView(TO_DEC_ENTRYENTITY);
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model is selected.
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }

        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("importPage".equals(backKey)) {
            String msg = ResManager.loadKDString("导入成功。", "BgTaskDecomposePlugin_10", "epm-eb-formplugin", new Object[0]);
            // The import form's result text is compared with the localized success message; any
            // other non-null text is shown as a tip, and the child list is reloaded either way
            // when a pending row is selected.
            if (StringUtils.equals(msg, String.valueOf(returnData))) {
                this.getView().showSuccessNotification(msg);
            } else if (returnData != null) {
                this.getView().showTipNotification(String.valueOf(returnData));
            }

            String currentRowIndex = this.getPageCache().get("currentRowIndex");
            // 刷新本级任务分解列表
            if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
                this.doEntryRowClick(Integer.parseInt(currentRowIndex));
            }
        } else if ("transfer_callback".equals(backKey)) {
            if (returnData != null && Objects.equals("success", returnData)) {
                this.transferDecompose();
            }
        } else if ("orgSelect".equals(backKey)) {
            if (returnData != null) {
                this.fillOrgData((ListSelectedRowCollection) returnData);
            }
        } else if ("taskmessageremin".equals(backKey)) {
            if ("taskmessageremin".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。",
                        "BgTaskPersonRemindPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Replaces the first selected child row with one new row per picked org that is not yet
     * listed; picks that are already listed are ignored with a tip.
     */
    private void fillOrgData(ListSelectedRowCollection returnData) {
        Set<String> selectOrgIds = getExistOrgNumbers();
        List<Long> needCreateRowOrgIds = new ArrayList<>(returnData.size());
        boolean contains = false;

        for (ListSelectedRow returnDatum : returnData) {
            Long primaryKeyValue = IDUtils.toLong(returnDatum.getPrimaryKeyValue());
            if (selectOrgIds.contains(returnDatum.getNumber())) {
                contains = true;
                continue;
            }
            needCreateRowOrgIds.add(primaryKeyValue);
        }
        if (CollectionUtils.isEmpty(needCreateRowOrgIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选组织在任务分解列表已存在。",
                    "BgTaskDecomposePlugin_35", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 删除选中的第一行
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // At least one child row must be selected when the picker returns, since its first
        // selection is replaced.
        int selectRow = selectRows[0];

        Object executors = this.getModel().getValue("executors", selectRow);
        Object supervisors = this.getModel().getValue("supervisors", selectRow);
        this.getModel().deleteEntryRow(DEC_ENTRYENTITY, selectRow);
        // 创建行
        this.getModel().beginInit();
        Long userId = UserUtils.getUserId();
        int[] ints = this.getModel().batchCreateNewEntryRow(DEC_ENTRYENTITY, needCreateRowOrgIds.size());
        this.getModel().endInit();
        // 批量加载组织信息
        DynamicObject[] orgObjects = BusinessDataServiceHelper.load(
                SysDimensionEnum.Entity.getMemberTreemodel(), "executor.id,owner.id", new QFilter("id", "in", needCreateRowOrgIds).toArray());
        Map<Long, DynamicObject> orgObjectMap = Arrays.stream(orgObjects)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (a, b) -> a));

        for (int i = 0; i < ints.length; i++) {
            // 配置参数
            this.getModel().setValue("taskdecid", GlobalIdUtil.genGlobalLongId(), ints[i]);
            this.getModel().setValue("org", needCreateRowOrgIds.get(i), ints[i]);
            this.getModel().setValue("task", this.getToDecomposeValueFromPageCache("to_task"), ints[i]);
            this.getModel().setValue("manager", userId, ints[i]);
            // 首行沿用原行的执行人、主管，为空或其他行取组织的执行人和负责人
            DynamicObject orgObject = orgObjectMap.get(needCreateRowOrgIds.get(i));
            // Only the first new row keeps the replaced row's executors and supervisors, and only
            // when they are not empty; the other rows take their org's executor and owner, e.g.
            // picking X and Y over a row with executor E gives X with E and Y with Y's own
            // executor.
            if (i != 0 || executors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) executors)) {
                // The org is looked up by id, so each row takes its own org's people.
                executors = orgObject == null ? new Object[0] : new Object[]{orgObject.getLong("executor.id")};
            }
            if (i != 0 || supervisors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) supervisors)) {
                supervisors = orgObject == null ? new Object[0] : new Object[]{orgObject.getLong("owner.id")};
            }
            this.getModel().setValue("executors", executors, ints[i]);
            this.getModel().setValue("supervisors", supervisors, ints[i]);
            this.getModel().setValue("modifier", userId, ints[i]);
        }

        this.getPageCache().put("entryChange", "true");
        this.getView().updateView(DEC_ENTRYENTITY);
        this.setCellEnable();
        // 已存在的组织被忽略时提醒
        if (contains) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("自动忽略任务分解列表中存在的组织。",
                            "BgTaskDecomposePlugin_36", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Numbers of the orgs currently in the child list, unsaved rows included; rows without an org
     * are skipped.
     */
    private Set<String> getExistOrgNumbers() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        Set<String> selectOrgNumbers = new HashSet<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getDynamicObject("org") != null) {
                selectOrgNumbers.add(dynamicObject.getString("org.number"));
            }
        }
        return selectOrgNumbers;
    }

    /**
     * After a transfer, reloads through the current tree node so the pending row is reselected by
     * to_taskdecid.
     */
    private void transferDecompose() {
        String currentRowIndex = this.getPageCache().get("currentRowIndex");
        // 刷新本级任务分解列表
        if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
            String currentClickNodeId = this.getPageCache().get("currentClickNodeId");
            // treeClickNode
            if (StringUtils.isNotEmpty(currentClickNodeId)) {
                this.doTreeNodeClick(currentClickNodeId);
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("转交成功。",
                "BgTaskDecomposePlugin_34", "epm-eb-formplugin", new Object[0]));
        writeLog("careOf", new MultiLangEnumBridge("转交", "BgTaskDecomposePlugin_37", "epm-eb-formplugin"),
                new MultiLangEnumBridge("任务分解转交成功。", "BgTaskDecomposePlugin_38",
                        "epm-eb-formplugin"));
    }

    /**
     * 导入
     */
    private void fileImport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());

        String currentRowIndex = this.getPageCache().get("currentRowIndex");
        // Import needs a selected pending row; the form is only opened after this check.
        if (StringUtils.isEmpty(currentRowIndex) || Integer.parseInt(currentRowIndex) == -1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择待分解任务，再操作。",
                            "BgTaskDecomposePlugin_30", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 保存
        this.saveTaskDecompose(false, false);
        this.getPageCache().remove("entryChange");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY,
                Integer.parseInt(currentRowIndex));
        long taskdecid = entryRowEntity.getLong("to_taskdecid");
        showParameter.setCustomParam("taskDecomposeId", taskdecid);
        showParameter.setCaption(ResManager.loadKDString("任务分解 - 导入",
                "BgTaskDecomposePlugin_11", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        // The import behaviour is attached to the generic import form by adding a custom plugin
        // class by name.
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.importAndExport.TaskDecomposeImport");
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the child list for export, or null after a tip when no model, no pending row or no
     * child rows exist.
     */
    private DynamicObjectCollection checkData() {
        Object model = this.getModel().getValue("model");
        if (model == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择体系。",
                            "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        String currentRowIndex = this.getPageCache().get("currentRowIndex");
        if (StringUtils.isEmpty(currentRowIndex) || Integer.parseInt(currentRowIndex) == -1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择待分解任务，再操作。",
                            "BgTaskDecomposePlugin_30", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        if (entryEntity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。",
                    "BgTaskDecomposePlugin_31", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        return entryEntity;
    }

    private void exportData() {
        DynamicObjectCollection distsInfo = this.checkData();
        if (distsInfo == null) {
            return;
        }

        BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                .readTemplateByClasspath("datacollection/taskdecompose_export.xlsx");
        // 构建标题
        this.modifyTitle(excelWriter);
        List<String> executorNumber = new LinkedList<>();
        List<String> executorName = new LinkedList<>();
        List<String> supervisorNumber = new LinkedList<>();
        List<String> supervisorName = new LinkedList<>();
        // 数据从第四行开始写入
        excelWriter.setStarPosition(3, 0);
        for (DynamicObject object : distsInfo) {
            DynamicObject org = object.getDynamicObject("org");
            DynamicObjectCollection executor = object.getDynamicObjectCollection("executors");
            // The four lists are reused and cleared for every org row.
            executorNumber.clear();
            executorName.clear();
            for (DynamicObject dynamicObject : executor) {
                String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                // Blank employee numbers or names are written as a localized placeholder, and
                // multiple people are joined with commas, e.g. "E1,E2".
                executorNumber.add(StringUtils.isEmpty(number) ?
                        ResManager.loadKDString("工号为空", "BgTaskDecomposePlugin_15", "epm-eb-formplugin", new Object[0]) :
                        number);
                String name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                executorName.add(StringUtils.isEmpty(name) ?
                        ResManager.loadKDString("名称为空", "BgTaskDecomposePlugin_16", "epm-eb-formplugin", new Object[0]) :
                        name);
            }
            DynamicObjectCollection supervisor = object.getDynamicObjectCollection("supervisors");
            supervisorNumber.clear();
            supervisorName.clear();
            for (DynamicObject dynamicObject : supervisor) {
                String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                supervisorNumber.add(StringUtils.isEmpty(number) ?
                        ResManager.loadKDString("工号为空", "BgTaskDecomposePlugin_15", "epm-eb-formplugin", new Object[0]) :
                        number);
                String name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                supervisorName.add(StringUtils.isEmpty(name) ?
                        ResManager.loadKDString("名称为空", "BgTaskDecomposePlugin_16", "epm-eb-formplugin", new Object[0]) :
                        name);
            }
            String orgNumber = org == null ? StringUtils.EMPTY : org.getString("number");
            String orgName = org == null ? StringUtils.EMPTY : org.getString("name");

            excelWriter.createRow(orgNumber, orgName, String.join(",", executorNumber),
                    String.join(",", executorName), String.join(",", supervisorNumber),
                    String.join(",", supervisorName));
        }

        String fileName = ResManager.loadKDString("任务分解导出.xlsx", "BgTaskDecomposePlugin_14_repair",
                "epm-eb-formplugin", new Object[0]);

        String url = excelWriter.getDownloadUrl(fileName);
        // The download URL is registered for temporary file checking before the client is told to
        // download it.
        ImportAndExportUtil.addTempFileCheck(url, "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(),
                10000);
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.addAction("download", url);
    }

    /**
     * Writes localized texts into the template's first three rows and adds hover notes to the six
     * header cells explaining which columns are required and how to fill them.
     */
    private void modifyTitle(BgExcelWriter excelWriter) {
        Sheet sheetAt = excelWriter.getWorkbook().getSheetAt(0);
        Drawing draw = sheetAt.createDrawingPatriarch();

        Row row0 = sheetAt.getRow(0);
        row0.getCell(0).setCellValue(ResManager.loadKDString("任务分解", "BgTaskDecomposePlugin_49",
                "epm-eb-formplugin", new Object[0]));

        Row row1 = sheetAt.getRow(1);
        row1.getCell(0).setCellValue(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。",
                "BgTaskDecomposePlugin_50", "epm-eb-formplugin", new Object[0]));

        Row row2 = sheetAt.getRow(2);
        row2.getCell(0).setCellValue(ResManager.loadKDString("*组织编码", "BgTaskDecomposePlugin_51",
                "epm-eb-formplugin", new Object[0]));
        row2.getCell(0)
                .setCellComment(this.getComment(ResManager.loadKDString("必填项，单选，填写组织编码", "BgTaskDecomposePlugin_52",
                        "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(1).setCellValue(ResManager.loadKDString("组织名称", "BgTaskDecomposePlugin_53",
                "epm-eb-formplugin", new Object[0]));
        row2.getCell(1).setCellComment(
                this.getComment(ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验", "BgTaskDecomposePlugin_54",
                        "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(2).setCellValue(ResManager.loadKDString("*执行人工号", "BgTaskDecomposePlugin_55",
                "epm-eb-formplugin", new Object[0]));
        row2.getCell(2).setCellComment(
                this.getComment(ResManager.loadKDString("必填项，多选，填写执行人工号,多选请用英文逗号(,)隔开；", "BgTaskDecomposePlugin_56",
                        "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(3).setCellValue(ResManager.loadKDString("执行人名称", "BgTaskDecomposePlugin_57",
                "epm-eb-formplugin", new Object[0]));
        row2.getCell(3).setCellComment(
                this.getComment(ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验", "BgTaskDecomposePlugin_58",
                        "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(4).setCellValue(ResManager.loadKDString("监督人工号", "BgTaskDecomposePlugin_59",
                "epm-eb-formplugin", new Object[0]));
        row2.getCell(4).setCellComment(
                this.getComment(ResManager.loadKDString("选填项，多选，填写监督人工号,多选请用英文逗号(,)隔开", "BgTaskDecomposePlugin_60",
                        "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(5).setCellValue(ResManager.loadKDString("监督人名称", "BgTaskDecomposePlugin_61",
                "epm-eb-formplugin", new Object[0]));
        row2.getCell(5).setCellComment(
                this.getComment(ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验", "BgTaskDecomposePlugin_62",
                        "epm-eb-formplugin", new Object[0]), draw));
    }

    /**
     * Creates a cell comment holding the given text, anchored with a default XSSF anchor on the
     * sheet's drawing.
     */
    private Comment getComment(String tip, Drawing draw) {
        ClientAnchor clientAnchor = new XSSFClientAnchor();
        Comment comment = draw.createCellComment(clientAnchor);
        RichTextString rtf = new XSSFRichTextString(tip);
        comment.setString(rtf);
        return comment;
    }

    /**
     * Checks only that something is selected, with a tip worded for the child list or the pending
     * list.
     */
    private boolean selectRowCheck(int[] selectRows, String entryEntity) {
        if (selectRows.length == 0) {
            if (DEC_ENTRYENTITY.equals(entryEntity)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条分解任务。",
                                "BgTaskDecomposePlugin_43", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条待分解任务。",
                        "BgTaskDecomposePlugin_32", "epm-eb-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }
}
