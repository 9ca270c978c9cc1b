/*
 * Runs the list page for data-collection execution plans (entity eb_collectionexecute) within one
 * chosen model. The model field on the page feeds getModelId, which filters the list and is passed
 * to the forms the page opens and to scheduled jobs. Toolbar clicks route to enable/disable,
 * execute, delete and execute-log handlers. Enabling a plan whose executeplan is "timerexecute"
 * creates a scheduler job and a trigger plan and stores their ids on the plan row; disabling
 * removes them. Deletion takes two steps: deleteCheckout caches the deletable ids and a result
 * message in the page cache, and the confirm callback reads them back to delete.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * description ：执行数据采集
 */
public class ExecuteCollectionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Shared watch logger, used for date-parse failures and to record the ids removed by delete.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ExecuteCollectionListPlugin.class);

    /**
     * Key of the model basedata field, and also the column the list is filtered on in setFilter
     * and the property watched in propertyChanged.
     */
    private static final String MODEL = "model";
    /**
     * Key of the bill list control; every selection read, selection clear and refresh in this
     * class goes through this key.
     */
    private final static String BILLLIST_KEY = "billlistap";


    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = getControl("filtercontainerap");
        // The filter container takes its filter fields from the eb_collectionconfig form rather
        // than from the entity shown in the list.
        fc.setBillFormId("eb_collectionconfig");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Restores the model the user last chose. When none is found a tip is shown and the list
        // is not refreshed, so getModelId returns 0 until a model is picked.
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(getView(),MODEL,false);
        if (IDUtils.isNull(model)){
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExecuteCollectionListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }else{
            this.getModel().setValue(MODEL,model);
        }
        // The refresh runs setFilter again, so the list now shows only rows of the model just set.
        refrushBillList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick, the F7 listener limits the models offered, and the
        // hyperlink listener is attached to the bill list.
        this.addItemClickListeners("toolbarap");
        BasedataEdit model = (BasedataEdit) getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        BillList control =  getControl(BILLLIST_KEY);
        control.addHyperClickListener(this);
    }

    /**
     * 刷新数据列表
     */
    private void refrushBillList() {
        BillList billList = getControl(BILLLIST_KEY);
        // Clearing the selection before the refresh means later toolbar actions read no keys left
        // over from the previous list.
        billList.clearSelection();
        billList.refresh();
    }

    public void click(EventObject evt) {
        super.click(evt);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only form operations are inspected; operations from any other source pass through
        // unchanged.
        if(args.getSource() instanceof FormOperate){
            String operation = ((FormOperate)args.getSource()).getOperateKey();
            if("delete".equals(operation)){
                // The same enabled-row check runs for the form delete operation; the operation is
                // cancelled so deletion happens only through the confirm dialog.
                this.deleteCheckout();
                args.setCancel(true);
            }
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // btn_invoke and btn_stop share one handler that branches on the key; keys not listed here
        // do nothing.
        switch (key) {
            case "btn_invoke":
            case "btn_stop":
                itemClickInvoke(key);
                break;
            case "execute":
                itemClickExecute();
                break;
            case "bar_delete":
                deleteCheckout();
                break;
            case "executelog":
                itemClickExecuteLog();
                break;
        }
    }

    private void itemClickExecuteLog() {
        ListShowParameter lsp = new ListShowParameter();
        // The page id joins the bill form id as read at this point, the current model id and this
        // page's own id.
        lsp.setPageId(lsp.getBillFormId() + this.getModelId() + "_" + this.getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_datagatherdata");
        lsp.setCustomParam("modelId", String.valueOf(this.getModelId()));
        // Only gather records of the current model are listed; with no model chosen the filter
        // becomes model = 0.
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", this.getModelId())));
        this.getView().showForm(lsp);
    }

    /**
     * 执行按钮操作
     */
    private void itemClickExecute() {
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Exactly one row is needed; an empty selection and a multi-row selection get the same
        // error.
        if (selectedRows.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一行记录。", "ExecuteCollectionListPlugin_23", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object pk = selectedRows.getPrimaryKeyValues()[0];
        //判断当前方案是否过期、或未生效
        QFBuilder qfBuilder = new QFBuilder("id", "=", pk);
        // Reads only the enabled flag and the validity window. If the row no longer exists the
        // result is null and the method returns without a message.
        DynamicObject queryOne = QueryServiceHelper.queryOne("eb_collectionexecute", "status,startdate,enddate", qfBuilder.toArray());
        if (queryOne == null) {
            return;
        }
        if (!queryOne.getBoolean("status")) {
            this.getView().showTipNotification(ResManager.loadKDString("请启用方案后执行。", "ExecuteCollectionListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Date startdate = queryOne.getDate("startdate");
        Date enddate = queryOne.getDate("enddate");
        Date now = TimeServiceHelper.now();
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
        Date parse = null;
        try {
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, so the comparisons
            // below work on whole days. A parse failure is logged and rethrown as a business
            // exception.
            parse = sim.parse(sim.format(now));
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        if (parse != null){
            // Rejects when today is before the start day or the end day is before today, so both
            // bounds are inclusive. If today equals the end day, the plan still runs.
            if (DateTimeUtils.dayBefore(parse, startdate) || DateTimeUtils.dayBefore(enddate, parse)) {
                this.getView().showTipNotification(ResManager.loadKDString("日期不在方案生效期间内。", "ExecuteCollectionListPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // An empty list from the service for this model and plan stops here with a tip about
        // enabling a collection config or checking permissions.
        List<Long> executeProjectByEntity = DataCollectionService.getExecuteProjectByEntity(this.getModelId(), (Long) pk);
        if (executeProjectByEntity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无可执行的配置方案，请启用采集配置方案或检查相关权限。", "ExecuteCollectionListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        openFormCollection(pk);
    }

    /**
     * 打开执行采集界面
     */
    private void openFormCollection(Object pk) {
        FormShowParameter fsp = new FormShowParameter();
        // A modal form that receives executeId and modelId as strings. The close callback id
        // "message" is matched in closedCallBack.
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("eb_collectionexecutedata");
        fsp.setCaption(ResManager.loadKDString("执行数据采集", "ExecuteCollectionListPlugin_3", "epm-eb-formplugin", new Object[0]));
        fsp.setCustomParam("executeId", String.valueOf(pk));
        fsp.setCustomParam("modelId", String.valueOf(this.getModelId()));
        fsp.setCloseCallBack(new CloseCallBack(this, "message"));
        this.getView().showForm(fsp);
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("message".equals(actionId)) {
            // A return value of "0" means failure, and any other non-empty value means success.
            // Null or empty shows nothing, for example when the form is closed without returning
            // data.
            String returnData = (String) evt.getReturnData();
            if (StringUtils.isNotEmpty(returnData)) {
                if (StringUtils.equals(returnData, "0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("执行失败。", "ExecuteCollectionListPlugin_20", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ExecuteCollectionListPlugin_19", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 删除校验
     */
    private void deleteCheckout() {
        // Loads the selected plans with their status so they can be split into enabled rows, which
        // are kept, and disabled rows, which are deleted.
        DynamicObject[] load = getDynamicStatus();
        List<Long> deleteIds = new ArrayList<>(16);
        List<Long> cannotDelete = new ArrayList<>(16);
        // Zero loaded rows covers both an empty selection and selected ids that no longer exist in
        // the database.
        if (load.length > 0) {
        for (DynamicObject dynamicObject : load) {
            boolean status = dynamicObject.getBoolean("status");
            Long id = dynamicObject.getLong("id");
            // Enabled plans are never deleted. They are only counted to choose the message.
            if (status) {
                cannotDelete.add(id);
            } else {
                deleteIds.add(id);
            }
        }

            // Mixed selection. For example, with three rows where one is enabled, two ids are
            // cached and the confirm dialog is shown. The cached message tells the user the
            // enabled row was skipped. Ids and message go into the page cache so confirmCallBack
            // can read them after the dialog closes.
            if (deleteIds.size() > 0 && cannotDelete.size() > 0) {
                this.getPageCache().put("message", ResManager.loadKDString("删除成功，已跳过已启用无法删除的方案。", "ExecuteCollectionListPlugin_17", "epm-eb-formplugin", new Object[0]));
                this.getPageCache().put("deleteIds", SerializationUtils.serializeToBase64(deleteIds));
                this.getView().showConfirm(ResManager.loadKDString("确认删除?", "ExecuteCollectionListPlugin_16", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteProject", this));
            } else if (deleteIds.size() == 0 && cannotDelete.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("方案已启用，不允许删除。", "ExecuteCollectionListPlugin_4", "epm-eb-formplugin", new Object[0]));
            } else if (deleteIds.size() > 0) {
                this.getPageCache().put("message", ResManager.loadKDString("删除成功。", "ExecuteCollectionListPlugin_18", "epm-eb-formplugin", new Object[0]));
                this.getPageCache().put("deleteIds", SerializationUtils.serializeToBase64(deleteIds));
                this.getView().showConfirm(ResManager.loadKDString("确认删除?", "ExecuteCollectionListPlugin_16", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteProject", this));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录。","ExecuteCollectionListPlugin_23","epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * 获取DynamicObject[]
     */
    private DynamicObject[] getDynamicStatus() {
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Primary keys are cast to Long one by one; a key of another type would fail the cast
        // here.
        List<Long> selectId = new ArrayList<>(primaryKeyValues.length);
        for (Object value : primaryKeyValues) {
            selectId.add((Long) value);
        }
        QFBuilder qfBuilder = new QFBuilder(new QFilter("id", "in", selectId));
        // Loads full objects with the fields listed in getSelectExecuteFilter, restricted to the
        // selected ids.
        return BusinessDataServiceHelper.load("eb_collectionexecute", getSelectExecuteFilter(), qfBuilder.toArray());
    }

    /**
     * 启用,禁用操作
     */
    private void itemClickInvoke(String key) {
        //获取点击行数据
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection is refused for both enable and disable with the same error.
        if (selectedRows.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要启用的数据。", "ExecuteCollectionListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object[] keyValues = selectedRows.getPrimaryKeyValues();
        List<Long> objects = new ArrayList<>(keyValues.length);
        for (Object keyValue : keyValues) {
            objects.add((Long) keyValue);
        }
        //查询所选的执行方案
        DynamicObject[] load = DataCollectionService.getQueryExecuteProject(objects);
        if (load.length == 0) {
            return;
        }
        // success holds rows changed in this call, invokes holds rows already in the target state
        // and skipped, and expiryDate (used only when enabling) holds rows whose end day has
        // passed.
        List<Long> success = new ArrayList<>(16);
        List<Long> invokes = new ArrayList<>(16);
        List<Long> expiryDate = new ArrayList<>(16);
        if ("btn_invoke".equals(key)) {
            for (DynamicObject dynamicObject : load) {
                long id = dynamicObject.getLong("id");
                boolean status = dynamicObject.getBoolean("status");
                // A plan that is already enabled is left unchanged and only counted as skipped.
                if (status) {
                    invokes.add(id);
                } else {
                    Date startdate = dynamicObject.getDate("startdate");
                    Date enddate = dynamicObject.getDate("enddate");

                    Date now = TimeServiceHelper.now();
                    SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
                    Date parse = null;
                    try {
                        parse = sim.parse(sim.format(now));
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        throw new KDBizException(e.getMessage());
                    }
                    if (parse != null){
                        // A plan is enabled only when start day ≤ today ≤ end day, compared on
                        // whole days. A plan whose start day is still ahead goes into no list,
                        // keeps its status and adds nothing to the message.
                        if (DateTimeUtils.dayBefore(startdate, parse) || DateTimeUtils.dayEquals(startdate, parse)) {
                            if (DateTimeUtils.dayBefore(parse, enddate) || DateTimeUtils.dayEquals(parse, enddate)) {
                                //当前日期在方案生效期间内，启用执行方案
                                dynamicObject.set("status", true);
                                //创建或启用定时任务。
                                String executeplan = dynamicObject.getString("executeplan");
                                // Only plans whose executeplan is "timerexecute" get a scheduler
                                // job and plan. Their ids are written onto the object here and
                                // saved below.
                                if ("timerexecute".equals(executeplan)) {
                                    this.createSchedule(id, dynamicObject);
                                }
                                success.add(id);
                            } else {
                                expiryDate.add(id);
                            }
                        }
                    }
                }
            }
        } else {
            // Used to remove the scheduler job and schedule of each plan being disabled.
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            for (DynamicObject dynamicObject : load) {
                long id = dynamicObject.getLong("id");
                boolean status = dynamicObject.getBoolean("status");

                if (!status) {
                    invokes.add(id);
                } else {
                    dynamicObject.set("status", false);
                    //禁用删除定时任务。
                    String jobid = dynamicObject.getString("jobid");
                    String scheduleid = dynamicObject.getString("scheduleid");
                    // Scheduler entries are removed only when both ids are present. A plan missing
                    // either one is still marked disabled.
                    if (StringUtils.isNotEmpty(jobid) && StringUtils.isNotEmpty(scheduleid)) {
                        scheduleManager.afterDeleteJob(jobid);
                        scheduleManager.afterDeleteSchedule(scheduleid);
                    }
                    success.add(id);
                }
            }
        }

        // Saves every loaded row in one call, unchanged ones included. This is also what stores
        // the job and schedule ids set by createSchedule.
        SaveServiceHelper.save(load);
        //提示信息
        if ("btn_invoke".equals(key)) {
            // Examples for enable: one already enabled and one enabled now takes this branch.
            // Nothing enabled with only expired rows takes the date tip. Only successes takes the
            // plain success. When all three lists are empty, no message or operation log is
            // written.
            if ((invokes.size() > 0 || expiryDate.size() > 0) && success.size() > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功，跳过已启用或当前日期不在方案生效期间内。", "ExecuteCollectionListPlugin_12", "epm-eb-formplugin", new Object[0]));
                writeLog("enable", new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                                "启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin"),
                        new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                                "采集执行方案启用成功", "AbstractMultiReportPlugin_137", "epm-eb-budget"));
            } else if (invokes.size() > 0 && success.size() == 0 && expiryDate.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("方案已启用。", "ExecuteCollectionListPlugin_13", "epm-eb-formplugin", new Object[0]));
            } else if (expiryDate.size() > 0 && (success.size() == 0 || invokes.size() == 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("日期不在方案生效期间内。", "ExecuteCollectionListPlugin_21", "epm-eb-formplugin", new Object[0]));
            } else if ((invokes.size() == 0 || expiryDate.size() == 0) && success.size() > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ExecuteCollectionListPlugin_6", "epm-eb-formplugin", new Object[0]));
                writeLog("enable", new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                                "启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin"),
                        new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                                "采集执行方案启用成功", "AbstractMultiReportPlugin_137", "epm-eb-budget"));
            }
        } else {
            // Disable uses the same pattern without the date list: mixed gives the skip message,
            // only changes gives plain success, only already-disabled gives the tip. An operation
            // log is written only when something changed.
            if (invokes.size() > 0 && success.size() > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功，跳过已禁用方案。", "ExecuteCollectionListPlugin_14", "epm-eb-formplugin", new Object[0]));
                writeLog("disable", new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                                "禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin"),
                        new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                                "采集执行方案禁用成功", "AbstractMultiReportPlugin_144", "epm-eb-budget"));
            } else if (invokes.size() == 0 && success.size() > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExecuteCollectionListPlugin_9", "epm-eb-formplugin", new Object[0]));
                writeLog("disable", new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                                "禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin"),
                        new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                                "采集执行方案禁用成功", "AbstractMultiReportPlugin_144", "epm-eb-budget"));
            } else if (invokes.size() > 0 && success.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("方案已禁用。", "ExecuteCollectionListPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
        }
        // After the lists are cleared, the selection is dropped and the list reloaded so the new
        // status values appear.
        invokes.clear();
        success.clear();
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 查询字段
     */
    private String getSelectExecuteFilter() {
        // Field list for getDynamicStatus. It includes the scheduling fields and the jobid and
        // scheduleid columns, not only the id and status that the delete check reads.
        return "id,status,executeplan,startdate,enddate,supervisors,remind,lastdate,timefield,settleddate,effday,expday,datetimefield,jobid,scheduleid";
    }

    /**
     * 创建或启用定时任务。
     */
    private void createSchedule(Long id, DynamicObject load) {
        // The job is created first because the trigger plan is linked to the job id. Both ids are
        // set on the object only; the caller's save stores them.
        String jobId = createJob(load, id);
        String plan = createPlan(jobId, load);
        load.set("jobid", jobId);
        load.set("scheduleid", plan);
    }

    /**
     * 创建任务
     */
    private String createJob(DynamicObject load, Long id) {
        // Parameters handed to the scheduled task: the plan id, its supervisors collection, the
        // remind flag, the current user as sender and the current model id.
        Map<String, Object> params = new HashMap<>(16);
        params.put("executeId", id);
        params.put("supervisors", (DynamicObjectCollection) load.get("supervisors"));
        params.put("remind", load.getBoolean("remind"));
        params.put("senderId", UserUtils.getUserId());
        params.put("modelId", this.getModelId());
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadResFormat("执行数据采集_%1", "ExecuteCollectionListPlugin_7", "epm-eb-formplugin", RequestContext.get().getUserName()));
        // Each job gets a freshly generated string number, so every enable call creates a new job.
        jobInfo.setNumber(DBServiceHelper.genStringId());
        String taskClassName = "kd.epm.eb.formplugin.dataAcquisition.task.ExecuteCollectionTask";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(params);
        // The job runs as the current user with org id 0, may run concurrently and belongs to app
        // eb.
        jobInfo.setRunByOrgId(0L);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunConcurrently(true);
        jobInfo.setAppId("eb");
        // The job is created through the DispatchService found for app eb, which calls createJob
        // on JobDispatcher by name. The returned object is turned into a string and used as the
        // job id.
        DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, "eb");
        Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(),
                "createJob", new Object[]{jobInfo});
        return String.valueOf(obj);
    }

    /**
     * 创建触发器
     */
    private String createPlan(String jobId, DynamicObject load) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setNumber(DBServiceHelper.genStringId());
        planInfo.setName(ResManager.loadKDString("执行数据采集", "ExecuteCollectionListPlugin_8", "epm-eb-formplugin", new Object[0]));
        Calendar startTimeCalendar = Calendar.getInstance();
        // The plan window runs from the plan's start date to its end date; the end date is used as
        // is.
        startTimeCalendar.setTime(load.getDate("startdate"));
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(load.getDate("enddate"));
        //判断是否是每月最后一日
        boolean lastdate = load.getBoolean("lastdate");
        boolean settleddate = load.getBoolean("settleddate");
        // lastdate takes precedence over settleddate. When neither flag is set, this method sets
        // no cron expression on the plan.
        if (lastdate) {
            Integer timefield = load.getInt("timefield");
            Map<String, String> time = DataCollectionService.timeTransformDate(timefield);
            // The start time takes the hour, minute and second that timeTransformDate derives from
            // the stored time field.
            startTimeCalendar.set(Calendar.HOUR, Integer.parseInt(time.get("hour")));
            startTimeCalendar.set(Calendar.MINUTE, Integer.parseInt(time.get("minute")));
            startTimeCalendar.set(Calendar.SECOND, Integer.parseInt(time.get("second")));
            // 秒 分 时 L * ? *
            planInfo.setCronExpression(time.get("second") + " " + time.get("minute") + " " + time.get("hour") + " L" + " * ? *");
        } else if (settleddate) {//判断是否是结算日
            // effday and expday are stored as strings and parsed. Either may be the larger one,
            // because min and max are taken next.
            int effday = Integer.parseInt(load.getString("effday"));
            int expday = Integer.parseInt(load.getString("expday"));
            int max = Math.max(effday,expday);
            int min = Math.min(effday, expday);
            StringBuilder str = new StringBuilder();
            // Builds the comma list of days from min to max. For example, effday 28 and expday 25
            // give "25,26,27,28", and equal days give a single number.
            for (int i = min; i <= max; i++) {
                if (StringUtils.isNotEmpty(str.toString())) {
                    str.append(",").append(i);
                } else {
                    str.append(i);
                }
            }
            Integer datetimefield = load.getInt("datetimefield");
            Map<String, String> time = DataCollectionService.timeTransformDate(datetimefield);
            startTimeCalendar.set(Calendar.HOUR, Integer.parseInt(time.get("hour")));
            startTimeCalendar.set(Calendar.MINUTE, Integer.parseInt(time.get("minute")));
            startTimeCalendar.set(Calendar.SECOND, Integer.parseInt(time.get("second")));
            //判断开始时间是在哪一天；
            int days = startTimeCalendar.get(Calendar.DAY_OF_MONTH);
            if (days > max) {
                startTimeCalendar.set(Calendar.MONTH, startTimeCalendar.get(Calendar.MONTH) + 1);
                startTimeCalendar.set(Calendar.DATE, min);
            }
            // A start day before the range moves forward to the first day of the range in the same
            // month.
            if (days < min){
                startTimeCalendar.set(Calendar.DATE,min);
            }
            int date = min;
            // The day is then set to min in every case, so the start always falls on day min of
            // its month. For example, day 26 with range 25–28 moves back to 25.
            startTimeCalendar.set(Calendar.DATE,date);
            String dateStr = str.toString();
            // With time "18", "30", "0" and range 25–28, this gives "0 30 18 25,26,27,28 * ? *",
            // firing once on each of those days every month.
            planInfo.setCronExpression(time.get("second") + " " + time.get("minute") + " " + time.get("hour") + " " + dateStr  + " * ? *");
        }
        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);
        // The plan is created through the same dispatch path as the job. The returned value
        // becomes the scheduleid stored on the row.
        DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, "eb");
        Object createPlan = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(),
                "createPlan", new Object[]{planInfo});
        return String.valueOf(createPlan);
    }


    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        // Only a new bill receives the current model id, passed here as a Long custom parameter.
        if (billShowParameter instanceof BaseShowParameter) {
            int statusVal = billShowParameter.getBillStatusValue();
            if (statusVal == BillOperationStatus.ADDNEW.getValue()) {
                billShowParameter.setCustomParam("modelId", this.getModelId());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // The new choice is remembered only when a model is set. The list is refreshed either
            // way, so clearing the field filters rows to model 0.
            DynamicObject modelId = (DynamicObject)this.getModel().getValue(MODEL);
            if(modelId != null){
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId.getLong("id"));
            }
            this.refrushBillList();
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query is restricted to the current model; with no model chosen, getModelId
        // gives 0.
        e.getQFilters().add(new QFilter(MODEL, "=", this.getModelId()));
    }

    /**
     * 消息框多选关闭监听
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Deletion runs only for a Yes result on the deleteProject dialog. Cancel and other
        // dialogs do nothing.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("deleteProject".equals(callBackId)) {
                this.delete();
            }
        }
    }

    /**
     * 删除数据
     */
    private void delete() {
        String deleteIds = getPageCache().get("deleteIds");
        // With no cached ids the method returns without deleting or refreshing.
        if (StringUtils.isEmpty(deleteIds)) {
            return;
        }
        try {
            // Restores the id list that deleteCheckout serialized into the page cache.
            List<Long> delete = (List<Long>) SerializationUtils.deSerializeFromBase64(deleteIds);
            if (delete.size() > 0) {
                // Deletes all cached ids in one call, then shows the message that deleteCheckout
                // cached for this selection.
                DeleteServiceHelper.delete("eb_collectionexecute", new QFilter[]{new QFilter("id", "in", delete)});
                this.getView().showSuccessNotification(this.getPageCache().get("message"));
                log.info("executeCollention_delete" + delete);
            }
            // The operation log entry is written even when the cached list is empty.
            writeLog("delete", new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                            "删除", "AbstractMultiReportPlugin_60", "epm-eb-budget"),
                    new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge(
                            "采集执行方案删除成功", "AbstractMultiReportPlugin_152", "epm-eb-budget"));
        } catch (Exception e) {
            // Any failure in deserializing, deleting or logging is rethrown as a business
            // exception with a generic delete-failed message. The refresh below is then skipped.
            throw new KDBizException(ResManager.loadKDString("删除失败。", "ExecuteCollectionListPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        refrushBillList();
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model is chosen; setFilter and the opened forms receive that 0 as the
        // model id.
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            return model.getLong("id");
        }
        return 0L;
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field is handled: the helpers apply the model filter and the row
        // preselection to the F7 list.
        if (key.equals("model")) {
            PluginUtils.setModelFilter(e, this.getView());
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter,e);
        }
    }
}
