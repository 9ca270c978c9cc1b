/*
 * Edits the sub-tasks of one budget task package: a list box of sub-task tabs, a template catalog
 * tree on the left, and the current sub-task's linked templates in an entry grid on the right.
 * Working state is kept serialized in the form and page caches rather than in fields: the ordered
 * tab map, a per-sub-task map of linked templates, one cached task object per sub-task, search
 * cursors and save warnings. Switching tabs validates the shown sub-task, saves it if it was
 * edited, then loads the next one from cache. saveTaskPageInfo writes the package, variable rows,
 * the sub-task, tab order and template links in one transaction.
 */
package kd.epm.eb.formplugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.task.entity.RelTemplateDto;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.MonitorOperationEnum;
import kd.epm.eb.common.enums.task.PreTaskMonitorLogic;
import kd.epm.eb.common.enums.task.PreTaskStatusEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.task.BgTaskServiceHelper;
import kd.epm.eb.common.utils.task.TaskDispatchService;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Besides the base form's events, listens to the sub-task list box and to check events on the
 * template tree. Every handler below reads and writes its state through the base class cache
 * helpers rather than through instance fields.
 */
public class BgSubTaskEditPlugin extends BgTaskPackageEditPlugin implements ListboxClickListener, TreeNodeCheckListener {

    public static final String TEMPLATE_ENTRY = "template_entry";
    public static final String TEMPLATETREE = "treeviewap";

    public static final String BTN_ADDSUBTASK = "addsubtask";
    public static final String BTN_UPSUBTASK = "upsubtask";
    public static final String BTN_DOWNSUBTASK = "downsubtask";
    public static final String BTN_DELSUBTASK = "delsubtask";

    public static final String BTN_TOP = "btntop";
    public static final String BTN_BOTTOM = "btnbottom";
    public static final String BTN_UP = "btnup";
    public static final String BTN_DOWN = "btndown";
    public static final String LIST_BOX = "listbox";

    public static final String LABEL_SELECT_TEMPLATE = "seltemplatelabel";

    public static final String BEGINTIME = "begintime";
    public static final String TIME = "time";
    public static final String DEADLINE = "deadline";

    /**
     * Upper bound of the planned time accepted by checkUseTime. A value outside 0..1000 is
     * rejected and the field is reset to 0.
     */
    private static final int MAX_USETIME = 1000;

    private static final int MIN_USETIME = 0;

    /**
     * Depth limit passed to TreeNode.getTreeNode while catalogs that hold no template are pruned.
     */
    private static final int MAX_LEVEL = 20;

    /**
     * Button keys that add and remove rows in the variable entry grid (ENTRY_VAR).
     */
    private final static String ADD_VAR = "btn_add";

    private final static String DEL_VAR = "btn_del";

    public final static String BD_DIMENSION = "dimension";

    public final static String BD_VARIABLE = "variablenumber";

    private final static String ENTRY_VAR = "variable_entry";

    /**
     * Row fields that are cleared together with the variable number whenever a row's dimension
     * changes, so a row never keeps a variable that belongs to another dimension.
     */
    public final static String VARIABLE_JSON = "variablejson";
    public static final String VARIABLE_VALUE = "variable";

    /**
     * Search box and previous/next buttons that find sub-tasks by tab name. The other search box
     * (searchap) and the searchbefore/searchnext buttons work on the template tree instead.
     */
    public static final String TASK_SEARCHCONTROL = "searchap1";
    public static final String TASK_SEARCH_BEFORE = "searchbefore1";
    public static final String TASK_SEARCH_NEXT = "searchnext1";

    /**
     * Wires every control this form reacts to. Button clicks go to click, and the four F7 fields
     * get filters in beforeF7Select; relytasks also gets afterF7Select for the enabled-status
     * check. The list box switches sub-tasks, the two search boxes search tab names and the
     * template tree, and tree checks refresh the selection counter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("moveto", "movetoall", "moveback", "movebackall",
                "searchbefore", "searchnext", "tasktemplatetext",
                "addsubtask", "upsubtask", "downsubtask", "delsubtask",
                "btntop", "btnbottom", TASK_SEARCH_BEFORE, TASK_SEARCH_NEXT);
        this.addClickListeners(ADD_VAR, DEL_VAR);

        BasedataEdit dimension = (BasedataEdit) this.getControl(BD_DIMENSION);
        dimension.addBeforeF7SelectListener(this);

        BasedataEdit var = (BasedataEdit) this.getControl(BD_VARIABLE);
        var.addBeforeF7SelectListener(this);

        MulBasedataEdit relyTask = (MulBasedataEdit) this.getControl("relytasks");
        relyTask.addBeforeF7SelectListener(this);
        relyTask.addAfterF7SelectListener(this);

        BasedataEdit approvalType = (BasedataEdit) this.getControl("approvaltype");
        approvalType.addBeforeF7SelectListener(this);

        Listbox listbox = (Listbox) this.getControl(LIST_BOX);
        listbox.addListboxClickListener(this);

        Search taskSearch = (Search) this.getView().getControl(TASK_SEARCHCONTROL);
        taskSearch.addEnterListener(this::subTaskSearch);

        Search search = (Search) this.getView().getControl("searchap");
        search.addEnterListener(this::treeNodeSearch);

        TreeView treeView = (TreeView) this.getControl(TEMPLATETREE);
        treeView.addTreeNodeCheckListener(this);
    }

    /**
     * Searches tab names by plain, case-sensitive substring and jumps to the first hit. It refuses
     * while edits are unsaved, because a jump switches tabs. The hit list and cursor 0 are cached
     * for taskSearchClick; an empty search also caches an empty list, so later previous/next
     * clicks report no match. Example: with tabs {11 Sales plan, 12 Cost plan, 13 Sales review},
     * the text Sales gives hits [11, 13]; 11 is opened, and a later next click opens 13.
     */
    private void subTaskSearch(SearchEnterEvent event) {
        if (getDataChanged()) {
            getView().showTipNotification(ResManager.loadKDString("请先保存当前任务。", "BgTaskPackageEditPlugin_3", "epm-eb-formplugin"));
        } else {
            String text = event.getText();
            List<Long> matchSubTaskIds = new ArrayList<>(10);
            if(StringUtils.isEmpty(text)){
                getView().showTipNotification(ResManager.loadKDString("请输入子任务名称，按回车键确认。", "BgSubTaskEditPlugin_38", "epm-eb-formplugin"));
            }else{
                for (Map.Entry<Long, String> entry : getSubTaskTabs().entrySet()) {
                    String taskName = entry.getValue();
                    if(taskName.contains(text)){
                        matchSubTaskIds.add(entry.getKey());
                    }
                }
                if (matchSubTaskIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin"));
                } else {
                    listBoxClick(matchSubTaskIds.get(0));
                }
            }
            getOrCacheMatchSubTaskIds(matchSubTaskIds);
            getOrCacheMatchSubTaskSeq(0);
        }
    }

    /**
     * Two-way accessor. A non-null argument is written to the page cache and an empty list is
     * returned. Null reads the cached list back, or returns an empty list if none was stored. Only
     * the result of the read form is used by callers.
     */
    private List<Long> getOrCacheMatchSubTaskIds(List<Long> matchSubTaskIds) {
        List<Long> taskIds = new ArrayList<>(10);
        if (matchSubTaskIds != null) {
            getPageCache().put("matchSubTaskIds", SerializationUtils.serializeToBase64(matchSubTaskIds));
        } else {
            String cache = getPageCache().get("matchSubTaskIds");
            if (cache != null) {
                taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(cache);
            }
        }
        return taskIds;
    }
    /**
     * Same pattern for the match cursor. A value of 0 or more is stored and -1 is returned. A
     * negative argument reads the cursor back, and -1 also means no cursor has been stored yet.
     */
    private Integer getOrCacheMatchSubTaskSeq(Integer seq) {
        if (seq >= 0) {
            getPageCache().put("matchSubTaskSeq", seq + "");
        } else {
            String cache = getPageCache().get("matchSubTaskSeq");
            if (cache != null) {
                return Integer.valueOf(cache);
            }
        }
        return -1;
    }

    /**
     * Empty text only shows a hint. Otherwise node colours are first refreshed from the current
     * sub-task's links. TreeSearchUtil then searches the tree with the trimmed, lower-cased text
     * and keeps its own state in the page cache for the previous/next buttons.
     */
    private void treeNodeSearch(SearchEnterEvent event) {
        if (event.getText() == null || "".equals(event.getText())) {
            getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，按回车键确认。", "BgSubTaskEditPlugin_0", "epm-eb-formplugin"));
        } else {
            markSelectedTemplateNode();
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE));
        }
    }

    /**
     * 切换子任务Tab清单
     */

    public void listboxClick(ListboxEvent listboxEvent) {
        // A null item id carries no target tab and is ignored.
        String tabKey = listboxEvent.getItemId();
        if (tabKey == null) {
            return;
        }

        Long curSubTaskId = getCurSubTaskId();

        // A true result means the shown sub-task failed validation. Re-activating its own tab
        // keeps the list box on the sub-task that is still in the form. That second pass skips
        // validation because the tab is the same, and loadCurSubTask returns early on unsaved
        // edits, so nothing typed is lost.
        if (checkBeforeSubTaskSwitch(tabKey, this.getDataChanged(), "btn_save")) {
            listBoxClick(curSubTaskId);
            return;
        }

        // Saves only when leaving for another tab with unsaved edits while the current id is still
        // a tab. After a delete, the removed id is gone from the tab map, so its form data is not
        // saved.
        if (IDUtils.isNotEmptyLong(curSubTaskId)
                && !tabKey.equals(curSubTaskId.toString())
                && this.getDataChanged()
                && getSubTaskTabs().containsKey(curSubTaskId)) {
            this.saveTaskPageInfo();

        }

        // Loads the target from its cached task object, or from the service when it was never
        // cached.
        loadCurSubTask(tabKey);
    }

    /**
     * Yes on the delete confirm deletes the sub-task id that delSubTask stored, because the
     * confirm reply arrives in a later request. Cancel on the predecessor warning drops
     * predecessors that are not enabled. Cancel on the status warning restores the previous
     * status.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue() && "del_task".equals(callBackId)) {
            String closeSubTaskId = getCache("closeSubTaskId");
            deleteSubTask(closeSubTaskId);
        }
        if (MessageBoxResult.Cancel.getValue() == event.getResult().getValue()){
            if ("setPreTaskConfirm".equals(callBackId)) {
                setPreTaskConfirm();
            }else if ("taskStatusChangeConfirm".equals(callBackId)) {
                taskStatusChangeConfirm();
            }
        }
    }

    /**
     * Puts back the status that taskStatusChanged stored. The write happens in the model's init
     * mode (beginInit/endInit), so the isclosed handler does not run and ask again. updateView
     * then refreshes the field.
     */
    private void taskStatusChangeConfirm() {
        SubTaskStatusEnum taskStatus = SubTaskStatusEnum.getEnumByValue((String) getCache("taskStatus", String.class));
        getModel().beginInit();
        getModel().setValue("isclosed", taskStatus.getValue());
        getModel().endInit();
        getView().updateView("isclosed");
    }

    /**
     * Keeps only predecessors whose stored status is ENABLE. Ids come from each multi-select row's
     * fbasedataid. If none is enabled the field ends up empty; if the query finds no rows, the
     * field is left as it was.
     */
    private void setPreTaskConfirm() {
        DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue("relytasks");
        if (CollectionUtils.isEmpty(value)) {
            return;
        }
        Set<Long> subTaskIds = value.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,isclosed", new QFilter("id", "in", subTaskIds).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            List<Long> enableTaskIds = new ArrayList<>(10);
            for (DynamicObject object : query) {
                SubTaskStatusEnum subTaskStatus = SubTaskStatusEnum.getEnumByValue(object.getString("isclosed"));
                if (subTaskStatus == SubTaskStatusEnum.ENABLE) {
                    enableTaskIds.add(object.getLong("id"));
                }
            }
            getModel().beginInit();
            getModel().setValue("relytasks", enableTaskIds.toArray(new Object[] {}));
            getModel().endInit();
            getView().updateView("relytasks");
        }
    }

    /**
     * Deletes the persisted row first; a true result means that delete failed, and nothing else
     * changes. It then drops the tab and shows the first remaining one, which exists because
     * verifyBeforeDeleteSubTask refuses when only one tab is left. Since the id is no longer in
     * the tab map, the switch neither validates nor saves the deleted sub-task. Its cached
     * template links are emptied afterwards.
     */
    private void deleteSubTask(String subTaskId) {
        Long id = IDUtils.toLong(subTaskId);
        Map<Long, String> subTaskTabs = getSubTaskTabs();
        if (checkBeforeDelSubTasks(id)) {
            return;
        }
        subTaskTabs.remove(id);
        Long next = subTaskTabs.keySet().iterator().next();
        createSubTaskListBox(subTaskTabs, next);
        setCacheRelTemplateDtos(id, new HashMap<>(16));
        updateVarTips(null);
    }

    /**
     * Returns true to block deletion. Apart from the one-tab rule, only sub-tasks already stored
     * in eb_task are checked. A stored sub-task that is referenced by another task, or already
     * dispatched, cannot be removed; an unsaved one can always go.
     */
    private boolean verifyBeforeDeleteSubTask(String subTaskId) {
        Long[] ids = {IDUtils.toLong(subTaskId)};
        // 若只有一个子任务，禁止删除
        if (getSubTaskTabs().size() == 1) {
            getView().showTipNotification(ResManager.loadKDString("至少保留一个子任务，不能删除。", "BgSubTaskEditPlugin_27", "epm-eb-formplugin"));
            return true;
        }

        if (QueryServiceHelper.exists("eb_task",
                new QFilter[]{new QFilter("id", "in", ids)})) {

            // 当前选择的子任务存在被引用的情况，提示不可以删除
            if (BgTaskServiceHelper.checkRefTask(ids)) {
                getView().showTipNotification(ResManager.loadKDString("当前选择的任务已被其他任务引用，不允许删除。", "BgSubTaskEditPlugin_2", "epm-eb-formplugin"));
                return true;
            }
            // 当前选择的任务下达后不允许删除
            if (BgTaskServiceHelper.checkTaskDisPatch(ids)) {
                getView().showTipNotification(ResManager.loadKDString("当前选择的任务已下达，不允许删除。", "BgSubTaskEditPlugin_3", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Despite the name, this deletes. An existing eb_task row is removed through
     * BgTaskServiceHelper, and the outcome is logged and shown. It returns true only when that
     * delete failed. An unsaved sub-task has no row and returns false, so only its in-page state
     * is dropped.
     */
    private Boolean checkBeforeDelSubTasks(Long subTaskId) {
        // 子任务是已经存在的直接删除子任务
        if (QueryServiceHelper.exists("eb_task", new QFilter("id", "=", subTaskId).toArray())) {
            Long[] ids = {subTaskId};
            boolean re = BgTaskServiceHelper.delete(ids);
            if (re) {
                this.writeLog("delete", new MultiLangEnumBridge("删除", "BgSubTaskEditPlugin_4", "epm-eb-formplugin"), new MultiLangEnumBridge("删除成功", "BgSubTaskEditPlugin_5", "epm-eb-formplugin"));
                getView().showSuccessNotification(ResManager.loadKDString("删除成功", "BgSubTaskEditPlugin_5", "epm-eb-formplugin"));
                return false;
            } else {
                this.writeLog("delete", new MultiLangEnumBridge("删除", "BgSubTaskEditPlugin_4", "epm-eb-formplugin"), new MultiLangEnumBridge("删除失败", "BgSubTaskEditPlugin_6", "epm-eb-formplugin"), false);
                getView().showTipNotification(ResManager.loadKDString("删除失败", "BgSubTaskEditPlugin_6", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the eb_task object to save for the current sub-task, starting from its cached or
     * loaded object. When no row exists yet, a fresh object gets header fields and a taskseq one
     * past the package's highest (4 gives 5); saveSubTaskOrderInfo renumbers by tab order later in
     * the same save. Editable fields are then copied from the form, which is the source for them.
     */
    private DynamicObject curSubTaskObject(Long curSubTaskId, DynamicObject dataEntity) {
        if (IDUtils.isEmptyLong(curSubTaskId)) {
            throw new KDBizException(ResManager.loadKDString("当前子任务ID不能为空。", "BgSubTaskEditPlugin_7", "epm-eb-formplugin"));
        }

        Long modelId = getModelId();
        Long curTaskPackageId = getCurTaskPackageId();

        DynamicObject curTaskInfo = getCurTaskInfo(curSubTaskId);
        boolean existCurSubTask = taskDeployService.existCurSubTask(curSubTaskId);

        Integer subMaxSeq = taskDeployService.getSubMaxSeq(modelId, curTaskPackageId);

        if (!existCurSubTask) {
            curTaskInfo = BusinessDataServiceHelper.newDynamicObject("eb_task");
            curTaskInfo.set("id", curSubTaskId);
            curTaskInfo.set("tasklist", getCurTaskPackageId());
            curTaskInfo.set("creater", UserUtils.getUserId());
            curTaskInfo.set("createdate", TimeServiceHelper.now());
            curTaskInfo.set("org", RequestContext.getOrCreate().getOrgId());
            curTaskInfo.set("model", getModelId());
            // Placeholder number built from the current time in milliseconds;
            // checkSubTaskMustInput fills an empty number the same way.
            curTaskInfo.set("number", "BgTask-" + System.currentTimeMillis());
            curTaskInfo.set("taskseq", subMaxSeq + 1);
        }

        curTaskInfo.set("name", dataEntity.get("childname"));
        curTaskInfo.set("begintime", dataEntity.getDate("begintime"));
        curTaskInfo.set("time", dataEntity.getInt("time"));
        curTaskInfo.set("deadline", dataEntity.getDate("deadline"));
        curTaskInfo.set("approvaltype", dataEntity.getDynamicObject("approvaltype"));
        curTaskInfo.set("isclosed", dataEntity.getString("isclosed"));
        curTaskInfo.set("relytasks", dataEntity.getDynamicObjectCollection("relytasks"));

        curTaskInfo.set("monitorop", dataEntity.getString("monitorop"));
        curTaskInfo.set("pretaskstatus", dataEntity.getString("pretaskstatus"));
        curTaskInfo.set("pretasklogic", dataEntity.getString("pretasklogic"));

        curTaskInfo.set("tasktemplate", dataEntity.getDynamicObject("tasktemplate"));
        curTaskInfo.set("description", dataEntity.getString("childdescription"));
        curTaskInfo.set("modifier", UserUtils.getUserId());
        curTaskInfo.set("modifydate", TimeServiceHelper.now());
        return curTaskInfo;
    }

    /**
     * 加载子任务数据
     */
    private void loadCurSubTask(String tabKey) {
        // Returning early when the target is the current tab with unsaved edits keeps the user's
        // input after a failed switch re-activates this tab. Otherwise the id is cached as
        // subTaskId. All fields, including the template grid, are then filled from the task object
        // inside init mode.
        if ((tabKey.equals(getCurSubTaskId().toString())
                && this.getDataChanged())) {
            return;
        }
        setCache("subTaskId", tabKey);
        DynamicObject curTaskInfo = getCurTaskInfo(IDUtils.toLong(tabKey));
        PreTaskMonitorLogic preTaskLogic = PreTaskMonitorLogic.getEnumByValue(curTaskInfo.getString("pretasklogic"));
        IDataModel model = getModel();
        model.beginInit();
        model.setValue("childnumber", curTaskInfo.getString("number"));
        model.setValue("childname", curTaskInfo.getString("name"));
        model.setValue("begintime", curTaskInfo.getDate("begintime"));
        model.setValue("time", curTaskInfo.getInt("time"));
        model.setValue("deadline", curTaskInfo.getDate("deadline"));
        model.setValue("approvaltype", curTaskInfo.getDynamicObject("approvaltype"));
        model.setValue("isclosed", curTaskInfo.getString("isclosed"));
        model.setValue("relytasks", curTaskInfo.getDynamicObjectCollection("relytasks"));
        model.setValue("monitorop", curTaskInfo.getString("monitorop"));
        model.setValue("pretaskstatus", curTaskInfo.getString("pretaskstatus"));

        model.setValue("pretasklogic", preTaskLogic.getValue());
        model.setValue("childdescription", curTaskInfo.getLocaleString("description"));
        model.setValue("tasktemplate", curTaskInfo.getDynamicObject("tasktemplate"));
        model.setValue("tasktemplatetext", curTaskInfo.getString("tasktemplate.name"));
        // The loaded sub-task's monitor logic is also stored in the page cache; addNewSubTask
        // reads it back as the default for a new sub-task.
        getOrCachePreTaskMonitorLogic(preTaskLogic);
        // Monitor fields are locked for a dispatched sub-task. The logic field is shown only when
        // a controlled operation is chosen.
        setTaskMonitorEnable(curTaskInfo.getLong("id"));
        this.getView().setVisible(StringUtils.isNotEmpty(curTaskInfo.getString("monitorop")), "pretasklogic");
        loadRightList(model);
        model.endInit();
        // 取消选中状态
        TreeView treeView = (TreeView) this.getControl(TEMPLATETREE);
        treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
        this.getView().updateView("childtaskinfoflex");

        // The init flag enables checkBeforeSubTaskSwitch; until one sub-task has been loaded,
        // switches and saves are not validated. Loading ends with the dirty flag cleared, because
        // the form now matches the cache.
        this.setCache("init", "1");
        this.markSelectedTemplateNode();
        this.updateSelectedTemplateLabel();
        this.setDataChanged(false);
    }

    /**
     * Rebuilds the template grid from the current sub-task's cached links, in map order, which
     * later becomes the saved seq. Values are written straight onto row entities; callers wrap
     * this call in init mode.
     */
    private void loadRightList(IDataModel model) {
        Long curSubTaskId = getCurSubTaskId();
        Map<Long, RelTemplateDto> relTemplateDtos = getSubTaskRelTemplateDtos(curSubTaskId);
        model.deleteEntryData(TEMPLATE_ENTRY);
        if (relTemplateDtos.size() > 0) {
            int[] row = model.batchCreateNewEntryRow(TEMPLATE_ENTRY, relTemplateDtos.size());
            int i = 0;
            for (Map.Entry<Long, RelTemplateDto> entry : relTemplateDtos.entrySet()) {
                RelTemplateDto value = entry.getValue();
                DynamicObject rowEntity = model.getEntryRowEntity(TEMPLATE_ENTRY, row[i]);
                rowEntity.set("templateid", value.getId());
                rowEntity.set("refnumber", value.getNumber());
                rowEntity.set("refname", value.getName());
                rowEntity.set("templatetype", value.getType());
                rowEntity.set("template_variable", value.getTemplateVar());
                i++;
            }
        }
    }

    /**
     * 加载左侧模板目录树
     */
    private void loadLeftTree() {

        // Builds the template tree, prunes catalogs that hold no template, and stores the pruned
        // tree as JSON under treeCacheName, which tree search and node colouring read. The root's
        // parent id is blanked so that it becomes a top node. Old search state is cleared even
        // when no tree could be built.
        TreeView treeView = (TreeView) this.getControl(TEMPLATETREE);
        treeView.deleteAllNodes();
        TreeNode allNode = getAllNode();
        if (allNode != null) {
            deleteNoTempCatalog(allNode);//筛选出只有模板的目录
            getPageCache().put("treeCacheName", SerializationUtils.toJsonString(allNode));//存入搜索缓存
            allNode.setParentid("");
            treeView.updateNode(allNode);
            treeView.addNode(allNode);
            treeView.expand(allNode.getId());
        }
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE));
    }

    /**
     * Collects all empty nodes first and deletes them afterwards, so no child list is changed
     * while it is being walked.
     */
    private void deleteNoTempCatalog(TreeNode root) {
        List<TreeNode> list = new ArrayList<>(16);
        getNeedDeleteList(root, list);
        if (list.size() == 0) {
            return;
        }

        for (TreeNode treeNode : list) {
            String nodeId = treeNode.getId();
            root.getTreeNode(nodeId, MAX_LEVEL);
            root.deleteChildNode(nodeId);
        }
    }

    /**
     * Post-order walk: children are judged before their parent. A catalog is flagged 1 when any
     * child is a template (flag 1) or a flagged catalog; every child still at 0 is listed for
     * deletion. Example: a root with A holding T1, and B holding only the empty catalog C, lists C
     * then B; A and the root become 1 and stay.
     */
    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        if (root == null || root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }

        List<TreeNode> childs = root.getChildren();
        for (TreeNode child : childs) {
            this.getNeedDeleteList(child, list);
            Map<String, String> dataMap = (Map<String, String>) child.getData();
            if ("1".equals(dataMap.get("flag"))) {
                Map<String, String> rootMap = (Map<String, String>) root.getData();
                rootMap.put("flag", "1");
            } else {
                list.add(child);
            }
        }
    }

    /**
     * The tree is built before the tabs because loading the first sub-task colours tree nodes from
     * treeCacheName and counts templates from templatecacheids, and both are written while the
     * tree is built.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.loadLeftTree();
        this.initChildTaskInfo();
        this.updateVarTips(null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    /**
     * Fills the tabs from the package's stored sub-tasks, or starts one blank sub-task when there
     * are none. Links for every sub-task are loaded in one call. The cached current id is kept
     * only if it is still a tab; otherwise the first stored one is used. In copy mode, a clone of
     * the current sub-task is added as a new tab instead of just showing the list.
     */
    private void initChildTaskInfo() {

        this.getModel().setValue("org", RequestContext.getOrCreate().getOrgId());

        Long curTaskPackageId = this.getCurTaskPackageId();

        DynamicObject[] subTaskData = taskDeployService.getSubTaskData(this.getModelId(), curTaskPackageId);
        if (subTaskData == null || subTaskData.length < 1) {
            this.getModel().deleteEntryData(TEMPLATE_ENTRY);
            addNewSubTask(false);
            return;
        }
        // 初始化 子任务
        Map<Long, String> subTaskTabs = new LinkedHashMap<Long, String>(16);
        // The LinkedHashMap keeps the order the service returns, and that order becomes the tab
        // order.
        for (DynamicObject subTask : subTaskData) {
            long subTaskId = subTask.getLong("id");
            subTaskTabs.put(subTaskId, subTask.getString("name"));
        }
        cacheAllSubTaskRelTemplate(subTaskTabs.keySet());


        // 当前子任务不存在时默认加载第一个子任务
        Long curSubTaskId = getCurSubTaskId();
        if (IDUtils.isEmptyLong(curSubTaskId) || !subTaskTabs.containsKey(curSubTaskId)) {
            curSubTaskId = subTaskData[0].getLong("id");
        }

		if (this.isCopySubTask()){
		    // 复制子任务
			this.cacheSubTaskTabs(subTaskTabs);
			this.addNewSubTask(true);
		}else {
		    // 展示已有子任务清单
			this.createSubTaskListBox(subTaskTabs, curSubTaskId);
		}
    }

    /**
     * 一次性加载所有子任务关联的模板
     */
    private void cacheAllSubTaskRelTemplate(Set<Long> subTaskIds) {
        // Replaces the whole link cache, dropping entries for sub-tasks that are not in the given
        // set.
        Map<Long, Map<Long, RelTemplateDto>> subTaskRelTemplates = taskDeployService.getSubTaskRelTemplates(subTaskIds, this.getModelId());
        this.setCacheRelTemplateDtos(subTaskRelTemplates);
    }

    /**
     * Caches the tab map, resets the name-search hits and adds one item per tab. When an id is
     * given, it activates that item and runs listboxClick, so the switch is validated and saved
     * like a user click. A null id, as after a rename, only refreshes the items.
     */
    private void createSubTaskListBox(Map<Long, String> subTaskMap, Long curSubTaskId) {
        this.cacheSubTaskTabs(subTaskMap);
        this.getOrCacheMatchSubTaskIds(new ArrayList<>(0));
        if (subTaskMap.size() > 0) {
            List<ListboxItem> items = new ArrayList<>(subTaskMap.size());
            for (Map.Entry<Long, String> entry : subTaskMap.entrySet()) {
                items.add(new ListboxItem(String.valueOf(entry.getKey()), entry.getValue()));
            }
            Listbox listbox = (Listbox) this.getView().getControl(LIST_BOX);
            listbox.addItems(items);
            if (IDUtils.isNotEmptyLong(curSubTaskId)) {
                listbox.activeItem(String.valueOf(curSubTaskId));
                this.listboxClick(new ListboxEvent(listbox, String.valueOf(curSubTaskId)));
            }
        }
    }

    /**
     * Dispatches clicks by control key after the base handler runs. The tree search buttons
     * refresh node colours before stepping, and btntop/btnbottom move the selected grid rows. Keys
     * not listed do nothing here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "moveto":
                this.moveto();
                break;
            case "moveback":
                this.moveback();
                break;
            case "tasktemplatetext":
                this.showTaskTempSelectForm();
                break;
            case "searchbefore":
                markSelectedTemplateNode();
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                this.markSelectedTemplateNode();
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case BTN_ADDSUBTASK:
                this.addNewSubTask(false);
                break;
            case BTN_UPSUBTASK:
                this.moveSubTask(false);
                break;
            case BTN_DOWNSUBTASK:
                this.moveSubTask(true);
                break;
            case BTN_DELSUBTASK:
                this.delSubTask();
                break;
            case ADD_VAR:
                this.addVarRow();
                break;
            case DEL_VAR:
                this.delVarRow();
                break;
            case BTN_TOP:
                this.setTopOrBottom(true);
                break;
            case BTN_BOTTOM:
                this.setTopOrBottom(false);
                break;
            case TASK_SEARCH_BEFORE:
                this.taskSearchClick(true);
                break;
            case TASK_SEARCH_NEXT:
                this.taskSearchClick(false);
                break;
            default:
                break;
        }
    }

    /**
     * Steps through the cached name-search hits; a cursor of -1 or an empty list means no search
     * has run. The cursor moves only when the step stays in range. Example: with hits [11, 13] at
     * cursor 1, next would be 2, which equals the size, so a tip says this is the last record and
     * the cursor stays at 1.
     */
    private void taskSearchClick(boolean isBefore) {
        if (getDataChanged()) {
            getView().showTipNotification(ResManager.loadKDString("请先保存当前任务。", "BgTaskPackageEditPlugin_3", "epm-eb-formplugin"));
            return;
        }
        List<Long> matchSubTaskIds = this.getOrCacheMatchSubTaskIds(null);
        Integer matchSubTaskSeq = this.getOrCacheMatchSubTaskSeq(-1);
        if(matchSubTaskIds.isEmpty() || matchSubTaskSeq == -1){
            getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "TreeSearchUtil_4", "epm-eb-formplugin"));
            return;
        }
        if(isBefore){
            matchSubTaskSeq = matchSubTaskSeq - 1;
            if (matchSubTaskSeq >= 0) {
                listBoxClick(matchSubTaskIds.get(matchSubTaskSeq));
                this.getOrCacheMatchSubTaskSeq(matchSubTaskSeq);
            } else {
                getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条记录。", "TreeSearchUtil_2", "epm-eb-formplugin"));
            }
        }else{
            matchSubTaskSeq = matchSubTaskSeq + 1;
            if (matchSubTaskSeq < matchSubTaskIds.size()) {
                listBoxClick(matchSubTaskIds.get(matchSubTaskSeq));
                this.getOrCacheMatchSubTaskSeq(matchSubTaskSeq);
            } else {
                getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条记录。", "TreeSearchUtil_3", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Activates the item in the UI, then calls listboxClick with a built event, so programmatic
     * switches take the same validate, save and load path as clicks.
     */
    private void listBoxClick(Long taskId) {
        String itemId = String.valueOf(taskId);
        Listbox listbox = (Listbox) this.getControl(LIST_BOX);
        listbox.activeItem(itemId);
        this.listboxClick(new ListboxEvent(listbox, itemId));
    }

    /**
     * These operation keys reorder template rows without any property change, so they mark the
     * page as edited here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (BTN_TOP.equals(key) || BTN_BOTTOM.equals(key) || BTN_UP.equals(key) || BTN_DOWN.equals(key)) {
            this.setDataChanged(true);
        }
    }

    /**
     * Moves the selected rows' templates to the top or bottom, keeping their order in the
     * selection and the order of the rest. Example: links [A, B, C, D] with rows 0 and 2 selected
     * give [A, C, B, D] for top and [B, D, A, C] for bottom. Rows whose template is not in the
     * cache are ignored, and the grid is then rebuilt from the new map.
     */
    public void setTopOrBottom(boolean isTop) {
        EntryGrid control = (EntryGrid) this.getControl(TEMPLATE_ENTRY);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }

        Long curSubTaskId = this.getCurSubTaskId();

        Map<Long, RelTemplateDto> subTaskRelTemplateDtos = this.getSubTaskRelTemplateDtos(curSubTaskId);
        Map<Long, RelTemplateDto> selectTemplateDtos = new LinkedHashMap<Long, RelTemplateDto>(16);
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(TEMPLATE_ENTRY, selectRow);
            if (rowEntity != null) {
                long templateId = rowEntity.getLong("templateid");
                RelTemplateDto relTemplateDto = subTaskRelTemplateDtos.get(templateId);
                if (relTemplateDto != null) {
                    selectTemplateDtos.put(templateId, relTemplateDto);
                    subTaskRelTemplateDtos.remove(templateId);
                }
            }
        }

        Map<Long, RelTemplateDto> newSubTaskRelTemplateDtos = new LinkedHashMap<Long, RelTemplateDto>(16);
        if (isTop) {
            newSubTaskRelTemplateDtos.putAll(selectTemplateDtos);
            newSubTaskRelTemplateDtos.putAll(subTaskRelTemplateDtos);
        } else {
            newSubTaskRelTemplateDtos.putAll(subTaskRelTemplateDtos);
            newSubTaskRelTemplateDtos.putAll(selectTemplateDtos);
        }

        this.setCacheRelTemplateDtos(curSubTaskId, newSubTaskRelTemplateDtos);

        IDataModel model = this.getModel();
        model.beginInit();
        this.loadRightList(model);
        model.endInit();
        this.getView().updateView(TEMPLATE_ENTRY);
    }

    private void addVarRow() {
        this.getModel().createNewEntryRow(ENTRY_VAR);
    }

    private void delVarRow() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_VAR);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ReportSchemeEditPlugin_10", "epm-eb-formplugin"));
            return;
        }
        this.getModel().deleteEntryRows(ENTRY_VAR, selectRows);
        this.getView().updateView(ENTRY_VAR);
    }

    /**
     * Runs the checks first, then asks for confirmation. The id is stored under closeSubTaskId
     * because confirmCallBack, which performs the delete, runs in a later request.
     */
    private void delSubTask() {
        String curSubTaskId = String.valueOf(getCurSubTaskId());
        if (verifyBeforeDeleteSubTask(curSubTaskId)) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认删除所选子任务？", "BgSubTaskEditPlugin_1", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("del_task", this));
        setCache("closeSubTaskId", curSubTaskId);
    }

    /**
     * Swaps the current tab with its neighbour by rebuilding the ordered map. Example: [A, B, C]
     * with B current: down finds C, copies A, skips B, copies C and then inserts B, giving [A, C,
     * B]; up finds A and inserts B before it, giving [B, A, C]. At either end the neighbour is 0
     * and nothing changes. The page is marked edited so saveSubTaskOrderInfo saves the new order.
     */
    private void moveSubTask(boolean isDown) {
        Map<Long, String> newSubTaskTabs = new LinkedHashMap<Long, String>(16);
        Map<Long, String> subTaskTabs = getSubTaskTabs();
        Long curSubTaskId = this.getCurSubTaskId();
        Long refSubTaskId = isDown ? findBehindSubTaskId(subTaskTabs, curSubTaskId) : findFrontSubTaskId(subTaskTabs, curSubTaskId);
        if (IDUtils.isEmptyLong(refSubTaskId)) {
            return;
        }

        for (Map.Entry<Long, String> entry : subTaskTabs.entrySet()) {
            if (newSubTaskTabs.containsKey(entry.getKey()) || entry.getKey().equals(curSubTaskId)) {
                continue;
            }
            if (isDown) {
                newSubTaskTabs.put(entry.getKey(), entry.getValue());
                if (entry.getKey().equals(refSubTaskId)) {
                    newSubTaskTabs.put(curSubTaskId, subTaskTabs.get(curSubTaskId));
                }
            } else {
                if (entry.getKey().equals(refSubTaskId)) {
                    newSubTaskTabs.put(curSubTaskId, subTaskTabs.get(curSubTaskId));
                }
                newSubTaskTabs.put(entry.getKey(), entry.getValue());
            }
        }
        this.createSubTaskListBox(newSubTaskTabs, curSubTaskId);
        this.cacheSubTaskTabs(newSubTaskTabs);
        this.setDataChanged(true);
    }


    /**
     * Returns the key just before the current one. It returns 0 when the current is first or
     * missing, with 0 standing for none.
     */
    private Long findFrontSubTaskId(Map<Long, String> subTaskTabs, Long curSubTaskId) {
        Long frontSubTaskId =0L;
        for (Map.Entry<Long, String> entry : subTaskTabs.entrySet()) {
            if (entry.getKey().equals(curSubTaskId)) {
                return frontSubTaskId;
            }
            frontSubTaskId=entry.getKey();
        }
        return 0L;
    }

    /**
     * Tracks the previous key and returns the entry that follows the current one. It returns 0
     * when the current is last or missing.
     */
    private Long findBehindSubTaskId(Map<Long, String> subTaskTabs, Long curSubTaskId) {
        Long _subTaskId =0L;
        for (Map.Entry<Long, String> entry : subTaskTabs.entrySet()) {
            if (_subTaskId.equals(curSubTaskId)) {
                return entry.getKey();
            }
            _subTaskId=entry.getKey();
        }
        return 0L;
    }

    /**
     * Save runs the same checks as a tab switch; the null tab key bypasses the same-tab shortcut.
     * A true result blocks the save.
     */
    @Override
    protected boolean checkBeforeSave(final String operationKey) {
        return this.checkBeforeSubTaskSwitch(null, this.getDataChanged(), operationKey);
    }

    /**
     * Everything to write is gathered before the transaction opens: the package object, variable
     * rows, the sub-task object and the link rows. Building the link rows also refreshes the link
     * cache from the grid, and afterSaveSubTask then reads that cache for template order. Any
     * failure inside marks the transaction for rollback and is rethrown. After commit, warnings
     * gathered during validation turn the success message into a tip, the saved object becomes the
     * cached copy, and the dirty flag is cleared.
     */
    @Override
    protected void saveTaskPageInfo() {
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        Long curTaskPackageId = this.getCurTaskPackageId();
        Long curSubTaskId = this.getCurSubTaskId();
        // Without a current sub-task id there is nothing to save, and the method returns quietly.
        if (IDUtils.isEmptyLong(curSubTaskId)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 任务包
        DynamicObject taskPackage = taskPackageObject(curTaskPackageId, modelId, bizModelId, dataEntity);
        // 特征值变量信息(先删除,在插入)
        List<Object[]> varInfoParams = getVarInfoParams();
        // 子任务
        DynamicObject curSubTask = curSubTaskObject(curSubTaskId, dataEntity);
        // 任务关联报表模板信息（先删除，再插入）
        List<Object[]> relTemplateInfoParams = getCurSubTaskRelTemParams();
        // 开启事务
        try (final TXHandle ignored = TX.required("saveTaskPageInfo")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{taskPackage});

                // Variable rows for the whole package are replaced. All rows for the package id
                // are deleted, and the current grid's rows are inserted in one batch.
                DB.execute(DBRoute.of("epm"), "DELETE FROM t_eb_taskvariableset WHERE fid = ?;", new Object[]{curTaskPackageId});
                if (varInfoParams.size() > 0) {
                    String sql = "insert into t_eb_taskvariableset(FId,fentryid,fseq,fdimension,fvariablenumber,fvariable,fvariablejsontext) VALUES (?,?,?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("epm"), sql, varInfoParams);
                }

                SaveServiceHelper.save(new DynamicObject[]{curSubTask});

                // Runs after the sub-task is saved and before its links are rewritten. It
                // reconciles report processes with the cached template order and starts rule
                // reassignment on a pool thread.
                this.afterSaveSubTask(curSubTaskId);

                this.saveSubTaskOrderInfo(curTaskPackageId);

                // Links of this sub-task are replaced the same way, delete then batch insert, with
                // seq taken from the grid order.
                DB.execute(DBRoute.of("epm"), "DELETE FROM t_eb_taskreftemplate WHERE fid = ? ", new Object[]{curSubTaskId});
                if (relTemplateInfoParams.size() > 0) {
                    String sql = "insert into t_eb_taskreftemplate(FId,fentryid,ftemplateid,ftemplatetype,fseq) VALUES (?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("epm"), sql, relTemplateInfoParams);
                }
                this.deleteDimQuote(curTaskPackageId.toString());
                this.updateDimQuote(taskPackage);
            } catch (Throwable e1) {
                ignored.markRollback();
                log.info(e1.getMessage() + Arrays.toString(e1.getStackTrace()));
                throw e1;
            }
        }
        this.writeLog("save", new MultiLangEnumBridge("保存", "BgTaskDispatchPlugin_11", "epm-eb-formplugin"), new MultiLangEnumBridge("保存成功", "BgSubTaskEditPlugin_9", "epm-eb-formplugin"));
        String saveSuccessWarnInfo = getSaveSuccessWarnInfo();
        if (StringUtils.isNotEmpty(saveSuccessWarnInfo)) {
            getView().showTipNotification(ResManager.loadResFormat("保存成功。%1", "BgSubTaskEditPlugin_30", "epm-eb-formplugin", saveSuccessWarnInfo));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BgSubTaskEditPlugin_9", "epm-eb-formplugin"));
        }
        // The saved object is cached, so switching back to this tab shows what was saved.
        this.cacheCurSubTask(curSubTaskId, curSubTask);
        this.setDataChanged(false);

    }

    /**
     * Gives the package's stored sub-tasks taskseq 0, 1, 2 ... in tab order; for example, tabs [C,
     * A, B] set C to 0, A to 1 and B to 2. Tabs with no stored row are skipped without using a
     * number, and stored rows missing from the tabs keep their seq. All loaded rows are saved.
     */
    private void saveSubTaskOrderInfo(Long curTaskPackageId) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_task", "id,taskseq", new QFilter("tasklist", "=", curTaskPackageId).toArray());
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Map<Long, DynamicObject> dyMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            Map<Long, String> subTaskTabs = this.getSubTaskTabs();
            int i = 0;
            for (Map.Entry<Long, String> entry : subTaskTabs.entrySet()) {
                DynamicObject object = dyMap.get(entry.getKey());
                if (object != null) {
                    object.set("taskseq", i++);
                }
            }
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    /**
     * Produces one row per link in grid order: task id, a fresh global entry id, template id,
     * template type, and the position as seq. The ids are taken in one batch sized to the link
     * count.
     */
    private List<Object[]> getCurSubTaskRelTemParams() {
        List<Object[]> relTemplateParams = new ArrayList<>(16);
        Map<Long, RelTemplateDto> relTemplateDtos = getCurSubTaskRelTemplateDtos();
        long[] ids = DB.genGlobalLongIds(relTemplateDtos.size());
        int i = 0;
        for (Map.Entry<Long, RelTemplateDto> subTaskTempMap : relTemplateDtos.entrySet()) {
            RelTemplateDto subTaskTemp = subTaskTempMap.getValue();
            Object[] object = new Object[5];
            object[0] = subTaskTemp.getTaskId();
            object[1] = ids[i];
            object[2] = subTaskTemp.getId();
            object[3] = subTaskTemp.getType();
            object[4] = i;
            relTemplateParams.add(object);
            i++;
        }
        return relTemplateParams;
    }

    /**
     * Only the predecessor field needs a check after selection.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Control control = (Control) event.getSource();
        String controlKey = control.getKey();
        if ("relytasks".equals(controlKey)) {
            this.relyTaskAfterF7Select();
        }
    }

    /**
     * After predecessors are picked, the names of those whose stored status is not ENABLE are
     * listed in a confirm. OK keeps them; Cancel is handled in confirmCallBack, which removes
     * them.
     */
    private void relyTaskAfterF7Select() {
        DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue("relytasks");
        if (CollectionUtils.isEmpty(value)) {
            return;
        }
        Set<Long> subTaskIds = value.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,isclosed,name", new QFilter("id", "in", subTaskIds).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            List<String> notEnableTaskNames = new ArrayList<>(10);
            for (DynamicObject object : query) {
                SubTaskStatusEnum subTaskStatus = SubTaskStatusEnum.getEnumByValue(object.getString("isclosed"));
                if (subTaskStatus != SubTaskStatusEnum.ENABLE) {
                    notEnableTaskNames.add(object.getString("name"));
                }
            }
            if (!notEnableTaskNames.isEmpty()) {
                getView().showConfirm(ResManager.loadResFormat("子任务“%1”未启用，确定作为前置任务？", "BgSubTaskEditPlugin_39", "epm-eb-formplugin",
                        StringUtils.join(notEnableTaskNames, "、")), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setPreTaskConfirm", this));
            }
        }
    }

    /**
     * Narrows each F7 list: predecessors, approval types of this model, and dimensions and
     * variables for the variable grid. Sources that are not BasedataEdit are ignored.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        Object obj = e.getSource();
        if (!(obj instanceof BasedataEdit)) {
            return;
        }

        String key = ((BasedataEdit) obj).getKey();
        if ("relytasks".equals(key)) {
            this.relyTaskSelect(e);
        } else if ("approvaltype".equals(key)) {
            QFilter qf = new QFilter("model", "=", getModelId());
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        } else if (BD_DIMENSION.equals(key)) {
            this.dimensionSelect(e);
        } else if (BD_VARIABLE.equals(key)) {
            this.variableSelect(e);
        }
    }

    /**
     * Offers only dimensions that have variables in this model and also appear in the business
     * model's view entries. Example: variables exist for dimensions 1, 2 and 3 and the view uses
     * 2, 3 and 4, so only 2 and 3 are listed. If the business model query returns null, every
     * dimension with variables stays. Nothing is filtered when TemplateVarCommonUtil.checkIsVar is
     * false.
     */
    private void dimensionSelect(BeforeF7SelectEvent e) {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        // 取当前模型下已添加过特征值的维度
        QFilter qFilter = new QFilter("model.id", "=", getModelId());
        Set<Long> dimensionIds = new HashSet<>(16);
        final String selects = "id, dimension.id";
        DynamicObjectCollection variableDimension = QueryServiceHelper.query("eb_dimensionvariable", selects, new QFilter[]{qFilter});
        if (variableDimension != null) {
            for (DynamicObject variable : variableDimension) {
                dimensionIds.add(variable.getLong("dimension.id"));
            }
        }

        Set<Long> dimensionId_new = new HashSet<>(16);
        final String selects1 = "viewentry.dimension.id";
        DynamicObjectCollection bizModel = QueryServiceHelper.query("eb_businessmodel", selects1, new QFilter[]{qFilter, new QFilter("id", "=", getBizModelId())});
        if (bizModel != null) {
            Set<Long> finalDimensionIds = dimensionIds;
            bizModel.forEach(p -> {
                long dimensionId = p.getLong("viewentry.dimension.id");
                if (finalDimensionIds.contains(dimensionId)) {
                    dimensionId_new.add(dimensionId);
                }
            });
            dimensionIds = dimensionId_new;
        }

        filters.add(new QFilter("id", "in", dimensionIds));
        e.setFormShowParameter(showParameter);
    }

    private void variableSelect(BeforeF7SelectEvent e) {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();

        QFilter qFilter = new QFilter("model.id", "=", getModelId());

        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_VAR);
        int[] rows = entryGrid.getSelectRows();
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(BD_DIMENSION, rows[0]);
        if (dimension == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度。", "ReportSchemeEditPlugin_9", "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        }

        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("number"))) {
            qFilter.and(new QFilter("grouptype", "!=", "2").or("number", "=", "@BaseY"));
        }

        qFilter.and(new QFilter("dimension.id", "=", dimension.getLong("id")));
        // 排除除当前外其他行已选择的变量
        Set<Long> variableIds = new HashSet<>(16);
        // Scans every row up to the grid's end index except the row being edited.
        int maxSize = entryGrid.getEntryData().getEndIndex();
        for (int i = 0; i < maxSize; i++) {
            if (i != rows[0]) {
                DynamicObject variable = (DynamicObject) this.getModel().getValue(BD_VARIABLE, i);
                if (variable != null) {
                    variableIds.add(variable.getLong("id"));
                }
            }
        }

        if (variableIds.size() > 0) {
            qFilter.and(new QFilter("id", "not in", variableIds));
        }

        // 只能选择非特殊变量
        qFilter.and(new QFilter("grouptype", "!=", "2").or("number", "=", "@BaseY"));

        // 添加范围过滤
        filters.add(qFilter);

        showParameter.setCloseCallBack(new CloseCallBack(this, "variableSelect"));
        showParameter.setMultiSelect(true);

        e.setFormShowParameter(showParameter);
    }

    /**
     * A predecessor must be another sub-task of the same package that is not disabled. The
     * control's own filters are extended and handed to the F7. Without a package id this narrowing
     * is skipped.
     */
    protected void relyTaskSelect(BeforeF7SelectEvent e) {
        Long taskPack = this.getCurTaskPackageId();
        if (IDUtils.isNotEmptyLong(taskPack)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> filters = ((MulBasedataEdit) this.getControl("relytasks")).getQFilters();
            if (filters == null) {
                filters = new ArrayList<QFilter>(16);
            }

            filters.add(new QFilter("tasklist", "=", this.getCurTaskPackageId()));
            filters.add(new QFilter("id", "!=", this.getCurSubTaskId()));
            filters.add(new QFilter("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue()));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        }
    }

    /**
     * The template picker returns a String array of id and name; an id of 0 clears both fields.
     * Setting tasktemplate raises propertyChanged, which applies the template's defaults through
     * setInfoByTaskTemp.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (actionId.equals("taskTempSelect")) {
            Object backData = evt.getReturnData();
            if (backData != null) {
                String[] backDatas = (String[]) backData;
                IDataModel dataModel = getModel();
                if (backDatas[0].equals("0")) {
                    dataModel.setValue("tasktemplate", null);
                    dataModel.setValue("tasktemplatetext", null);
                } else {
                    dataModel.setValue("tasktemplate", IDUtils.toLong(backDatas[0]));
                    dataModel.setValue("tasktemplatetext", backDatas[1]);
                }
            }
        }
    }

    /**
     * Keeps dependent fields in step, and marks the page as edited after every change, whatever
     * the field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        switch (propName) {
            case "begintime":
                this.updateDeadLine();
                break;
            case "time":
                // checkUseTime resets an out-of-range value to 0. That reset raises this handler
                // again with 0, which passes and recomputes the deadline.
                if (checkUseTime()) {
                    this.updateDeadLine();
                }
                break;
            case "deadline":
                // A new deadline recomputes the begin time. Each side writes the other in init
                // mode, so the two handlers do not trigger each other.
                this.updateBeginTime();
                break;
            case "relytasks":
                // New predecessors move the begin time to their latest deadline.
                this.updateAllTime(this.getRelyTask());
                break;
            case "monitorop":
                // 受控操作发生变化
                getView().setVisible(StringUtils.isNotEmpty((String) getModel().getValue("monitorop")), "pretasklogic");
                break;
            case "pretasklogic":
                // 前置任务逻辑发生变化
                getOrCachePreTaskMonitorLogic(PreTaskMonitorLogic.getEnumByValue((String) getModel().getValue("pretasklogic")));
                break;
            case "tasktemplate":
                this.setInfoByTaskTemp();
                break;
            case "tasktemplatetext":
                this.taskTemplateChanged();
                break;
            case "childname":
                this.updateSubTaskTab();
                break;
            case BD_DIMENSION:
                // A new dimension invalidates the row's variable, so that row's number, value and
                // JSON are cleared.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.getModel().setValue(BD_VARIABLE, null, rowIndex);
                this.setDataChanged(false);
                this.getModel().setValue(VARIABLE_VALUE, null, rowIndex);
                this.getModel().setValue(VARIABLE_JSON, null, rowIndex);
                break;
            case "isclosed":
                // 任务状态发生变化
                taskStatusChanged(e.getChangeSet()[0]);
                break;
            default:
                break;
        }
        this.setDataChanged(true);
    }

    /**
     * Clearing the template text also clears the template, which raises setInfoByTaskTemp and
     * empties the linked templates and defaults.
     */
    private void taskTemplateChanged() {
        String value = (String) getModel().getValue("tasktemplatetext");
        if (isEmptyStr(value)) {
            getModel().setValue("tasktemplate", null);
        }
    }

    /**
     * Moving away from ENABLE is checked against other sub-tasks of the package that list this one
     * as a predecessor. If any exist, the old status is kept in cache and a confirm names them.
     * Cancel restores the old status through taskStatusChangeConfirm; OK keeps the new one.
     */
    private void taskStatusChanged(ChangeData changeData) {
        SubTaskStatusEnum subTaskStatusEnum = SubTaskStatusEnum.getEnumByValue((String) changeData.getNewValue());
        if (subTaskStatusEnum == SubTaskStatusEnum.ENABLE) {
            return;
        }
        Long curSubTaskId = getCurSubTaskId();
        QFilter qFilter = new QFilter("tasklist", "=", getCurTaskPackageId());
        qFilter.and("relytasks.fbasedataid.id", "=", curSubTaskId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "relytasks.fbasedataid.id,name", qFilter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        Set<String> taskNames = query.stream().map(e -> e.getString("name")).collect(Collectors.toSet());
        if (!taskNames.isEmpty()) {
            putCache("taskStatus", changeData.getOldValue());
            getView().showConfirm(ResManager.loadResFormat("当前子任务是子任务“%1”的前置任务，确认%2？", "BgSubTaskEditPlugin_42",
                    "epm-eb-formplugin", StringUtils.join(taskNames.toArray(), "、"), subTaskStatusEnum.getName().loadKDString()),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("taskStatusChangeConfirm", this));
        }
    }

    /**
     * Shows the new name on the current tab at once. An empty name is ignored, and the list box is
     * rebuilt without switching (null id).
     */
    private void updateSubTaskTab() {
        Long curSubTaskId = this.getCurSubTaskId();
        Map<Long, String> subTaskTabs = getSubTaskTabs();
        OrmLocaleValue childName = (OrmLocaleValue) this.getModel().getValue("childname");
        if (childName == null || StringUtils.isEmpty(childName.getLocaleValue())) {
            return;
        }
        subTaskTabs.put(curSubTaskId, childName.getLocaleValue());
        this.createSubTaskListBox(subTaskTabs, null);
    }

    /**
     * The tab map is stored serialized. Every read returns a new map in tab order, so changes
     * persist only once they are passed back here or to createSubTaskListBox.
     */
    private void cacheSubTaskTabs(Map<Long, String> subTaskTabs) {
        this.setCache("subTaskTabs", SerializationUtils.serializeToBase64(subTaskTabs));
    }

    @SuppressWarnings("unchecked")
    private Map<Long, String> getSubTaskTabs() {
        Map<Long, String> subTaskTabs = new LinkedHashMap<>(16);
        String cache = this.getCache("subTaskTabs");
        if (cache != null) {
            subTaskTabs = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return subTaskTabs;
    }

    /**
     * Applies a chosen task template: its description, planned time and template list replace the
     * current values. With no template they become null, 0 and empty. Setting time raises the time
     * handler, which checks the range and recomputes the deadline.
     */
    protected void setInfoByTaskTemp() {
        IDataModel dataModel = this.getModel();
        Object taskTemp = dataModel.getValue("tasktemplate");

        ILocaleString description = null;
        int useTime = 0;
        List<Long> tempIds = new ArrayList<>(16);

        if (taskTemp != null) {
            DynamicObject taskInfo = (DynamicObject) taskTemp;
            description = taskInfo.getLocaleString("description");
            useTime = taskInfo.getInt("time");

            DynamicObjectCollection temps = taskInfo.getDynamicObjectCollection("entryentity");
            for (DynamicObject temp : temps) {
                tempIds.add(temp.getLong("templateid"));
            }
        }
        dataModel.deleteEntryData(TEMPLATE_ENTRY);
        dataModel.setValue("childdescription", description);
        dataModel.setValue("time", useTime);

        this.setTemplateInfo2Entity(tempIds);
        this.markSelectedTemplateNode();
    }

    /**
     * Resolves the template ids through the model cache into link DTOs for this sub-task and
     * writes them into the emptied grid from row 0. The link cache is replaced even when the
     * result is empty, so a template with no entries leaves the sub-task with no links.
     */
    private void setTemplateInfo2Entity(List<Long> tempIds) {

        IDataModel dataModel = this.getModel();
        Long modelId = this.getModelId();
        Long curSubTaskId = getCurSubTaskId();
        dataModel.deleteEntryData(TEMPLATE_ENTRY);
        IModelCacheHelper jdmc = ModelCacheContext.getOrCreate(modelId);

        Map<Long, RelTemplateDto> temps = taskDeployService.getSubTaskRelTemplates(jdmc, modelId, tempIds, curSubTaskId);
        if (temps.size() > 0) {
            dataModel.batchCreateNewEntryRow(TEMPLATE_ENTRY, temps.size());
            DynamicObject row;
            int index = 0;
            for (Map.Entry<Long, RelTemplateDto> entry : temps.entrySet()) {
                RelTemplateDto value = entry.getValue();
                row = (DynamicObject) dataModel.getEntryRowEntity(TEMPLATE_ENTRY, index++);
                row.set("refnumber", value.getNumber());
                row.set("refname", value.getName());
                row.set("templateid", value.getId());
                row.set("templatetype", value.getType());
                row.set("template_variable", value.getTemplateVar());
            }
            dataModel.updateCache();
            this.getView().updateView(TEMPLATE_ENTRY);
        }
        setCacheRelTemplateDtos(curSubTaskId, temps);
        updateVarTips(null);
    }

    /**
     * Accepts 0 to 1000 inclusive. Example: 1500 shows a tip, resets the field to 0 and returns
     * false, so no deadline is computed from 1500.
     */
    protected boolean checkUseTime() {
        boolean check = true;
        Integer use = this.getUseTime();
        if (use < MIN_USETIME || use > MAX_USETIME) {
            check = false;
            this.getView().showTipNotification(ResManager.loadKDString("计划耗时只能输入0到1000之间的数值。", "BgSubTaskEditPlugin_10", "epm-eb-formplugin"));
            this.getModel().setValue(TIME, 0);
        }
        return check;
    }

    /**
     * Computes the deadline from begin time and planned time with
     * BgTaskServiceHelper.calcDeadTime, falling back to the begin time when that returns null. It
     * is written in init mode so the deadline handler, which would recompute the begin time, does
     * not fire.
     */
    protected void updateDeadLine() {
        Date begin = this.getBeginTime();
        Integer use = this.getUseTime();

        Date dead = begin;
        Date _dead = BgTaskServiceHelper.calcDeadTime(begin, use);
        if (_dead != null) {
            dead = _dead;
        }

        this.getModel().beginInit();
        this.getModel().setValue(DEADLINE, dead);
        this.getModel().endInit();
        this.getView().updateView(DEADLINE);
    }

    /**
     * Reverse of updateDeadLine: computes begin from deadline and planned time, falling back to
     * the deadline. Each predecessor's deadline is then compared with the new begin; the first one
     * that is later raises an error notification, but the value is kept.
     */
    protected void updateBeginTime() {
        Date dead = this.getDeadLine();
        Integer use = this.getUseTime();

        Date begin = dead;
        Date _begin = BgTaskServiceHelper.calcBeginTime(dead, use);
        if (_begin != null) {
            begin = _begin;
        }

        this.getModel().beginInit();
        this.getModel().setValue(BEGINTIME, begin);
        this.getModel().endInit();
        this.getView().updateView(BEGINTIME);

        DynamicObjectCollection relys = this.getRelyTask();
        if (relys != null && !relys.isEmpty()) {

            DynamicObject task = null;
            Date checkTime = null;
            for (DynamicObject rely : relys) {
                // 获取基础数据
                task = rely.getDynamicObject("fbasedataid");
                checkTime = task.getDate("deadline");

                if (begin != null && checkTime != null && begin.compareTo(checkTime) < 0) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("当前任务的开始日期小于前置任务“%1”的结束日期。",
                            "BgSubTaskEditPlugin_11", "epm-eb-formplugin", task.getString("name")));
                    break;
                }
            }
        }
    }

    /**
     * Sets begin to the latest deadline among the predecessors, ignoring empty ones, and sets the
     * deadline to that date plus the planned time in days. Example: a latest predecessor deadline
     * D and a time of 5 give begin D and deadline D plus 5 days. Begin is set outside init mode,
     * so its handler also runs; the deadline written here afterwards is the one kept.
     */
    protected void updateAllTime(DynamicObjectCollection relyTasks) {
        if (relyTasks == null || relyTasks.isEmpty()) {
            return;
        }

        Date deadline = null;
        Date date = null;
        for (DynamicObject relyTask : relyTasks) {
            date = relyTask.getDynamicObject("fbasedataid").getDate("deadline");
            if (deadline == null) {
                deadline = date;
            } else if (date != null && deadline.compareTo(date) < 0) {
                deadline = date;
            }
        }
        if (deadline != null) {
            Integer use = this.getUseTime();
            this.getModel().setValue(BEGINTIME, deadline);
            if (use != 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(deadline);
                calendar.add(Calendar.DAY_OF_YEAR, use);
                deadline = calendar.getTime();
            }
            this.getModel().beginInit();
            this.getModel().setValue(DEADLINE, deadline);
            this.getModel().endInit();
            this.getView().updateView(DEADLINE);
        }
    }

    protected Date getBeginTime() {
        return (Date) this.getModel().getValue(BEGINTIME);
    }

    protected Date getDeadLine() {
        return (Date) this.getModel().getValue(DEADLINE);
    }

    protected Integer getUseTime() {
        return (Integer) this.getModel().getValue(TIME);
    }

    protected DynamicObjectCollection getRelyTask() {
        return (DynamicObjectCollection) this.getModel().getValue("relytasks");
    }

    /**
     * Validates the shown sub-task before a switch or save; true blocks. Saved warnings are
     * cleared first, so each run collects its own. Nothing is checked before the first load, when
     * the current id is not a tab (for example, just deleted), or when the target is the same tab.
     * The checks then run in order: unique name within the package, base package checks, required
     * fields, variable rows, and checkCurSubTask, whose KDBizException messages are shown as
     * errors.
     */
    private boolean checkBeforeSubTaskSwitch(String tabKey, boolean dataChanged, String operationKey) {

        clearSaveSuccessWarnInfo();

        if (this.getCache("init") == null) {
            return false;
        }

        Long curSubTaskId = this.getCurSubTaskId();
        if (IDUtils.isEmptyLong(curSubTaskId) || !this.getSubTaskTabs().containsKey(curSubTaskId)) {
            return false;
        }

        if (tabKey != null && tabKey.equals(curSubTaskId.toString())) {
            return false;
        }

        String childName = this.getModel().getDataEntity().getString("childname");
        if (taskDeployService.existSameSubTaskName(this.getModelId(), this.getCurTaskPackageId(), childName, this.getCurSubTaskId())) {
            this.getView().showErrorNotification(ResManager.loadResFormat("当前任务包下已存在该子任务名称。", "BgSubTaskEditPlugin_12", "epm-eb-formplugin"));
            return true;
        }

        if (this.checkTaskPackageInfo()) {
            return true;
        }

        if (this.checkSubTaskMustInput()) {
            return true;
        }

        if (this.checkVariableInfo()) {
            return true;
        }

        DynamicObject curTaskInfo = getCurTaskInfo(curSubTaskId);

        try {
            this.checkCurSubTask(curTaskInfo, operationKey);
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            log.info(e.getMessage() + Arrays.toString(e.getStackTrace()));
            return true;
        }
        return false;
    }

    /**
     * Runs the date, link, predecessor-cycle and monitor checks in turn. The first failing check
     * throws and the later ones do not run, so a monitor warning is stored only when all the
     * others pass.
     */
    private void checkCurSubTask(DynamicObject subTaskInfo, String operationKey) {
        this.checkTime(subTaskInfo);
        this.checkRefTemplate(subTaskInfo);
        this.checkRely(subTaskInfo);
        this.checkTaskMonitor(operationKey);
    }

    /**
     * As a side effect, fills a missing number with a time-based one, then requires a name.
     */
    private boolean checkSubTaskMustInput() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String childName = dataEntity.getString("childname");
        String childNumber = dataEntity.getString("childnumber");
        if (childNumber ==null || StringUtils.isEmpty(childNumber)) {
            dataEntity.set("childnumber", "BgTask-" + System.currentTimeMillis());
        }
        if (childName == null || StringUtils.isEmpty(childName)) {
            this.getView().showErrorNotification(ResManager.loadResFormat("请填写当前子任务的必填项。",
                    "BgSubTaskEditPlugin_13", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Compares dates against today at midnight; nothing is checked when either date is empty. A
     * stored sub-task with a stored begin may keep a past begin: the new begin is refused only
     * when it is before both today and the stored begin. A stored sub-task without a stored begin,
     * or a new one, may not start before today. Only a new one is also refused when its deadline
     * precedes its begin.
     */
    private void checkTime(DynamicObject subTaskInfo) {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date currDate = CalendarHelper.clearTime(new Date());

        Long taskId = subTaskInfo.getLong("id");
        Date begin = dataEntity.getDate(BEGINTIME);
        Date deadline = dataEntity.getDate("deadline");

        if (begin == null || deadline == null) {
            return;
        }
        // 原任务存在
        if (IDUtils.isNotEmptyLong(taskId) && QueryServiceHelper.exists("eb_task", new QFilter[]{new QFilter("id", "=", taskId)})) {
            Date oldBegin = taskDeployService.getOldBeginTime(taskId);
            // 旧开始时间不为空，新开始时间不能小于旧开始时间和当前时间
            if (oldBegin != null) {
                if (begin.compareTo(currDate) < 0 && begin.compareTo(oldBegin) < 0) {
                    throw new KDBizException(ResManager.loadResFormat("新开始日期不能小于开始日期和当前日期。", "BgSubTaskEditPlugin_14", "epm-eb-formplugin"));
                }
            }
            // 开始时间不能小于当前时间
            else if (begin.compareTo(currDate) < 0) {
                throw new KDBizException(ResManager.loadKDString("开始日期不能小于当前日期。", "BgSubTaskEditPlugin_16", "epm-eb-formplugin"));
            }
        }
        // 新任务
        else {
            if (deadline.compareTo(begin) < 0) {
                throw new KDBizException(ResManager.loadKDString("结束日期不能小于起始日期。", "BgSubTaskEditPlugin_15", "epm-eb-formplugin"));
            }
            // 新任务开始日期不能小于当前日期
            if (begin.compareTo(currDate) < 0) {
                throw new KDBizException(ResManager.loadKDString("开始日期不能小于当前日期。", "BgSubTaskEditPlugin_16", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Checks for a predecessor cycle using the form's predecessors for this sub-task and the
     * stored predecessors of the package's other sub-tasks. The current entry replaces its stored
     * copy in that map.
     */
    protected void checkRely(DynamicObject subTaskInfo) {
        DynamicObjectCollection _relys = this.getModel().getDataEntity(true).getDynamicObjectCollection("relytasks");
        if (_relys == null || _relys.isEmpty()) {
            return;
        }
        subTaskInfo.set("relytasks", _relys);
        Long modelId = getModelId();
        Long curSubTaskId = getCurSubTaskId();
        Long curTaskPackageId = getCurTaskPackageId();
        Map<Object, DynamicObject> subTaskDataMap = taskDeployService.getSubTaskDataMap(modelId, curTaskPackageId);
        subTaskDataMap.put(curSubTaskId, subTaskInfo);
        this.checkRely(curSubTaskId, subTaskDataMap);
    }

    /**
     * Builds a map from task id to predecessor ids; tasks with no predecessors get no entry.
     * checkCircle receives that map with the current task and its predecessors, for example A
     * listing B while B lists A.
     */
    private void checkRely(long curTaskId, Map<Object, DynamicObject> taskMap) {

        Map<Object, Set<Object>> relMap = new HashMap<Object, Set<Object>>(16);
        Object key = null;
        DynamicObject value = null;
        DynamicObjectCollection relys = null;
        Set<Object> relTaskIds = null;
        for (Map.Entry<Object, DynamicObject> entry : taskMap.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            relys = value.getDynamicObjectCollection("relytasks");
            if (relys != null) {
                for (DynamicObject rely : relys) {
                    relTaskIds = relMap.computeIfAbsent(key, e -> new HashSet<Object>(16));
                    relTaskIds.add(rely.getLong("fbasedataid_id"));
                }
            }
        }

        if (taskDeployService.checkCircle(curTaskId, relMap, relMap.get(curTaskId))) {
            throw new KDBizException(ResManager.loadResFormat("当前任务的前置任务存在循环依赖，请检查。", "BgSubTaskEditPlugin_17", "epm-eb-formplugin"));
        }
    }

    /**
     * Requires at least one linked template. The links are read from the grid, which also
     * refreshes the cache.
     */
    private void checkRefTemplate(DynamicObject subTaskInfo) {
        Map<Long, RelTemplateDto> relTemplateDtos = this.getCurSubTaskRelTemplateDtos();
        if (relTemplateDtos.size() == 0) {
            throw new KDBizException(ResManager.loadResFormat("请选择要关联的报表模板。", "BgSubTaskEditPlugin_18", "epm-eb-formplugin", subTaskInfo.getString("name")));
        }
    }

    /**
     * Opens the task template picker modally with the model, the business model and the current
     * template id. The reply comes back to closedCallBack as taskTempSelect.
     */
    private void showTaskTempSelectForm() {
        Object taskTemp = getModel().getValue("tasktemplate");
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("eb_tasktempselect");
        formShow.setCustomParam("model", getModelId());
        if (taskTemp != null) {
            formShow.setCustomParam("oldTaskTemp", ((DynamicObject) taskTemp).getString("id"));
        }
        formShow.setCustomParam("bizmodel", getBizModelId());
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        formShow.setCloseCallBack(new CloseCallBack(this, "taskTempSelect"));
        this.getView().showForm(formShow);
    }

    protected void moveto() {
        this.to(false);
    }

    /**
     * Adds templates to the current sub-task. With hasAll false, the tree selection is intersected
     * with the template ids shown in the tree, which drops catalog nodes. With hasAll true, every
     * template of the cached model is queried, or of model 0 when none is cached. Results are
     * appended after existing rows, skipping templates already linked, and variable text uses the
     * variable info of all linked templates across sub-tasks plus the new ones.
     */
    protected void to(boolean hasAll) {
        if (checkSelectTemplate(hasAll)) {
            IDataModel model = this.getModel();
            TreeView treeView = (TreeView) getControl(TEMPLATETREE);
            // 所有模板
            @SuppressWarnings("unchecked")
            Set<String> templateIds = (Set<String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("templatecacheids"));
            // 所有选中的模板
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();

            DynamicObject[] templateArr = null;
            QFBuilder builder = new QFBuilder();

            //添加全部->查询全部
            if (hasAll) {
                //根据modelId获取对应的全部模板
                String modelId = getPageCache().get("model");
                if (StringUtils.isNotEmpty(modelId)) {
                    builder.add(new QFilter("model", "=", Long.valueOf(modelId)));
                    builder.add(new QFilter("templatestatus", "=", "B").and(new QFilter("templatetype", "=", "4")).or(new QFilter("templatetype", "=", "1")));
                } else {
                    //如果modelId为空
                    builder.add(new QFilter("model", "=", 0));
                }
            }
            //添加选中->查询部分
            else {
                // 所有模板中保留所有选中的模板
                templateIds.retainAll(selectedNodeId);
                // 所有选中的模板id
                List<Long> collect = templateIds.stream().map(Long::parseLong).collect(Collectors.toList());
                builder.add(new QFilter("id", "in", collect));
            }


            templateArr = BusinessDataServiceHelper.load("eb_templateentity", "id, name, number, templatetype", builder.toArrays());

            if (templateArr != null && templateArr.length > 0) {
                // Sorting by number makes the appended rows come in number order.
                DynamicObjectCollection templates = new DynamicObjectCollection();
                Collections.addAll(templates, templateArr);
                templates.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return o1.getString("number").compareTo(o2.getString("number"));
                    }
                });

                Long curSubTaskId = getCurSubTaskId();
                Map<Long, RelTemplateDto> relTemplateDtos = new LinkedHashMap<Long, RelTemplateDto>(16);

                Map<Long, Map<Long, RelTemplateDto>> allSubTaskRelTemplateDtos = this.getSubTaskRelTemplateDtos();
                if (allSubTaskRelTemplateDtos.get(curSubTaskId) != null) {
                    relTemplateDtos = allSubTaskRelTemplateDtos.get(curSubTaskId);
                }

                HashSet<Long> refTemplateIds = new HashSet<Long>(16);
                int index = 0;
                // Already-linked ids come from the cache, but they are collected only when the
                // grid has rows.
                int row = model.getEntryRowCount(TEMPLATE_ENTRY);
                if (row > 0) {
                    for (Map.Entry<Long, RelTemplateDto> entry : relTemplateDtos.entrySet()) {
                        RelTemplateDto refTemplate = entry.getValue();
                        refTemplateIds.add(refTemplate.getId());
                    }
                }

                Set<Long> allSubTaskRelTemplateIds = this.getAllSubTaskRelTemplates();
                for (DynamicObject template : templates) {
                    allSubTaskRelTemplateIds.add(template.getLong("id"));
                }
                Map<Long, Map<String, List<String>>> templateVarInfo = TemplateVarCommonUtil.getTemplateVarInfo(
                        allSubTaskRelTemplateIds);

                model.beginInit();
                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                for (DynamicObject object : templates) {
                    DynamicObject template = object;
                    Long templateid = template.getLong("id");
                    // A template that is already linked, or repeated in the result, is skipped.
                    if (!refTemplateIds.contains(templateid)) {
                        refTemplateIds.add(template.getLong("id"));
                        Long refTemplateId = template.getLong("id");
                        String refName = template.getString("name");
                        String refNumber = template.getString("number");
                        String templateType = template.getString("templatetype");
                        String templateVariable = taskDeployService.getTemplateVariable(modelCacheHelper, templateVarInfo.get(templateid));

                        // The row index counts up from the current row count, so each new template
                        // goes to the end of the grid.
                        index = row++;
                        model.insertEntryRow(TEMPLATE_ENTRY, index);
                        model.setValue("refname", refName, index);
                        model.setValue("refnumber", refNumber, index);
                        model.setValue("templateid", refTemplateId, index);
                        model.setValue("templatetype", templateType, index);
                        model.setValue("template_variable", templateVariable, index);
                        RelTemplateDto relTemplateDto = new RelTemplateDto();
                        relTemplateDto.setId(refTemplateId);
                        relTemplateDto.setName(refName);
                        relTemplateDto.setNumber(refNumber);
                        relTemplateDto.setType(templateType);
                        relTemplateDto.setTaskId(curSubTaskId);
                        relTemplateDto.setTemplateVar(templateVariable);
                        relTemplateDtos.put(template.getLong("id"), relTemplateDto);
                    }
                }

                model.endInit();
                getView().updateView(TEMPLATE_ENTRY);
                // The cache receives the merged map, so a later rebuild of the grid keeps the
                // added rows.
                this.setCacheRelTemplateDtos(curSubTaskId, relTemplateDtos);

                this.markSelectedTemplateNode();

                // Variable tips merge template variables with examine variables for the picked
                // template ids; in hasAll mode these are all tree templates.
                Map<String, Set<String>> examineVarMap = ExamineServiceImpl.getInstance().getExamineVarMap(getModelId(), IDUtils.toLongs(templateIds));
                Map<String, List<String>> afterMergeVarInfo = this.mergeTemplateVarInfo(templateVarInfo, examineVarMap);

                updateVarTips(afterMergeVarInfo);
                setDataChanged(true);
            }
        }
    }

    protected void moveback() {
        this.back(false);
    }

    /**
     * Removes links only after both checks pass. With hasAll, the grid is cleared and this
     * sub-task's cache entry is set to null, which later reads treat as no links. Otherwise the
     * selected rows' template ids are removed from the cached map and those rows are deleted.
     */
    protected void back(boolean hasAll) {
        if (this.checkSelectRefTemplate(hasAll)
                && this.checkSelectRefTemplateApproveBill(hasAll)) {
            Long curSubTaskId = this.getCurSubTaskId();
            IDataModel model = this.getModel();

            if (hasAll) {
                model.deleteEntryData(TEMPLATE_ENTRY);
                this.setCacheRelTemplateDtos(curSubTaskId, null);
            } else {
                EntryGrid entry = (EntryGrid) this.getControl(TEMPLATE_ENTRY);
                int[] selectRows = entry.getSelectRows();

                Map<Long, RelTemplateDto> relTemplateDtos = this.getSubTaskRelTemplateDtos(curSubTaskId);
                for (int selectRow : selectRows) {
                    Long refTemplate = (Long) this.getModel().getValue("templateid", selectRow);
                    relTemplateDtos.remove(refTemplate);
                }
                this.setCacheRelTemplateDtos(curSubTaskId, relTemplateDtos);
                model.deleteEntryRows(TEMPLATE_ENTRY, selectRows);

            }

            this.updateVarTips(null);
            this.markSelectedTemplateNode();
            this.setDataChanged(true);
        }
    }

    /**
     * True lets the move go ahead; hasAll needs no tree selection.
     */
    protected boolean checkSelectTemplate(boolean hasAll) {
        boolean check = true;
        if (hasAll) {
            return check;
        }

        TreeView treeView = (TreeView) getControl(TEMPLATETREE);
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (selectedNodes.size() == 0) {
            check = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "BgSubTaskEditPlugin_19", "epm-eb-formplugin"));
        }
        return check;
    }

    /**
     * Same rule for the right-hand grid: true continues, and hasAll needs no selected rows.
     */
    protected boolean checkSelectRefTemplate(boolean hasAll) {

        boolean check = true;
        if (hasAll) {
            return check;
        }

        EntryGrid refTemplates = (EntryGrid) this.getControl(TEMPLATE_ENTRY);
        int[] rows = refTemplates.getSelectRows();

        if (rows == null || rows.length == 0) {
            check = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。",
                    "BgSubTaskEditPlugin_19", "epm-eb-formplugin"));
        }
        return check;
    }

    /**
     * True allows removal. For the package's year, data type and version, one request pairs every
     * template being removed with every org the sub-task is dispatched to; two templates and three
     * orgs make six pairs. The org view comes from the last org row. Any report process missing
     * from filterApproveBill's result blocks removal and adds its template name to the tip. A
     * missing package row, or no report processes, allows removal.
     */
    private boolean checkSelectRefTemplateApproveBill(boolean hasAll) {

        Map<Long, String> templateIdNameMap = getBackTemplateIdNameMap(hasAll);
        Set<Long> backTemplateIdSet = templateIdNameMap.keySet();
        Long modelId = Convert.toLong(getPageCache().get("model"), 0L);
        Long taskListId = getCurTaskPackageId();

        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "=", taskListId);
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", "year, datatype, version",
                filter.toArray());
        if (taskList == null) {
            return true;
        }
        Long year = taskList.getLong("year");
        Long dataType = taskList.getLong("datatype");
        Long version = taskList.getLong("version");
        QFilter filter11 = new QFilter("task", "=", taskListId);
        filter11.and("taskid", "=", getCurSubTaskId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskorg", "distorg, distorgview", filter11.toArray());
        Set<Long> entityIdSet = new HashSet<>(16);
        long entityViewId = 0L;
        for (DynamicObject dynamicObject : query) {
            Long distOrg = dynamicObject.getLong("distorg");
            entityViewId = dynamicObject.getLong("distorgview");
            entityIdSet.add(distOrg);
        }
        List<BaseRptProcessRequest> baseRptProcessRequests = new ArrayList<>(16);

        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
            for (Long entityId : entityIdSet) {

                for (Long templateId : backTemplateIdSet) {
                    TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId);
                    templateEntityDtoList.add(templateEntityDto);
                }
            }
            BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId,
                    entityViewId, year, dataType, version, templateEntityDtoList);
            baseRptProcessRequests.add(baseRptProcessRequest);
        }
        List<ReportProcess> reportProcessList = ReportProcessAggService.getInstance().getReportProcessList(baseRptProcessRequests);

        if (CollectionUtils.isEmpty(reportProcessList)) {
            return true;
        }
        List<ReportProcess> reportProcesses = ReportProcessAggService.getInstance().filterApproveBill(reportProcessList,
                modelId);
        Set<Long> notApproveRptProcessIdSet = reportProcesses.stream().map(ReportProcess::getId).collect(
                Collectors.toSet());

        Set<String> templateNames = new HashSet<>(16);
        for (ReportProcess reportProcess : reportProcessList) {

            if (!notApproveRptProcessIdSet.contains(reportProcess.getId())) {
                String templateName = templateIdNameMap.get(reportProcess.getTemplateId());
                templateNames.add(templateName);
            }
        }
        if (CollectionUtils.isNotEmpty(templateNames)) {
            getView().showTipNotification(ResManager.loadResFormat("模板[%1]已存在审核单据，不允许移除。",
                    "BgSubTaskEditPlugin_20", "epm-eb-formplugin", String.join(",", templateNames)));
            return false;
        }
        return true;
    }

    /**
     * Maps template id to name for every grid row when hasAll is true, otherwise only for the
     * selected rows.
     */
    private Map<Long, String> getBackTemplateIdNameMap(boolean hasAll) {
        Map<Long, String> result = new HashMap<>(16);
        if (hasAll) {
            DynamicObjectCollection allRows = getModel().getEntryEntity(TEMPLATE_ENTRY);
            if (allRows != null && allRows.size() > 0) {
                for (DynamicObject template : allRows) {
                    result.put(template.getLong("templateid"), template.getString("refname"));
                }
            }
        } else {
            EntryGrid refTemplates = (EntryGrid) getControl(TEMPLATE_ENTRY);
            int[] rows = refTemplates.getSelectRows();
            if (rows.length == 0) {
                return result;
            }
            for (int row: rows){
                Long id = Convert.toLong(getModel().getValue("templateid",row));
                String refname = getModel().getValue("refname",row)+"";
                result.put(id,refname);
            }
        }
        return result;
    }

    //复制或则新增一个子任务
    private void addNewSubTask(Boolean isCopySubTask) {
        // Adds a tab, capped at 50. A copy clones the current task object and its links under a
        // new global id; a new one starts with the monitor logic last stored in the page cache.
        // Both get begin and deadline of now, time 0 and ENABLE status, and are cached. The tab is
        // named with the next number (three tabs give 4) and opened through createSubTaskListBox,
        // which first runs the usual switch checks on the shown tab.
        Map<Long, String> subTaskTabs = getSubTaskTabs();
        if (subTaskTabs.size() >= 50) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可增加50个子任务。", "BgSubTaskEditPlugin_22", "epm-eb-formplugin"));
            return;
        }

        Long curSubTaskId = getCurSubTaskId();
        DynamicObject curTaskInfo = getCurTaskInfo(curSubTaskId);
        Long newTaskId = DB.genGlobalLongId();
        DynamicObject newTask = BusinessDataServiceHelper.newDynamicObject("eb_task");
        if(isCopySubTask){
            newTask = (DynamicObject) OrmUtils.clone(curTaskInfo,true,true);
            this.setCacheRelTemplateDtos(newTaskId, getSubTaskRelTemplateDtos(curSubTaskId));
        }else{
            newTask.set("pretasklogic",getOrCachePreTaskMonitorLogic(null).getValue());
        }
        newTask.set("id",newTaskId);

        // 计划开始时间
        Date now = TimeServiceHelper.now();
        newTask.set("begintime", now);
        // 耗时
        newTask.set("time", 0);
        // 状态
        newTask.set("isclosed", SubTaskStatusEnum.ENABLE.getValue());
        // 结束时间
        newTask.set("deadline", now);

        this.cacheCurSubTask(newTaskId, newTask);


        String tabName = ResManager.loadResFormat("子任务%1", "BgSubTaskEditPlugin_21", "epm-eb-formplugin", subTaskTabs.size() + 1);
        subTaskTabs.put(newTaskId, tabName);
        this.createSubTaskListBox(subTaskTabs, newTaskId);
        this.setDataChanged(true);
    }

    private Map<Long, RelTemplateDto> getCurSubTaskRelTemplateDtos() {
        // Rebuilds the current links from the grid rows in grid order, writes them to the cache
        // and returns them. The grid is authoritative here, and an empty grid stores an empty map.
        Long subTaskId = getCurSubTaskId();
        Map<Long, RelTemplateDto> relTemplateDtos = new LinkedHashMap<Long, RelTemplateDto>(16);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(TEMPLATE_ENTRY);
        if (CollectionUtils.isEmpty(collection)) {
            this.setCacheRelTemplateDtos(subTaskId, relTemplateDtos);
            return relTemplateDtos;
        }
        for (DynamicObject object : collection) {
            Long templateId = object.getLong("templateid");
            RelTemplateDto relTemplateDto = new RelTemplateDto();
            relTemplateDtos.put(templateId, relTemplateDto);
            relTemplateDto.setId(templateId);
            relTemplateDto.setName(object.getString("refname"));
            relTemplateDto.setNumber(object.getString("refnumber"));
            relTemplateDto.setType(object.getString("templatetype"));
            relTemplateDto.setTemplateVar(object.getString("template_variable"));
            relTemplateDto.setTaskId(subTaskId);
        }
        this.setCacheRelTemplateDtos(subTaskId, relTemplateDtos);
        return relTemplateDtos;
    }

    @SuppressWarnings("all")
    private Map<Long, RelTemplateDto> getSubTaskRelTemplateDtos(Long subTaskId) {
        Map<Long, Map<Long, RelTemplateDto>> relTemplateDtos = new HashMap<>(16);
        String cache = getCache("relTemplateDtos");
        if (cache != null) {
            relTemplateDtos = (Map<Long, Map<Long, RelTemplateDto>>) SerializationUtils.deSerializeFromBase64(cache);
        }
        Map<Long, RelTemplateDto> relTemps = new LinkedHashMap<Long, RelTemplateDto>(16);
        if (relTemplateDtos.get(subTaskId) != null) {
            relTemps = relTemplateDtos.get(subTaskId);
        }
        return relTemps;
    }

    @SuppressWarnings("all")
    private Map<Long, Map<Long, RelTemplateDto>> getSubTaskRelTemplateDtos() {
        String cache = getCache("relTemplateDtos");
        if (cache != null) {
            return (Map<Long, Map<Long, RelTemplateDto>>) SerializationUtils.deSerializeFromBase64(cache);
        }

        return new HashMap<>(16);
    }

    /**
     * Returns the union of template ids linked by any sub-task in the cache; to uses it to load
     * variable info for every linked template.
     */
    @Override
    @SuppressWarnings("all")
    protected Set<Long> getAllSubTaskRelTemplates() {
        Set<Long> templateIds = new HashSet<>(16);
        Map<Long, Map<Long, RelTemplateDto>> subTaskRelTemplateDtos = getSubTaskRelTemplateDtos();
        if ((subTaskRelTemplateDtos == null || subTaskRelTemplateDtos.size() == 0)) {
            return templateIds;
        }
        for (Map.Entry<Long, Map<Long, RelTemplateDto>> entry : subTaskRelTemplateDtos.entrySet()) {
            Map<Long, RelTemplateDto> relTemplates = entry.getValue();
            if (relTemplates == null || relTemplates.size() == 0) {
                continue;
            }
            for (Map.Entry<Long, RelTemplateDto> relTemp : relTemplates.entrySet()) {
                templateIds.add(relTemp.getValue().getId());
            }
        }
        return templateIds;
    }

    private void setCacheRelTemplateDtos(Map<Long, Map<Long, RelTemplateDto>> relTemplateDtos) {
        this.setCache("relTemplateDtos", SerializationUtils.serializeToBase64(relTemplateDtos));
    }

    /**
     * Read-modify-write of a single sub-task's entry. Null is allowed and reads back as no links.
     */
    @SuppressWarnings("all")
    private void setCacheRelTemplateDtos(Long subTaskId, Map<Long, RelTemplateDto> taskRelTemplateDtos) {

        Map<Long, Map<Long, RelTemplateDto>> relTemplateDtos = new HashMap<>(16);
        String cache = getCache("relTemplateDtos");
        if (cache != null) {
            relTemplateDtos = (Map<Long, Map<Long, RelTemplateDto>>) SerializationUtils.deSerializeFromBase64(cache);
        }
        relTemplateDtos.put(subTaskId, taskRelTemplateDtos);

        this.setCache("relTemplateDtos", SerializationUtils.serializeToBase64(relTemplateDtos));
    }

    private void cacheCurSubTask(Long subTaskId, DynamicObject subTask) {
        // Uses one key per sub-task, subTask-<id>; getCurTaskInfo checks this key first.
        setCache("subTask-" + subTaskId, SerializationUtils.serializeToBase64(subTask));
    }

    private DynamicObject getCurTaskInfo(Long subTaskId) {

        // Lookup order is the cached copy, then the stored task from the service, then an empty
        // eb_task object, so callers never get null.
        String cache = getCache("subTask-" + subTaskId);
        if (cache != null) {
            return (DynamicObject) SerializationUtils.deSerializeFromBase64(cache);
        }
        DynamicObject dynamicObject = taskDeployService.getSubTaskData(subTaskId);
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_task");
        }
        return dynamicObject;
    }

    private TreeNode getAllNode() {
        // Without a business model there is no tree. Templates of the model whose status is not A
        // and whose dataset belongs to the business model are read in number order and grouped by
        // catalog id. Their ids are cached as templatecacheids for the selection counter and for
        // filtering tree selections in to.
        Long bizModelId = this.getBizModelId();
        if (IDUtils.isEmptyLong(bizModelId)) {
            return null;
        }
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId);

        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter tempStatusQf = new QFilter("templatestatus", "!=", "A");
        QFilter datasetQf = new QFilter("dataset", "in", datasetIds);
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        //获取所有模板的id，用于获取全部移到右侧场景
        Set<String> templateIds = new HashSet<>(16);



        DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate", "eb_templateentity",
                "id,name,number,templatecatalog,templatetype,templatestatus", new QFilter[]{modelQf, tempStatusQf, datasetQf}, "number asc");
        try {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                templateIds.add(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                // Flag 1 marks a template; getNeedDeleteList keeps catalogs that lie above such
                // nodes.
                dataMap.put("flag", "1");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<TreeNode>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
            }
        } finally {
            if (templateDataSet != null) {
                templateDataSet.close();
            }
        }
        getPageCache().put("templatecacheids", SerializationUtils.serializeToBase64(templateIds));
        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        // Catalogs are read by level then sequence, so a parent is met before its children and
        // catalogMap.get(parent) finds it. A catalog with an empty or 0 parent becomes the root;
        // if there are several, the last one read wins.
        DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_templatecatalog", "id,name,number,parent", modelQf.toArray(), "level,sequence");
        try {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");//父id
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {

                    rootNode = treeNode;
                } else {

                    treeNode.setParentid(parent);
                    TreeNode treeNode1 = catalogMap.get(parent);
                    List<TreeNode> children = treeNode1.getChildren();

                    if (children == null) {
                        children = new ArrayList<TreeNode>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);

                }
                // A catalog's templates are set as its children when the catalog is read;
                // sub-catalogs read later are added to its children after them.
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        } finally {
            if (catalogDataSet != null) {
                catalogDataSet.close();
            }
        }

        return rootNode;
    }

    /**
     * 是否复制子任务操作状态
     */
    private boolean isCopySubTask() {
        // Copy mode is signalled only by the presence of the isCopySubTask custom parameter; its
        // value is not read.
        Object isCopySubTask = this.getFormCustomParam("isCopySubTask");
        return isCopySubTask != null;
    }

    /**
     * Turns the cached link order into template positions; [T5, T2] gives T5 0 and T2 1. Report
     * processes are reconciled with these positions. When any template is linked, rule
     * reassignment starts on a pool thread, and the request trace id is copied into that thread so
     * its work stays under the same trace.
     */
    private void afterSaveSubTask(Long taskId) {
        Map<Long, Integer> tempOrder = new HashMap<>(16);
        // 按页面上模板的排序生成分配序号
        Map<Long, RelTemplateDto> templates = getSubTaskRelTemplateDtos(taskId);
        int i = 0;
        for (Map.Entry<Long, RelTemplateDto> relTemplateDtoEntry : templates.entrySet()) {
            RelTemplateDto templateDto = relTemplateDtoEntry.getValue();
            tempOrder.put(templateDto.getId(), i);
            i++;
        }
        // 处理任务流程
        dealTaskProcess(taskId, tempOrder);

        // 重分配报表规则
        if (MapUtils.isNotEmpty(tempOrder)) {
            Long bizModelId = getBizModelId();
            Set<Long> templateIds = tempOrder.keySet();
            final String traceId = RequestContext.getOrCreate().getTraceId();
            EpmThreadPools.CommPools.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                RuleRelationService.getInstance().reassignRuleToTemplateIds(getModelId(), templateIds, bizModelId);
            });
        }
    }

    /**
     * Runs only for a sub-task that already has report processes. Processes of templates that are
     * no longer linked are removed along with their report data; the task flow is updated and the
     * removal logged. Example: processes for T1, T2 and T3 with links {T2, T3} remove T1's. The
     * remaining processes then get their template seq updated.
     */
    private void dealTaskProcess(Long taskId, Map<Long, Integer> tempOrder) {
        // 有分配流程，但模板变动，则需要更新上报流程
        QFilter taskQf = new QFilter("task", "=", taskId);
        if (QueryServiceHelper.exists("eb_taskprocess", taskQf.toArray())) {
            // 原先分配了流程的模板
            Set<Long> templateIdsByDist = taskDeployService.getTaskProcessTemplateIds(taskId);
            // 移除当前仍关联的模板
            templateIdsByDist.removeAll(tempOrder.keySet());
            // 剩余则为需要删除的流程
            if (!templateIdsByDist.isEmpty()) {
                QFilter templateQFilter = new QFilter("template", "in", templateIdsByDist);
                // 删除上报数据
                deleteReportProcess(taskId, templateIdsByDist);
                // 删除上报流程
                DeleteServiceHelper.delete("eb_taskprocess", new QFilter[]{taskQf, templateQFilter});
                // 任务执行流程中心更新
                TaskFlowServiceHelper.executeTaskFlowNodeUpdate(Collections.singleton(taskId),
                        getModelId(), getYearId(), getVersionId(), getDataTypeId());
                this.writeLog("unAllocation", new MultiLangEnumBridge("反分配", "BgSubTaskEditPlugin_23",
                        "epm-eb-formplugin"), new MultiLangEnumBridge("反分配成功", "BgSubTaskEditPlugin_24",
                        "epm-eb-formplugin"));
            }

            QFBuilder qb = new QFBuilder("template", "in", tempOrder.keySet()).add(taskQf);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess", "id", qb.toArrays());
            if (query != null && !query.isEmpty()) {
                List<Long> idList = query.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                // 分块加载
                int inMaxSize = HugeInConfig.inMaxSize();
                // Above HugeInConfig's IN-list limit, the ids are processed in partitions of that
                // size; a limit of 1000 with 2500 ids gives three batches.
                if (query.size() > inMaxSize) {
                    List<List<Long>> partition = Lists.partition(idList, inMaxSize);
                    for (List<Long> ids : partition) {
                        updateTaskProcessTemplateSeq(tempOrder, qb, ids);
                    }
                } else {
                    updateTaskProcessTemplateSeq(tempOrder, qb, idList);
                }
            }
        }
    }

    /**
     * Reuses qb after clearing it, so only the id filter applies. Each process takes its
     * template's new position and is saved only when that differs. Example: a process for T3 with
     * seq 2, while T3 now sits at 1, is saved with 1.
     */
    private void updateTaskProcessTemplateSeq(Map<Long, Integer> tempOrder, QFBuilder qb, List<Long> ids) {
        qb.clear();
        qb.add(new QFilter("id", "in", ids));
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load("eb_taskprocess", "templatetype,template.id,tempseq", qb.toArrays());
        int newSeq = 1;
        if (taskProcess != null && taskProcess.length > 0) {
            List<DynamicObject> needUpdateObjs = new ArrayList<>(16);
            for (DynamicObject dynamicObject : taskProcess) {
                DynamicObject process = dynamicObject;
                int oldSeq = process.getInt("tempseq");
                long templateId = process.getLong("template.id");
                // 新的顺序
                if (tempOrder.get(templateId) != null) {
                    newSeq = tempOrder.get(templateId);
                }
                // 顺序相同则不更新
                if (oldSeq != newSeq) {
                    process.set("tempseq", newSeq);
                    needUpdateObjs.add(process);
                }
            }
            if (!needUpdateObjs.isEmpty()) {
                SaveServiceHelper.save(needUpdateObjs.toArray(new DynamicObject[]{}));
                this.writeLog("save", new MultiLangEnumBridge("修改", "BgSubTaskEditPlugin_26",
                        "epm-eb-formplugin"), new MultiLangEnumBridge("模板顺序更新成功。",
                        "BgSubTaskEditPlugin_25", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Deletes report data for each removed template at every org this sub-task was dispatched to,
     * using the year, data type, version and org view on the form. Nothing happens when there are
     * no orgs or no templates. Each request is marked as a task cancellation.
     */
    private void deleteReportProcess(Long taskId, Set<Long> templateIds) {
        Set<Long> orgIds = TaskDispatchService.getInstance().getTaskDispatchOrgIds(taskId);
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(templateIds)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long modelId = this.getModelId();
        Long year = dataEntity.getLong("year.id");
        Long datatype = dataEntity.getLong("datatype.id");
        Long version = dataEntity.getLong("version.id");
        Long orgView = dataEntity.getLong("orgview.id");
        List<Triple<Long, Long, Long>> pdvTripleList = Collections.singletonList(
                MutableTriple.of(year, datatype, version));

        List<Triple<Long, Long, Integer>> temOrgRangeList = new ArrayList<>(10);
        for (Long templateId : templateIds) {
            for (Long orgId : orgIds) {
                temOrgRangeList.add(MutableTriple.of(templateId, orgId, 10));
            }
        }

        ReportProcessAggService instance = ReportProcessAggService.getInstance();
        List<BaseRptProcessRequest> deleteRptProcessRequests = instance.createDeleteRptProcessRequest(orgView, modelId, pdvTripleList, temOrgRangeList);
        deleteRptProcessRequests.forEach(v -> v.setCancelType(BaseRptProcessRequest.CancelType.TASK));
        instance.deleteReportProcess(deleteRptProcessRequests, modelId);
    }

    /**
     * Any check or uncheck on the tree refreshes the selection counter.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // ( 1 / 1 )
        updateSelectedTemplateLabel();
    }

    /**
     * Counts selected templates out of all tree templates; catalog ids drop out of the
     * intersection. Example: 12 templates, with 3 templates and one catalog selected, shows
     * (3/12).
     */
    private void updateSelectedTemplateLabel() {
        TreeView treeView = (TreeView) getControl(TEMPLATETREE);
        Set<String> templateIds = (Set<String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("templatecacheids"));
        int count = templateIds.size();
        List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
        templateIds.retainAll(selectedNodeIds);
        int selectTem = templateIds.size();

        Label label = (Label) getControl(LABEL_SELECT_TEMPLATE);
        label.setText("(" + selectTem + "/" + count + ")");
    }

    /**
     * Colours each leaf of the cached, pruned tree blue when it is linked to the current sub-task
     * and clears the colour otherwise. Only those leaves are sent to the view.
     */
    private void markSelectedTemplateNode() {
        List<TreeNode> templateNodes = getAllTemplateNodes();
        if (CollectionUtils.isNotEmpty(templateNodes)) {
            Map<Long, RelTemplateDto> subTaskRelTemplates = this.getSubTaskRelTemplateDtos(getCurSubTaskId());
            if (CollectionUtils.isNotEmpty(templateNodes)) {
                for (TreeNode templateNode : templateNodes) {
                    if (subTaskRelTemplates != null && subTaskRelTemplates.containsKey(IDUtils.toLong(templateNode.getId()))) {
                        templateNode.setColor("blue");
                    } else {
                        templateNode.setColor("");
                    }
                }
            }
            TreeView treeView = (TreeView) getControl(TEMPLATETREE);
            treeView.updateNodes(templateNodes);
        }
    }

    /**
     * Returns the leaves of the pruned tree cached in treeCacheName, found depth first by
     * findLeadNodes.
     */
    private List<TreeNode> getAllTemplateNodes() {
        List<TreeNode> templateNodes = new ArrayList<>(10);
        String treeNodeCache = this.getPageCache().get("treeCacheName");
        if (treeNodeCache != null) {
            TreeNode treeNode = SerializationUtils.fromJsonString(treeNodeCache, TreeNode.class);
            this.findLeadNodes(templateNodes, treeNode);
        }
        return templateNodes;
    }

    private void findLeadNodes(List<TreeNode> leafNodes, TreeNode node) {
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                this.findLeadNodes(leafNodes, child);
            }
        } else {
            leafNodes.add(node);
        }

    }

    /**
     * Dispatched sub-tasks may not change their monitor settings; the others are checked for
     * complete settings.
     */
    private void checkTaskMonitor(String operationKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        MonitorOperationEnum monitorOp = MonitorOperationEnum.getEnumByValue(dataEntity.getString("monitorop"));
        PreTaskStatusEnum preTaskStatus = PreTaskStatusEnum.getEnumByValue(dataEntity.getString("pretaskstatus"));
        DynamicObjectCollection relyTasks = dataEntity.getDynamicObjectCollection("relytasks");
        if (taskDeployService.isAssigned(this.getCurSubTaskId())) {
            // 校验受控操作的变化防止丢失任务控制关系
            this.checkTaskMonitorChange(monitorOp, preTaskStatus, relyTasks);
        } else {
            // 校验是否完整的填写了任务受控内容
            this.checkTaskMonitorComplete(operationKey, monitorOp, preTaskStatus, relyTasks);
        }
    }

    /**
     * Compares the monitor operation, the predecessor set and the predecessor status with the
     * stored row. The sets count as equal only when both containment and size agree, so stored {1,
     * 2} against form {1} fails on size.
     */
    private void checkTaskMonitorChange(MonitorOperationEnum monitorOp, PreTaskStatusEnum preTaskStatus, DynamicObjectCollection relyTasks) {
        DynamicObject subTaskData = taskDeployService.getSubTaskData(this.getCurSubTaskId());
        if (subTaskData == null) {
            return;
        }
        MonitorOperationEnum dbMonitorOp = MonitorOperationEnum.getEnumByValue(subTaskData.getString("monitorop"));
        if (dbMonitorOp != monitorOp) {
            throw new KDBizException(ResManager.loadKDString("需要先取消任务下达才能修改受控操作。", "BgSubTaskEditPlugin_32", "epm-eb-formplugin"));
        }

        DynamicObjectCollection dbRelyTasks = subTaskData.getDynamicObjectCollection("relytasks");
        Set<Long> dbRelyTaskIds = dbRelyTasks.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Set<Long> relyTaskIds = relyTasks.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
        if (!dbRelyTaskIds.containsAll(relyTaskIds) || dbRelyTaskIds.size() != relyTaskIds.size()) {
            throw new KDBizException(ResManager.loadKDString("需要先取消任务下达才能修改前置任务。", "BgSubTaskEditPlugin_33", "epm-eb-formplugin"));
        }

        PreTaskStatusEnum dbPreTaskStatus = PreTaskStatusEnum.getEnumByValue(subTaskData.getString("pretaskstatus"));
        if (dbPreTaskStatus != preTaskStatus) {
            throw new KDBizException(ResManager.loadKDString("需要先取消任务下达才能修改前置任务状态。", "BgSubTaskEditPlugin_34", "epm-eb-formplugin"));
        }
    }

    /**
     * Passes when all three parts are set or none is. A partial set blocks the assign operation.
     * On btn_save, which tab switches also pass, it stores a warning that saveTaskPageInfo shows
     * with the success message. Example: with only the operation set, the warning names the two
     * missing parts.
     */
    private void checkTaskMonitorComplete(String operationKey, MonitorOperationEnum monitorOp, PreTaskStatusEnum preTaskStatus, DynamicObjectCollection relyTasks) {
        Set<String> emptyFields = new HashSet<>();
        if (monitorOp == null) {
            emptyFields.add(ResManager.loadKDString("受控操作", "BgSubTaskEditPlugin_36", "epm-eb-formplugin"));
        }
        if (preTaskStatus == null) {
            emptyFields.add(ResManager.loadKDString("前置任务状态", "BgSubTaskEditPlugin_37", "epm-eb-formplugin"));
        }
        if (CollectionUtils.isEmpty(relyTasks)) {
            emptyFields.add(ResManager.loadKDString("前置任务", "BgSubTaskEditPlugin_35", "epm-eb-formplugin"));
        }
        if (emptyFields.isEmpty() || emptyFields.size() == 3) {
            return;
        }
        if ("btn_assign".equals(operationKey)) {
            throw new KDBizException(ResManager.loadResFormat("%1请填写完整,填写完整后才能跳到下达界面。", "BgSubTaskEditPlugin_28",
                    "epm-eb-formplugin", StringUtils.join(emptyFields.toArray(),"、")));
        } else if ("btn_save".equals(operationKey)) {
            storeSaveSuccessWarnInfo(ResManager.loadResFormat("请注意%1为空。","BgSubTaskEditPlugin_29",
                    "epm-eb-formplugin", StringUtils.join(emptyFields.toArray(),"、")));
        }
    }

    private void setTaskMonitorEnable(Long curSubTaskId) {
        boolean assigned = taskDeployService.isAssigned(curSubTaskId);
        // 已下达的子任务不允许修改受控内容
        this.getView().setEnable(!assigned, "monitorop", "relytasks", "pretaskstatus");
    }

    /**
     * Appends to earlier warnings with a full-width comma; checkBeforeSubTaskSwitch clears them at
     * its start.
     */
    private void storeSaveSuccessWarnInfo(String info) {
        String cache = getCache("SaveSuccessWarnInfo");
        setCache("SaveSuccessWarnInfo", cache == null ? info : cache + "，" + info);
    }

    private String getSaveSuccessWarnInfo() {
        return getCache("SaveSuccessWarnInfo");
    }

    private void clearSaveSuccessWarnInfo() {
        setCache("SaveSuccessWarnInfo", null);
    }

    /**
     * Null reads the logic stored in the page cache; otherwise the given logic is stored and
     * returned. The page cache holds one value for all tabs, the last one loaded or changed, and
     * new sub-tasks inherit it.
     */
    private PreTaskMonitorLogic getOrCachePreTaskMonitorLogic(PreTaskMonitorLogic logic) {
        if (logic == null) {
            return PreTaskMonitorLogic.getEnumByValue(getPageCache().get("cachePreTaskMonitorLogic"));
        } else {
            getPageCache().put("cachePreTaskMonitorLogic", logic.getValue());
            return logic;
        }
    }

}
