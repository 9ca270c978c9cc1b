/*
 * Drives the rolling-budget initialization form. It gathers source and target data type, version,
 * audit trail, period and actual-data choices into a RollInitObject, then checks whether a copy is
 * already running. It probes OLAP data to see whether the target combination already holds values,
 * then dispatches a realtime background job that performs the copy. Control runs itemClick →
 * createRollInitObject → checkCopyRunning → check/checkOlapData → beginExecute, or through a
 * confirm dialog and confirmCallBack when data exists. The page cache is the shared state:
 * afterCreateNewData must fill "model", "id", "rollConfigNumber" and "rolltemplateIds" before
 * anything else, because getModelId and most queries read them.
 */
package kd.epm.eb.formplugin.rollingbudget;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rollingbudget.dto.RollBudgetRequest;

import org.jetbrains.annotations.NotNull;

/**
 * @description: 滚动预算初始化
 */
public class EbRollInitV2Plugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(EbRollInitV2Plugin.class);
    /**
     * Keys of the source and target audit trail fields. They also serve as click keys and as
     * close-callback action ids, so closedCallBack can tell which picker returned.
     */
    private static final String SRCAUDITTRIAL = "srcaudittrial";
    private static final String TRGAUDITTRIAL = "trgaudittrial";
    /**
     * Toolbar item that starts execution. BACK_RUN is compared in beginExecute: when the key
     * equals it, the form closes instead of opening the progress page.
     */
    private static final String RUN = "barexecute";
    private static final String BACK_RUN = "backrun";
    private static final String PROGRESS_PAGE = "progresspage";
    /**
     * Custom parameter name under which the progress key is handed to the progress page.
     */
    private static final String CACHEKEY_PROGRESS = "cache_progress";
    /**
     * Heartbeat window in seconds: 20 * 60 = 1200. An executing record whose lastmodifytime is
     * newer than this counts as still running.
     */
    private static final int HEART_RATE = 20 * 60;
    /**
     * Sentinel returned by check/checkOlapData meaning target data already exists. itemClick turns
     * it into an overwrite confirmation rather than an error tip.
     */
    private static final String FLAG_MSG = "existOlapData";
    /**
     * Entry entity keys (SRC_ENTITY, TAR_ENTITY) and their base-data fields (SRC_TRIAL, TAR_TRIAL)
     * that hold the chosen audit trail members, one member per row.
     */
    private static final String SRC_ENTITY = "srcentity";
    private static final String TAR_ENTITY = "tarentity";
    private static final String SRC_TRIAL = "srctrial";
    private static final String TAR_TRIAL = "tartrial";
    /**
     * Value written to t_eb_rollconfig.finitstatus when a stale executing record is closed as
     * failed.
     */
    private static final String CONFIG_FAIL = "2";
    /**
     * 最大可以滚动60个期间
     */
    public static final int MAX_MONTH = 60;

    /**
     * Fixed dimensions filtered in the OLAP existence check. getDimByArray resolves them in this
     * order, which is also the order passed to addDims.
     */
    public static final String[] DIMARRAY = {SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Version.getNumber()};

    /**
     * Listens to the "toolbarap" toolbar items and to clicks on the two audit trail fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.addItemClickListeners("toolbarap");
        super.addClickListeners(SRCAUDITTRIAL, TRGAUDITTRIAL);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        // Each audit trail field opens the F7 picker with its own key as action id, so the
        // returned selection is routed back to the same field.
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case SRCAUDITTRIAL:
                //源线索
                toAudittrialList(SRCAUDITTRIAL);
                break;
            case TRGAUDITTRIAL:
                //目标线索
                toAudittrialList(TRGAUDITTRIAL);
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        // Only the execute item is handled; other toolbar items fall through to the base class.
        String key = evt.getItemKey();
        if (RUN.equals(key)) {
            // createRollInitObject throws KDBizException when the form is incomplete, so nothing
            // below runs without a full selection.
            RollInitObject rollInitObject = createRollInitObject();
            //校验当前体系是否有复制任务正在执行
            if (checkCopyRunning(rollInitObject)) {
                // Reached only when the latest record of this model is executing and its heartbeat
                // is fresh. Stale records were already marked failed inside checkCopyRunning,
                // which then lets this run go ahead.
                this.getView().showTipNotification(ResManager.loadKDString("当前体系存在正在执行的复制任务，请稍后重试", "EbRollInitV2Plugin_0", "epm-eb-formplugin"));
                return;
            }
            // check returns an empty string when the job can start at once, FLAG_MSG when target
            // data exists, or a readable error message otherwise.
            String msg = check(rollInitObject);
            if (StringUtils.isNotEmpty(msg)) {
                if (!FLAG_MSG.equals(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                } else {
                    // Execution is deferred: confirmCallBack matches "copy_comfirm", rebuilds the
                    // object from current form values and starts with hasData set to true.
                    this.getView().showConfirm(ResManager.loadKDString("目标维度组合下已经存在数据，继续执行将覆盖已有数据，请确认。", "EbRollInitV2Plugin_1", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copy_comfirm", this));
                }
            } else {
                // No existing data, so the job starts directly with hasData false.
                beginExecute(key, rollInitObject, false);
            }

            // The operation log is written after a direct start and also after the confirm dialog
            // opens, before the user answers. The early returns above skip it. "id" comes from the
            // caller's custom parameters via afterCreateNewData.
            String id = (String)this.getPageCache().get("id");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("滚动预算初始化","EbRollInitV2Plugin_25","epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("初始化ID：%1$s。","EbRollInitV2Plugin_26","epm-eb-formplugin");
            OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null,
                    "init", opName, opDesc, new String[]{id});
        }
    }

    /**
     * 添加滚动预算执行任务
     *
     * @param rollBudgetRequest 滚动预算对象
     * @param formView          视图
     * @return JobInfo
     */
    private JobInfo createJobInfo(RollBudgetRequest rollBudgetRequest, IFormView formView) {
        // Builds a realtime job that runs RollBudgetTask as the current user and language, with
        // success and failure notifications on. The job can be stopped by the user.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.rollingbudget.job.RollBudgetTask");
        String jobName = ResManager.loadKDString("滚动预算", "EbRollInitV2Plugin_27", "epm-eb-formplugin");
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        // Timeout and execute time are both 3600 seconds, one hour, the same timeout later given
        // to the job form.
        jobInfo.setTimeout(3600);
        jobInfo.setOverTime(true);
        jobInfo.setExecuteTime(3600);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);

        // Job parameters are a flat map. Identifiers of the page tree let the task find this form
        // again, and list values are turned into JSON strings.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("pageId", formView.getPageId());
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());
        FormConfig formConfig = (FormConfig) formView.getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());
        customParams.put("modelId", rollBudgetRequest.getModelId());
        // Scheme numbers and audit trail number lists go through SerializationUtils.toJsonString,
        // so the task reads them as JSON text, not as lists.
        customParams.put("schemeNumbers", SerializationUtils.toJsonString(rollBudgetRequest.getSchemeNumbers()));
        customParams.put("transportLogId", rollBudgetRequest.getTransportLogId());
        customParams.put("loginIp", RequestContext.get().getLoginIP());
        // initType is read again from the form field, the same field beginExecute copied into the
        // request.
        customParams.put("initType", (String) getModel().getValue("inittype"));
        customParams.put("hasData", rollBudgetRequest.getHasData());
        customParams.put("srcAuditTrailNumbers", SerializationUtils.toJsonString(rollBudgetRequest.getSrcAuditTrailNumbers()));
        customParams.put("tarAuditTrailNumbers", SerializationUtils.toJsonString(rollBudgetRequest.getTarAuditTrailNumbers()));

        jobInfo.setParams(customParams);
        return jobInfo;
    }

    /**
     * 判断当前体系是否有复制任务正在执行
     *
     * @param rollInitObject 初始化对象
     * @return boolean
     */
    private boolean checkCopyRunning(RollInitObject rollInitObject) {
        // Only the newest eb_rollinitrecord of the model (executedate desc, top 1) is considered.
        // Older records never block a new run.
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_rollinitrecord",
                "id,lastmodifytime,executestate",
                new QFilter[]{new QFilter("model", "=", this.getModelId())},
                "executedate desc", 1);
        if (ds != null && ds.size() > 0) {
            DynamicObject d = (DynamicObject) ds.get(0);
            // Only an EXECUTING state can block. Its id is stored in rollInitObject so
            // saveExecuteLog updates this record instead of inserting a new one.
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("executestate"))) {
                rollInitObject.setLogRecordId(d.getLong("id"));
                Date now = TimeServiceHelper.now();
                // Without a lastmodifytime the heartbeat cannot be judged. The record is closed as
                // failed, the config status is set to CONFIG_FAIL, and a new run is allowed.
                if (d.getDate("lastmodifytime") == null) {
                    saveExecuteLog(rollInitObject, ResManager.loadKDString("数据复制失败", "EbRollInitV2Plugin_2", "epm-eb-formplugin"), CopyDataEnum.FAILED.getIndex());
                    // 更新配置表为失败
                    updateInitStatus(CONFIG_FAIL);
                    return false;
                }
                Date begin = d.getDate("lastmodifytime");
                // Elapsed seconds since the last heartbeat. Example: lastmodifytime 10:00:00 and
                // now 10:15:00 gives 900 < 1200, so the copy is still running and this returns
                // true. At 10:25:00 it is 1500 seconds, so the record is marked failed and this
                // returns false.
                long second = (now.getTime() - begin.getTime()) / 1000;
                if (second < HEART_RATE) {
                    return true;
                } else {
                    saveExecuteLog(rollInitObject, ResManager.loadKDString("数据复制失败", "EbRollInitV2Plugin_2", "epm-eb-formplugin"), CopyDataEnum.FAILED.getIndex());
                    // 更新配置表为失败
                    updateInitStatus(CONFIG_FAIL);
                    return false;

                }
            }
        }
        return false;
    }

    /**
     * 开始执行滚动预算初始化
     *
     * @param key            动作key
     * @param rollInitObject 初始化对象
     * @param hasData        是否有数据
     */
    private void beginExecute(String key, RollInitObject rollInitObject, boolean hasData) {
        //设置ip地址
        String loginIP = RequestContext.getOrCreate().getLoginIP();
        // The request carries the model id, one scheme number taken from page cache
        // "rollConfigNumber", the init type, the login IP and the hasData flag. hasData is true
        // only when called from confirmCallBack.
        RollBudgetRequest rollBudgetRequest = new RollBudgetRequest();
        rollBudgetRequest.setModelId(this.getModelId());
        String rollConfigNumber = (String) this.getPageCache().get("rollConfigNumber");
        rollBudgetRequest.setSchemeNumbers(Lists.newArrayList(rollConfigNumber));
        rollBudgetRequest.setInitType((String) getModel().getValue("inittype"));
        rollBudgetRequest.setLoginIp(loginIP);
        rollBudgetRequest.setHasData(hasData);

        // Of the RollInitObject, only the audit trail members reach the request, as number lists
        // in member order.
        rollBudgetRequest.setTarAuditTrailNumbers(rollInitObject.getTarTrial().getMembers().stream().map(x -> x.getNumber()).collect(Collectors.toList()));
        rollBudgetRequest.setSrcAuditTrailNumbers(rollInitObject.getSrcTrial().getMembers().stream().map(x -> x.getNumber()).collect(Collectors.toList()));

        //预算任务
        JobInfo jobInfo = createJobInfo(rollBudgetRequest, this.getView());
        // The job form's close callback "rollBudgetTaskAction" brings the job outcome back to
        // closedCallBack.
        JobFormInfo jobFormInfo = createJobFormInfo(jobInfo, this.getView(), this);
        JobForm.dispatch(jobFormInfo, this.getView());


        // Callers in this class pass "barexecute" or "copy_comfirm", and both open the progress
        // page. Closing that page then closes this form through the PROGRESS_PAGE case.
        if (BACK_RUN.equals(key)) {
            this.getView().close();
        } else {
            openCopyProgressPage(rollInitObject);
        }
    }

    /**
     * 构建后台任务信息对象
     *
     * @param jobInfo    后台任务信息对象
     * @param formView   视图
     * @param abstractFormPlugin 插件
     * @return JobFormInfo 后台任务表单信息对象
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo, IFormView formView, AbstractFormPlugin abstractFormPlugin) {
        // Wraps the job for JobForm.dispatch with the same caption as the job name, a one-hour
        // timeout, background running allowed and RollBudgetTaskClick registered as click class.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        String caption = ResManager.loadKDString("滚动预算", "EbRollInitV2Plugin_27", "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(3600);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.rollingbudget.job.RollBudgetTaskClick");
        // The callback targets the plugin passed in, so the task result arrives in that plugin's
        // closedCallBack under "rollBudgetTaskAction".
        jobFormInfo.setCloseCallBack(new CloseCallBack(abstractFormPlugin, "rollBudgetTaskAction"));
        // Parent and root page ids tie the job form to this form's page tree.
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * 设置滚动预算对象参数
     *
     * @return RollInitObject 滚动预算对象
     */
    private RollInitObject createRollInitObject() {

        // Base-data values picked on the form. Each one is turned into a single-member Dimension
        // below.
        DynamicObject srcDataTypeObj = (DynamicObject) this.getModel().getValue("srcdatatype");
        DynamicObject tarDataTypeObj = (DynamicObject) this.getModel().getValue("trgdatatype");
        DynamicObject srcVersionObj = (DynamicObject) this.getModel().getValue("srcversion");
        DynamicObject tarVersionObj = (DynamicObject) this.getModel().getValue("trgversion");
        DynamicObject beginPeriod = (DynamicObject) this.getModel().getValue("rollstartdate");

        DynamicObject actualVersionObj = (DynamicObject) this.getModel().getValue("actualversion");
        DynamicObject actualDatatypeObj = (DynamicObject) this.getModel().getValue("actualdatatype");

        DynamicObjectCollection src_entity = this.getModel().getEntryEntity(SRC_ENTITY);
        DynamicObjectCollection tar_entity = this.getModel().getEntryEntity(TAR_ENTITY);
        // All seven single-value fields are required. The KDBizException propagates out of
        // itemClick or confirmCallBack to the user.
        if (srcDataTypeObj == null || tarDataTypeObj == null || beginPeriod == null || srcVersionObj == null
                || tarVersionObj == null || actualVersionObj == null || actualDatatypeObj == null) {
            throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin"));
        }
        // The two audit trail entries must both be present or both be absent. A mismatch in row
        // counts is caught later by check.
        if ((src_entity == null && tar_entity != null) || (src_entity != null && tar_entity == null)) {
            throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin"));
        }
        //源数据类型
        Dimension srcDataType = new Dimension();
        srcDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        srcDataType.getMembers().add(new Member((Long) srcDataTypeObj.getLong("id"), null, srcDataTypeObj.getString("number")));
        //目标数据类型
        Dimension tarDataType = new Dimension();
        tarDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        tarDataType.getMembers().add(new Member((Long) tarDataTypeObj.getLong("id"), null, tarDataTypeObj.getString("number")));
        //源版本
        Dimension srcVersion = new Dimension();
        srcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        srcVersion.getMembers().add(new Member((Long) srcVersionObj.getLong("id"), null, srcVersionObj.getString("number")));
        //目标版本
        Dimension tarVersion = new Dimension();
        tarVersion.setNumber(SysDimensionEnum.Version.getNumber());
        tarVersion.getMembers().add(new Member((Long) tarVersionObj.getLong("id"), null, tarVersionObj.getString("number")));
        //源线索
        Dimension srcAT = new Dimension();
        srcAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        //目标线索
        Dimension tarAT = new Dimension();
        tarAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        // With both entries empty, the default audit trail is every AuditTrail member of the model
        // cache (view 0) with level above 1 that is enabled and not disabled. The same set serves
        // as source and target.
        if (CollectionUtils.isEmpty(src_entity) && CollectionUtils.isEmpty(tar_entity)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(0L, SysDimensionEnum.AuditTrail.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin"));
            }
            // Collected into a Set, so members equal to each other collapse and the order is not
            // guaranteed.
            Set<Member> srcMembers = members.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable()).map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());
            srcAT.getMembers().addAll(srcMembers);
            tarAT.getMembers().addAll(srcMembers);

            List<String> srcaudittrialIds = srcMembers.stream().map(x -> x.getId().toString()).collect(Collectors.toList());
            // The default ids are cached under both keys so the picker preselects them and
            // fillTrialEntity records them on the log.
            this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(srcaudittrialIds));
            this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(srcaudittrialIds));
        } else {
            // One Member per entry row, in row order. Source and target rows can differ in number;
            // check rejects that case.
            for (DynamicObject dynamicObject : src_entity) {
                DynamicObject srcTrialObj = dynamicObject.getDynamicObject(SRC_TRIAL);
                srcAT.getMembers().add(new Member((Long) srcTrialObj.getLong("id"), null, srcTrialObj.getString("number")));
            }

            for (DynamicObject dynamicObject : tar_entity) {
                DynamicObject tarTrialObj = dynamicObject.getDynamicObject(TAR_TRIAL);
                tarAT.getMembers().add(new Member((Long) tarTrialObj.getLong("id"), null, tarTrialObj.getString("number")));
            }
        }

        //源期间
        //目标期间
        Map<String, List<Member>> periodMap = getPeriodMap(beginPeriod, (String) this.getModel().getValue("inittype"));
        // getPeriodMap supplies "next" (rolling periods), which backs both source and target
        // periods, and "pre" (earlier periods), which backs the actual-data periods.
        List<Member> nextPeriods = periodMap.get("next");
        Dimension srcPeriod = new Dimension();
        srcPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPeriod.getMembers().addAll(nextPeriods);
        Dimension tarPeriod = new Dimension();
        tarPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPeriod.getMembers().addAll(nextPeriods);

        RollInitObject rollInitObject = new RollInitObject(
                srcDataType, tarDataType, srcVersion, tarVersion,
                srcAT, tarAT, srcPeriod, tarPeriod);

        // The actual part has only a source data type and a source version. Its periods are the
        // "pre" list, given as both source and target.
        Dimension acSrcDT = new Dimension();
        acSrcDT.setNumber(SysDimensionEnum.DataType.getNumber());
        acSrcDT.getMembers().add(new Member((Long) actualDatatypeObj.getLong("id"), null, actualDatatypeObj.getString("number")));
        Dimension acSrcVersion = new Dimension();
        acSrcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        acSrcVersion.getMembers().add(new Member((Long) actualVersionObj.getLong("id"), null, actualVersionObj.getString("number")));

        List<Member> prePeriods = periodMap.get("pre");
        Dimension srcPrePeriod = new Dimension();
        srcPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPrePeriod.getMembers().addAll(prePeriods);
        Dimension tarPrePeriod = new Dimension();
        tarPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPrePeriod.getMembers().addAll(prePeriods);

        rollInitObject.setActualSrcDataType(acSrcDT);
        rollInitObject.setActualSrcVersion(acSrcVersion);
        rollInitObject.setActualSrcPeriod(srcPrePeriod);
        rollInitObject.setActualTarPeriod(tarPrePeriod);
        // basistype becomes rollType. In checkOlapData, "1" selects every dataset of the model and
        // any other value selects datasets through the templates.
        String rollType = (String)this.getModel().getValue("basistype");
        rollInitObject.setRollType(rollType);
        rollInitObject.setIntiType((String)this.getModel().getValue("inittype"));

        return rollInitObject;
    }

    /**
     * Finds the rolling window around the start period. "pre" holds up to 60 earlier periods of
     * the same level and year prefix, nearest first. "next" holds the start period and later ones
     * of the same level, capped at 60 minus the size of pre. Example: with 12 earlier periods,
     * next is limited to 48. For initType "2", next is replaced by an empty list after it has been
     * queried and validated.
     */
    private Map<String, List<Member>> getPeriodMap(@NotNull DynamicObject beginPeriod, String initType) {
        Map<String, List<Member>> map = new LinkedHashMap<>(16);
        long modelId = this.getModelId();

        // Loads the chosen period by primary key to get its number and longnumber. The level used
        // in the filters comes from the form's beginPeriod object.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(beginPeriod.getPkValue(), SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number, longnumber, level");

        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。", "EbRollInitV2Plugin_24", "epm-eb-formplugin"));
        }
        // The first dot-separated segment of the number is the year prefix: a number of the form
        // A.B yields a like filter "A%".
        String[] currPeriodNum = period.getString("number").split("\\.");

        if (currPeriodNum == null || currPeriodNum.length == 0) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。", "EbRollInitV2Plugin_24", "epm-eb-formplugin"));
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
        // 多年度期间：number+longnumber 前面年度号，即同级
        builder.add(new QFilter("number", "like", currPeriodNum[0] + '%'));
        // A strictly smaller longnumber selects periods before the start. The prefix filter keeps
        // them in the same year group.
        builder.add(new QFilter("longnumber", "<", period.getString("longnumber")));

        //历史月
        List<Member> prePeriods = new ArrayList<>(MAX_MONTH);
        // Descending longnumber, so when more than 60 exist, the 60 closest to the start are kept.
        DynamicObjectCollection pre = QueryServiceHelper.query("epm_bperiodmembertree",
                "id,number",
                builder.toArrays(), "longnumber desc", MAX_MONTH);
        if (pre != null) {
            for (DynamicObject dynamicObject : pre) {
                Member member = new Member((Long) dynamicObject.getLong("id"),
                        null, dynamicObject.getString("number"));
                prePeriods.add(member);
            }
        }
        map.put("pre", prePeriods);
        // 滚动月
        builder.clear();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
        // Greater or equal includes the start period itself. No year prefix is applied here, so
        // the window may run into later year groups.
        builder.add(new QFilter("longnumber", ">=", period.getString("longnumber")));
        DynamicObjectCollection next = QueryServiceHelper.query("epm_bperiodmembertree",
                "id,number",
                builder.toArrays(), "longnumber", MAX_MONTH - prePeriods.size());

        // Even for initType "2", where next is discarded, a missing start or later period stops
        // the run.
        if (next == null || next.size() == 0) {
            //期间不存在
            throw new KDBizException(ResManager.loadKDString("期间不存在", "EbRollInitV2Plugin_5", "epm-eb-formplugin"));
        }
        List<Member> nextPeriods = new ArrayList<>(16);
        for (DynamicObject dynamicObject : next) {
            Member member = new Member((Long) dynamicObject.getLong("id"),
                    null, dynamicObject.getString("number"));
            nextPeriods.add(member);
        }
        if ("2".equals(initType)) {
            map.put("next", new ArrayList<>(16));
        } else {
            map.put("next", nextPeriods);
        }
        return map;
    }

    /**
     * 打开进度条页面
     *
     * @param rollInitObject 初始化对象
     */
    private void openCopyProgressPage(@NotNull RollInitObject rollInitObject) {
        // The progress page is modal and receives the progress key built from the model id, so it
        // can follow this run. Its close comes back as PROGRESS_PAGE.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("初始化数据复制中，请稍候。", "EbRollInitV2Plugin_6", "epm-eb-formplugin"));
        showParameter.setCustomParam("msg", ResManager.loadKDString("正在执行滚动预算初始化复制。", "EbRollInitV2Plugin_7", "epm-eb-formplugin"));
        showParameter.setCustomParam(CACHEKEY_PROGRESS, rollInitObject.getProgressKey(getModelId()));
        CloseCallBack closeCallBack = new CloseCallBack(this, PROGRESS_PAGE);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Copies the caller's custom parameters into the form fields and page cache. This is where
        // the page-cache state used by the whole class is set up.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        model.setValue("model", customParams.get("model"));
        model.setValue("rollstartdate", customParams.get("startdate"));
        model.setValue("srcdatatype", customParams.get("datatype"));
        model.setValue("srcversion", customParams.get("version"));
        model.setValue("trgdatatype", customParams.get("trgdatatype"));
        model.setValue("trgversion", customParams.get("rollversion"));
        model.setValue("actualversion", customParams.get("actversion"));
        model.setValue("basistype", customParams.get("basistype"));

        // "model" must be cached before getActualDataTypeId, because getModelId reads it from the
        // page cache.
        this.getPageCache().put("model", String.valueOf(customParams.get("model")));
        this.getPageCache().put("id",String.valueOf(customParams.get("id")));
        // rollConfigNumber and rollConfigId are required parameters: calling toString on a missing
        // one throws NullPointerException.
        this.getPageCache().put("rollConfigNumber", customParams.get("rollConfigNumber").toString());
        this.getPageCache().put("rollConfigId", customParams.get("rollConfigId").toString());
        // rolltemplateIds is stored as given. getDatasetAndTempMap later expects a
        // Base64-serialized list of template ids.
        this.getPageCache().put("rolltemplateIds", (String) customParams.get("rolltemplateIds"));
        //实际数据类型默认取编码为Actual的成员
        Long actualDataType = getActualDataTypeId();
        // The actual data type defaults to the model's member numbered "Actual". If there is none,
        // creation stops with an error.
        model.setValue("actualdatatype", actualDataType);
    }

    private Long getActualDataTypeId() {
        QFilter qf = new QFilter("model", "=", this.getModelId());
        QFilter qf1 = new QFilter("number", "=", "Actual");
        // Looks up the "Actual" member only within the current model.
        DynamicObject datatype = QueryServiceHelper.queryOne("epm_datatypemembertree","id",new QFilter[]{qf, qf1});
        if (datatype == null) {
            throw new KDBizException(ResManager.loadKDString("体系中不存在编码为“Actual”的数据类型成员。", "EbRollInitV2Plugin_8", "epm-eb-formplugin"));
        }
        return datatype.getLong("id");
    }

    private void setValueToEntity(List<String> trialIds, boolean isSrc) {
        // Clears the chosen entry and rebuilds it with one row per id, filling the trail field by
        // id. A null or empty list leaves the entry empty.
        if (isSrc) {
            this.getModel().deleteEntryData(SRC_ENTITY);
            if (trialIds == null || trialIds.size() == 0)
                return;
            // Because the entry was just cleared, the new rows start at index 0, so the loop
            // position can be used as row index.
            int[] rows = this.getModel().batchCreateNewEntryRow(SRC_ENTITY, trialIds.size());
            for (int row = 0; row < rows.length; row++) {
                //源线索
                this.getModel().setValue(SRC_TRIAL, trialIds.get(row), row);

            }
        } else {
            this.getModel().deleteEntryData(TAR_ENTITY);
            if (trialIds == null || trialIds.size() == 0)
                return;
            int[] rows = this.getModel().batchCreateNewEntryRow(TAR_ENTITY, trialIds.size());
            for (int row = 0; row < rows.length; row++) {
                // 目标线索
                this.getModel().setValue(TAR_TRIAL, trialIds.get(row), row);
            }
            return;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Each audit trail picker is handled with the opposite field as the linked one, so
        // changing one side can realign the other.
        switch (event.getActionId()) {
            case SRCAUDITTRIAL:
                clueCloseBack(event, SRCAUDITTRIAL, TRGAUDITTRIAL);
                break;
            case TRGAUDITTRIAL:
                clueCloseBack(event, TRGAUDITTRIAL, SRCAUDITTRIAL);
                break;
            // Closing the progress page also closes this form.
            case PROGRESS_PAGE:
                //进度条页面关闭

                this.getView().close();
                break;
            case "rollBudgetTaskAction":
                // 后台任务
                Object backData = event.getReturnData();
                if (backData != null) {
                    Map<String, Object> backDataMap = (Map<String, Object>) backData;
                    Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils
                            .fromJsonString((String) backDataMap.get("taskinfo"), HashMap.class);
                    Map<String, Object> data = (Map<String, Object>) SerializationUtils
                            .fromJsonString((String) taskInfo.get("data"), HashMap.class);
                    Object status = data.get("status");
                    // A result without status is ignored and the form stays open.
                    if (status == null) {
                        return;
                    }
                    // Only "success" closes the form. Any other status keeps it open and shows
                    // exportResult as a tip.
                    if ("success".equals(status)) {
                        String msg = ResManager.loadKDString("滚动预算初始化完成", "EbRollInitV2Plugin_28", "epm-eb-formplugin");
                        this.getView().showSuccessNotification(msg);
                        this.getView().close();

                    } else {
                        this.getView().showTipNotification(data.get("exportResult").toString());
                    }
                }
                break;
        }
    }

    private Map<String, List<String>> getDimAndMem(@NotNull List<String> templates, @NotNull RollInitObject rollInitObject,
                                                   @NotNull IModelCacheHelper modelCache, boolean isSrc,
                                                   boolean isActual) {
        Map<String, List<String>> dimMap = new LinkedHashMap<>(16);
        return dimMap;
    }

    /**
     * Builds a member-number filter for each dimension of the dataset, keyed in dataset dimension
     * order. DataType and Version come from the actual source, the source or the target depending
     * on isActual and isSrc. AuditTrail follows isSrc only, and BudgetPeriod follows isActual
     * only. Other dimensions come from the dataset's view groups or from leaf members.
     */
    private Map<String, List<String>> getDimAndMem(@NotNull IModelCacheHelper modelCache, @NotNull Long datasetId, Map<String, List<Long>> viewIds,
                                                   @NotNull RollInitObject rollInitObject, boolean isSrc, boolean isActual) {
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, List<String>> dimMap = new LinkedHashMap<>(dimensionList.size());
        for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                if (isSrc) {
                    Dimension srcDataType = null;
                    if (isActual) {
                        srcDataType = rollInitObject.getActualSrcDataType();
                    } else {
                        srcDataType = rollInitObject.getSrcDataType();
                    }
                    tmpMembers = srcDataType.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    Dimension tarDataType = rollInitObject.getTarDataType();
                    tmpMembers = tarDataType.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }
                // computeIfAbsent and the later put calls have the same effect here, since each
                // dimension number appears once per dataset.
                List<String> members = dimMap.computeIfAbsent(dimNumber, f -> Lists.newLinkedList());
                members.addAll(tmpMembers);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                Dimension srcPeriod;
                if (isActual) {
                    srcPeriod = rollInitObject.getActualSrcPeriod();
                } else {
                    srcPeriod = rollInitObject.getSrcPeriod();
                }
                // A fresh list per call; checkOlapData appends the actual periods to it
                // afterwards.
                List<String> list = srcPeriod.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                dimMap.put(dimNumber, list);
            } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                if (isSrc) {
                    Dimension srcVersion = null;
                    if (isActual) {
                        srcVersion = rollInitObject.getActualSrcVersion();
                    } else {
                        srcVersion = rollInitObject.getSrcVersion();
                    }
                    tmpMembers = srcVersion.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    tmpMembers = rollInitObject.getTarVersion().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }
                dimMap.put(dimNumber, tmpMembers);
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                if (isSrc) {
                    tmpMembers = rollInitObject.getSrcTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    tmpMembers = rollInitObject.getTarTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }
                dimMap.put(dimNumber, tmpMembers);
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                // Without ChangeType views on this dataset, no entry is made, so the dimension
                // stays unfiltered.
                List<Long> longs = viewIds.get(SysDimensionEnum.ChangeType.getNumber());
                if (CollectionUtils.isNotEmpty(longs)) {
                    List<String> numbers = new ArrayList<>(16);
                    for (Long aLong : longs) {
                        List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                        // Drops the member numbered EBChanges and every member whose longnumber
                        // starts with "ChangeType!EBChanges!". For example, a child of EBChanges
                        // is dropped and a sibling of EBChanges is kept.
                        List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                        numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                    }

                    dimMap.put(dimNumber, numbers);
                }
            } else {
                List<String> members = queryMember(modelCache, dimension, viewIds);
                dimMap.put(dimNumber, members);
            }
        }
        return dimMap;
    }

    /**
     * Members come from every view the dataset defines on the dimension, joined without removing
     * duplicates. Without views, the dimension's leaf members are used.
     */
    private List<String> queryMember(@NotNull IModelCacheHelper modelCacheHelper, @NotNull kd.epm.eb.common.cache.impl.Dimension dimension, Map<String, List<Long>> viewIds) {
        List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(16);
        if (viewIds.containsKey(dimension.getNumber())) {
            List<Long> longs = viewIds.get(dimension.getNumber());
            for (Long aLong : longs) {
                members.addAll(modelCacheHelper.getMembers(aLong, dimension.getNumber()));
            }
        } else {
            members = dimension.getLeafMembers();
        }
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        // Only a Yes answer to the overwrite dialog continues. The object is rebuilt so any edits
        // made while the dialog was open are used.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("copy_comfirm".equals(key)) {
                RollInitObject rollInitObject = createRollInitObject();
                // The key "copy_comfirm" is not BACK_RUN, so beginExecute opens the progress page.
                beginExecute(key, rollInitObject, true);
            }
        }
    }

    /**
     * 打开线索
     *
     * @param actionId 线索字段标识
     */
    private void toAudittrialList(String actionId) {
        // Opens a multi-select AuditTrail F7 that preselects the ids cached for this side. The
        // target picker only allows leaf members.
        long modelId = this.getModelId();
        QFilter filter2 = new QFilter("use", "!=", "20");
        QFilter filter3 = new QFilter("use", "!=", "30");
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class.getName());
        Set<Long> echoIds = new LinkedHashSet<>();
        if (SRCAUDITTRIAL.equals(actionId)) {
            String srcaudittrialIds = (String) this.getPageCache().get("srcaudittrialIds");
            if (StringUtils.isNotEmpty(srcaudittrialIds)) {
                List<String> srcTrialList = (List<String>) SerializationUtils.deSerializeFromBase64(srcaudittrialIds);
                echoIds.addAll(IDUtils.toLongs(srcTrialList));
            }
        } else if (TRGAUDITTRIAL.equals(actionId)) {
            String trgaudittrialIds = (String) this.getPageCache().get("trgaudittrialIds");
            if (StringUtils.isNotEmpty(trgaudittrialIds)) {
                List<String> trgTrialList = (List<String>) SerializationUtils.deSerializeFromBase64(trgaudittrialIds);
                echoIds.addAll(IDUtils.toLongs(trgTrialList));
            }
            // Leaf-only applies to the target side. The source side allows parents for a single
            // choice, which clueCloseBack then restricts when several are picked.
            f7Param.setOnlySelLeaf(true);
        }

        f7Param.setSelectIds(echoIds);
        f7Param.addCustomFilter(filter2.or(filter3));
        // clueCloseBack reads "isleaf" from each returned row's data map to enforce the leaf
        // rules.
        f7Param.setReturnAllData(true);
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, actionId));

    }

    /**
     * 返回线索
     *
     * @param event          关闭回调事件
     * @param actionId       当前线索字段标识
     * @param updateActionId 联动更新的线索字段标识
     */
    private void clueCloseBack(ClosedCallBackEvent event, String actionId, String updateActionId) {
        // A null return, such as a cancelled picker, changes nothing.
        if (Objects.nonNull(event.getReturnData())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            int size = 0;
            // An empty selection is rejected.
            if (returnData == null || (size = returnData.size()) <= 0) {
                throw new KDBizException(ResManager.loadKDString("未选择线索。", "EbRollInitV2Plugin_9", "epm-eb-formplugin"));
            }
            // Every target trail must be a leaf member.
            if (TRGAUDITTRIAL.equals(actionId)) {
                for (ListSelectedRow row : returnData) {
                    Boolean isleaf = (Boolean) row.getDataMap().get("isleaf");
                    if (!isleaf)
                        throw new KDBizException(ResManager.loadKDString("只允许勾选明细成员。", "EbRollInitV2Plugin_10", "epm-eb-formplugin"));
                }
            }
            // Names are joined with commas and the trailing comma is cut, so A and B give "A,B".
            // One id string is collected per row in selection order.
            StringBuilder namesb = new StringBuilder();
            List<String> ids = new ArrayList<>(16);
            returnData.forEach(row -> {
                String names = row.getName();
                namesb.append(names);
                namesb.append(",");
                ids.add(row.toString());
            });
            String newName = namesb.substring(0, namesb.length() - 1);
            this.getModel().setValue(actionId, newName);
            // With several picks, both fields, both entries and both cache keys receive the same
            // list. This keeps the source and target counts equal, as check requires.
            if (size > 1) {
                //多选
                if (SRCAUDITTRIAL.equals(actionId)) {
                    // When several source trails are picked, each one must be a leaf.
                    for (ListSelectedRow row : returnData) {
                        Boolean isleaf = (Boolean) row.getDataMap().get("isleaf");
                        if (!isleaf)
                            throw new KDBizException(ResManager.loadKDString("源线索多选只可选择明细成员，请重新选择。", "EbRollInitV2Plugin_11", "epm-eb-formplugin"));
                    }
                }
                this.getModel().setValue(updateActionId, newName);
                setValueToEntity(ids, true);
                setValueToEntity(ids, false);
                this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
            } else {
                //单选
                String updateActVal = (String) this.getModel().getValue(updateActionId);
                boolean contains = updateActVal.contains(",");
                Boolean isLeaf = (Boolean) returnData.get(0).getDataMap().get("isleaf");
                // A single leaf pick replaces a multi-selection on the other side, so the counts
                // still match. Example: target "A,B" and a source pick of leaf C set both sides to
                // C.
                if (contains && isLeaf) {
                    if (SRCAUDITTRIAL.equals(actionId)) {
                        this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
                        setValueToEntity(ids, false);
                    } else {

                        this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                        setValueToEntity(ids, true);
                    }
                    this.getModel().setValue(updateActionId, newName);
                }
                // The picked side's cache key and entry always take the new single id.
                if (SRCAUDITTRIAL.equals(actionId)) {
                    this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                    setValueToEntity(ids, true);
                } else {

                    this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
                    setValueToEntity(ids, false);
                }
            }
        }
    }

    /**
     * 保存执行日志
     *
     * @param rollInitObject 初始化对象
     * @param msg            日志信息
     * @param status         状态
     * @return 日志记录ID，记录已取消时返回-1
     */
    private Long saveExecuteLog(@NotNull RollInitObject rollInitObject, String msg, String status) {
        // Writes the run log. An existing record id is reused, and a record flagged iscancel is
        // left untouched with -1 returned. Otherwise a new record gets executor, date, model, init
        // type, trail rows and the config id from page cache "id".
        DynamicObject record = null;
        if (IDUtils.isNotNull(rollInitObject.getLogRecordId())) {
            record = BusinessDataServiceHelper.loadSingleFromCache(rollInitObject.getLogRecordId(), "eb_rollinitrecord");
            boolean isCancel = record.getBoolean("iscancel");
            if (isCancel) {
                return -1L;
            }
        } else {
            record = BusinessDataServiceHelper.newDynamicObject("eb_rollinitrecord");
            record.set("executor", UserUtils.getUserId());
            record.set("executedate", TimeServiceHelper.now());
            record.set("model", this.getModelId());
            record.set("inittype", rollInitObject.getIntiType());
            DynamicObjectCollection entry_trial = record.getDynamicObjectCollection("entry_trial");
            entry_trial.clear();
            fillTrialEntity(entry_trial);
            String configId = this.getPageCache().get("id");
            record.set("rollconfig", configId);
        }
        // lastmodifytime is refreshed on every save and serves as the heartbeat read by
        // checkCopyRunning.
        record.set("executestate", status);
        record.set("msg", msg);
        record.set("lastmodifytime", TimeServiceHelper.now());

        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{record});
        if (data != null && data.length > 0) {
            // The id of a newly saved record is stored so later calls update the same record.
            if (IDUtils.isNull(rollInitObject.getLogRecordId())) {
                rollInitObject.setLogRecordId((Long) data[0].getLong("id"));
            }
        }
        return rollInitObject.getLogRecordId();
    }

    /**
     * Sets finitstatus on the t_eb_rollconfig row whose fid is page cache "id", through a
     * parameterized statement on the "epm" route.
     */
    private void updateInitStatus(String initStatus) {
        String id = (String) this.getPageCache().get("id");
        StringBuilder sql_update = new StringBuilder();
        sql_update.append("update t_eb_rollconfig set finitstatus = ?").append(" where fid = ?");
        DB.execute(DBRoute.of("epm"), sql_update.toString(), new Object[]{initStatus, id});
    }

    /**
     * Adds one log row per cached source trail id with source "0", then one per target id with
     * source "1". Example: source [a, b] and target [c] give rows a/0, b/0, c/1. Nothing is added
     * if either list is missing or empty.
     */
    private void fillTrialEntity(DynamicObjectCollection ent_trial) {
        String srcaudittrialIds = (String) this.getPageCache().get("srcaudittrialIds");
        String trgaudittrialIds = (String) this.getPageCache().get("trgaudittrialIds");
        if (StringUtils.isEmpty(srcaudittrialIds) || StringUtils.isEmpty(trgaudittrialIds)) {
            return;
        }
        List<String> srcauditList = (List) SerializationUtils.deSerializeFromBase64(srcaudittrialIds);
        List<String> trgauditList = (List) SerializationUtils.deSerializeFromBase64(trgaudittrialIds);
        if (srcauditList == null || srcauditList.size() == 0 || trgauditList == null || trgauditList.size() == 0) {
            return;
        }
        for (String str1 : srcauditList) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", str1);
            row.set("source", "0");
            ent_trial.add(row);
        }
        for (String str2 : trgauditList) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", str2);
            row.set("source", "1");
            ent_trial.add(row);
        }
    }

    @Override
    public Long getModelId() {
        // Returns 0 when the page cache has no model yet, that is before afterCreateNewData has
        // run.
        String modelId = (String)this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    /**
     * 校验数据
     *
     * @param rollInitObject 初始化对象
     * @return 校验提示信息，校验通过时为空
     */
    private String check(@NotNull RollInitObject rollInitObject) {
        //数据类型
        Dimension srcDataType = rollInitObject.getSrcDataType();
        Dimension tarDataType = rollInitObject.getTarDataType();

        Dimension srcTrial = rollInitObject.getSrcTrial();
        Dimension tarTrial = rollInitObject.getTarTrial();

        Dimension srcPeriod = rollInitObject.getSrcPeriod();

        // Any missing core dimension gives a configuration message. Unequal trail counts, for
        // example 3 source against 2 target, give a mismatch message. Otherwise the result of the
        // OLAP check is returned.
        if (srcDataType == null || tarDataType == null || srcTrial == null || tarTrial == null || srcPeriod == null) {
            return ResManager.loadKDString("复制参数未配置完整。", "EbRollInitV2Plugin_18", "epm-eb-formplugin");
        }
        //源线索和目标线索是否数量一样
        if (srcTrial.getMembers().size() != tarTrial.getMembers().size()) {
            return ResManager.loadKDString("源版本和目标版本的线索维度成员数量不匹配。", "EbRollInitV2Plugin_19", "epm-eb-formplugin");
        }

        return checkOlapData(rollInitObject);
    }

    /**
     * 检查olap数据是否存在
     *
     * @param rollInitObject 初始化对象
     * @return String
     */
    private String checkOlapData(@NotNull RollInitObject rollInitObject) {
        // Returns the "dataset does not exist" message when there are no datasets, FLAG_MSG when
        // at least one queried dataset returns a row, and "" only when every dataset id was added
        // to existNoDataDataSet and none removed.
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        Long[] datasetIds = null;
        Map<Long, List<String>> datasetAndTempMap = null;
        List<kd.epm.eb.common.cache.impl.Dimension> pageDimension = getDimByArray(modelCache);
        // Roll type "1" takes every dataset of the model. Otherwise datasets are the keys of the
        // template map, in template query order.
        if ("1".equals(rollInitObject.getRollType())){
            //全部明细数据滚动
            datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        } else {
            //从模板中获取到数据集和维度成员的映射
            datasetAndTempMap = getDatasetAndTempMap();
            datasetIds = datasetAndTempMap.keySet().toArray(new Long[datasetAndTempMap.size()]);
        }
        if (datasetIds == null || datasetIds.length == 0) {
            return ResManager.loadKDString("数据集不存在", "EbRollInitV2Plugin_20", "epm-eb-formplugin");
        }

        // Each dataset id is added before its query and removed once data is found. Datasets
        // skipped with continue are never added.
        List<Long> existNoDataDataSet = new ArrayList<>(datasetIds.length);
        Map<String, List<String>> memberMap = null;
        //组合视图
        Map<String, List<Long>> viewIds = new HashMap<>(16);
        LogStats stats = new LogStats("budget-roll-log:");
        stats.addInfo("begin-check-data.");

        for (Long datasetId : datasetIds) {
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            log.info("begin-check-dataset. id=" + datasetId + ", number=" + dataset.getNumber());

            stats.addInfo("begin-check-dataset. id=" + datasetId);
            //获取当前数据集视图组合
            viewIds = modelCache.getViewGroupViewsByDataSet(datasetId);
            if ("1".equals(rollInitObject.getRollType())) {
                // Flags false/false give target data type, version and trails with the source
                // periods, which equal the target periods here.
                memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, false, false);
            } else {
                if (datasetAndTempMap == null || datasetAndTempMap.get(datasetId) == null) {
                    continue;
                }
                memberMap = getDimAndMem(datasetAndTempMap.get(datasetId), rollInitObject, modelCache, false,false);
            }
            //将实际期间加入分析

            List<String> prePeriods = rollInitObject.getActualSrcPeriod().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
            // The actual "pre" periods are appended, so existing values in earlier periods of the
            // target combination also count as data.
            memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(prePeriods);

            if (memberMap != null) {
                SelectCommandInfo select = new SelectCommandInfo();
                // Only the four DIMARRAY dimensions are selected and filtered, plus ChangeType
                // below. Other dimensions in memberMap are not applied to the query.
                select.addDims(pageDimension.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[0]));
                existNoDataDataSet.add(datasetId);
                boolean memberIsEmpty = false;
                for (kd.epm.eb.common.cache.impl.Dimension dim : pageDimension) {
                    List<String> _members = memberMap.get(dim.getNumber());
                    //版本维度只取目标版本的数据
                    if (SysDimensionEnum.Version.getNumber().equals(dim.getNumber())) {
                        // The version filter is narrowed to the first target version number.
                        // removeIf changes the list held in memberMap.
                        String tarVersionNumber = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
                        _members.removeIf(e -> !e.equals(tarVersionNumber));
                    }
                    // If any of the four dimensions has no members, the dataset is skipped without
                    // a query.
                    if (CollectionUtils.isEmpty(_members)) {
                        memberIsEmpty = true;
                        break;
                    }
                    select.addFilter(dim.getNumber(), _members.toArray(new String[0]));
                }
                if (memberIsEmpty){
                    continue;
                }

                // ChangeType is restricted the same way as in getDimAndMem, leaving out EBChanges
                // and everything under it.
                List<Long> longs = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), SysDimensionEnum.ChangeType.getNumber());
                if (CollectionUtils.isNotEmpty(longs)){
                    List<String> numbers = new ArrayList<>(16);
                    for (Long aLong : longs) {
                        List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                        List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                        numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                    }
                    select.addFilter(SysDimensionEnum.ChangeType.getNumber(),numbers.toArray(new String[0]));
                }

                // Dynamic calculations are excluded. The reader is closed by try-with-resources
                // even when the loop breaks early.
                try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(modelCache.getModelobj(), dataset, select, stats)) {
                    // 只要有数据即可,不需要跑全部数据
                    while (reader.hasNext()) {
                        Object[] values = reader.next();
                        // The first row with a non-null first value is enough to count the dataset
                        // as holding data; the rest of the rows are not read.
                        if (values != null && values[0] != null) {
                            existNoDataDataSet.remove(datasetId);
                            break;
                        }
                    }
                }
                stats.addInfo("end-check-dataset." + "id=" + datasetId);
            } else {
                stats.addInfo("member is null.");
            }
        }
        stats.addInfo("end-check-data.");
        log.info(stats.toString());
        // Equal sizes mean every dataset was queried and none returned data.
        if (existNoDataDataSet.size() == datasetIds.length) {
            return "";
        }
        return FLAG_MSG;
    }

    /**
     * 从参数获数据维度
     *
     * @return 维度列表
     */
    private List<kd.epm.eb.common.cache.impl.Dimension> getDimByArray(@NotNull IModelCacheHelper modelCache) {
        // Resolves each DIMARRAY number against the model cache, in array order.
        List<kd.epm.eb.common.cache.impl.Dimension> list = new ArrayList<>(DIMARRAY.length);
        for (String s : DIMARRAY) {
            kd.epm.eb.common.cache.impl.Dimension dim = modelCache.getDimension(s);
            list.add(dim);
        }
        return list;
    }

    /**
     * 获取指定模板的数据集和模板信息
     *
     * @return Map
     */
    private Map<Long, List<String>> getDatasetAndTempMap() {
        // The page cache holds a Base64-serialized list of template ids. A null or empty list
        // gives an empty map, which checkOlapData reports as a missing dataset.
        String rolltemplateIds = (String) this.getPageCache().get("rolltemplateIds");
        List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(rolltemplateIds);
        if (templateIds == null || templateIds.isEmpty()) {
            return Collections.emptyMap();
        }

        QFilter[] filters = new QFilter[]{new QFilter("id", "in", templateIds)};
        Map<Long, List<String>> map = new LinkedHashMap<>();

        // Groups each template's data string under its dataset id. Keys keep first-seen order, and
        // a dataset used by several templates gets several entries.
        try (DataSet ds = QueryServiceHelper.queryDataSet("query-dataset-template", "eb_templateentity", "id,dataset,data", filters, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    Long datasetId = row.getLong("dataset");
                    String data = row.getString("data");
                    List<String> datas = map.computeIfAbsent(datasetId, f -> Lists.newLinkedList());
                    datas.add(data);
                }
            }
        }
        return map;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first change in the change set is examined.
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Clearing either trail field clears the other field, both cache keys and both entries, so
        // source and target never keep an unpaired selection.
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            if (SRCAUDITTRIAL.equals(key) && this.getModel().getValue(TRGAUDITTRIAL) != null) {
                this.getModel().setValue(TRGAUDITTRIAL, null);
                this.getPageCache().remove("srcaudittrialIds");
                this.getPageCache().remove("trgaudittrialIds");
                this.getModel().deleteEntryData(SRC_ENTITY);
                this.getModel().deleteEntryData(TAR_ENTITY);
            } else if (TRGAUDITTRIAL.equals(key) && this.getModel().getValue(SRCAUDITTRIAL) != null) {
                this.getModel().setValue(SRCAUDITTRIAL, null);
                this.getPageCache().remove("srcaudittrialIds");
                this.getPageCache().remove("trgaudittrialIds");
                this.getModel().deleteEntryData(SRC_ENTITY);
                this.getModel().deleteEntryData(TAR_ENTITY);
            }
        }
    }
}
