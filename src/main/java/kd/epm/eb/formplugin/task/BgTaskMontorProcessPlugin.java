/*
 * Fills an entry grid with task-processing rows and lets the user export them or send reminders to
 * the executors of selected rows. When the data model is created, loadEntryData reads a serialized
 * filter from the form's custom parameters. It fetches task packages and processes through
 * TaskProcessUtil and keeps the processes whose status matches at the current date. It then
 * batch-loads user, template and org details and appends one row per process, up to a cap. Each
 * grid bind grays out the names of closed tasks. The remind button enriches per-executor parameter
 * maps from eb_task and opens a modal sender form whose close callback reports success.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.task.process.TaskProcessUtil;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;

/**
 * 任务依赖：任务办理明细表
 */
public class BgTaskMontorProcessPlugin extends AbstractListPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    /**
     * Single grid key shared by the listener setup, the model row access, the styling and the
     * export, so renaming the grid means changing only this constant.
     */
    private final static String entryKey = "entryentity";


    /**
     * Registers this plugin on the grid for both hyperlink clicks and data binding; without the
     * bind listener, closed tasks would keep the default font color.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid=(EntryGrid)this.getControl(entryKey);
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
    }

    /**
     * The "remind" control is routed to click, and items of the "advcontoolbarap" toolbar are
     * routed to itemClick, where "exportdata" is handled.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("remind");
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Rows are built only here, once per new data model; nothing else in the plugin reloads them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadEntryData();
    }

    /**
     * Styles are recomputed on every bind, so they follow the rows currently in the model.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        this.setUnableTaskFontColor();
    }

    /**
     * Compares each row's subtaskstatus with the CLOSE value and builds a gray CellStyle for that
     * row's taskname cell only; for example, with three rows where only row 1 is closed, one style
     * for row 1 is sent. The grid is left untouched when no row matches.
     */
    private void setUnableTaskFontColor() {
        int rowCount = this.getModel().getEntryRowCount(entryKey);
        if (rowCount <= 0) {
            return;
        }
        List<CellStyle> styleList = new ArrayList<>(16);
        for (int i = 0; i < rowCount; i++) {
            if (SubTaskStatusEnum.CLOSE.getValue().equals(getModel().getValue("subtaskstatus", i))) {
                CellStyle style = new CellStyle();
                style.setFieldKey("taskname");
                style.setRow(i);
                style.setForeColor("#999999");
                styleList.add(style);
            }
        }
        if(!styleList.isEmpty()){
            EntryGrid control =  (EntryGrid)this.getControl(entryKey);
            control.setCellStyle(styleList);
        }
    }

    /**
     * Leaves the grid empty when the filter parameter is absent or no process survives the status
     * check.
     */
    private void loadEntryData() {

        TaskProcessFilterInfo taskProcessFilter = this.getTaskProcessFilter();
        if(taskProcessFilter==null){
            return;
        }

        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        Map<Long,TaskPackage> taskPackage = TaskProcessUtil.getSelTaskPackage(taskProcessFilter.getTaskPackageIds());
        List<TaskProcess> taskProcessInfo = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackage,modelId,bizModelId,taskProcessFilter,true,true);

        // One timestamp is taken before filtering, so every process is checked against the same
        // instant.
        Date nowDate = TaskProcessUtil.getNowDate();
        List<TaskProcess> taskProcessList = taskProcessInfo.stream()
                .filter(tp->TaskProcessUtil.checkMatchStatus(tp, nowDate, taskProcessFilter.getTargetStatus()))
                .collect(Collectors.toList());


        if(taskProcessList.isEmpty()){
            return;
        }

        // Ids are gathered first so that users, templates and orgs each cost one IN query instead
        // of one lookup per row.
        Set<Long> refUserIds = new HashSet<Long>(16);
        Map<Long, String> refOrgInfo = new HashMap<>(16);
        Map<Long, String> refOrgNumber = new HashMap<>(16);
        Map<Long, String> refTempInfo = new HashMap<>(16);

        taskProcessList.forEach(taskProcess->{
            // Org and template ids are stored with null placeholders; the key sets become the IN
            // lists, and ids the queries do not return stay null, leaving those cells empty.
            refOrgInfo.put(taskProcess.getOrgId(),null);
            if(taskProcess.getExecUsersId()!=null){
                refUserIds.addAll(taskProcess.getExecUsersId());
            }
            if(taskProcess.getWatchUsersId()!=null){
                refUserIds.addAll(taskProcess.getWatchUsersId());
            }
            refTempInfo.put(taskProcess.getTempId(),null);
        });

        // The users are loaded from cache keyed by id and are looked up later by fillMultiBaseData
        // for the executor and watcher fields.
        Map<Object, DynamicObject> refUserInfo = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number,name", new QFilter("id", "in", refUserIds).toArray());
        QueryServiceHelper.query("eb_templateentity", "id,name", new QFilter("id", "in", refTempInfo.keySet()).toArray()).forEach(obj->{
            refTempInfo.put(obj.getLong("id"),obj.getString("name"));
        });
        // Org names and numbers come from the member tree model of the Entity dimension; the
        // number is kept so reminders can carry it.
        QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,name,number", new QFilter("id", "in", refOrgInfo.keySet()).toArray())
                .forEach(obj->{
                    refOrgInfo.put(obj.getLong("id"),obj.getString("name"));
                    refOrgNumber.put(obj.getLong("id"),obj.getString("number"));
                });



        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryKey);
        // The count starts at 1 and is incremented for every process, whether or not a row is
        // added. After N processes it holds N+1, so a row is added only while fewer than 200000
        // have been counted.
        Count count = new Count(1);

        taskProcessList.forEach(process->{
            if(count.getCount()<200000){
                DynamicObject newRow = entryRows.addNew();
                newRow.set("tasklistname",process.getTaskInfo().getTaskPackage().getName());
                newRow.set("taskname",process.getTaskInfo().getName());
                newRow.set("subtaskstatus",process.getTaskInfo().getSubTaskStatus().getValue());
                newRow.set("orgname",refOrgInfo.get(process.getOrgId()));
                newRow.set("templatename",refTempInfo.get(process.getTempId()));

                newRow.set("state",process.getStatus());
                // taskid and orgnumber are stored on the row because remindUser reads them back
                // from the selected rows.
                newRow.set("taskid",process.getTaskInfo().getId());
                newRow.set("orgnumber",refOrgNumber.get(process.getOrgId()));

                TaskProcessUtil.fillMultiBaseData(newRow,"executors",process.getExecUsersId(), refUserInfo);
                TaskProcessUtil.fillMultiBaseData(newRow,"watchers",process.getWatchUsersId(), refUserInfo);
            }
            count.addOne();
        });
        // The final count is list size plus one, so this tip appears exactly when at least one
        // process was skipped by the cap.
        if(count.getCount()>200000){
            this.getView().showTipNotification(ResManager.loadKDString("数据量太大，仅展示200000行。","BgTaskMontorProcessPlugin_1","epm-eb-formplugin",new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("exportdata".equals(itemKey)) {
            this.exportRowData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if("remind".equals(key)){
            this.remindUser();
        }
    }

    private void exportRowData(){
        // Delegates the export to ImportAndExportUtil with the form name and grid key; taskid and
        // subtaskstatus are passed as a separate set of field keys.
        ImportAndExportUtil.exportEntryData(this.getView().getFormShowParameter().getFormName(),entryKey,this.getView(), Sets.newHashSet(new String[]{"taskid", "subtaskstatus"}), null);
    }

    /**
     * Builds one parameter map per executor of each selected row. It then loads the related
     * eb_task records, adds task, model and period details to every map, and opens a modal sender
     * form with the maps as JSON.
     */
    private void remindUser() {
        // 以选中行的执行人作为消息接收人，逐人组装提醒参数
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
        // 选中行的行索引
        int[] selectRows = entryGrid.getSelectRows();
        // Without a selection, nothing is queried or opened.
        if(selectRows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。","BgTaskMontorProcessPlugin_2","epm-eb-formplugin",new Object[0]));
            return;
        }

        DynamicObjectCollection entryRows =  this.getModel().getEntryEntity(entryKey);
        Set<Long> refUserIds = new HashSet<Long>(16);
        List<Map<String, String>> paramsList = new ArrayList<>();
        for(int index:selectRows){
            DynamicObject row =(DynamicObject)entryRows.get(index);
            DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
            // A row whose executors collection is null adds no maps and no user ids.
            if(executors!=null){
                executors.forEach(obj->refUserIds.add(obj.getLong("fbasedataid_id")));
                String taskid = row.getString("taskid");
                String orgname = row.getString("orgname");
                String orgnumber = row.getString("orgnumber");
                // One UUID per row is shared by all of that row's executor maps; a row with two
                // executors yields two maps with the same id and different receiver values.
                String id = StrUtils.getSimpleUuidIdString();
                executors.forEach(e->{
                    Map<String,String> param = new HashMap<>();
                    param.put("id",id);
                    param.put("taskid",taskid);
                    param.put("receiver",e.getString("fbasedataid_id"));
                    param.put("org.number",orgnumber);
                    param.put("org.name",orgname);
                    paramsList.add(param);
                });
            }
        }

        // Task ids come from the maps, so only rows with executors are queried, and a row with
        // several executors repeats its task id in the IN list.
        Long[] taskids = paramsList.stream().map(e -> Long.valueOf(e.get("taskid"))).toArray(Long[]::new);
        List<DynamicObject> task = QueryServiceHelper.query("eb_task", "id,name,number,org.name,org.number,model.id,model.shownumber,model.name,tasklist.catalog,"
                + "tasklist.datatype.name,tasklist.datatype.number, tasklist.id,tasklist.model.name,tasklist.model.shownumber,tasklist.name,tasklist.number,"
                + "tasklist.version.name, tasklist.version.number,"
                + "tasklist.year.name,tasklist.year.number,tasklist.org.name,tasklist.org.number",
                new QFilter[]{new QFilter("id", "in", taskids)});

        // Enrichment runs before the empty-executor check; with no maps its loop simply does
        // nothing.
        setParamsList(paramsList, task);


        // This also catches rows whose executors collection exists but is empty.
        if(refUserIds.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("当前选择行的执行人为空。","BgTaskMontorProcessPlugin_3","epm-eb-formplugin",new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessage_send");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(Boolean.TRUE);
        // The maps travel as one JSON string, and the action id set on the callback is the one
        // closedCallBack checks.
        formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(paramsList));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * For each map, picks the first eb_task record whose id string equals the map's taskid; if
     * none matches, get(0) throws IndexOutOfBoundsException. model.number is filled from
     * model.shownumber, while model.name is filled from tasklist.model.name.
     */
    private void setParamsList(List<Map<String, String>> paramsList, List<DynamicObject> task) {
        for (Map<String,String> params:paramsList) {
            List<DynamicObject> dynamicObjects = task.stream().filter(e -> e.getString("id").equals(params.get("taskid"))).collect(Collectors.toList());
            DynamicObject dy = dynamicObjects.get(0);
            String taskname =  dy.getString("name");
            String modelNumber =  dy.getString("model.shownumber");
            String modelName =  dy.getString("tasklist.model.name");
            String datatypeNubmer =  dy.getString("tasklist.datatype.number");
            String datatypeName =  dy.getString("tasklist.datatype.name");
            String yearNumber = dy.getString("tasklist.year.number");
            String yearName = dy.getString("tasklist.year.name");
            String versionNumber = dy.getString("tasklist.version.number");
            String versionName = dy.getString("tasklist.version.name");
            String catalog = dy.getString("tasklist.catalog");
            String modelId = dy.getString("model.id");
            // The sender is the current user, so every map gets the same sendid.
            String sendId = UserUtils.getUserId().toString();
            params.put("sendid",sendId);
            params.put("model.number",modelNumber);
            params.put("model.name",modelName);
            params.put("datatype.number",datatypeNubmer);
            params.put("datatype.name",datatypeName);
            params.put("year.number",yearNumber);
            params.put("year.name",yearName);
            params.put("version.number",versionNumber);
            params.put("version.name",versionName);
            params.put("catalog",catalog);
            params.put("taskname",taskname);
            params.put("modelId",modelId);
        }

    }

    /**
     * Deserializes the JSON string passed by the opening form; a missing or empty string yields
     * null, which makes loadEntryData return without rows.
     */
    private TaskProcessFilterInfo getTaskProcessFilter(){
        String paramStr = (String)this.getFormCustomParam("taskProcessFilter");
        if(notEmpty(paramStr)){
            return SerializationUtils.fromJsonString(paramStr, TaskProcessFilterInfo.class);
        }
        return null;
    }



    /**
     * Success is shown only when the sender form returns the string "taskmessageremin"; any other
     * return data, including none, shows nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("taskmessageremin".equals(actionId)){
            if("taskmessageremin".equals(closedCallBackEvent.getReturnData())){
                this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。","BgTaskPersonRemindPlugin_2","epm-eb-formplugin",new Object[0]));
            }
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {

    }


    /**
     * Reads modelId from the custom parameters as a string; an empty value gives 0, and a
     * non-numeric value makes Long.valueOf throw NumberFormatException.
     */
    @Override
    public Long getModelId() {
        String idStr =(String) this.getFormCustomParam("modelId");
        if(this.isEmpty(idStr)){
            return 0L;
        }
        return Long.valueOf(idStr);
    }

    /**
     * Same parsing rule as getModelId, applied to the bizModelId parameter that loadEntryData
     * passes along with the model id.
     */
    public Long getBizModelId(){
        String idStr =(String) this.getFormCustomParam("bizModelId");
        if(this.isEmpty(idStr)){
            return 0L;
        }
        return Long.valueOf(idStr);
    }
}
