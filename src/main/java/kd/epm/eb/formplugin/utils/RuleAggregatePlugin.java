/*
 * Provides a list form with maintenance buttons that run upgrades, data repairs and test-data
 * generation against the model chosen in the form's model field. Most buttons follow a two-step
 * pattern: click calls beginMessage, which shows a start message and asks the client to call back
 * after 3000 ms with the button key; clientCallBack then dispatches on that key and always
 * re-enables the build-data button at the end. The data-lock and rule-case upgrades, and the
 * report-process upgrade, first open a confirmation whose result is handled in confirmCallBack.
 * The form state is a cascade of model, business model, dataset and data source fields plus an
 * entry grid of dimension rows holding each dimension's chosen members as JSON; propertyChanged
 * keeps the cascade consistent and the member pickers write into the focused row. buildData reads
 * that state and fans out BuildData runnables on a thread pool, each writing random values for one
 * Entity and Account pair.
 */
package kd.epm.eb.formplugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessUpgradeService;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 公式聚合
 */
public class RuleAggregatePlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Fills the three static sets that BuildData.filter uses to restrict the Process,
     * InternalCompany and ChangeType dimensions; because the sets are static HashSets, each new
     * plugin instance re-adds the same literals and each set still holds one element.
     */
    public RuleAggregatePlugin() {
        ProcessSet.add("IRpt");
        InternalCompany.add("ICNone");
        ChangeType.add("CurrentPeriod");
    }

    private static final Log log = LogFactory.getLog(RuleAggregatePlugin.class);

    /**
     * Page-cache key under which cacheDimension stores the JSON map of dimension number to
     * dimension id for the currently loaded rows.
     */
    private static final String CACHE_DIMENSION = "cache_dimension";
    /**
     * Control keys of the form's buttons; registerListener, click and clientCallBack switch on
     * these same strings, so a key changed here must still match the form's control key and the
     * switch cases.
     */
    private static final String BTN_CLEAR_REF = "btnclearref";
    private static final String BTN_BUILD_DATA = "butbuilddata";
    private static final String SYNC_BUDGET_OCCUPATION = "sync_budget_occupation";
    private static final String BTN_UPCONTROLRECORD = "btnupcontrolrecord";
    private static final String BTN_OLAP2SHREK = "btnolap2shrek";
    /**
     * Tables whose fbussmodelid column upBussmodel fills: versionTable, dimmappingTable and
     * centralizedTable are matched by fmodel, controlRuleTable by fmodelid, and mateRuleTable
     * through a nested subquery in updatemateRuleRows.
     */
    private static final String versionTable = "t_eb_controlversion";
    private static final String mateRuleTable = "t_eb_dimmaterulebill";
    private static final String controlRuleTable = "t_eb_controlrulemain";
    private static final String dimmappingTable = "t_eb_dimmembermapping";
    private static final String centralizedTable = "t_eb_centralized_entity";
    private static final String UPBUSINESSMODEL = "upbusinessmodel";
    private static final String BTN_UPREPORTSTATUS = "btn_upreportstatus";
    private static final String BTN_DELETEREPEATRPT = "btn_deleterepeatrpt";
    private static final String BTN_MEMTEMPQOUTE = "btn_memtempqoute";
    private static final String BTN_ADJDATARESTORE = "btn_adjdatarestore";
    /**
     * Key of the data-source F7 field, read by getDataSource and required by olap2Shrek.
     */
    private static final String DB_DATASOURCE = "datasource";
    /**
     * Action id shared by the member pickers opened from selectMembers and testApi; closedCallBack
     * routes results carrying this id to updateMemberData.
     */
    private static final String CLOSE_BACK_SELECTMEMBERS = "selectmembers";
    private static final String CLEARUSERSELECT = "clearuserselect";
    private static final String  BTN_UPGRADEREPORTPROCESS = "btn_upgradereportprocess";
    private static final String BTN_UPDATEREPORTPROCESSSTATUS = "btn_updatestatus";
    private static final String BTN_UPDATEREPORTPROCESSDATA = "btn_updatedata";
    private static final String BTN_CHECK_SHREK = "btncheckshrek";
    private static final String BTN_UP_SHREK = "btnupshrek";
    private static final String BTN_APPROVEBILL_REJECT = "btn_approvebill_reject";
    private static final String BTN_LANGUAGE_UPGRADE = "btn_language_upgrade";
    private static final String BTN_GETDATALOCK = "btn_getdatalock";
    private static final String BTN_KUACUBE = "btn_kuacube";
    private static final String BTN_UPDATEDATALOCK = "btn_updatedatalock";
    private static final String BTN_UPDATERULECASE = "btn_updaterulecase";

    private static final String BTN_CHECK_L = "btncheckl";

    private static final String BTN_UPDATE_MODEL_VER_NUM = "btnupdatemodelvernum";


    /**
     * Model cache helper for the selected model; propertyChanged replaces it when the model
     * changes, and getModelCacheHelper fills it lazily while it is still null.
     */
    private IModelCacheHelper modelCacheHelper = null;


    /**
     * Releases the ModelCacheContext and MemberPropCacheService state after the superclass
     * teardown when the view is destroyed.
     */
    @Override
    public void destory() {
        super.destory();
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    /**
     * Returns the cached helper or, on first use, resolves it from ModelCacheContext by the
     * selected model's id, forwarding isCreate to getOrCreate. While the field is null a model
     * must be selected, because the id is read from getBizModel() without a null check.
     */
    public IModelCacheHelper getModelCacheHelper(boolean isCreate) {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(this.getBizModel().getLong("id")), isCreate);
        }
        return modelCacheHelper;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return getModelCacheHelper(false);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires the buttons to click, the four F7 fields to beforeF7Select and the entry grid to
     * click; every key passed here needs a case in click, otherwise the click is ignored by the
     * switch default.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTN_BUILD_DATA, BTN_CLEAR_REF);
        this.addClickListeners(BTN_ADJDATARESTORE,BTN_UPREPORTSTATUS,BTN_UPGRADEREPORTPROCESS);
        this.addClickListeners("members", SYNC_BUDGET_OCCUPATION);
        this.addClickListeners(BTN_UPCONTROLRECORD);
        this.addClickListeners(BTN_OLAP2SHREK);
        this.addClickListeners(CLEARUSERSELECT);
        this.addClickListeners(BTN_DELETEREPEATRPT);
        this.addClickListeners(BTN_UPDATEREPORTPROCESSSTATUS,BTN_UPDATEREPORTPROCESSDATA,BTN_APPROVEBILL_REJECT,BTN_GETDATALOCK,BTN_UPDATEDATALOCK,BTN_UPDATERULECASE);
        this.addClickListeners(BTN_MEMTEMPQOUTE, BTN_CHECK_SHREK, BTN_UP_SHREK,"btntestapi",BTN_CHECK_L);
        this.addClickListeners(BTN_KUACUBE);
        this.addClickListeners("btnviewupgrade", "btnrefviewupgrade", BTN_UPDATE_MODEL_VER_NUM);
        this.addClickListeners(BTN_LANGUAGE_UPGRADE);

        // Each F7 field registers this plugin so beforeF7Select can narrow its list by the current
        // model and business model.
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit busModel = this.getControl("busmodel");
        busModel.addBeforeF7SelectListener(this);
        BasedataEdit dataset = this.getControl("dataset");
        dataset.addBeforeF7SelectListener(this);

        BasedataEdit datasource = this.getControl(DB_DATASOURCE);
        datasource.addBeforeF7SelectListener(this);

        EntryGrid entry = this.getControl("entryentity");
        entry.addClickListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    /**
     * Deferred-execution step used by most buttons: shows a start message built from msg and asks
     * the client to call back after 3000 ms with key, so the real work runs in clientCallBack
     * after the message has reached the user. The key must be a case in clientCallBack or nothing
     * runs.
     */
    private void beginMessage(String msg, String key) {
        this.getView().showMessage(ResManager.loadResFormat("开始%1", "RuleAggregatePlugin_6", "epm-eb-formplugin", msg));
        this.getView().addClientCallBack(key, 3000);
    }

    /**
     * Runs the deferred task named by the callback key that beginMessage registered. The finally
     * block re-enables the build-data button whether the task succeeds or throws, so an exception
     * from a task still reaches the framework after the button is restored.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String key = e.getName();

        try {
            switch (key) {
                case BTN_CLEAR_REF:
                    this.clearMemberPropertyRef();
                    break;
                case BTN_BUILD_DATA:
                    this.buildData();
                    break;
                case SYNC_BUDGET_OCCUPATION:
                    this.clickSyncBudgetOccupationBtn();
                    break;
                case BTN_UPCONTROLRECORD:
                    this.upBgControlRecord();
                    break;
                case BTN_OLAP2SHREK:
                    this.olap2Shrek();
                    break;
                case BTN_ADJDATARESTORE:
                    this.restoreAdjData();
                    break;
                case UPBUSINESSMODEL:
                    // Updates fbussmodelid in the five tables first and then migrates the
                    // control-record tables; both steps rebuild the same model-to-business-model
                    // map from the database.
                    this.upBussmodel();
                    this.upControlRecord();
                    break;
                case BTN_UPREPORTSTATUS:
                    this.restoreDynamicReportStatus();
                    break;
                case BTN_UPGRADEREPORTPROCESS:
                    upgradeReportProcess();
                    break;
                case BTN_DELETEREPEATRPT :
                    this.deleteRepeatReportProcess();
                    break;
                case BTN_UPDATEREPORTPROCESSSTATUS :
                    this.updateReportProcessStatus();
                    break;
                case BTN_UPDATEREPORTPROCESSDATA :
                    this.updateReportProcessData();
                    break;
                case BTN_MEMTEMPQOUTE:
                    this.saveMemberTemplateQuote();
                    break;
                case BTN_CHECK_SHREK:
                    this.checkAndUpShrek(false);
                    break;
                case BTN_UP_SHREK:
                    this.checkAndUpShrek(true);
                    break;
                case BTN_APPROVEBILL_REJECT:
                    this.updateApproveBillReject();
                    break;
                case BTN_LANGUAGE_UPGRADE:
                    languageUpgrade();
                    break;
                case BTN_KUACUBE:
                    kuaCubeUpgrade();
                    break;
                default:
                    break;
            }
        } finally {
            this.enableOrdisable(true);
        }
    }

    /**
     * Copies id, shownumber, data source id and report type of the selected model into a cache
     * Model object and passes it to KuaCubeUpgradeService.updateByModel through
     * DispatchServiceHelper; the success notice is shown once the call returns without throwing.
     */
    private void kuaCubeUpgrade() {
        DynamicObject model = getBizModel();
        if(model == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "RuleAggregatePlugin_33", "epm-eb-formplugin"));
            return;
        }
        Model model1 = new Model();
        model1.setId((Long) model.get("id"));
        model1.setNumber((String) model.get("shownumber"));
        model1.setDataSourceId((Long) model.get("datasource.id"));
        model1.setReportType((String) model.get("reportType"));
        DispatchServiceHelper.invokeBizService("epm", "eb", "KuaCubeUpgradeService", "updateByModel", new Object[]{model1});
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "RuleAggregatePlugin_34", "epm-eb-formplugin"));
    }

    /**
     * Checks only that a model is selected and warns when none is; nothing else happens after the
     * check.
     */
    private void getDataLick() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "RuleAggregatePlugin_33", "epm-eb-formplugin"));
            return;
        }

    }

    /**
     * Passes the selected model's id as a string, or null when no model is selected, as the first
     * of four arguments to LanguageDimUpgradeService.beforeExecuteSqlWithResult; the other three
     * arguments are null.
     */
    private void languageUpgrade() {
        DynamicObject model = getBizModel();

        String modelId = model != null ? model.getString("id") : null;
        DispatchServiceHelper.invokeBizService("epm", "eb", "LanguageDimUpgradeService", "beforeExecuteSqlWithResult", new Object[]{modelId, null,null,null});

        this.getView().showSuccessNotification(ResManager.loadKDString("体系多语言数据升级完成。", "BgmdModelList_24", "epm-eb-formplugin"));

    }

    /**
     * With no model selected the service's updateTemplateMemberQuote runs without a model id;
     * otherwise saveTemplateMemberQuote runs for the selected model and any exception is logged
     * and shown as a message instead of propagating.
     */
    private void saveMemberTemplateQuote() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            new QuoteTemplateUpgradeService().updateTemplateMemberQuote();
            this.getView().showMessage(ResManager.loadKDString("保存成功。", "RuleAggregatePlugin_35", "epm-eb-formplugin"));
            return;
        }
        try {
            new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId);
            this.getView().showMessage(ResManager.loadKDString("保存成功。", "RuleAggregatePlugin_35", "epm-eb-formplugin"));
        } catch (Exception exception) {
            log.error(exception);
            this.getView().showMessage(ResManager.loadResFormat("保存发生异常：%1", "RuleAggregatePlugin_39", "epm-eb-formplugin", ThrowableHelper.toString(exception)));
        }
    }

    /**
     * Returns silently when no model is selected; any failure in removeRepeatReportProcess is
     * logged and rethrown as KDBizException carrying the full throwable text.
     */
    private void deleteRepeatReportProcess() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        try {
            ReportProcessUpgradeService.getInstance().removeRepeatReportProcess(modelId);
        } catch (Exception exception) {
            log.error(exception);
            throw new KDBizException(ThrowableHelper.toString(exception));
        }
    }



    /**
     * Button handler for the report-process status repair: validates the model selection, then
     * delegates to the overload that rewrites blank statuses for that model.
     */
    private void updateReportProcessStatus () {

        DynamicObject model = (DynamicObject) getModel().getValue("model");


        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "RuleAggregatePlugin_33", "epm-eb-formplugin"));
            return;
        }

        Long modelId = model.getLong("id");

        updateReportProcessStatus(modelId);

        this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "RuleAggregatePlugin_36", "epm-eb-formplugin"));
    }


    /**
     * Aligns report-process rows with the approval bills of the selected model. Both sides are
     * keyed by the same six-part string; a process in TEMPSAVE whose matching bill has billstatus
     * 'B' is moved to UNDERWAY and takes the bill's id, creator, org and creation date as its
     * submit fields, and all such rows are written with one batch update.
     */
    private void updateReportProcessData () {

        DynamicObject model = (DynamicObject) getModel().getValue("model");

        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "RuleAggregatePlugin_33", "epm-eb-formplugin"));
            return;
        }

        Long modelId = model.getLong("id");

        // Report processes keyed by model, period, data type, version, entity and template; if two
        // rows share a key, the later one replaces the earlier in the map.
        QFilter reportProcessQFilter = new QFilter("model", "=", modelId);
        String reportSelect = "id,model,entity,template,period,version,datatype,approvebill,status,submituser,submitdate,submitentity";
        DynamicObjectCollection reportProcesses = QueryServiceHelper.query("eb_reportprocess", reportSelect, reportProcessQFilter.toArray());
        Map<String, DynamicObject> reportMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : reportProcesses) {
            String str = createReportProcessDimStr(
                    dynamicObject.getString("model"),
                    dynamicObject.getString("period"),
                    dynamicObject.getString("datatype"),
                    dynamicObject.getString("version"),
                    dynamicObject.getString("entity"),
                    dynamicObject.getString("template")
            );
            reportMap.put(str, dynamicObject);
        }

        // Selecting entryentity.tempid makes the query return one row per template entry of a
        // bill, so a bill with several templates yields one key per template, each pointing at its
        // own row of the same bill.
        QFilter approveBillQFilter = new QFilter("modelid", "=", modelId);
        String approveBillSelect = "id,billstatus,modelid,dim_period,dim_datatype,dim_version,eborgid,entryentity.tempid,createrid,createdate";
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", approveBillSelect, approveBillQFilter.toArray());
        Map<String, DynamicObject> approveBillMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : approveBills) {
            String str = createReportProcessDimStr(
                    dynamicObject.getString("modelid"),
                    dynamicObject.getString("dim_period"),
                    dynamicObject.getString("dim_datatype"),
                    dynamicObject.getString("dim_version"),
                    dynamicObject.getString("eborgid"),
                    dynamicObject.getString("entryentity.tempid")
            );
            approveBillMap.put(str, dynamicObject);
        }

        List<Object[]> needUpdateList = new ArrayList<>(16);

        for (Map.Entry<String, DynamicObject> entry : reportMap.entrySet()) {
            String str = entry.getKey();
            DynamicObject reportProcess = entry.getValue();
            // Only keys present on both sides are candidates; a process without a matching bill
            // key is left unchanged.
            if (approveBillMap.containsKey(str)) {
                String reportProcessStatus = reportProcess.getString("status");
                DynamicObject approveBill = approveBillMap.get(str);
                String approveBillStatus = approveBill.getString("billstatus");
                if (BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcessStatus) && "B".equals(approveBillStatus)) {
                    // These set calls change only the queried row in memory; the database change
                    // comes from the parameter array built below, whose order follows the
                    // placeholders of updateSql: status, bill id, submitter, submit entity, submit
                    // date, then the process id.
                    reportProcess.set("status", BgTaskStateEnum.UNDERWAY.getNumber());
                    reportProcess.set("approvebill", approveBill.getLong("id"));
                    reportProcess.set("submituser", approveBill.getLong("createrid"));
                    reportProcess.set("submitentity", approveBill.getLong("eborgid"));
                    reportProcess.set("submitdate", approveBill.getDate("createdate"));

                    Object[] obj = new Object[] {
                            BgTaskStateEnum.UNDERWAY.getNumber(),
                            approveBill.getLong("id"),
                            approveBill.getLong("createrid"),
                            approveBill.getLong("eborgid"),
                            approveBill.getDate("createdate"),
                            reportProcess.getLong("id")
                    };
                    needUpdateList.add(obj);
                }
            }
        }

        // No SQL runs when nothing qualifies; the user gets a 'nothing to upgrade' tip instead.
        if (CollectionUtils.isNotEmpty(needUpdateList)) {
            String updateSql = "update t_eb_reportprocess set fstatus = ?, fapprovebill = ?, fsubmituser = ?, fsubmitentity = ?, fsubmitdate = ? where fid = ?";
            DB.executeBatch(DBRoute.of("epm"), updateSql, needUpdateList);
            this.getView().showSuccessNotification(ResManager.loadKDString("同步数据成功", "RuleAggregatePlugin_37", "epm-eb-formplugin"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要升级的数据", "RuleAggregatePlugin_38", "epm-eb-formplugin"));
        }
    }


    /**
     * Joins the six values with '#': model 1, period 2, datatype 3, version 4, entity 5, template
     * 6 gives '1#2#3#4#5#6'; a null value becomes the text 'null', so both sides must read their
     * values the same way for keys to match.
     */
    private String createReportProcessDimStr(String model, String period, String datatype, String version, String entity, String template) {
        return model + "#" + period + "#" + datatype + "#" + version + "#" + entity + "#" + template;
    }


    /**
     * With no model selected the confirmation covers every model and uses callback id
     * upgradeAllModelReportProcess; with a model it uses upgradeReportProcess. The upgrade itself
     * runs in confirmCallBack only after the user confirms.
     */
    private void upgradeReportProcess() {

        Object model = getModel().getValue("model");

        if (model == null) {
            this.getView().showConfirm(ResManager.loadKDString("请注意，这个按钮升级会升级所有体系的实例，是否确认升级？", "", ""),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("upgradeAllModelReportProcess", this));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("请注意，这个按钮升级会将已升级过的实例状态重置为旧数据的状态，是否确认升级？", "", ""),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("upgradeReportProcess", this));
        }
    }

    /**
     * Handles the four confirmation dialogs opened by upgradeReportProcess and by the data-lock
     * and rule-case buttons; every branch requires the Yes result, so Cancel or closing the box
     * does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (result == MessageBoxResult.Yes && StringUtils.equals(callBackId, "upgradeReportProcess")) {
            // Single-model path: upgrades the model's processes with true as the second argument,
            // then its report attachments, then resets blank statuses to '0' through
            // updateReportProcessStatus.
            ReportProcessUpgradeService.getInstance().updateSingleModelProcess(getModelId(), true);
            ReportProcessUpgradeService.getInstance().updateSingleModelReportAttachment(getModelId());

            updateReportProcessStatus(getModelId());
            this.getView().showConfirm(ResManager.loadKDString("升级成功。", "", ""), MessageBoxOptions.OK);
        } else if (result == MessageBoxResult.Yes && StringUtils.equals(callBackId, "upgradeAllModelReportProcess")) {
            // All-model path: the same three steps for each model id the service returns, but with
            // false as the second argument of updateSingleModelProcess.
            Set<Long> allBgmModelIdSet = ReportProcessUpgradeService.getInstance().getAllBgmModelIdSet();
            for (Long modelId : allBgmModelIdSet) {
                ReportProcessUpgradeService.getInstance().updateSingleModelProcess(modelId, false);
                ReportProcessUpgradeService.getInstance().updateSingleModelReportAttachment(modelId);

                updateReportProcessStatus(modelId);
            }
            this.getView().showConfirm(ResManager.loadKDString("升级成功。", "", ""), MessageBoxOptions.OK);
        } else if (result == MessageBoxResult.Yes && StringUtils.equals(callBackId, BTN_UPDATEDATALOCK)) {
            Long modelId = getModelId();
            if (IDUtils.isEmptyLong(modelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", ""));
                return;
            }
            // 先删除该体系已有的方案
            DB.execute(BgBaseConstant.epm,
                    "delete from t_bgmd_datalockcasedetail where fcaseid in (select fid from t_bgmd_datalockcase where fmodelid = " + modelId + ")");
            DeleteServiceHelper.delete("bgmd_datalockcase",
                    new QFilter("model", "=", modelId).toArray());

            // The upgrade service receives null and an array holding only this model id, so the
            // cases are rebuilt just for the selected model.
            DispatchServiceHelper.invokeBizService("epm", "eb", "DataLockUpgradeImpl", "beforeExecuteSqlWithResult", new Object[]{null,new Object[]{modelId}});
            this.getView().showConfirm(ResManager.loadKDString("升级成功。", "", ""), MessageBoxOptions.OK);
        } else if (result == MessageBoxResult.Yes && StringUtils.equals(callBackId, BTN_UPDATERULECASE)) {
            Long modelId = getModelId();
            if (IDUtils.isEmptyLong(modelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", ""));
                return;
            }
            // 先删除该体系已有的方案
            DB.execute(BgBaseConstant.epm,
                    "delete from t_eb_ruleexeccase_rule where fid in (select fid from t_eb_executecase where fmodelid = " + modelId + ")");
            DeleteServiceHelper.delete("eb_ruleexeccase",
                    new QFilter("model", "=", modelId).toArray());

            DispatchServiceHelper.invokeBizService("epm", "eb", "RuleCaseUpgradeImpl", "beforeExecuteSqlWithResult", new Object[]{null,new Object[]{modelId}});
            this.getView().showConfirm(ResManager.loadKDString("升级成功。", "", ""), MessageBoxOptions.OK);
        }

    }

    /**
     * Rewrites fstatus to '0' for this model's report processes whose status is an empty string or
     * a single space; other status values are left alone. The statement runs on the route named
     * EPM.
     */
    private void updateReportProcessStatus(Long modelId) {

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE T_EB_REPORTPROCESS SET fstatus = '0' WHERE (fstatus = '' or fstatus = ' ')");
        sql.append(" and fmodel = ").append(modelId).append(";");

        DBRoute route = new DBRoute("EPM");
        DB.update(route, sql.toString());
    }

    /**
     * Returns 0L rather than null when no model is chosen, so callers test the result with
     * IDUtils.isEmptyLong.
     */
    private Long getModelId() {
        Object model = getModel().getValue("model");
        if (model == null) {
            return 0L;
        }
        DynamicObject dynamicObject = (DynamicObject) model;
        return dynamicObject.getLong("id");
    }


    /**
     * Repairs dynamic-report rows that are still UNSTARTED although an approval bill already lists
     * their process. It gathers the model's scheme assignments, then their unstarted dynamic
     * reports, then report-type approval bills in state B or E on those reports' templates, and
     * finally sets UNDERWAY for processes found in B bills and COMPLETED for those found in E
     * bills.
     */
    private void restoreDynamicReportStatus() {

        // The filter uses getModelId(), so with no model selected it searches for assignments of
        // model 0.
        DynamicObject[] schemeAssigns = BusinessDataServiceHelper.load("eb_schemeassign", "id",
                new QFilter[] {new QFilter("model", "=", getModelId())});

        Set<Long> schemeAssignIds = new HashSet<>(16);
        for (DynamicObject schemeAssign : schemeAssigns) {
            schemeAssignIds.add(schemeAssign.getLong("id"));
        }


        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);

        DynamicObject[] dynamicReportList = BusinessDataServiceHelper.load("eb_dynamicreportentity",
                "id, template, status",
                new QFilter[]{new QFilter("schemeassign","in",schemeAssignIds),new QFilter("status", "=", BgTaskStateEnum.UNSTARTED.getNumber())});

        // Each unstarted report contributes its template id, used to find bills, and its own id,
        // which must appear in a bill entry's task-process JSON.
        for (DynamicObject dynamicObject : dynamicReportList) {
            templateIds.add(dynamicObject.getLong("template.id"));
            processIds.add(dynamicObject.getLong("id"));
        }

        DynamicObject[] load = BusinessDataServiceHelper.load("eb_approvebill", "id,entryentity.taskprocessjson,billstatus",
                new QFilter[]{new QFilter("billstatus", "in", Arrays.asList("B", "E")),
                        new QFilter("rptProcessType", "=", ProcessTypeEnum.REPORT.getIndex() + ""),
                        new QFilter("entryentity.tempid", "in", templateIds)});

        Set<Long> toUpdateEProcessIds = new HashSet<>(16);
        Set<Long> toUpdateBProcessIds = new HashSet<>(16);
        if (load != null && load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                String billstatus = dynamicObject.getString("billstatus");
                for (DynamicObject object : entryentity) {
                    String json = object.getString("taskprocessjson");
                    if (kd.bos.util.StringUtils.isNotEmpty(json)) {
                        // The entry's taskprocessjson is turned into a set of process ids; a
                        // process counts only when its id appears there, and the bill's status
                        // decides which set it joins.
                        Set<Long> taskProcessIds = IDUtils.toLongs(ApproveBillUtil.getTaskProcessIdSet(json));
                        for (Long processId : processIds) {
                            if (taskProcessIds.contains(processId)) {
                                if (kd.epm.eb.common.utils.StringUtils.equals("B", billstatus)) {
                                    toUpdateBProcessIds.add(processId);
                                } else if (kd.epm.eb.common.utils.StringUtils.equals("E", billstatus)) {
                                    toUpdateEProcessIds.add(processId);
                                }
                            }
                        }
                    }
                }
            }
        }

        // B updates are queued before E updates, so an id found in both a B and an E bill gets two
        // statements and the COMPLETED one comes later in the batch.
        List<Object[]> params = new ArrayList<>(16);

        for (Long toUpdateBProcessId : toUpdateBProcessIds) {
            Object[] param = new Object[] {BgTaskStateEnum.UNDERWAY.getNumber(), toUpdateBProcessId};
            params.add(param);

        }
        for (Long toUpdateEProcessId : toUpdateEProcessIds) {
            Object[] param = new Object[] {BgTaskStateEnum.COMPLETED.getNumber(), toUpdateEProcessId};
            params.add(param);
        }

        if (CollectionUtils.isEmpty(params)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("没有可修复的数据。", "", ""));
            return;
        }

        DB.executeBatch(DBRoute.of("epm"), "update t_eb_dynamicreport set fstatus = ? where fid = ?", params);
        this.getView().showSuccessNotification("success");
    }


    /**
     * 获取全部的预算体系
     */
    public static List<String> getAllBgmdModel() {
        List<String> list = new ArrayList<>(16);
        // Returns fid as strings for every t_eb_model row with freporttype '7'; fnumber and
        // fcreatorid are selected but not read. The DataSet is closed in finally even when reading
        // fails.
        DataSet ds = DB.queryDataSet("ControlRecordUpImpl", BgBaseConstant.epm,
                "select fid,fnumber,fcreatorid from t_eb_model where freporttype = '7'", null);
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                list.add(row.getString("fid"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return list;
    }

    /**
     * 一个体系对应到一个业务模型，通过控制维度关联
     */
    public static Map<Long, Long> getBussnessModel(List<String> modelList, UpgradeResult result) {

        // Builds model id to business model id from the control-dimension table. Rows with a null
        // or '0' fbasedatafield are skipped. The first qualifying row for a model records its
        // value; a second one removes the model and writes an error to result, even when both rows
        // carry the same value, so that model drops out of the later updates.
        Map<Long, Long> modelAndBuss = new HashMap<>(modelList.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select fid,fmodel,fbasedatafield from t_eb_bgmcontroldimension where ");
        // IDUtils.toLongs converts the string ids from getAllBgmdModel so appendIn can build the
        // IN list.
        sqlBuilder.appendIn("fmodel", IDUtils.toLongs(modelList).toArray());
        DataSet ds = DB.queryDataSet("ControlRecordUpImpl", BgBaseConstant.epm, sqlBuilder);
        try {

            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                if (row.getString("fbasedatafield") != null && !row.getString("fbasedatafield")
                        .equals("0")) {
                    //添加错误信息
                    if (!modelAndBuss.containsKey(row.getLong("fmodel"))) {
                        modelAndBuss.put(row.getLong("fmodel"), row.getLong("fbasedatafield"));
                    } else {
                        result.setErrorInfo(ResManager.loadKDString(
                                "预算控制维度存在两个业务模型，请先删除一个再进行手动升级", "bussnessMoldeUpImpl_0", "epm-eb-mservice"));
                        modelAndBuss.remove(row.getLong("fmodel"));
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return modelAndBuss;
    }



    private void upControlRecord() {

        // Migrates control records for every model that maps to a single business model; errors
        // collected in result by getBussnessModel are not shown to the user here.
        UpgradeResult result=new UpgradeResult();
        List<String> allBgmdModel = getAllBgmdModel();
        Map<Long, Long> bussnessModel = getBussnessModel(allBgmdModel,result);
        creatNewRecordTable(bussnessModel);

        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "BizRuleGroupList2_2", "epm-eb-formplugin"));

    }


    /**
     * 根据field字段 生成sql 的查询语句
     */
    public static String getFiledSql(List<String> columnNames) {
        // Returns a comma-separated column list without a trailing comma, e.g. [fid, famount]
        // gives 'fid,famount'; a null or empty list returns null.
        if (columnNames == null || columnNames.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : columnNames) {
            stringBuilder.append(s).append(",");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    /**
     * 根据表名获取表中的所有字段
     */
    public static List<String> getAllFile(String tableName) {

        // Column names are lower-cased so getNotExitList can compare them with the lower-case
        // standard column list in creatNewRecordTable; e.g. 'FID' becomes 'fid' and is then
        // recognised as standard.
        List<String> columnNames = DB.getColumnNames(BgBaseConstant.epm, tableName);
        List<String> columnName_new = new ArrayList<>(columnNames.size());
        for (String s : columnNames) {
            columnName_new.add(s.toLowerCase());
        }
        return columnName_new;
    }

    /**
     * 创建新表
     */
    private static void creatTable(String table_new, Long bussnessModleId, List<String> filed) {

        // Creates the new control-record table only if it does not exist; an existing table keeps
        // its current columns and indexes. The fixed columns come first, each extra column from
        // the old table is added as bigint not null default 0, and the trailing comma is dropped
        // before the column list is closed.
        if (!DB.exitsTable(BgBaseConstant.epm, table_new)) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table ").append(table_new).append(" (")
                    .append("fid bigint not null default 0, fmodelid bigint not null default 0, ")
                    .append(
                            "fentitynumber nvarchar(80) not null default ' ', fbizid nvarchar(80) not null default ' ',")
                    .append(
                            "fbiznumber nvarchar(80) not null default ' ', foperation  nvarchar(80) not null default ' ',")
                    .append(
                            "freqorgunitid bigint not null default 0, forgunitid bigint not null default 0,")
                    .append(
                            "freqaccountid bigint not null default 0, faccountid bigint not null default 0,")
                    .append(
                            "fbgperiodid bigint not null default 0, fcurrencyid bigint not null default 0, fversionid bigint not null default 0,")
                    .append(
                            "fatid bigint not null default 0, fctid bigint not null default 0, ")
                    .append("fdtid bigint not null default 0, fmetricid bigint default 0 not null, ")
                    .append(
                            "famount decimal(19,6) not null default 0, fcreatetime datetime, fcreatorid bigint not null default 0, ")
                    .append(
                            "fruleid bigint not null default 0, frefbizid nvarchar(80) not null default ' ', fentryid bigint not null default 0,");
            if (!filed.isEmpty()) {
                for (String s : filed) {
                    sql.append(s).append("  bigint not null default 0,");
                }
            }
            sql.deleteCharAt(sql.length() - 1).append(")");
            DB.execute(BgBaseConstant.epm, sql.toString());

            // Three indexes follow, named by BgControlUtils from the business model id: one on
            // fbizid, one on fentitynumber and fbiznumber, and one on fcreatetime, forgunitid,
            // faccountid and fbgperiodid.
            String index = BgControlUtils.getBgControlRecordIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ").append(index).append(" ON ").append(table_new)
                    .append(" (fbizid)");
            DB.execute(BgBaseConstant.epm, sql.toString());

            String entityIndex = BgControlUtils.getBgControlRecordEntityIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ").append(entityIndex).append(" ON ").append(table_new)
                    .append(" (fentitynumber, fbiznumber)");
            DB.execute(BgBaseConstant.epm, sql.toString());

            String oaIndex = BgControlUtils.getBgControlRecordOrgAccIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ").append(oaIndex).append(" ON ").append(table_new)
                    .append(" (fcreatetime, forgunitid, faccountid, fbgperiodid)");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }
    }

    /**
     * 1.generate a new table 2.initraize date to table
     */
    public static void creatNewRecordTable(Map<Long, Long> modelAndBuss) {

        // For each model and business-model pair it reads the columns of the table named t_eb_cr
        // plus the model id, creates the new table with any non-standard columns, then copies the
        // rows over. Each copied pair is recorded so that, after the loop, one batch rewrites
        // FTABLE in t_eb_bgcontrolindex from the old name to the new one.
        StringBuilder updataSql = new StringBuilder();
        List<Object[]> updateList = new ArrayList<>(16);
        // Standard control-record columns; any other column found in the old table is carried into
        // the new table as a bigint column.
        List<String> list = Lists.newArrayList("fid", "fmodelid", "fentitynumber", "fbizid",
                "fbiznumber", "foperation", "freqorgunitid", "forgunitid", "freqaccountid",
                "faccountid", "fbgperiodid", "fcurrencyid", "fversionid", "fatid", "fctid", "fdtid",
                "fmetricid", "famount", "fcreatetime", "fcreatorid", "fruleid", "frefbizid");

        for (Map.Entry<Long, Long> mapEntry : modelAndBuss.entrySet()) {
            Long modelId = mapEntry.getKey();
            Long bussmodelId = mapEntry.getValue();
            String table_old = "t_eb_cr" + modelId;
            String table_new = BgControlUtils.getBgControlRecordTable(modelId, bussmodelId);
            List<String> allFile = getAllFile(table_old);
            // 获取旧表中标准字段之外的字段
            List<String> notExitList = getNotExitList(list, allFile);
            // The full old column list, standard and extra alike, is used on both sides of the
            // copy, so the new table has to contain every old column, which creatTable provides
            // for a table it creates.
            String alltableFiled = getFiledSql(allFile);
            //创建新表
            creatTable(table_new, bussmodelId, notExitList);
            //把中间表的数据导入到新表中去
            initData(updateList, table_old, table_new, alltableFiled);

        }
        // initData fills the placeholders as (new name, old name), matching 'set FTABLE = ? where
        // FTABLE = ?'; the batch runs only if at least one old table existed.
        updataSql.append("update ").append("t_eb_bgcontrolindex").append(" set FTABLE = ?")
                .append(" where FTABLE = ?");
        if (updateList != null && !updateList.isEmpty()) {
            DB.executeBatch(DBRoute.of("epm"), updataSql.toString(), updateList);
        }
    }

    /**
     * 把中间表的数据导入到新表中去
     */
    private static void initData(List<Object[]> updateList, String table_old, String table_new,
            String alltableFiled) {
        // Acts only when the old table exists. The new table is truncated before the copy, so
        // running the upgrade again replaces its rows instead of doubling them; the name pair for
        // the index-table update is queued only in this case.
        if (DB.exitsTable(BgBaseConstant.epm, table_old)) {
            StringBuilder sql = new StringBuilder();
            updateList.add(new Object[] {table_new, table_old});
            sql.append("TRUNCATE TABLE ").append(table_new);
            DB.execute(BgBaseConstant.epm, sql.toString());
            sql.setLength(0);
            sql.append("insert into ").append(table_new).append("(").append(alltableFiled)
                    .append(")")
                    .append(" select  ").append(alltableFiled).append("  from ").append(table_old);
            DB.execute(BgBaseConstant.epm, sql.toString());
        }

    }

    /**
     * 取出和原先表不想同的字段
     */
    private static List<String> getNotExitList(List<String> list, List<String> allFile) {
        // Returns the old table's columns minus the standard ones, e.g. [fid, famount, fcustom]
        // minus the standard list gives [fcustom].
        List<String> list_new = new ArrayList<>(16);
        list_new.addAll(allFile);
        list_new.removeAll(list);
        return list_new;
    }

    /**
     * 1.获取全部的预算体系
     * 2.获取体系下的控制维度
     * 3.以控制维度为主体，查询典型业务模型表
     * 4.有预算业务模型的进行升级，没有的跳过
     */
    private void upBussmodel() {
        try {

            // The same model-to-business-model map drives all five updates; any exception,
            // including one from a batch part way through, is rethrown as KDBizException with only
            // its message.
            UpgradeResult result = new UpgradeResult();
            List<String> allBgmdModel = getAllBgmdModel();
            Map<Long, Long> bussnessModel = getBussnessModel(allBgmdModel, result);
            updateRows(versionTable, bussnessModel, true);
            updatemateRuleRows(mateRuleTable, bussnessModel);
            updateRows(controlRuleTable, bussnessModel, false);
            updateRows(dimmappingTable, bussnessModel, true);
            updateRows(centralizedTable, bussnessModel, true);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功", "BizRuleGroupList2_2", "epm-eb-formplugin"));
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());

        }

    }

    /**
     * Builds (business model id, model id) pairs in the order the update statements expect:
     * fbussmodelid first, the model key second.
     */
    private List<Object[]> getControlMateRuleParms(Map<Long, Long> bussnessModel) {

        List<Object[]> updateList = new ArrayList<>(16);
        for (Map.Entry<Long, Long> mapEntry : bussnessModel.entrySet()) {
            updateList.add(new Object[] {mapEntry.getValue(), mapEntry.getKey()});
        }
        return updateList;
    }

    /**
     * Same pair layout as getControlMateRuleParms, consumed by updateRows.
     */
    private List<Object[]> getControlVersionParms(Map<Long, Long> bussnessModel) {
        List<Object[]> updateList = new ArrayList<>(16);
        for (Map.Entry<Long, Long> mapEntry : bussnessModel.entrySet()) {
            updateList.add(new Object[] {mapEntry.getValue(), mapEntry.getKey()});
        }

        return updateList;

    }

    /**
     * Sets fbussmodelid on match-rule bill rows whose FEntryID belongs to an app entry of one of
     * the model's match rules, reached through t_eb_dimmateruleapp and t_eb_dimmaterule. The batch
     * runs only when at least one pair exists; with no pairs nothing is executed whether or not
     * the table exists.
     */
    private void updatemateRuleRows(String mateRuleTable,
            Map<Long, Long> bussnessModelAndModel) {

        List<Object[]> controlmateRuleParms = getControlMateRuleParms(bussnessModelAndModel);

        if (controlmateRuleParms == null || (controlmateRuleParms.isEmpty() && !DB.exitsTable(BgBaseConstant.epm, mateRuleTable))) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update  ").append(mateRuleTable)
                .append("  set fbussmodelid = ? where  FEntryID in (select FEntryID from t_eb_dimmateruleapp where fid in (select fid from t_eb_dimmaterule where fmodelid = ?))");

        //进行更新
        if (controlmateRuleParms != null && !controlmateRuleParms.isEmpty()) {
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), controlmateRuleParms);
        }

    }

    /**
     * Sets fbussmodelid for each model; isfmodel picks the model column, fmodel when true and
     * fmodelid when false. As in updatemateRuleRows, SQL runs only for a non-empty pair list.
     */
    public void updateRows(String ebTableName, Map<Long, Long> bussnessModel, boolean isfmodel) {

        List<Object[]> controlVersionParms = getControlVersionParms(bussnessModel);

        if (controlVersionParms == null || (controlVersionParms.isEmpty() && !DB.exitsTable(BgBaseConstant.epm, ebTableName))) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        if (isfmodel) {
            sql.append("update  ").append(ebTableName)
                    .append("  set fbussmodelid = ? where fmodel = ?");
        } else {
            sql.append("update  ").append(ebTableName)
                    .append("  set fbussmodelid = ? where fmodelid = ?");
        }

        //进行更新
        if (controlVersionParms != null && !controlVersionParms.isEmpty()) {
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), controlVersionParms);
        }

    }

    /**
     * 补充调剂单两个字段
     */
    private void restoreAdjData() {
        // Runs the two adjustment-bill period repairs in sequence; a failure in the first stops
        // the second, and any exception is logged and rethrown as KDBizException.
        try {
            restoreBgmAdjData();
            restoreEbAdjData();
            this.getView().showSuccessNotification("success!");
        } catch (Exception exception) {
            log.error(exception);
            throw new KDBizException(ThrowableHelper.toString(exception));
        }
    }

    private void restoreEbAdjData() {
        // Three steps: read detail rows whose fperiod is 0, resolve each row's period by position
        // in its bill's period list, then write the resolved periods back.
        List<Map<String, Object>> errorEbAdjDetails = getErrorEbAdjDetails();
        this.putEbPeriodIdToErrorDetail(errorEbAdjDetails);
        this.updateEbErrorDetails(errorEbAdjDetails);
    }

    /**
     * Writes fperiod for each row holding both values; a row whose period was not resolved still
     * carries the value read by the query and is written back with it.
     */
    private void updateEbErrorDetails(List<Map<String, Object>> errorBgmAdjDetails) {
        if (CollectionUtils.isEmpty(errorBgmAdjDetails)) {
            return;
        }
        String updateSql = "update t_eb_adjdetail set fperiod = ? where fentryid = ?";
        List<Object[]> objs = new ArrayList<>(16);
        for (Map<String, Object> map : errorBgmAdjDetails) {
            Object fperiod = map.get("fperiod");
            Object fentryid = map.get("fentryid");
            if (fperiod != null && fentryid != null) {
                Object[] obj = new Object[] {fperiod, fentryid};
                objs.add(obj);
            }
        }
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        DB.executeBatch(DBRoute.of("epm"), updateSql, objs);
    }

    /**
     * The order-sign suffix is a 1-based position in the bill's period list: with ordersign '2'
     * and periods [501, 502, 503] for the bill, order is 1 and fperiod becomes 502. A position of
     * 0 or less, or a bill without periods, keeps the original value; a non-numeric suffix makes
     * parseInt throw, and a position past the list makes get throw.
     */
    private void putEbPeriodIdToErrorDetail(List<Map<String, Object>> errorEbAdjDetails) {
        if (CollectionUtils.isEmpty(errorEbAdjDetails)) {
            return;
        }
        Map<Long, List<Long>> ebAdjPeriodMap = getEbAdjPeriodMap();
        for (Map<String, Object> map : errorEbAdjDetails) {
            Object billId = map.get("fbillid");
            Object ordersign = map.get("ordersign");
            int order = Integer.parseInt(ordersign.toString()) - 1;
            List<Long> ebAjdPeriodIds = ebAdjPeriodMap.get(IDUtils.toLong(billId));
            if (!CollectionUtils.isEmpty(ebAjdPeriodIds) && order >= 0) {
                map.put("fperiod", ebAjdPeriodIds.get(order));
            }
        }
    }

    private List<Map<String, Object>> getErrorEbAdjDetails() {
        List<Map<String, Object>> detailMapList = new ArrayList<>(16);
        // Selects detail rows with period 0 and a non-blank order sign, for bills of models with
        // freporttype '4'; the map keys use the f-prefixed names the later steps read.
        String sql = "select a.fid billId, a.fbillnumber billNumber, b.fentryid entryId, b.fperiod period, b.fordersign ordersign "
                + "from t_eb_adjustbill a, t_eb_adjdetail b,t_eb_model c where a.fid=b.fid and a.fmodel = c.fid and c.freporttype='4' and b.fperiod = 0 and b.fordersign != ' '";
        DataSet ds = DB.queryDataSet(this.getClass().getName() + "restoreEbAdjData",
                DBRoute.of("epm"), sql);
        try {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                Long billId = next.getLong("billId");
                String billNumber = next.getString("billNumber");
                Long entryId = next.getLong("entryId");
                String period = next.getString("period");
                String ordersign = next.getString("ordersign");
                Map<String, Object> detailMap = new HashMap<>(16);
                detailMap.put("fbillid", billId);
                detailMap.put("fbillnumber", billNumber);
                detailMap.put("fentryid", entryId);
                detailMap.put("fperiod", period);
                // Keeps the text after the first colon of fordersign, e.g. 'x:3' gives '3'; a
                // value without a colon has no index 1, and the exception ends the whole repair.
                detailMap.put("ordersign", ordersign.split(":")[1]);
                detailMapList.add(detailMap);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return detailMapList;
    }

    /**
     * Groups period ids by bill id from t_eb_adjbillperiods; each list keeps the order in which
     * the query returns rows, and the positional lookup relies on that order.
     */
    private Map<Long, List<Long>> getEbAdjPeriodMap() {
        Map<Long, List<Long>> result = new HashMap<>(16);
        String sql1 = "select fid billId, fbasedataid periodId from t_eb_adjbillperiods";
        DataSet ds = DB.queryDataSet(this.getClass().getName() + "getEbAdjPeriodMap",
                DBRoute.of("epm"), sql1);
        try {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                Long billId = next.getLong("billId");
                Long periodId = next.getLong("periodId");
                List<Long> periodIds = result.computeIfAbsent(billId, k -> new ArrayList<>(16));
                periodIds.add(periodId);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * Same grouping as getEbAdjPeriodMap, read from t_eb_adjustbill_bp for the bills repaired by
     * restoreBgmAdjData.
     */
    private Map<Long, List<Long>> getBgmAdjPeriodMap() {
        Map<Long, List<Long>> result = new HashMap<>(16);
        String sql1 = "select fid billId, fbasedataid periodId from t_eb_adjustbill_bp";
        DataSet ds = DB.queryDataSet(this.getClass().getName() + "getBgmAdjPeriodMap",
                DBRoute.of("epm"), sql1);
        try {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                Long billId = next.getLong("billId");
                Long periodId = next.getLong("periodId");
                List<Long> periodIds = result.computeIfAbsent(billId, k -> new ArrayList<>(16));
                periodIds.add(periodId);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * 旧典型调剂单预算期间为零的数据修复
     */
    private void restoreBgmAdjData() {
        // Same three steps as restoreEbAdjData, but reading fbudgetperiod for models with
        // freporttype '7' and using t_eb_adjustbill_bp for the period lists.
        List<Map<String, Object>> errorBgmAdjDetails = getErrorBgmAdjDetails();
        this.putBgmPeriodIdToErrorDetail(errorBgmAdjDetails);
        this.updateBgmErrorDetails(errorBgmAdjDetails);
    }

    private void updateBgmErrorDetails(List<Map<String, Object>> errorBgmAdjDetails) {
        if (CollectionUtils.isEmpty(errorBgmAdjDetails)) {
            return;
        }
        // Writes the resolved period into fbudgetperiod rather than fperiod; the map key stays
        // 'fperiod' because getErrorBgmAdjDetails stores the value under that name.
        String updateSql = "update t_eb_adjdetail set fbudgetperiod = ? where fentryid = ?";
        List<Object[]> objs = new ArrayList<>(16);
        for (Map<String, Object> map : errorBgmAdjDetails) {
            Object fperiod = map.get("fperiod");
            Object fentryid = map.get("fentryid");
            if (fperiod != null && fentryid != null) {
                Object[] obj = new Object[] {fperiod, fentryid};
                objs.add(obj);
            }
        }
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        DB.executeBatch(DBRoute.of("epm"), updateSql, objs);
    }

    private void putBgmPeriodIdToErrorDetail(List<Map<String, Object>> errorBgmAdjDetails) {
        if (CollectionUtils.isEmpty(errorBgmAdjDetails)) {
            return;
        }
        // Same positional lookup as putEbPeriodIdToErrorDetail, against the period lists from
        // t_eb_adjustbill_bp.
        Map<Long, List<Long>> bgmAdjPeriodMap = getBgmAdjPeriodMap();
        for (Map<String, Object> map : errorBgmAdjDetails) {
            Object billId = map.get("fbillid");
            Object ordersign = map.get("ordersign");
            int order = Integer.parseInt(ordersign.toString()) - 1;
            List<Long> bgmAjdPeriodIds = bgmAdjPeriodMap.get(IDUtils.toLong(billId));
            if (!CollectionUtils.isEmpty(bgmAjdPeriodIds) && order >= 0) {
                map.put("fperiod", bgmAjdPeriodIds.get(order));
            }
        }
    }

    private List<Map<String, Object>> getErrorBgmAdjDetails() {
        List<Map<String, Object>> detailMapList = new ArrayList<>(16);
        // Same row shape as getErrorEbAdjDetails, but filters on fbudgetperiod = 0 and freporttype
        // '7'; the column is aliased to period so the map layout matches.
        String sql = "select a.fid billId, a.fbillnumber billNumber, b.fentryid entryId, b.fbudgetperiod period, b.fordersign ordersign "
                + "from t_eb_adjustbill a, t_eb_adjdetail b,t_eb_model c where a.fid=b.fid and a.fmodel = c.fid and c.freporttype='7' and b.fbudgetperiod = 0 and b.fordersign != ' '";
        DataSet ds = DB.queryDataSet(this.getClass().getName() + "restoreBgmAdjData",
                DBRoute.of("epm"), sql);
        try {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                String billNumber = next.getString("billNumber");
                Long entryId = next.getLong("entryId");
                String period = next.getString("period");
                String ordersign = next.getString("ordersign");
                Long billId = next.getLong("billId");
                Map<String, Object> detailMap = new HashMap<>(16);
                detailMap.put("fbillid", billId);
                detailMap.put("fbillnumber", billNumber);
                detailMap.put("fentryid", entryId);
                detailMap.put("fperiod", period);
                detailMap.put("ordersign", ordersign.split(":")[1]);
                detailMapList.add(detailMap);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return detailMapList;
    }

    /**
     * Sync the budget occupation member of the audit trail dimension.
     */
    private void clickSyncBudgetOccupationBtn() {
        // Requires a selected model. In a new transaction it deletes the model's existing
        // BudgetOccupation member from the audit-trail tree and saves a fresh one under the
        // AuditTrail root, so repeated clicks end with one such member instead of duplicates.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            this.getView().showMessage("please choose model.");
            return;
        }

        try (TXHandle tx = TX.requiresNew("SyncBudgetOccupation")) {
            try {
                long modelId = model.getLong("id");
                QFilter qfs = new QFilter("model", "=", modelId);
                qfs.and("number", "=", "BudgetOccupation");
                DeleteServiceHelper.delete("epm_audittrialmembertree",
                        qfs.toArray());

                // If queryOne finds no AuditTrail root and returns null, the next root.get throws
                // inside the try, and the transaction is marked for rollback so the deletion above
                // is undone.
                DynamicObject root = this.getAuditTrailRoot(modelId);

                DynamicObject auditTrail = BusinessDataServiceHelper.newDynamicObject(
                        SysDimensionEnum.AuditTrail.getMemberTreemodel());

                auditTrail.set("model", modelId);
                auditTrail.set("dimension", root.get("dimension"));
                auditTrail.set("number", "BudgetOccupation");
                auditTrail.set("name", ResManager.loadKDString(
                        "在途占用预算", "RuleAggregatePlugin_30", "epm-eb-formplugin"));
                // The long number is the AuditTrail dimension number, '!', then BudgetOccupation;
                // with level 2 and the root as parent, the member sits directly under the root as
                // a leaf.
                auditTrail.set("longNumber", SysDimensionEnum.AuditTrail.getNumber() + "!" + "BudgetOccupation");
                auditTrail.set("isleaf", true);
                auditTrail.set("level", 2);
                auditTrail.set("parent", root.get("id"));
                auditTrail.set("creator", UserUtils.getUserId());
                auditTrail.set("createtime", TimeServiceHelper.now());
                auditTrail.set("modifier", UserUtils.getUserId());
                auditTrail.set("modifytime", TimeServiceHelper.now());
                // The member is a preset, disabled leaf that skips aggregation through
                // AggOprtEnum.SKIP, with display sequence 2.
                auditTrail.set("aggoprt", AggOprtEnum.SKIP.getSign());
                auditTrail.set("dseq", 2);
                auditTrail.set("membersource", MemberSourceEnum.PRESET.getIndex());
                auditTrail.set("status", "C");
                auditTrail.set("enable", "0");

                SaveServiceHelper.save(new DynamicObject[]{auditTrail});
                this.getView().showSuccessNotification("upgrade okk.");
            } catch (Exception e) {
                log.error(e.getMessage());
                // Marking rollback before rethrowing discards the delete and any partial save made
                // in this transaction.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
            // Runs only after the save succeeded, still inside the transaction block: for models
            // whose reporttype is '4' the member is dropped and re-created in the OLAP store under
            // the model number.
            if ("4".equals(model.getString("reporttype"))) {
                OlapServiceHelper.dropDimensionMember(model.getString("number"), SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                OlapServiceHelper.createMember(model.getString("number"), SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
            }
        }

    }

    /**
     * Looks up the model's AuditTrail root by model and number and returns queryOne's row, with
     * model, id and dimension, as is.
     */
    private DynamicObject getAuditTrailRoot(Long modelId) {
        QFilter qfs = new QFilter("model", "=", modelId);
        qfs.and("number", "=", SysDimensionEnum.AuditTrail.getNumber());

        DynamicObject auditTrailRoot = QueryServiceHelper.queryOne("epm_audittrialmembertree",
                "model,id,dimension",
                qfs.toArray());
        return auditTrailRoot;
    }


    @Override
    public void click(EventObject evt) {
        // Buttons routed through beginMessage only show a message here and run later in
        // clientCallBack; members, clearuserselect, btntestapi, the data-lock getter, the check
        // button, the view upgrades and the version-number fix run immediately, and the data-lock
        // and rule-case upgrades first ask for confirmation, handled in confirmCallBack.
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch(key){
            case "members":
                this.selectMembers();
                break;
            case BTN_BUILD_DATA:
            {
                this.beginMessage(ResManager.loadKDString("构建数据", "RuleAggregatePlugin_13", "epm-eb-formplugin"), key);
            }
            break;
            case SYNC_BUDGET_OCCUPATION:
            {
                this.beginMessage(ResManager.loadKDString( "同步当前选择体系的在途占用预算成员。", "RuleAggregatePlugin_22", "epm-eb-formplugin") , key);
            }
            break;
            case BTN_UPCONTROLRECORD:
            {
                this.beginMessage( ResManager.loadKDString("控制记录升级", "RuleAggregatePlugin_24", "epm-eb-formplugin") ,key);
            }
            break;
            case BTN_OLAP2SHREK:
            {
                this.beginMessage(ResManager.loadKDString("关系库数据正在同步多维数据库，请稍后。", "RuleAggregatePlugin_25", "epm-eb-formplugin") ,key);
            }
            break;
            case BTN_ADJDATARESTORE:
            {
                this.beginMessage(ResManager.loadKDString( "调整调剂单数据修复。" ,"RuleAggregatePlugin_27", "epm-eb-formplugin") , key);
            }
            break;
            case BTN_UPREPORTSTATUS:
                this.beginMessage(ResManager.loadKDString( "数据升级-报表编制实例状态", "RuleAggregatePlugin_28", "epm-eb-formplugin") , key);
                break;
            case CLEARUSERSELECT:
                clearuserselect();
                break;
            case BTN_UPGRADEREPORTPROCESS:
                this.beginMessage(ResManager.loadKDString( "数据升级-新报表实例", "RuleAggregatePlugin_29", "epm-eb-formplugin") , key);
                break;
            case BTN_DELETEREPEATRPT:
                this.beginMessage(ResManager.loadKDString("删除重复的报表实例", "", "epm-eb-formplugin"), key);
                break;
            case BTN_UPDATEREPORTPROCESSSTATUS:
                this.beginMessage(ResManager.loadKDString("数据修复-报表实例状态", "RuleAggregatePlugin_31", "epm-eb-formplugin"), key);
                break;
            case BTN_UPDATEREPORTPROCESSDATA:
                this.beginMessage(ResManager.loadKDString("数据修复-报表实例与审批单状态核准", "RuleAggregatePlugin_32", "epm-eb-formplugin"), key);
                break;
            case "btntestapi":
                testApi();
                break;
            case BTN_MEMTEMPQOUTE:
                this.beginMessage(ResManager.loadKDString("开始保存模板维度成员引用", "", "epm-eb-formplugin"), key);
                break;
            case BTN_CLEAR_REF:
                this.beginMessage(ResManager.loadKDString("开始清除无效成员的属性引用关系", "", "epm-eb-formplugin"), key);
                break;
            case BTN_CHECK_SHREK:
                this.beginMessage(ResManager.loadKDString("开始检查指定数据集的计算因子", "", "epm-eb-formplugin"), key);
                break;
            case BTN_UP_SHREK:
                this.beginMessage(ResManager.loadKDString("开始更新指定数据集的计算因子", "", "epm-eb-formplugin"), key);
                break;
            case BTN_APPROVEBILL_REJECT:
                this.beginMessage(ResManager.loadKDString("开始修复驳回状态审批单数据", "", "epm-eb-formplugin"), key);
                break;
            case BTN_LANGUAGE_UPGRADE:
                this.beginMessage(ResManager.loadKDString("开始多语言升级", "", "epm-eb-formplugin"), key);
                break;
            case BTN_GETDATALOCK:
                getDataLick();
                break;
            case BTN_KUACUBE:
                this.beginMessage(ResManager.loadKDString("跨Cube计算升级", "", "epm-eb-formplugin"), key);
                break;
            case BTN_UPDATEDATALOCK: {
                getView().showConfirm(ResManager.loadKDString("升级数据锁定前会先清空新表中该体系的方案，请确认是否升级。", "DimensionRelationListPlugin_59",
                        "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_UPDATEDATALOCK, this));
                break;
            }
            case BTN_UPDATERULECASE: {
                getView().showConfirm(ResManager.loadKDString("升级规则方案前会先清空新表中该体系的方案，请确认是否升级。", "DimensionRelationListPlugin_60",
                        "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_UPDATERULECASE, this));
                break;
            }
            case BTN_CHECK_L: {
                click_check_l();
                break;
            }
            case "btnviewupgrade": {
                viewUpgrade();
                break;
            }
            case "btnrefviewupgrade": {
                refViewUpgrade();
                break;
            }
            case BTN_UPDATE_MODEL_VER_NUM: {
                updateModelVerNum();
                break;
            }
            default:
                break;
        }

    }

    /**
     * 修复t_eb_model表数据，对于没有值或低于V2的版本号，强制更新为V2
     */
    private void updateModelVerNum() {
        // 查询所有的模型数据
        DynamicObjectCollection modelDyns = QueryServiceHelper.query("epm_model", "id,versionnumber", null, "modifytime desc");

        // A model needs the update when versionnumber is empty or
        // ViewMemberUpgradeService.getVersionNumber reads it as below 2.0; the set keeps ids
        // unique, and each id later becomes the pair ('V2', id) for the batch.
        Set<Long> needUpdateIds = new HashSet<>(modelDyns.size());

        if (!modelDyns.isEmpty()) {
            for (DynamicObject modelDyn : modelDyns) {
                long id = (long) modelDyn.getLong("id");
                String versionNumber = modelDyn.getString("versionnumber");

                if (kd.bos.util.StringUtils.isEmpty(versionNumber) || (ViewMemberUpgradeService.getVersionNumber(versionNumber) < 2.0)) {
                    needUpdateIds.add(id);
                }
            }
        }

        // 待更新模型id
        List<Object[]> updateModelVerNumList = new ArrayList<>(16);

        for (Long needUpdateId : needUpdateIds) {
            updateModelVerNumList.add(new Object[] {"V2", needUpdateId});
        }

        // 更新数据库
        ViewMemberUpgradeService.modelVersionNumberUpdateRows("t_eb_model", updateModelVerNumList);
        getView().showSuccessNotification(ResManager.loadKDString("更新成功", "", ""));
    }

    /**
     * For the selected model, turns inner-reference view members into outer references when the
     * view they reference lies in another dimension group, and makes preset ChangeType members of
     * non-default views inner references to the default view; the model cache is rebuilt
     * afterwards.
     */
    private void refViewUpgrade() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要升级的体系。", "BgmdModelList_23", "epm-eb-formplugin"));
            return;
        }

        QFilter qFilter = new QFilter("model", "=", modelId);
        // 获取维度组
        DynamicObjectCollection dimGroups = QueryServiceHelper.query("eb_dimensionview_group", "id,type,parent", qFilter.toArray());
        if (CollectionUtils.isEmpty(dimGroups)) {
            return;
        }
        // Folder-type groups, type '2', are mapped to their parent, so a view placed in a folder
        // counts as belonging to the folder's parent group; only one folder level is resolved.
        Map<Long, Long> dirGroupMap = new HashMap<>(16);
        for (DynamicObject dimGroup : dimGroups) {
            String type = dimGroup.getString("type");
            long id = dimGroup.getLong("id");
            long parent = dimGroup.getLong("parent");
            if ("2".equals(type)) {
                // 文件夹类型
                dirGroupMap.put(id, parent);
            }
        }

        // 获取维度组对应的维度
        DynamicObjectCollection dims = QueryServiceHelper.query("eb_dimensionview", "id,viewgroup", qFilter.toArray());
        Map<Long, Long> viewGroupMap = new HashMap<>(16);

        for (DynamicObject dim : dims) {
            long id = (long) dim.getLong("id");
            long viewGroup = (long) dim.getLong("viewgroup");
            // Example: view 7 in folder group 30 whose parent is 20 maps to 20, and view 8 placed
            // directly in group 20 also maps to 20, so an inner reference between them is kept; a
            // view in a non-folder group maps to that group itself.
            viewGroupMap.put(id, dirGroupMap.getOrDefault(viewGroup, viewGroup));
        }

        // 获取模型缓存信息，所有的引用视图的成员都要检查
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();

        List<Object[]> viewMemberRefViewUpdateParams = new ArrayList<>(16);
        String outerRef = ViewMemberSourceEnum.OUTER_REF.getIndex();
        for (Dimension dimension : dimensionList) {
            // 不处理的维度编码
            if (View.NoViewDimNums.contains(dimension.getNumber()) || SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            List<Long> viewList = dimension.getViewList();
            for (Long viewId : viewList) {
                View view = dimension.getView(viewId);
                if (view == null) {
                    continue;
                }
                List<Member> allMembers = view.getAllMembers();
                for (Member member : allMembers) {
                    String source = member.getSource();
                    // 内部引用成员若引用了其他维度组的视图，则改为外部引用
                    if (source.equals(ViewMemberSourceEnum.INNER_REF.getIndex())) {
                        Long refViewId = member.getRefViewId();
                        Long _viewId = 0L;
                        Long vid = 0L;
                        if (member instanceof ViewMember) {
                            _viewId = ((ViewMember)member).getViewId();
                            vid = ((ViewMember)member).getVid();
                        }

                        // Only ViewMember instances with both a view id and a row id can be
                        // updated; other members keep the zero defaults and are skipped.
                        if (IDUtils.isEmptyLong(_viewId) || IDUtils.isEmptyLong(vid)) {
                            continue;
                        }
                        // Unknown view ids, including a null refViewId, fall back to group 0, so
                        // two views missing from the map count as the same group and are left
                        // alone.
                        Long refDimGroup = viewGroupMap.getOrDefault(refViewId, 0L);
                        Long _dimGroup = viewGroupMap.getOrDefault(_viewId, 0L);
                        if (refDimGroup.equals(_dimGroup)) {
                            continue;
                        }

                        // Each parameter is (member source, row id), matching the update in
                        // viewMemberRefViewUpdateRows.
                        viewMemberRefViewUpdateParams.add(new Object[] {outerRef, vid});
                    }
                }

            }
        }

        // 下面这段代码只更新了变更类型有关的成员数据
        String innerRef = ViewMemberSourceEnum.INNER_REF.getIndex();
        // 变更类型成员更新，只有预置成员才会更新引用视图和成员属性为innerRef，默认视图之外的其他视图都需要进行变更
        List<Object[]> ctViewMemberRefViewUpdateParams = new ArrayList<>(16);
        Dimension ctDim = modelCacheHelper.getDimension(SysDimensionEnum.ChangeType.getNumber());
        Long defaultViewId = ctDim.getDefaultViewId();
        List<Long> viewList = ctDim.getViewList();
        // Only members whose number is in DimensionManagerList.CHANGETYPE_VIEW_ALL_PRESET qualify,
        // and members already INNER_REF are skipped, so a second run adds no parameters for them.
        Set<String> ctPresetMemSet = new HashSet<>(DimensionManagerList.CHANGETYPE_VIEW_ALL_PRESET);
        for (Long viewId : viewList) {
            // 不更新默认视图的成员
            if (defaultViewId.equals(viewId)) {
                continue;
            }
            View view = ctDim.getView(viewId);
            if (view == null) {
                continue;
            }
            List<Member> allMembers = view.getAllMembers();
            for (Member member : allMembers) {
                String source = member.getSource();
                if (!ctPresetMemSet.contains(member.getNumber())) {
                    continue;
                }
                if (source.equals(ViewMemberSourceEnum.INNER_REF.getIndex())) {
                    continue;
                }
                Long vid = 0L;
                if (member instanceof ViewMember) {
                    vid = ((ViewMember)member).getVid();
                }
                if (IDUtils.isEmptyLong(vid)) {
                    continue;
                }
                // Parameter order (member source, referenced view, row id) matches
                // viewCtMemberRefViewUpdateRows; the referenced view is always the ChangeType
                // default view.
                ctViewMemberRefViewUpdateParams.add(new Object[] {innerRef, defaultViewId, vid});
            }
        }

        // 修复数据
        viewMemberRefViewUpdateRows("t_eb_viewmember", viewMemberRefViewUpdateParams);
        viewCtMemberRefViewUpdateRows("t_eb_viewmember", ctViewMemberRefViewUpdateParams);

        // 刷新缓存
        ModelCacheContext.getOrCreate(modelId, true);
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "", ""));

    }

    /**
     * Sets fmembersource and frefview by row id in table ebTableName; a null or empty list runs
     * nothing.
     */
    private void viewCtMemberRefViewUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        String sql = "update " + ebTableName + " set " +
                "fmembersource = ?," +
                "frefview = ? where fid = ?;";

        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    /**
     * Sets only fmembersource by row id; static so it can be called without a plugin instance, and
     * a null or empty list runs nothing.
     */
    public static void viewMemberRefViewUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        String sql = "update " + ebTableName + " set " + "fmembersource = ? where fid = ?;";

        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    /**
     * Requires a model and passes only that model's id, together with the view, to
     * ViewMemberUpgradeService.viewMemberUpgradeByPage.
     */
    private void viewUpgrade() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要升级的体系。", "BgmdModelList_23", "epm-eb-formplugin"));
            return;
        }

        ViewMemberUpgradeService.viewMemberUpgradeByPage(Collections.singletonList(modelId), getView());

    }


    /**
     * Opens the multiple-select F8 member picker for the focused dimension row with permission
     * checks off and most display options on, preselecting the members already stored for that
     * dimension. The choice returns through closedCallBack under CLOSE_BACK_SELECTMEMBERS. Unlike
     * selectMembers it resolves the dimension by the row's dimid, and it reads the selected model
     * without a null check.
     */
    private void testApi() {
        EntryGrid entry = this.getControl("entryentity");
        DynamicObject entryData = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", entry.getEntryState().getFocusRow());
        if (entryData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。", "DimensionRelationPlugin_7", "epm-eb-formplugin"));
            return;
        }

        Long modelId = this.getBizModel().getLong("id");
        String modelNum = this.getBizModel().getString("shownumber");

        Long busModelId = getBusModel() != null ? getBusModel().getLong("id") : 0L;
        String busModelNumber = getBusModel() != null ? getBusModel().getString("number") : null;
        Long datasetId = getDataset() != null ? getDataset().getLong("id") : 0L;
        String datasetNumber = getDataset() != null ? getDataset().getString("number") : null;

        Long dimensionId = entryData.getLong("dimid");
        String dimensionNumber = entryData.getString("dimnumber");

        Map<String, Set<Long>> members = getMemberIds();

        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(dimensionId));

        f8Param.setBusModelId(busModelId);
        f8Param.setDatasetId(datasetId);
        f8Param.setVerifyPermission(false);
        f8Param.setSelectIds(members.get(dimensionNumber));

        f8Param.setEnableView(true);
        f8Param.setShowVariable(true);
        f8Param.setShowAnalyseMember(true);
        f8Param.setHideDecompose(false);
        f8Param.setShowDebitAndCredit(true);
        f8Param.setShowDisable(true);
        f8Param.setLockRangeSelect(true);
        f8Param.setMustSelected(false);

        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_BACK_SELECTMEMBERS);

        NewF7Utils.openF8(this.getView(), f8Param, closeCallBack);

    }

    /**
     * 检查预算数据集是否存在不正确的成员计算因子数据。
     * autoUpdate 为 true 时自动更新计算因子数据。
     */
    private void checkAndUpShrek(boolean autoUpdate) {
        // A model and a business model are always required; a dataset is required only when the
        // cached model object is not isModelByEB.
        DynamicObject modelObj = getBizModel();
        if (modelObj == null) {
            this.getView().showMessage("please select a model.");
            return;
        }
        DynamicObject busModel = getBusModel();
        if (busModel == null) {
            this.getView().showMessage("please select a business model.");
            return;
        }

        IModelCacheHelper modelCacheHelper = getModelCacheHelper(true);
        if (!modelCacheHelper.getModelobj().isModelByEB()) {
            DynamicObject dataset = getDataset();
            if (dataset == null) {
                this.getView().showMessage("please select a dataset.");
                return;
            }
        }

        // Without a dataset the id is 0L, and IDUtils.isNotNull then selects the overload that
        // lists all of the model's dimensions.
        Long datasetId = getDataset() != null ? getDataset().getLong("id") : 0L;
        Map<String, Set<String>> members = getMembers();

        DynamicObject dataset = DatasetServiceHelper.loadDatasets(datasetId);
        List<Dataset> datasets = Collections.singletonList(Dataset.of(dataset));

        String[] dimNumbers = IDUtils.isNotNull(datasetId) ? modelCacheHelper.getDimensionNums(datasetId)
                : modelCacheHelper.getDimensionNums();

        Map<String, Map<String, Set<String>>> errors = Maps.newLinkedHashMapWithExpectedSize(dimNumbers.length);

        IShrekMember member = new ShrekMember();
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());
        for (String dimNumber : dimNumbers) {
            // An empty selection for a dimension is passed as null rather than as an empty set.
            Set<String> tmpNums = members.get(dimNumber);
            Set<String> memberNums = (tmpNums != null && !tmpNums.isEmpty()) ? tmpNums : null;

            Map<String, Set<String>> dimErrors = member.verifyMemberFactors(
                    modelCacheHelper, datasets,
                    dimNumber, memberNums, autoUpdate, config);
            if (dimErrors == null || dimErrors.isEmpty()) {
                continue;
            }

            // Results are regrouped with the verifier's key outermost: dimErrors {'K': {a, b}} for
            // dimension Account becomes errors {'K': {'Account': {a, b}}}; keys with empty value
            // sets are dropped.
            for (Map.Entry<String, Set<String>> _entry : dimErrors.entrySet()) {
                if (_entry.getValue() == null || _entry.getValue().isEmpty()) {
                    continue;
                }
                Map<String, Set<String>> dimData = errors.computeIfAbsent(_entry.getKey(),
                        f -> Maps.newLinkedHashMap());
                dimData.put(dimNumber, _entry.getValue());
            }
        }

        // Any error is shown as the JSON of that nested map; with none, a success notice appears
        // instead.
        if (!errors.isEmpty()) {
            String title = ResManager.loadKDString("维度成员存在不正确的计算因子。",
                    "RuleAggregatePlugin_0", "epm-eb-formplugin");
            this.getView().showMessage(title, JSON.toJSONString(errors), MessageTypes.Default);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "检查完成，维度成员计算因子正确。",
                    "RuleAggregatePlugin_1", "epm-eb-formplugin"));
        }
    }

    /**
     * For the selected model, finds UNDERWAY report processes whose approval bill is missing,
     * unknown or in state 'C', and resets their status and submit fields in one transactional
     * batch; processes whose bill is in any other state keep their data.
     */
    private void updateApproveBillReject() {

        DynamicObject model = getBizModel();

        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", ""));
            return;
        }

        Long modelId = model.getLong("id");

        QFilter qFilter = new QFilter("modelid", "=", modelId);

        DynamicObjectCollection approvebill = QueryServiceHelper.query("eb_approvebill", "id,billstatus", qFilter.toArray());

        // Maps every approval bill id of the model to its billstatus, so setReportProcessData can
        // check a process's bill without another query.
        Map<Long, String> approvebillMap = new HashMap<>(16);

        approvebill.forEach(e -> {
            approvebillMap.put(e.getLong("id"), e.getString("billstatus"));
        });

        qFilter = new QFilter("model", "=", modelId);
        qFilter.and("status", "=", BgTaskStateEnum.UNDERWAY.getNumber());

        DynamicObjectCollection reportprocess = QueryServiceHelper.query("eb_reportprocess", "id,status,submituser,approvebill,submitdate,submitentity,modifier",
                qFilter.toArray());

        String updateSql = "update t_eb_reportprocess set fstatus = ?, fsubmitentity = ?, fsubmitdate = ?, fsubmituser = ?, fapprovebill = ? where fid = ?";
        List<Object[]> reportProcessObjs = new ArrayList<>(16);

        for (DynamicObject dynamicObject : reportprocess) {
            Object[] obj = setReportProcessData(approvebillMap, dynamicObject);
            if (obj != null) {
                reportProcessObjs.add(obj);
            }
        }

        if (CollectionUtils.isNotEmpty(reportProcessObjs)) {
            // The batch runs inside TX.required(); any throwable marks the transaction for
            // rollback and is rethrown as KDBizException with its message.
            try (TXHandle tx = TX.required()) {
                try {
                    DB.executeBatch(DBRoute.of("epm"), updateSql, reportProcessObjs);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // The completion tip is shown also when no row needed a change.
        this.getView().showTipNotification(ResManager.loadKDString("修复完成", "", ""));
    }

    /**
     * Returns the update parameters for one process, or null when it needs no change. Only rows
     * whose status text is '3' are examined; such a row is reset when its bill id is null, not
     * among the model's bills, or the bill's status is 'C'. The reset status is UNPREPARED when
     * the modifier id is 0 and TEMPSAVE otherwise.
     */
    private Object[] setReportProcessData (Map<Long, String> approvebillMap, DynamicObject reporProcess) {
        Object[] obj = new Object[6];
        Long id = reporProcess.getLong("id");
        Long modifier = reporProcess.getLong("modifier");

        String status = reporProcess.getString("status");
        Long approvebillId = reporProcess.getLong("approvebill");
        if ("3".equals(status)) {
            boolean needUpdate = false;
            if (IDUtils.isNull(approvebillId)) {
                needUpdate = true;
            } else {
                if (approvebillMap.containsKey(approvebillId)) {
                    if ("C".equals(approvebillMap.get(approvebillId))) {
                        needUpdate = true;
                    }
                } else {
                    needUpdate = true;
                }
            }

            if (needUpdate) {
                // Array order follows updateSql: status, submit entity 0, submit date null, submit
                // user 0, approval bill 0, then the process id.
                obj[0] = modifier == 0L ? BgTaskStateEnum.UNPREPARED.getNumber() : BgTaskStateEnum.TEMPSAVE.getNumber();
                obj[1] = 0;
                obj[2] = null;
                obj[3] = 0;
                obj[4] = 0;
                obj[5] = id;
                return obj;
            }
        }
        return null;
    }


    /**
     * Requires a user in bos_user; UserSelectUtils.clearUserSelect returns the number of removed
     * entries, which the notice reports.
     */
    private void clearuserselect (){
        Object bos_user = this.getModel().getValue("bos_user");
        if (bos_user == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择人员", "", ""));
            return;
        }


        Long userId = ((DynamicObject)bos_user).getLong("id");
        int i = UserSelectUtils.clearUserSelect(userId);
        this.getView().showSuccessNotification(ResManager.loadResFormat("清除完成,共清除%1条数据", "", "", i));
    }


    /**
     * Toggles only the build-data button; clientCallBack calls it with true after every deferred
     * task.
     */
    private void enableOrdisable(boolean isEnable) {
        if (isEnable) {
            this.getView().setEnable(true, BTN_BUILD_DATA);
        } else {
            this.getView().setEnable(false, BTN_BUILD_DATA);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes each F7 open to the filter builder for its field; the model and datasource
        // builders add no filter.
        String key = e.getProperty().getName();
        switch(key) {
            case "model":
                this.beforeF7Select_model(e);
                break;
            case "dataset":
                this.beforeF7select_dataset(e);
                break;
            case "busmodel":
                this.beforeF7select_busmodel(e);
                break;
            case DB_DATASOURCE:
                this.beforeF7select_datasource(e);
                break;
            default:
                break;
        }

    }

    protected void beforeF7Select_model(BeforeF7SelectEvent e) {

    }

    /**
     * Keeps any filters already set on the control and appends a filter on the selected model,
     * using id 0 when no model is chosen.
     */
    protected void beforeF7select_busmodel(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit)e.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList(16);
        }

        filters.add(new QFilter("model", "=", this.getBizModel() == null ? 0L : this.getBizModel().getLong("id")));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    /**
     * Restricts datasets to both the selected model and the selected business model, each falling
     * back to id 0 when unset.
     */
    protected void beforeF7select_dataset(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit)e.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList(16);
        }

        filters.add(new QFilter("model", "=", this.getBizModel() == null ? 0L : this.getBizModel().getLong("id")));
        filters.add(new QFilter("businessmodel", "=", this.getBusModel() == null ? 0L : this.getBusModel().getLong("id")));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    protected void beforeF7select_datasource(BeforeF7SelectEvent e) {
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps the cascade consistent: a new model clears business model, dataset and the
        // dimension rows and reloads the cache helper; a new business model clears the dataset and
        // rows; a new dataset reloads the rows; clearing a row's members text clears its stored
        // selection.
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        if ("model".equals(propName)) {

            this.getModel().setValue("busmodel", null);
            this.getModel().setValue("dataset", null);
            this.clearDimension();

            DynamicObject model = this.getBizModel();
            if (model != null) {
                // The helper is replaced with one for the new model so later cache lookups do not
                // use the previous model's helper; EB models load their dimensions immediately,
                // others wait for a dataset.
                this.setModelCacheHelper(ModelCacheContext.getOrCreate(Long.valueOf(model.getLong("id"))));

                if (getModelCacheHelper().getModelobj().isModelByEB()) {
                    this.loadDimension(model, null);
                }
            }

        } else if ("busmodel".equals(propName)) {

            this.getModel().setValue("dataset", null);
            this.clearDimension();

        } else if ("dataset".equals(propName)) {

            DynamicObject model = this.getBizModel();
            DynamicObject dataset = (DynamicObject)this.getModel().getValue("dataset");
            this.loadDimension(model, dataset);

        } else if ("members".equals(propName)) {

            ChangeData[] datas = e.getChangeSet();
            if (datas != null && datas.length > 0) {

                // Only a null or empty new value resets the row; typed text is not parsed into
                // members.
                if (datas[0].getNewValue() == null || "".equals(datas[0].getNewValue())) {
                    this.updateMemberData(null);
                }
            }
        }
    }


    /**
     * Removes all dimension rows, and with them each row's stored member selection.
     */
    protected void clearDimension() {
        IDataModel dataModel = getModel();
        dataModel.deleteEntryData("entryentity");
    }

    /**
     * Rebuilds the dimension rows. The old rows are always removed first; nothing more happens
     * when there is no model or a non-EB model has no dataset. Otherwise it lists the model's
     * dimensions, narrows them to those the dataset references, caches number-to-id in the page
     * cache and creates one row per dimension with its id, name and number.
     */
    protected void loadDimension(DynamicObject model, DynamicObject dataset) {
        IDataModel dataModel = getModel();
        dataModel.deleteEntryData("entryentity");
        if (model == null || (!BizModel.isEBByModel(model) && dataset == null)) {
            return;
        }

        this.getPageCache().put("KEY_MODEL_ID", model.getString("id"));
        List<kd.epm.eb.common.model.Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(Long.valueOf(model.getLong("id")));
        List<kd.epm.eb.common.model.Dimension> refDims;
        if (dataset == null) {
            refDims = dimensions;
        } else {
            refDims = DatasetServiceHelper.getRefDim1(dataset.getLong("id"), dimensions);
        }

        // A null result from getRefDim1 leaves the grid empty and the dimension cache unchanged.
        if (refDims == null) {
            return;
        }
        this.cacheDimension(refDims);
        kd.epm.eb.common.model.Dimension dimension = null;
        // Rows are created in one batch and filled by index, so row i receives dimension i of
        // refDims.
        int[] rows = dataModel.batchCreateNewEntryRow("entryentity", refDims.size());
        int in = rows.length;
        for(int i = 0; i < in; ++i) {
            dimension = refDims.get(i);
            dataModel.setValue("dimid", dimension.getId(), rows[i]);
            dataModel.setValue("dimname", dimension.getName(), rows[i]);
            dataModel.setValue("dimnumber", dimension.getNumber(), rows[i]);
        }
    }

    /**
     * Stores the map as JSON under CACHE_DIMENSION; if two dimensions share a number the later id
     * wins. An empty list writes nothing and leaves any earlier cache entry in place.
     */
    protected void cacheDimension(List<kd.epm.eb.common.model.Dimension> dimensions) {
        if (dimensions == null || dimensions.isEmpty()) {
            return;
        }

        Map<String, Long> dimensionMap = new HashMap(16);
        for (kd.epm.eb.common.model.Dimension dimension : dimensions) {
            dimensionMap.put(dimension.getNumber(), dimension.getId());
        }

        this.getPageCache().put(CACHE_DIMENSION, SerializationUtils.toJsonString(dimensionMap));
    }

    protected DynamicObject getBizModel() {
        return (DynamicObject)this.getModel().getValue("model");
    }

    protected DynamicObject getBusModel() {
        return (DynamicObject)this.getModel().getValue("busmodel");
    }

    protected DynamicObject getDataset() {
        return (DynamicObject)this.getModel().getValue("dataset");
    }

    protected DynamicObject getDataSource() {
        return (DynamicObject)this.getModel().getValue(DB_DATASOURCE);
    }


    /**
     * Opens the multiple-select F7 member picker for the focused row's dimension, resolved by
     * model id and dimension number, preselecting the row's current member ids; the result returns
     * through closedCallBack. A model must be selected because getBizModel() is read without a
     * null check.
     */
    protected void selectMembers() {
        EntryGrid entry = this.getControl("entryentity");
        DynamicObject entryData = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", entry.getEntryState().getFocusRow());
        if (entryData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。", "DimensionRelationPlugin_7", "epm-eb-formplugin"));
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_BACK_SELECTMEMBERS);
            Long modelId = this.getBizModel().getLong("id");
            Long busModelId = this.getBusModel() != null ? this.getBusModel().getLong("id") : 0L;
            Long datasetId = this.getDataset() != null ? this.getDataset().getLong("id") : 0L;
            String dimensionNumber = entryData.getString("dimnumber");
            Map<String, Set<Long>> members = this.getMemberIds();
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimensionNumber));
            f7Param.setBusModelId(busModelId);
            f7Param.setDatasetId(datasetId);
            f7Param.setVerifyPermission(false);
            f7Param.setHideDecompose(false);
            f7Param.setSelectIds(members.get(dimensionNumber));
            f7Param.setEnableView(true);
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A null return means the picker closed without a choice, and the row stays unchanged.
        if (e.getReturnData() == null) {
            return;
        }

        if (CLOSE_BACK_SELECTMEMBERS.equals(e.getActionId())) {
            this.updateMemberData(e.getReturnData());
        }
    }


    /**
     * Writes the picker result into the focused row: a List becomes a JSON array in 'data' and a
     * comma-separated name list in 'members'; anything else, including null, clears both fields.
     */
    protected void updateMemberData(Object obj) {
        String data = null;
        String memberShow = null;
        if (obj instanceof List) {
            List<kd.epm.eb.common.model.Member> members = (List)obj;
            EntryGrid entry = this.getControl("entryentity");
            DynamicObject entryData = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", entry.getEntryState().getFocusRow());
            String dimNumber = entryData.getString("dimnumber");
            Dimension dimension = this.getModelCacheHelper().getDimension(dimNumber);
            List<kd.epm.eb.common.model.Member> _members = new ArrayList(members.size());
            kd.epm.eb.common.model.Member clone = null;
            StringBuilder name = new StringBuilder();
            for (kd.epm.eb.common.model.Member member : members) {
                // Members found in the cached dimension structure take id, number and name from
                // the cache; otherwise the values returned by the picker are kept.
                Member _member = dimension.getStructOfMember(member.getId());
                clone = new kd.epm.eb.common.model.Member();
                if (_member != null) {
                    clone.setId(_member.getId());
                    clone.setNumber(_member.getNumber());
                    clone.setName(_member.getName());
                } else {
                    clone.setId(member.getId());
                    clone.setNumber(member.getNumber());
                    clone.setName(member.getName());
                }

                _members.add(clone);
                name.append(clone.getName()).append(", ");
            }

            // Removes the trailing ', ', e.g. 'Cash, Bank, ' becomes 'Cash, Bank'.
            if (name.length() > 2) {
                name.setLength(name.length() - 2);
            }

            data = JSON.toJSONString(_members);
            memberShow = name.toString();
        }

        EntryGrid entry = this.getControl("entryentity");
        int rowIndex = entry.getEntryState().getFocusRow();
        this.getModel().setValue("data", data, rowIndex);
        this.getModel().setValue("members", memberShow, rowIndex);
        this.getView().updateView("entryentity");
    }

    /**
     * Returns false if any dimension row has no stored member JSON, showing a tip naming that
     * dimension; every row is checked, so several tips can appear.
     */
    protected boolean verify() {
        boolean re = true;
        DynamicObjectCollection dimensions = this.getModel().getEntryEntity("entryentity");
        if (dimensions != null) {
            for(DynamicObject dimension : dimensions) {
                String json = dimension.getString("data");
                if (kd.bos.util.StringUtils.isEmpty(json)) {
                    re = false;
                    this.getView().showTipNotification(ResManager.loadResFormat("请选择%1维度的维度成员。", "RuleAggregatePlugin_2_repair", "epm-eb-formplugin", dimension.getString("dimname")));
                }
            }
        }

        return re;
    }

    /**
     * 读取分录中各维度已选成员的编码
     */
    protected Map<String, Set<String>> getMembers() {
        // Every row gets an entry even without a selection, mapped to an empty set;
        // BuildData.filter treats an empty set as 'use all leaf members' and checkAndUpShrek
        // passes it on as null.
        Map<String, Set<String>> memberMap = new HashMap(32);
        DynamicObjectCollection dimensions = this.getModel().getEntryEntity("entryentity");
        if (dimensions != null) {
            for(DynamicObject dimension : dimensions) {
                Set<String> memberSet = new HashSet(16);
                memberMap.put(dimension.getString("dimnumber"), memberSet);
                String json = dimension.getString("data");
                if (kd.bos.util.StringUtils.isNotEmpty(json)) {
                    // The JSON written by updateMemberData is parsed back and each element's
                    // 'number' is collected.
                    List<Map<String, Object>> members = (List)JSON.parse(json);
                    for (Map<String, Object> member : members) {
                        memberSet.add((String) member.get("number"));
                    }
                }
            }
        }

        return memberMap;
    }


    protected Map<String, Set<Long>> getMemberIds() {
        // Same walk as getMembers but collects member ids, with linked collections so rows and
        // selections keep their order when used to preselect the pickers.
        Map<String, Set<Long>> memberMap = new LinkedHashMap(16);
        DynamicObjectCollection dimensions = this.getModel().getEntryEntity("entryentity");
        if (dimensions != null) {
            for(DynamicObject dimension : dimensions) {
                Set<Long> memberSet = new LinkedHashSet(16);
                memberMap.put(dimension.getString("dimnumber"), memberSet);
                String json = dimension.getString("data");
                if (kd.bos.util.StringUtils.isNotEmpty(json)) {
                    List<Map<String, Object>> members = (List)JSON.parse(json);
                    for (Map<String, Object> member : members) {
                        memberSet.add(IDUtils.toLong(member.get("id")));
                    }
                }
            }
        }

        return memberMap;
    }



    protected void clearMemberPropertyRef() {
        // Delegates the cleanup to CustomPropertyUtils.clearErrorPropertyByRef; no form selection
        // is read.
        CustomPropertyUtils.clearErrorPropertyByRef();
        this.getView().showSuccessNotification(ResManager.loadKDString("无效关系清除完成", "",  "epm-eb-formplugin"));
    }


    protected void buildData() {
        // Generates test values: for each Entity leaf and Account leaf allowed by the row
        // selections it queues a BuildData task whose cell fixes those two members, then runs the
        // tasks on a small thread pool. Returns without doing anything when no model is selected
        // or a non-EB model has no dataset.
        DynamicObject model = this.getBizModel();
        DynamicObject dataset = this.getDataset();

        Map<String, Set<String>> membersMap = this.getMembers();

        if (model == null || membersMap == null) {
            return;
        }
        boolean isEb = getModelCacheHelper().getModelobj().isModelByEB();
        if (!isEb && dataset == null) {
            return;
        }

        DynamicObject busModel = this.getBusModel();

        // View ids per dimension number come from the business model, or from id 0 when none is
        // selected; the Entity view, if present, decides which organisation leaves are used.
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(
                Long.valueOf(busModel == null ? 0L : busModel.getLong("id")));

        Dimension orgUnitDim = this.getModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber());
        Dimension accountDim = this.getModelCacheHelper().getDimension(SysDimensionEnum.Account.getNumber());
        View orgView = orgUnitDim.getView(viewIds.get("Entity"));
        List<Member> orgUnits = orgView != null ? orgView.getLeafMembers() : orgUnitDim.getLeafMembers();
        List<Member> accounts = accountDim.getLeafMembers();

        Map<String, Integer> dimIndexMap;
        int dimensionSize;
        Long datasetId = 0L;

        // The dimension index map and dimension count come from the dataset when one is chosen and
        // from the whole model otherwise, so cell positions match what BuildData computes for the
        // same dataset id.
        if (dataset != null) {
            dimIndexMap = this.getModelCacheHelper().getDimIndexMap(Long.valueOf(dataset.getLong("id")), false);
            datasetId = dataset.getLong("id");
            dimensionSize = this.getModelCacheHelper().getDimensionList(datasetId).size();
        } else {
            dimIndexMap = this.getModelCacheHelper().getDimIndexMap(false);
            dimensionSize = this.getModelCacheHelper().getDimensionList().size();
        }

        int orgIndex = dimIndexMap.get(SysDimensionEnum.Entity.getNumber());
        int accIndex = dimIndexMap.get(SysDimensionEnum.Account.getNumber());

        // A null or empty filter places no restriction on organisations or accounts.
        Set<String> orgFilter = orgView != null ?
                orgView.getLeaf(membersMap.get(SysDimensionEnum.Entity.getNumber())) :
                orgUnitDim.getLeaf(membersMap.get(SysDimensionEnum.Entity.getNumber()));
        Set<String> accFilter = accountDim.getLeaf(membersMap.get(SysDimensionEnum.Account.getNumber()));

        // The request context is captured on this thread so each worker can restore it; the trace
        // id is copied into the save properties.
        RequestContext context = RequestContextCreator.createForThreadPool();
        String traceId = RequestContext.get().getTraceId();

        // Two core and four maximum threads with an unbounded queue; tasks are submitted only
        // after the whole list is built.
        ExecutorService es = new EBThreadPoolExecutor(2, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        List<BuildData> tasks = new LinkedList<>();

        for (Member orgUnit : orgUnits) {
            if (orgFilter != null && !orgFilter.isEmpty() &&
                    !orgFilter.contains(orgUnit.getNumber())) {
                continue;
            }

            // For non-EB models an account is used only when its dataset id equals the chosen
            // dataset, e.g. an account of dataset 11 is skipped when building for dataset 12.
            for (Member account : accounts) {
                if ((accFilter != null && !accFilter.isEmpty() &&
                        !accFilter.contains(account.getNumber())) ||
                        (!isEb && (account.getDatasetId() == null || account.getDatasetId().compareTo(datasetId) != 0))) {
                    continue;
                }
                // Only the Entity and Account positions are set; the others stay null because
                // BuildData.filter reads just those two from the cell.
                String[] memberNums = new String[dimensionSize];
                memberNums[orgIndex] = orgUnit.getNumber();
                memberNums[accIndex] = account.getNumber();

                IKDCell cell = new KDCell(KDCellMeta.of(memberNums));
                tasks.add(new BuildData(datasetId, cell, membersMap, viewIds, this.getModelCacheHelper(), context, traceId));
            }
        }

        for(BuildData data : tasks) {
            es.submit(data);
        }

        // shutdown does not wait for the tasks, so 'end build data.' is shown while tasks may
        // still run; their outcome appears only in the log.
        es.shutdown();
        this.getView().showMessage("end build data.");
    }

    /**
     * Members kept for the Process, InternalCompany and ChangeType dimensions by BuildData.filter;
     * filled by the constructor.
     */
    private static final Set<String> ProcessSet = new HashSet(16);
    private static final Set<String> InternalCompany = new HashSet(16);
    private static final Set<String> ChangeType = new HashSet(16);


    /**
     * One unit of test-data generation for a single Entity and Account pair: it computes the
     * member set of every dimension, then writes a random value for each member array that
     * DimMembers yields through a save handle, logging progress and counts via LogStats.
     */
    static class BuildData implements Runnable {

        private final Long datasetId;
        private final IKDCell cell;
        private final Map<String, Set<String>> membersMap;
        private final Map<String, Long> viewIds;
        private final IModelCacheHelper cacheHelper;
        private final RequestContext context;
        private final String traceId;

        public BuildData(Long datasetId, IKDCell cell, Map<String, Set<String>> membersMap,
                Map<String, Long> viewIds, IModelCacheHelper cacheHelper,
                RequestContext context, String traceId) {
            this.datasetId = datasetId;
            this.cell = cell;
            this.membersMap = membersMap;
            this.viewIds = viewIds;
            this.cacheHelper = cacheHelper;
            this.context = context;
            this.traceId = traceId;
        }

        @Override
        public void run() {
            // Logs begin and end with the runnable's toString as a marker; any throwable is
            // rethrown after the finally block writes the collected stats to the plugin log.
            String threadId = this.toString();
            LogStats stats = new LogStats("budget-data-log : ");
            stats.addInfo("begin-save-data. " + threadId);
            try {
                build(stats);
            } catch(Throwable ex) {
                throw ex;
            } finally {
                stats.addInfo("end-save-data." + threadId);
                RuleAggregatePlugin.log.info(stats.toString());
            }
        }


        protected void build(LogStats stats) {
            // Restores the captured request context on the pool thread before any cache or service
            // call.
            RequestContextCreator.restoreForThreadPool(context);
            List<Dimension> dimensions = IDUtils.isNotNull(datasetId) ?
                    cacheHelper.getDimensionList(datasetId) : cacheHelper.getDimensionList();
            String[] dimensionNum = IDUtils.isNotNull(datasetId) ?
                    cacheHelper.getDimensionNums(datasetId) : cacheHelper.getDimensionNums();
            Map<String, Integer> dimIndexMap = IDUtils.isNotNull(datasetId) ?
                    cacheHelper.getDimIndexMap(datasetId, false)
                    : cacheHelper.getDimIndexMap(false);

            // If any dimension yields no members the build stops, records which dimension was
            // empty, and writes nothing.
            boolean check = true;
            DimMembers dimMembers = new DimMembers();
            Set<String> members = null;
            int in = dimensions.size();
            for(int i = 0; i < in; ++i) {
                Dimension dimension = dimensions.get(i);
                members = this.filter(dimension, dimIndexMap);
                if (members == null || members.isEmpty()) {
                    check = false;
                    stats.addInfo("members is null." + dimension.getNumber());
                    break;
                }
                dimMembers.addMembers(dimension.getNumber(), new ArrayList<>(members));
            }

            SecureRandom random = new SecureRandom();
            if (check) {
                IShrekSave save = null;
                int dataSize = 0;

                // Values fall in [1, 100) and are rounded to two decimals: nextDouble 0.5 gives
                // 0.5 * 99 + 1 = 50.5, stored as 50.50.
                float Max = 100, Min = 1;
                Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(stats);
                shrekProperties.put("traceId", traceId);
                try {
                    // With a dataset the save goes through ShrekOlapServiceHelper for that
                    // dataset, otherwise through EbShrekOlapServiceHelper for the model; the
                    // handle is closed in finally even when adding fails.
                    if (IDUtils.isNotNull(datasetId)) {
                        save = ShrekOlapServiceHelper.saveData(cacheHelper.getModelobj(),
                                Dataset.of(DatasetServiceHelper.loadDatasets(datasetId)), dimensionNum, shrekProperties);
                    } else {
                        save = EbShrekOlapServiceHelper.saveData(cacheHelper.getModelobj(), dimensionNum, shrekProperties);
                    }

                    String[] member = null;
                    BigDecimal value = null;
                    while (dimMembers.hasNext()) {
                        member = dimMembers.next();
                        value = BigDecimal.valueOf(random.nextDouble() * (Max - Min) + Min);
                        value = value.setScale(2, RoundingMode.HALF_UP);
                        save.add(member, value);
                        dataSize += 1;
                    }
                } finally {
                    if (save != null) {
                        save.close();
                    }
                }

                stats.addInfo("build Data Size = " + dataSize);
            }
        }

        /**
         * Entity and Account are pinned to the single member in the cell. Other dimensions use the
         * leaves of the selection, or all leaves when nothing is selected, taken from the business
         * model's view for that dimension when one exists and from the dimension otherwise.
         */
        protected Set<String> filter(Dimension dimension, Map<String, Integer> dimIndexMap) {
            if (dimension == null) {
                return null;
            }

            Set<String> filters = new HashSet<>();
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                filters.add(cell.getMeta().getNumber()[dimIndexMap.get(SysDimensionEnum.Entity.getNumber())]);
            } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                filters.add(cell.getMeta().getNumber()[dimIndexMap.get(SysDimensionEnum.Account.getNumber())]);
            } else {
                View view = dimension.getView(viewIds.get(dimension.getNumber()));
                Set<String> _filters = membersMap.get(dimension.getNumber());
                if (_filters == null || _filters.isEmpty()){
                    if(view != null){
                        filters = view.getLeafMembers().stream().map(BaseCache::getNumber)
                                .collect(Collectors.toSet());
                    } else {
                        filters = dimension.getLeafMembers().stream().map(BaseCache::getNumber)
                                .collect(Collectors.toSet());
                    }
                } else {
                    if(view != null){
                        filters.addAll(view.getLeaf(_filters));
                    } else {
                        filters.addAll(dimension.getLeaf(_filters));
                    }
                }
            }
            // The second pass narrows Process, InternalCompany and ChangeType to their static
            // sets.
            return filter(dimension.getNumber(), filters);
        }


        /**
         * Intersects the set in place with a fixed set for three dimension numbers: Process leaves
         * {IRpt, Other} become {IRpt}, and leaves lacking IRpt become empty, which makes build
         * stop. A null dimension number returns the set unchanged.
         */
        protected Set<String> filter(String dimensionNumber, Set<String> members) {
            if (dimensionNumber == null) {
                return members;
            }
            switch (dimensionNumber){
                case "Process":
                    members.retainAll(ProcessSet);
                    break;
                case "InternalCompany":
                    members.retainAll(InternalCompany);
                    break;
                case "ChangeType":
                    members.retainAll(ChangeType);
                    break;
                default:
            }
            return members;
        }
    }

    /**
     * Starts ControlRecordService.updateRecord through DispatchServiceHelper with no arguments;
     * the form's model selection is not read.
     */
    protected void upBgControlRecord() {
        DispatchServiceHelper.invokeBizService("epm", "eb", "ControlRecordService", "updateRecord");
    }

    /**
     * Requires a model and a data source; the dataset is optional and is sent as a null id when
     * unset. The three ids go to Olap2ShrekService.updateData, and a fixed message is shown once
     * the call returns.
     */
    protected void olap2Shrek() {
        DynamicObject modelObj = this.getBizModel();
        if (modelObj == null) {
            this.getView().showMessage("no model");
            return;
        }
        DynamicObject dataset = this.getDataset();
        DynamicObject dataSource = this.getDataSource();
        if (dataSource == null) {
            this.getView().showMessage("no source");
            return;
        }
        Long modelId = modelObj.getLong("id");
        Long datasetId = dataset != null ? dataset.getLong("id") : null;
        Long dataSourceId = dataSource.getLong("id");
        DispatchServiceHelper.invokeBizService("epm", "eb", "Olap2ShrekService", "updateData",
                new Object[]{modelId, datasetId, dataSourceId});
        this.getView().showMessage("rolap2Shrek execute end.");
    }

    protected void click_check_l() {
    }
}
