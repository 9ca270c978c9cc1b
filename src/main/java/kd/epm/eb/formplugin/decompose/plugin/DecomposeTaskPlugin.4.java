package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {

    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

    private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

    /**
     * The logger is registered under DataDecomposeService, so entries from this plugin appear
     * under that class name.
     */
    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    private void doCancel(List<Long> taskIdList) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        DynamicObject[] tasks = this.decomposeTaskService.queryTaskByIds(taskIdList);
        // If any selected task is not in progress, the whole batch is refused and no task is
        // changed. An empty id list passes this check, and the method then goes on to report
        // success.
        boolean present = Arrays.stream(tasks).anyMatch(dynamicObject ->TaskStatus.START.getValue().intValue() != dynamicObject.getInt("status"));
        if(present){
            this.getView().showTipNotification(ResManager.loadKDString("仅处理中的任务允许取消分解。", "DecomposeTaskPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<BgNumberCell> numberCells = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            if(TaskStatus.WAIT.getValue().intValue() == task.getInt("status")){
                continue;
            }

            // Every dimension of the task is reset to waiting with input as the agent, so the task
            // can be decomposed again from the start.
            String decdimensionjson = task.getString("decdimensionjson");
            List<DecDimension> decDimensions = JSONArray.parseArray(decdimensionjson, DecDimension.class);
            for (DecDimension decDimension : decDimensions) {
                decDimension.setStatus(DecomposeStatus.WAIT.getValue());
                decDimension.setAgent(DecomposeAgentEnum.INPUT.getValue());
            }
            task.set("decdimensionjson", JSONArray.toJSONString(decDimensions));
            task.set("status", TaskStatus.WAIT.getValue());
            // This marks the loaded task as an existing row, so the save at 118 updates it rather
            // than inserting it.
            DynamicObjectUtil.init2Update(task);


            String srcdimensionjson = task.getString("srcdimensionjson");
            Map<String, String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
            long taskId = task.getLong("id");

            // Log ids are read before the logs are deleted, because the same query run after the
            // delete would find nothing.
            QFilter qFilter = new QFilter("task", "=", taskId);
            DynamicObjectCollection logs = QueryServiceHelper.query("eb_decompose_log", "id", qFilter.toArray());
            List<Long> logIds = logs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

            DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());
            logIds.add(taskId);
            // Adjust records are matched on their sub-entry's decomposetask, which may hold a log
            // id or the task id itself, so the task id is added to the list.
            DeleteServiceHelper.delete("eb_decomposeadjust", new QFilter("eb_decomposeadjustsub.decomposetask", "in", logIds).toArray());

            // One number cell is built per cancelled task from its source members and its stored
            // value. All cells are then written in one call.
            Long datasetId = DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap);
            BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, task.getBigDecimal("value"));
            numberCells.add(bgNumberCell);
        }

        //添加日志操作方法类型
        this.addOlapAuditLog();
        this.dataDecomposeService.avgToDetail(this.getModelId(), numberCells);

        // Tasks are saved only after avgToDetail returns. The log and adjust deletions above have
        // already run by then.
        SaveServiceHelper.save(tasks);

        this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "DecomposeTaskPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.updateViewStatus();
    }

    private void updateViewStatus() {
        EntryGrid taskEntryGrid = (EntryGrid)this.getControl("task_entryentity");
        EntryGrid targetEntryGrid = (EntryGrid)this.getControl("target_entryentity");
        DynamicObject[] dataEntitys = targetEntryGrid.getEntryData().getDataEntitys();
        int[] taskSelectRows = taskEntryGrid.getSelectRows();
        int[] targetSelectRows = targetEntryGrid.getSelectRows();
        // A selected task row takes priority over a selected target row. Only in the target case
        // are all target rows reset to waiting and the cached period and average maps dropped.
        if (taskSelectRows.length >= 1) {
            this.getTaskByEntity();
        } else if (targetSelectRows.length >= 1) {
            List<Long> idList = new ArrayList(10);
            this.updateTreeNodeStatus(DecomposeStatus.WAIT.getText());

            // The target grid's entity count is used as the number of model rows to reset.
            for (int i = 0; i < dataEntitys.length; ++i) {
                Long id = (Long)this.getModel().getValue("targetid", i);
                idList.add(id);
                this.getModel().setValue("target_status", TaskStatus.WAIT.getText(), i);
            }

            QFilter qFilter = new QFilter("id", "in", idList);
            this.getPageCache().remove("lastPeriodMap");
            this.getPageCache().remove("avgMap");
            this.getPageCache().put("change_flag_cache", "0");
            this.putTaskByEntryEntityKey(qFilter, "target_entryentity");
        }

        this.enableTreeEntryEntityCell(0, true);
    }

    private void validScheme() {
        //校验方案
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        // The scheme is reloaded from the database so that its stored status is checked, not the
        // copy held in the form.
        DynamicObject schemeFromDb = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_decompose_scheme", "id,status,type");
        if (schemeFromDb == null) {
            throw new KDBizException(ResManager.loadResFormat("方案不存在。", "DecomposeTaskPlugin_24", "epm-eb-formplugin", new Object[0]));
        }

        if (!DecomposeSchemeStatus.START.getNumber().equals(schemeFromDb.getString("status"))) {
            throw new KDBizException(ResManager.loadResFormat("仅允许操作分解中的方案。", "DecomposeTaskPlugin_30", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * isSubmit picks between submitting and saving. showTip only controls the success notice for a
     * save.
     */
    private void submitDecLog(boolean isSubmit, boolean showTip) {
        this.validScheme();
        // The change flag is cleared before any check, so it is also cleared when the method
        // returns early.
        this.getPageCache().put("change_flag_cache", "0");
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
        IModelCacheHelper modelCacheContext = this.getModelCacheHelper();
        DecDimension thisDecDimension = this.getDecDimension();
        if (thisDecDimension == null) {
            return;
        }

        // The page cache must hold the current task id as a number, or parsing it throws.
        Long taskId = Long.parseLong(this.getPageCache().get("currentTaskId"));
        DynamicObject task = this.getTask(taskId);
        if (TaskStatus.DONE.getValue().intValue() == task.getInt("status")){
            this.getView().showTipNotification(ResManager.loadKDString("任务状态为已处理，不允许提交或保存。", "DecomposeTaskPlugin_12", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if (TaskStatus.DONE.getValue().equals(thisDecDimension.getStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("已分解数据不允许再次提交或保存。", "DecomposeTaskPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            // These cache snapshots are taken before anything is written, so the catch block can
            // restore them.
            String cur_decDimensionJson_cache = this.getPageCache().get("thisDecdimensionjsonCache");
            String cur_this_decDimension_cache = this.getPageCache().get("thisDecDimensionCache");
            List<DecDimension> decDimensions = JSONArray.parseArray(this.getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tree_entryentity");
            DynamicObjectCollection decomposeLogs = new DynamicObjectCollection();
            List<AdjustDecomposeRecord> decomposeAdjusts = new ArrayList(10);
            Set<Long> idList = new HashSet(16);
            Set<Long> pidList = new HashSet(16);
            HashMap<Long, BigDecimal> pendingtrialMap = new HashMap(16);
            HashMap<Long, BigDecimal> changeMap = new HashMap(16);
            Long parent = 0L;
            String viewJson = this.getViewJson();
            String schemeType = this.getSchemeType();
            Long entityViewId = this.getEntityViewId(scheme.getLong("id"));
            boolean hasIssueFlag = false;

            for (DynamicObject entryRowEntity : entryEntity) {
                long id = entryRowEntity.getLong("id");
                long pid = entryRowEntity.getLong("pid");
                BigDecimal value = this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_value"));
                BigDecimal change = this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change"));
                BigDecimal pendingtrial = this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_pendingtrial"));
                String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
                Map<String, String> srcdimensionMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
                List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext, srcdimensionjson, viewJson, scheme);

                // A row with pid 0 is a root row. Child rows rely on coming after their root,
                // because parent holds the id of the last root row seen.
                if (pid != 0L){
                    idList.add(id);

                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
                    log.set("id", id);
                    log.set("pid", pid);
                    log.set("task", taskId);
                    log.set("value", change);
                    log.set("change", change);
                    log.set("pendingtrial", pendingtrial);
                    log.set("parent", parent);

                    String issueFlag = entryRowEntity.getString("issueflag");
                    // A child row counts as a real entry only when its change is non-zero and its
                    // issueflag is "1".
                    if(BigDecimal.ZERO.compareTo(change) != 0 && StringUtils.equals(issueFlag, "1")){
                        hasIssueFlag = true;
                    }

                    log.set("issueflag", issueFlag);
                    log.set("srcdimensionjson", AdjustServiceHelper.toJsonString(srcdimensionMap));
                    if (isSubmit) {
                        boolean isLeaf = false;
                        // If the source dimensions give no further decomposition dimensions, the
                        // row is a leaf and its log is marked done at once.
                        if (list.size() < 1) {
                            isLeaf = true;
                            log.set("status", DecomposeStatus.DONE.getValue());
                        }

                        if (BigDecimal.ZERO.compareTo(change) != 0 && "1".equals(entryRowEntity.getString("issueflag"))) {
                            decomposeAdjusts.add(this.getAdjustDynamicObject(id, modelCacheContext, entryRowEntity, isLeaf, entityViewId, schemeType));
                        }

                        DecDimensionUtil.setDecDimension(log, thisDecDimension);
                        log.set("submitflag", "1");
                    }else {
                        log.set("submitflag", "0");
                    }

                    decomposeLogs.add(log);
                }else {
                    hasIssueFlag = false;
                    parent = id;
                    pidList.add(parent);
                    pendingtrialMap.put(parent, pendingtrial);
                    changeMap.put(parent, change);

                    // Submitting is blocked only when the metric member aggregates. compareTo
                    // ignores scale, so 1.0 and 1.00 count as equal.
                    if (isSubmit && value.compareTo(change) != 0) {
                        Member metricMember = modelCacheContext.getMember(SysDimensionEnum.Metric.getNumber(), null, srcdimensionMap.get(SysDimensionEnum.Metric.getNumber()));
                        if (metricMember.hasAgg()) {
                            this.getView().showTipNotification(ResManager.loadKDString("分解目标值不等于分解值，不允许提交。", "DecomposeTaskPlugin_6", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }

            if(!hasIssueFlag){
                this.getView().showTipNotification(ResManager.loadKDString("暂无有效的分解值，请在可编辑的单元格中录入分解值。", "DecomposeTaskPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }

            if (decomposeLogs.isEmpty()) {
                return;
            }

            // Child logs are deleted by id and saved again inside one transaction, so a save
            // replaces the rows that have the same ids instead of adding to them.
            try (TXHandle tx = TX.required("submitDecLog")) {
                try {
                    QFilter qFilter = new QFilter("id", "in", idList);
                    DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());
                    SaveServiceHelper.save(decomposeLogs.toArray(new DynamicObject[0]));
                    DynamicObject[] logs = this.decomposeTaskService.queryDecLogsByIds(pidList);

                    for (DynamicObject log : logs) {
                        if (isSubmit) {
                            log.set("status", DecomposeStatus.DONE.getValue());
                        }

                        // Pending-trial and change values are copied onto root logs only when the
                        // current dimension is the first one in the cached list.
                        if (decDimensions != null && decDimensions.size() > 0 && decDimensions.get(0).getDimNumber().equals(thisDecDimension.getDimNumber())) {
                            log.set("pendingtrial", pendingtrialMap.get(Long.valueOf(log.getLong("id"))));
                            log.set("change", changeMap.get(Long.valueOf(log.getLong("id"))));
                        }
                    }

                    SaveServiceHelper.save(logs);
                    this.updateDecomposeTask(task, thisDecDimension, entryEntity, isSubmit);

                    if (isSubmit) {
                        this.updateAdjustSub(pidList, taskId);
                        AdjustServiceHelper.saveAdjustDecomposeRecord(decomposeAdjusts);
                        //添加日志操作方法类型
                        this.addOlapAuditLog();

                        // The view JSON is parsed into a dimension-to-view map, which the OLAP
                        // save uses.
                        Map<String, String> viewMap = (Map) JSON.parseObject(viewJson, HashMap.class);
                        Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
                        this.olapSave(entryEntity, modelCacheContext, dimViewMap);
                        this.activeNextTab();
                        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "DecomposeTaskPlugin_4", "epm-eb-formplugin", new Object[0]));
                    } else if (showTip) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DecomposeTaskPlugin_10", "epm-eb-formplugin", new Object[0]));
                    }
                } catch (Throwable ex) {
                    // Here log is the static class logger; the loop variables named log at 215 and
                    // 282 are out of scope in this catch block.
                    log.error(ex);
                    tx.markRollback();
                    this.getPageCache().put("thisDecdimensionjsonCache", cur_decDimensionJson_cache);
                    this.getPageCache().put("thisDecDimensionCache", cur_this_decDimension_cache);
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }

    /**
     * This does nothing when no scheme is selected. A target scheme is logged as TargetDecompose,
     * and any other type as DecomposeAdjust.
     */
    private void addOlapAuditLog() {

        DynamicObject object = (DynamicObject) this.getModel().getValue("scheme");
        if (object == null) {
            return;
        }

        String type = object.getString("type");
        String schemeNumber = object.getString("number");

        // 设置日志 事件OP
        OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
        // 设置 事件类型
        OlapContext.setSaveDataContext(new SaveDataContext(DecomposeSchemeType.TARGET.getValue().equals(type)
                ? OlapDataAuditEventEnum.TargetDecompose : OlapDataAuditEventEnum.DecomposeAdjust));
    }

    private void updateAdjustSub(Set<Long> pidList, Long taskId) {
        if (pidList.size() > 0) {
            // This adds the task id to the caller's set. When the set is empty, nothing is updated
            // and the task id is not added.
            pidList.add(taskId);
            List<Object[]> params = pidList.stream().map(e -> new Object[]{e}).collect(Collectors.toList());
            // executeBatch runs the statement once per id, since each parameter array holds a
            // single value.
            DB.executeBatch(BgFormConstant.DBROUTE, "update t_eb_decomposeadjustsub set fstatus = 2 where fdecomposetask in (?)", params);
        }

    }

    /**
     * The task is marked as an existing row before saving, so the save updates it.
     */
    private void updateDecomposeTask(DynamicObject task) {
        DynamicObjectUtil.init2Update(task);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
