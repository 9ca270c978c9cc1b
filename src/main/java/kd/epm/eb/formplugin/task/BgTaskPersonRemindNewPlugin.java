/*
 * A form for reviewing and sending personal reminder messages to task executors. On creation it
 * reads a JSON list of task entries from the show parameter and fills each entry's message
 * template with that entry's values. It groups the entries by id into grid rows, each row holding
 * its receivers. The settings button opens a template editor, and when that editor closes the grid
 * is rebuilt while the executors the user chose are kept. The OK button turns the grid back into
 * one entry per executor and merges entries by receiver. It then either sends the messages at once
 * on a thread pool or creates one scheduled job per receiver. The page cache carries the raw
 * entries, the grouped rows and the chosen executors between these steps.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Implements BeforeF7SelectListener so that the executors field of each row can only pick from
 * that row's original receivers.
 */
public class BgTaskPersonRemindNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {




    private static final String MESSAGE_CONTENT = "messagecontent";
    private static final String SETTING= "setting";

    private static final String BTN_OK= "btnok";
    private static final String BTN_OK_BACK= "btnokback";

    private static final String ENTRYENTITY= "entryentity";
    private static final String RECIPIENT= "recipient";
    private static final Log logger = LogFactory.getLog(BgTaskMessageRemindPlugin.class);

    /**
     * Holds the time chosen for a timed send; it is defaulted in initControl and updateControl and
     * checked in judgeTim.
     */
    private static final String DATETIMEFIELD = "datetimefield";




    /**
     * One map per (id, receiver) pair, with keys such as id, receiver, modelId, sendid and
     * messagedata, the last being the filled template serialized to Base64.
     */
    private List<Map<String, String>> parentParamsValues = new ArrayList<>();

    /**
     * Grid rows keyed by id; the LinkedHashMap keeps first-seen order so that row index i in the
     * grid matches the i-th value when the grid is filled.
     */
    private Map<String,Map<String, Object>> showParamsValues = new LinkedHashMap<>();

    /**
     * Messages keyed by receiver id, so each user gets one merged message however many rows list
     * them.
     */
    private Map<String,Map<String, String>> finalParamsValues = new LinkedHashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加监听
        this.addClickListeners(new String[]{SETTING,BTN_OK,BTN_OK_BACK,RECIPIENT,"datetiming"});
        // Registering this plugin on the executors field is what makes beforeF7Select run when the
        // row's picker opens.
        BasedataEdit control = (BasedataEdit)this.getControl("executors");
        control.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: the template must be filled first because initShowParamsValues copies
        // messagedata, and initControl reads the grouped rows.
        replaceAllMessageData();
        initShowParamsValues();
        initControl();
    }

    /**
     * Fetches the template once, using the first entry's modelId, and gives each entry its own
     * filled copy; an empty entry list fails at get(0) inside getMessageRemind.
     */
    private void replaceAllMessageData() {
        List<String> paramsKeyList = getControlMessageList();
        // 从父页面获取任务参数
        this.getPageCache().put("parentParamsValues",
                this.getView().getFormShowParameter().getCustomParam("parentParamsValues").toString());
        parentParamsValues =
                JSON.parseObject(this.getView().getFormShowParameter().getCustomParam("parentParamsValues").toString(), new TypeReference<List<Map<String, String>>>() {}, new Feature[0]) ;
        // 替换消息内容，获取个人任务提醒的消息
        String messageRemind = SerializationUtils.serializeToBase64(getMessageRemind());
        for (Map<String, String> parentParamsValue : parentParamsValues) {
            // replaceMessageData edits the template in place, so each entry gets its own copy.
            ILocaleString messageData = replaceMessageData(paramsKeyList, parentParamsValue,
                    SerializationUtils.deSerializeFromBase64(messageRemind));
            parentParamsValue.put("messagedata", SerializationUtils.serializeToBase64(messageData));
        }
    }

    /**
     * Example: entries (A, 1), (A, 2), (B, 1) give row A with receivers [1, 2] and row B with [1].
     * A row's other keys, such as messagedata and sendid, come from the first entry seen with that
     * id. A receiver that is missing or not numeric makes Long.valueOf throw.
     */
    private void initShowParamsValues(){
        // 对parentParamsValues按 "id":"receiver"的形式分组显示
        for (Map<String, String> parentParamsValue : parentParamsValues) {
            if (!showParamsValues.containsKey(parentParamsValue.get("id"))) {
                Map<String, Object> showParamsValue = new HashMap<>();
                showParamsValue.putAll(parentParamsValue);
                ArrayList<Long> receivers = new ArrayList<>();
                receivers.add(Long.valueOf(parentParamsValue.get("receiver")));
                showParamsValue.put("receivers",receivers);
                showParamsValues.put(parentParamsValue.get("id"), showParamsValue);
            } else {
                Map<String, Object> showParamsValue = showParamsValues.get(parentParamsValue.get("id"));
                ((ArrayList)showParamsValue.get("receivers")).add(Long.valueOf(parentParamsValue.get("receiver")));
                showParamsValues.put(parentParamsValue.get("id"), showParamsValue);
            }
        }
        // 放入缓存
        this.getPageCache().put("showParamsValues", SerializationUtils.serializeToBase64(showParamsValues));
    }

    /**
     * Fills one grid row per grouped id, and each row's executors default to all of its receivers.
     */
    private void initControl(){
        final IDataModel model = this.getModel();
        // beginInit and endInit wrap the filling so the values are set as initial data, and
        // updateView then refreshes the grid and time field on the client.
        model.beginInit();
        int i = 0;
        // Clearing the rows and creating exactly as many as there are groups keeps the row index i
        // in step with the loop.
        model.deleteEntryData(ENTRYENTITY);
        model.batchCreateNewEntryRow(ENTRYENTITY, showParamsValues.size());
        // The default is now plus 11 minutes, one minute past the 10-minute minimum that judgeTim
        // enforces; for example, at 09:00 the default is 09:11.
        model.setValue(DATETIMEFIELD, new Date(TimeServiceHelper.now().getTime() + 11 * 60 * 1000));
        for (Map<String, Object> showParamsValue : showParamsValues.values()) {
            List receivers = (ArrayList)showParamsValue.get("receivers");
            model.setValue("id", showParamsValue.get("id"), i);
            model.setValue("executors", receivers.toArray(),i);
            ILocaleString localeString = (ILocaleString)SerializationUtils.deSerializeFromBase64((String)showParamsValue.get("messagedata"));
            model.setValue("message", localeString,i);
            model.setValue("sendid",showParamsValue.get("sendid"), i);
            i++;
        }
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(DATETIMEFIELD);

    }

    /**
     * Works like initControl, except each row's executors come from the "executors" cache written
     * by putExecutorsCache before the editor opened, so the user's executor choices survive a
     * template edit.
     */
    private void updateControl(){
        final IDataModel model = this.getModel();
        model.beginInit();
        int i = 0;
        model.deleteEntryData(ENTRYENTITY);
        model.batchCreateNewEntryRow(ENTRYENTITY, showParamsValues.size());
        model.setValue(DATETIMEFIELD, new Date(TimeServiceHelper.now().getTime() + 11 * 60 * 1000));
        Map<String,List<Long>> executorMap = (Map<String,List<Long>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("executors"));
        for (Map<String, Object> showParamsValue : showParamsValues.values()) {
            model.setValue("id", showParamsValue.get("id"), i);
            // This expects every grouped id to be present in the cached map; an id that is missing
            // gives a null list here.
            model.setValue("executors", executorMap.get(showParamsValue.get("id")).toArray(),i);
            ILocaleString localeString = (ILocaleString)SerializationUtils.deSerializeFromBase64((String)showParamsValue.get("messagedata"));
            model.setValue("message", localeString,i);
            model.setValue("sendid",showParamsValue.get("sendid"), i);
            i++;
        }
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(DATETIMEFIELD);

    }

    /**
     * Uses the template saved for the model in eb_task_msg_reminder, and falls back to the
     * built-in default when there is no record or its content is null.
     */
    private ILocaleString getMessageRemind(){
        ILocaleString messageRemind = null;
        Long modelid = Long.valueOf(parentParamsValues.get(0).get("modelId"));
        QFilter qFilters = new QFilter("model", "=", modelid);
        DynamicObject d = (DynamicObject) BusinessDataServiceHelper.loadSingle("eb_task_msg_reminder",
                "id,model,messagecontent", qFilters.toArray());
        if(d == null || d.getString(MESSAGE_CONTENT) == null){
            messageRemind = getDefaultMessage();
        }else{
            messageRemind = d.getLocaleString(MESSAGE_CONTENT);
            // When a GLang value exists but the current locale has none, the string form is copied
            // into the current locale so the current language always gets text.
            if(messageRemind.get("GLang") !=null && messageRemind.getLocaleValue()==null)
                messageRemind.setLocaleValue(messageRemind.toString());

        }
        return messageRemind;
    }

    /**
     * The brace placeholders are the keys that replaceMessageData substitutes, taken from the
     * BgTaskMessageEnum numbers.
     */
    public static LocaleString getDefaultMessage() {
        return ResManager.getLocaleString(
                "{model.name}（{model.number}）下的{org.name}（{org.number}）存在{datatype.name}-{catalog}-{version.name}"
                        + "的{taskname}任务需要您尽快处理。",
                "BgTaskPersonRemindNewPlugin_1", "epm-eb-formplugin");

    }

    /**
     * Selects every row after binding; for example, three groups produce the row indexes [0, 1,
     * 2].
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        // 默认选中全部
        int[] indexrows = new int[this.showParamsValues.size()];
        for (int i = 0; i < this.showParamsValues.size(); i++) {
            indexrows[i] = i;
        }
        entryGrid.selectRows(indexrows, 0);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                sendMessage();
                break;
            case SETTING:
                // The executors are cached before the editor opens because closedCallBack rebuilds
                // the grid and would otherwise reset them to the original receivers.
                putExecutorsCache();
                openMessageRemindEdit();
                break;
            case "btncancel":
                setParentMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a map from row id to the executor user ids currently in that row's multi-select
     * field; a row with no executors maps to an empty list.
     */
    private void putExecutorsCache() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        Map<String, List<Long>> executorMap = new HashMap<>();
        for (DynamicObject row : entryEntity) {
            DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
            List<Long> executorList = new ArrayList<>();
            for (DynamicObject executor : executors) {
                // fbasedataid_id holds the referenced user id inside each entry of the multi-value
                // base-data field.
                executorList.add(executor.getLong("fbasedataid_id"));
            }
            executorMap.put(row.getString("id"), executorList);
        }
        // 放入缓存
        this.getPageCache().put("executors", SerializationUtils.serializeToBase64(executorMap));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // After the editor closes, the template is reloaded from storage, the entries are filled
        // again, and the grid is refilled with the cached executors; the success notice appears
        // only when the editor returns "success".
        if("taskmessageremin".equals(actionId)){
            replaceAllMessageData();
            initShowParamsValues();
            updateControl();
            if ("success".equals(closedCallBackEvent.getReturnData())) {

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "BgTaskPersonRemindNewPlugin_2", "epm-eb-formplugin"));
            }
        }
    }

    private void openMessageRemindEdit() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_task_msg_reminder_edit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        // 将父页面参数传给编辑页面
        formShowParameter.setCustomParam("parentParamsValues", this.getPageCache().get("parentParamsValues"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);


    }

    /**
     * Returns an empty result to the parent and closes, so nothing is sent.
     */
    public void setParentMessage(){
        this.getView().returnDataToParent("");
        this.getView().close();

    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The grouped rows are reread from the page cache instead of being taken from the field.
        showParamsValues = (Map<String,Map<String, Object>>)SerializationUtils.deSerializeFromBase64(
                this.getPageCache().get(
                        "showParamsValues"));
        EntryGrid eg = (EntryGrid)this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        // This uses the row whose executor field is being edited.
        DynamicObject d = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY, beforeF7SelectEvent.getRow());
        String id = d.getString("id");
        ArrayList<Long> receivers = (ArrayList<Long>)showParamsValues.get(id).get("receivers");

        // 只能从该行原有的接收人中选择
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", new HashSet<>(receivers)));
    }

    /**
     * First rebuilds the entries from the grid, so edited messages and executors apply, and then
     * merges them by receiver. judgeTim runs on the calling thread, so a bad time is shown to the
     * user before any work is queued. The form returns "taskmessageremin" to its parent and closes
     * without waiting for the pool task to finish.
     */
    public void sendMessage() {
        getParentParamsValues();
        getFinalParamsValues();
        if (isDatetiming()) {
            Date date = judgeTim();
            EpmThreadPools.CommPools.execute(() -> finalParamsValues.values()
                    .forEach(e -> currentWordTime(date, e)));
        } else {
            EpmThreadPools.CommPools.execute(() -> finalParamsValues.values()
                    .forEach(this::sendMessage));

        }
        this.getView().returnDataToParent("taskmessageremin");
        this.getView().close();
    }

    /**
     * Example: if receiver 1 appears in rows A and B, its message becomes A's text, a newline,
     * then B's text, as one new LocaleString, and its other keys such as id and sendid stay those
     * of row A. Any failure here, including the length check, is logged and rethrown as a
     * KDBizException with the message "error". Entries are added to the existing field content.
     */
    private Map<String,Map<String, String>> getFinalParamsValues() {
        // 按接收人合并消息内容
        for (Map<String, String> parentParamsValue : parentParamsValues) {
            if(!finalParamsValues.containsKey(parentParamsValue.get("receiver"))){
                Map<String, String> finalParamsValue = new HashMap<>(parentParamsValue);
                finalParamsValues.put(parentParamsValue.get("receiver"), finalParamsValue);
            }else{
                Map<String,String > finalParamsValue = null;
                try {
                    finalParamsValue = finalParamsValues.get(parentParamsValue.get("receiver"));
                    ILocaleString s1 = (ILocaleString) SerializationUtils.deSerializeFromBase64(finalParamsValue.get("messagedata"));
                    ILocaleString s2 = (ILocaleString) SerializationUtils.deSerializeFromBase64(parentParamsValue.get("messagedata"));
                    String s = s1.toString() + "\n" + s2.toString();
                    // The merged text is capped at 100000 characters.
                    if(s.length() > 100000){
                        throw new KDBizException(ResManager.loadKDString("收件人字数不能超过100000。",
                                "BgTaskPersonRemindNewPlugin_12", "epm-eb-formplugin"));
                    }
                    finalParamsValue.put("messagedata", SerializationUtils.serializeToBase64(new LocaleString(s)));
                } catch (Exception e) {
                    logger.error("error", e);
                    throw new KDBizException("error");
                }
                finalParamsValues.put(parentParamsValue.get("receiver"), finalParamsValue);
            }
        }

        return finalParamsValues;
    }

    /**
     * Produces one entry per (row, executor) pair, so a row with no executors produces none. Each
     * entry carries the row's id, message and sendid. The result replaces parentParamsValues,
     * which getFinalParamsValues then reads.
     */
    private List<Map<String, String>> getParentParamsValues() {

        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Map<String, String>> newParamsValues = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
            for (DynamicObject executor : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", row.getString("id"));
                parentParamsValue.put("receiver", executor.getString("fbasedataid_id"));
                ILocaleString message = row.getLocaleString("message");
                parentParamsValue.put("messagedata", SerializationUtils.serializeToBase64(message));
                parentParamsValue.put("sendid", row.getString("sendid"));
                newParamsValues.add(parentParamsValue);
            }
        }
        parentParamsValues = newParamsValues;
        return newParamsValues;
    }
    /**
     * Replaces each {key} with the entry's value for that key in every language of the template,
     * changing the template it is given. Keys whose value is null are left in place. Example: with
     * taskname=Budget, "{taskname}" becomes "Budget". The values go through String.replaceAll, so
     * a '$' or '\' in a value has special meaning in the replacement.
     */
    private ILocaleString replaceMessageData(
            List<String> paramsKeyList,
            Map<String, String> parentParamsValue, ILocaleString messageData){
        for (String s : paramsKeyList) {
            // The braces are escaped because replaceAll treats the pattern as a regular
            // expression.
            String t = "\\{"+ s + "\\}";
            if (parentParamsValue.get(s) != null) {
                for (Map.Entry<String, String> entry : messageData.entrySet()) {
                    String replace = entry.getValue();
                    replace = replace.replaceAll(t, parentParamsValue.get(s));
                    messageData.put(entry.getKey(), replace);
                }
            }
        }
        return messageData;
    }
    private MessageInfo messageCenter(Map<String, String> parentParamsValue) {
        MessageInfo messageInfo = new MessageInfo();
        // Each message goes to exactly one user, the entry's receiver.
        messageInfo.setUserIds(Collections.singletonList(Long.valueOf(parentParamsValue.get("receiver"))));
        messageInfo.setTitle(ResManager.loadKDString("消息提醒", "BgTaskPersonRemindNewPlugin_4",
                "epm-eb-formplugin"));
        ILocaleString localeString = (ILocaleString) SerializationUtils.deSerializeFromBase64(parentParamsValue.get("messagedata"));
        messageInfo.setMessageContent(localeString);
        // The sender is the entry's sendid when it is present, otherwise the current user.
        if(StringUtils.isNotEmpty(parentParamsValue.get("sendid"))) {
            messageInfo.setSenderId(Long.valueOf(parentParamsValue.get("sendid")));
        }else{
            messageInfo.setSenderId(UserUtils.getUserId());
        }

        messageInfo.setType("message");

        messageInfo.setEntityNumber("eb_task_msg_reminder");
        messageInfo.setPubaccNumber("systempubacc");

        return messageInfo;
    }
    /**
     * Requires a time at least 10 minutes after now; for example, at 09:00 a time of 09:05 is
     * rejected and 09:11 is accepted. A null time is rejected with its own message.
     */
    private Date judgeTim() {
        Date date = (Date)this.getModel().getValue(DATETIMEFIELD);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 10);
        Date afterTenMinutesDate = cal.getTime();
        if (date ==null){
            throw new KDBizException(ResManager.loadKDString("请按要求填写“定时时间”。",
                    "BgTaskPersonRemindNewPlugin_6", "epm-eb-formplugin"));
        }
        else if (date.before(afterTenMinutesDate)) {
            throw new KDBizException(ResManager.loadKDString("开始时间比当前时间少于10分钟，请重新设置。",
                    "BgTaskPersonRemindNewPlugin_5", "epm-eb-formplugin"));
        }
        return date;
    }
    /**
     * Sends immediately through the message center, then writes an operation log entry whose
     * argument is the Base64 message data.
     */
    private void sendMessage(Map<String, String> parentParamsValue) {
        MessageInfo messageInfo = messageCenter(parentParamsValue);
        MessageCenterServiceHelper.sendMessage(messageInfo);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("向任务执行人发送消息提醒。",
                "BgTaskPersonRemindNewPlugin_7", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("发送消息：%1$s。",
                "BgTaskPersonRemindNewPlugin_8", "epm-eb-formplugin");
        OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_task_msg_reminder", null,
                "notify", opName, opDescription, new String[] {parentParamsValue.get("messagedata") });
    }

    private boolean isDatetiming(){
        // Reads the timed-send checkbox, which decides between scheduling and sending at once.
        return (boolean)this.getModel().getValue("datetiming");

    }

    /**
     * Schedules the job for one receiver, then closes the view.
     */
    private void currentWordTime(Date date, Map<String,String> parentParamsValue) {
        createSchedule(date, parentParamsValue);
        this.getView().close();
    }

    /**
     * 消息提醒任务创建
     *
     * @param dateTime 定时发送时间
     * @param parentParamsValue 消息参数
     */
    public void createSchedule(Date dateTime, Map<String, String> parentParamsValue) {
        // Any failure while creating the job or plan is logged and reported to the parent as
        // "fail" instead of being thrown.
        try {
            String jobId = createJob(parentParamsValue);
            createPlan(jobId, dateTime);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("向任务执行人发送消息提醒。",
                    "BgTaskPersonRemindNewPlugin_7", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("发送消息：%1$s。",
                    "BgTaskPersonRemindNewPlugin_8", "epm-eb-formplugin");
            OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_task_msg_reminder", null,
                    "notify", opName, opDescription, new String[] {parentParamsValue.get("messagedata") });
            // "success" is returned to the parent only after both the job and its plan exist and
            // the log is written.
            this.getView().returnDataToParent("success");
        } catch (Exception e) {
            logger.error(e);
            this.getView().returnDataToParent("fail");
        }
    }

    private String createJob(Map<String, String> parentParamsValue) {
        // These are the parameters for the MessageCalTaskNew job class: the receiver goes in as a
        // Base64-serialized set of one id string, and the message stays in its Base64 form.
        Map<String, Object> params = new HashMap<>(16);
        params.put("executorid", SerializationUtils.serializeToBase64(new HashSet<>(Collections.singleton(parentParamsValue.get("receiver")))));
        params.put("message", parentParamsValue.get("messagedata"));
        params.put("sendid", parentParamsValue.get("sendid"));
        params.put("title", ResManager.loadKDString("消息提醒", "BgTaskPersonRemindNewPlugin_4",
                "epm-eb-formplugin"));
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadResFormat("任务提醒_%1", "BgTaskPersonRemindNewPlugin_9",
                "epm-eb-formplugin", new Object[] { RequestContext.get().getUserName() }));
        // A generated string id gives each job its own unique number.
        jobInfo.setNumber(DBServiceHelper.genStringId());
        String taskClassName = "kd.epm.eb.formplugin.task.MessageCalTaskNew";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(params);

        // The job runs with org id 0 as the current user and is allowed to run concurrently, so
        // the scheduled jobs of several receivers do not block each other.
        jobInfo.setRunByOrgId(0L);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunConcurrently(true);
        jobInfo.setAppId("bgmd");
        DispatchService service = (DispatchService)ServiceLookup.lookup(DispatchService.class, "bgmd");
        // JobDispatcher.createJob is called through the bgmd dispatch service, and its result is
        // turned into the job id string that createPlan links to.
        Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob",
                new Object[] { jobInfo });
        return String.valueOf(obj);
    }

    /**
     * 启动计划任务
     *
     * @param jobId 任务ID
     */
    private void createPlan(String jobId, Date dateTime) {
        PlanInfo planInfo = new PlanInfo();
        // The plan is bound to the job created just before it, through the job id.
        planInfo.setJobId(jobId);
        planInfo.setNumber(DBServiceHelper.genStringId());
        planInfo.setName(ResManager.loadKDString("任务提醒", "BgTaskPersonRemindNewPlugin_10",
                "epm-eb-formplugin"));
        // The plan starts at the chosen time, and its end time is one day after the start.
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(dateTime);
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(dateTime);
        endTime.add(Calendar.DAY_OF_MONTH, 1);

        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);
        // Uses the same bgmd dispatch service as createJob, this time to register the plan that
        // starts the job at the chosen time.
        DispatchService service = (DispatchService)ServiceLookup.lookup(DispatchService.class, "bgmd");
        service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan",
                new Object[] { planInfo });

    }


    /**
     * Collects the placeholder keys from BgTaskMessageEnum in enum order; replaceMessageData
     * substitutes them in this order.
     */
    private List<String> getControlMessageList() {
        List<String> controlMessages = new ArrayList<>(16);
        for (BgTaskMessageEnum controlMessageEnum : BgTaskMessageEnum.values()) {
            controlMessages.add(controlMessageEnum.getNumber());
        }
        return controlMessages;
    }

}
