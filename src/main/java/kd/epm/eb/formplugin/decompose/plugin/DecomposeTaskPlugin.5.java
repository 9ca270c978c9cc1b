package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeSchemeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener,
        TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {

    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
    private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();
    private DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();
    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * 更新任务信息
     * 
     * @param task
     * @param thisDecDimension
     * @param entryEntity
     * @param isSubmit
     */
    private void updateDecomposeTask(DynamicObject task, DecDimension thisDecDimension,
            DynamicObjectCollection entryEntity, boolean isSubmit) {
        // 暂存、提交的，都给任务加上“开始状态”
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Long taskId = task.getLong("id");
        // Both save and submit move the task to START.
        task.set("status", TaskStatus.START.getValue());
        // 原来任务的dec
        String newDecdimensionjson = task.getString("decdimensionjson");
        // 更新本维度状态
        if (isSubmit) {
            // Only submit marks this dimension DONE and locks the result, change and ratio cells,
            // the agent field and the edit buttons. A save leaves them editable.
            thisDecDimension.setStatus(DecomposeStatus.DONE.getValue());
            // 更新树状态
            this.updateTreeNodeStatus(DecomposeStatus.DONE.getText());
            // 表格行不可编辑
            for (int i = 0; i < entryEntity.size(); i++) {
                view.setEnable(Boolean.FALSE, i, new String[] {"tab_result", "tab_change", "tab_ratio"});
            }
            view.setEnable(Boolean.FALSE,
                new String[] {"decompose_agent", "dec_save", "dec_submit", "clear_value", "btn_import"});
        }
        // The agent is set before the dimension is cached and merged into the task JSON, so the
        // cache and the saved task both carry it.
        String agent = (String)this.getModel().getValue("decompose_agent");
        thisDecDimension.setAgent(agent);
        this.getPageCache().put("thisDecDimensionCache", JSON.toJSONString(thisDecDimension));
        // 无论是暂存还是提交，都覆盖缓存中的dec
        newDecdimensionjson = DecDimensionUtil.setThisDecDimension(newDecdimensionjson, thisDecDimension);
        // The cached decomposition JSON is replaced on both save and submit and is the same string
        // written to the task.
        this.getPageCache().put("thisDecdimensionjsonCache", newDecdimensionjson);
        task.set("decdimensionjson", newDecdimensionjson);
        // 更新任务信息
        this.updateDecomposeTask(task);
        // 刷新列表里的值，使其和保存的任务保持一致
        DynamicObjectCollection targetEntryEntity =
            this.getModel().getEntryEntity("target_entryentity");
        // Only the first list row whose targetid equals the saved task id is refreshed. Its status
        // text comes from the task's START status.
        for (int i = 0; i < targetEntryEntity.size(); i++) {
            DynamicObject entry = targetEntryEntity.get(i);
            Long targetid = entry.getLong("targetid");
            // 如果targetid和保存的记录的taskid一样，修改其对应的分解维度和状态
            if (taskId.equals(targetid)) {
                model.setValue("target_decdimensionjson", newDecdimensionjson, i);
                model.setValue("target_status",
                    TaskStatus.getTextByValue(Integer.valueOf(task.getInt("status"))), i);
                break;
            }
        }
        // Row colours depend on target_status, so they are reapplied after the status change.
        this.setEntryGridColor("target_entryentity", "target_status");
    }

    /**
     * 更新树状态
     * 
     * @param status
     */
    private void updateTreeNodeStatus(String status) {
        DynamicObjectCollection treeEntryEntity =
            this.getModel().getEntryEntity("tree_entryentity");
        for (int i = 0; i < treeEntryEntity.size(); i++) {
            DynamicObject entry = treeEntryEntity.get(i);
            long pid = entry.getLong("pid");
            // Only root rows (pid 0) take the new status. Child rows keep theirs.
            if (pid == 0) {
                this.getModel().setValue("tab_status", status, i);
            }
        }
    }

    private AdjustDecomposeRecord getAdjustDynamicObject(Long logId, IModelCacheHelper modelCacheContext, DynamicObject entryRowEntity,
                                                         boolean isLeaf, Long entityViewId, String schemeType) {
        // All member ids and the dataset come from the row's tab_dimensionjson. The record always
        // holds exactly one detail.
        String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
        Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
        AdjustDecomposeRecord record = new AdjustDecomposeRecord();
        record.setModelId(this.getModelId());
        record.setBusinessModelId(this.getBizModelId());
        record.setDataSetId(DecDimensionUtil.getDatasetId(modelCacheContext, srcdimensionMap));
        record.setMemberMap(srcdimensionMap);
        record.setEntityId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.Entity.getNumber()));
        record.setAccountId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.Account.getNumber()));
        record.setBudgetPeriodId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.BudgetPeriod.getNumber()));
        record.setVersionId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.Version.getNumber()));
        record.setDataTypeId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.DataType.getNumber()));
        record.setAuditTrailId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.AuditTrail.getNumber()));
        record.setCurrencyId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.Currency.getNumber()));

        AdjustDecomposeDetail detail = new AdjustDecomposeDetail();
        // In an adjust scheme, isLeaf and the entityViewId argument are unused. The view is looked
        // up from the entity dimension instead, and the view map is set only when the view JSON is
        // non-empty.
        if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
            // 组织调整分解
            detail.setType(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber());
            // 组织视图
            Long viewId = this.getViewId(SysDimensionEnum.Entity.getNumber());
            detail.setEntityViewId(viewId);
            String viewjson = getViewJson();
            if (StringUtils.isNotEmpty(viewjson)) {
                detail.setViewMap(decomposeTaskService.stringtoMap(viewjson));
            }
        } else {
            // 目标分解
            detail.setType(AdjustDecomposeTypeEnum.TARGET_DECOMPOSE.getNumber());
            // In a target scheme a leaf row needs no further decomposition, while a non-leaf row
            // waits for it.
            if (isLeaf) {
                detail.setStatus(DecomposeStatus.NOT_NEED_DECOMPOSE.getValue());
            } else {
                detail.setStatus(DecomposeStatus.WAIT.getValue());
            }
            detail.setEntityViewId(entityViewId);
        }
        // Pending, adjusted and fixed amounts come from tab_pendingtrial, tab_change and
        // tab_result.
        detail.setPendingTrial(
            this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_pendingtrial")));
        detail.setAdjustTrial(
            this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change")));
        detail.setFixTrial(
            this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_result")));
        detail.setDecomposeTaskId(logId);
        record.addDetail(detail);
        return record;
    }

    /**
     * 下达之前
     *
     */
    private void beforeIssue() {
        // When the change confirmation is shown, nothing is validated or issued in this call.
        if (showChangeFlagConfirm("confirm_issue_click")) {
            return;
        }
        this.validScheme();
        this.issue();
    }

    /**
     * 下达
     */
    private void issue() {
        // 检查当前组织的分解任务是否都已分解并提交
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
        List<Long> taskIdList = new ArrayList<>(10);
        List<Object[]> params = new ArrayList<>(10);
        TreeView tree = (TreeView)this.getView().getControl("lefttree");
        IModelCacheHelper modelCacheContext = getModelCacheHelper();
        long entityId =
            this.getEntityIdFromNodeId(tree.getTreeState().getFocusNodeId());
        // Only tasks of this scheme, for the entity of the focused tree node, that are still WAIT
        // or START are candidates for issue.
        QFilter qFilter = new QFilter("scheme", "=", this.getSchemeId());
        qFilter.and("entity", "=", Long.valueOf(entityId));
        qFilter.and("status", "in",
            Arrays.asList(TaskStatus.WAIT.getValue(), TaskStatus.START.getValue()));
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task",
            "id,srcdimensionjson,decdimensionjson,modifydate,modifier,status", qFilter.toArray());
        // Every failing check below returns before the save further down, so any task already set
        // to DONE in memory on an earlier pass is discarded and no task of this entity is issued.
        for (DynamicObject task : tasks) {
            // 判断分解任务维度组合中的组织维度成员是否为叶子
            String dimensionjson = task.getString("srcdimensionjson");
            Map<String, String> memberMap = decomposeTaskService.stringtoMap(dimensionjson);
            boolean entityDimLeaf = this.isEntityDimLeaf(memberMap);
            // 组织维度未分解完成，或组织为叶子且存在未分解的维度时，都不能下达
            String decdimensionjson = task.getString("decdimensionjson");
            List<DecDimension> decDimensions =
                JSONArray.parseArray(decdimensionjson, DecDimension.class);
            for (DecDimension decDimension : decDimensions) {
                // An entity dimension that is not DONE blocks issue for every task. When the
                // entity member is a leaf, any dimension that is not DONE also blocks it. The two
                // cases use different message keys.
                if (SysDimensionEnum.Entity.getNumber().equals(decDimension.getDimNumber())
                        && !DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("当前组织维度存在未分解任务，不可下达。",
                            "DecomposeTaskPlugin_54", "epm-eb-formplugin", new Object[0]));
                    return;
                } else if (entityDimLeaf
                        && !DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("当前组织维度存在未分解任务，无法下达。",
                            "DecomposeTaskPlugin_56", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            task.set("status", TaskStatus.DONE.getValue());
            DynamicObjectUtil.init2Update(task);
            long taskId = task.getLong("id");
            taskIdList.add(taskId);
            params.add(new Object[] {taskId});
        }
        // 分解未提交的，不可下达
        QFilter qFilter1 = new QFilter("task", "in", taskIdList);
        qFilter1.and("submitflag", "=", "0");
        // A decompose log with submitflag "0" for any collected task blocks issue. This runs after
        // all task checks and before anything is saved.
        if (QueryServiceHelper.exists("eb_decompose_log", qFilter1.toArray())) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("分解数据未提交，请先提交分解数据。",
                    "DecomposeTaskPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // All tasks are saved together, and only after every check has passed.
        SaveServiceHelper.save(tasks);

        // 是否有树上下级的调整孤儿任务
        DynamicObjectCollection childAdjusts =
            decomposeSchemeService.getAdjusts(this.getScheme(), modelCacheContext,
                Collections.singletonList(entityId));
        // The success notification is shown only when there are no child adjust records. Otherwise
        // the child adjust records are turned into decompose tasks and saved, and no success
        // notice is shown here.
        if (childAdjusts.isEmpty()) {// 没有下级的调整任务，直接提示下达成功
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("下达成功。", "DecomposeTaskPlugin_3",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            // 下级的调整孤儿节点生成分解任务
            DynamicObject[] adjustTasks
                = decomposeSchemeService.adjustToDecomposeTask(modelCacheContext, childAdjusts, scheme);
            SaveServiceHelper.save(adjustTasks);
        }

        // 顺便更新调整子表里的状态
        if (params.size() > 0) {
            // Each issued task id becomes one row of the batch, setting its decompose adjust
            // sub-rows to fstatus 2. The batch is skipped when no task matched.
            DB.executeBatch(BgFormConstant.DBROUTE,
                "update t_eb_decomposeadjustsub set fstatus=2 where fdecomposetask=? ", params);
        }
        long schemeId = scheme.getLong("id");
        // 刷新当前界面数据
        buildLeftTreeData(this.getModelId(), this.getBizModelId(), true);

        // 还有没有待分解或分解中的任务？
        if (!decomposeTaskService.existsTaskByStatus(schemeId, Arrays.asList(TaskStatus.WAIT.getValue(), TaskStatus.START.getValue()))) {
            decomposeTaskService.updateSchemeStatus(schemeId, DecomposeSchemeStatus.FINISHED);
        }
        // 记日志
        writeLog("assign", new MultiLangEnumBridge("下达", "DecomposeTaskPlugin_57", "epm-eb-formplugin"),
            new MultiLangEnumBridge("下达成功。", "DecomposeTaskPlugin_3", "epm-eb-formplugin"));
    }

    /**
     * 目标分解和调整分解olap保存（形成cube数据和action）
     * 
     * @param entryEntity 变更差异额
     * @param dimViewMap
     */
    private void olapSave(DynamicObjectCollection entryEntity, IModelCacheHelper modelCacheContext,
            Map<String, Long> dimViewMap) {
        Long modelId = getModelId();
        List<BgNumberCell> list = new ArrayList<>(10);
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
        // 0 调整分解 1目标分解
        String type = scheme.getString("type");
        // 应该是本维度的数据
        DecDimension thisDecDimension = this.getDecDimension();
        // Without a current dimension nothing is written, not even the parent deletes.
        if (thisDecDimension == null) {
            return;
        }
        // 存放每个key对应维度分解任务的视图
        Map<String, Map<String, Long>> cellViewMap = new HashMap<>(16);
        // Parent rows (pid 0) are handled inside the loop, so all detail deletes or back-outs
        // happen before the avgToDetail or adjustToOlap call after the loop.
        for (DynamicObject entryRowEntity : entryEntity) {
            long pid = entryRowEntity.getLong("pid");
            BigDecimal value = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_value"));
            String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
            Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            Long datasetId = DecDimensionUtil.getDatasetId(modelCacheContext, memberMap);
            // 如果pid=0则为数据分解列表中的父层次
            if (pid == 0) {
                // 目标分解
                if (DecomposeSchemeType.TARGET.getValue().equals(type)) {
                    // 清空明细
                    log.warn("目标分解开始删除明细，维度组合：" + memberMap);
                    dataDecomposeService.delDetail(modelId, datasetId, memberMap);
                } else {
                    // 调整分解/则反写回退
                    log.warn("调整分解开始回退明细，维度组合：" + memberMap);
                    String dimNumber = thisDecDimension.getDimNumber();
                    dataDecomposeService.adjustBack(modelId, datasetId, memberMap, value, dimNumber, dimViewMap);
                }
                continue;
            }
            // 点数据记录
            BigDecimal change = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change"));
            String issueFlag = entryRowEntity.getString("issueflag");
            // 仅变更单元格才需反写明细
            if (BigDecimal.ZERO.compareTo(change) != 0 && StringUtils.equals(issueFlag, "1")) {
                BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, change);
                list.add(bgNumberCell);
            }
            // Every child row maps to the same dimViewMap, keyed by the member map's string form,
            // including rows that produced no cell.
            cellViewMap.put(memberMap.toString(), dimViewMap);
        }
        // 目标分解
        if (DecomposeSchemeType.TARGET.getValue().equals(type)) {
            // 更新明细
            dataDecomposeService.avgToDetail(modelId, list);
        } else {
            dataDecomposeService.adjustToOlap(modelId.longValue(), list, cellViewMap);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        try {
            // 获取到切换tab的页签id
            String tabKey = tabSelectEvent.getTabKey();
            // The selected tab is recorded even when it equals the current tab, in which case its
            // data is not reinitialised.
            getPageCache().put("selectTab", tabKey);
            String currentTab = getPageCache().get("currentTab");
            if (tabKey.equals(currentTab)) {
                return;
            }
            this.initTabData(tabKey);
        } catch (Exception e) {
            // Any failure reaches the user as a KDBizException carrying only the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 刷新页签数据
     */
    private void refreshTabData() {
        // 刷新树和父表
        this.buildLeftTreeData(this.getModelId(), this.getBizModelId(), false);
        // The current tab is reinitialised only after the tree and parent table are rebuilt.
        Tab tab = (Tab)getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // 再对tab里面的东西做初始化
        this.initTabData(currentTab);
    }

    /**
     * 获取任务
     * 
     * @param taskId 任务id
     * @return 任务
     */
    private DynamicObject getTask(Long taskId) {
        DynamicObject task = decomposeTaskService.queryTaskById(taskId);
        // Callers never receive null. A missing task ends the request with a business exception.
        if (task == null) {
            throw new KDBizException(ResManager.loadResFormat("任务不存在。", "DecomposeTaskPlugin_29",
                "epm-eb-formplugin", new Object[0]));
        }
        return task;
    }

    /**
     * 组织维度是否为叶子维度
     * 
     * @param memberMap 维度组合
     * @return 是否为叶子
     */
    private boolean isEntityDimLeaf(Map<String, String> memberMap) {
        String dim = SysDimensionEnum.Entity.getNumber();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Member member = modelCacheHelper.getMember(dim, this.getViewId(dim), memberMap.get(dim));
        // A member not found in the entity view counts as non-leaf, so issue then checks only the
        // entity dimension's status.
        if (member != null) {
            return member.isLeaf();
        }
        return false;
    }

}
