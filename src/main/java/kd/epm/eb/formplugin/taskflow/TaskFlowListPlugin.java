/*
 * Backs the list page of task-flow records ("eb_bgmtaskflow"), scoped to the model picked in the
 * "model" field. That field is seeded from the form's custom "model" parameter. Every list refresh
 * and every list query is filtered to that model's id, which is 0 when the field is empty. Toolbar
 * buttons go through itemClick to add, copy, delete, refresh, enable and disable. Delete first
 * shows a confirm dialog, and the rows are only removed in confirmCallBack. The add/edit page is
 * opened with the close callback "addTaskFlow", so the list reloads when that page closes, and
 * each successful write shows a notification and writes an operation log entry.
 */
package kd.epm.eb.formplugin.taskflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.taskflow.TaskFlowLockHelper;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

public class TaskFlowListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id arrives as a custom form parameter and is converted with IDUtils.toLong.
        // The refresh that follows applies the model filter straight away.
        this.getModel().setValue("model", IDUtils.toLong(getCustomFormParam("model")));
        refreshList();
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addF7SelectListener(this, "model");
        BillList billList = this.getBillListControl();
        billList.addHyperClickListener(this);
        // Two hooks keep the list in step with the model: setFilter adds the model condition to
        // each query the list builds, and a sort goes through refreshList.
        billList.addSetFilterListener(this::setFilter);
        billList.addListRowSortListeners(this::listRowSort);
    }

    /**
     * Any sort triggers a full refresh, so the current row selection is cleared as well.
     */
    private void listRowSort(ListRowSortEvent listRowSortEvent) {
       refreshList();
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("model".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Filters already on the F7 control are kept, with an empty list used when the control
            // has none. The model filters from ModelUtil are then appended, and the combined list
            // becomes the list filter of the picker.
            List<QFilter> qFilterList = ((BasedataEdit)event.getSource()).getQFilters();
            if(qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            List<QFilter> filterList = ModelUtil.getModelFilter(this.getView());
            qFilterList.addAll(filterList);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
            NewF7Utils.dealSelectRows(showParameter,event);
        }
    }


    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the six toolbar keys below do anything; any other item key is ignored.
        switch (itemKey) {
            case "btn_addnew":
                openTaskFlowAddPage(null);
                break;
            case "btn_copy":
                copyTaskFlow();
                break;
            case "btn_del":
                delTaskFlow();
                break;
            case "btn_refresh":
                refreshList();
                break;
            case "btn_enable":
                updateTaskFlowStatus(true);
                break;
            case "btn_unable":
                updateTaskFlowStatus(false);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the full graph of each selected row and renames it via resetTaskFlowNumber, which may
     * drop some graphs. The rest are marked disabled and saved through saveTaskFlowGraph. The
     * success message and log entry depend on the returned count being positive.
     */
    private void copyTaskFlow() {
        ListSelectedRowCollection selectedRows = this.getBillListControl().getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "TaskFlowListPlugin_11",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = selectedRows.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue()))
                .collect(Collectors.toList());
        Map<Long, TaskFlowGraph> taskFlowGraphs = TaskFlowServiceHelper.getTaskFlowGraphs(ids);
        // Renaming runs before the emptiness check. If every graph is dropped for an over-long
        // number, the map is empty and nothing is saved or refreshed.
        resetTaskFlowNumber(taskFlowGraphs);
        if (CollectionUtils.isNotEmpty(taskFlowGraphs)) {
            // Copies are always saved with status false, whatever the status of the source graph.
            taskFlowGraphs.values().forEach(e -> e.setStatus(false));
            int save = TaskFlowServiceHelper.saveTaskFlowGraph(taskFlowGraphs.values());
            refreshList();
            if (save > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "TaskFlowListPlugin_13",
                        "epm-eb-formplugin", new Object[0]));
                writeLog("copy", new MultiLangEnumBridge("复制", "TaskFlowListPlugin_14", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("复制成功。", "TaskFlowListPlugin_13", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Builds each copy's number as number + "copy". If that is taken among the current model's
     * numbers, the smallest free integer suffix from 1 is added: with "TF01copy" and "TF01copy1"
     * present, "TF01" becomes "TF01copy2". Numbers over 75 characters drop the graph from the map
     * and show a tip. Names over 75 characters are cut to their first 74.
     */
    private void resetTaskFlowNumber(Map<Long, TaskFlowGraph> taskFlowGraphs) {
        Set<String> existTaskFlowNumbers = TaskFlowServiceHelper.getExistTaskFlowNumbers(this.getModelId());
        boolean isExist = false;
        Collection<TaskFlowGraph> values = taskFlowGraphs.values();
        Set<Long> removeIds = new HashSet<>(16);
        for (TaskFlowGraph taskFlowGraph : values) {
            String number = taskFlowGraph.getNumber() + "copy";
            if (existTaskFlowNumbers.contains(number)) {
                int i = 1;
                while (existTaskFlowNumbers.contains(number + i)) {
                    i++;
                }
                number = number + i;
            }
            // Ids are collected here and removed after the loop, because removing from the map
            // while iterating its values view would throw ConcurrentModificationException.
            if (number.length() > 75) {
                removeIds.add(taskFlowGraph.getId());
                isExist = true;
                continue;
            }
            String name = taskFlowGraph.getName() + "copy";
            if (name.length() > 75) {
                name = name.substring(0, 74);
            }
            // Recording the new number makes later graphs in the same batch skip it, so two copies
            // of one flow get "copy" and "copy1".
            existTaskFlowNumbers.add(number);
            taskFlowGraph.setNumber(number);
            taskFlowGraph.setName(name);
        }
        if (!removeIds.isEmpty()) {
            removeIds.forEach(taskFlowGraphs::remove);
        }
        if (isExist) {
            this.getView().showTipNotification(ResManager.loadKDString("已跳过编码达到最大长度的任务执行顺序。",
                    "TaskFlowListPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Only selected rows whose status is the opposite of the target are loaded, so rows already in
     * the target state are skipped. If none remain, a tip names the action.
     */
    private void updateTaskFlowStatus(final boolean enable) {
        ListSelectedRowCollection selectedRows = this.getBillListControl().getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "TaskFlowListPlugin_11",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        String enableKDStr = ResManager.loadKDString("启用", "TaskFlowListPlugin_7", "epm-eb-formplugin",
                new Object[0]);
        String unableKDStr = ResManager.loadKDString("禁用", "TaskFlowListPlugin_5", "epm-eb-formplugin",
                new Object[0]);
        List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_bgmtaskflow",
                "status", new QFilter("id", "in", ids).and("status", "=", !enable).toArray());
        if (load == null || load.length <= 0) {
            this.getView()
                    .showTipNotification(ResManager.loadResFormat("没有可%1的任务执行顺序。", "TaskFlowListPlugin_20",
                            "epm-eb-formplugin", new Object[]{enable ? enableKDStr : unableKDStr}));
            return;
        }
        Arrays.stream(load).forEach(e -> e.set("status", enable ? "1" : "0"));
        Object[] save = SaveServiceHelper.save(load);
        if (save.length > 0) {
            refreshList();
            if (enable) {
                // Only enabling starts the flows, and it works from the records the save returned.
                enableTaskFlowGraphs(save);
            }
            String tip = enable ? ResManager.loadKDString("启用成功。", "TaskFlowListPlugin_8", "epm-eb-formplugin",
                    new Object[0]) : ResManager.loadKDString("禁用成功。", "TaskFlowListPlugin_6",
                    "epm-eb-formplugin", new Object[0]);
            this.getView().showSuccessNotification(tip);
            if (enable) {
                writeLog("enable", new MultiLangEnumBridge("启用", "TaskFlowListPlugin_7", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("启用成功。", "TaskFlowListPlugin_8", "epm-eb-formplugin"));
            } else {
                writeLog("disable", new MultiLangEnumBridge("禁用", "TaskFlowListPlugin_5", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("禁用成功。", "TaskFlowListPlugin_6", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Each saved record's id is used to reload its graph, which is then started; ids with no graph
     * are skipped.
     */
    private void enableTaskFlowGraphs(final Object[] save) {
        for (Object obj : save) {
            long taskFlowId = ((DynamicObject)obj).getLong("id");
            TaskFlowGraph taskFlow = TaskFlowServiceHelper.getTaskFlowGraph(taskFlowId);
            if (taskFlow != null) {
                TaskFlowServiceHelper.startTaskFlow(taskFlow);
            }
        }
    }

    private void delTaskFlow() {
        ListSelectedRowCollection selectedRows = this.getBillListControl().getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "TaskFlowListPlugin_11",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Each selected id is passed to TaskFlowLockHelper.checkIsLock with the current model
        // before the confirm dialog is shown.
        for (Object id : ids) {
            TaskFlowLockHelper.checkIsLock(IDUtils.toLong(id), this.getModelId());
        }
        // Deletion is deferred: the callback id "delTaskFlow" sends the answer to confirmCallBack.
        this.getView().showConfirm(ResManager.loadKDString("确认删除所选任务执行顺序？", "TaskFlowListPlugin_15",
                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delTaskFlow", this));
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("addTaskFlow".equals(actionId)) {
            refreshList();
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only a Yes answer deletes; Cancel or closing the dialog does nothing.
        if ("delTaskFlow".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            doDelTaskFlow();
        }
    }

    /**
     * The selection is read again when the user confirms, and those ids are deleted. When at least
     * one row is deleted, a NodeUpdateEvent flagged as a task-flow deletion is executed after the
     * log entry.
     */
    private void doDelTaskFlow() {
        ListSelectedRowCollection selectedRows = this.getBillListControl().getSelectedRows();
        if (CollectionUtils.isNotEmpty(selectedRows)) {
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            int delete = DeleteServiceHelper.delete("eb_bgmtaskflow", new QFilter("id", "in", ids).toArray());
            refreshList();
            if (delete > 0) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "TaskFlowListPlugin_1", "epm-eb-formplugin", new Object[0]));
                writeLog("delete", new MultiLangEnumBridge("删除", "TaskFlowListPlugin_2", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("删除成功。", "TaskFlowListPlugin_1", "epm-eb-formplugin"));
                NodeUpdateEvent nodeUpdateEvent = new NodeUpdateEvent();
                nodeUpdateEvent.setDeleteTaskFlow(true);
                TaskFlowServiceHelper.executeTaskFlowNodeUpdate(nodeUpdateEvent);
            }
        }
    }

    /**
     * Clearing the selection first means no action works on ids from an earlier view. The model
     * filter is then set again before the reload.
     */
    private void refreshList() {
        BillList billList = this.getBillListControl();
        billList.clearSelection();
        billList.setFilter(new QFilter("model", "=", getModelId()));
        billList.refresh();
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        QFilter filter = new QFilter("model", "=", getModelId());
        e.getQFilters().add(filter);
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        // Only a click on the "number" column opens the focused row for editing.
        if (event.getFieldName().equals("number")) {
            openTaskFlowAddPage(this.getBillListControl().getFocusRowPkId());
        }
    }

    /**
     * A null key opens the page in add mode. Otherwise the record must still exist, or a tip is
     * shown and nothing opens. In both cases the page gets the current model id, opens in a new
     * main tab, and reports back through "addTaskFlow".
     */
    private void openTaskFlowAddPage(Object pkValue) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        if (pkValue == null) {
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            baseShowParameter.setCaption(ResManager.loadKDString("任务执行顺序新增", "TaskFlowListPlugin_17",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            if (!QueryServiceHelper.exists("eb_bgmtaskflow", new QFilter("id", "=", pkValue).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务执行顺序不存在，可能已经被删除。",
                        "TaskFlowListPlugin_19", "epm-eb-formplugin", new Object[0]));
                return;
            }
            baseShowParameter.setPkId(pkValue);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setCaption(ResManager.loadKDString("任务执行顺序编辑", "TaskFlowListPlugin_18",
                    "epm-eb-formplugin", new Object[0]));
        }
        baseShowParameter.setFormId("eb_bgmtaskflow");
        baseShowParameter.setCustomParam("model", this.getModelId());
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "addTaskFlow"));
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            modelChanged();
        }
    }

    /**
     * The user's model choice is saved only for a non-zero id, but the list is refreshed in every
     * case.
     */
    public void modelChanged() {
        Long modelId = this.getModelId();
        if (IDUtils.isNotEmptyLong(modelId)) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
        }
        this.refreshList();
    }

    /**
     * Returns the id of the chosen model, or 0 when none is selected, so filters then match model
     * 0.
     */
    @Override
    public Long getModelId() {
        DynamicObject object = (DynamicObject)this.getModel().getValue("model");
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

}
