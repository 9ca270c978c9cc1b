package kd.epm.eb.formplugin.decompose.plugin;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin for the decomposition task page. It drives the scheme tree, the task, target and
 * dimension grids, the unit toggle and the confirm dialogs.
 */
public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {

    //业务组件
    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

    private String viewJson;

    /**
     * Dispatches answers from confirm dialogs by callback id. Most branches act only on Yes, and
     * several restore the previous selection or value on No.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        String callBackId = messageBoxClosedEvent.getCallBackId();
        EntryGrid entryGrid;
        int index=0;
        try {
            switch (callBackId){
                //完成分解
                case "confirm_complete":
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        TreeView tree = this.getView().getControl("lefttree");
                        String focusNodeId = tree.getTreeState().getFocusNodeId();
                        // The scheme is taken from the focused tree node. Its status is set to
                        // finished before its tasks are marked done.
                        long schemeId = getSchemeIdFromNodeId(focusNodeId);

                        // 0.更新方案状态
                        decomposeTaskService.updateSchemeStatus(schemeId,DecomposeSchemeStatus.FINISHED);

                        // 1.修改所有任务为已完成状态
                        finishDecomposeTask(schemeId);
                    }
                    break;
                //目标选择
                case "confirm_select":
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        entryGrid = this.getView().getControl("target_entryentity");
                        String dimensionIndex = this.getPageCache().get("dimensionIndex");
                        // dimensionIndex must be cached before this confirm is shown, or parseInt
                        // fails.
                        index = Integer.parseInt(dimensionIndex);
                        String newDimension = this.getPageCache().get("newDimension");
                        // The chosen dimension is written and saved first, then the status cell of
                        // the same row is clicked to reload that row.
                        entryGrid.getModel().setValue("target_decdimension",newDimension,index);
                        saveTargetDecDimension();
                        entryGrid.clickCell("target_status",index);
                    }
                break;
                case "confirm_refresh":
                    if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                        // Yes discards the pending edits, so the change flag is reset before the
                        // data is reloaded.
                        this.getPageCache().put("change_flag_cache","0");
                        refreshTabData();
                    }
                    break;
                case "confirm_model_change":
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        getPageCache().put("change_flag_cache","0");
                        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                        UserSelectUtils.saveUserSelectModelId(this.getView(), model.getLong("id"));
                        setDefaultBusinessModel(null);
                    } else {
                        // On No, the model field is set back to the cached previous id, which must
                        // be present.
                        getPageCache().put("needChange","false");
                        getModel().setValue("model",Long.parseLong(getPageCache().get("model")));
                    }
                    break;
                //页签跳转
                case "confirm_tab_select":
                    Tab tab = this.getView().getControl("tabap");
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        getPageCache().put("change_flag_cache","0");
                        String selectTab = getPageCache().get("selectTab");
                        tab.selectTab(selectTab);
                    }else {
                        // On No, the tab that was current is activated again, so the view stays
                        // where the edits are.
                        String currentTab = getPageCache().get("currentTab");
                        tab.activeTab(currentTab);
                    }
                    break;
                //业务模型变化
                case "confirm_bizmodel_change":
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        getPageCache().put("change_flag_cache","0");
                        String bizModelIdStr = getPageCache().get("bizModelId");
                        businessModelChanged(Long.parseLong(bizModelIdStr));
                    }
                    break;
                case "confirm_tree_click":
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        TreeView tv = this.getView().getControl("lefttree");
                        String focusNodeId = tv.getTreeState().getFocusNodeId();
                        treeClick(focusNodeId);
                        getPageCache().put("change_flag_cache","0");
                    }
                    break;
                case "confirm_agent_change":
                    // The new agent is read before either branch. On Yes it becomes the cached,
                    // accepted agent.
                    String value = (String) this.getModel().getValue("decompose_agent");
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        agentChange(0);
                        getPageCache().put("decompose_agent", value);
                    }else {
                        // On No the previously accepted agent is written back. For LAST_PERIOD or
                        // AVG, needConfirm is set to false before that write. In both branches
                        // needConfirm is removed once the answer is handled.
                        String agent = getPageCache().get("decompose_agent");
                        if(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent) || DecomposeAgentEnum.AVG.getValue().equals(agent))
                            getPageCache().put("needConfirm", "false");
                        this.getModel().setValue("decompose_agent",agent);
                    }

                    getPageCache().remove("needConfirm");
                    break;
                case "confirm_cell_click":
                    entryGrid = this.getView().getControl("target_entryentity");
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        int focusRow = entryGrid.getEntryState().getFocusRow();
                        getPageCache().put("change_flag_cache","0");
                        doCellClick("target_entryentity",focusRow);
                    }else {
                        // currentIndex holds the row that was selected before the click, and it is
                        // re-selected on No.
                        int currentIndex = Integer.parseInt(getPageCache().get("currentIndex"));
                        entryGrid.selectRows(currentIndex);
                    }
                    break;
                case "confirm_issue_click":
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        issue();
                    }
                    break;
                case "confirm_cancel_decompose":
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        // The ids are rebuilt from the current selection at answer time, so an
                        // empty result shows the tip and cancels nothing.
                        List<Long> idList = new ArrayList<>(10);
                        if(getCancelIdList(idList)){
                            doCancel(idList);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Every branch, including parse failures on missing cache entries, ends up here. Only
            // the message is kept, not the original exception type.
            throw new KDBizException(ex.getMessage());
        }

    }


    private void putViewJsonIntoCache(String viewJson) {
        this.getView().getPageCache().put("viewjson", viewJson);
    }

    /**
     * The cache is read only while the field is still null. After that the field value is returned
     * for the rest of this instance.
     */
    private String getViewJson() {
        if (this.viewJson == null) {
            this.viewJson = this.getView().getPageCache().get("viewjson");
        }
        return this.viewJson;
    }

    private void agentChange(int rootIndex){
        String agent = (String) this.getModel().getValue("decompose_agent");
        if(validAgent(agent)) {
            setLastPeriodVisible();

            // Tree entry cells are not re-enabled for the AVG and LAST_PERIOD agents.
            if(!DecomposeAgentEnum.AVG.getValue().equals(agent) && !DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent))
                enableTreeEntryEntityCell(rootIndex, true);
            getPageCache().put("agentChange",agent);
            Tab tab = this.getView().getControl("tabap");
            String currentTab = tab.getCurrentTab();
            // The change flag is cleared before the tab is rebuilt, and agentChange is cached only
            // while initTabData runs.
            getPageCache().remove("change_flag_cache");
            initTabData(currentTab);
            getPageCache().remove("agentChange");
        }
    }


    /**
     * Every task of the scheme is set to DONE and marked for update before one batch save. The
     * page is then refreshed.
     */
    private void finishDecomposeTask(Long schemeId) {
        DynamicObject[] dynamicObjects = decomposeTaskService.queryTaskBySchemeId(schemeId);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", TaskStatus.DONE.getValue());
            DynamicObjectUtil.init2Update(dynamicObject);
        }

        SaveServiceHelper.save(dynamicObjects);

        btnRefresh();

        this.getView().showSuccessNotification(ResManager.loadKDString("分解已完成。", "DecomposeTaskPlugin_17", "epm-eb-formplugin", new Object[0]));
    }



    private void activeNextTab(){
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Tab keys must be "dimenpage" followed by a number, or parseInt throws. The last allowed
        // page equals the number of cached dimensions. With 3 dimensions, dimenpage2 moves to
        // dimenpage3, and dimenpage3 stays put.
        int next = Integer.parseInt(currentTab.replace("dimenpage",""))+1;

        List<DecDimension> decDimensions = JSONArray.parseArray(getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
        if(next<=decDimensions.size()) {
            String nextTab = "dimenpage"+next;
            tab.activeTab(nextTab);
            tab.selectTab(nextTab);
        }
    }

    /**
     * btnRefresh logic( The page could be the scheme task page or Target page)
     * if in Scheme Task Page, refresh whole scheme page's left tree and refresh Task panel;
     * if in Target Page, refresh the right side panel.
     *
     */
    private void btnRefresh() {

        String panel = this.getPageCache().get("panel");

        if("scheme_taskpanel".equals(panel) || "entity_taskpanel".equals(panel)){

            buildLeftTreeData(getModelId(),getBizModelId(), false);

            TreeView tv = this.getView().getControl("lefttree");

            String focusNodeId = tv.getTreeState().getFocusNodeId();
            if(StringUtils.isNotEmpty(focusNodeId)){
                treeClick(focusNodeId);
            }
        }else if("decompose_targetpanel".equals(panel)){
            // With unsaved changes this only asks and returns. A Yes is handled in the
            // confirm_refresh callback, which reloads the tab data but not the target values
            // below.
            if(showChangeFlagConfirm("confirm_refresh")){
                return;
            }
            refreshTabData();

            DynamicObjectCollection taskEntryEntity = this.getModel().getEntryEntity("target_entryentity");
            // Each target row is matched to the queried task by id. A row whose task is not
            // returned keeps its current value.
            List<Long> taskIds = taskEntryEntity.stream().map(e -> e.getLong("targetid")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", taskIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_decompose_task", "id,value", qFilter.toArray());
            for (DynamicObject dynamicObject : taskEntryEntity) {
                for (DynamicObject object : dynamicObjects) {
                    if(IDUtils.equals(Long.valueOf(dynamicObject.getLong("targetid")), Long.valueOf(object.getLong("id")))){
                        dynamicObject.set("target_value", getNewAmount(object.getBigDecimal("value")));
                        break;
                    }
                }
            }
            this.getView().updateView("target_entryentity");
        }
    }




    private void setUnitTitle(String key) {
        String unit = getUnit();
        if (unit == null) {
            setUnit("0");
            unit = "0";
        }

        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> hashMap = new HashMap<>(1);

        // The guard skips a click on the unit that is already active, so amounts are never scaled
        // twice. The unit defaults to "0" when none is cached.
        if("btn_unit".equals(key) && !StringUtils.equals("0", unit)){
            setUnit("0");
            refreshAmount();
            hashMap.put("zh_CN", "--");
        }else if("btn_unit4".equals(key) && !StringUtils.equals("4", unit)){
            setUnit("4");
            refreshAmount();
            hashMap.put("zh_CN", ResManager.loadKDString("万", "DecomposeTaskPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        map.put("text", hashMap);
        this.getView().updateControlMetadata("unit", map);
    }

    private void refreshAmount() {
        // All three grids are rescaled in place, and status colours are reapplied after each view
        // update.
        DynamicObjectCollection taskEntryEntity = this.getModel().getEntryEntity("task_entryentity");
        for (DynamicObject dynamicObject : taskEntryEntity) {
            BigDecimal taskValue = (BigDecimal) dynamicObject.get("task_value");
            dynamicObject.set("task_value", getRefreshAmount(taskValue));
        }
        this.getView().updateView("task_entryentity");
        setEntryGridColor("task_entryentity", "task_status");

        DynamicObjectCollection targetEntryEntity = this.getModel().getEntryEntity("target_entryentity");
        for (DynamicObject dynamicObject : targetEntryEntity) {
            BigDecimal targetValue = (BigDecimal) dynamicObject.get("target_value");
            dynamicObject.set("target_value", getRefreshAmount(targetValue));
        }
        this.getView().updateView("target_entryentity");
        setEntryGridColor("target_entryentity", "target_status");

        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("tree_entryentity");
        for (DynamicObject dynamicObject : treeEntryEntity) {
            BigDecimal tabValue = (BigDecimal) dynamicObject.get("tab_value");
            BigDecimal tabPendingtrial = (BigDecimal) dynamicObject.get("tab_pendingtrial");
            BigDecimal tabChange = (BigDecimal) dynamicObject.get("tab_change");
            BigDecimal tabResult = (BigDecimal) dynamicObject.get("tab_result");
            BigDecimal lastPeriod = (BigDecimal) dynamicObject.get("last_period");
            dynamicObject.set("tab_value", getRefreshAmount(tabValue));
            dynamicObject.set("tab_pendingtrial", getRefreshAmount(tabPendingtrial));
            dynamicObject.set("tab_change", getRefreshAmount(tabChange));
            dynamicObject.set("tab_result", getRefreshAmount(tabResult));
            dynamicObject.set("last_period", getRefreshAmount(lastPeriod));
        }
        this.getView().updateView("tree_entryentity");
        enableTreeEntryEntityCell(0, true);
    }

    /**
     * Converts toward the unit setUnitTitle has just stored, so it must run after setUnit.
     * Switching to "4" divides by 10000 at scale 15 with HALF_UP, and switching to "0" multiplies
     * by 10000. For example, 25000 becomes 2.500000000000000, which becomes 25000.000000000000000
     * again. Any other unit gives zero, and a null amount throws.
     */
    private Object getRefreshAmount(BigDecimal value){
        String unit = getUnit();
        if (StringUtils.equals("0", unit)){
            return value.multiply(new BigDecimal(10000));
        }else if(StringUtils.equals("4",unit)){
            return value.divide(new BigDecimal(10000), 15, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * The ids of selected task rows are added to taskIdList. The method returns false with a tip
     * when nothing is selected. It throws as soon as a selected row has no dimension left to
     * decompose, and by then earlier ids may already be in the list.
     */
    private Boolean getSelecttaskIdList(List<Long> taskIdList) {
        EntryGrid taskEntryGrid = (EntryGrid) this.getView().getControl("task_entryentity");

        int[] selectRows = taskEntryGrid.getSelectRows();
        if(selectRows.length<1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        for (int fromRowId : selectRows) {
            String decdimension = (String) taskEntryGrid.getModel().getValue("task_decdimension", fromRowId);
            //任务未分解维度不能开始分解；
            if(StringUtils.isEmpty(decdimension))
                throw new KDBizException(ResManager.loadKDString("无待分解的维度。", "DecomposeTaskPlugin_51", "epm-eb-formplugin", new Object[0]));

            Long taskId = (Long) taskEntryGrid.getModel().getValue("taskid", fromRowId);
            taskIdList.add(taskId);
        }
        return true;
    }

    //fill ids of the selected in-progress tasks into idList for cancel decompose
    private Boolean getCancelIdList(List<Long> idList) {
        EntryGrid taskEntryGrid = (EntryGrid) this.getView().getControl("task_entryentity");
        EntryGrid targetEntryGrid = (EntryGrid) this.getView().getControl("target_entryentity");

        int[] taskSelectRows = taskEntryGrid.getSelectRows();
        int[] targetSelectRows = targetEntryGrid.getSelectRows();
        if (taskSelectRows.length < 1 && targetSelectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // Task rows are used only when no target row is selected, and target rows only when no
        // task row is selected. If both grids have a selection, the list stays empty and the tip
        // below is shown.
        if (taskSelectRows.length >= 1 && targetSelectRows.length < 1) {
            for (int taskSelectRow : taskSelectRows) {
                String status = (String) taskEntryGrid.getModel().getValue("task_status", taskSelectRow);
                // Rows are matched on the status display text, not on the stored value. Non-START
                // rows are skipped without a message unless none remain.
                if(TaskStatus.START.getText().equals(status)) {
                    Long taskId = (Long) taskEntryGrid.getModel().getValue("taskid", taskSelectRow);
                    idList.add(taskId);
                }
            }
        } else if (taskSelectRows.length < 1) {
            for (int targetSelect : targetSelectRows) {
                String status = (String) taskEntryGrid.getModel().getValue("target_status", targetSelect);
                if(TaskStatus.START.getText().equals(status)) {
                    Long taskId = (Long) targetEntryGrid.getModel().getValue("targetid", targetSelect);
                    idList.add(taskId);
                }
            }
        }

        if(CollectionUtils.isEmpty(idList)){
            this.getView().showTipNotification(ResManager.loadKDString("仅处理中的任务允许取消分解。", "DecomposeTaskPlugin_8", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void start() {
        List<Long> taskIdList = new LinkedList<>();
        if(getSelecttaskIdList(taskIdList)) {
            showDecomposeTarget();
            // delete target_entryentity rows first
            this.getModel().deleteEntryData("target_entryentity");

            QFilter qFilter = new QFilter("id", "in", taskIdList);
            putTaskByEntryEntityKey(qFilter,"target_entryentity");
        }
    }

    private void cancel() {
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        if(scheme==null)
            throw new KDBizException(ResManager.loadKDString("分解方案不存在。", "DecomposeTaskPlugin_53", "epm-eb-formplugin", new Object[0]));

        // Only a scheme in START status can be cancelled. The cancel itself runs in the
        // confirm_cancel_decompose callback after the user confirms.
        if(!DecomposeSchemeStatus.START.getNumber().equals(scheme.getString("status"))){
            this.getView().showTipNotification(ResManager.loadKDString("仅分解中的方案允许取消分解。", "DecomposeTaskPlugin_34", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Long> taskIdList = new LinkedList<>();
        if(this.getCancelIdList(taskIdList)) {
            this.getView().showConfirm(ResManager.loadKDString("此操作会将待分解值重新平均分解至明细成员，请确认是否取消分解？", "DecomposeTaskPlugin_35", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_cancel_decompose", this));
        }
    }

}
