/*
 * Backs a list of execution plans (eb_mnt_executeplan) that is always narrowed to one selected
 * model. The chosen model id lives in the page cache under the "model" key, and getqFilter turns
 * it into the list filter, which is used both by the list's own filter hook and by
 * refreshBillList. A replacement ListDataProvider fills the display columns content and channel
 * from each row's announcement. The cancel, execute and delete toolbar buttons first check the
 * selected plans' statuses and ask for confirmation. confirmCallBack then reloads those plans and
 * hands them to handleCancel, handleExecute or a delete, which update schedule records, plan
 * statuses and model modes and write operation logs.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.RemindEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.task.notice.ScheduleHelper;

/**
 * Implements both listener interfaces so one instance can supply the list's data provider and
 * restrict the model F7. They are hooked up in initialize and registerListener.
 */
public class MntExecutePlanListPlugin extends AbstractListPlugin implements CreateListDataProviderListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(MntExecutePlanListPlugin.class);

    /**
     * Serves as the model field key, the page-cache key, the filter property and the custom-param
     * key, so all four must stay the same string.
     */
    private static final String MODEL = "model";
    private static final String BILLLIST = "billlistap";
    private static final String TOOLBARAP = "toolbarap";

    @Override
    public void initialize() {
        // Registers this plugin as the provider factory, so createListDataProvider below is
        // consulted when the list builds its data provider.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // Routes the model field's F7 through beforeF7Select so the pick list is filtered there.
        BasedataEdit modelBaseDate = ((BasedataEdit)this.getView().getControl(MODEL));
        modelBaseDate.addBeforeF7SelectListener(this);
        BillList billList = (kd.bos.list.BillList)this.getControl("billlistap");

        // Appends the model filter to every filter the list applies itself, so list-driven reloads
        // also exclude plans of other models.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter qFilter1 = getqFilter();
                setFilterEvent.getQFilters().add(qFilter1);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model is resolved first from the "model" custom param and, when that is absent, from
        // the user's last selection saved against the parent view.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        if(IDUtils.isNull(modelId)) {
            modelId = UserSelectUtils.getUserSelectModelId(this.getView().getParentView());
        }
        if(IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(MODEL, modelId.toString());
            modelChanged(modelId);
        } else {
            // With no model found nothing is cached, so the refresh below falls back to
            // getqFilter's -1 filter.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "VersionCopyRecordListPlugin_1", "epm-eb-formplugin"));
        }
        refreshBillList();
    }

    /**
     * Clearing the selection matters because the button handlers act on the selected rows. Rows
     * selected under a previous model would otherwise survive the filter change.
     */
    private void refreshBillList() {
        QFilter qFilter1 = getqFilter();
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.setFilter(qFilter1);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * The id must be cached before the refresh, because getqFilter reads the cache and not the
     * field.
     */
    public void modelChanged(Long modelId) {
        this.getPageCache().put(MODEL,modelId.toString());
        this.refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(MODEL.equals(key)){
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model != null) {
                Long modelId = model.getLong("id");
                // Stores the choice against the parent view; afterCreateNewData reads it back when
                // no custom param is given.
                UserSelectUtils.saveUserSelectModelId(this.getView().getParentView(),modelId);
                modelChanged(modelId);
            } else {
                // Emptying the cache makes getqFilter return the -1 filter rather than keep the
                // old model's rows.
                this.getPageCache().put(MODEL, null);
                this.refreshBillList();
            }
        }
    }

    /**
     * Example: a cached "123" gives getModelId() = 123 and the filter model = 123. An empty cache
     * skips getModelId and gives model = -1.
     */
    protected QFilter getqFilter() {
        Long modelIdLong = -1L;
        if (StringUtils.isNotEmpty(this.getPageCache().get(MODEL))) {
            modelIdLong = getModelId();
        }
        return new QFilter(MODEL, "=", modelIdLong);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        beforeCreateListDataProviderArgs.setListDataProvider(
                new ListDataProvider() {

                    @Override
                    public DynamicObjectCollection getData(int start, int limit){
                        // The base provider loads the requested page of rows; only the display
                        // fields of those rows are filled in below.
                        DynamicObjectCollection allRows = super.getData(start,limit);
                        for (DynamicObject allRow : allRows) {
                            DynamicObject announcementcontent = allRow.getDynamicObject("announcementcontent");
                            // Rows with no announcement keep whatever content and channel the base
                            // query returned.
                            if(announcementcontent==null){
                                continue;
                            }
                            StringBuilder content = new StringBuilder();
                            // "\\n" is a Java escape for a backslash followed by n, so the joined
                            // text contains those two characters between the title part and the
                            // body part.
                            content.append(ResManager.loadResFormat("主题：%1;", "MntExecutePlanListPlugin_0", "epm-eb-formplugin", announcementcontent.getString("title")))
                                    .append("\\n")
                                    .append(ResManager.loadResFormat("正文：%1;", "MntExecutePlanListPlugin_19", "epm-eb-formplugin", announcementcontent.getString("content")));
                            allRow.set("content",content.toString());
                            // Popup is listed for every row that has an announcement; the
                            // message-center label is appended only when the announcement pushes
                            // to the message center.
                            boolean pushmessagecenter = allRow.getBoolean("announcementcontent.pushmessagecenter");
                            if(pushmessagecenter){
                                StringBuilder stringBuilder  = new StringBuilder(ResManager.loadKDString("弹窗；","MntExecutePlanListPlugin_1", "epm-eb-formplugin"));
                                stringBuilder.append(ResManager.loadKDString("消息中心；","MntExecutePlanListPlugin_2", "epm-eb-formplugin"));
                                String channel = stringBuilder.toString();
                                allRow.set("channel",channel);
                            }else {
                                String channel = ResManager.loadKDString("弹窗；","MntExecutePlanListPlugin_1", "epm-eb-formplugin");
                                allRow.set("channel",channel);
                            }
                        }

                        // The rows are changed in memory only for display; nothing here is saved.
                        return allRows;
                    }
                });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // Only the model field is restricted; PluginUtils.setModelFilter receives the parent
            // view to build the F7 filter.
            PluginUtils.setModelFilter(e, this.getView().getParentView());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("btn_refresh".equals(itemKey)) {
            // 刷新
            refreshBillList();
        }else if ("btn_executelog".equals(itemKey)) {
            // 执行日志
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_mnt_executeloglist");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setShowTitle(true);
            // getModelId yields 0 when no model is selected, so the log list then opens with model
            // 0.
            formShowParameter.setCustomParam(MODEL, getModelId());
            this.getView().showForm(formShowParameter);
        }else if("btn_cancel".equals(itemKey) || "btn_execute".equals(itemKey) || "btn_delete".equals(itemKey)){
            // 取消、执行、删除
            BillList billList = (BillList)getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if(CollectionUtils.isEmpty(selectedRows)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "MntExecutePlanListPlugin_4", "epm-eb-formplugin"));
                return;
            }
            // 如果是已撤销、已完成的方案，则不可以再撤销；如果不是已撤销的方案，则不可以执行；计划、执行中的方案不可删除
            Set<Object> planIdSet = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
            // Loads the plans with the fields every later step needs, matching the field list
            // confirmCallBack loads again after confirmation.
            DynamicObject[] planDyns = BusinessDataServiceHelper.load("eb_mnt_executeplan",
                    "id,model,plan,status,announcementcontent.starttime,announcementcontent.remind,job_entry,job_entry.plan",
                    new QFilter[]{new QFilter("id", "in", planIdSet)});

            // Cancel is refused if even one selected plan is already CANCEL or END; only WAIT and
            // EXECUTING plans pass.
            if ("btn_cancel".equals(itemKey)) {
                // 取消
                Optional<DynamicObject> first = Arrays.stream(planDyns).filter(x -> PlanStatusEnum.CANCEL.getIndex().equals(x.getString("status"))
                        || PlanStatusEnum.END.getIndex().equals(x.getString("status")))
                        .findFirst();
                if(first.isPresent()){
                    this.getView().showErrorNotification(ResManager.loadKDString("仅计划、执行中的方案可撤销", "MntExecutePlanListPlugin_3", "epm-eb-formplugin"));
                }else{
                    this.getView().showConfirm(ResManager.loadKDString("是否取消所选的执行计划？", "MntExecutePlanListPlugin_9", "epm-eb-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancelCallBack",this));
                }
            }
           else if ("btn_execute".equals(itemKey)){
                // 执行
                if(planDyns.length>1){
                    // Execute works on exactly one plan, because handleExecute later receives
                    // planDyns[0] as the selected plan.
                    this.getView().showErrorNotification(ResManager.loadKDString("单次只能执行一条记录" , "MntExecutePlanListPlugin_7", "epm-eb-formplugin"));
                    return;
                }
                DynamicObject selectPlanDyn = planDyns[0];
                // Only a CANCEL plan can be re-executed.
                if(!PlanStatusEnum.CANCEL.getIndex().equals(selectPlanDyn.getString("status"))){
                    this.getView().showErrorNotification(ResManager.loadKDString("仅已撤销的方案可执行", "MntExecutePlanListPlugin_6", "epm-eb-formplugin"));
                    return;
                }
                // Enforces one live plan per model: any other plan of the current model in WAIT or
                // EXECUTING blocks execution. The selected id is excluded so the plan does not
                // block itself.
                QFilter qFilter = new QFilter(MODEL, "=",getModelId());
                qFilter.and("status", "in", Arrays.asList(PlanStatusEnum.WAIT.getIndex(),PlanStatusEnum.EXECUTING.getIndex()));
                qFilter.and("id", "!=",selectPlanDyn.getLong("id"));
                DynamicObject[] ids = BusinessDataServiceHelper.load("eb_mnt_executeplan", "id",
                        new QFilter[]{qFilter});
                if(ids!=null && ids.length>0){
                    this.getView().showErrorNotification(ResManager.loadKDString("每个体系只能有一条状态为计划或执行中的执行计划", "MntExecutePlanListPlugin_8", "epm-eb-formplugin"));
                    return;
                }
                // Nothing runs yet; the work happens in confirmCallBack when the user answers Yes.
                this.getView().showConfirm(ResManager.loadKDString("是否重新执行已选计划？", "MntExecutePlanListPlugin_10", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("executeCallBack",this));
            }else if ("btn_delete".equals(itemKey)){
                // 删除
                Optional<DynamicObject> first = Arrays.stream(planDyns).filter(x -> PlanStatusEnum.WAIT.getIndex().equals(x.getString("status"))
                        || PlanStatusEnum.EXECUTING.getIndex().equals(x.getString("status")))
                        .findFirst();
                // Delete is refused if any selected plan is still WAIT or EXECUTING, so only
                // CANCEL and END plans can be deleted.
                if(first.isPresent()){
                    this.getView().showErrorNotification(ResManager.loadKDString("仅已撤销、完成的方案可删除", "MntExecutePlanListPlugin_5", "epm-eb-formplugin"));
                }else{
                    this.getView().showConfirm(ResManager.loadKDString("是否删除已选计划？", "MntExecutePlanListPlugin_11", "epm-eb-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteCallBack",this));
                }
            }
        }
    }

    /**
     * Either restarts the plan's schedules and sets its status from the remind lead time, or sends
     * the user to the announcement form when the start time is too close.
     */
    private void handleExecute(DynamicObject[] planDyns, DynamicObject selectPlanDyn) {
        // The threshold is the server time plus 10 minutes (600,000 ms). Example: at 09:00 the
        // threshold is 09:10, so a start time of 09:15 restarts the plan, while 09:05 opens the
        // announcement form.
        Date now = new Date(TimeServiceHelper.now().getTime() + 10 * 60 * 1000);
        // 通告开始时间不早于当前时间 + 10分钟时，重启定时作业并修改计划状态；否则打开通告界面重新设置时间
        Date starttime = selectPlanDyn.getDate("announcementcontent.starttime");
        if(starttime.compareTo(now)>=0){
            // 1、重启定时作业
            Set<String> planIds = new HashSet<>(16);
            // Gathers the schedule ids referenced by the job entries of all given plans; the set
            // keeps each id once.
            for (DynamicObject planDyn : planDyns) {
                DynamicObjectCollection job_entry = planDyn.getDynamicObjectCollection("job_entry");
                for (DynamicObject dynamicObject : job_entry) {
                    planIds.add(dynamicObject.getString("plan.id"));
                }
            }
            if (CollectionUtils.isNotEmpty(planIds)) {
                log.info("重启执行计划：{}", planIds);
                DynamicObject[] load = BusinessDataServiceHelper.load("sch_schedule",
                        "id,status",
                        new QFilter[]{new QFilter("id", "in", planIds)});
                if (load != null && load.length > 0) {
                    for (DynamicObject dynamicObject : load) {
                        // Schedules are set to status "1" before updatePlan, while handleCancel
                        // sets "0" for the same records.
                        dynamicObject.set("status", "1");
                    }
                    ScheduleHelper.updatePlan(load);
                }
            }
            // 2、按提醒时间修改执行计划状态为执行中或计划
            if(planDyns!=null && planDyns.length>0){
                List<String> executeIds = new ArrayList<>(planDyns.length);
                List<String> waitIds = new ArrayList<>(planDyns.length);
                for (DynamicObject planDyn : planDyns) {
                    // The remind value maps to a lead time in milliseconds, and the plan counts as
                    // executing once the current time passes start minus that lead. Example: a
                    // 10:00 start with a 30-minute lead gives 09:30, so at 09:40 the plan becomes
                    // EXECUTING, and at 09:20 it becomes WAIT.
                    RemindEnum remindEnumByIndex = RemindEnum.getRemindEnumByIndex(planDyn.getString("announcementcontent.remind"));
                    Date date= new Date(planDyn.getDate("announcementcontent.starttime").getTime()-remindEnumByIndex.getMillis());
                    if (TimeServiceHelper.now().compareTo(date) > 0){
                        planDyn.set("status", PlanStatusEnum.EXECUTING.getIndex());
                        executeIds.add(planDyn.getString("id"));
                    }else{
                        planDyn.set("status", PlanStatusEnum.WAIT.getIndex());
                        waitIds.add(planDyn.getString("id"));
                    }
                }
                // One operation-log entry is written per resulting status, each listing its plan
                // ids joined by commas.
                MultiLangEnumBridge opName = new MultiLangEnumBridge("执行", "MntExecutePlanListPlugin_16", "epm-eb-formplugin");
                if(CollectionUtils.isNotEmpty(executeIds)){
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("计划ID“%1$s”，状态“%2$s”。", "MntExecutePlanListPlugin_14", "epm-eb-formplugin");
                    OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan",
                            null,  "execute", opName, opDescription,
                            new String[]{String.join(",", executeIds), PlanStatusEnum.EXECUTING.getTitle()});
                }
                if(CollectionUtils.isNotEmpty(waitIds)){
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("计划ID“%1$s”，状态“%2$s”。", "MntExecutePlanListPlugin_14", "epm-eb-formplugin");
                    OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan",
                            null,  "execute", opName, opDescription,
                            new String[]{String.join(",", waitIds), PlanStatusEnum.WAIT.getTitle()});
                }
                // Statuses are saved only after both log entries are written.
                SaveServiceHelper.save(planDyns);
            }
        }else{
            // 跳入通告界面，重新设置时间
            // 打开编辑页
            FormShowParameter formShowParameter = new FormShowParameter();
            // Opens the announcement form modally for this plan's model and id. The plan's status
            // is not changed on this path, and the close callback only refreshes the list.
            formShowParameter.setFormId("eb_announcement");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelid", selectPlanDyn.getLong("model.id"));
            formShowParameter.setCustomParam("planid", selectPlanDyn.getLong("id"));
            formShowParameter.setCloseCallBack( new CloseCallBack(this, "resetExecutePlan"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Reloads the list after the announcement form closes, since its status or time may have
        // changed there.
        if ("resetExecutePlan".equals(actionId)) {
            // 重设执行计划
            refreshBillList();
        }
    }

    /**
     * Stops the plans' schedules, marks the plans CANCEL and moves affected models out of ADMIN
     * mode. planIdSet is only written to the log.
     */
    private void handleCancel(Set<Object> planIdSet, DynamicObject[] planDyns) {
        // 1、修改调度系统信息
        Set<String> planIds = new HashSet<>(16);
        Set<Long> modelIds = new HashSet<>(16);
        for (DynamicObject planDyn : planDyns) {
            DynamicObjectCollection job_entry = planDyn.getDynamicObjectCollection("job_entry");
            for (DynamicObject dynamicObject : job_entry) {
                planIds.add(dynamicObject.getString("plan.id"));
                // A model id is added only inside the job-entry loop, so a plan with no job
                // entries leaves its model's mode untouched.
                modelIds.add(planDyn.getLong("model.id"));
            }
        }
        log.info("修改调度系统信息：{}", planIds);
        if (CollectionUtils.isNotEmpty(planIds)) {
            DynamicObject[] load = BusinessDataServiceHelper.load("sch_schedule",
                    "id,status",
                    new QFilter[]{new QFilter("id", "in", planIds)});
            if (load != null && load.length > 0) {
                for (DynamicObject dynamicObject : load) {
                    // Schedules are set to "0", while handleExecute restores them with "1".
                    dynamicObject.set("status", "0");
                }
                ScheduleHelper.updatePlan(load);
            }
        }
        // 2、修改预算系统信息，改成取消状态
        log.info("修改预算系统信息：{}", planIdSet);

        // 修改eb_mnt_executeplan执行计划的状态为取消状态
        if(planDyns!=null && planDyns.length>0){
            // Every passed plan is set to CANCEL here; the status check happens earlier in
            // itemClick.
            List<String> idSet = new ArrayList<>(planDyns.length);
            for (DynamicObject planDyn : planDyns) {
                planDyn.set("status", PlanStatusEnum.CANCEL.getIndex());
                idSet.add(planDyn.getString("id"));
            }
            MultiLangEnumBridge opName = new MultiLangEnumBridge("取消执行计划", "MntExecutePlanListPlugin_13", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("计划ID“%1$s”，状态“%2$s”。", "MntExecutePlanListPlugin_14", "epm-eb-formplugin");
            OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan",
                    null,  "execute", opName, opDescription,
                    new String[]{String.join(",", idSet), PlanStatusEnum.CANCEL.getTitle()});
            SaveServiceHelper.save(planDyns);
        }
        // 修改epm_model模型的状态为空状态
        if(CollectionUtils.isNotEmpty(modelIds)){
            // Only models still in ADMIN mode are switched to EMPTYMODE; models in any other mode
            // are left as they are.
            QFilter qFilter = new QFilter("id", "in", modelIds);
            qFilter.and("currentmode", "=", CurrentModeEnum.ADMIN.getIndex());
            DynamicObject[] load = BusinessDataServiceHelper.load("epm_model",
                    "id,currentmode",
                    new QFilter[]{qFilter});
            if (load != null && load.length > 0) {
                List<String> idSet = new ArrayList<>(load.length);
                for (DynamicObject dynamicObject : load) {
                    dynamicObject.set("currentmode", CurrentModeEnum.EMPTYMODE.getIndex());
                    idSet.add(dynamicObject.getString("id"));
                }
                log.info("修改体系为编制模式：{}", load.length);
                MultiLangEnumBridge opName = new MultiLangEnumBridge("取消执行计划", "MntExecutePlanListPlugin_13", "epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("修改体系“%1$s”的状态为“%2$s”。", "MntExecutePlanListPlugin_15", "epm-eb-formplugin");
                // Logs the comma-joined ids of the models whose mode was reset.
                OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan",
                        null,  "execute", opName, opDescription,
                        new String[]{String.join(",", idSet), CurrentModeEnum.NORMAL.getDesc()});
                // Models are written with update, whereas the plans above use save.
                SaveServiceHelper.update(load);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes leaves data and list untouched.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billList = (BillList)getControl(BILLLIST);
            // The selection is read again and the plans are reloaded at confirm time; the status
            // checks in itemClick run before the prompt, not here.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if(CollectionUtils.isNotEmpty(selectedRows)){
                Set<Object> planIdSet = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
                DynamicObject[] planDyns = BusinessDataServiceHelper.load("eb_mnt_executeplan",
                        "id,model,plan,status,announcementcontent.starttime,announcementcontent.remind,job_entry,job_entry.plan",
                        new QFilter[]{new QFilter("id", "in", planIdSet)});
                if ("cancelCallBack".equals(callBackId)) {
                    // 0、取消
                    handleCancel(planIdSet, planDyns);
                } else if ("executeCallBack".equals(callBackId)) {
                    // The first loaded plan is used as the one to execute, which relies on
                    // itemClick having allowed only a single plan.
                    handleExecute(planDyns, planDyns[0]);
                } else if ("deleteCallBack".equals(callBackId)) {
                    // 1、删除执行计划
                    if(CollectionUtils.isNotEmpty(planIdSet)){
                        log.info("删除计划：{}", planIdSet);
                        // Deletes by id in one call and then logs the deleted ids joined by
                        // commas.
                        DeleteServiceHelper.delete("eb_mnt_executeplan",new QFilter[]{new QFilter("id", "in", planIdSet)});
                        if(CollectionUtils.isNotEmpty(planIdSet)){
                            Set<String> collect = planIdSet.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());
                            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "MntExecutePlanListPlugin_17", "epm-eb-formplugin");
                            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除执行计划：%1$s。", "MntExecutePlanListPlugin_18", "epm-eb-formplugin");
                            OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan",
                                    null,  "delete", opName, opDescription,
                                    new String[]{String.join(",", collect)});
                        }
                    }

                }
                // Refreshes after any confirmed action, which also clears the selection used by
                // the action.
                refreshBillList();
            }
        }
    }

    /**
     * Example: an empty cache with model 456 in the field returns 456 and caches "456". An empty
     * cache and an empty field return 0 and leave the cache empty.
     */
    @Override
    public Long getModelId() {
        String modelId = getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
            if (model == null) {
                return 0L;
            }
            modelId = model.getString("id");
            getPageCache().put(MODEL, modelId);
        }
        return Long.valueOf(modelId);
    }
}
