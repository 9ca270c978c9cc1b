/*
 * Runs a list page of budget-model upgrade records that carries models from an EAS source into
 * this system. The user picks an EAS source and a multidimensional data source, selects record
 * rows and presses toolbar items, which itemClick dispatches by key. View actions open filtered
 * log, info, integration or mapping pages for one selected row. Upgrade actions check the selected
 * rows' member and data statuses, ask for confirmation, and confirmCallBack then runs the matching
 * do*Upgrade method, which reloads the rows, writes an operation log and hands the per-row work to
 * a thread-pool task that updates statuses and failure logs. A distributed cache shared across
 * sessions keeps each user's last chosen sources and a per-source sync flag that blocks upgrades
 * while syncModel runs.
 */
package kd.epm.eb.formplugin.easupgrades;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.EASBudgetUpgradeImpl;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.enums.Status;
import kd.epm.eb.business.easupgrade.enums.UpgradeStatus;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeParam;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.EasUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.upgrade.EasDataUpgradeLogService;
import kd.epm.eb.business.easupgrade.impl.upgrade.EasUpgradeLogService;
import kd.epm.eb.business.easupgrade.impl.upgrade.EasUpgradeService;
import kd.epm.eb.business.easupgrade.sync.BaseDataSyncImpl;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.exception.EpmBizException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 入口页面
 **/
public class EasUpgradeFormPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(EasUpgradeFormPlugin.class);
    /**
     * EAS数据源Key
     */
    public static final String F7_EAS_DB = "easdb";

    /**
     * Epm数据源Key
     */
    public static final String DATASOURCE = "datasource";

    /**
     * 工具条
     */
    private static final String TOOLBARAP = "toolbarap";
    /**
     * 主菜单
     */
    private static final String BTN_MEM_UP_CHECK = "btn_memupcheck";
    private static final String BTN_DATA_UP_CHECK = "btn_dataupcheck";
    private static final String BTN_UP_MEMBER = "btn_upmember";
    private static final String BTN_UP_DATA = "btn_updata";
    private static final String BTN_UP_ALL = "btn_upall";
    private static final String BTN_MEM_UP_RECORD = "btn_memuprecord";
    private static final String BTN_DATA_UP_RECORD = "btn_datauprecord";
    private static final String BTN_COLLECT_DATA = "btn_collectdata";
    private static final String BTN_MEM_MAPPING = "btn_memmapping";
    /**
     * 工具菜单
     */
    private static final String BTN_EAS_CONNECT = "btn_easconnect";
    private static final String BTN_EAS_DB = "btn_easdb";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_SYNC = "btn_sync";
    private static final String BTN_TABLE_SYNC_LOG = "btn_table_sync_log";
    private static final String BTN_UP_LOG = "btn_up_log";
    private static final String BTN_DATA_UP_LOG = "btn_data_up_log";

    /**
     * The two reset keys have no btn_ prefix, so the toolbar items must carry exactly these keys
     * for itemClick to reach resetMember and resetData.
     */
    private static final String BTN_RESET_MEMBER = "reset_member";
    private static final String BTN_RESET_DATA = "reset_data";

    /**
     * One shared service instance handles status updates, version checks and model conversion,
     * both on the page thread and inside every upgrade task.
     */
    private static final EasUpgradeService easUpgradeService = EasUpgradeService.getInstance();

    /**
     * A distributed cache in the customRegion region, shared by all users and sessions. The keys
     * used here are easdb plus user id and datasource plus user id, which hold each user's last
     * chosen sources as decimal strings, and eassync plus EAS source id, which holds "1" while
     * syncModel runs. For user 1001 choosing source 42, the entry is easdb1001 = "42".
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");

    /**
     * 分录
     */
    public static final String ENTRYENTITY = "billlistap";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the toolbar gets an item click listener, so itemClick receives only toolbarap item
        // keys.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Source defaults are restored when the page data is created. The EAS source is set first
        // so that the cached id is passed to the lookup of available sources.
        setDefaultEasDataCenter();
        setDefaultEpmDataSource();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Starts at 0 so that when no EAS source is selected (getEasDbId throws and a notification
        // is shown) the list is still filtered, on easdb equal to 0, instead of showing the
        // records of every source.
        Long esDbId = 0L;
        try {
            esDbId = getEasDbId();
        } catch (EpmBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        // With a valid source, rows are narrowed to that source and to the data center that
        // EASUpgradeUtils derives from it. Records with the same source id under another data
        // center stay hidden.
        if (IDUtils.isNotNull(esDbId)) {
            // 数据中心
            String dataCenter = EASUpgradeUtils.getDataCenter(esDbId);
            // 数据源
            e.getQFilters().add(new QFilter("easdb", QCP.equals, esDbId));
            e.getQFilters().add(new QFilter("datacenter", QCP.equals, dataCenter));
        } else {
            e.getQFilters().add(new QFilter("easdb", QCP.equals, esDbId));
        }
    }

    /**
     * 设置EAS数据源默认值
     */
    private void setDefaultEasDataCenter() {
        // The id cached for this user (0 when none) is passed to getEasDataSources. The first
        // returned row becomes the field value and is cached again, so the choice carries over to
        // the next opening of the page. A null or empty result leaves the field blank and only
        // shows a tip.
        DynamicObjectCollection dynamicObjects = easUpgradeService.getEasDataSources(getEasdbtoCache());
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            long easDbId = dynamicObjects.get(0).getLong("id");
            this.getModel().setValue(F7_EAS_DB, easDbId);
            putEasdbtoCache(easDbId);
        } else {
            getView().showTipNotification(ResManager.loadKDString("未找到出符合要求的EAS数据源，请检查数EAS数据源。", "EasUpgradeFormPlugin_1", "epm-eb-formplugin"));
        }
    }

    /**
     * 设置Epm数据源默认值
     */
    private void setDefaultEpmDataSource() {
        // Reads the per-user key that propertyChanged writes when the multidimensional data source
        // changes. Nothing is set when the entry is absent or empty.
        String datasourceId = cache.get(DATASOURCE + UserUtils.getUserId());
        if (StringUtils.isNotEmpty(datasourceId)) {
            this.getModel().setValue("DATASOURCE", Long.parseLong(datasourceId));
        }
    }

    private void putEasdbtoCache(long easDbId) {
        // Stores the id as a decimal string under easdb plus the current user id. For example,
        // user 1001 and source 42 give the key easdb1001 with the value "42".
        cache.put(F7_EAS_DB + UserUtils.getUserId(), String.valueOf(easDbId));
    }

    /**
     * Returns the cached EAS source id for the current user, or 0 when there is no entry. The
     * value is parsed with Long.parseLong, which relies on putEasdbtoCache having written it as a
     * decimal string.
     */
    private long getEasdbtoCache() {
        String seasDbStr = cache.get(F7_EAS_DB + UserUtils.getUserId());
        if (StringUtils.isNotEmpty(seasDbStr)) {
            return Long.parseLong(seasDbStr);
        }
        return 0L;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 菜单按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each toolbar key maps to one action, and an unmatched key does nothing. Actions on a
        // single record rely on checkSelOne, while the three upgrade actions accept several
        // selected rows.
        switch (itemKey) {
            case BTN_MEM_UP_CHECK:
                upgradeCheck("mem_upgrade_check");
                break;
            case BTN_DATA_UP_CHECK:
                upgradeCheck("data_upgrade_check");
                break;
            case BTN_UP_MEMBER:
                upgradeMember();
                break;
            case BTN_UP_DATA:
                upgradeData();
                break;
            case BTN_UP_ALL:
                upgradeAll();
                break;
            case BTN_MEM_UP_RECORD:
                memberUpgradeRecord();
                break;
            case BTN_DATA_UP_RECORD:
                dataUpgradeRecord();
                break;
            case BTN_COLLECT_DATA:
                openDataIntegrationForm();
                break;
            case BTN_MEM_MAPPING:
                openMemberMappingFrom();
                break;
            case BTN_EAS_CONNECT:
                easConnect();
                break;
            case BTN_EAS_DB:
                easDb();
                break;
            case BTN_REFRESH:
                refreshUpgradeRecordList();
                break;
            case BTN_SYNC:
                syncModel();
                break;
            case BTN_TABLE_SYNC_LOG:
                openTableSyncLogForm();
                break;
            case BTN_UP_LOG:
                openUpLog();
                break;
            case BTN_DATA_UP_LOG:
                openDataUpLog();
                break;
            case BTN_RESET_MEMBER:
                resetMember();
                break;
            case BTN_RESET_DATA:
                resetData();
                break;
        }
    }

    /**
     * 重置成员状态
     */
    private void resetMember() {
        // Stops with a tip unless exactly one row is selected. The record is then reloaded from
        // eb_easupgrade_record instead of being read from the list row.
        if (this.checkSelOne()) {
            return;
        }
        DynamicObject selectedUpgradeModel = this.getSelectedUpgradeModel();
        // Sets only the member status back to NO and saves it. The data status and existing logs
        // stay as they are, and the list is refreshed so the row shows the new status.
        selectedUpgradeModel.set("memupstatus", UpgradeStatus.NO.getVal());
        SaveServiceHelper.save(new DynamicObject[]{selectedUpgradeModel});
        this.refreshUpgradeRecordList();

    }

    /**
     * 重置数据状态
     */
    private void resetData() {
        if (this.checkSelOne()) {
            return;
        }
        DynamicObject selectedUpgradeModel = this.getSelectedUpgradeModel();
        // Mirrors resetMember, but on the data status field, leaving the member status untouched.
        selectedUpgradeModel.set("dataupstatus", UpgradeStatus.NO.getVal());
        SaveServiceHelper.save(new DynamicObject[]{selectedUpgradeModel});
        this.refreshUpgradeRecordList();
    }

    /**
     * 成员升级日志
     */
    private void openUpLog() {
        if (this.checkSelOne()) {
            return;
        }
        DynamicObject selectedUpgradeModel = this.getSelectedUpgradeModel();
        // 升级日志，仅升级中、已升级、升级失败状态可用
        int memUpStatus = selectedUpgradeModel.getInt("memupstatus");
        // The member log opens only for ING, SUCCEED or FAILED. A row whose status is NO or WAIT
        // gets a tip and nothing opens.
        if (memUpStatus != UpgradeStatus.ING.getVal() &&
                memUpStatus != UpgradeStatus.SUCCEED.getVal() &&
                memUpStatus != UpgradeStatus.FAILED.getVal()) {
            getView().showTipNotification(ResManager.loadResFormat("请选择成员升级状态为“升级中、已升级、升级失败”的记录查看成员升级日志。", "EasUpgradeFormPlugin_29", "epm-eb-formplugin", ""));
            return;
        }

        Long upgrademodelId = getSelectedUpgradeModelId(selectedUpgradeModel);
        // 日志列表
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_eas_upgrade_log");
        // The page id joins the log form id, this page's id and the record id, so each record gets
        // its own log tab instead of sharing one.
        lsp.setPageId(lsp.getBillFormId() + "_" + getView().getPageId() + upgrademodelId);
        // The log list is limited to entries of this upgrade record. The same id is also passed as
        // a custom parameter for the log page to use.
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("upgrademodel", QCP.equals, upgrademodelId)));
        // 增加排序
        lsp.getListFilterParameter().setOrderBy("dimuplog.easdimnumber");
        lsp.setCustomParam("upgrademodel", upgrademodelId);
        getView().showForm(lsp);
    }

    /**
     * 数据升级日志
     */
    private void openDataUpLog() {
        if (this.checkSelOne()) {
            return;
        }
        DynamicObject selectedUpgradeModel = this.getSelectedUpgradeModel();
        // 升级日志，仅升级中、已升级、升级失败状态可用
        int memUpStatus = selectedUpgradeModel.getInt("dataupstatus");
        // Same gate as openUpLog but on dataupstatus, so member and data logs are available
        // independently of each other.
        if (memUpStatus != UpgradeStatus.ING.getVal() &&
                memUpStatus != UpgradeStatus.SUCCEED.getVal() &&
                memUpStatus != UpgradeStatus.FAILED.getVal()) {
            getView().showTipNotification(ResManager.loadResFormat("请选择数据升级状态为“升级中、已升级、升级失败”的记录查看数据升级日志。", "EasUpgradeFormPlugin_30", "epm-eb-formplugin", ""));
            return;
        }

        Long upgrademodelId = getSelectedUpgradeModelId(selectedUpgradeModel);
        // 日志列表
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_eas_data_upgrade_log");
        lsp.setPageId(lsp.getBillFormId() + "_" + getView().getPageId() + upgrademodelId);
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("upgrademodel", QCP.equals, upgrademodelId)));
        lsp.setCustomParam("upgrademodel", upgrademodelId);
        getView().showForm(lsp);
    }

    /**
     * Eas数据同步日志
     */
    private void openTableSyncLogForm() {
        // Works from the EAS source field rather than a selected row, so no row selection is
        // needed. With no source chosen, getEasDbId throws and no page opens.
        Long easDbId = getEasDbId();
        // 日志列表
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_eas_table_sync_log");
        lsp.setPageId(lsp.getBillFormId() + "_" + getView().getPageId() + easDbId);
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("easdb", QCP.equals, easDbId)));
        lsp.setCustomParam("easdb", easDbId);
        getView().showForm(lsp);
    }

    /**
     * 数据集成
     */
    private void openDataIntegrationForm() {
        if (this.checkSelOne()) {
            return;
        }
        DynamicObject selectedUpgradeModel = this.getSelectedUpgradeModel();
        // The EAS source, model id, number and name all come from the freshly loaded record and go
        // to the integration list as custom parameters.
        Long easDbId = getSelectedEasDbId(selectedUpgradeModel);
        String easModelId = getSelectedEasModelId(selectedUpgradeModel);
        ListShowParameter fsp = new ListShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setFormId("eb_integrationlist");
        fsp.setBillFormId("eb_integration");
        // The page id combines the form id, this page's id, the source id and the EAS model id.
        // For example, source 42 and model m1 give eb_integrationlist_, then the page id, then
        // 42m1, so each model opens under its own page id.
        fsp.setPageId(fsp.getFormId() + "_" + this.getView().getPageId() + easDbId + easModelId);
        fsp.setCustomParam("easdbId", easDbId);
        fsp.setCustomParam("easModelID", easModelId);
        fsp.setCustomParam("easModelNumber", getSelectedEasModelNumber(selectedUpgradeModel));
        String selectedEasModelName = getSelectedEasModelName(selectedUpgradeModel);
        fsp.setCustomParam("easModelName", selectedEasModelName);
        fsp.setCaption(ResManager.loadResFormat("EAS-%1数据集成", "EasUpgradeFormPlugin_2", "epm-eb-formplugin", selectedEasModelName));
        fsp.setShowTitle(true);

        // The upgrade log looked up by record id supplies the target model. When no log exists,
        // modelId is simply not passed.
        DynamicObject modelLog = EasUpgradeLogService.getInstance().get(getSelectedUpgradeModelId(selectedUpgradeModel));
        if (modelLog != null) {
            long modelId = modelLog.getLong("model.id");
            fsp.setCustomParam("modelId", modelId);
        }

        // Unless the page cache holds a notSyncData entry, a source data-source object is created
        // from the EAS source and the record's refcube, and its id is handed over as srcDsId.
        Object notSyncData = this.getView().getPageCache().get("notSyncData");
        if (notSyncData == null) {
            BaseDataSyncImpl sync = new BaseDataSyncImpl();
            DynamicObject srcDsObject = sync.createSrcDsObject(easDbId, getSelectedRefcube(selectedUpgradeModel));
            fsp.setCustomParam("srcDsId", srcDsObject.getLong("id"));
        }
        this.getView().showForm(fsp);
    }

    /**
     * 打开映射表单
     */
    private void openMemberMappingFrom() {
        if (this.checkSelOne()) {
            return;
        }
        ListShowParameter fsp = new ListShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setFormId("eb_integration_maplist");
        fsp.setShowTitle(true);

        // Only the target model id is passed to the mapping list, taken from the upgrade log of
        // the selected record. With no log, the list opens without it.
        DynamicObject modelLog = EasUpgradeLogService.getInstance().get(getSelectedUpgradeModelId(getSelectedUpgradeModel()));
        if (modelLog != null) {
            long modelId = modelLog.getLong("model.id");
            fsp.setCustomParam("modelId", modelId);
        }
        this.getView().showForm(fsp);
    }


    /**
     * 模型同步(和底座版本比对)
     */
    private void syncModel() {
        DynamicObject easdb = (DynamicObject) getModel().getValue(F7_EAS_DB);
        Long easDbId = getEasDbId();
        // The version check runs before the sync flag is set, so if it throws, no flag is left
        // behind and no log is written.
        easUpgradeService.checkVersion(easDbId);
        BaseDataSyncImpl sync = new BaseDataSyncImpl();
        try {
            // Sets eassync plus the source id to "1" for 600 seconds (60 * 10), and checkInSync
            // refuses upgrades for this source while the entry exists. The finally block removes
            // it after success or failure; otherwise the expiry would end it.
            cache.put("eassync" + easDbId, "1", 60 * 10);
            writeLog(null, null,
                    new MultiLangEnumBridge("同步EAS预算模型", "EasUpgradeFormPlugin_37", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("开始同步EAS预算模型。", "EasUpgradeFormPlugin_38", "epm-eb-formplugin"), null);

            String[] upgradeTables = EasUpgradeConstants.UPGRADE_TABLES;
            // Each table in UPGRADE_TABLES is synced in order for this source, except
            // T_SYS_DATACENTER, which is skipped. Any failure stops the loop and is rethrown as a
            // KDBizException carrying only the message.
            for (String upgradeTable : upgradeTables) {
                if ("T_SYS_DATACENTER".equals(upgradeTable)) {
                    continue;
                }
                sync.start(easDbId, upgradeTable);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        } finally {
            cache.remove("eassync" + easDbId);
        }
        // Converting the synced EAS models runs only when every table sync succeeded, since the
        // catch rethrows. It runs after the finally block has already removed the sync flag.
        easUpgradeService.easModeltoEbModel(easDbId);
        // 同步完毕刷一下记录
        refreshUpgradeRecordList();
    }

    /**
     * 获取EAS数据源ID
     */
    private Long getEasDbId() {
        // Reads the EAS source F7 field. An empty field throws EpmBizException, which setFilter
        // catches and other callers let reach the user.
        DynamicObject easdb = (DynamicObject) getModel().getValue(F7_EAS_DB);
        if (easdb == null) {
            throw new EpmBizException(ResManager.loadKDString("请选择一个EAS数据源。", "EasUpgradeFormPlugin_3", "epm-eb-formplugin"));
        }
        return easdb.getLong("id");
    }

    /**
     * 获取当前选中预算模型编码
     */
    private String getCurSelBudgetModelNumber() {
        return (String) this.getModel().getValue("number");
    }

    /**
     * 升级检查 数据、成员
     */
    private void upgradeCheck(String type) {
        // Both check types open the same eb_easupgradeinfo form. The type string chosen in
        // itemClick picks the caption here and is passed on so the form knows which check to show.
        if (this.checkSelOne()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_easupgradeinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption;
        if ("mem_upgrade_check".equals(type)) {
            caption = ResManager.loadKDString("成员升级检查", "EasUpgradeFormPlugin_4", "epm-eb-formplugin");
        } else {
            caption = ResManager.loadKDString("数据升级检查", "EasUpgradeFormPlugin_5", "epm-eb-formplugin");
        }
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("type", type);
        DynamicObject selectedUpgradeModel = this.getSelectedUpgradeModel();
        formShowParameter.setCustomParam("easDbId", getSelectedEasDbId(selectedUpgradeModel));
        formShowParameter.setCustomParam("easModelId", getSelectedEasModelId(selectedUpgradeModel));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 预算模型升级
     */
    private void upgradeMember() {
        // A missing multidimensional data source shows a tip and yields null, so the action stops
        // quietly. The sync check then throws if this EAS source is being synced.
        Long dataSourceId = getSelectEpmDataSourceId();
        if (IDUtils.isNull(dataSourceId)) {
            return;
        }
        checkInSync();
        // getSelectedDys throws when nothing is selected, so the loop always sees at least one
        // row.
        DynamicObject[] selectedRows = this.getSelectedDys();
        boolean hasMemSuccess = false;
        boolean hasDataSuccess = false;
        // The loop stops at the first row whose member or data status is ING or WAIT, so nothing
        // is queued when any selected model is busy. Otherwise it only records whether any row
        // already succeeded, which decides the confirmation text.
        for (DynamicObject selectedRow : selectedRows) {
            int memUpStatus = selectedRow.getInt("memupstatus");
            int dataupsStatus = selectedRow.getInt("dataupstatus");
            String number = selectedRow.getString("number");
            // 选中数据升级中、等待中，提示并退出处理
            if (memUpStatus == UpgradeStatus.ING.getVal() || memUpStatus == UpgradeStatus.WAIT.getVal()
                    || dataupsStatus == UpgradeStatus.ING.getVal() || dataupsStatus == UpgradeStatus.WAIT.getVal()) {
                // The tip names the busy model by number. Nothing has been changed for earlier
                // rows, so returning here leaves every record as it was.
                getView().showTipNotification(ResManager.loadResFormat("%1预算模型正在升级或正在等待升级，不允许执行升级操作。", "EasUpgradeFormPlugin_6", "epm-eb-formplugin", number));
                return;
            }

            if (memUpStatus == UpgradeStatus.SUCCEED.getVal()) {
                hasMemSuccess = true;
            }
            if (dataupsStatus == UpgradeStatus.SUCCEED.getVal()) {
                hasDataSuccess = true;
            }

        }
        // A previous data success takes precedence over a previous member success when choosing
        // the warning. Both re-upgrade prompts and the plain prompt end in doMemberUpgrade; only
        // the callback id differs.
        if (hasDataSuccess) {
            // 已升级的，再次升级要提示
            getView().showConfirm(ResManager.loadKDString("选中包含“已升级“的预算模型，再次执行升级会覆盖星瀚已升级的成员和数据；升级选中的预算模型的数据及关联的维度和维度成员到星瀚需要较长时间，可通过“成员升级情况”和“数据升级情况”查看升级情况，确定要升级吗？", "EasUpgradeFormPlugin_13",
                            "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("memReUpgrade", this));
            // 如果有成员升级成功的再次升级，提示
        } else if (hasMemSuccess) {

            getView().showConfirm(ResManager.loadKDString("选中包含成员升级状态“已升级”的预算模型，再次执行升级成员会覆盖星瀚已升级的成员；选中的预算模型关联的维度和维度成员升级到星瀚，时间较长，可通过“成员升级情况”查看升级情况，确定要升级吗？", "EasUpgradeFormPlugin_7",
                            "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("memReUpgrade", this));
        } else {
            getView().showConfirm(ResManager.loadKDString("选中的预算模型关联的维度和维度成员升级到星瀚，时间较长，可通过“成员升级情况”查看升级情况，确定要升级吗？", "EasUpgradeFormPlugin_8", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("memUpgrade", this));
        }
    }

    /**
     * 数据升级
     */
    private void upgradeData() {
        // Unlike upgradeMember and upgradeAll, this method does not check the data source here.
        // The task reads the data source field when it builds each row's parameters.
        checkInSync();
        DynamicObject[] selectedRows = this.getSelectedDys();
        boolean hasSuccess = false;
        for (DynamicObject selectedRow : selectedRows) {
            int memUpStatus = selectedRow.getInt("memupstatus");
            int dataupsStatus = selectedRow.getInt("dataupstatus");
            String number = selectedRow.getString("number");
            // 成员未升级或升级失败的，不允许执行数据升级
            if (memUpStatus == UpgradeStatus.FAILED.getVal() || memUpStatus == UpgradeStatus.NO.getVal()) {
                getView().showTipNotification(ResManager.loadResFormat("预算模型“%1”成员未升级或升级失败，不允许执行数据升级操作。", "EasUpgradeFormPlugin_27", "epm-eb-formplugin", number));
                return;
            }
            // 选中数据升级中、等待中，提示并退出处理
            if (memUpStatus == UpgradeStatus.ING.getVal() || memUpStatus == UpgradeStatus.WAIT.getVal()
                    || dataupsStatus == UpgradeStatus.ING.getVal() || dataupsStatus == UpgradeStatus.WAIT.getVal()) {
                getView().showTipNotification(ResManager.loadResFormat("%1预算模型正在升级或正在等待升级，不允许执行升级操作。", "EasUpgradeFormPlugin_6", "epm-eb-formplugin", number));
                return;
            }
            // 如果有已经升级成功的，确认再次升级会被覆盖

            if (dataupsStatus == UpgradeStatus.SUCCEED.getVal()) {
                hasSuccess = true;
            }
        }
        // Only a previous data success triggers the overwrite warning. A member success alone gets
        // the plain prompt.
        if (hasSuccess) {
            // 已升级的，再次升级要提示
            getView().showConfirm(ResManager.loadKDString("选中包含数据升级状态“已升级“的预算模型，再次执行升级数据会覆盖星瀚已升级的数据；升级选中预算模型的数据到星瀚需要较长时间，可通过”数据员升级情况“查看升级情况，确定要升级吗？", "EasUpgradeFormPlugin_10",
                            "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("dataReUpgrade", this));
        } else {
            getView().showConfirm(ResManager.loadKDString("升级选中的预算模型的数据到星瀚需要较长时间，可通过在“数据升级情况”查看升级情况，确定要升级吗？", "EasUpgradeFormPlugin_11", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("dataUpgrade", this));
        }
    }

    /**
     * 全量升级
     */
    private void upgradeAll() {
        // 未选择多维数据库数据源时不处理
        Long dataSourceId = getSelectEpmDataSourceId();
        if (IDUtils.isNull(dataSourceId)) {
            return;
        }
        checkInSync();
        DynamicObject[] selectedRows = this.getSelectedDys();

        boolean hasSuccess = false;
        // A previous success of either the member or the data status sets the single flag, since a
        // full upgrade overwrites both.
        for (DynamicObject selectedRow : selectedRows) {
            int memUpStatus = selectedRow.getInt("memupstatus");
            int dataupsStatus = selectedRow.getInt("dataupstatus");
            String number = selectedRow.getString("number");

            // 选中数据升级中、等待中，提示并退出处理
            if (memUpStatus == UpgradeStatus.ING.getVal() || memUpStatus == UpgradeStatus.WAIT.getVal()
                    || dataupsStatus == UpgradeStatus.ING.getVal() || dataupsStatus == UpgradeStatus.WAIT.getVal()) {
                getView().showTipNotification(ResManager.loadResFormat("%1预算模型正在升级或正在等待升级，不允许执行升级操作。", "EasUpgradeFormPlugin_6", "epm-eb-formplugin", number));
                return;
            }
            // 有已升级的，提示影响
            if (memUpStatus == UpgradeStatus.SUCCEED.getVal()) {
                hasSuccess = true;
            }
            if (dataupsStatus == UpgradeStatus.SUCCEED.getVal()) {
                hasSuccess = true;
            }

        }
        // 确认一下信息
        if (hasSuccess) {
            getView().showConfirm(ResManager.loadKDString("选中包含“已升级“的预算模型，再次执行升级会覆盖星瀚已升级的成员和数据；升级选中的预算模型的数据及关联的维度和维度成员到星瀚需要较长时间，可通过“成员升级情况”和“数据升级情况”查看升级情况，确定要升级吗？", "EasUpgradeFormPlugin_13",
                    "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("allReUpgrade", this));
        } else {
            getView().showConfirm(ResManager.loadKDString("升级选中的预算模型的数据及关联的维度和维度成员到星瀚需要较长时间，可以通过在“成员升级情况”和“数据升级情况”查看升级情况，确定要升级吗？", "EasUpgradeFormPlugin_14", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("allUpgrade", this));
        }
    }

    /**
     * 模型在同步中，不允许操作升级(检查同步，只在升级按钮中调用)
     */
    private void checkInSync() {
        // Throws while the cache holds "1" under eassync plus the selected EAS source id, so all
        // three upgrade actions stop before any row is inspected. It also throws, through
        // getEasDbId, when no source is selected.
        if ("1".equals(cache.get("eassync" + getEasDbId()))) {
            throw new KDBizException(ResManager.loadKDString("正在同步EAS预算模型中，不允许执行升级操作。", "EasUpgradeFormPlugin_28", "epm-eb-formplugin"));
        }
    }

    /**
     * 成员升级记录，仅支持升级中、已升级、升级失败状态
     */
    private void memberUpgradeRecord() {
        if (this.checkSelOne()) {
            return;
        }
        DynamicObject selectedUpgradeModel = this.getSelectedUpgradeModel();
        int memUpStatus = selectedUpgradeModel.getInt("memupstatus");
        // Same status gate as openUpLog. Instead of the log list, it opens eb_easupgradeinfo with
        // the type upgrade_record_mem and the record, source and model ids.
        if (memUpStatus != UpgradeStatus.ING.getVal() &&
                memUpStatus != UpgradeStatus.SUCCEED.getVal() &&
                memUpStatus != UpgradeStatus.FAILED.getVal()) {
            getView().showTipNotification(ResManager.loadResFormat("请选择成员升级状态为“升级中、已升级、升级失败”的记录查看成员升级情况。", "EasUpgradeFormPlugin_15", "epm-eb-formplugin", ""));
            return;
        }
        // 弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_easupgradeinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("成员升级情况", "EasUpgradeFormPlugin_16", "epm-eb-formplugin"));
        formShowParameter.setCustomParam("type", "upgrade_record_mem");
        formShowParameter.setCustomParam("easDbId", getSelectedEasDbId(selectedUpgradeModel));
        formShowParameter.setCustomParam("easModelId", getSelectedEasModelId(selectedUpgradeModel));
        formShowParameter.setCustomParam("upgradeModelId", getSelectedUpgradeModelId(selectedUpgradeModel));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 数据升级记录，仅支持升级中、已升级、升级失败状态
     */
    private void dataUpgradeRecord() {
        if (this.checkSelOne()) {
            return;
        }
        DynamicObject selectedUpgradeModel = this.getSelectedUpgradeModel();
        int dataUpStatus = selectedUpgradeModel.getInt("dataupstatus");
        // Same gate on dataupstatus. The form receives the type upgrade_record_data.
        if (dataUpStatus != UpgradeStatus.ING.getVal() &&
                dataUpStatus != UpgradeStatus.SUCCEED.getVal() &&
                dataUpStatus != UpgradeStatus.FAILED.getVal()) {
            getView().showTipNotification(ResManager.loadResFormat("请选择数据升级状态为“升级中、已升级、升级失败”的记录查看数据升级情况。", "EasUpgradeFormPlugin_17", "epm-eb-formplugin", ""));
            return;
        }
        // 弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_easupgradeinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("数据升级情况", "EasUpgradeFormPlugin_18", "epm-eb-formplugin"));
        formShowParameter.setCustomParam("type", "upgrade_record_data");
        formShowParameter.setCustomParam("easDbId", getSelectedEasDbId(selectedUpgradeModel));
        formShowParameter.setCustomParam("easModelId", getSelectedEasModelId(selectedUpgradeModel));
        formShowParameter.setCustomParam("upgradeModelId", getSelectedUpgradeModelId(selectedUpgradeModel));
        this.getView().showForm(formShowParameter);
    }

    /**
     * EAS连接
     */
    private void easConnect() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("isc_database_link");
        // The page id is this page's id plus the form id, so every click uses the same page id.
        showParameter.setPageId(getView().getPageId() + "isc_database_link");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * EAS数据源
     */
    private void easDb() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("isc_data_source");
        showParameter.setPageId(getView().getPageId() + "isc_data_source");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 刷新
     */
    private void refreshUpgradeRecordList() {
        // Refreshes the list control so that status changes saved by the actions above show up in
        // the rows.
        BillList billList = this.getControl(ENTRYENTITY);
        billList.refresh();
    }

    /**
     * 获取选中记录的EAS模型名称
     */
    private String getSelectedEasModelName(DynamicObject upgradeModel) {
        return upgradeModel.getString("name");
    }

    /**
     * 获取选中记录的EAS模型编码
     */
    private String getSelectedEasModelNumber(DynamicObject upgradeModel) {
        return upgradeModel.getString("number");
    }

    /**
     * 获取选中记录EasCube 目标立方体
     */
    private String getSelectedRefcube(DynamicObject upgradeModel) {
        return upgradeModel.getString("refcube");
    }

    /**
     * 获取选中记录的EAS模型ID
     */
    private String getSelectedEasModelId(DynamicObject upgradeModel) {
        return upgradeModel.getString("easmodelid");
    }

    /**
     * 获取选中记录的EAS数据源ID
     */
    private Long getSelectedEasDbId(DynamicObject upgradeModel) {
        return upgradeModel.getLong("easdb");
    }

    /**
     * 获取选中记录的预算模型ID
     */
    private Long getSelectedUpgradeModelId(DynamicObject upgradeModel) {
        return upgradeModel.getLong("id");
    }

    /**
     * 获取Epm数据源
     */
    private DynamicObject getSelectEpmDataSource() {
        return (DynamicObject) getModel().getValue(DATASOURCE);
    }

    /**
     * 获取Epm数据源ID
     */
    private Long getSelectEpmDataSourceId() {
        DynamicObject dataSource = getSelectEpmDataSource();
        // Shows a tip and returns null when no multidimensional data source is chosen. Callers
        // test for null instead of catching an exception.
        if (dataSource == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择一个多维数据库数据源。", "EasUpgradeFormPlugin_19", "epm-eb-formplugin"));
            return null;
        }
        return dataSource.getLong("id");
    }

    /**
     * 获取选中记录
     */
    private DynamicObject getSelectedUpgradeModel() {
        // Loads the full record for the single selected key from eb_easupgrade_record, so the
        // values reflect the database rather than the list row.
        return BusinessDataServiceHelper.loadSingle(getSelectedPkId(), "eb_easupgrade_record");
    }

    /**
     * 获取选中记录主键(单选)
     */
    private Long getSelectedPkId() {
        BillList billList = this.getControl(ENTRYENTITY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Throws unless exactly one row is selected. Every caller in this class runs checkSelOne
        // first, so the user normally sees that tip instead.
        if (selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一个预算模型。", "EasUpgradeFormPlugin_20", "epm-eb-formplugin"));
        }
        // The primary key is cast to Long, so the list's key values must be Long.
        return (Long) selectedRows.get(0).getPrimaryKeyValue();
    }

    /**
     * 获取选中记录(多选)
     */
    private DynamicObject[] getSelectedDys() {
        BillList billList = this.getControl(ENTRYENTITY);
        // An empty selection throws. Otherwise all selected keys are loaded in one call.
        Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一个预算模型。", "EasUpgradeFormPlugin_20", "epm-eb-formplugin"));
        }
        // A blank object is created only to obtain the entity type that
        // BusinessDataServiceHelper.load needs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_easupgrade_record");
        return BusinessDataServiceHelper.load(primaryKeyValues, dynamicObject.getDynamicObjectType());
    }

    /**
     * 判断是否未选中且仅选中一条记录，未满足时提示并返回true
     */
    private boolean checkSelOne() {
        BillList billList = this.getControl(ENTRYENTITY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Returns false (proceed) only when exactly one row is selected. A null selection, no rows
        // or several rows show the same tip and return true, and callers then return at once.
        if (selectedRows != null && selectedRows.size() == 1) {
            return false;
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择一个预算模型。", "EasUpgradeFormPlugin_20", "epm-eb-formplugin"));
            return true;
        }
    }

    /**
     * 属性变化事件，处理EAS数据源、Epm数据源
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A new EAS source is cached for the user and the list is refreshed to show that source's
        // records. Clearing the field makes getEasDbId throw, so nothing is cached in that case.
        if ("easdb".equals(name)) {
            this.putEasdbtoCache(getEasDbId());
            refreshUpgradeRecordList();
        } else if ("datasource".equals(name)) {
            // 保存默认值
            Long dataSourceId = getSelectEpmDataSourceId();
            if (dataSourceId != null) {
                cache.put("datasource" + UserUtils.getUserId(), String.valueOf(dataSourceId));
            } else {
                cache.remove("datasource" + UserUtils.getUserId());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only a Yes answer acts; No does nothing. The plain and re-upgrade ids route to the same
        // method.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            try {
                if ("memUpgrade".equals(callBackId) || "memReUpgrade".equals(callBackId)) {
                    // 执行成员升级
                    doMemberUpgrade();
                } else if ("dataUpgrade".equals(callBackId) || "dataReUpgrade".equals(callBackId)) {
                    // 执行数据升级
                    doDataUpgrade();
                } else if ("allUpgrade".equals(callBackId) || "allReUpgrade".equals(callBackId)) {
                    // 全量升级
                    doAllUpgrade();
                }
            } catch (Exception e) {
                // Any exception from the chosen method is rethrown as a KDBizException carrying
                // only its message, so the original type and stack are not kept.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 成员升级
     */
    private void doMemberUpgrade() {
        // Rows are loaded again from the selection at confirm time. Their numbers go into the
        // operation log as a list such as [M01, M02].
        DynamicObject[] selectedRows = this.getSelectedDys();
        List<String> numbers = new ArrayList<String>(selectedRows.length);
        for (DynamicObject selectedRow : selectedRows) {
            numbers.add(selectedRow.getString("number"));
        }
        writeLog("update", new MultiLangEnumBridge("升级成员", "EasUpgradeFormPlugin_31", "epm-eb-formplugin"),
                new MultiLangEnumBridge("升级EAS预算模型%1$s的成员。", "EasUpgradeFormPlugin_32", "epm-eb-formplugin"),
                new String[]{numbers.toString()});
        // The per-row work is the task given to EBThreadPoolExecutor.executeOnce under the name
        // doMemberUpgrade. The success tip after this call tells the user that the upgrade is
        // running and details come later.
        EBThreadPoolExecutor.executeOnce(() -> {
            try {
                // 修改状态
                easUpgradeService.upEasModelStatus(selectedRows, UpgradeStatus.WAIT, 1);

                for (DynamicObject selectedRow : selectedRows) {
                    numbers.add(selectedRow.getString("number"));
                    IEASUpgradeParam param = new EASUpgradeParam();
                    try {
                        // Member-only run: base data is on and data is off. The record id, source
                        // ids and application are filled in before the record is marked as
                        // started.
                        param.setUpgradeBaseData(Boolean.TRUE);
                        param.setUpgradeData(Boolean.FALSE);
                        // 设置参数
                        String easmodelId = selectedRow.getString("easmodelid");
                        param.getEASSchema().setSchemaId(easmodelId);
                        param.setApplication(getApplication());
                        param.setUpgradeModelId(getSelectedUpgradeModelId(selectedRow));
                        param.setEpmDataSourceId(getSelectEpmDataSourceId());
                        param.setUpgradeSourceId(getSelectedEasDbId(selectedRow));

                        // 执行前先修改状态
                        easUpgradeService.startEasModelMemberUpgrade(param.getUpgradeModelId());
                        // The upgrade engine runs with the prepared param. Its result list is not
                        // inspected here, unlike in doAllUpgrade.
                        EASBudgetUpgradeImpl upgrade = EASBudgetUpgradeImpl.getInstance();
                        upgrade.upgrade(param);
                    } catch (Exception e) {
                        // A failure for one row writes a FAILED EasUpgradeLog with the exception
                        // message and marks that record's member status FAILED. The loop then
                        // moves on, so one bad model does not stop the others. An unsupported app
                        // from getApplication also lands here, row by row.
                        EasUpgradeLog log = new EasUpgradeLog();
                        log.setCreater(UserUtils.getUserId());
                        log.setUpgradeModelId(param.getUpgradeModelId());
                        log.setCreatedate(TimeServiceHelper.now());
                        log.setStatus(Status.FAILED.getVal());
                        log.setInfo(e.getMessage());
                        EasUpgradeLogService easUpgradeLogService = EasUpgradeLogService.getInstance();
                        easUpgradeLogService.add(log);
                        // 更新状态 成员升级失败
                        easUpgradeService.upEasModelMemberUpgrade(param.getUpgradeModelId(), UpgradeStatus.FAILED, null);
                    }
                }
            } catch (Exception e) {
                // Reached only by failures outside the per-row catch, such as the initial WAIT
                // update. Every selected row is then set to FAILED with kind 1, and the error is
                // rethrown inside the task.
                easUpgradeService.upEasModelStatus(selectedRows, UpgradeStatus.FAILED, 1);
                // 异常重新抛出
                throw new KDBizException(e.getMessage());
            }
        }, "doMemberUpgrade");
        getView().showSuccessNotification(ResManager.loadKDString("升级中，时间较长，请稍后查看详情。", "EasUpgradeFormPlugin_25", "epm-eb-formplugin"));
    }

    /**
     * Runs the member step for each row and then, only when that step succeeds, the data step with
     * the same param. Status kind 3 is used for the WAIT update and for the all-rows FAILED
     * update.
     */
    private void doAllUpgrade() {

        DynamicObject[] selectedRows = this.getSelectedDys();
        List<String> numbers = new ArrayList<String>(selectedRows.length);
        for (DynamicObject selectedRow : selectedRows) {
            numbers.add(selectedRow.getString("number"));
        }
        writeLog("update", new MultiLangEnumBridge("全量升级", "EasUpgradeFormPlugin_35", "epm-eb-formplugin"),
                new MultiLangEnumBridge("对EAS预算模型%1$s进行升级成员和升级数据操作", "EasUpgradeFormPlugin_36", "epm-eb-formplugin"),
                new String[]{numbers.toString()});
        EBThreadPoolExecutor.executeOnce(() -> {
            try {
                // 修改状态
                easUpgradeService.upEasModelStatus(selectedRows, UpgradeStatus.WAIT, 3);

                for (DynamicObject selectedRow : selectedRows) {
                    // Here the param is built outside the per-row try. An exception while filling
                    // it, such as getApplication rejecting the app, skips to the outer catch and
                    // marks every selected row FAILED, not just this one.
                    IEASUpgradeParam param = new EASUpgradeParam();
                    param.setUpgradeBaseData(Boolean.TRUE);
                    param.setUpgradeData(Boolean.FALSE);
                    // 设置参数
                    String easmodelId = selectedRow.getString("easmodelid");
                    IEASSchema easSchema = param.getEASSchema();
                    easSchema.setSchemaId(easmodelId);
                    easSchema.setRefCube(getSelectedRefcube(selectedRow));
                    param.setApplication(getApplication());
                    param.setUpgradeModelId(getSelectedUpgradeModelId(selectedRow));
                    param.setEpmDataSourceId(getSelectEpmDataSourceId());
                    param.setUpgradeSourceId(getSelectedEasDbId(selectedRow));

                    EASBudgetUpgradeImpl upgrade = EASBudgetUpgradeImpl.getInstance();
                    // Starts empty, so when the member step throws, isSuccess is asked about a
                    // list with no entries.
                    List<IEASUpgradeResult> results = new ArrayList<IEASUpgradeResult>(10);
                    try {
                        easUpgradeService.startEasModelMemberUpgrade(param.getUpgradeModelId());
                        results = upgrade.upgrade(param);
                    } catch (Exception e) {
                        EasUpgradeLog log = new EasUpgradeLog();
                        log.setCreater(UserUtils.getUserId());
                        log.setUpgradeModelId(param.getUpgradeModelId());
                        log.setCreatedate(TimeServiceHelper.now());
                        log.setStatus(Status.FAILED.getVal());
                        log.setInfo(e.getMessage());
                        EasUpgradeLogService easUpgradeLogService = EasUpgradeLogService.getInstance();
                        easUpgradeLogService.add(log);
                        // 更新状态 成员升级失败
                        easUpgradeService.upEasModelMemberUpgrade(param.getUpgradeModelId(), UpgradeStatus.FAILED, null);
                    }
                    // The data step runs only when EASUpgradeResult.isSuccess accepts the member
                    // results. It reuses the same param with the flags flipped to data-only and
                    // sets the data status straight to ING.
                    if (EASUpgradeResult.isSuccess(results)) {
                        // 成员升级成功后再升级数据
                        try {
                            param.setUpgradeBaseData(Boolean.FALSE);
                            param.setUpgradeData(Boolean.TRUE);
                            // A notSyncData page-cache entry turns off data sync for this run.
                            // Without one, the param keeps its default sync setting.
                            if (this.getView().getPageCache().get("notSyncData") != null) {
                                param.setSyncData(false);
                            }
                            // 开始数据升级，执行前先修改状态
                            easUpgradeService.upEasModelDataUpgradeStatus(param.getUpgradeModelId(), UpgradeStatus.ING);
                            upgrade.upgrade(param);
                        } catch (Exception e) {
                            // Data failures go to EasDataUpgradeLog instead of EasUpgradeLog and
                            // set only the data status to FAILED. The member result stays as
                            // recorded.
                            EasDataUpgradeLog log = new EasDataUpgradeLog();
                            log.setCreater(UserUtils.getUserId());
                            log.setUpgradeModelId(param.getUpgradeModelId());
                            log.setCreatedate(TimeServiceHelper.now());
                            log.setStatus(Status.FAILED.getVal());
                            log.setInfo(e.getMessage());
                            EasDataUpgradeLogService easDataUpgradeLogService = EasDataUpgradeLogService.getInstance();
                            easDataUpgradeLogService.add(log);
                            // 更新状态 数据升级失败
                            easUpgradeService.upEasModelDataUpgradeStatus(param.getUpgradeModelId(), UpgradeStatus.FAILED);
                        }
                    }
                }
            } catch (Exception e) {
                easUpgradeService.upEasModelStatus(selectedRows, UpgradeStatus.FAILED, 3);
                // 异常重新抛出
                throw new KDBizException(e.getMessage());
            }
        }, "doAllUpgrade");
        getView().showSuccessNotification(ResManager.loadKDString("升级中，时间较长，请稍后查看详情。", "EasUpgradeFormPlugin_25", "epm-eb-formplugin"));
    }

    /**
     * 数据升级
     */
    private void doDataUpgrade() {
        DynamicObject[] selectedRows = this.getSelectedDys();
        List<String> numbers = new ArrayList<String>(selectedRows.length);
        for (DynamicObject selectedRow : selectedRows) {
            numbers.add(selectedRow.getString("number"));
        }
        writeLog("update", new MultiLangEnumBridge("升级数据", "EasUpgradeFormPlugin_33", "epm-eb-formplugin"),
                new MultiLangEnumBridge("升级EAS预算模型%1$s的数据。", "EasUpgradeFormPlugin_34", "epm-eb-formplugin"),
                new String[]{numbers.toString()});
        EBThreadPoolExecutor.executeOnce(() -> {
            try {
                // 修改状态
                easUpgradeService.upEasModelStatus(selectedRows, UpgradeStatus.WAIT, 2);

                // Each row is processed in its own try, so a failure is logged and the next row
                // still runs. Kind 2 is used for the WAIT update and for the all-rows FAILED
                // update.
                for (DynamicObject selectedRow : selectedRows) {
                    IEASUpgradeParam param = new EASUpgradeParam();

                    try {
                        // 设置参数
                        String easmodelId = selectedRow.getString("easmodelid");
                        // Data-only run. As in doAllUpgrade, the record's refcube is set on the
                        // schema, which doMemberUpgrade does not set.
                        param.setUpgradeBaseData(Boolean.FALSE);
                        param.setUpgradeData(Boolean.TRUE);
                        IEASSchema easSchema = param.getEASSchema();
                        easSchema.setSchemaId(easmodelId);
                        easSchema.setRefCube(getSelectedRefcube(selectedRow));
                        param.setApplication(getApplication());
                        param.setEpmDataSourceId(getSelectEpmDataSourceId());
                        param.setUpgradeSourceId(getSelectedEasDbId(selectedRow));
                        param.setUpgradeModelId(getSelectedUpgradeModelId(selectedRow));
                        if (this.getView().getPageCache().get("notSyncData") != null) {
                            param.setSyncData(false);
                        }
                        // 执行前先修改状态
                        easUpgradeService.startEasModelDataUpgrade(param.getUpgradeModelId());
                        EASBudgetUpgradeImpl upgrade = EASBudgetUpgradeImpl.getInstance();
                        upgrade.upgrade(param);
                    } catch (Exception e) {
                        // A failure writes a FAILED data-upgrade log with the exception message
                        // and sets only this record's data status to FAILED.
                        EasDataUpgradeLog log = new EasDataUpgradeLog();
                        log.setCreater(UserUtils.getUserId());
                        log.setUpgradeModelId(param.getUpgradeModelId());
                        log.setCreatedate(TimeServiceHelper.now());
                        log.setStatus(Status.FAILED.getVal());
                        log.setInfo(e.getMessage());
                        EasDataUpgradeLogService easDataUpgradeLogService = EasDataUpgradeLogService.getInstance();
                        easDataUpgradeLogService.add(log);
                        // 更新状态 数据升级失败
                        easUpgradeService.upEasModelDataUpgradeStatus(param.getUpgradeModelId(), UpgradeStatus.FAILED);
                    }
                }
            } catch (Exception e) {
                easUpgradeService.upEasModelStatus(selectedRows, UpgradeStatus.FAILED, 2);
                // 异常重新抛出
                throw new KDBizException(e.getMessage());
            }
        }, "doDataUpgrade");
        getView().showSuccessNotification(ResManager.loadKDString("升级中，时间较长，请稍后查看详情。", "EasUpgradeFormPlugin_25", "epm-eb-formplugin"));
    }

    /**
     * Maps this page's business app id to BGMD or BG, and any other app throws a KDBizException.
     * In doMemberUpgrade and doDataUpgrade that exception is caught per row; in doAllUpgrade the
     * outer catch handles it.
     */
    private ApplicationTypeEnum getApplication() {
        String bizAppId = getBizAppId();
        if (ApplicationTypeEnum.BGMD.getAppnum().equals(bizAppId)) {
            return ApplicationTypeEnum.BGMD;
        } else if (ApplicationTypeEnum.BG.getAppnum().equals(bizAppId)) {
            return ApplicationTypeEnum.BG;
        } else {
            throw new KDBizException("not support this app");
        }
    }
}
