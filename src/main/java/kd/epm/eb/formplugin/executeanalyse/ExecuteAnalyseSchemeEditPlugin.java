/*
 * Edits an execution-analysis scheme. The user lays out a dataset's dimensions in page, row and
 * column panels, picks members for each dimension, chooses row-dimension properties and display
 * settings, and saves it all onto an eb_execschemeentity record. When the form is created, the
 * scheme comes from a passed id or a serialized scheme. Without either, a default layout is built
 * from the dataset's dimensions, and the panels and an empty preview grid are drawn from that
 * layout. The working layout (SchemeDimension) is kept in the page cache as Base64 and reloaded
 * into a field on demand, so every change must be re-cached to survive to the next event.
 * Page-cache flags carry state between events: isNew marks unsaved edits and guards closing,
 * isOtherSave marks a copy built from parameters, needAutoSave asks the next report view to
 * persist the layout, and changeModel asks the form to return the model on close.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.SchemeOrderDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Instance fields here are lazily filled copies of page-cache entries; each getter checks the
 * field first and falls back to the page cache, so the page cache is what carries the editing
 * state between the form's events.
 */
public class ExecuteAnalyseSchemeEditPlugin extends AbstractFormPlugin {

    /**
     * Control suffixes for the seven dimensions that exist only in the page panel; getDimKeys
     * creates page_ keys for them, and customEvent refuses to drag any of them into the row or
     * column panel.
     */
    private final List<String> pageDim = Arrays.asList( // 仅可放在页面维的维度
            "datatype", "version", "audittrail", "changetype", "currency", "metric","internalcompany");
    /**
     * Suffixes that have a control in all three panels. custom1 to custom9 are slots, not
     * dimension numbers: customKeyMap maps each slot to the real custom dimension number, so
     * "row_custom3" shows whichever custom dimension holds slot custom3.
     */
    private final List<String> commonDim = Arrays.asList(
            "entity", "account", "budgetperiod",
            "custom1", "custom2", "custom3", "custom4", "custom5",
            "custom6", "custom7", "custom8", "custom9");
    /**
     * Lazily resolved by getCurScheme; stays null for a brand-new scheme until the first save
     * creates the record.
     */
    private DynamicObject curScheme = null;
    /**
     * The working panel layout; getSchemeDimension restores it from the "schemeDimension" cache
     * entry when null, so after mutating it call cacheSchemeDimension or the change is lost to
     * later events.
     */
    private SchemeDimension schemeDimension = null;
    /**
     * Filled once by getSchemeColSettings; while it is empty the next call queries the settings
     * again.
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();
    /**
     * Lazily created by getModelCacheHelper; several methods call getIModelCacheHelper directly
     * instead and bypass this field.
     */
    private IModelCacheHelper modelCacheHelper = null;


    private IModelCacheHelper getModelCacheHelper(){
        if (modelCacheHelper == null) {
            modelCacheHelper = getIModelCacheHelper();
        }
        return modelCacheHelper;
    }

    /**
     * Mutates dimensionList in place, keeping only dimensions whose id is in the business model's
     * control-dimension list; an empty control list leaves the input untouched. Example: [Entity
     * id 1, Account id 2, a custom id 3] with control ids [1, 3] leaves [Entity, custom].
     */
    private void filterByControlDimension(List<Dimension> dimensionList, Long bizModelId){
        // 只保留管控维度；没有管控维度时不过滤
        List<Long> controlDimension = executeAnalyseUtil.getControlDimension(bizModelId);
        if (controlDimension.size() == 0) {
            return;
        }

        // The copy is needed because the caller's own list is cleared and refilled, which is how
        // the caller sees the filtered result.
        List<Dimension> tmp = new ArrayList<>(dimensionList);
        dimensionList.clear();
        for (Dimension dimension : tmp) {
            Long pkId = dimension.getId();
            if (controlDimension.contains(pkId)) {
                dimensionList.add(dimension);
            }
        }
    }

    /**
     * Default layout for a new dataset: Account goes to rows, BudgetPeriod to columns and every
     * other dimension to the page panel. A SchemeOrderDimension is created so column ordering can
     * be stored on it later.
     */
    private SchemeDimension getDefaultDimension(List<Dimension> dimensionList) {
        SchemeDimension schemeDimension = new SchemeOrderDimension();
        dimensionList.forEach(e -> {
            if (SysDimensionEnum.Account.getNumber().equals(e.getNumber())) {
                schemeDimension.getRowDimensions().add(e);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getNumber())) {
                schemeDimension.getColDimensions().add(e);
            } else {
                schemeDimension.getPageDimensions().add(e);
            }
        });
        return schemeDimension;
    }


    /**
     * Deserializes a stored layout and fails with a business exception when the Base64 yields
     * nothing. Every dimension in the three panels then gets the view id that the dataset's
     * business model currently binds to its number, so member lookups later use that view.
     */
    private SchemeDimension getSchemeDimension(String memberJson, Long dataSetId) {
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(memberJson);
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息获取失败。", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        schemeDimension.getRowDimensions().forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        schemeDimension.getColDimensions().forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        schemeDimension.getPageDimensions().forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        return schemeDimension;
    }

    /**
     * Builds grid metadata keyed "entryentity" with 10000 rows per page. Row-dimension columns
     * come first and are frozen. Without a column dimension only those columns exist. Otherwise
     * the column settings become data columns against the first column dimension, which fills
     * colKeyMap for the control tips.
     */
    private EntryAp createEntryAp(SchemeDimension schemeDimension, List<SchemeColSetting> schemeColSettings) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setPageRow(10000);
        addRowDimColFieldAps(schemeDimension, entryAp);

        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        if (colDimensions.size() == 0) {
            return entryAp;
        }
        // Filled by convertSettingToCols and then read by addCtrlTip, so the two calls must stay
        // in this order.
        Map<String, String> colKeyMap = new HashMap<>(16); // 保存列key和科目的对应关系
        List<BaseColumn> dataCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings,
                colDimensions.get(0), colKeyMap, new ArrayList<>(16), getView());

        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, true, null);
        executeAnalyseUtil.addCtrlTip(entryAp, colKeyMap);
        entryAp.setShowSeq(true);

        return entryAp;
    }

    /**
     * Adds one column group per row dimension (and its properties) as built by
     * createRowDimRelCols; each EntryFieldGroupAp is frozen so the row headers stay fixed while
     * data columns scroll.
     */
    private void addRowDimColFieldAps(SchemeDimension schemeDimension, EntryAp entryAp) {
        List<BaseColumn> rowDimCols = executeAnalyseUtil.createRowDimRelCols(this.getModelId(), schemeDimension);
        if (rowDimCols.size() > 0) {
            ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), rowDimCols, false, null);
            for (ControlAp<?> item : entryAp.getItems()) {
                if (item instanceof EntryFieldGroupAp) {
                    ((EntryFieldGroupAp) item).setFreeze(true); // 行维度列冻结
                }
            }
        }
    }

    /**
     * Click listeners go on every possible panel control key from getAllDims, visible or not,
     * because which controls are shown changes as dimensions are dragged between panels.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this, new String[]{"dataset", "model"});
        this.addClickListeners(getAllDims().toArray(new String[0]));
        this.addClickListeners(new String[]{"rowdimprop_setting"}); // 行维度属性设置
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * Hiding every dimension control first matters: initDimInfos only turns on the controls of
     * dimensions in the layout, so anything left visible would show a dimension the scheme does
     * not have. The grid is left without rows; only its columns are built.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 先将所有维度设为不可见
        setAllDimUnVisible();
        this.initData();
        setLabelVisible();
        setControlDraggable();
        getModel().deleteEntryData("entryentity");
    }

    /**
     * Exactly one of the two page-panel labels is shown, chosen by whether the view or the model
     * belongs to the new budgeting application.
     */
    private void setLabelVisible() {
        boolean newEbApp = NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(getModelId());
        getView().setVisible(newEbApp, new String[]{"newebpagedimlable"});
        getView().setVisible(!newEbApp, new String[]{"bgmdpagedimlable"});
    }

    private void setAllDimUnVisible() {
        getView().setVisible(false, getAllDims().toArray(new String[0]));
    }

    private void initData() {
        this.initBaseData();
        this.initBusModelData();
    }

    /**
     * Copies the model passed in the "model" parameter and the scheme header fields into the form.
     * A loaded scheme locks number, model and dataset unless isNew is already set. No scheme at
     * all sets isNew, so closing asks for confirmation. The type field is locked for users who are
     * neither model admins nor holders of the share permission.
     */
    private void initBaseData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("model");
        this.getModel().setValue("model", modelId);

        DynamicObject scheme = getCurScheme();
        if (scheme != null) {
            getModel().setValue("name", scheme.getString("name"));
            getModel().setValue("number", scheme.getString("number"));
            getModel().setValue("type", scheme.getString("type"));
            getModel().setValue("status", scheme.getString("status"));
            getModel().setValue("desc", scheme.getString("desc"));
            // isNew is already set here only when getCurScheme built the scheme from a passed
            // "curScheme" parameter, so a copy keeps number, model and dataset editable.
            if (getPageCache().get("isNew") == null) {
                this.getView().setEnable(false, new String[]{"number"});
                this.getView().setEnable(false, new String[]{"model"});
                this.getView().setEnable(false, new String[]{"dataset"});
            }
        } else {
            getPageCache().put("isNew", "true");
        }

        // 非体系管理员且无分享权限时，类型不可修改
        if (!CentralAppBillService.getInstance().isModelAdmin(this.getModelId()) && !checkSharePerm()) {
            this.getView().setEnable(false, new String[]{"type"});
        }
    }

    /**
     * Resolution order: the field, then the "curScheme" cache entry, then a record loaded by the
     * "id" parameter, then a Base64 "curScheme" parameter. The last path also sets isNew and
     * isOtherSave, marking an unsaved copy. When nothing is found it returns null and caches
     * nothing. A found scheme is cached so later events deserialize it instead of querying again.
     */
    private DynamicObject getCurScheme() {
        if (curScheme == null) {
            String curSchemeJson = getView().getPageCache().get("curScheme");
            if (StringUtils.isEmpty(curSchemeJson)) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object pkId = formShowParameter.getCustomParam("id");
                if (pkId == null) {
                    // 未传id时，直接使用传入的方案参数
                    String curSchemeDynamicJson = (String) formShowParameter.getCustomParam("curScheme");
                    if (curSchemeDynamicJson == null) {
                        return null;
                    }
                    getPageCache().put("isNew", "true");
                    getPageCache().put("isOtherSave", "true");
                    curScheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(curSchemeDynamicJson);
                } else {
                    curScheme = BusinessDataServiceHelper.loadSingle(ConvertUtils.toLong(pkId), "eb_execschemeentity");
                }
                cacheCurScheme(curScheme);
            } else {
                curScheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(curSchemeJson);
            }
        }

        return curScheme;
    }

    /**
     * A copy (isOtherSave) takes its settings from the "schemeSettings" parameter; if that is
     * empty it falls back to the settings stored under scheme id 0. Otherwise it uses the current
     * scheme's id, or 0 for a scheme that does not exist yet.
     */
    private List<SchemeColSetting> getSchemeColSettings() {
        if (this.schemeColSettings.size() == 0) {
            if (getPageCache().get("isOtherSave") != null) {
                List<SchemeColSetting> schemeColSettings = this.getSchemeSettingFromParam();
                if (schemeColSettings.size() == 0) {
                    this.schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(Long.valueOf(0)));
                } else {
                    this.schemeColSettings.addAll(schemeColSettings);
                }
            } else {
                DynamicObject curScheme = this.getCurScheme();
                long schemeId = 0;
                if (curScheme != null) {
                    schemeId = curScheme.getLong("id");
                }
                this.schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(schemeId));
            }
        }
        return this.schemeColSettings;
    }

    /**
     * Returns an empty list when the parameter is absent, so callers can test size instead of
     * null.
     */
    private List<SchemeColSetting> getSchemeSettingFromParam() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String schemeSettings = (String) formShowParameter.getCustomParam("schemeSettings");
        if (StringUtils.isEmpty(schemeSettings)) {
            return new ArrayList<>(16);
        }
        return (List<SchemeColSetting>) SerializationUtils.deSerializeFromBase64(schemeSettings);
    }

    /**
     * A new scheme needs a dataset. In the new budgeting application it is the model's first
     * dataset, and none at all is an error. Otherwise it comes from the "busModel" parameter, and
     * if that is missing the method returns with no layout, leaving every panel hidden. An
     * existing scheme loads its stored layout, gains any dimensions added to the dataset since,
     * resolves its row properties and has its members cached.
     */
    private void initBusModelData() {
        DynamicObject scheme = getCurScheme();
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        if (scheme == null) {
            Long busModelId = 0L;
            if (NewEbAppUtil.isNewEbApp(getView()) || newEbModel) {
                // 新编表体系
                List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
                if (allDatasets.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("未查询到数据集信息。", "ExecuteAnalyseSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // The first dataset's id is what gets stored in the dataset field and used to
                // build the default layout.
                busModelId = allDatasets.get(0).getId();
            } else {
                Object busModel = this.getView().getFormShowParameter().getCustomParam("busModel");
                if (busModel == null) {
                    return;
                }
                busModelId = ConvertUtils.toLong(busModel);
            }
            getModel().setValue("dataset", busModelId);
            // On failure dealBusModelChange has already shown a tip; returning here skips caching
            // and rendering, so the panels stay hidden.
            if (!dealBusModelChange(busModelId)) {
                return ;
            }
        } else {
            long busModelId = scheme.getLong("bizmodel.id");
            getModel().setValue("dataset", busModelId);
            schemeDimension = getSchemeDimension(scheme.getString("memberjson"), busModelId);
            addNewCustomDim(schemeDimension, busModelId);
            executeAnalyseUtil.dealNoExistPropertyObjs(schemeDimension, modelId); // 处理行维度上自定义属性
            cacheAllMemberInfos(schemeDimension, modelCacheHelper); // 缓存所有维度成员信息
        }
        // In the new budgeting application the dataset is chosen automatically, so its field is
        // hidden.
        if ( NewEbAppUtil.isNewEbApp(this.getView()) || newEbModel) {
            getView().setVisible(false, new String[]{"dataset"});
        }
        // Caching precedes rendering so the layout is available to every later event even though
        // initDimInfos receives it directly.
        cacheSchemeDimension(schemeDimension);
        initDimInfos(schemeDimension);
    }

    /**
     * Compares the dataset's current control-filtered dimensions with those in the stored layout
     * and appends the missing ones to the page panel with default members. Only the counts are
     * compared. Example: the dataset has Entity, Account, BudgetPeriod, Version and one custom
     * dimension, and the scheme has the first four; 5 differs from 4, so the custom dimension is
     * added. needAutoSave is then set so the next report view persists the layout.
     */
    private void addNewCustomDim(SchemeDimension schemeDimension, Long busModelId) {
        List<Dimension> dimensionList = this.getDimensionByDataSet(busModelId); // 数据维度包含科目
        Long bizModelId = getBizModelId(busModelId);
        filterByControlDimension(dimensionList, bizModelId);
        Map<String , Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(Dimension::getNumber, e -> e));
        Set<String> dimKeys = dimensionMap.keySet();

        Set<String> schemeDimKeys = new HashSet<>(16); // 分析方案中已有的维度
        schemeDimension.getPageDimensions().forEach(e ->  schemeDimKeys.add(e.getNumber()));
        schemeDimension.getRowDimensions().forEach(e ->  schemeDimKeys.add(e.getNumber()));
        schemeDimension.getColDimensions().forEach(e ->  schemeDimKeys.add(e.getNumber()));
        if (dimKeys.size() == schemeDimKeys.size()) {
            return;
        }
        // dimKeys is the live key view of dimensionMap, so removeAll also drops those entries from
        // the map; the keys left still map to their dimensions for the lookup below.
        dimKeys.removeAll(schemeDimKeys); // 找出新增的维度，批量添加到页面维度中

        List<Dimension> toAddDimensions = new ArrayList<>(16);
        dimKeys.forEach(e -> toAddDimensions.add(dimensionMap.get(e)));
        setDefaultMembers(toAddDimensions, bizModelId);
        // The dimensions queued for adding are the same objects as in dimensionList, so renaming
        // the list renames them too.
        replaceDimensionName(dimensionList);
        schemeDimension.getPageDimensions().addAll(toAddDimensions);
        getPageCache().put("needAutoSave", "true");
    }

    /**
     * Rebuilds the default layout for a dataset into the schemeDimension field without caching it;
     * the caller caches. An empty dimension list shows a tip and returns false, leaving the
     * previous layout in place.
     */
    private Boolean dealBusModelChange(Long busModelId) {
        List<Dimension> dimensionList = this.getDimensionByDataSet(busModelId);
        if (dimensionList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("数据集维度获取失败，请检查数据集。", "ExecuteAnalyseSchemeEditPlugin_2", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        Long bizModelId = getBizModelId(busModelId);
        this.filterByControlDimension(dimensionList, bizModelId);
        this.setDefaultMembers(dimensionList, bizModelId);
        this.replaceDimensionName(dimensionList);
        schemeDimension = getDefaultDimension(dimensionList); // 默认分析维度
        return true;
    }


    /**
     * Renames dimensions from a number-to-name map kept as JSON under "replaceNameMap" in the page
     * cache; with no entry nothing changes, and numbers absent from the map keep their names.
     */
    private void replaceDimensionName(List<Dimension> dimensionList) {
        String replaceNameMapJson = getPageCache().get("replaceNameMap");
        if (StringUtils.isEmpty(replaceNameMapJson)) {
            return;
        }
        Map<String, String> replaceNameMap = SerializationUtils.fromJsonString(replaceNameMapJson, HashMap.class);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            if (replaceNameMap.containsKey(number)) {
                dimension.setName(replaceNameMap.get(number) );
            }
        }
    }

    private Long getBizModelId(Long busModelId) {
        return DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(busModelId);
    }

    /**
     * Returns 0 when no dataset is selected, which callers pass on to view lookups unchanged.
     */
    private Long getDataSetId() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("dataset");
        if (value != null) {
            return value.getLong("id");
        }
        return 0L;
    }

    /**
     * Picks starting members per dimension. A custom dimension gets its root with range ALL, which
     * includes the root itself. Entity, Account and BudgetPeriod get their root with ALL_EXCLUDE.
     * DataType, Version and AuditTrail take members from active control versions. ChangeType,
     * Currency, Metric and InternalCompany get one fixed member each. Any other system dimension
     * keeps whatever members it had.
     */
    private void setDefaultMembers(List<Dimension> dimensionList, Long bizModelId) {
        Long modelId = getModelId();
        Map<String, List<String>> controlVersions = this.getControlVersions(bizModelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            if (dimensionEnum == null) { // 自定义维度
                this.setAllMember(modelCacheHelper, dimension, true);
                continue;
            }
            switch (dimensionEnum) {
                case Entity:
                case Account:
                case BudgetPeriod:
                    this.setAllMember(modelCacheHelper, dimension, false);
                    break;
                case DataType:
                case Version:
                case AuditTrail:
                    this.setControlVersionMember(modelCacheHelper, dimension, controlVersions, number);
                    break;
                case ChangeType:
                    this.setSpecialMember(modelCacheHelper, dimension, number, "CurrentPeriod");
                    break;
                case Currency:
                    this.setSpecialMember(modelCacheHelper, dimension, number, "CNY");
                    break;
                case Metric:
                    this.setSpecialMember(modelCacheHelper, dimension, number, "Money");
                    break;
                case InternalCompany:
                    this.setSpecialMember(modelCacheHelper, dimension, number, "ICNone");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Collects member numbers referenced by the business model's control-version rows, skipping
     * rows whose invalid time is already past. Rows with no invalid time count as never expiring.
     * With no rows at all the map is empty; otherwise it has all three keys, possibly with empty
     * lists. Example: rows (V1, expired) and (V2, no invalid time) give Version → [V2].
     */
    private Map<String, List<String>> getControlVersions(Long bizModelId) {
        Map<String, List<String>> controlVersionMap = new HashMap<>(16);

        QFilter qFilter = new QFilter("bussmodel", "=", bizModelId);
        DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion",
                "version.number, invalidtime, datatype.number, audittrail.number", new QFilter[]{qFilter});
        if (controlVersions == null || controlVersions.size() == 0) {
            return controlVersionMap;
        }
        Date now = TimeServiceHelper.now();
        List<String> versions = new ArrayList<>(16), dataTypes = new ArrayList<>(16), auditTrails = new ArrayList<>(16);
        for (DynamicObject controlVersion : controlVersions) {
            Date invalidTime = controlVersion.getDate("invalidtime");
            if (invalidTime != null && invalidTime.before(now)) { continue;}
            String versionNumber = controlVersion.getString("version.number");
            if (StringUtils.isNotEmpty(versionNumber)) { versions.add(versionNumber);}
            String dataTypeNumber = controlVersion.getString("datatype.number");
            if (StringUtils.isNotEmpty(dataTypeNumber)) { dataTypes.add(dataTypeNumber);}
            String auditNumber = controlVersion.getString("audittrail.number");
            if (StringUtils.isNotEmpty(auditNumber)) { auditTrails.add(auditNumber);}
        }
        controlVersionMap.put(SysDimensionEnum.Version.getNumber(), versions);
        controlVersionMap.put(SysDimensionEnum.DataType.getNumber(), dataTypes);
        controlVersionMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrails);
        return controlVersionMap;
    }

    /**
     * Replaces the dimension's members with the single member of the given number in its view;
     * when that member is not found the dimension keeps its previous members and nothing is
     * cached.
     */
    private void setSpecialMember(IModelCacheHelper modelCacheHelper, Dimension dimension, String number, String memberNumber) {
        // 只设置指定的成员
        Member cacheHelperMember = modelCacheHelper.getMember(number, dimension.getViewId(), memberNumber);
        kd.epm.eb.common.model.Member member = kd.epm.eb.common.model.Member.loadFormCache(cacheHelperMember);
        if (member == null) {
            return;
        }
        List<kd.epm.eb.common.model.Member> members = Collections.singletonList(member);
        dimension.setMembers(members);
        executeAnalyseUtil.cacheMemberInfo(modelCacheHelper, dimension.getViewId(), getPageCache(), number, members);
    }

    /**
     * Without a non-empty control-version list for this dimension it falls back to the root with
     * ALL_EXCLUDE. A null result from the member lookup leaves the dimension's members untouched.
     */
    private void setControlVersionMember(IModelCacheHelper modelCacheHelper, Dimension dimension,
                                         Map<String, List<String> > controlVersions, String number) {
        List<String> members = controlVersions.get(number);
        if (members == null || members.size() == 0) {
            this.setAllMember(modelCacheHelper, dimension, false);
            return;
        }

        List<Member> memberList = modelCacheHelper.getMembers(number, dimension.getViewId(), members);
        if (memberList == null) {
            return;
        }
        List<kd.epm.eb.common.model.Member> newMemberList = new ArrayList<>(16);
        memberList.forEach(e -> newMemberList.add(kd.epm.eb.common.model.Member.loadFormCache(e)));
        dimension.setMembers(newMemberList);
        executeAnalyseUtil.cacheMemberInfo(modelCacheHelper, dimension.getViewId(), getPageCache(), number, newMemberList);
    }

    /**
     * The root member must exist in the dimension's view, or a business exception stops the
     * caller. containSelf chooses ALL, which includes the root, over ALL_EXCLUDE, which leaves it
     * out. The single-member list is also written to the page cache via cacheMemberInfo.
     */
    private void setAllMember(IModelCacheHelper modelCacheHelper, Dimension dimension, boolean containSelf) {
        String number = dimension.getNumber();
        kd.epm.eb.common.model.Member member = kd.epm.eb.common.model.Member.loadFormCache(modelCacheHelper.getRootMember(number, dimension.getViewId()));
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseSchemeEditPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        RangeEnum rangeEnum = RangeEnum.ALL_EXCLUDE;
        if (containSelf) {
            rangeEnum = RangeEnum.ALL;
        }
        member.setRange(rangeEnum.getIndex());
        List<kd.epm.eb.common.model.Member> members = Collections.singletonList(member);
        dimension.setMembers(members);
        executeAnalyseUtil.cacheMemberInfo(modelCacheHelper, dimension.getViewId(), getPageCache(), number, members);
    }

    /**
     * The model's Account dimension is appended to the dataset's dimension list; an empty list is
     * returned as is so callers can detect a dataset without dimensions.
     */
    private List<Dimension> getDimensionByDataSet(Long busModelId) {
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(busModelId);
        if (dimensions.isEmpty()) return dimensions;

        Dimension dimension = DimensionServiceHelper.getDimension(this.getModelId(), SysDimensionEnum.Account.getNumber());
        dimensions.add(dimension);
        return dimensions;
    }

    private void cacheSchemeDimension(SchemeDimension schemeDimension) {
        getPageCache().put("schemeDimension", SerializationUtils.serializeToBase64(schemeDimension));
    }

    /**
     * Returns the field, else the cached layout, else null, which happens for example after the
     * dataset field is cleared.
     */
    public SchemeDimension getSchemeDimension() {
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            }
        }
        return schemeDimension;
    }

    /***
     * 所有维度展示
     */
    private void initDimInfos(SchemeDimension schemeDimension) {
        // Each panel call adds the control keys it fills to visibleDims, and the controls are
        // shown together only after all three panels and the property controls are set.
        List<String> visibleDims = new ArrayList<>(16);
        // Panels are processed page, row, col. Each call rereads customKeyMap from the page cache
        // and numbers custom dimensions after its largest slot. Example: two custom dimensions on
        // the page get custom1 and custom2, and one custom dimension on the rows then gets
        // custom3.
        this.initDimPanelData(schemeDimension.getPageDimensions(), visibleDims, "page");
        this.initDimPanelData(schemeDimension.getRowDimensions(), visibleDims, "row");
        this.initDimPanelData(schemeDimension.getColDimensions(), visibleDims, "col");
        this.reloadRowDimPanelProp(schemeDimension.getDimProperties());

        this.getView().setVisible(true, visibleDims.toArray(new String[0]));
        // The grid is rebuilt last because its columns depend on the final row and column lists.
        this.updateGridColumns(schemeDimension);
    }

    /**
     * Maps each dimension to a control key: a system dimension uses its lower-cased number, for
     * example "row_budgetperiod". A custom dimension takes the next free slot, for example
     * "page_custom4". The control then receives its member text and drag properties. In the new
     * budgeting application InternalCompany is skipped, so it gets no control.
     */
    private void initDimPanelData(List<Dimension> dimensions, List<String> visibleDims, String panelKey) {
        Map<String, String> customKeyMap = this.getCustomKeyMap();
        int customIndex = getMaxIndex(customKeyMap);
        boolean needUpdateKeyMap = false;
        boolean newEbForm = isNewEbForm();

        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();

            if (newEbForm && SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
                continue;   // 新编表体系下，内部公司不显示
            }

            String controlKey = null;
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            if (dimensionEnum != null) {
                controlKey = panelKey + "_" + number.toLowerCase();
            } else {
                // Pre-increment, so slots continue from the largest one already used; the map and
                // the cache are only written when a slot now holds a different dimension number.
                String customKey = "custom" + (++customIndex);
                controlKey = panelKey + "_" + customKey;
                String dimNum = customKeyMap.get(customKey);
                if (!number.equals(dimNum)) {
                    customKeyMap.put(customKey, number);
                    needUpdateKeyMap = true;
                }
            }
            visibleDims.add(controlKey);
            this.setDimMemberValue(dimension, controlKey);
        }
        if (needUpdateKeyMap) {
            getPageCache().put("customKeyMap", SerializationUtils.toJsonString(customKeyMap));
        }
    }

    /**
     * Slot keys must be "custom" followed by an integer. The map's iteration order is undefined,
     * so every key is scanned for the largest. Example: keys custom3 and custom1 give 3.
     */
    private int getMaxIndex(Map<String, String> customKeyMap) {
        if (customKeyMap.size() == 0) {
            return 0;
        }
        int index = 0;
        for (String customKey : customKeyMap.keySet()) {
            // 可能经过多次设置，导致无序。
            String indexStr = customKey.replace("custom", "");
            index = Math.max(index, Integer.parseInt(indexStr));
        }
        return index;
    }

    /**
     * Builds the control text from members that still exist in the dimension's view. Each member
     * shows as its name, "_" and its range's display name, and members are joined with ";", for
     * example "A_<range name>;B_<range name>". If the dimension is missing from the model cache,
     * no member matches and the text is empty.
     */
    private void setDimMemberValue(Dimension dimension, String controlKey) {
        // 过滤维度中已不存在的成员
        Set<String> allMemNums = new HashSet<>(16);
        kd.epm.eb.common.cache.impl.Dimension cacheDimension = this.getModelCacheHelper().getDimension(dimension.getNumber());
        if (cacheDimension != null) {
            allMemNums = cacheDimension.getAllMembers(dimension.getViewId())
                    .stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        }
        List<String> showMembers = new ArrayList<>(16);
        for (kd.epm.eb.common.model.Member member : dimension.getMembers()) {
            if (allMemNums.contains(member.getNumber())) {
                showMembers.add(member.getName() + "_" + RangeEnum.getRangeByVal(member.getRange()).getName());
            }
        }
        getModel().setValue(controlKey, String.join(";", showMembers));
        this.setControlProps(controlKey, dimension.getName());
    }

    /**
     * Sends the client a metadata update so the control can be dragged and dropped onto, and shows
     * the dimension name as its empty tip while no members are chosen.
     */
    private void setControlProps(String controlKey, String emptyText) {

        Map<String, Object> prop = new HashMap<>(1);
        Map<String, Object> itemprop = new HashMap<>(1);

        itemprop.put("emptytip", new LocaleString(emptyText));
        prop.put("draggable", true); prop.put("droppable", true);
        prop.put("item", itemprop);
        getView().updateControlMetadata(controlKey, prop);
    }

    /**
     * Slot-to-dimension-number map, for example custom2 → a custom dimension's number; a fresh map
     * is returned on each call, so changes must be written back to the cache to persist.
     */
    private Map<String, String> getCustomKeyMap() {
        String customKeyMap = getPageCache().get("customKeyMap");
        if (StringUtils.isEmpty(customKeyMap)) {
            return new HashMap<>(16);
        }
        return SerializationUtils.fromJsonString(customKeyMap, Map.class);
    }


    /**
     * 43 keys in all: 19 page keys (7 page-only plus 12 common) and 12 each for row and col.
     */
    private List<String> getAllDims() {
        List<String> allDims = new ArrayList<>(16);
        allDims.addAll(getDimKeys("page", true));
        allDims.addAll(getDimKeys("row", false));
        allDims.addAll(getDimKeys("col", false));
        return allDims;
    }

    private List<String> getDimKeys(String panelKey, boolean isPage) {
        List<String> dimKeys = new ArrayList<>(16);
        if (isPage) {
            pageDim.forEach(e -> dimKeys.add(panelKey + "_" + e));
        }
        commonDim.forEach(e -> dimKeys.add(panelKey + "_" + e));
        return dimKeys;
    }

    /**
     * A null layout means "use the cached one"; column settings are fetched again only when the
     * settings field is empty.
     */
    private void updateGridColumns(SchemeDimension schemeDimension) {
        if (schemeDimension == null) {
            schemeDimension = getSchemeDimension();
        }
        List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings();
        EntryAp entryAp = createEntryAp(schemeDimension, schemeColSettings);
        executeAnalyseUtil.updateGridColumns(entryAp, this.getView(), "entryentity");
    }

    /**
     * Every panel accepts drops, but a child control is draggable only when its key carries that
     * panel's prefix, so labels and other children stay fixed.
     */
    private void setControlDraggable() {
        this.getControl("pagepanel").setDroppable(true);
        this.getControl("rowpanel").setDroppable(true);
        this.getControl("colpanel").setDroppable(true);

        ((Container) this.getControl("pagepanel")).getItems().forEach(item -> item.setDraggable(item.getKey().startsWith("page_")));
        ((Container) this.getControl("rowpanel")).getItems().forEach(item -> item.setDraggable(item.getKey().startsWith("row_")));
        ((Container) this.getControl("colpanel")).getItems().forEach(item -> item.setDraggable(item.getKey().startsWith("col_")));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Every toolbar action except btn_close first checks that a saved scheme still exists and
        // opens the deleted-scheme tip instead.
        if (this.checkSchemeNotExist(itemKey)) { this.openTipPage(); return; }
        if ("btn_save".equals(itemKey)) { // 保存
            saveScheme();
        } else if ("btn_view".equals(itemKey)) { // 查看报表
            viewReportPage();
        } else if ("metricdisplay".equals(itemKey)) { // 度量小数位设置
            showFormMetricDisplay();
        } else if ("displaysetting".equals(itemKey)) { // 显示设置
            // Opens the display-setting dialog with the current settings and the page dimensions
            // in panel order; the dialog's result arrives in closedCallBack under "displaysetting"
            // and is spread into page-cache entries.
            if (this.getModel().getValue("dataset") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "ExecuteAnalyseSchemeEditPlugin_28", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Long dataset = ((DynamicObject) this.getModel().getValue("dataset")).getLong("id");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelid", this.getModelId());
            formShowParameter.setCustomParam("datasetid", dataset);
            formShowParameter.setCustomParam("diffdisplaysettings", SerializationUtils.toJsonString(this.getDiffDisplaySettings()));
            SchemeDimension schemeDimension = this.getSchemeDimension();
            List<Dimension> pageDimensions = this.getDimensionList(schemeDimension, "pagepanel");
            List<Dimension> sortPageDimensionList = this.sortPageDimension(pageDimensions);
            formShowParameter.setCustomParam("dimensionList", SerializationUtils.serializeToBase64(sortPageDimensionList));
            formShowParameter.setFormId("eb_diffdisplaysetting");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "displaysetting"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 方案中维度根据控件顺序返回
     */
    private List<Dimension> sortPageDimension(List<Dimension> pageDimensions) {
        if (pageDimensions == null || pageDimensions.size() == 0) {
            return new ArrayList<>(0);
        }
        // 先按照方案中的存取得到dimNumber和dimension的映射
        Map<String, Dimension> pageDimensionMap = pageDimensions.stream().collect(Collectors.toMap(Dimension::getNumber, e -> e));
        List<String> pagePanelControlKeys = new ArrayList<>(Arrays.asList("page_datatype", "page_version", "page_audittrail",
                "page_changetype", "page_currency", "page_metric","page_internalcompany", "page_entity",
                "page_account", "page_budgetperiod"));
        for (int i = 1; i < 10; i++) {
            pagePanelControlKeys.add("page_custom" + i);
        }
        List<Dimension> sortList = new ArrayList<>(pageDimensions.size());
        for (String key : pagePanelControlKeys) {
            // 先按照控件顺序得到dimNumber
            Dimension dimension = getDimension(key);
            if (dimension != null && pageDimensionMap.containsKey(dimension.getNumber())) {
                // 按照控件顺序获取同时存在于方案中的维度
                sortList.add(pageDimensionMap.get(dimension.getNumber()));
            }
        }
        return sortList;
    }

    /**
     * Builds the seven display settings, each taken from the page cache when present and otherwise
     * from the scheme's stored configjson. Metric decimals start from either source. Then every
     * currency or non-monetary metric that is still missing gets its own decimal count. Values may
     * be null when neither source has them.
     */
    public Map<String, Object> getDiffDisplaySettings() {
        Map<String, Object> displaySettings = Maps.newHashMapWithExpectedSize(4);
        Map<String, Object> metricDisplays = new HashMap<>(16);
        Set<String> metricDisplays_no_sep = new HashSet<>(16);
        Set<String> hideDimensions = new HashSet<>(16);
        Map configMap = new HashMap<>(16);
        DynamicObject schemeObject = this.getCurScheme();
        if (schemeObject != null && kd.bos.util.StringUtils.isNotEmpty(schemeObject.getString("configjson"))) {
            configMap = SerializationUtils.fromJsonString(schemeObject.getString("configjson"),Map.class);
        }

        DynamicObjectCollection metrics = MetricUtils.getMetricsByDataType(this.getModelId(), Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex()));
//		小数点配置
        String cachedValue = this.getPageCache().get("metricdisplay");
        if (kd.bos.util.StringUtils.isNotEmpty(cachedValue)) {
            Map<String, Object> map = SerializationUtils.fromJsonString(cachedValue, Map.class);
            metricDisplays.putAll(map);
        } else {
            Map<String, Object> map = DiffAnalyzeHelper.getConfigMapByKey(configMap, "metricdisplay");
            if (map != null) {
                metricDisplays.putAll(map);
            }
        }
        // putIfAbsent lets saved values win over metric defaults. Example: config {M1: 4} with
        // metrics M1 and M2 both defaulting to 2 gives {M1: 4, M2: 2}.
        for (DynamicObject dynamicObject : metrics) {
            metricDisplays.putIfAbsent(dynamicObject.getString("number"), dynamicObject.getInt("decimalnum"));
        }

//		不显示千分位的度量
        cachedValue = this.getPageCache().get("metricdisplay_no_sep");
        if (kd.bos.util.StringUtils.isNotEmpty(cachedValue)) {
            Set<String> set = SerializationUtils.fromJsonString(cachedValue, Set.class);
            metricDisplays_no_sep.addAll(set);
        } else {
            Set<String> set = DiffAnalyzeHelper.getSetValueByConfigKey(configMap, "metricdisplay_no_sep");
            if (set != null) {
                metricDisplays_no_sep.addAll(set);
            }
        }
//		隐藏的维度
        cachedValue = this.getPageCache().get("hide_dimensions");
        if (kd.bos.util.StringUtils.isNotEmpty(cachedValue)) {
            Set<String> set = SerializationUtils.fromJsonString(cachedValue, Set.class);
            hideDimensions.addAll(set);
        } else {
            Set<String> set = DiffAnalyzeHelper.getSetValueByConfigKey(configMap, "hide_dimensions");
            if (set != null) {
                hideDimensions.addAll(set);
            }
        }
        // 默认显示的成员
        Map<String, String> defMemberMap = null;
        // The cached default-member JSON wins; the stored config is only read when the cache has
        // none.
        if(getPageCache().get("defmember") != null) {
            defMemberMap = SerializationUtils.fromJsonString(getPageCache().get("defmember"), Map.class);
        }
        if(defMemberMap == null && configMap.get("defmember") != null) {
            defMemberMap = SerializationUtils.fromJsonString((String)configMap.get("defmember"), Map.class);
        }

        //		默认维度显示方式
        String defMemberDisplay = this.getPageCache().get("defmemberdisplay");
        // These three modes fall back to the config only when the cache has no entry at all; an
        // empty cached string is kept as is.
        if (defMemberDisplay == null) {
            defMemberDisplay =(String) configMap.get("defmemberdisplay");
        }
//		默认空行显示方式
        String defEmptyrowDisplay = this.getPageCache().get("defemptyrowdisplay");
        if (defEmptyrowDisplay == null) {
            defEmptyrowDisplay =(String) configMap.get("defemptyrowdisplay");
        }

        //		默认单位显示方式
        String defUnitDisplay = this.getPageCache().get("defunitdisplay");
        if (defUnitDisplay == null) {
            defUnitDisplay =(String) configMap.get("defunitdisplay");
        }
        displaySettings.put("defmemberdisplay", defMemberDisplay);
        displaySettings.put("defemptyrowdisplay", defEmptyrowDisplay);
        displaySettings.put("defunitdisplay", defUnitDisplay);
        displaySettings.put("metricdisplay", metricDisplays);
        displaySettings.put("metricdisplay_no_sep", metricDisplays_no_sep);
        displaySettings.put("hide_dimensions", hideDimensions);
        displaySettings.put("defmember", defMemberMap);
        return displaySettings;
    }
    
    /**
     * 获取所有配置
     * */
    private String getSchemeConfigJson(DynamicObject dynamicObject) {
    	Map<String, Object> configMap = new HashMap<>(8);
    	if(dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("configJson"))) {
    		String configJson = dynamicObject.getString("configJson");
    		configMap = SerializationUtils.fromJsonString(configJson, Map.class);
    	}
    	SchemeDimension schemeDimension  = this.getSchemeDimension();
    	schemeDimension.getRowDimensions();
    	schemeDimension.getColDimensions();
    	
    	// getAll copies the whole page cache once so each key below is read from the same
    	// snapshot.
    	Map<String,String> cacheMap = this.getView().getPageCache().getAll();
    	String value = null;
    	if (kd.bos.util.StringUtils.isNotEmpty(value = cacheMap.get("def_col_dimension"))) {
			configMap.put("def_col_dimension", value);
		}

    	if (kd.bos.util.StringUtils.isNotEmpty(value = cacheMap.get("defmemberdisplay"))) {
    		configMap.put("defmemberdisplay", value);
    	}
    	if (kd.bos.util.StringUtils.isNotEmpty(value = cacheMap.get("defemptyrowdisplay"))) {
    		configMap.put("defemptyrowdisplay", value);
    	}
    	
    	if (kd.bos.util.StringUtils.isNotEmpty(value = cacheMap.get("defunitdisplay"))) {
    		configMap.put("defunitdisplay", value);
    	}
    	if (kd.bos.util.StringUtils.isNotEmpty(value = cacheMap.get("metricdisplay"))) {
    		configMap.put("metricdisplay", value);
    	}
    	if (kd.bos.util.StringUtils.isNotEmpty(value = cacheMap.get("metricdisplay_no_sep"))) {
    		configMap.put("metricdisplay_no_sep", value);
    	}
    	if (kd.bos.util.StringUtils.isNotEmpty(value = cacheMap.get("hide_dimensions"))) {
    		configMap.put("hide_dimensions", value);
    	}
    	if (kd.bos.util.StringUtils.isNotEmpty(value = cacheMap.get("defmember"))) {
    		configMap.put("defmember", value);
    	}
    	getConfigParam(configMap, cacheMap, "account_range", "TOP_ITEMS");
    	return SerializationUtils.toJsonString(configMap);
    	
    }
    
    /**
     * Parses the cached JSON list under ctrlKey and keeps only non-empty "number" and "scope"
     * entries, storing the result as a JSON string under configKey. Example:
     * [{"number":"A1","scope":"10","name":"x"}] becomes [{"number":"A1","scope":"10"}]. No cached
     * value removes configKey; a value that parses to an empty list leaves the map unchanged. The
     * same map is returned.
     */
    public static Map<String, Object> getConfigParam(Map<String, Object> configMap, Map<String, String> cacheMap, String ctrlKey, String configKey) {
    	String value = cacheMap == null ? null : cacheMap.get(ctrlKey);
		if (kd.bos.util.StringUtils.isNotEmpty(value)) {
			List<Map<String, String>> list = SerializationUtils.fromJsonString(value, List.class);
			List<Map<String, String>> valList = new ArrayList<>(8);
			if (list != null && list.size()> 0) {
				for (Map<String, String> map : list) {
					Map<String, String> valMap = new HashMap<>(1);
					if (kd.bos.util.StringUtils.isNotEmpty(map.get("number"))) {
						valMap.put("number", map.get("number"));
					}
					if (kd.bos.util.StringUtils.isNotEmpty(map.get("scope"))) {
						valMap.put("scope", map.get("scope"));
					}
					valList.add(valMap);
				}
				configMap.put(configKey, SerializationUtils.toJsonString(valList));
			}
		}else {
			configMap.remove(configKey);
		}
		
		return configMap;
    }

    /**
     * Opens the metric decimal dialog seeded with current decimals; its String result is stored
     * under "metricdisplay" in closedCallBack and later merged into the config on save or
     * auto-save.
     */
    private void showFormMetricDisplay() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelid", this.getModelId());
        formShowParameter.setCustomParam("metricdisplay", SerializationUtils.toJsonString(this.getMetricDisplays()));
        formShowParameter.setFormId("eb_metricdisplay");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "metricdisplay"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Same precedence as the metric part of getDiffDisplaySettings: cached decimals, else the
     * scheme config, then model metric defaults for metrics still missing.
     */
    private Map<String, Object> getMetricDisplays() {
        Map<String, Object> metricDisplays = new HashMap<>(16);
        DynamicObjectCollection metrics = MetricUtils.getMetricsByDataType(this.getModelId(), Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex()));
        String cachedMetricDisplay = this.getPageCache().get("metricdisplay");
        if (kd.bos.util.StringUtils.isNotEmpty(cachedMetricDisplay)) {
            Map<String, Integer> map = SerializationUtils.fromJsonString(cachedMetricDisplay, Map.class);
            metricDisplays.putAll(map);
        } else {
            DynamicObject dynamicObject = this.getCurScheme();
            if (dynamicObject != null) {
                Map<String, Object> map = DiffAnalyzeHelper.getMetricDisplay(dynamicObject.getString("configjson"));
                if (map != null) {
                    metricDisplays.putAll(map);
                }
            }
        }
        for (DynamicObject dynamicObject : metrics) {
            metricDisplays.putIfAbsent(dynamicObject.getString("number"), dynamicObject.getInt("decimalnum"));
        }
        return metricDisplays;
    }

    /**
     * The report opens only for a saved, enabled scheme with no pending edits (isNew unset). A
     * pending layout change from addNewCustomDim is persisted first, then the report opens in a
     * new main tab with the scheme id, model, dataset and, for the new budgeting application, a
     * newEbForm flag.
     */
    private void viewReportPage() {
        DynamicObject curScheme = this.getCurScheme();
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isNew") != null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存方案", "ExecuteAnalyseSchemeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        boolean enable = curScheme.getBoolean("status");
        if (!enable) {
            this.getView().showTipNotification(ResManager.loadKDString("只能查看启用方案下的报表。", "ExecuteAnalyseSchemeEditPlugin_33", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long modelId = this.getModelId();
        long schemeId = curScheme.getLong("id");
        this.autoSaveScheme(schemeId);
        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_execanalysereport";
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("model", modelId);
        // The bizmodel reference may read an id of 0, in which case the plain bizmodel value is
        // tried.
        long bizModel = curScheme.getLong("bizmodel.id");
        if (bizModel == 0L) {
            bizModel = curScheme.getLong("bizmodel");
        }
        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        this.addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("dataset", bizModel);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openReport"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Runs only when needAutoSave is set. It reloads the stored record and replaces just its
     * layout and metric-display config, leaving header fields as stored, then clears the flag so
     * the next report view does not save again.
     */
    private void autoSaveScheme(long schemeId) {
        if (getPageCache().get("needAutoSave") == null) {
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");

        SchemeDimension schemeDimension = this.getSchemeDimension();
        updateSchemeDimension(schemeDimension);
        this.cacheSchemeDimension(schemeDimension);  // 重新覆盖
        scheme.set("memberjson", SerializationUtils.serializeToBase64(schemeDimension));

        // When metric display settings are cached, that key is updated in the existing config
        // JSON.
        updateConfigJson(scheme);
        SaveServiceHelper.save(new DynamicObject[]{ scheme });
        getPageCache().remove("needAutoSave");
    }


    /**
     * Validation failures return before any change. A missing scheme gets a new record with a
     * generated id, marked as not preset. The layout is refreshed, so dimensions whose control
     * text is empty lose their members, and then it is re-cached and serialized. Each save writes
     * the current user as both creator and modifier, merges the display config, persists, and runs
     * afterSave.
     */
    private void saveScheme() {
        String name = this.getModel().getValue("name").toString();
        String number = this.getModel().getValue("number").toString();
        if (checkBeforeSave(number, name)) { return; }

        DynamicObject curScheme = this.getCurScheme();
        if (curScheme == null) {
            curScheme = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
            curScheme.set("id", DB.genGlobalLongId());
            curScheme.set("ispreset", false);
        }
        curScheme.set("name", name);
        curScheme.set("number", number);
        Long modelId = getModelId();
        curScheme.set("model", modelId);
        curScheme.set("bizmodel", ((DynamicObject) this.getModel().getValue("dataset")).getLong("id"));
        curScheme.set("type", this.getModel().getValue("type"));
        curScheme.set("status", this.getModel().getValue("status"));
        curScheme.set("desc", this.getModel().getValue("desc"));
        SchemeDimension schemeDimension = this.getSchemeDimension();
        updateSchemeDimension(schemeDimension);
        this.cacheSchemeDimension(schemeDimension);  // 重新覆盖
        curScheme.set("memberjson", SerializationUtils.serializeToBase64(schemeDimension));
        Long userId = this.getUserId();
        curScheme.set("creater", userId);
        curScheme.set("creater_id", userId);
        curScheme.set("modifier", userId);
        curScheme.set("modifier_id", userId);
        curScheme.set("configjson", getSchemeConfigJson(curScheme));
        
        SaveServiceHelper.save(new DynamicObject[]{ curScheme });

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExecuteAnalyseSchemeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        this.afterSave(curScheme, schemeDimension, modelId);
    }

    /**
     * Only the "metricdisplay" key is touched, and only when decimals were changed in this
     * session; other config keys are kept. Example: config {"a":"1"} with cached decimals D
     * becomes {"a":"1","metricdisplay":D}.
     */
    private void updateConfigJson(DynamicObject curScheme) {
        String metricDisplayStr = this.getPageCache().get("metricdisplay");
        if (StringUtils.isNotEmpty(metricDisplayStr)) {
            String configJson = curScheme.getString("configjson");
            Map<String, Object> configMap = StringUtils.isEmpty(configJson) ? new HashMap<>(1) : SerializationUtils.fromJsonString(configJson, Map.class);
            configMap.put("metricdisplay", metricDisplayStr);
            curScheme.set("configjson", SerializationUtils.toJsonString(configMap));
        }
    }

    /**
     * Refreshes caches and flags first, then locks the identifying fields and writes an operation
     * log entry with the scheme number.
     */
    private void afterSave(DynamicObject curScheme, SchemeDimension schemeDimension, Long modelId) {
        updateCache(curScheme, modelId);
        setControlEnable();
        writeLog(curScheme.getString("number"), "save"
                , new MultiLangEnumBridge("保存", "ExecuteAnalyseSchemeEditPlugin_38", "epm-eb-formplugin")
                , new MultiLangEnumBridge("方案：%1$s保存成功。", "ExecuteAnalyseSchemeEditPlugin_39", "epm-eb-formplugin")
                , new  String[]{curScheme.getString("number")});

    }

    /**
     * changeModel is set when the saved model differs from the one the form was opened with, so
     * beforeClosed returns the new model id to the parent. A copy's column settings are saved
     * under the new scheme id before isOtherSave is cleared. isNew and needAutoSave are cleared
     * because everything is now persisted.
     */
    private void updateCache(DynamicObject curScheme, Long modelId) {
        this.cacheCurScheme(curScheme);
        if (!modelId.equals(getModelByFormShow())) {
            getPageCache().put("changeModel", "true");
        } else {
            getPageCache().remove("changeModel");
        }
        getPageCache().remove("isNew");
        if(getPageCache().get("isOtherSave") != null) {
            saveSchemeSettings(curScheme.getLong("id"));
            getPageCache().remove("isOtherSave");
        }
        getPageCache().remove("needAutoSave");
    }

    private void setControlEnable() {
        this.getView().setEnable(false, new String[]{"number"});
        this.getView().setEnable(false, new String[]{"model"});
        this.getView().setEnable(false, new String[]{"dataset"});
    }

    /**
     * Copies the column settings passed with a copy onto the newly saved scheme. Settings with
     * scheme id 0 are left unchanged. Every other setting gets a fresh id and the new scheme id,
     * and formula columns have old ids rewritten to new ones.
     */
    private void saveSchemeSettings(Long schemeId) {
        List<SchemeColSetting> schemeSettings = getSchemeSettingFromParam();
        if (schemeSettings.size() == 0) { return;}

        // 生成新的主键
        long[] pkIds = DB.genGlobalLongIds(schemeSettings.size());
        int index = 0;
        Map<String, String> idMap = new HashMap<>(16);
        int mapIndex = 0;
        for (SchemeColSetting schemeSetting : schemeSettings) {
            if (schemeSetting.getSchemeId() == 0L) {
                continue;
            }
            idMap.put(String.valueOf(schemeSetting.getId()), String.valueOf(pkIds[mapIndex++]));
        }
        for (SchemeColSetting schemeSetting : schemeSettings) {
            Long settingSchemeId = schemeSetting.getSchemeId();
            if (settingSchemeId == 0L) {
                continue;
            }
            schemeSetting.setSchemeId(schemeId);
            long pkId = pkIds[index++];
            SchemeColType colType = schemeSetting.getColType();
            if (SchemeColType.FORMULA == colType) {
                // 公式列中引用的旧id替换为新id
                String settingNumber = schemeSetting.getNumber();
                // A formula column's number holds its own id, and its formula's "expr" holds the ids
                // of the settings it refers to. Every old id is replaced with its new id in both. For
                // example, with old id 11 and new id 99, the expr "A+11" becomes "A+99".
                String formula = schemeSetting.getFormula();
                Map<String, String> formulaMap = StringUtils.isEmpty(formula) ? null : SerializationUtils.fromJsonString(formula, Map.class);
                String expr = formulaMap == null ? null : formulaMap.get("expr");
                for (Map.Entry<String, String> entry : idMap.entrySet()) {
                    settingNumber = settingNumber.replace(entry.getKey(), entry.getValue());
                    expr = expr == null ? null : expr.replace(entry.getKey(), entry.getValue());
                }
                schemeSetting.setNumber(settingNumber);
                // A formula without an "expr" entry is stored unchanged; only its number is
                // rewritten.
                if (expr != null) {
                    formulaMap.put("expr", expr);
                    schemeSetting.setFormula(SerializationUtils.toJsonString(formulaMap));
                }
            }
            schemeSetting.setId(pkId);
            // Marking each setting new makes the converted objects insert as new rows rather than
            // update the source scheme's rows.
            schemeSetting.setNew(true);
        }

        List<DynamicObject> dynamicObjects = executeAnalyseUtil.convertSchemeSettingToDyn(schemeSettings);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    private void updateSchemeDimension(SchemeDimension schemeDimension) {
        updateDimensionMembers(schemeDimension.getPageDimensions(), "page");
        updateDimensionMembers(schemeDimension.getRowDimensions(), "row");
        updateDimensionMembers(schemeDimension.getColDimensions(), "col");
    }

    /**
     * For each dimension it reads the panel control's text. When the text is empty, for example
     * after a drag cleared the control, the dimension's members are emptied and that empty list is
     * cached. Dimensions whose control shows text keep their members.
     */
    private void updateDimensionMembers(List<Dimension> dimensions, String panel) {
        Map<String, String> customKeyMap = this.getCustomKeyMap();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            String fieldKey = null;
            if (dimensionEnum != null) {
                fieldKey = panel + "_" + number;
            } else {
                String customKey = getCustomKey(customKeyMap, number);
                if (customKey == null) {
                    throw new KDBizException(ResManager.loadKDString("自定义维度映射获取失败。", "ExecuteAnalyseSchemeEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
                fieldKey = panel + "_" + customKey;
            }

            Object memberInfo = this.getModel().getValue(fieldKey);
            if (memberInfo == null || StringUtils.isEmpty(memberInfo.toString())) {
                List<kd.epm.eb.common.model.Member> members = new ArrayList<>(16);
                dimension.setMembers(members);
                executeAnalyseUtil.cacheMemberInfo(modelCacheHelper, dimension.getViewId(), getPageCache(), number, members);
            }
        }
    }

    /**
     * Reverse lookup from dimension number to slot; when no slot holds the number, the number
     * itself is returned.
     */
    private String getCustomKey(Map<String, String> customKeyMap, String number) {
        for (Map.Entry<String, String> entry : customKeyMap.entrySet()) {
            String value = entry.getValue();
            if (number.equals(value)) {
                return entry.getKey();
            }
        }
        return number; // 返回默认的
    }

    /**
     * Keeps the field and the cache entry in step so every later event sees the same scheme.
     */
    private void cacheCurScheme(DynamicObject scheme) {
        this.curScheme = scheme;
        this.getPageCache().put("curScheme", SerializationUtils.serializeToBase64(scheme));
    }

    /**
     * Returns true to abort a save, after showing why. The checks run in this order: the number
     * rule, a name that is not blank, at least one row and one column dimension, a number not used
     * by another scheme of the same model, and the defaults of hidden dimensions lying inside the
     * chosen member ranges.
     */
    private boolean checkBeforeSave(String number, String name) {
        String result = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(result)) {
            this.getView().showTipNotification(result);
            return true;
        }
        if (name == null || StringUtils.isEmpty(name.trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败，名称不能为纯空格。", "ExecuteAnalyseSchemeEditPlugin_32", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();

        if (rowDimensions.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。请设置行维度。", "ExecuteAnalyseSchemeEditPlugin_9", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        if (colDimensions.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，请设置列维度。", "ExecuteAnalyseSchemeEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject curScheme = this.getCurScheme();
        // A new scheme has no record, so no id is excluded and any existing scheme with this
        // number in the model blocks the save.
        if (curScheme != null && curScheme.get("id") != null) {
            qFilter.and("id","!=", curScheme.getLong("id"));
        }
        qFilter.and("number", "=", number);
        if (QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{qFilter})) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。存在相同编码方案。", "ExecuteAnalyseSchemeEditPlugin_11", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        // 校验默认成员必须在范围内。
        String checkResult = checkHideDefaultMember(schemeDimension);
        if (StringUtils.isNotEmpty(checkResult)) {
            // <显示设置中，维度“xxx”隐藏设置的默认值不在方案的成员范围内，请检查。>
            this.getView().showTipNotification(ResManager.loadResFormat("显示设置中，维度“%1”隐藏设置的默认值不在方案的成员范围内，请检查。",
                    "ExecuteAnalyseSchemeEditPlugin_40", "epm-eb-formplugin", new Object[]{checkResult}));
            return true;
        }
        return false;
    }

    /**
     * @return null表示默认成员都在范围内, 否则返回默认成员不在范围内的维度名称
     */
    private String checkHideDefaultMember(SchemeDimension schemeDimension) {
        IModelCacheHelper cacheHelper = this.getIModelCacheHelper();
        // View ids are taken for the currently selected dataset; with none selected the id passed
        // is 0.
        Map<String, Long> viewMap = cacheHelper.getViewsByDataSet(this.getDataSetId());

        String hideDimMemMapJson = getPageCache().get("defmember");
        if (StringUtils.isNotEmpty(hideDimMemMapJson)) {
            // 校验默认成员必须在范围内。
            Map<String, String> hideDimMemMap = SerializationUtils.fromJsonString(hideDimMemMapJson, Map.class);
            List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
            for (Dimension pageDimension : pageDimensions) {
                String dimensionNumber = pageDimension.getNumber();
                if (hideDimMemMap.get(dimensionNumber) == null) {
                    continue;
                }
                List<kd.epm.eb.common.model.Member> members = pageDimension.getMembers();
                if (CollectionUtils.isEmpty(members)) {
                    continue;
                }
                Set<String> nums = new HashSet<>(16);
                for (kd.epm.eb.common.model.Member member : members) {
                    List<Member> memberList = cacheHelper.getMember(dimensionNumber, viewMap.get(dimensionNumber), member.getNumber(), member.getRange());
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        memberList.forEach(e -> nums.add(e.getNumber()));
                    }
                }

                if (!nums.contains(hideDimMemMap.get(dimensionNumber))) {
                    // 默认成员不在范围内，直接返回
                    return pageDimension.getName();
                }
            }
        }
        return null;

    }


    /**
     * Panel control clicks are blocked for a deleted scheme or a shared saved scheme. Shared
     * schemes throw, so the member picker never opens. The property button opens the property
     * dialog, and any other registered control opens its member picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (checkSchemeNotExist(null)) {
            this.openTipPage();return;
        }
        DynamicObject curScheme = this.getCurScheme();
        // A copy (isOtherSave) skips the share check because its id belongs to the source record,
        // not to a scheme it can change.
        if (curScheme != null && curScheme.getLong("id") != 0 && getPageCache().get("isOtherSave") == null) {
            long schemeId = curScheme.getLong("id");
            if (ReportShareHelper.checkSingleEnjoyed(schemeId)) {
                throw new KDBizException(ResManager.loadKDString("该方案已被分享，不允许修改维度设置", "ExecuteAnalyseSchemeEditPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
        }
        String key = ((Control) evt.getSource()).getKey();
        // 设置行维度属性
        if ("rowdimprop_setting".equals(key)) {
            this.setDimProperty();
        } else {
            this.dimMemberSelect(evt);
        }
    }

    /**
     * Opens a range member picker for the dimension behind the clicked control, with permission
     * checks and the business model used to filter members. The control key is the callback id,
     * which closedCallBack matches against getAllDims. Entity, Account and custom tree dimensions
     * may exclude members, and the currently excluded ids are passed in. Account is filtered by
     * dataset, Metric by data types, and AuditTrail is queried decomposed.
     */
    private void dimMemberSelect(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Dimension dimension = this.getDimension(key);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息获取失败。", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        Object dataset = this.getModel().getValue("dataset");
        if (!(dataset instanceof DynamicObject)) {
            return;
        }
        String number = dimension.getNumber();
        long datasetId = ((DynamicObject) dataset).getLong("id");
        Long bizModelId = getBizModelId(datasetId);
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModelId, number);
        Long modelId = getModelId();

        RangeF7Param param = new RangeF7Param();
        param.setEnableView(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        param.setCloseCallBack(closeCallBack);
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId); //根据模型来过滤科目
        param.setSign(number);
        if (SysDimensionEnum.Entity.getNumber().equals(number)
                || SysDimensionEnum.Account.getNumber().equals(number)
                || "epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(number)) // 自定义树结构
        ){
            // 启用排除成员，并带入已排除的成员
            param.setShowExclude(true);
            List<kd.epm.eb.common.model.Member> allMembers = dimension.getMembers();
            Set<Long> excludeMemberIds = allMembers.stream().filter(m -> m.isExclude()).map(kd.epm.eb.common.model.Member::getId).collect(Collectors.toSet());
            param.setExcludeMemberIds(excludeMemberIds);
        }
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            param.setqFilters(Collections.singletonList(new QFilter("dataset", "=", datasetId)));
        } else if (SysDimensionEnum.Metric.getNumber().equals(number)) {   // 度量只允许指定数据类型
            param.setqFilters(Collections.singletonList(new QFilter("datatype", "in" , AnalyseReportUtil.dataTypes)));
        }else if (SysDimensionEnum.AuditTrail.getNumber().equals(number)) { //线索维度分解
            param.setQueryDecompose(true);
        }
        CustomF7utils.openCustomF7Range(modelId, number, viewId, getView(), param);
    }

    /**
     * Splits a control key into panel prefix and suffix, for example "row_custom3" into rowpanel
     * and custom3, and resolves the suffix through customKeyMap for custom slots. An unknown
     * prefix throws; a dimension not in that panel returns null.
     */
    private Dimension getDimension(String key) {
        String[] split = key.split("_");
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> dimensionList = this.getDimensionList(schemeDimension, getPanelKey(split[0]));
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息获取失败。", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        return this.getDimension(dimensionList, this.getCustomKeyMap(), split[1]);
    }

    /**
     * Handles a drop. msg[0] names the target control or panel and is normalised to a panel key;
     * msg[1] is the dragged control key. A drop is rejected when it stays in its own panel, moves
     * a page-only dimension, would give the rows more than five dimensions, or would give the
     * columns more than one.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("drop".equals(e.getEventName())) {
            String eventArgs = e.getEventArgs();
            String[] msg = DiffAnalyzeHelper.translateMessage(eventArgs);
            String target = msg[0];
            if (target.startsWith("row_")) {
                target = "rowpanel";
            } else if (target.startsWith("col_")) {
                target = "colpanel";
            } else if (target.startsWith("page_")) {
                target = "pagepanel";
            }
            String source = msg[1];
            if (StringUtils.isEmpty(source)) { return; }
            String[] split = source.split("_");
            // Source keys must be exactly prefix and suffix, for example "page_custom2"; panel and
            // suffix names contain no further underscores.
            if (split.length != 2) { return; }
            String panelKey = this.getPanelKey(split[0]);
            if (target.equals(panelKey)) { return; }
            String dimControlKey = split[1];
            // pageDim holds lower-case suffixes matching the control keys; since these dimensions
            // only ever sit in the page panel, any drag of them is a move out of it.
            if (pageDim.contains(dimControlKey)) {
                if (!NewEbAppUtil.isNewEbApp(this.getView()) && !NewEbAppUtil.isNewEbModel(this.getModelId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据类型、版本、线索、变动类型、度量、币种、往来组织仅可在页面维。", "ExecuteAnalyseSchemeEditPlugin_15", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("数据类型、版本、线索、变动类型、度量、币种只能在页面维护。", "ExecuteAnalyseSchemeEditPlugin_31", "epm-eb-formplugin", new Object[0]));
                }
                return;
            }
            SchemeDimension schemeDimension = this.getSchemeDimension();
            if ("rowpanel".equals(target)) {
                List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
                if (rowDimensions.size() >= 5) {
                    this.getView().showTipNotification(ResManager.loadKDString("行维不能多于5个", "ExecuteAnalyseSchemeEditPlugin_16", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            } else if ("colpanel".equals(target)) {
                List<Dimension> colDimensions = schemeDimension.getColDimensions();
                if (colDimensions.size() >= 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("列维最多只能有1个。", "ExecuteAnalyseSchemeEditPlugin_17", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }

            DynamicObject curScheme = this.getCurScheme();
            // For a saved original scheme, a shared scheme throws. If report filter schemes exist
            // for it, the move waits for the user's confirmation, because confirming deletes them;
            // without filter schemes the move happens at once.
            if (curScheme != null && curScheme.getLong("id") != 0 && getPageCache().get("isOtherSave") == null) {
                long schemeId = curScheme.getLong("id");
                if (ReportShareHelper.checkSingleEnjoyed(schemeId)) {
                    throw new KDBizException(ResManager.loadKDString("该方案已被分享，不允许修改维度设置", "ExecuteAnalyseSchemeEditPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                FilterModel filterModel = new FilterModel();
                filterModel.setFormId("eb_execanalysereport");
                List<FilterScheme> filterSchemes = filterModel.getSchemeList();
                List<FilterScheme> curFilterSchemes = executeAnalyseUtil.filterSchemeByPkId(filterSchemes, schemeId);
                if (curFilterSchemes.size() == 0) {
                    this.changeDimAndUpdate(schemeDimension, panelKey, dimControlKey, target);
                    return;
                }
                // The move is encoded in the callback id, for example
                // "clearFilterpagepanel_custom2_rowpanel", and confirmCallBack strips the prefix
                // and splits on "_" into exactly three parts.
                String callBackId = "clearFilter" + panelKey + "_" + dimControlKey + "_" + target;
                this.getView().showConfirm(ResManager.loadKDString("更改维度设置将会重置报表过滤方案，是否继续？", "ExecuteAnalyseSchemeEditPlugin_19", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
                return;
            }
            this.changeDimAndUpdate(schemeDimension, panelKey, dimControlKey, target);
        }
    }

    /**
     * Moves one dimension between panels. The column order is read first, then cleared on the
     * layout while the dimension moves. Leaving the rows removes the dimension and its properties
     * from the order, and entering the rows appends its number. The adjusted order is set back,
     * and the layout is cached and the grid rebuilt. A null order is left null.
     */
    private void changeDimAndUpdate(SchemeDimension schemeDimension, String panelKey, String dimControlKey, String target) {
        Map<String, String> customKeyMap = this.getCustomKeyMap();
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        // 维度变动后，重新设置顺序
        this.clearDimOrders(schemeDimension);
        Dimension dimension = this.removePanelControl(schemeDimension, panelKey, customKeyMap, dimControlKey, dimColOrder);
        this.addNewPanelControl(schemeDimension, target, dimension, dimControlKey, dimColOrder);
        schemeDimension.setDimColOrder(dimColOrder);
        // 维度有变动
        this.cacheSchemeDimension(schemeDimension);
        this.updateGridColumns(schemeDimension);
    }

    /**
     * Removes the dimension from the source panel's live list, hides and empties its control, and
     * for the row panel also drops its row properties and their order entries. An unknown panel or
     * dimension throws.
     */
    private Dimension removePanelControl(SchemeDimension schemeDimension, String panelKey, Map<String, String> customKeyMap, String dimControlKey, List<String> dimColOrder) {
        List<Dimension> dimensionList = this.getDimensionList(schemeDimension, panelKey);
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度列表信息失败。", "ExecuteAnalyseSchemeEditPlugin_20", "epm-eb-formplugin", new Object[0]));
        }
        Dimension dimension = this.getDimension(dimensionList, customKeyMap, dimControlKey);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息获取失败。", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        dimensionList.remove(dimension);
        String controlKey = getControlPreKey(panelKey) + "_" + dimControlKey;
        this.getView().setVisible(false, new String[]{controlKey});
        this.getModel().setValue(controlKey, "");

        if("rowpanel".equals(panelKey)) {  // 行维度移除相关自定义属性
            removeDimRelPropertiesAndOrder(schemeDimension, dimension, dimColOrder);
        }
        return dimension;
    }


    /**
     * System suffixes are matched ignoring case, so "budgetperiod" finds BudgetPeriod; any other
     * suffix must be a slot in customKeyMap, and an unmapped slot returns null. Returns null when
     * the dimension is not in the given list.
     */
    private Dimension getDimension(List<Dimension> dimensionList, Map<String, String> customKeyMap, String dimControlKey) {
        String dimKey = null;
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimControlKey);
        if (dimensionEnum == null) {
            // 自定义维度
            dimKey = customKeyMap.get(dimControlKey);
            if (StringUtils.isEmpty(dimKey)) { return null;}
        } else {
            dimKey = dimensionEnum.getNumber();
        }

        Dimension retDimension = null;
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            if (number.equals(dimKey)) {
                retDimension = dimension; break;
            }
        }
        return retDimension;
    }

    /**
     * Returns the layout's live lists, so adding or removing through the result changes the layout
     * itself; an unknown or empty panel key gives null.
     */
    private List<Dimension> getDimensionList(SchemeDimension schemeDimension, String panelKey) {
        if (StringUtils.isEmpty(panelKey)) {
            return null;
        }
        if ("pagepanel".equals(panelKey)) {
            return schemeDimension.getPageDimensions();
        }
        if ("rowpanel".equals(panelKey)) {
            return schemeDimension.getRowDimensions();
        }
        if ("colpanel".equals(panelKey)) {
            return schemeDimension.getColDimensions();
        }
        return null;
    }

    /**
     * The target control reuses the source suffix, so a custom dimension keeps its slot when
     * moved, for example "page_custom2" becomes "row_custom2"; this relies on slots being unique
     * across all panels.
     */
    private void addNewPanelControl(SchemeDimension schemeDimension, String panelKey, Dimension dimension
            , String dimControlKey, List<String> dimColOrder) {
        List<Dimension> dimensionList = this.getDimensionList(schemeDimension, panelKey);
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度列表信息失败。", "ExecuteAnalyseSchemeEditPlugin_20", "epm-eb-formplugin", new Object[0]));
        }
        dimensionList.add(dimension);

        String controlKey = this.getControlPreKey(panelKey) + "_" + dimControlKey;
        this.getView().setVisible(true, new String[]{controlKey});
        this.setDimMemberValue(dimension, controlKey);
        if ("rowpanel".equals(panelKey) && dimColOrder != null) {  // 当为行时，排序中添加行维的值
            dimColOrder.add(dimension.getNumber());
        }
    }

    /**
     * Maps a control prefix to its panel key ("row" → "rowpanel"); getControlPreKey below is the
     * inverse. Anything else gives null.
     */
    private String getPanelKey(String controlPreKey) {
        if (controlPreKey == null) { return null;}
        String panelKey = null;
        switch (controlPreKey) {
            case "page": panelKey = "pagepanel"; break;
            case "row": panelKey = "rowpanel"; break;
            case "col": panelKey = "colpanel"; break;
            default: break;
        }
        return panelKey;
    }

    private String getControlPreKey(String panelKey) {
        if (panelKey == null) { return null;}
        String controlPreKey = null;
        switch (panelKey) {
            case "pagepanel": controlPreKey = "page"; break;
            case "rowpanel": controlPreKey = "row"; break;
            case "colpanel": controlPreKey = "col"; break;
            default: break;
        }
        return controlPreKey;
    }

    /***
     * 获取当前模型id
     * @return 模型id
     */
    @Override
    public Long getModelId() {
        Object model = this.getModel().getValue("model");
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        return 0L;
    }

    /**
     * Changing the dataset hides all dimension controls. A new dataset gets a default layout that
     * is then cached and rendered; clearing the dataset drops the layout and leaves a grid with no
     * columns. Changing the model resets or auto-picks the dataset. Any change marks the form as
     * having unsaved edits.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        if ("dataset".equals(name)) {
            setAllDimUnVisible();
            if (newValue instanceof DynamicObject) {
                boolean success = dealBusModelChange(((DynamicObject) newValue).getLong("id"));
                if (!success) { return; }
                SchemeDimension schemeDimension = this.getSchemeDimension();
                this.cacheSchemeDimension(schemeDimension);
                // Clearing the slot map before rendering restarts custom slot numbering at custom1
                // for the new layout.
                getPageCache().remove("customKeyMap");
                initDimInfos(schemeDimension);
            } else {
                this.removeCurSchemeDimension();
                EntryAp entryAp = new EntryAp();
                entryAp.setKey("entryentity");
                entryAp.setPageRow(10000);
                executeAnalyseUtil.updateGridColumns(entryAp, this.getView(), "entryentity");
            }
        } else if ("model".equals(name)) {
            // 不是新编表体系模型或者新编表，可选择数据集
            if (!NewEbAppUtil.isNewEbApp(this.getView()) && !NewEbAppUtil.isNewEbModel(this.getModelId())) {
                getModel().setValue("dataset", null);
                this.getView().setVisible(true, new String[]{"dataset"});
            } else {
                if (newValue instanceof DynamicObject) {
                    List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(((DynamicObject) newValue).getLong("id"));
                    if (datasets.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("未查询到数据集信息。", "ExecuteAnalyseSchemeEditPlugin_24", "epm-eb-formplugin", new Object[0]));
                    }
                    // Setting the dataset here fires this handler again for "dataset", which
                    // builds the new layout.
                    getModel().setValue("dataset", datasets.get(0).getId());
                } else {
                    getModel().setValue("dataset", null);
                }
                getView().setVisible(false, new String[]{"dataset"});
            }
        }

        getPageCache().put("isNew", "true");
    }

    private void removeCurSchemeDimension() {
        this.schemeDimension = null;
        this.getPageCache().remove("schemeDimension");
    }

    /**
     * The dataset picker is limited to the current model and, when a "bizModel" parameter was
     * passed and the model is still the one opened with, to that business model. The model picker
     * is limited to models the user has permission for, under the application resolved from the
     * parent view or the current business app.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        if ("dataset".equals(name)) {
            Long modelId = getModelId();
            if (modelId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ExecuteAnalyseSchemeEditPlugin_25", "epm-eb-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            qs.add(new QFilter("model","=", modelId));
            // 传入了业务模型且仍是打开时的体系，只显示该业务模型下的数据集
            Object bizModel = this.getView().getFormShowParameter().getCustomParam("bizModel");
            Long bizModelId = ConvertUtils.toLong(bizModel);
            if (bizModelId != 0L && modelId.equals(getModelByFormShow())) {
                qs.add(new QFilter("businessmodel", "=", bizModelId));
            }
        } else if("model".equals(name)) {
            IFormView parentView = this.getView().getParentView();
            ApplicationTypeEnum application = null;
            this.addSpecialParam(showP);
            String entityId = parentView.getEntityId();

            if (this.existSpecialParam()) {
                application = ModelUtil.queryApp(parentView);
            } else {
                String curBizAppIndex = executeAnalyseUtil.getCurBizAppIndex(this.getView());
                showP.setCustomParam("special_appId", curBizAppIndex);
                application =  ApplicationTypeEnum.getEnumByIndex(curBizAppIndex);
            }
            Set<Long> ids = ModelUtil.getModelIdsWithPerm(entityId, application);
            qs.add(new QFilter("id", "in", ids));
        }
        event.setFormShowParameter(showP);
    }

    /***
     * 获取打开表单时的模型id，page可能发生变化
     * @return 打开表单时传入的模型id，未传时为0
     */
    private Long getModelByFormShow() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        if (model instanceof Long) {
            return ConvertUtils.toLong(model);
        } else if (model instanceof String) {
            return Long.parseLong(model.toString());
        }
        return 0L;
    }

    /**
     * Dispatches child-form results by callback id. Member picker results replace the dimension's
     * members: an empty collection clears them, and a non-collection result such as a cancel
     * changes nothing. The column-setting and column-order dialogs rebuild the grid and mark
     * unsaved edits. Display and decimal dialogs store their values in the page cache.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (getAllDims().contains(actionId)) {
            Dimension dimension = this.getDimension(actionId);
            if (dimension == null) {
                throw new KDBizException(ResManager.loadKDString("维度信息获取失败。", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof DynamicObjectCollection) {
                DynamicObjectCollection retData = (DynamicObjectCollection) returnData;
                if (retData.size() == 0) {
                    dimension.setMembers(new ArrayList<>(16));
                } else {
                    List<kd.epm.eb.common.model.Member> members = new ArrayList<>(16);
                    retData.forEach(e -> {
                        kd.epm.eb.common.model.Member member = kd.epm.eb.common.model.Member.loadFromDynamicObject(e);
                        updateMemberInfo(member, e);
                        members.add(member);
                    });
                    dimension.setMembers(members);
                }
                this.setDimMemberValue(dimension, actionId);
                // The dimension is an element of the cached layout object, so re-caching that
                // layout carries the new members forward.
                this.cacheSchemeDimension(this.getSchemeDimension());
                executeAnalyseUtil.cacheMemberInfo(this.getIModelCacheHelper(),
                        dimension.getViewId(), getPageCache(), dimension.getNumber(), dimension.getMembers());
            }
        } else if ("openColSetting".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            updateGridColumns(null);
            this.getPageCache().put("isNew", "true");
        } else if ("closeTip".equals(actionId)) {
            getPageCache().remove("isNew");
            getView().close();
        } else if ("openDimOrder".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // The ordering dialog returns a JSON array; a plain layout is wrapped in a
            // SchemeOrderDimension so it can store the order.
            List<String> dimOrders = SerializationUtils.fromJsonString(returnData.toString(), ArrayList.class);
            SchemeDimension schemeDimension = getSchemeDimension();
            if (!(schemeDimension instanceof SchemeOrderDimension)) {
                schemeDimension = new SchemeOrderDimension(schemeDimension);
            }

            schemeDimension.setDimColOrder(dimOrders);
            updateGridColumns(schemeDimension);
            this.cacheSchemeDimension(schemeDimension);
            getPageCache().put("isNew", "true");
        } else if ("metricdisplay".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() instanceof String) {
                this.getPageCache().put("metricdisplay", (String) closedCallBackEvent.getReturnData());
            }
        } else if("callback_propertysetting".equals(actionId)) {
            this.propertySettingCloseCallBack(closedCallBackEvent.getReturnData());
        } else if ("displaysetting".equals(actionId)) {
            // Each returned entry becomes its own page-cache key: strings are stored raw and other
            // values as JSON, matching how getDiffDisplaySettings and getSchemeConfigJson read
            // them back.
            if(closedCallBackEvent.getReturnData() instanceof String) {
                Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String)closedCallBackEvent.getReturnData());
                for(Map.Entry<String, Object> entry : map.entrySet()) {
                    if(entry.getValue() instanceof String) {
                        getPageCache().put(entry.getKey(), (String) entry.getValue());
                    } else {
                        getPageCache().put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
                    }
                }
            }
        }
    }

    /**
     * The id comes from "mid", and the level is the number of "!"-separated parts of the long
     * number, so "A!B!C" gives level 3; scope becomes the member's range and the exclude flag is
     * copied.
     */
    private void updateMemberInfo(kd.epm.eb.common.model.Member member, DynamicObject memberDyn) {
        String mid = memberDyn.getString("mid");
        member.setId(ConvertUtils.toLong(mid));
        String longNumber = memberDyn.getString("longnumber");
        String[] split = longNumber.split("!");
        member.setLevel(split.length);
        int scope = memberDyn.getInt("scope");
        member.setRange(scope);
        member.setExclude(memberDyn.getBoolean("exclude"));
    }

    /**
     * A deleted scheme cancels every operation and shows the tip; otherwise colsetting and
     * colorder open their dialogs while the operation itself continues.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (this.checkSchemeNotExist(null)) {
            this.openTipPage();
            args.setCancel(true);
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("colsetting".equals(formOperate.getOperateKey())) {
            this.openColSettingPage();
        } else if ("colorder".equals(formOperate.getOperateKey())) {
            this.openColOrderPage();
        }
    }

    /**
     * The order dialog needs a dataset; with no stored order, a default is computed from the
     * layout so the dialog always gets a full list.
     */
    private void openColOrderPage() {
        Object dataset = this.getModel().getValue("dataset");
        if (dataset == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "ExecuteAnalyseSchemeEditPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimcolorder");
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        if (CollectionUtils.isEmpty(dimColOrder)) { // 如果为空，需要初始化
            dimColOrder = executeAnalyseUtil.getSchemeDefaultDimColOrder(schemeDimension);
        }
        formShowParameter.setCustomParam("dimColOrders", SerializationUtils.toJsonString(dimColOrder));
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openDimOrder"));
        this.getView().showForm(formShowParameter);
    }

    private void clearDimOrders(SchemeDimension schemeDimension) {
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        if (dimColOrder != null) {
            schemeDimension.setDimColOrder(null);
        }
    }

    /**
     * Column settings are edited by scheme id, so the scheme must already be saved with no pending
     * edits; on return closedCallBack rebuilds the grid.
     */
    private void openColSettingPage() {
        DynamicObject curScheme = this.getCurScheme();
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isNew") != null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存方案", "ExecuteAnalyseSchemeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Object dataset = this.getModel().getValue("dataset");
        if (dataset == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "ExecuteAnalyseSchemeEditPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execcolsetting");
        formShowParameter.setCustomParam("schemeId", curScheme.getLong("id"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openColSetting"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Writes each dimension's chosen members to the page cache so later member-related calls can
     * read them from there.
     */
    private void cacheAllMemberInfos(SchemeDimension schemeDimension, IModelCacheHelper modelCacheHelper) {
        cacheDimMemberInfos(schemeDimension.getRowDimensions(), modelCacheHelper);
        cacheDimMemberInfos(schemeDimension.getColDimensions(), modelCacheHelper);
        cacheDimMemberInfos(schemeDimension.getPageDimensions(), modelCacheHelper);
    }

    private void cacheDimMemberInfos(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {
        dimensions.forEach(e -> executeAnalyseUtil.cacheMemberInfo(modelCacheHelper, e.getViewId(), getPageCache(),
                e.getNumber(), e.getMembers()));
    }

    /**
     * A pending model change returns the current model id to the parent on every close attempt.
     * Unsaved edits cancel the close and ask for confirmation, and confirming clears isNew and
     * closes again, so this check then passes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getPageCache().get("changeModel") != null) {
            this.getView().returnDataToParent(this.getModelId());
        }
        if (getPageCache().get("isNew") != null) {
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("分析方案存在未保存的修改内容，是否退出？", "ExecuteAnalyseSchemeEditPlugin_29", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
        }
    }

    /**
     * Cancel ends handling for every callback. "closeConfirm" closes without saving. A
     * "clearFilter" id deletes the report filter schemes and then performs the move it encodes,
     * skipping ids that do not split into three parts.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Cancel == result) { return;}
        String callBackId = event.getCallBackId();
        if ("closeConfirm".equals(callBackId)) {
            getPageCache().remove("isNew");
            getView().close();
        } else if (callBackId.startsWith("clearFilter")) {
            this.clearAllFilterSchemes(); // 清除对应方案的所有过滤筛选
            String[] split = callBackId.replace("clearFilter", "").split("_");
            if (split.length != 3) {
                return;
            }
            changeDimAndUpdate(this.getSchemeDimension(), split[0], split[1], split[2]);
        }
    }

    /**
     * Deletes every report filter scheme tied to this scheme id, collecting all delete errors. If
     * any occurred a single exception carries their combined text and the share records are left
     * as they are; otherwise their shared data is blanked.
     */
    private void clearAllFilterSchemes() {
        DynamicObject curScheme = this.getCurScheme();
        if (curScheme ==null) { return;}
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId("eb_execanalysereport");
        List<FilterScheme> filterSchemes = filterModel.getSchemeList();
        long schemeId = curScheme.getLong("id");
        List<FilterScheme> curFilterSchemes = executeAnalyseUtil.filterSchemeByPkId(filterSchemes, schemeId);

        final StringBuilder errMessage = new StringBuilder();

        curFilterSchemes.forEach(e -> filterModel.deleteScheme(e.getId(), errMessage));
        if (errMessage.length() != 0) {
            throw new KDBizException(errMessage.toString());
        }
        // 清除分享记录的分享信息
        updateShareRecord(schemeId);

    }

    /**
     * The share entity stores the report id as a string, so the scheme id is converted before
     * filtering; matching records have their data set to an empty string and are saved together.
     */
    private void updateShareRecord(long schemeId) {
        QFilter qf = new QFilter("reportid", "=", String.valueOf(schemeId));
        List<DynamicObject> updateRecords = new ArrayList<>(16);
        Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache("eb_reportshare", new QFilter[]{qf});
        if (records.size() == 0) { return;}
        records.values().forEach(e -> {
            e.set("data", "");
            updateRecords.add(e);
        });
        SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));

    }

    /**
     * 检查方案是否存在
     * @return true表示不存在
     */
    private boolean checkSchemeNotExist(String itemKey) {
        if ("btn_close".equals(itemKey)) { return false;}
        DynamicObject curScheme = this.getCurScheme();
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isOtherSave") != null) {
            return false;
        }
        return !QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", curScheme.getLong("id"))});
    }

    /**
     * The tip's close callback "closeTip" clears isNew and closes the form, so no unsaved-changes
     * prompt follows.
     */
    private void openTipPage() {
        String tipInfo = ResManager.loadKDString("该方案已删除。", "ExecuteAnalyseSchemeEditPlugin_30", "epm-eb-formplugin", new Object[0]);
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        executeAnalyseUtil.openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    /**
     * Collects the order entries to remove: the dimension number plus "rowdimprop_<propertyId>"
     * for each of its properties. Example: Entity with properties 5 and 7 removes "Entity",
     * "rowdimprop_5" and "rowdimprop_7". Mapped property controls are emptied and hidden, and the
     * property list inside the layout is cleared in place.
     */
    private void removeDimRelPropertiesAndOrder(SchemeDimension schemeDimension, Dimension dimension, List<String> dimColOrder) {
        Set<String> orderSigns = Sets.newHashSet(dimension.getNumber());
        List<PropertyObj> dimProperties = schemeDimension.getDimProperties().get(dimension.getNumber());
        if ( CollectionUtils.isNotEmpty(dimProperties) ) {
            Map<String, String> propToControlKeys = this.getPropToControlKeys();
            List<String> propControlKeys = new ArrayList<>(dimProperties.size());
            for (PropertyObj dimProperty : dimProperties) {
                orderSigns.add("rowdimprop_" + dimProperty.getId());
                String controlKey = propToControlKeys.get("rowdimprop_" + dimProperty.getId());
                if (StringUtils.isNotEmpty(controlKey) && getControl(controlKey) != null) {
                    propControlKeys.add(controlKey);
                    this.getModel().setValue(controlKey, null);
                }
            }
            dimProperties.clear();
            this.getView().setVisible(false, propControlKeys.toArray(new String[0]));
        }
        if (dimColOrder != null) {  // 从排序中移除该维度及其属性
            dimColOrder.removeAll(orderSigns);
        }
    }

    /***
     * 设置行维度属性
     */
    private void setDimProperty() {
        SchemeDimension schemeDimension = this.getSchemeDimension();
        if (schemeDimension == null) {
            return;
        }
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        List<Map<String, String>> dimMaps = getDimMapsUseOfSetProperty(rowDimensions);
        if (CollectionUtils.isEmpty(dimMaps)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可设置属性的行维度。", "ExecuteAnalyseSchemeEditPlugin_35", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Map<String, String>> selectedPropertyMap = this.getSelectedPropertyMap(schemeDimension);

        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dimpropertysetting");
        showParam.setCustomParam("model", getModelId());
        showParam.setCustomParam("dimMaps", SerializationUtils.toJsonString(dimMaps));
        showParam.setCustomParam("propertyMaps", SerializationUtils.toJsonString(selectedPropertyMap)); // 选中列表

        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_propertysetting");
        showParam.setCloseCallBack(closeCallBack);

        showParam.setCaption(ResManager.loadKDString("行维度属性设置", "ExecuteAnalyseSchemeEditPlugin_36", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParam);
    }

    // 系统维度中仅实体和科目可设置属性，自定义维度都可设置
    private List<Map<String, String>> getDimMapsUseOfSetProperty(List<Dimension> rowDimensions) {
        if (CollectionUtils.isEmpty(rowDimensions)) {
            return new ArrayList<>(0);
        }

        List<Map<String, String>> dimMaps = new ArrayList<>(rowDimensions.size());
        for (Dimension rowDimension : rowDimensions) {
            String dimensionNumber = rowDimension.getNumber();
            if (!("Entity".equals(dimensionNumber) || "Account".equals(dimensionNumber))
                    && SysDimensionEnum.include(dimensionNumber,true)) {
                continue;
            }

            Map<String, String> dimMap = new HashMap<>(3);
            dimMap.put("id", String.valueOf(rowDimension.getId()));
            dimMap.put("number", String.valueOf(dimensionNumber));
            dimMap.put("name", String.valueOf(rowDimension.getName()));
            dimMaps.add(dimMap);
        }
        return dimMaps;
    }

    /**
     * 获得行维度上已选择的自定义属性
     */
    private List<Map<String, String>> getSelectedPropertyMap(SchemeDimension schemeDimension) {
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();
        if (CollectionUtils.isEmpty(dimProperties)) {
            return new ArrayList<>(0);
        }
        List<Map<String, String>> propItemsMap = new ArrayList<>(10);
        for (Dimension rowDimension : rowDimensions) {
            List<PropertyObj> propertyObjs = dimProperties.get(rowDimension.getNumber());
            if (CollectionUtils.isEmpty(propertyObjs)) {
                continue;
            }

            for (PropertyObj propertyObj : propertyObjs) {
                String keyStr = rowDimension.getId() + "#" + propertyObj.getId();
                String id = String.valueOf(propertyObj.getId());
                String name = propertyObj.getName();
                String number = propertyObj.getNumber();
                String dseq = String.valueOf(propertyObj.getDseq());
                String dimId = String.valueOf(rowDimension.getId());
                String dimName = rowDimension.getName();
                String dimNum = rowDimension.getNumber();
                // 获取f7数据对象
                Map<String, String> f7ItemMap = TemplateHelper.getF7ItemMap(keyStr, id, name, number, dimId, dimName, dimNum, dseq);
                propItemsMap.add(f7ItemMap);
            }
        }
        return propItemsMap;
    }

    /**
     * Expects a map whose "f7items" list describes the chosen properties. At most ten are kept,
     * and the user is told when extras are dropped. Example: twelve items keep the first ten.
     * Items are grouped by "dimnum" into a new map that replaces all previous row properties, and
     * then the controls, column order, grid and cache are refreshed.
     */
    private void propertySettingCloseCallBack(Object returnData) {
        if (returnData == null) { return;}
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) returnData;
        List<Map<String, String>> f7items = (List<Map<String, String>>) data.get("f7items");
        if (f7items == null) {
            return;
        }
        int limitCount = 10; // 行维度属性设置的上限
        if (f7items.size() > limitCount) { // 只取前limitCount个
            f7items = f7items.subList(0, limitCount);
            this.getView().showTipNotification(ResManager.loadResFormat("行维度最大设置%1个维度属性，默认取前%1个。",
                    "ExecuteAnalyseSchemeEditPlugin_37", "epm-eb-formplugin", new Object[]{limitCount}));
        }

        Map<String, List<PropertyObj>> dimProperties = new HashMap<>(16);

        for (Map<String, String> f7item : f7items) {
            List<PropertyObj> propertyObjs = dimProperties.computeIfAbsent(f7item.get("dimnum"), e -> new ArrayList<>(10));
            PropertyObj propertyObj = new PropertyObj(IDUtils.toLong(f7item.get("id")), f7item.get("name"), f7item.get("number"));
            propertyObjs.add(propertyObj);
        }

        SchemeDimension schemeDimension = this.getSchemeDimension();

        this.reloadRowDimPanelProp(dimProperties);
        schemeDimension.setDimProperties(dimProperties);
        this.adjustDimOrders(schemeDimension);

        updateGridColumns(schemeDimension);  // 行维属性重设后也会重新设置列顺序
        this.cacheSchemeDimension(schemeDimension);
    }

    /**
     * 同步新增属性到分析维度顺序设置中
     */
    private void adjustDimOrders(SchemeDimension schemeDimension) {
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        if (dimColOrder == null) {
            return;
        }
        Set<String> orderSet = new HashSet<>(dimColOrder);
        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();

        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());

        Set<String> newPropertySigns = new HashSet<>(16);

        for (Map.Entry<String, List<PropertyObj>> entry : dimProperties.entrySet()) {
            String dimNumber = entry.getKey();
            List<PropertyObj> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension == null) {
                continue;
            }

            for (PropertyObj propertyObj : value) {
                String propSign = "rowdimprop_" + propertyObj.getId();
                newPropertySigns.add(propSign);
                if (orderSet.contains(propSign)) {
                    continue;
                }

                int insetIndex = findInsertIndex(dimColOrder, dimension, memberPropCache);
                // An empty order gives index 0 with size 0, so nothing is inserted; a dimension
                // absent from the order also yields index 0.
                if (insetIndex < 0 || insetIndex >= dimColOrder.size()) {
                    continue;
                }

                dimColOrder.add(insetIndex + 1, propSign);
            }
        }

        // 删除掉已不存在的维度属性
        dimColOrder.removeIf(e -> e.startsWith("rowdimprop_") && !newPropertySigns.contains(e));
    }

    /**
     * Finds the dimension's position, then advances over the following "rowdimprop_" entries while
     * the property cache says each belongs to the same dimension id. Example: [Entity,
     * rowdimprop_5 (Entity), rowdimprop_8 (Account)] gives 1. Returns 0 when the dimension is not
     * listed.
     */
    private int findInsertIndex(List<String> dimColOrder, kd.epm.eb.common.cache.impl.Dimension dimension, MemberPropCache memberPropCache) {
        int index = 0;
        for (int i = 0; i < dimColOrder.size(); i++) {
            String order = dimColOrder.get(i);
            if (!StringUtils.equals(order, dimension.getNumber())) {
                continue;
            }
            index = i;

            for (int j = i + 1; j < dimColOrder.size(); j++) {
                String nextOrder = dimColOrder.get(j);
                if (!nextOrder.startsWith("rowdimprop_")) {
                    break;
                }
                CustomProperty customProperty = memberPropCache.getProperty(IDUtils.toLong(nextOrder.split("_")[1]));
                if (customProperty == null || !IDUtils.equals(customProperty.getDimId(), dimension.getId())) {
                    break;
                }
                index = j;
            }

            break;
        }

        return index;
    }

    /**
     * Uses ten fixed controls, rowdimprop_0 to rowdimprop_9. All are hidden first, then filled in
     * the map's iteration order with "dimension name_property name" for properties whose dimension
     * is in the model cache. A control is only used when it exists on the form. The
     * property-sign-to-control map is cached so removeDimRelPropertiesAndOrder can find the
     * controls later.
     */
    private void reloadRowDimPanelProp(Map<String, List<PropertyObj>> dimProperties) {
        List<String> dimPropControlKeys = new ArrayList<>(0); // 获取页面所有行上Control,后续需要重新加载。
        for (int i = 0; i < 10; i++) {
            dimPropControlKeys.add("rowdimprop_" + i);
        }
        this.getView().setVisible(false, dimPropControlKeys.toArray(new String[0])); // 先设置为不可见

        Map<String, String> propToControlKeyMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(dimProperties)) {
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            int i = 0;
            List<String> propControlKeys = new ArrayList<>(10);
            for (Map.Entry<String, List<PropertyObj>> entry : dimProperties.entrySet()) {
                if (i >= 10) { break;}

                String dimNumber = entry.getKey();
                List<PropertyObj> propertyObjs = entry.getValue();

                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if (dimension == null || CollectionUtils.isEmpty(propertyObjs)) {
                    continue;
                }

                for (PropertyObj propertyObj : propertyObjs) {
                    String controlKey = "rowdimprop_" + i;
                    if (this.getControl(controlKey) != null) {
                        propControlKeys.add(controlKey);
                        propToControlKeyMap.put("rowdimprop_" + propertyObj.getId(), controlKey);
                        String propShowValue = dimension.getName() + "_" + propertyObj.getName();
                        this.getModel().setValue(controlKey, propShowValue);
                        i++;
                    }
                }
            }
            this.getView().setVisible(true, propControlKeys.toArray(new String[0]));
        }
        this.cachePropToControlKeys(propToControlKeyMap);

        // 行维度属性被清空时，标记为有未保存的修改
        String value = (String) this.getModel().getValue(dimPropControlKeys.get(0));
        if (StringUtils.isNotEmpty(value) && CollectionUtils.isEmpty(dimProperties)) {
            this.getPageCache().put("isNew", "true");
        }

    }

    private void cachePropToControlKeys(Map<String, String> propToControlKeyMap) {
        this.putCache("propToControlKeyMap", SerializationUtils.toJsonString(propToControlKeyMap));
    }


    private Map<String, String> getPropToControlKeys() {
        String cache = (String) this.getCache("propToControlKeyMap", String.class);
        if (StringUtils.isNotEmpty(cache)) {
            return SerializationUtils.fromJsonString(cache, Map.class);
        }
        return new HashMap<>(0);
    }

    /**
     * Checks the current user's function permission on the report form for this model and app,
     * using the fixed permission item string passed here; initBaseData locks the type field when
     * this check and the admin check both fail.
     */
    private boolean checkSharePerm() {
        String appId = this.getBizAppId();
        Long modelId = this.getModelId();
        String formId = "eb_execanalysereport";
        return FunPermissionHelper.checkPageModelFunPerm(this.getUserId(), modelId, appId, formId, "16/IQBV3L=/T", this.getView(), true);

    }
}
