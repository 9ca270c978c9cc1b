/*
 * Runs a saved version-copy scheme: it loads the scheme named by the "pkid" show parameter, fills
 * the form from it, and on execute copies OLAP cell values from a source version and trail to a
 * target version and trail. start() builds a VersionCopySchemeExecuteEntity and checks in turn for
 * a running job, data locks, the scheme settings and existing target data, asking the user to
 * confirm an overwrite when the target already has data. beginExecute() hands execute() to a
 * background thread pool, which writes a copy record and, after an overwrite confirm, clears the
 * target cells. It then sends batched compute commands per dataset through doExecute() and
 * copyData(). The page cache is the shared state between the UI thread and the worker: the
 * progress percent, record id, failure message, cached scheme and the validation flag all pass
 * through it, and onProgress() polls it. In validation mode (a "memberMap" show parameter)
 * execution starts on its own and the result is returned to the parent form.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Form plugin that also listens to the progress bar, so onProgress is polled while the background
 * copy runs and reports its percent through the page cache.
 */
public class VersionCopyExecutePlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Property list passed to the scheme load in getSchemeDynamicObject; every scheme property the
     * class reads later (schemename, businessmodel, dimmemberjson, ent_period, ent_datatype,
     * orgview and the trial entries) appears here, so a newly read property has to be added to
     * this string as well.
     */
    private final String SELECT_FILEDS = "schemetype,schemename,effectivedate,expirationdate,businessmodel,srcversion," +
            "ent_srctrial,ent_srctrial.srctrial,tarversion,ent_tartrial,ent_tartrial.tartrial,datalock," +
            "schemenum,billstatus,model,ent_period,ent_period.period,ent_datatype,ent_datatype.datatype," +
            "orgview,dimmemberjson";
    /**
     * 数据类型 预算期间 带维度条件维度
     */
    private static final List<String> DEFAULT_DIM = Arrays.asList(SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber());
    /**
     * 复制时单独处理过滤的维度
     */
    private static final List<String> DEFAULT_FILTER_DIM = Arrays.asList(SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(),SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber());
    /**
     * Header fields made read-only in createNewData when the form is opened normally; validation
     * mode leaves them as they are.
     */
    private static final String[] TEXT_FILEDS = {"schemenum", "schemename", "srcversion", "srctrialname",
            "tarversion", "tartrialname"};
    private static final String SCHEME_NUM = "schemenum";
    private static final String SCHEME_NAME = "schemename";
    private static final String SRC_VERSION = "srcversion";
    private static final String SRC_VERSION_ID = "srcversionid";
    private static final String SRC_TRIAL_NAME = "srctrialname";
    private static final String TAR_VERSION = "tarversion";
    private static final String TAR_VERSION_ID = "tarversionid";
    private static final String TAR_TRIAL_NAME = "tartrialname";
    private static final String EXECUTE_BTN = "execute";
    private static final String BIZ_MODEL = "bizmodel";
    private static final String DATA_TYPE = "datatype";
    private static final String PERIOD = "period";
    private static final String SRC_TRIAL_ENT = "src_trial_ent";
    private static final String DIM_TRIAL_SRC = "dim_trial_src";
    private static final String TAR_TRIAL_ENT = "tar_trial_ent";
    private static final String DIM_TRIAL_TAR = "dim_trial_tar";
    /**
     * Page-cache key under which getSchemeDynamicObject keeps the loaded scheme as a
     * Base64-serialized DynamicObject, so later calls skip the database query.
     */
    private static final String DYNAMIC_DATA = "dynamicdata";
    /**
     * 20分钟 1200秒
     */
    private static final int HEART_RATE = 1200;
    /**
     * Sentinel returned by checkOlapData and passed through check; start compares against it to
     * tell "target already holds data, ask to overwrite" apart from a real validation message that
     * is only shown as a tip.
     */
    private static final String FLAG_MSG = "existOlapData";
    /**
     * 进度条页面标识
     */
    private static final String PROGRESS_PAGE = "progresspage";

    /**
     * Page-cache key for the progress percent, stored as a double string; the worker thread writes
     * it after each batch and onProgress reads it, and saveExecuteLog forces it to 100 on failure
     * or cancel so the bar finishes.
     */
    private static final String CACHEKEY_PROGRESS = "cache_progress";
    private static final String FLEXPANNELAP = "flexpanelap";
    private static final String FLEXPANNELAP1 = "flexpanelap1";
    private static final String FLEXPANNELAP2 = "flexpanelap2";
    private static final String FLEXPANNELAP9 = "flexpanelap9";
    private static final String FLEXPANNELAP111 = "flexpanelap111";
    private static final String FLEXPANNELAP9112 = "flexpanelap112";
    private static final String BACK_RUN = "buttonap1";
    private static final String CLOSE = "close";
    private static final String PROGRESS = "progressbarap";
    /**
     * Key "recordid" holds the copy record id written by execute and read by the failure handler
     * in beginExecute; saveExecuteLog separately writes the same id under "recordId", which
     * doExecute and the cleanup failure path read.
     */
    private static final String RECORD_ID = "recordid";
    /**
     * Page-cache key for the last failure or cancel message; in validation mode onProgress returns
     * it to the parent instead of the success marker.
     */
    private static final String FAIL_MSG = "failmessage";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DIM = "dim";
    private static final String MEMBER = "member";
    private static final String DIMVIEW = "dimview";

    /**
     * 缓存的解析过滤参数
     */
    private static List<VersionCopyConditionDto> versionCopyConditionDtos = null;
    private static final Log log = LogFactory.getLog(VersionCopyExecutePlugin.class);

    /**
     * Wires the execute, run-in-background and close buttons to click(), and registers this plugin
     * on the progress bar so onProgress is called while a copy runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(EXECUTE_BTN, BACK_RUN, CLOSE);
        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.addProgressListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // A non-empty "memberMap" parameter switches the form into validation mode; the serialized
        // member map is kept in the cache for getDatasetDimAndMem and saveExecuteLog to read.
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        if (StringUtils.isNotEmpty(memberMap)) {
            // 维度校验
            this.getPageCache().put("memberMap", memberMap);
            // isFromValidation only checks that this key is non-empty, so the stored text itself
            // is never examined.
            this.getPageCache().put("isValidation", "true");
            this.getView().setVisible(false, FLEXPANNELAP, FLEXPANNELAP1, FLEXPANNELAP2, FLEXPANNELAP9);
            // Validation mode shows the progress panels and the close button and hides the
            // background-run button, because the form closes itself once progress reaches 100.
            this.getView().setVisible(true, FLEXPANNELAP111, FLEXPANNELAP9112);
            this.getView().setVisible(false, BACK_RUN);
            this.getView().setVisible(true, CLOSE);
        } else {
            this.getView().setVisible(true, FLEXPANNELAP, FLEXPANNELAP1, FLEXPANNELAP2, FLEXPANNELAP9);
            this.getView().setVisible(false, FLEXPANNELAP111, FLEXPANNELAP9112);
            // In normal mode the scheme header is display-only; only the execute button starts
            // work.
            this.setViewEnable(TEXT_FILEDS);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads only the model column of the scheme whose id is the "pkid" parameter, so a missing
        // model can be reported before anything else is loaded.
        QFilter qFilter = new QFilter("id", "in", this.getView().getFormShowParameter().getCustomParam("pkid"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_versioncopyscheme", "model", qFilter.toArray());
        String modelId = dynamicObject.getString("model");
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不存在。", "VersionCopyExecutePlugin_0", "epm-eb-formplugin"));
            return;
        }
        // The model id is cached before setDefauleValue runs, and setDefauleValue loads the full
        // scheme and, in validation mode, starts the copy straight away.
        this.getPageCache().put("model", modelId);
        setDefauleValue();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (EXECUTE_BTN.equals(key)) {
            start();
        } else if (BACK_RUN.equals(key)) {
            // confirmCallBack has no branch for "close_comfirm"; the callback falls into its else
            // branch, which closes the form only in validation mode.
            this.getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台运行，请确认。", "VersionCopyExecutePlugin_1", "epm-eb-formplugin")
                    , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm", this));
        } else if (CLOSE.equals(key)) {
            this.getView().close();
        }
    }

    /**
     * 进度条事件
     */
    @Override
    public void onProgress(ProgressEvent e) {
        String cacheProgress = getPageCache().get(CACHEKEY_PROGRESS);
        int progress = 0;
        if (StringUtils.isNotEmpty(cacheProgress)) {
            progress = Double.valueOf(cacheProgress).intValue();
        }
        if (progress >= 100) {
            progress = 100;
            this.getView().setVisible(false, BACK_RUN);
            this.getView().setVisible(true, CLOSE);
            if (isFromValidation()) {
                String failMsg = getPageCache().get(FAIL_MSG);
                if (StringUtils.isNotEmpty(failMsg)) {
                    this.getView().returnDataToParent(failMsg);
                } else {
                    this.getView().returnDataToParent("executesuccess");
                }
                this.getView().close();
            }
        }
        e.setProgress(progress);
        Label label = this.getControl("percent");
        label.setText(progress + "%");
    }

    /**
     * Only a Yes result on "copy_comfirm" runs the copy; the entity is rebuilt from the form and
     * beginExecute gets hasData=true, which makes execute clear the target cells before copying.
     * Every other callback or answer closes the form in validation mode and does nothing
     * otherwise.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("copy_comfirm".equals(key) && e.getResult().equals(MessageBoxResult.Yes)) {
            // 当前只有覆盖
            VersionCopySchemeExecuteEntity versionCopyEntity = createViewsionCopyObj();
            beginExecute(versionCopyEntity, true);
        } else {
            if (isFromValidation()) {
                this.getView().close();
            }
        }
    }

    /**
     * When the modal progress form opened by openCopyProgressPage closes, its return data is
     * passed on to this form's parent and this form closes too.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        ListSelectedRowCollection list = null;
        switch (key) {
            case PROGRESS_PAGE:
                getView().returnDataToParent(evt.getReturnData());
                this.getView().close();
                break;
        }
    }

    /**
     * 开始执行复制
     */
    private void beginExecute(VersionCopySchemeExecuteEntity versionCopyEntity, boolean hasData) {
        if (versionCopyEntity != null) {
            DynamicObject schemeDynamicObject = getSchemeDynamicObject();
            if (schemeDynamicObject != null) {
                MultiLangEnumBridge opName = new MultiLangEnumBridge("版本复制",
                        "VersionCopyExecutePlugin_23", "epm-eb-formplugin");
                if (isFromValidation()) {
                    opName = new MultiLangEnumBridge("版本数据生效",
                            "VersionCopyExecutePlugin_24", "epm-eb-formplugin");
                }
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("执行方案名称：%1$S。",
                        "VersionCopyExecutePlugin_25", "epm-eb-formplugin");
                OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId(), "", "execute", opName, opDescription, new String[]{schemeDynamicObject.getString("schemename")});
            }
            ExecutorService es = new EBThreadPoolExecutor(2, Runtime.getRuntime().availableProcessors() + 1,
                    50L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            // The login IP is read on the calling thread and set again inside the task, so the
            // worker's request context carries the same IP for anything execute logs or audits.
            String loginIP = RequestContext.getOrCreate().getLoginIP();
            es.execute(() -> {
                try {
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    execute(versionCopyEntity, hasData);
                } catch (Exception e) {
                    log.error("---beginExecutefail--", e);
                    String recordIdStr = this.getPageCache().get(RECORD_ID);
                    if (StringUtils.isNotEmpty(recordIdStr)) {
                        saveExecuteLog(ResManager.loadResFormat("版本复制执行失败：%1。", "VersionCopyExecutePlugin_18", "epm-eb-formplugin", e.getMessage()), CopyDataEnum.FAILED.getIndex(), IDUtils.toLong(recordIdStr), versionCopyEntity, true);
                    }
                    if (StringUtils.isNotEmpty(recordIdStr)) {
                        // Loads the newest detail row of this record (one row per batch, newest
                        // first), which is the batch that was running when the failure happened,
                        // and stores the stack trace on it.
                        DynamicObject[] load = BusinessDataServiceHelper.load("eb_copyrecord_entity", "failmsg",
                                new QFilter[]{new QFilter(RECORD_ID, "=", IDUtils.toLong(recordIdStr))},
                                " createdate desc", 1);
                        if (load != null && load.length > 0) {
                            DynamicObject dynamicObject = load[0];
                            String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
                            // Caps the stored trace: a 2500-character trace is cut to its first
                            // 1997 characters, a 1500-character one is stored whole.
                            if (stackTraceStr.length() > 2000) {
                                dynamicObject.set("failmsg", stackTraceStr.substring(0, 1997));
                            } else {
                                dynamicObject.set("failmsg", stackTraceStr);
                            }
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            });
            // shutdown() lets the submitted task finish but accepts no more work; the call does
            // not block, so the UI goes on to show progress while the copy runs.
            es.shutdown();
            // Validation mode shows progress inline on this form's own bar, while normal mode
            // opens a separate modal progress form.
            if (isFromValidation()) {
                updateProcess();
            } else {
                openCopyProgressPage();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("方案数据异常。", "VersionCopyExecutePlugin_2", "epm-eb-formplugin"));
        }
    }

    /**
     * 打开执行进度页面
     */
    private void openCopyProgressPage() {
        // 打开进度页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("版本复制中", "VersionCopyExecutePlugin_3", "epm-eb-formplugin"));
        DynamicObject version1 = (DynamicObject) this.getModel().getValue(SRC_VERSION_ID);
        DynamicObject version2 = (DynamicObject) this.getModel().getValue(TAR_VERSION_ID);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadResFormat("正在执行%1到%2的数据复制", "VersionCopyExecutePlugin_4",
                "epm-eb-formplugin", version1.getString("name"), version2.getString("name")));
        showParameter.setCustomParam("msg", stringBuilder.toString());

        // 弹出进程页面
        CloseCallBack closeCallBack = new CloseCallBack(this, PROGRESS_PAGE);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }


    /**
     * Starts this form's own progress bar at 0 and writes the same "copying from source to target"
     * message into the msg field, so onProgress begins polling the page cache.
     */
    private void updateProcess() {
        DynamicObject version1 = (DynamicObject) this.getModel().getValue(SRC_VERSION_ID);
        DynamicObject version2 = (DynamicObject) this.getModel().getValue(TAR_VERSION_ID);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadResFormat("正在执行%1到%2的数据复制", "VersionCopyExecutePlugin_4",
                "epm-eb-formplugin", version1.getString("name"), version2.getString("name")));
        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "VersionCopyExecutePlugin_6", "epm-eb-formplugin"));
        this.getModel().setValue("msg", stringBuilder.toString());
    }

    /**
     * 执行复制
     */
    private void execute(VersionCopySchemeExecuteEntity versionCopyEntity, boolean hasData)
            throws InterruptedException, ExecutionException {
        log.info("版本复制开始");
        long start = System.currentTimeMillis();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        if (CollectionUtils.isEmpty(versionCopyEntity.getDateSetList())) {
            log.info("dataset is empty");
            return;
        }
        // Each dataset gets an equal share of 100; for example 4 datasets give 25 points each, and
        // a skipped dataset still adds its share.
        Double percentOfDataset = 100d / versionCopyEntity.getDateSetList().size();
        Double percent = 0d;

        // 保存初始日志 0%
        Long recordId = saveExecuteLog("0%", CopyDataEnum.EXECUTING.getIndex(), 0L, versionCopyEntity, true);

        if (recordId.longValue() == -1) {
            // 用户取消复制
            return;
        }

        // Cached under RECORD_ID so the catch block in beginExecute can mark this record failed if
        // anything below throws.
        this.getPageCache().put(RECORD_ID, recordId.toString());
        // 清理olap数据  获取数据集合维度数据
        if (hasData) {
            try {
                long startTime = System.currentTimeMillis();
                boolean isCancel = cleanOlapData(versionCopyEntity, modelCache);
                log.info("cleanOlapData time: " + (System.currentTimeMillis() - startTime));
                // 用户取消复制
                if (isCancel) {
                    return;
                }
            } catch (Exception e) {
                log.error("---cleanOlapDatafail--", e);
                saveExecuteLog(ResManager.loadResFormat("数据清除失败：%1。", "VersionCopyExecutePlugin_7", "epm-eb-formplugin", e.getMessage()), CopyDataEnum.FAILED.getIndex(), Long.parseLong(this.getPageCache().get("recordId")), versionCopyEntity, true);
                return;
            }
        }
        // Per-dataset map of dimension number to the member sets to copy; the copy step passes
        // true for the last argument, where checking and clearing pass false.
        Map<Long, Map<String, Set<Member>>> datasetDimAndMem = getDatasetDimAndMem(modelCache, versionCopyEntity, true);

        int i = 0;
        log.info("共" + versionCopyEntity.getDateSetList().size() + "个数据集--");

        // Reads the default value of the "openfilteragg" field on the eb_executeversioncopy form,
        // with true when none is set; when on, metrics that aggregate are copied in a separate
        // pass restricted to leaf members.
        Boolean openfilteragg = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_executeversioncopy", "openfilteragg", () -> true);

        log.info("openfilteragg:{}", openfilteragg);

        Set<String> metricNumbersHasAgg = openfilteragg ? MetricUtils.getMetricNumberHasAgg(getModelId()) : new HashSet<>(16);
        // i1 only bounds the loop while i indexes the dataset list; i is incremented before any
        // continue, so both advance together once per dataset.
        for (int i1 = 0; i1 < versionCopyEntity.getDateSetList().size(); i1++) {
            Long datasetId = versionCopyEntity.getDateSetList().get(i).getId();
            i++;
            log.info("开始复制第" + i + "个数据集----datasetid" + datasetId);
            // Each dataset starts by writing the current percent and a fresh heartbeat; a -1
            // return means the record was flagged as cancelled, and the run stops without writing
            // more.
            if (saveExecuteLog(ConvertUtils.formatDouble(percent.doubleValue(), 2) + "%", CopyDataEnum.EXECUTING.getIndex(), recordId, versionCopyEntity, true) == -1L) {
                return;
            }
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            Long busModelId = null;
            // With a business model set, datasets belonging to another business model are skipped
            // but still add their progress share, so the total can reach 100.
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                if (!busModelId.equals(tarBusModelId)) {
                    // 过滤非本业务模型数据集，不复制当前数据集
                    percent = percent + percentOfDataset;
                    this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                    continue;
                }
            }
            Map<String, Set<Member>> memberMap = datasetDimAndMem.get(datasetId);
            //需要复制的科目列表
            Set<Member> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
            // A dataset with no accounts to copy is skipped the same way, adding its share to the
            // progress.
            if (CollectionUtils.isEmpty(accounts)) {
                // 过滤非本业务模型科目数据集，不复制当前数据集
                percent = percent + percentOfDataset;
                this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                continue;
            }

            Map<String, Set<Member>> metricMap = new HashMap<>(2);
            //如果指标包含可汇总,拆分两次执行，可汇总&不可汇总
            if (CollectionUtils.isNotEmpty(metricNumbersHasAgg)) {
                Set<Member> members = memberMap.get(SysDimensionEnum.Metric.getNumber());
                if (CollectionUtils.isEmpty(members)) {
                    members = new HashSet<>(16);
                    members.addAll(modelCache.getMember(SysDimensionEnum.Metric.getNumber(), 0L, SysDimensionEnum.Metric.getNumber(), RangeEnum.ALL.getIndex()));
                }
                if (CollectionUtils.isNotEmpty(members)) {
                    Set<Member> noDetail = members.stream().filter(x -> metricNumbersHasAgg.contains(x.getNumber())).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(noDetail)) {
                        // Only the "noAgg" key is compared later; any other key, this one
                        // included, takes the aggregating branch.
                        metricMap.put("hasAgg:{}", noDetail);
                    }
                    Set<Member> detail = members.stream().filter(x -> !metricNumbersHasAgg.contains(x.getNumber())).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(detail)) {
                        metricMap.put("noAgg", detail);
                    }
                }
            }

            if (metricMap.isEmpty()) {
                percent = doExecute(versionCopyEntity, modelCache, percentOfDataset, percent, dataset, busModelId, memberMap, accounts, null);
            } else {
                // 拆分两次执行，可汇总&不可汇总 还是走的doExecute方法
                double metricpercent = percentOfDataset / metricMap.size();
                for (Map.Entry<String, Set<Member>> map : metricMap.entrySet()) {
                    if ("noAgg".equals(map.getKey())) {
                        log.info("noAgg");
                        percent = doExecute(versionCopyEntity, modelCache, metricpercent, percent, dataset, busModelId, memberMap, accounts, map.getValue());
                    } else {
                        log.info("haAgg");
                        // For the aggregating pass every dimension except the audit trail is
                        // narrowed to its leaf members; if any dimension has no leaf member the
                        // pass is skipped and only its share of progress is added.
                        Map<String, Set<Member>> tempMap = new HashMap<>(memberMap.size());
                        boolean isEmptyMember = false;
                        for (Map.Entry<String, Set<Member>> dimMemberMap : memberMap.entrySet()) {
                            if (dimMemberMap.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                                tempMap.put(dimMemberMap.getKey(), dimMemberMap.getValue());
                            } else {
                                Set<Member> collect = dimMemberMap.getValue().stream().filter(x -> x.isLeaf()).collect(Collectors.toSet());
                                if (CollectionUtils.isEmpty(collect)) {
                                    isEmptyMember = true;
                                    break;
                                }
                                tempMap.put(dimMemberMap.getKey(), collect);
                            }
                        }
                        if (isEmptyMember) {
                            percent = percent + metricpercent;
                        } else {
                            percent = doExecute(versionCopyEntity, modelCache, metricpercent, percent, dataset, busModelId, tempMap, accounts, map.getValue());
                        }
                    }
                    // doExecute returns null when it sees a cancel, which ends the pass loop here
                    // and, below, the whole run.
                    if (percent == null) {
                        break;
                    }
                }
            }
            if (percent == null) {
                //用户取消复制则不在继续保存日志
                return;
            }
        }
        // Progress is set to exactly 100 at the end, whatever the per-batch increments added up
        // to, so onProgress finishes the bar.
        percent = 100d;
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
        if (saveExecuteLog(ResManager.loadKDString("版本复制成功。", "VersionCopyExecutePlugin_8", "epm-eb-formplugin"), CopyDataEnum.SUCCESS.getIndex(), recordId, versionCopyEntity, true) == -1L) {
            return;
        }
        // The scheme's billstatus is set only after the success record was saved and no cancel was
        // reported.
        updateSchemeBillStatus();
        log.info("版本复制成功 耗时：{}", (System.currentTimeMillis() - start));
    }

    /**
     * Copies one dataset pass in batches: entities are split into groups of orgmembernum and
     * accounts into groups of accountmembernum, and every entity group is paired with every
     * account group. Each pair writes a detail row, runs one compute command and advances
     * progress. Returns the new percent, or null when the record turns out to be cancelled.
     */
    @Nullable
    private Double doExecute(VersionCopySchemeExecuteEntity versionCopyEntity, IModelCacheHelper modelCache, Double percentOfDataset, Double percent, Dataset dataset,
                             Long busModelId, Map<String, Set<Member>> memberMap, Set<Member> accounts, Set<Member> metricList) {
        // accountPercent divides this pass's share by the number of accounts, and entPercent
        // divides that by the number of entity batches; each batch pair adds entPercent. For a
        // 10-point share, 20 accounts and 2 entity batches, each pair adds 0.25.
        Double accountPercent = percentOfDataset / accounts.size();
        //科目分页
        Integer accountmembernum = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_executeversioncopy", "accountmembernum", () -> 50);
        // Batch sizes come from field defaults on the eb_executeversioncopy form and are kept only
        // within 10 to 100: a configured 200 or 5 becomes 50, while 80 is kept. The entity batch
        // size falls back to 10 the same way.
        if (accountmembernum > 100 || accountmembernum < 10) {
            accountmembernum = 50;
        }
        log.info("accountmembernum:{}", accountmembernum);
        // With 120 accounts and a batch size of 50 this yields three account batches of 50, 50 and
        // 20.
        List<Set<Member>> sp_accountlist = splitList(accounts, accountmembernum);
        Set<Member> entList = memberMap.get(SysDimensionEnum.Entity.getNumber());
        Integer orgmembernum = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_executeversioncopy", "orgmembernum", () -> 10);
        if (orgmembernum > 100 || orgmembernum < 10) {
            orgmembernum = 10;
        }
        log.info("orgmembernum:{}", orgmembernum);
        List<Set<Member>> sp_entList = splitList(entList, orgmembernum);
        Double entPercent = accountPercent / sp_entList.size();
        double tempprocess = 0d;
        for (Set<Member> entspList : sp_entList) {
            for (Set<Member> accountlist : sp_accountlist) {
                // The detail row is saved before the compute runs, so the newest detail row always
                // describes the batch in progress, which the failure handler in beginExecute
                // relies on.
                saveExecuteLogDetail(Long.parseLong(this.getPageCache().get("recordId")), busModelId, versionCopyEntity, modelCache, dataset, entspList, accountlist, metricList);
                copyData(versionCopyEntity, modelCache, dataset, entspList, accountlist, memberMap, metricList);
                // tempprocess starts at the percent before the first batch; the record is
                // rewritten and the cancel flag checked only once progress has risen more than one
                // point since the last write. Starting at 20 with 0.4 per batch, the first write
                // happens at 21.2, after three batches.
                if (tempprocess == 0d) {
                    tempprocess = percent;
                }
                percent = percent + entPercent;
                this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                //进度每增加超过1%时写一次日志，并检查是否被取消
                if (percent - tempprocess > 1d) {
                    tempprocess = percent;
                    Long cancelFlag = saveExecuteLog(ConvertUtils.formatDouble(percent.doubleValue(), 2) + "%", CopyDataEnum.EXECUTING.getIndex(), Long.parseLong(this.getPageCache().get("recordId")), versionCopyEntity, true);
                    if (cancelFlag.longValue() == -1) {
                        // 用户取消复制
                        log.info("用户取消复制");
                        return null;
                    }
                }
            }
        }
        return percent;
    }

    /**
     * 复制
     *
     * @param entList 需要复制的组织成员
     */
    private void copyData(VersionCopySchemeExecuteEntity versionCopyEntity,
                          IModelCacheHelper modelCache,
                          Dataset dataset,
                          Set<Member> entList,
                          Set<Member> accountlist, Map<String, Set<Member>> memberMap, Set<Member> metricList) {
        log.info("copydata begin");
        long start = System.currentTimeMillis();
        List<String> srcMember = new ArrayList<>();
        // A trail member goes into the expression only when exactly one source trail (or target
        // trail, below) is chosen; with several trails the trail is handled as a filter instead.
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_1()) && versionCopyEntity.getTrial_1().size() == 1) {
            srcMember.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + versionCopyEntity.getTrial_1().get(0));
        }
        srcMember.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_1());
        List<String> tarMember = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2()) && versionCopyEntity.getTrial_2().size() == 1) {
            tarMember.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + versionCopyEntity.getTrial_2().get(0));
        }
        tarMember.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_2());
        if (srcMember.isEmpty() || tarMember.isEmpty()) {
            log.warn("copy-computing-warring:" + JSONUtils.toString(versionCopyEntity));
            return;
        }
        ComputingCommandInfo computing = new ComputingCommandInfo();
        List<String> entityList = entList.stream().map(x -> x.getNumber()).collect(Collectors.toList());
        computing.addFilter(SysDimensionEnum.Entity.getNumber(), entityList.toArray(new String[entityList.size()]));
        List<String> accountMemberList = accountlist.stream().map(x -> x.getNumber()).collect(Collectors.toList());
        computing.addFilter(SysDimensionEnum.Account.getNumber(), accountMemberList.toArray(new String[accountMemberList.size()]));
        // With several target trails the command is filtered on those trail numbers, but only when
        // the dataset's member map contains the audit-trail dimension.
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2()) && versionCopyEntity.getTrial_2().size() > 1
                && memberMap.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
            computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), versionCopyEntity.getTrial_2().toArray(new String[0]));
        }
        // Data type and budget period are always filtered from the member map; these and the other
        // dimensions in DEFAULT_FILTER_DIM are skipped in the generic loop below.
        Set<Member> members = memberMap.get(SysDimensionEnum.DataType.getNumber());
        List<String> dataType = members.stream().map(x -> x.getNumber()).collect(Collectors.toList());
        computing.addFilter(SysDimensionEnum.DataType.getNumber(), dataType.toArray(new String[0]));
        Set<Member> budgetPeriod = memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        List<String> collect = budgetPeriod.stream().map(x -> x.getNumber()).collect(Collectors.toList());
        computing.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(), collect.toArray(new String[0]));
        boolean hasMetric = false;
        // Adds a filter for every remaining dimension with members; for the metric dimension a
        // non-empty metricList from the current pass takes the place of the mapped members, and a
        // dimension with an empty set gets no filter.
        for (Map.Entry<String, Set<Member>> stringListEntry : memberMap.entrySet()) {
            if (DEFAULT_FILTER_DIM.contains(stringListEntry.getKey())) {
                continue;
            }
            if (SysDimensionEnum.Metric.getNumber().equals(stringListEntry.getKey())) {
                hasMetric = true;
            }
            if (SysDimensionEnum.Metric.getNumber().equals(stringListEntry.getKey()) &&
                    CollectionUtils.isNotEmpty(metricList)) {
                List<String> collect1 = metricList.stream()
                        .map(x -> x.getNumber())
                        .collect(Collectors.toList());
                computing.addFilter(stringListEntry.getKey(),
                        collect1.toArray(new String[0]));
                continue;
            }
            Set<Member> value = stringListEntry.getValue();
            if (CollectionUtils.isNotEmpty(value)) {
                List<String> collect1 = value.stream()
                        .map(x -> x.getNumber())
                        .collect(Collectors.toList());
                computing.addFilter(stringListEntry.getKey(),
                        collect1.toArray(new String[0]));
            }
        }
        // If the dataset map has no metric entry but this pass carries metrics, the metric filter
        // is still added so the aggregating and plain passes stay apart.
        if (!hasMetric && CollectionUtils.isNotEmpty(metricList)) {
            List<String> collect1 = metricList.stream()
                    .map(x -> x.getNumber())
                    .collect(Collectors.toList());
            computing.addFilter(SysDimensionEnum.Metric.getNumber(),
                    collect1.toArray(new String[0]));
        }
        FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
        // Target members are joined with commas, as in "<trail>@T2,<version>@V2", and the source
        // side becomes value('<trail>@T1,<version>@V1'), using the dimension numbers from
        // SysDimensionEnum.
        expr.setExpressLeft(StringUtils.join(tarMember, ','));
        expr.setExpression("value('" + StringUtils.join(srcMember, ',') + "')");
        computing.getExpressionItems().add(expr);
        // The money field is the main measure and data type the main dimension, the same settings
        // cleanOlapData uses when it empties the cells.
        computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        computing.setMainDimName(SysDimensionEnum.DataType.getNumber());

        ShrekIdCodeUtils.setTraceInfo(computing, null);
        // Tags the trace with the scheme number shown on the form, so OLAP traces from this copy
        // can be found by scheme.
        OlapTraceServiceHelper.setTraceOpInfo((String) getModel().getValue(SCHEME_NUM));

        //增加审计信息
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.VersionCopy));
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelCache.getModelobj().getNumber(), ShrekOlapUtils.getCubeNumber(dataset), computing);

        log.info("copy-computing-data:" + computing.toString());
        OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset), computing);
        command.executeCompute();

        log.info("copyData end time:{}", (System.currentTimeMillis() - start));
    }

    /**
     * 添加方案执行 状态
     */
    private void updateSchemeBillStatus() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
        dynamicObject.set("id", this.getView().getFormShowParameter().getCustomParam("pkid"));
        dynamicObject.set("billstatus", 1);
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifytime", new Date());
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * 集合拆分
     *
     * @param L    每个小集合的大小
     */
    private <T> List<Set<T>> splitList(Set<T> list, int L) {
        List<Set<T>> parts = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(list)) {
            List<T> temp = new ArrayList<>(list);
            final int N = temp.size();
            for (int i = 0; i < N; i += L) {
                parts.add(new HashSet<>(temp.subList(i, Math.min(N, i + L))));
            }
        }
        return parts;
    }

    /**
     * 清除目标版本目标线索 数据
     */
    private boolean cleanOlapData(VersionCopySchemeExecuteEntity versionCopyEntity, IModelCacheHelper modelCache) {
        Model model = modelCache.getModelobj();
        Map<Long, Map<String, Set<Member>>> datasetDimAndMem = getDatasetDimAndMem(modelCache, versionCopyEntity, false);
        List<Dataset> datasets = versionCopyEntity.getDateSetList();
        for (Dataset dataset : datasets) {
            List<Dimension> dimensionList = modelCache.getDimensionList(dataset.getId());
            Long busModelId = null;

            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(dataset.getId());
                if (!busModelId.equals(tarBusModelId)) {
                    // 过滤非本业务模型数据集，不复制当前数据集
                    continue;
                }
            }
            // 主要是用于过滤以下条件 entry+科目+维度

            Map<String, Set<Member>> memberMap = datasetDimAndMem.get(dataset.getId());

            // A dataset with no member map entries or no accounts is not cleared at all.
            if (memberMap.size() == 0) {
                continue;
            }

            Set<Member> accountList = memberMap.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isEmpty(accountList)) {
                continue;
            }

            ComputingCommandInfo computing = new ComputingCommandInfo();
            for (Dimension dimension : dimensionList) {
                //数据类型单独处理
                if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                    continue;
                }

                // 清理目标的时候 版本维度 只保留目标版本
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
                    // removeIf changes the member set inside the map built at the top of this
                    // method, so only the target version number is left for the version filter.
                    Set<Member> members = memberMap.get(dimension.getNumber());
                    String tarversionNumber = versionCopyEntity.getVersion_2();
                    members.removeIf(e -> !e.getNumber().equals(tarversionNumber));
                }
                if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())
                        && memberMap.get(dimension.getNumber()) != null) {
                    Set<Member> members = memberMap.get(dimension.getNumber());
                    List<String> trial_2 = versionCopyEntity.getTrial_2();
                    // The trail set is narrowed to the target trails only when target trails are
                    // given; with none chosen the full trail set stays in the filter.
                    if (CollectionUtils.isNotEmpty(trial_2)) {
                        members.removeIf(e -> !trial_2.contains(e.getNumber()));
                    }
                }
                if (memberMap.containsKey(dimension.getNumber())) {
                    Set<Member> members = memberMap.get(dimension.getNumber());
                    if (CollectionUtils.isEmpty(members)) {
                        continue;
                    }
                    List<String> collect = members.stream().map(x -> x.getNumber())
                            .collect(Collectors.toList());
                    computing.addFilter(dimension.getNumber(), collect.toArray(new String[0]));
                }
            }

            // For data types A and B the command gets "<datatype>@A = null" and "<datatype>@B =
            // null", so only those data types are emptied within the filtered cells.
            Set<Member> members = memberMap.get(SysDimensionEnum.DataType.getNumber());
            for (Member member : members) {
                FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
                expr.setExpressLeft(SysDimensionEnum.DataType.getNumber() + '@' + member.getNumber());
                expr.setExpression("null");
                computing.getExpressionItems().add(expr);
            }
            computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            computing.setMainDimName(SysDimensionEnum.DataType.getNumber());

            ShrekIdCodeUtils.setTraceInfo(computing, null);

            log.info("versioncopy-clear-data:" + computing.toString());
            OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(model, dataset), computing);
            command.executeCompute();
        }
        return false;
    }

    /**
     * 校验
     */
    private String check(VersionCopySchemeExecuteEntity versionCopyEntity) {
        List<VersionCopyConditionDto> versionCopyConditionDtoList = versionCopyEntity.getVersionCopyConditionDtoList();
        String version_1 = versionCopyEntity.getVersion_1();
        String version_2 = versionCopyEntity.getVersion_2();
        List<String> trialList_1 = versionCopyEntity.getTrial_1();
        List<String> trialList_2 = versionCopyEntity.getTrial_2();
        DynamicObject aimVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION_ID);
        Long tarVersionId = aimVersion.getLong("id");
        List<MemberCondition> dataTypeCondition = new ArrayList<>(16);
        List<MemberCondition> periodCondition = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtoList)) {
            Optional<VersionCopyConditionDto> dataTypeFind = versionCopyConditionDtoList.stream().filter(x -> x.getDimNumber().equals(SysDimensionEnum.DataType.getNumber())).findFirst();
            if (dataTypeFind.isPresent()) {
                dataTypeCondition = dataTypeFind.get().getConditions();
            }
            Optional<VersionCopyConditionDto> periodFind = versionCopyConditionDtoList.stream().filter(x -> x.getDimNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())).findFirst();
            if (periodFind.isPresent()) {
                periodCondition = periodFind.get().getConditions();
            }
        }
        // Fails when there are no conditions at all or when either the data type or the budget
        // period condition list is empty.
        if (CollectionUtils.isEmpty(versionCopyConditionDtoList) || CollectionUtils.isEmpty(dataTypeCondition) || CollectionUtils.isEmpty(periodCondition)) {
            return ResManager.loadKDString("版本复制参数未配置完整。", "VersionCopyExecutePlugin_9", "epm-eb-formplugin");
        }
        if (trialList_1.size() != trialList_2.size()) {
            return ResManager.loadKDString("线索的维度成员数量不匹配。", "VersionCopyExecutePlugin_10", "epm-eb-formplugin");
        }
        if (version_2.equals(version_1)) {
            return ResManager.loadKDString("源版本和目标版本不允许相同。", "VersionCopyExecutePlugin_11", "epm-eb-formplugin");
        }
        return checkOlapData(versionCopyEntity, tarVersionId);
    }

    /**
     * 校验目标模型是否有数据
     */
    private String checkOlapData(VersionCopySchemeExecuteEntity versionCopyEntity, Long tarVersionId) {
        //检查目标模型数据
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dataset> datasets = versionCopyEntity.getDateSetList();
        Map<Long, Map<String, Set<Member>>> datasetDimAndMem = getDatasetDimAndMem(modelCache, versionCopyEntity, false);
        int count = 0;
        Set<Member> entList = new HashSet<>(16);
        for (Dataset dataset : versionCopyEntity.getDateSetList()) {
            if (count > 0) {
                break;
            }
            List<Dimension> dimensionList = modelCache.getDimensionList(dataset.getId());
            Long busModelId = null;
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(dataset.getId());
                if (!busModelId.equals(tarBusModelId)) {
                    continue;
                }
            }
            // 主要是用于过滤以下条件 entry+科目+维度
            Map<String, Set<Member>> memberMap = datasetDimAndMem.get(dataset.getId());
            //需要复制的科目列表
            Set<Member> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isEmpty(accounts)) {
                continue;
            }
            entList = memberMap.get(SysDimensionEnum.Entity.getNumber());
            // The account test here repeats the one above; a dataset with no entities is also
            // skipped without a query.
            if (CollectionUtils.isEmpty(entList) || CollectionUtils.isEmpty(accounts)) {
                continue;
            }
            MembersKey membersKey = getShrekOlapReader(modelCache, dataset, dimensionList, memberMap, accounts, entList);
            if (membersKey != null) {
                count++;
            }
        }
        if (count == 0) {
            return "";
        } else {
            return FLAG_MSG;
        }
    }

    /**
     * 查询olap数据库
     *
     * @param memNumbers 组织成员
     */
    private MembersKey getShrekOlapReader(IModelCacheHelper modelCache, Dataset dataset, List<Dimension> dimensionList, Map<String, Set<Member>> memberMap, Set<Member> accountlist, Set<Member> memNumbers) {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        List<String> accountMemberList = accountlist.stream().map(x -> x.getNumber()).collect(Collectors.toList());
        queryInfo.addFilter(SysDimensionEnum.Account.getNumber(), accountMemberList.toArray(new String[accountMemberList.size()]));
        // 是否要加 只查询末级
        List<String> entityList = memNumbers.stream().map(x -> x.getNumber()).collect(Collectors.toList());
        queryInfo.addFilter(SysDimensionEnum.Entity.getNumber(), entityList.toArray(new String[entityList.size()]));
        for (Dimension dimension : dimensionList) {
            if (memberMap.get(dimension.getNumber()) == null) {
                continue;
            }
            String dimNumber = dimension.getNumber();
            queryInfo.addDims(dimension.getNumber());
            //跳过已经加过过滤的科目和组织
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)
                    || SysDimensionEnum.Entity.getNumber().equals(dimNumber)
            ) {
                continue;
            }
            Set<Member> membersNumber = memberMap.get(dimension.getNumber());
            if (CollectionUtils.isEmpty(membersNumber)) {
                log.info("dimNumer members empty");
                continue;
            }
            List<String> collect = membersNumber.stream()
                    .map(x -> x.getNumber())
                    .collect(Collectors.toList());
            queryInfo.addFilter(dimension.getNumber()
                    , collect.toArray(new String[collect.size()])
            );
        }
        log.info("queryInfoFilter:" + queryInfo.getFilter().toString());
        queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // The dimension list is set to every dimension of the dataset, after the loop above has
        // added the mapped ones.
        queryInfo.setDimensions(Arrays.asList(modelCache.getDimensionNums(dataset.getId())));
        return ShrekOlapServiceHelper.queryOne(modelCache.getModelobj(), dataset, queryInfo);
    }

    /**
     * In validation mode the entity members from the "memberMap" parameter, flattened with their
     * descendants, are passed on (an empty set when there are none); in normal mode null is passed
     * instead.
     */
    private Map<Long, Map<String, Set<Member>>> getDatasetDimAndMem(IModelCacheHelper modelCache,
                                                                    VersionCopySchemeExecuteEntity versionCopyEntity, boolean isSrcVision) {
        if (isFromValidation()) {
            List<Member> entityNumber = getEntityNumber();
            return VersionCopyApiUtils.getDatasetDimAndMem(modelCache, versionCopyEntity, isSrcVision, isFromValidation(), CollectionUtils.isEmpty(entityNumber) ? new HashSet<>(16) : Sets.newHashSet(entityNumber));
        }
        return VersionCopyApiUtils.getDatasetDimAndMem(modelCache, versionCopyEntity, isSrcVision, isFromValidation(), null);
    }

    /**
     * 是否有版本复制任务正在执行。
     */
    private boolean checkVersionCopyRunning(VersionCopySchemeExecuteEntity versionCopyEntity) {
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_versioncopyrecord", "id,lasttime,status",
                new QFilter[]{new QFilter("model", "=", this.getModelId())},
                "executetime desc", 1);
        if (ds != null && ds.size() > 0) {
            DynamicObject d = ds.get(0);
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))) {
                Date now = TimeServiceHelper.now();
                if (d.getDate("lasttime") == null) {
                    Long id = d.getLong("id");
                    // saveExecuteLog with FAILED also puts its message into FAIL_MSG and sets the
                    // cached progress to 100 on this form's page cache, before the new run has
                    // started.
                    saveExecuteLog(ResManager.loadKDString("版本复制执行失败，最后执行时间为空。", "VersionCopyExecutePlugin_19", "epm-eb-formplugin"), CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity, true);
                    return false;
                }
                Date begin = d.getDate("lasttime");
                long second = (now.getTime() - begin.getTime()) / 1000;
                if (second < HEART_RATE) {
                    return true;
                } else {
                    Long id = d.getLong("id");
                    saveExecuteLog(ResManager.loadKDString("版本复制执行失败，执行超时。", "VersionCopyExecutePlugin_20", "epm-eb-formplugin"), CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity, true);
                }
            }
        }
        return false;
    }


    /**
     * Saves one eb_copyrecord_entity row per batch, holding the dataset, model, business model,
     * time, user, parent record id and the entity and account lists as "number name" text capped
     * at 2000 characters. A save error is only logged, so a failed detail row does not stop the
     * copy.
     */
    private void saveExecuteLogDetail(long id, Long bizModel, VersionCopySchemeExecuteEntity versionCopyEntity, IModelCacheHelper modelCache, Dataset dataset,
                                      Set<Member> entList, Set<Member> accountlist, Set<Member> metricList) {
        if (IDUtils.isNull(id)) {
            log.error("saveExecuteLogDetail id is null ");
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_copyrecord_entity");

        dynamicObject.set("dataset", dataset.getId());
        dynamicObject.set("model", this.getModelId());
        dynamicObject.set("bizmodel", bizModel);
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("creater", UserUtils.getUserId());
        dynamicObject.set("recordid", id);

        List<String> entityNames = new ArrayList<>(entList.size());
        for (Member member : entList) {
            entityNames.add(member.getNumber() + " " + member.getName());
        }
        dynamicObject.set("entity", getLimitStr(entityNames, 2000));
        List<String> accountNames = new ArrayList<>(accountlist.size());
        for (Member member : accountlist) {
            accountNames.add(member.getNumber() + " " + member.getName());
        }
        dynamicObject.set("account", getLimitStr(accountNames, 2000));
        List<VersionCopyConditionDto> versionCopyConditionDtoList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtoList)) {
            List<VersionCopyConditionDto> collect = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(metricList)) {
                Dimension dimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
                VersionCopyConditionDto copyConditionDto = new VersionCopyConditionDto();
                copyConditionDto.setViewId(0L);
                copyConditionDto.setDimNumber(SysDimensionEnum.Metric.getNumber());
                copyConditionDto.setDimId(dimension.getId());
                List<MemberCondition> memberConditions = new ArrayList<>(16);
                copyConditionDto.setConditions(memberConditions);
                collect.add(copyConditionDto);
                for (Member member : metricList) {
                    memberConditions.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(), null, RangeEnum.ONLY.getIndStr()));
                }
            }
            if (CollectionUtils.isNotEmpty(collect)) {
                dynamicObject.set("dimmemberjson", SerializationUtils.toJsonString(collect));
            }
        }
        // The saved objects are not used; the row is looked up again by record id in
        // beginExecute's failure handler.
        try {
            DynamicObject[] objects = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Exception e) {
            log.error("saveExecuteLogDetail error:{}", CommonServiceHelper.getStackTraceStr(e));
        }
    }

    /**
     * 初始化 保存 更新 状态
     */
    private Long saveExecuteLog(String msg, String status, long id, VersionCopySchemeExecuteEntity versionCopyEntity, boolean isUpdateLastTime) {
        // A failure status is mirrored into the page cache and the progress jumps to 100, so
        // onProgress ends the bar and validation mode returns the message.
        if (CopyDataEnum.FAILED.getIndex().equals(status)) {
            this.getPageCache().put(FAIL_MSG, msg);
            this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100.0F));
        }
        DynamicObject record = null;
        boolean cancelled = false;
        if (id != 0L) {
            record = BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
            boolean isCancel = record.getBoolean("iscancel");
            // A cancel flag set elsewhere on the record overrides any status passed in. The caller
            // sees this through the page cache and a returned id of -1.
            if (isCancel) {
                cancelled = true;
                status = CopyDataEnum.CANCEL.getIndex();
                msg = ResManager.loadKDString("用户取消执行", "VersionCopyExecutePlugin_12", "epm-eb-formplugin");
                this.getPageCache().put(FAIL_MSG, msg);
                this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100.0F));
            }
        } else {
            // 第一次保存日志
            record = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyrecord");
            Long userId = UserUtils.getUserId();
            record.set("executor", userId);
            record.set("executetime", TimeServiceHelper.now());
            record.set("model", this.getModelId());
            record.set("iscancel", false);
            String version1_id = this.getPageCache().get("version1_id");
            String version2_id = this.getPageCache().get("version2_id");
            // The version ids are cached by createViewsionCopyObj; when either is missing, neither
            // version is set on the record.
            if (StringUtils.isNotEmpty(version1_id) && StringUtils.isNotEmpty(version2_id)) {
                record.set("srcversion", version1_id);
                record.set("tarversion", version2_id);
            }
            List<String> datatypeList = new ArrayList<>(16);
            List<String> periodList = new ArrayList<>(16);

            DynamicObjectCollection ent_datatype = record.getDynamicObjectCollection("ent_datatype");
            ent_datatype.clear();
            fillDatatypeEntity(ent_datatype, datatypeList, versionCopyEntity);
            record.set("ent_datatype", ent_datatype);

            DynamicObjectCollection ent_period = record.getDynamicObjectCollection("ent_period");
            ent_period.clear();
            fillPeriodEntity(ent_period, periodList, versionCopyEntity);
            record.set("ent_period", ent_period);

            DynamicObjectCollection ent_trial = record.getDynamicObjectCollection("ent_trial");
            ent_trial.clear();
            fillTrialEntity(ent_trial);
            record.set("ent_trial", ent_trial);

            // Names gathered while filling the data type and period rows are joined and capped at
            // 1000 characters for the text columns.
            record.set("periodtext", getLimitStr(periodList, 1000));
            record.set("datatypetext", getLimitStr(datatypeList, 1000));
            record.set("executeparam", createParamString(versionCopyEntity));

            record.set("orgview", versionCopyEntity.getOrgView());
            record.set("dimmemberjson", SerializationUtils.toJsonString(versionCopyEntity.getVersionCopyConditionDtoList()));
            // In validation mode the first entity from the member map fills the entity name and
            // number columns, and one ent_entity row is added for each entity.
            if (isFromValidation()) {
                LinkedHashSet<Member> members = getMemberList();
                if (members != null && members.size() > 0) {
                    record.set("entitytext", members.iterator().next().getName());
                    record.set("entitynum", members.iterator().next().getNumber());
                    //添加entity分录
                    DynamicObjectCollection ent_entity = record.getDynamicObjectCollection("ent_entity");
                    ent_entity.clear();
                    fillEntityEntity(ent_entity, members);
                    record.set("ent_entity", ent_entity);
                }
            }

            DynamicObject dynamicObject = getSchemeDynamicObject();
            if (dynamicObject != null) {
                record.set("schemenum", dynamicObject.getString("schemenum"));
                record.set("schemename", dynamicObject.getString("schemename"));
                record.set("businessmodel", dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                record.set("schemetype", dynamicObject.getString("schemetype"));
            }
        }
        record.set("status", status);
        record.set("msg", msg);
        if (isUpdateLastTime) {
            record.set("lasttime", TimeServiceHelper.now());
        }
        try {
            DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{record});
            if (data != null && data.length > 0) {
                id = data[0].getLong("id");
                this.getPageCache().put("recordId", String.valueOf(id));
            }
        } catch (Exception e) {
            log.error("更新心跳时间失败", e);
            throw e;
        }
        return cancelled ? -1L : id;
    }

    /**
     * Joins the list with commas and, when the result is longer than limit, keeps limit-3
     * characters plus a localized "..." suffix; with limit 10, "AAAA,BBBB,CCCC" becomes
     * "AAAA,BB...". A null or empty list gives "", and a null or under-3 limit returns the text
     * uncut.
     */
    private String getLimitStr(List<String> list, Integer limit) {
        if (list == null || list.size() == 0) {
            return "";
        }
        String str = String.join(",", list);
        if (limit == null || limit < 3) {
            log.warn("limit is :{}", limit);
            return str;
        }
        if (str.length() > limit) {
            String substring = str.substring(0, limit - 3);
            return substring + ResManager.loadKDString("...", "", "epm-eb-formplugin");
        }
        return str;
    }

    /**
     * Uses the first condition set for the data type dimension: each condition adds its name to
     * nameList (later joined into datatypetext) and one ent_datatype row holding the condition id.
     * Nothing is added when there is no such set or it has no conditions.
     */
    private void fillDatatypeEntity(DynamicObjectCollection ent_datatype, List<String> nameList, VersionCopySchemeExecuteEntity versionCopyEntity) {
        Optional<VersionCopyConditionDto> first = versionCopyEntity.getVersionCopyConditionDtoList().stream()
                .filter(x -> x.getDimNumber().equals(SysDimensionEnum.DataType.getNumber()))
                .findFirst();
        if (first.isPresent()) {
            List<MemberCondition> conditions = first.get().getConditions();
            if (CollectionUtils.isEmpty(conditions)) {
                return;
            }
            for (MemberCondition memberCondition : conditions) {
                nameList.add(memberCondition.getName());
                DynamicObject row = new DynamicObject(ent_datatype.getDynamicObjectType());
                row.set("datatype", IDUtils.toLong(memberCondition.getId()));
                ent_datatype.add(row);
            }
        }
    }

    /**
     * Same as fillDatatypeEntity for the budget period dimension, filling ent_period rows and the
     * names used for periodtext.
     */
    private void fillPeriodEntity(DynamicObjectCollection ent_period, List<String> nameList, VersionCopySchemeExecuteEntity versionCopyEntity) {
        Optional<VersionCopyConditionDto> first = versionCopyEntity.getVersionCopyConditionDtoList().stream()
                .filter(x -> x.getDimNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber()))
                .findFirst();
        if (first.isPresent()) {
            List<MemberCondition> conditions = first.get().getConditions();
            if (CollectionUtils.isEmpty(conditions)) {
                return;
            }
            for (MemberCondition memberCondition : conditions) {
                nameList.add(memberCondition.getName());
                DynamicObject row = new DynamicObject(ent_period.getDynamicObjectType());
                row.set("period", IDUtils.toLong(memberCondition.getId()));
                ent_period.add(row);
            }
        }
    }


    /**
     * Adds one row per source trial entry row marked source "0", then one per target row marked
     * "1"; nothing is added unless both form entries have rows.
     */
    private void fillTrialEntity(DynamicObjectCollection ent_trial) {
        DynamicObjectCollection srcTrials = this.getModel().getEntryEntity(SRC_TRIAL_ENT);
        DynamicObjectCollection tarTrials = this.getModel().getEntryEntity(TAR_TRIAL_ENT);
        if (CollectionUtils.isEmpty(srcTrials) || CollectionUtils.isEmpty(tarTrials)) {
            return;
        }

        for (DynamicObject object : srcTrials) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", object.getLong("id"));
            row.set("source", "0");
            ent_trial.add(row);
        }
        for (DynamicObject object : tarTrials) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", object.getLong("id"));
            row.set("source", "1");
            ent_trial.add(row);
        }
    }


    /**
     * One ent_entity row per member, keyed by member id, in the set's iteration order.
     */
    private void fillEntityEntity(DynamicObjectCollection ent_entity, Set<Member> members) {
        for (Member member : members) {
            DynamicObject row = new DynamicObject(ent_entity.getDynamicObjectType());
            row.set("entity", member.getId());
            ent_entity.add(row);
        }
    }

    /**
     * Builds the readable parameter text stored on the record: source and target version names,
     * taken from the model cache and falling back to the names carried on the entity, plus both
     * trail name lists, cut to 2000 characters.
     */
    private String createParamString(VersionCopySchemeExecuteEntity versionCopyEntity) {
        StringBuilder s = new StringBuilder();
        //todo 可以获取成员名称的都需要改造为中英文
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(versionCopyEntity.getModelId());
        Member srcVersion = orCreate.getMember(SysDimensionEnum.Version.getNumber(), 0L, versionCopyEntity.getVersion_1());
        Member tarVersion = orCreate.getMember(SysDimensionEnum.Version.getNumber(), 0L, versionCopyEntity.getVersion_2());

        String version_1 = srcVersion != null ? srcVersion.getName() : versionCopyEntity.getVersionName_1();
        String version_2 = tarVersion != null ? tarVersion.getName() : versionCopyEntity.getVersionName_2();

        List<String> trial_1 = versionCopyEntity.getTrialName_1();
        List<String> trial_2 = versionCopyEntity.getTrialName_2();
        s.append(ResManager.loadResFormat("源版本:[%1],目标版本:[%2],源线索:[%3],目标线索:[%4]",
                "VersionCopyExecutePlugin_13", "epm-eb-formplugin",
                version_1, version_2, String.join(",", trial_1), String.join(",", trial_2)));
        String str = s.toString();
        return str.length() > 2000 ? str.substring(0, 2000) : str;
    }

    /**
     * 创建版本复制实体对象
     */
    private VersionCopySchemeExecuteEntity createViewsionCopyObj() {
        List<String> trail_1 = new ArrayList<>(16);
        List<String> trail_2 = new ArrayList<>(16);
        List<String> trailName_1 = new ArrayList<>(16);
        List<String> trailName_2 = new ArrayList<>(16);
        List<Long> businessModel = new ArrayList<>(16);
        DynamicObject dynamicObject = getSchemeDynamicObject();
        VersionCopySchemeExecuteEntity versionCopyEntity = null;
        if (dynamicObject != null) {
            //业务模型
            List<DynamicObject> bizModelList = getObjectListByIds(BIZ_MODEL, String.valueOf(dynamicObject.getDynamicObject("businessmodel").getLong("id")));
            for (DynamicObject obj : bizModelList) {
                businessModel.add(obj.getLong("id"));
            }
            List<VersionCopyConditionDto> versionCopyConditionDtos = new ArrayList<>(16);
            String dimmemberjson = dynamicObject.getString("dimmemberjson");
            // Stored conditions from dimmemberjson win; otherwise conditions are derived from the
            // scheme's data type and period entries, one "only this member" condition per member
            // found in the model cache. Members that cannot be found are skipped, and a dimension
            // with no entry rows gets no condition.
            if (StringUtils.isNotEmpty(dimmemberjson)) {
                versionCopyConditionDtos = kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
            } else {
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
                for (String dimNumber : DEFAULT_DIM) {
                    Dimension dimension = orCreate.getDimension(dimNumber);
                    String entityName = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "ent_datatype" : "ent_period";
                    String idKey = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "datatype.id" : "period.id";
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
                    if (dynamicObjectCollection.isEmpty()) {
                        continue;
                    }
                    VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                    versionCopyConditionDto.setDimId(dimension.getId());
                    versionCopyConditionDto.setViewId(0L);
                    versionCopyConditionDto.setDimNumber(dimNumber);
                    List<MemberCondition> conditions = new ArrayList<>(16);
                    List<String> names = new ArrayList<>(16);
                    for (DynamicObject object : dynamicObjectCollection) {
                        Member member = orCreate.getMember(dimNumber, null, object.getLong(idKey));
                        if (member == null) {
                            continue;
                        }
                        conditions.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(), null, RangeEnum.ONLY.getIndStr()));
                        names.add(member.getName() + RangeEnum.ONLY.getName());
                    }

                    versionCopyConditionDto.setConditions(conditions);
                    versionCopyConditionDtos.add(versionCopyConditionDto);
                }
            }
            DynamicObjectCollection trails_1 = this.getModel().getEntryEntity(SRC_TRIAL_ENT);
            for (DynamicObject trail : trails_1) {
                trail_1.add(trail.getString(DIM_TRIAL_SRC + ".number"));
                trailName_1.add(trail.getString(DIM_TRIAL_SRC + ".name"));
            }
            DynamicObjectCollection trails_2 = this.getModel().getEntryEntity(TAR_TRIAL_ENT);
            for (DynamicObject trail : trails_2) {
                trail_2.add(trail.getString(DIM_TRIAL_TAR + ".number"));
                trailName_2.add(trail.getString(DIM_TRIAL_TAR + ".name"));
            }
            String version_1 = (String) this.getValue(SRC_VERSION_ID, "number");
            String version_2 = (String) this.getValue(TAR_VERSION_ID, "number");

            OrmLocaleValue name_1 = (OrmLocaleValue) this.getValue(SRC_VERSION_ID, "name");
            OrmLocaleValue name_2 = (OrmLocaleValue) this.getValue(TAR_VERSION_ID, "name");
            String versionName_1 = name_1.getLocaleValue();
            String versionName_2 = name_2.getLocaleValue();
            // More than one source trail counts as non-leaf-only handling (isLeaf true); with
            // exactly one, the trail member's own isleaf flag is used, and with none it stays
            // false.
            boolean isLeaf = false;
            if (trails_1.size() > 1) {
                isLeaf = true;
            } else if (trails_1.size() == 1) {
                DynamicObject srcTrialObj = trails_1.get(0);
                isLeaf = srcTrialObj.getDynamicObject(DIM_TRIAL_SRC).getBoolean("isleaf");
            }

            DynamicObject orgViewDyn = (DynamicObject) dynamicObject.get("orgview");
            Long viewId = 0L;
            if (orgViewDyn != null) {
                viewId = orgViewDyn.getLong("id");
            }
            // With no org view on the scheme, the entity view bound to the scheme's business model
            // is used, staying 0 when the cache has none.
            if (viewId == 0) {
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
                Map<String, Long> viewsByBusModel = orCreate.getViewsByBusModel(dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                if (viewsByBusModel != null) {
                    viewId = viewsByBusModel.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
                }
            }
            versionCopyEntity = new VersionCopySchemeExecuteEntity(businessModel, version_1, version_2, trail_1, trail_2, versionCopyConditionDtos, viewId, isLeaf);
            versionCopyEntity.setVersionName_1(versionName_1);
            versionCopyEntity.setVersionName_2(versionName_2);
            versionCopyEntity.setTrialName_1(trailName_1);
            versionCopyEntity.setTrialName_2(trailName_2);
            versionCopyEntity.setVersion_1_id((Long) this.getValue(SRC_VERSION_ID, "id"));
            versionCopyEntity.setVersion_2_id((Long) this.getValue(TAR_VERSION_ID, "id"));
            DynamicObject versionObj1 = (DynamicObject) getModel().getValue(SRC_VERSION_ID);
            String version_1_id = versionObj1.getString("id");
            this.getPageCache().put("version1_id", version_1_id);
            DynamicObject versionObj2 = (DynamicObject) this.getModel().getValue(TAR_VERSION_ID);
            String version_2_id = versionObj2.getString("id");
            this.getPageCache().put("version2_id", version_2_id);
            long modelId = dynamicObject.getLong("model.id");
            versionCopyEntity.setModelId(modelId);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

            // The datasets to copy are all datasets of the scheme's single business model, loaded
            // fresh for every call.
            List<Long> dataSetIdByBusModelIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(dynamicObject.getDynamicObject("businessmodel").getLong("id")));
            List<Dataset> datasets = Dataset.of(DatasetServiceHelper.loadDatasets(dataSetIdByBusModelIds.toArray(new Long[0])));
            versionCopyEntity.setDateSetList(datasets);
        }
        return versionCopyEntity;
    }

    /**
     * Splits a comma-separated id list, sets each id on the given form field and reads back the
     * resolved object. Given "12,15" it returns two objects and leaves the field holding 15.
     */
    private List<DynamicObject> getObjectListByIds(String propertyName, String ids) {
        String[] split = ids.split(",");
        List<DynamicObject> dynamicObjects = new ArrayList<>(split.length);
        for (String s : split) {
            this.getModel().setValue(propertyName, s);
            DynamicObject value = (DynamicObject) this.getModel().getValue(propertyName);
            dynamicObjects.add(value);
        }
        return dynamicObjects;
    }

    /**
     * 设置字段不可编辑
     */
    private void setViewEnable(String[] textFields) {
        if (textFields.length > 0) {
            for (String textField : textFields) {
                this.getView().setEnable(false, textField);
            }
        }
    }

    /**
     * 设置页面默认值
     */
    private void setDefauleValue() {
        DynamicObject dynamicObject = getSchemeDynamicObject();
        if (dynamicObject != null) {
            getModel().setValue(SCHEME_NAME, dynamicObject.getString("schemename"));
            this.getModel().setValue(SCHEME_NUM, dynamicObject.getString("schemenum"));
            getModel().setValue(SRC_VERSION_ID, dynamicObject.getDynamicObject("srcversion").getLong("id"));
            List<String> ent_srctrial = dynamicObject.getDynamicObjectCollection("ent_srctrial").stream()
                    .map(x -> x.getString("srctrial.name"))
                    .collect(Collectors.toList());
            getModel().setValue(SRC_TRIAL_NAME, String.join(",", ent_srctrial));
            getModel().setValue(TAR_VERSION_ID, dynamicObject.getDynamicObject("tarversion").getLong("id"));
            List<String> ent_tartrial = dynamicObject.getDynamicObjectCollection("ent_tartrial").stream()
                    .map(x -> x.getString("tartrial.name"))
                    .collect(Collectors.toList());
            getModel().setValue(TAR_TRIAL_NAME, String.join(",", ent_tartrial));

            // The version fields hold ids; reading them back gives the resolved version objects
            // whose names fill the text fields.
            DynamicObject srcVersion = (DynamicObject) getModel().getValue(SRC_VERSION_ID);
            if (srcVersion != null) {
                getModel().setValue(SRC_VERSION, srcVersion.getString("name"));
            }
            DynamicObject tarVersion = (DynamicObject) getModel().getValue(TAR_VERSION_ID);
            if (tarVersion != null) {
                getModel().setValue(TAR_VERSION, tarVersion.getString("name"));
            }

            // setTrail needs the "businessModel" cache entry that getSchemeDynamicObject wrote
            // above, for its fallback to the business model's trail members.
            setTrail(dynamicObject, "ent_srctrial", SRC_TRIAL_ENT, DIM_TRIAL_SRC, "srctrial.id");
            setTrail(dynamicObject, "ent_tartrial", TAR_TRIAL_ENT, DIM_TRIAL_TAR, "tartrial.id");
            String dimmemberjson = dynamicObject.getString("dimmemberjson");
            IDataModel dataModel = this.getModel();
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            int index = 0;
            if (StringUtils.isNotEmpty(dimmemberjson)) {
                List<VersionCopyConditionDto> versionCopyConditionDtos = kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                    // One row is created per stored condition set; a set whose dimension is not in
                    // the model is skipped without advancing index, so its row stays at the end
                    // unfilled.
                    dataModel.batchCreateNewEntryRow(ENTRYENTITY, versionCopyConditionDtos.size());
                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                        Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                        if (dimension == null) {
                            continue;
                        }
                        this.getModel().setValue(DIM, dimension.getId(), index);
                        List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                        List<String> names = new ArrayList<>(16);
                        Long viewId = versionCopyConditionDto.getViewId();
                        for (MemberCondition condition : conditions) {
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, condition.getNumber());
                            if (member == null) {
                                continue;
                            }
                            // Each member is shown as its name followed by its range name, with
                            // ";" between members; members no longer in the cache or with an
                            // unknown range are left out of the text.
                            RangeEnum rangeByNumber = RangeEnum.getRangeByVal(condition.getRange());
                            if (rangeByNumber != null) {
                                names.add(member.getName() + rangeByNumber.getName());
                            }
                        }
                        this.getModel().setValue(DIMVIEW, viewId, index);
                        if (CollectionUtils.isNotEmpty(names)) {
                            this.getModel().setValue(MEMBER, String.join(";", names), index);
                        }
                        index++;
                    }
                    cacheVersionCopyConditions(versionCopyConditionDtos);
                }
            } else {
                // Without stored conditions the grid gets exactly two rows, data type then budget
                // period, each with its dimension cell locked; a row's members are filled only
                // when the scheme has entries for that dimension.
                dataModel.batchCreateNewEntryRow(ENTRYENTITY, 2);
                versionCopyConditionDtos = new ArrayList<>(2);
                for (String dimNumber : DEFAULT_DIM) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                    this.getModel().setValue(DIM, dimension.getId(), index);
                    this.getView().setEnable(false, index, DIM);
                    String entityName = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "ent_datatype" : "ent_period";
                    String idKey = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "datatype.id" : "period.id";
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
                    if (!dynamicObjectCollection.isEmpty()) {
                        VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                        versionCopyConditionDto.setDimId(dimension.getId());
                        versionCopyConditionDto.setViewId(0L);
                        versionCopyConditionDto.setDimNumber(dimNumber);
                        List<MemberCondition> conditions = new ArrayList<>(16);
                        List<String> names = new ArrayList<>(16);
                        for (DynamicObject object : dynamicObjectCollection) {
                            Member member = modelCacheHelper.getMember(dimNumber, null, object.getLong(idKey));
                            if (member == null) {
                                continue;
                            }
                            conditions.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(), null, RangeEnum.ONLY.getIndStr()));
                            names.add(member.getName() + RangeEnum.ONLY.getName());
                        }
                        versionCopyConditionDto.setConditions(conditions);
                        versionCopyConditionDtos.add(versionCopyConditionDto);
                        if (CollectionUtils.isNotEmpty(names)) {
                            this.getModel().setValue(MEMBER, String.join(";", names), index);
                        }
                    }
                    index++;
                }
                cacheVersionCopyConditions(versionCopyConditionDtos);
            }
            if (isFromValidation()) {
                start();
            }
        }
    }

    /**
     * Stores the condition list as JSON under "versionCopyCondition" in the page cache.
     */
    private void cacheVersionCopyConditions(List<VersionCopyConditionDto> versionCopyConditionDtos) {
        if (CollectionUtils.isEmpty(versionCopyConditionDtos)) {
            this.getPageCache().remove("versionCopyCondition");
        }
        this.getPageCache().put("versionCopyCondition", SerializationUtils.toJsonString(versionCopyConditionDtos));
    }

    /**
     * Reads the conditions cached by cacheVersionCopyConditions, giving an empty list when none
     * were cached.
     */
    private List<VersionCopyConditionDto> getVersionCopyConditionDtos() {
        String versionCopyCondition = this.getPageCache().get("versionCopyCondition");
        if (StringUtils.isNotEmpty(versionCopyCondition)) {
            return SerializationUtils.fromJsonStringToList(versionCopyCondition, VersionCopyConditionDto.class);
        }
        return new ArrayList<>(16);
    }

    /**
     * 设置线索实体
     */
    private void setTrail(DynamicObject dynamicObject, String entname, String tarTrialEnt,
                          String dimTrialTar, String idpros) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject
                .getDynamicObjectCollection(entname);
        this.getModel().deleteEntryData(tarTrialEnt);
        if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            this.getModel().batchCreateNewEntryRow(tarTrialEnt,
                    dynamicObjectCollection.size());
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                this.getModel().setValue(dimTrialTar,
                        dynamicObjectCollection.get(i).getLong(idpros), i);
            }
        } else {
            //查询业务模型中绑定的线索维度成员
            List<Member> trailLeafNode = getTrailLeafNode();
            if (CollectionUtils.isEmpty(trailLeafNode)) {
                return;
            }
            this.getModel().batchCreateNewEntryRow(tarTrialEnt, trailLeafNode.size());
            for (int i = 0; i < trailLeafNode.size(); i++) {
                Member member = trailLeafNode.get(i);
                this.getModel().setValue(dimTrialTar, member.getId(), i);
            }
        }
    }

    /**
     * 获取线索维度成员
     */
    private List<Member> getTrailLeafNode() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        String businessModel = this.getPageCache().get("businessModel");
        List<Long> dataSetIdByBusModelIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(IDUtils.toLong(businessModel)));
        List<Member> members = new ArrayList<>();
        for (Long datasetId : dataSetIdByBusModelIds) {
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
            for (kd.epm.eb.common.model.Dimension dim : dimensions) {
                if (dim.getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                    String number = dim.getNumber();
                    List<Member> dimMembers = modelCache.getMembers(dim.getViewId(), number);
                    members = dimMembers.stream().collect(Collectors.toList());
                }
            }
        }
        return members;
    }

    /**
     * True when createNewData stored the validation flag, which happens only when the form was
     * opened with a "memberMap" parameter.
     */
    private boolean isFromValidation() {
        String isValidation = this.getPageCache().get("isValidation");
        return StringUtils.isNotEmpty(isValidation);
    }

    /**
     * Returns the scheme from the page cache when present, otherwise loads it by "pkid" with
     * SELECT_FILEDS and caches it Base64-serialized. Both paths refresh the "businessModel" cache
     * entry. Returns null when there is no pkid or no matching scheme.
     */
    private DynamicObject getSchemeDynamicObject() {
        String dataStr = this.getPageCache().get(DYNAMIC_DATA);
        if (StringUtils.isNotEmpty(dataStr)) {
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(dataStr);
            if (dynamicObject != null) {
                this.getPageCache().put("businessModel", dynamicObject.getDynamicObject("businessmodel").getString("id"));
                return dynamicObject;
            }
        }
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        if (pkid != null) {
            String s = String.valueOf(pkid);
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(s));
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(
                    "eb_versioncopyscheme",
                    SELECT_FILEDS,
                    qFilter.toArray());
            if (dynamicObject != null && dynamicObject.length > 0) {
                this.getPageCache().put(DYNAMIC_DATA, SerializationUtils.serializeToBase64(dynamicObject[0]));
                DynamicObject dynamicObject1 = dynamicObject[0];
                this.getPageCache().put("businessModel", dynamicObject1.getDynamicObject("businessmodel").getString("id"));
                return dynamicObject1;
            }
        }
        return null;
    }

    /**
     * Decodes the "memberMap" parameter into a map of dimension number to member lists and returns
     * the entity members with all descendants, flattened by getAllEntityNumber. Returns null when
     * the parameter decodes to null or holds no entity members.
     */
    private List<Member> getEntityNumber() {
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        Object o = SerializationUtils.deSerializeFromBase64(memberMap);
        if (o != null) {
            Map<String, List<Member>> map = (Map<String, List<Member>>) o;
            List<Member> members = map.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                return null;
            }
            List<Member> collect = new ArrayList<>(16);
            getAllEntityNumber(collect, members);
            return collect;
        }
        return null;
    }

    /**
     * Pre-order walk: each member is added before its children, so a root A with children B and C
     * gives A, B, C.
     */
    private void getAllEntityNumber(List<Member> collect, List<Member> members) {
        for (Member member : members) {
            collect.add(member);
            if (CollectionUtils.isNotEmpty(member.getChildren())) {
                getAllEntityNumber(collect, member.getChildren());
            }
        }
    }

    /**
     * Like getEntityNumber but merges getAllMembers of each root into a LinkedHashSet, which drops
     * duplicates and keeps first-seen order; saveExecuteLog takes the first member as the record's
     * entity text.
     */
    private LinkedHashSet<Member> getMemberList() {
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        Object o = SerializationUtils.deSerializeFromBase64(memberMap);
        if (o != null) {
            Map<String, List<Member>> map = (Map<String, List<Member>>) o;
            List<Member> members = map.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isNotEmpty(members)) {
                LinkedHashSet<Member> collect = new LinkedHashSet<>(16);
                for (Member member : members) {
                    collect.addAll(member.getAllMembers());
                }
                return collect;
            }
            return null;
        }
        return null;
    }

    /**
     * The sequence run by the execute button, and by setDefauleValue in validation mode. It
     * rebuilds the entity, refuses while another copy of this model is running, then rejects
     * locked data. Next it runs check, asking to confirm an overwrite on FLAG_MSG or showing any
     * other message. Only with no message does it start with hasData=false, which skips the
     * clearing step.
     */
    private void start() {
        VersionCopySchemeExecuteEntity versionCopyEntity = createViewsionCopyObj();
        if (versionCopyEntity != null) {
            //存在组织正在执行版本复制，不允许执行
            if (checkVersionCopyRunning(versionCopyEntity)) {
                if (isFromValidation()) {
                    this.getView().showTipNotification(ResManager.loadKDString("组织存在正在执行的版本复制任务，请稍后重试。", "VersionCopyExecutePlugin_14", "epm-eb-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("存在正在执行的版本复制任务，请稍后重试。", "VersionCopyExecutePlugin_15", "epm-eb-formplugin"));
                }
                return;
            }

            // 是否有维度被锁定
            boolean isLock = checkDimemsionLock(versionCopyEntity);
            // A lock ends validation mode by returning the message to the parent and closing; in
            // normal mode it is thrown as a business exception to the user.
            if (isLock) {
                if (isFromValidation()) {
                    this.getView().returnDataToParent(ResManager.loadKDString("方案范围内数据已被锁定，不允许进行复制。", "VersionCopyExecutePlugin_26", "epm-eb-formplugin"));
                    this.getView().close();
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("方案范围内数据已被锁定，不允许进行复制。", "VersionCopyExecutePlugin_26", "epm-eb-formplugin"));
            }

            String msg = check(versionCopyEntity);
            if (StringUtils.isNotEmpty(msg)) {
                if (FLAG_MSG.equals(msg)) {
                    //需要二次确认
                    this.getView().showConfirm(ResManager.loadKDString("目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。", "VersionCopyExecutePlugin_16", "epm-eb-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copy_comfirm", this));
                } else {
                    this.getView().showTipNotification(msg);
                }
            } else {
                beginExecute(versionCopyEntity, false);
            }
        }
    }

    /**
     * 是否有维度被锁定
     */
    private boolean checkDimemsionLock(VersionCopySchemeExecuteEntity versionCopyEntity) {
        // 获取数据锁定缓存
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dataset> datasets = versionCopyEntity.getDateSetList();
        Map<Long, Map<String, Set<Member>>> datasetDimAndMem = this.getDatasetDimAndMem(modelCache, versionCopyEntity, false);
        List<Long> businessModelId = versionCopyEntity.getBusinessModelId();
        if (CollectionUtils.isEmpty(businessModelId)) {
            return false;
        }
        long busModelId = businessModelId.get(0);
        for (Dataset dataset : datasets) {
            IBgmdDataLockCache checker = BgmdDataLockService.getInstance().getDataLockCache(modelId, busModelId);
            Map<String, Set<Member>> map = datasetDimAndMem.get(dataset.getId());
            // Only dimensions with members go into the check map, as sets of member numbers keyed
            // by dimension number.
            Map<String, Set<String>> checkMap = new HashMap<>(5);
            for (String s : VersionCopyApiUtils.CHECK_LOCK_DIM) {
                Set<Member> members = map.get(s);
                if (CollectionUtils.isNotEmpty(members)) {
                    Set<String> memberNumbers = members.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                    checkMap.put(s, memberNumbers);
                }
            }
            if (checker == null) {
                continue;
            }
            if (checker.isDataLockScope(checkMap)) {
                return true;
            }
        }
        return false;
    }
}
