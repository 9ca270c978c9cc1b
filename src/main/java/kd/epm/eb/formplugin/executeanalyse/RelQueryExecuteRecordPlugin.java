/*
 * Shows budget execution for one model and dataset. The main grid has one row per combination of
 * dimension members, filled from OLAP cells with budget, occupation, execution, initial actual,
 * budget occupation and balance. Selecting rows loads the bill-level control records behind them
 * into a tree grid below. afterCreateNewData sets up the custom-dimension slots and caches, then
 * search runs searchData, getReportFilterApDimParams, isWholeDimInfo and initMainEntryData; a row
 * click runs refreshControlRecord, which queries the business model's control-record table through
 * getBizRowDataEntities. State is kept in the page cache as Base64 or JSON strings and in each
 * main row's dimkeyvaluemap JSON, so updateCusDimShowInfo must run before anything that reads the
 * custom slot map.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.control.BillPreOpenCheckUtil;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.multiSelOne.MultiSelOneFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Report form plugin that is its own listener for main-grid row clicks, dimension F7 selection and
 * lazy expansion of grouped rows in the control-record tree grid.
 */
public class RelQueryExecuteRecordPlugin extends ReportFormPlugin implements RowClickEventListener, BeforeF7SelectListener, TreeNodeQueryListener {

    /**
     * Main grid: one row per dimension-member group read from OLAP, with the group's member
     * numbers kept as JSON in the row's dimkeyvaluemap field.
     */
    private final static String MIAN_ENTRYENTITY = "entryentity1";
    /**
     * Tree grid of control records for the selected main rows; merged rows carry their detail rows
     * serialized in detail_info and expand through queryTreeNodeChildren.
     */
    private final static String BIZ_ENTRYENTITY = "entryentity2";
    private final static String BTN_EXPORT = "btn_export";
    private final static String BTN_EXPORT_ALL = "btn_exportall";
    private final static String BTN_SHOWNUMBER = "btn_shownumber";
    private final static String BTN_SHOWNUMNAME = "btn_shownumname";
    private final static String BTN_REFRESH = "refresh";
    private final static String BTN_SHOWNAME = "btn_showname";
    private final static String BTN_LOADMORE = "btn_loadmore";
    /**
     * Page-cache key for the dimension number to member-id lists map handed in by the opening
     * form, kept Base64-encoded exactly as received.
     */
    private final static String CACHE_DIMKEYVALUEMAP = "dimKeyValueMap";
    /**
     * Filter-panel controls for custom dimensions are custom0 to custom9 and the matching grid
     * columns are e_custom0 to e_custom9; a custom dimension's slot index is its position among
     * the shown custom dimensions.
     */
    private final static String PRE_F7_CUSTOM = "custom";
    private final static String PRE_ENTRY_CUSTOM = "e_custom";
    private final static String CACHE_ALL_ROWCONTROLRECORDS = "allRowControlRecords"; // 存放整个界面有关控制记录的信息
    private final static String CACHE_RELBILL_CONTROLRECORDS = "cacheRelBillControlRecords";
    private final static String CACHE_CUSTOM_DIMKEYMAP = "customDimKeyMap";
    private final static String CACHE_BILL_INFO = "cache_bill_info"; // 缓存涉及到的所有单据的主键及单据编号信息，用来处理超链
    /**
     * First-load cap on main rows; groups past it are skipped and the load-more flag is set so
     * btn_loadmore can fetch them.
     */
    private final static int MAX_ROW_COUNT = 10000;
    /**
     * Cap on control records read per query when not exporting; reading stops as soon as the list
     * reaches this size.
     */
    private final static int MAX_QUERY_CONTROL_RECORD_ROW = 10000;
    /**
     * Cap on control records read for export, also reused as the hard limit on main rows during
     * load more.
     */
    private final static int MAX_EXPORT_CONTROL_RECORD_ROW = 100000;
    /**
     * Above this many record groups handleData stops outlining rows in the sheet; the value is
     * also passed as the second argument of the over-limit tip notifications.
     */
    private final static int MAX_EXPORT_GROUP_COUNT = 5000;
    /**
     * Page-cache key for the load-more flag, stored as "1" or "0" by setNeedLoadMore.
     */
    private final static String NEED_LOAD_MORE_DATA = "needLoadMoreData";
    /**
     * Page-cache key for the last clicked display button key, so rows filled later use the same
     * number, name or number#name format.
     */
    private final static String MEM_DISTYPE = "memDisType";
    /**
     * Control keys in sort and export order; each is turned into a dimension number through the
     * cached control-key map, and keys with no entry there are skipped.
     */
    private final static List<String> sortWayList = Arrays.asList("entity", "account", "budgetperiod", "custom0", "custom1", "custom2", "custom3", "custom4",
            "custom5", "custom6", "custom7", "custom8", "custom9", "version", "datatype", "audittrail", "changetype", "currency", "metric", "internalcompany");
    /**
     * Dimensions whose selected members go to the OLAP query as chosen, without being expanded
     * through the member lookup in getOlapData.
     */
    private static final Set<String> notNeedFindLeafDim = Sets.newHashSet("Version", "AuditTrail", "ChangeType", "Currency", "Metric");
    /**
     * Dimensions left out of member keys, so a control record and a main row that differ only in
     * these still produce the same key.
     */
    private static final Set<String> ignoreDim = Sets.newHashSet("Version", "DataType", "AuditTrail", "ChangeType");
    /**
     * Dimensions whose member F7 opens in single-select mode.
     */
    private static final Set<String> singleSelDim = Sets.newHashSet("Version", "DataType", "AuditTrail", "ChangeType");
    private static final Log log = LogFactory.getLog(RelQueryExecuteRecordPlugin.class);

    /**
     * Registers this plugin for cell clicks on the control-record tree grid; the hyperlink
     * listener for that grid is added separately in registerListener.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid controlRecordTree = (TreeEntryGrid) this.getControl(BIZ_ENTRYENTITY);
        controlRecordTree.addCellClickListener(this);
    }

    /**
     * Runs the base pre-open handling first, then the view-permission check, which can stop the
     * form from opening.
     */
    @Override
    public void ebPreOpen(PreOpenFormEventArgs e) {
        super.ebPreOpen(e);
        // 打开之前处理权限问题
        checkViewPermPreOpen(e);
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * The order matters: updateCusDimShowInfo caches the custom slot map that
     * cacheF7ControlDimNumber and initFilterPanelF7Data read, and the control-key map must exist
     * before initEntryData searches, because row sorting and export ordering look it up.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        updateCusDimShowInfo();
        // 缓存模型所有维度的number
        cacheF7ControlDimNumber();
        // 初始化过滤面板的F7
        initFilterPanelF7Data();
        initEntryData();
        canelDefaultScheme();
        // Hides the dataset field when the view belongs to the new app; afterBindData disables it
        // in every case.
        if(NewEbAppUtil.isNewEbApp(this.getView())){
            this.getView().setVisible(false,"dataset");
        }

    }

    /**
     * Looks for the scheme flagged default among this form's saved schemes, where the last flagged
     * one wins if several are, and calls updateScheme on a new FilterModel for this form with
     * false and a throwaway message buffer.
     */
    private void canelDefaultScheme(){
        List<FilterScheme> curFormAllScheme = getCurFormAllScheme();
        String schemeId = null;
        if(CollectionUtils.isNotEmpty(curFormAllScheme)){
            for(FilterScheme scheme : curFormAllScheme){
                if (scheme.isDefault()) {
                    schemeId = scheme.getId();
                }
            }
        }
        if(schemeId != null){
            FilterModel filterModel = new FilterModel();
            filterModel.setFormId(getView().getEntityId());
            filterModel.updateScheme(schemeId, false, new StringBuilder());
        }
    }

    /**
     * 获取当前数据集+模型下当前显示的维度
     *
     * @return
     */
    private List<Dimension> getShowDimensionList() {
        // Starts from all dimensions of the dataset and, when control dimensions are configured
        // for this model and business model, keeps only those; with none configured every dataset
        // dimension is shown. removeIf runs on a new ArrayList, so the list returned by
        // getDimensionList is not modified.
        Long dataSetId = getDataSetId();

        IModelCacheHelper orCreate = getModelCacheHelper();
        List<Dimension> datasetDimensions = new ArrayList<>(orCreate.getDimensionList(dataSetId));
        Set<Long> controlDimensionIds = getControlDimensionIds();
        if (controlDimensionIds.size() > 0) {
            datasetDimensions.removeIf(e -> !controlDimensionIds.contains(e.getId()));
        }
        return datasetDimensions;
    }

    /**
     * 获取当前模型下已选的控制维度
     * @return
     */
    private Set<Long> getControlDimensionIds() {
        // Reads the control-dimension setting for the current model and business model; returns an
        // empty set when no setting exists, which getShowDimensionList treats as no restriction.
        Set<Long> dims = new HashSet<>();
        String fields = "id,model.id,businessmodel.id,entryentity,entryentity.id,entryentity.dimensionid";
        QFBuilder builder = new QFBuilder("model", "=", getModelId());
        builder.add(new QFilter("businessmodel", "=", getBizModelId()));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields, builder.toArrays());
        if (dynamicObject == null) {
            return dims;
        }
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                dims.add(entry.getLong("dimensionid"));
            }
        }
        return dims;
    }

    /**
     * 根据当前数据集过滤方案
     */
    private void filterSchemeByDataset() {
        // Narrows the filter panel's scheme list to schemes saved for this model and dataset. Each
        // scheme's custfilters JSON is deserialized as a record of this form's entity type, and
        // its model and dataset ids are compared with the page's custom params. Schemes that fail
        // are only left out of the panel's list.
        List<FilterScheme> curDatasetScheme = new ArrayList<>();
        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        List<FilterScheme> allSchemes = getCurFormAllScheme();
        DynamicObjectType type = (DynamicObjectType) EntityMetadataCache.getDataEntityType(getView().getEntityId());
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        if (CollectionUtils.isNotEmpty(allSchemes)) {
            long modelId = 0;
            long datasetId = 0;
            for (FilterScheme filterScheme : allSchemes) {
                // custfilters is itself a JSON string nested inside the scheme JSON, hence the
                // two-step decoding.
                Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterScheme.getScheme(), HashMap.class);
                String custfilters = (String) filterMap.get("custfilters");
                DynamicObject scheme = (DynamicObject) jser.deserializeFromString(custfilters, null);
                DynamicObject model = scheme.getDynamicObject("model");
                DynamicObject dataset = scheme.getDynamicObject("dataset");
                if (model != null) {
                    modelId = model.getLong("id");
                }
                if (dataset != null) {
                    datasetId = dataset.getLong("id");
                }
                // A scheme is kept only when both ids are non-empty and both equal the page's
                // model and dataset.
                if (!(IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(datasetId)) && modelId == getModelId() && datasetId == getDataSetId()) {
                    curDatasetScheme.add(filterScheme);
                }
            }

        }
        reportFilter.setSchemeList(curDatasetScheme);
        this.getView().updateView("reportfilterap");
    }

    /**
     * 获取当前界面所有方案
     * @return
     */
    private List<FilterScheme> getCurFormAllScheme() {
        // Lists every saved filter scheme of this form's entity, not only those of the current
        // dataset.
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(this.getView().getEntityId());
        return filterModel.getSchemeList();
    }

    /**
     * 初始化数据录入界面的数据
     */
    private void initEntryData() {
        // Clears both grids before the first search so no rows from an earlier binding remain.
        this.getModel().deleteEntryData(MIAN_ENTRYENTITY);
        this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
        search(null);
    }

    /**
     * 缓存需要用到的信息，如果后面有记录用到，就可以用于排序
     */
    private void cacheF7ControlDimNumber() {
        // Builds the control-key to dimension-number map: a system dimension is keyed by its
        // lower-cased number, e.g. Entity under entity, and a custom dimension by its slot key
        // from the custom slot map, e.g. custom0. Stored Base64 in the page cache, it drives
        // getCurrentDimNumber, the F7 listener keys in registerListener, row sorting and export
        // column order.
        Map<String, String> f7ControlDimNumber = new HashMap<>(16);
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        List<Dimension> dimensions = getShowDimensionList();
        for (Dimension dim : dimensions) {
            String number = dim.getNumber();
            if (SysDimensionEnum.include(number, true)) {
                f7ControlDimNumber.put(number.toLowerCase(), number);
                continue;
            }
            f7ControlDimNumber.put(customDimKeyMap.get(number), number);
        }
        getPageCache().put("f7ControlDimNumber", SerializationUtils.serializeToBase64(f7ControlDimNumber));
    }

    /**
     * 获取缓存的F7控件key与维度number的映射
     *
     * @return
     */
    private Map<String, String> getF7ControlDimNumber() {
        // Returns an empty map when nothing has been cached yet, so callers see no dimensions
        // rather than failing.
        String f7ControlDimNumber = this.getPageCache().get("f7ControlDimNumber");
        if (f7ControlDimNumber != null) {
            return (Map<String, String>) SerializationUtils.deSerializeFromBase64(f7ControlDimNumber);
        }
        return new HashMap<>();
    }


    /**
     * 获取按照规则排列的有序维度number
     *
     * @return
     */
    private List<String> getOrderDimNumbers() {
        // Walks sortWayList and keeps the dimension numbers present in the control-key map, so the
        // result follows that fixed order. For example, with entity, account and custom0 mapped,
        // the result is Entity, Account and the number of the dimension in slot custom0.
        List<String> dimNumbers = new ArrayList<>();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        for (String key : sortWayList) {
            if (f7ControlDimNumber.get(key) != null) {
                dimNumbers.add(f7ControlDimNumber.get(key));
            }
        }
        return dimNumbers;
    }

    /**
     * 设置自定义维度控件显示的名称
     */
    private void updateCusDimShowInfo() {
        // Gives each shown custom dimension the next slot in list order: the first goes to custom0
        // and e_custom0, the second to custom1 and e_custom1, and so on. Both controls get the
        // dimension's name as caption, and the number-to-slot map is cached for every later
        // lookup.
        List<Dimension> customDimensions = getCustomDimensions();
        Map<String, String> customDimKeyMap = new HashMap<>(16);
        int i = 0;
        for (Dimension dimension : customDimensions) {
            String customDimKey = PRE_F7_CUSTOM + i;
            BasedataEdit control = (BasedataEdit) this.getControl(customDimKey);
            control.setCaption(new LocaleString(dimension.getName()));
            String entryCustomDimKey = PRE_ENTRY_CUSTOM + i;
            TextEdit entrControl = (TextEdit) this.getControl(entryCustomDimKey);
            entrControl.setCaption(new LocaleString(dimension.getName()));
            customDimKeyMap.put(dimension.getNumber(), customDimKey);
            i++;
        }
        cacheCustomDimKeyMap(customDimKeyMap);
    }

    /**
     * 初始化显示的字段，有默认情况和跨界面传参时两种情况
     */
    private void initFilterPanelF7Data() {
        // Fills the filter panel. When the opening form passed a dimension member map, each shown
        // dimension gets those ids after dropping any the user cannot read; otherwise each shown
        // dimension gets one default member. All values are set between beginInit and endInit.
        Set<String> showDimensionNums = getShowDimensionNums();
        Map<String, List<Long>> dimKeyValueMap = getDimKeyValueMap();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        this.getModel().beginInit();
        this.getModel().setValue("model", getModelId());
        this.getModel().setValue("dataset", getDataSetId());
        Long bizModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        // View ids per dimension, used for the permission lookups below.
        Map<String, Long> viewsMap = getViewsMap(modelCacheHelper, bizModel);
        // The opener's map takes priority; the default branch runs only when no such map was
        // passed or cached.
        if (dimKeyValueMap.size() != 0) {
            for (Map.Entry<String, List<Long>> entry : dimKeyValueMap.entrySet()) {
                String dimNumber = entry.getKey();
                // Dimensions passed in but not shown on this page are skipped, since they have no
                // control here.
                if (!showDimensionNums.contains(dimNumber)) {
                    continue;
                }
                Long viewId = viewsMap.get(dimNumber);
                List<Long> dimMemValue = entry.getValue();
                String controlKey = dimNumber.toLowerCase();
                if (!SysDimensionEnum.include(dimNumber, true)) {
                    controlKey = customDimKeyMap.get(dimNumber);
                }

                // A null permission set means the ids are used as passed; otherwise, for example,
                // ids 1, 2 and 3 with 2 and 3 readable leave 2 and 3.
                Set<Long> _permissions = DimMembPermHelper.getReadPermMembIds(dimNumber, getModelId(), bizModel, viewId, true);
                // 过滤权限
                if (_permissions != null) {
                    dimMemValue.retainAll(_permissions);
                }
                // The control type decides the value shape: a multi-select control takes the whole
                // id array, a single-select one only the first id.
                if (!dimMemValue.isEmpty()) {
                    Control control = this.getControl(controlKey);
                    if (control instanceof MulBasedataEdit) {
                        this.getModel().setValue(controlKey, dimMemValue.toArray());
                    } else if (control instanceof BasedataEdit) {
                        this.getModel().setValue(controlKey, dimMemValue.get(0));
                    }

                }
            }
        } else {
            // 默认情况
            List<Dimension> dimensions = getShowDimensionList();
            Long bizModelId = modelCacheHelper.getBusModelByDataSet(getDataSetId());
            Map<String, Long> viewMap = getViewsMap(modelCacheHelper, bizModelId);
            Long memberId = 0L;
            for (Dimension dimension : dimensions) {
                String dimNumber = dimension.getNumber();
                String controlKey = dimNumber.toLowerCase();
                if (!SysDimensionEnum.include(dimNumber, true)) {
                    controlKey = customDimKeyMap.get(dimNumber);
                }
                // Model managers get the first member of the dimension's view; other users get the
                // first id of their readable member set in that set's iteration order.
                boolean isModelManager = MemberPermHelper.isModelManager(getModelId());
                Long viewId = viewMap.get(dimNumber);
                if(isModelManager){
                    List<Member> members = modelCacheHelper.getMembers(viewId, dimNumber);
                    if (CollectionUtils.isNotEmpty(members)){
                        memberId = members.get(0).getId();
                    }
                }else{
                    Set<Long> permMembIds = DimMembPermHelper.getReadPermMembIds(dimNumber,getModelId(), bizModelId, viewId, true);
                    if(CollectionUtils.isNotEmpty(permMembIds)){
                        memberId = new ArrayList<>(permMembIds).get(0);
                    }
                }
                // The member id is set as a one-element array whatever the control type.
                this.getModel().setValue(controlKey, new Object[]{memberId});
            }
        }
        this.getModel().endInit();
    }


    /**
     * 缓存自定义维度key的键值对，按照number存入
     *
     * @param customDimKeyMap
     */
    private void cacheCustomDimKeyMap(Map<String, String> customDimKeyMap) {
        // Stored Base64 under customDimKeyMap and read back by getCustomDimKeyMap.
        this.getPageCache().put(CACHE_CUSTOM_DIMKEYMAP, SerializationUtils.serializeToBase64(customDimKeyMap));
    }

    /**
     * 获取自定义维度number和控件key的映射
     *
     * @return
     */
    private Map<String, String> getCustomDimKeyMap() {
        // Maps a custom dimension number to its slot key such as custom0; empty when
        // updateCusDimShowInfo has not run yet.
        String cache_customDimKeyMap = this.getPageCache().get(CACHE_CUSTOM_DIMKEYMAP);
        if (cache_customDimKeyMap != null) {
            return (Map<String, String>) SerializationUtils.deSerializeFromBase64(cache_customDimKeyMap);
        }
        return new HashMap<>();
    }


    /**
     * When opened from a report, dimension views come from the dimViewMap custom param (Base64)
     * rather than from the business model's views in the model cache, so every member lookup on
     * this page uses the report's views.
     */
    private Map<String, Long> getViewsMap(IModelCacheHelper modelCacheHelper, Long bizModelId) {
        if (isFromReport()) {
            return (Map<String, Long>) SerializationUtils.deSerializeFromBase64((String) this.getCustomFormParam("dimViewMap"));
        } else {
            return modelCacheHelper.getViewsByBusModel(bizModelId);
        }
    }

    /**
     * 获取自定义维度
     *
     * @return
     */
    private List<Dimension> getCustomDimensions() {
        // Keeps the shown dimensions that SysDimensionEnum does not list, in the order of
        // getShowDimensionList; this order fixes the custom slot assignment.
        List<Dimension> dimensions = new ArrayList<>(10);
        List<Dimension> showDimensionList = getShowDimensionList();
        for (Dimension dimension : showDimensionList) {
            if (!SysDimensionEnum.include(dimension.getNumber(), true)) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /**
     * Numbers of the shown dimensions, used for membership tests rather than order.
     */
    private Set<String> getShowDimensionNums() {
        Set<String> set = new HashSet<>(16);
        List<Dimension> showDimensionList = getShowDimensionList();
        for (Dimension dimension : showDimensionList) {
            set.add(dimension.getNumber());
        }
        return set;
    }

    /**
     * Loads the main grid. getMainRowDataEntities builds the rows and, through controlMembers, one
     * member map per row; those maps are sent to the balance query in one call, and each row's
     * balance is then looked up by the same control key. Returns early, leaving the grid empty,
     * when there are no rows.
     */
    private void initMainEntryData(Map<String, List<String>> queryParam, Boolean isNeedLoadMore) {
        List<Map<String, String>> controlMembers = new ArrayList<>(16);
        List<RowDataEntity> rowDataEntities = getMainRowDataEntities(queryParam, controlMembers, isNeedLoadMore);
        log.info("rowDataEntities:"+rowDataEntities.size());
        if (CollectionUtils.isEmpty(rowDataEntities)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        Long modelId = getModelId();
        List<String> types = new ArrayList<>(16);
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        Long dataSetId = getDataSetId();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, bizModelId);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        List<String> controlDimensions = instance.getControlDimensions(modelId, dataSetId);
        // Balances are queried only for the month control type, for all row member maps at once.
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(modelId, controlMembers, types, true, true, bizModelId);
        Map<String, BigDecimal> balanceMap = new HashMap<>(16);
        // Balance results are keyed by getCtlKey over the control dimensions; a later result with
        // the same key replaces an earlier one.
        balances.forEach(e -> {
            BigDecimal decimal = balanceMap.put(instance.getCtlKey(e,controlDimensions), e.getBalance());
        });
        // Display format chosen by the last clicked button; when none was clicked the cache holds
        // nothing and getValueByDisplayType falls back to member names.
        String memDisType = this.getPageCache().get(MEM_DISTYPE);
        this.getModel().beginInit();
        // Creates all rows in one call; ints holds their row indexes in the same order as
        // rowDataEntities.
        int[] ints = this.getModel().batchCreateNewEntryRow("entryentity1", rowDataEntities.size());
        int i = 0;
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            Map<String, String> dimMemberValMap = rowDataEntity.getDimMemberValueMap();
            // The row's member numbers are saved as JSON so row clicks, display switching and
            // export can rebuild the row's dimension members without another query.
            this.getModel().setValue("dimkeyvaluemap", (Object) SerializationUtils.toJsonString(dimMemberValMap), ints[i]);
            for (Map.Entry<String, String> entry : dimMemberValMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // A member not found in the cached view leaves its column empty.
                Member member = modelCacheHelper.getMember(key, viewMap.get(key), value);
                if(member != null){
                    String memberValue = this.getValueByDisplayType(member, memDisType);
                    // System dimensions write to e_ plus the lower-cased number, e.g. e_entity;
                    // custom dimensions to e_ plus their slot key, e.g. e_custom0; any other
                    // dimension has no column and is skipped.
                    if (SysDimensionEnum.include(key, true)) {
                        this.getModel().setValue("e_" + key.toLowerCase(), memberValue, ints[i]);
                    } else if (customDimKeyMap.get(key) != null) {
                        this.getModel().setValue("e_" + customDimKeyMap.get(key).toLowerCase(), memberValue, ints[i]);
                    }
                }
            }
            this.getModel().setValue("e_budget", rowDataEntity.getBudget(), ints[i]);
            this.getModel().setValue("e_occupy", rowDataEntity.getOccupy(), ints[i]);
            this.getModel().setValue("e_execute", rowDataEntity.getExecute(), ints[i]);
            this.getModel().setValue("e_initactual", rowDataEntity.getInitActual(), ints[i]);
            this.getModel().setValue("e_budoccupy", rowDataEntity.getBudOccupy(), ints[i]);
            // Looked up with the same getCtlKey used when the balances were stored; a row with no
            // returned balance gets null.
            this.getModel().setValue("e_balance", balanceMap.get(instance.getCtlKey(rowDataEntity.getDimMemberValueMap(),controlDimensions)), ints[i]);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(MIAN_ENTRYENTITY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setCustomDimVisible();
        setICDimVisible();
        this.getView().setEnable(false, "model", "dataset");
        this.getView().setEnable(false, MIAN_ENTRYENTITY, BIZ_ENTRYENTITY);
        updateBillShowField();
        filterSchemeByDataset();
        this.getView().setVisible(!isFromReport(), "reportfilterap");
    }

    /***
     * 设置是否需要显示内部单位
     */
    private void setICDimVisible() {
        // Shows the internal company filter and its grid column only when InternalCompany is among
        // the shown dimensions.
        Set<String> hashSet = getShowDimensionNums();
        boolean isContainIC = hashSet.contains("InternalCompany");
        this.getView().setVisible(isContainIC, "internalcompany", "e_internalcompany");
    }

    /**
     * 设置自定义维度显示的顺序，隐藏掉不需要使用的控件
     *
     */
    private void setCustomDimVisible() {
        // Shows slot i (filter control and grid column) only when i is below the number of custom
        // dimensions and the slot's dimension is shown; every other slot up to nine is hidden. For
        // example, with two custom dimensions, custom0 and custom1 with their columns are shown
        // and custom2 to custom9 are hidden.
        List<String> hideKeys = new ArrayList<>();
        List<String> visibleKeys = new ArrayList<>();
        Set<String> showDimensionNums = getShowDimensionNums();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        int size = customDimKeyMap.size();
        for (int i = 0; i < 10; i++) {
            String f7Key = PRE_F7_CUSTOM + i; // 过滤面板的Basedata控件
            String entryf7Key = PRE_ENTRY_CUSTOM + i;
            if(i < size && showDimensionNums.contains(f7ControlDimNumber.get(f7Key))){
                visibleKeys.add(f7Key);
                visibleKeys.add(entryf7Key);
            }else {
                hideKeys.add(f7Key);
                hideKeys.add(entryf7Key);
            }
        }
        this.getView().setVisible(true, visibleKeys.toArray(new String[0]));
        this.getView().setVisible(false, hideKeys.toArray(new String[0]));
    }

    /**
     * After a saved scheme's values are applied, the scheme list is narrowed to the current
     * dataset again.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        filterSchemeByDataset();
        this.getView().updateView("reportfilterap");
    }

    /**
     * Hooks row clicks on the main grid, hyperlinks on the control-record grid, toolbar items, the
     * model F7 and the filter panel search. Dimension F7 listeners are added for the keys of the
     * cached control-key map, so only controls in that map get the member F7.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl(MIAN_ENTRYENTITY);
        entryGrid.addRowClickListener(this);

        EntryGrid entryGrid1 = (EntryGrid) this.getControl(BIZ_ENTRYENTITY);
        entryGrid1.addHyperClickListener(this);

        this.addItemClickListeners("toolbarap");
        BasedataEdit model = (BasedataEdit) this.getControl("model");
        model.addBeforeF7SelectListener(this);

        this.addF7SelectListener(this::beforeF7Select, getF7ControlDimNumber().keySet().toArray(new String[0]));

        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        Object source = event.getSource();
        if (key.equals("model")) {
            event.getCustomQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(ModelUtil.getModelFilter(this.getView()), null));
        } else if (key.equals("dataset")) {
            event.getCustomQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
        } else if (source instanceof BasedataEdit) {
            dimF7Select(event, key);
        }
    }

    /**
     * 维度F7选择事件
     *
     * @param event
     * @param controlKey
     */
    private void dimF7Select(BeforeF7SelectEvent event, String controlKey) {
        // Opens the member F7 for the dimension behind the control key. Leaf-only selection
        // applies to the version, datatype, currency and metric controls, single selection to the
        // dimensions in singleSelDim, and root selection only to custom slots. For example the
        // version control maps to Version, so its F7 is single-select and leaf-only.
        Object source = event.getSource();
        Long busModel = getModelCacheHelper().getBusModelByDataSet(getDataSetId());
        if (source instanceof BasedataEdit) {
            Long modelId = getModelId();
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, getCurrentDimNumber(controlKey)), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busModel);
            f7Param.setDatasetId(getDataSetId());
            f7Param.setOnlySelLeaf(isOnlyLeaf(controlKey));
            f7Param.setMultiSelect(!singleSelDim.contains(getCurrentDimNumber(controlKey)));
            f7Param.setCanSelectRoot(controlKey.startsWith("custom"));
            NewF7Utils.openF7(event, f7Param);
        }
    }

    /**
     * 判断值是否是只能选择末级
     *
     * @param controlKey
     * @return
     */
    private boolean isOnlyLeaf(String controlKey) {
        // Tests control keys, not dimension numbers, so only the lower-cased keys of these system
        // dimensions match.
        return "version".equals(controlKey)
                || "datatype".equals(controlKey)
                || "currency".equals(controlKey)
                || "metric".equals(controlKey);
    }

    /**
     * 获取F7控件对应的维度number
     *
     * @param controlKey
     * @return
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // 可以直接根据控件的key去取缓存
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        // Returns null for a key not in the cached map.
        return f7ControlDimNumber.get(controlKey);
    }

    /**
     * Only clicks on the main grid reload control records; clicks on the tree grid's rows do
     * nothing here.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if(MIAN_ENTRYENTITY.equals(entryKey)){
            refreshControlRecord();
        }
    }

    /**
     * 获取选中的主分录项控制记录，需要再转化为单据控制记录，这样才好分组
     */
    private void refreshControlRecord() {
        // With no row selected the control-record grid is emptied; otherwise it is rebuilt from
        // the records of all selected rows, and the extra bill field columns are set up again.
        int[] selectRows = getSelectRow();
        if (selectRows.length == 0) {
            this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
            return;
        }
        List<BizRowDataEntity> selRowBizRowDataEntities = getBizRowDataEntities(false, false);
        updateBizRowDataEntity(selRowBizRowDataEntities);
        updateBillShowField();
    }

    /**
     * Builds the control-record rows for the selected rows, or all rows when isAll. It queries the
     * business model's control-record table for the rows' members, then the writeback records that
     * reference the returned bills, looks up names, users, operations and extra bill fields, and
     * hands all of it to buildBizRowDataEntities. Returns an empty list when there are no rows, no
     * table or no records, and throws when no dimensions are shown.
     */
    private List<BizRowDataEntity> getBizRowDataEntities(boolean isAll, boolean isExport) {
        Set<String> dimMemberKeySet = new HashSet<>(16);
        Map<String, Set<String>> rowDimMemberInfo = getRowDimMemberInfo(isAll, dimMemberKeySet);
        if (rowDimMemberInfo.size() == 0) {
            return new ArrayList<>(0);
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long busModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, busModel);
        // The control-record table is named after the business model id, e.g. business model 123
        // gives t_eb_cr123; a missing table means no records.
        String crTable = "t_eb_cr" + busModel;
        if (!DB.exitsTable(BgBaseConstant.epm, crTable)) {
            return new ArrayList<>(0);
        }
        BizModel bizModel = getBizModel(crTable);
        if (!bizModel.isEBByModel() && bizModel.getDimensions() == null) {
            // 获取失败，维度对象为空
            return new ArrayList<>(0);
        }
        List<Dimension> showDimensionList = getShowDimensionList();
        if (CollectionUtils.isEmpty(showDimensionList)) {
            throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。",
                    "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        // The SQL uses one IN list per dimension, so it can match member combinations that no
        // selected row has. For example rows (A, X) and (B, Y) also let (A, Y) through;
        // queryControlRecords drops such records by checking dimMemberKeySet.
        SqlBuilder sqlBuilder = buildQueryControlRecordWhereStr(rowDimMemberInfo, modelCacheHelper, showDimensionList, bizModel, false);
        List<BgControlRecord> bgControlRecords = queryControlRecords(sqlBuilder, modelCacheHelper, showDimensionList, bizModel, false, dimMemberKeySet, isExport);
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return new ArrayList<>(0);
        }
        // Writeback records are read without the budget period condition and matched by frefbizid,
        // so writebacks from other periods are found too.
        List<BgControlRecord> relBillControlRecords = queryRelBillControlRecords(rowDimMemberInfo, modelCacheHelper, showDimensionList, bizModel, bgControlRecords, isExport);
        // 反写的金额和反写生成的多张关联单据，需要特殊处理
        Map<String, BigDecimal> relBillNwrifAmount = getRelBillNwriteAmount(relBillControlRecords);
        Map<String, String> relBillNumbers = getRelBillNumber(relBillControlRecords);

        // 缓存下单据的id和单据编号的关系,后面处理超链的时候要用到
        cacheBillInfo(bgControlRecords, relBillControlRecords);
        // 操作名称
        Map<String, String> operationNameMap = queryOperationName(bgControlRecords);
        // 申请人
        Map<Long, String> usernameMap = queryUserName(bgControlRecords);
        // 单据类型
        Set<String> entityNumbers = bgControlRecords.stream().map(AbstractBgControlRecord::getEntityNumber).collect(Collectors.toSet());
        // Bill type names by entity number, shown as the bill type.
        Map<String, String> billTypeName = getBillTypeName(entityNumbers);

        // Names for the basedata references recorded in each record's serialized JSON, preferred
        // over model members when the rows are built.
        Map<String, Map<Long, String>> reqFieldInfo = getReqFieldInfo(bgControlRecords);

        // 业务组织维度值
        Set<Long> reqOrgUnitIds = bgControlRecords.stream().map(AbstractBgControlRecord::getReqOrgUnitId).collect(Collectors.toSet());
        Map<Long, String> reqOrgUnitMap = getReqOrgUnitMember(reqOrgUnitIds, modelCacheHelper, viewMap.get("Entity"));
        // 费用项目维度值
        Set<Long> reqAccountIds = bgControlRecords.stream().map(AbstractBgControlRecord::getReqAccountId).collect(Collectors.toSet());
        Map<Long, String> reqAccountMap = getReqAccountMember(reqAccountIds, modelCacheHelper);
        // 更新设置单据中需要显示的字段
        List<String> needShowFiled = updateBillShowField();
        // 单据中需要显示的字段的值
        Map<String, String[]> billShowFiledValue = getBillShowFiledValue(needShowFiled, bgControlRecords);

        return buildBizRowDataEntities(modelCacheHelper, bgControlRecords, relBillNwrifAmount, operationNameMap, usernameMap, relBillNumbers,
                billTypeName, reqOrgUnitMap, reqAccountMap, billShowFiledValue, needShowFiled, reqFieldInfo);
    }


    /**
     * Records each bill twice in the page cache: bill number to [entity number, bill id] and bill
     * id to [entity number, bill number], so a hyperlink can resolve a bill from either value. For
     * example a bill with number N1 and id 7 gives N1 to [entity, 7] and 7 to [entity, N1]. Later
     * records overwrite earlier ones with the same key.
     */
    private void cacheBillInfo(List<BgControlRecord> bgControlRecords, List<BgControlRecord> relBillControlRecords) {
        Map<String, String[]> billInfos = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(bgControlRecords)) {
            for (BgControlRecord bgControlRecord : bgControlRecords) {
                String[] billInfo = new String[2];
                billInfo[0] = bgControlRecord.getEntityNumber();
                billInfo[1] = bgControlRecord.getBizId();
                billInfos.put(bgControlRecord.getBizNumber(), billInfo);
                String[] billInfo1 = new String[2];
                billInfo1[0] = bgControlRecord.getEntityNumber();
                billInfo1[1] = bgControlRecord.getBizNumber();
                billInfos.put(bgControlRecord.getBizId(), billInfo1);
            }
        }
        if (CollectionUtils.isNotEmpty(relBillControlRecords)) {
            for (BgControlRecord bgControlRecord : relBillControlRecords) {
                String[] billInfo = new String[2];
                billInfo[0] = bgControlRecord.getEntityNumber();
                billInfo[1] = bgControlRecord.getBizId();
                billInfos.put(bgControlRecord.getBizNumber(), billInfo);
                String[] billInfo1 = new String[2];
                billInfo1[0] = bgControlRecord.getEntityNumber();
                billInfo1[1] = bgControlRecord.getBizNumber();
                billInfos.put(bgControlRecord.getBizId(), billInfo1);
            }
        }
        getPageCache().put(CACHE_BILL_INFO, SerializationUtils.serializeToBase64(billInfos));
    }

    /**
     * Throws when the cache entry is gone, since hyperlinks cannot be resolved without it.
     */
    private Map<String, String[]> getBillInfos() {
        String cache = getPageCache().get(CACHE_BILL_INFO);
        if (cache == null) {
            throw new KDBizException(ResManager.loadKDString("无法找到单据的缓存信息，页面可能已过期，请重新打开。",
                    "RelQueryExecuteRecordPlugin_39", "epm-eb-formplugin", new Object[0]));
        }
        return (Map<String, String[]>) SerializationUtils.deSerializeFromBase64(cache);
    }

    /**
     * Accepts either a bill number or a bill id, because cacheBillInfo stores both; returns null
     * for an unknown value.
     */
    private String[] getCurBillInfo(String billNumberOrBillId) {
        return getBillInfos().get(billNumberOrBillId);
    }

    /**
     * 获取选中行数据的所有维度的成员信息，存放在集合中，方便处理，比如查询；其中如果是显示全部的话，那么就是所有维度所有的成员，因为要查询所有数据，予以过滤
     * 如果是只查看单条动态条件对查询到的控制记录进行过滤
     *
     * @return
     */
    private Map<String, Set<String>> getRowDimMemberInfo(boolean isAll, Set<String> dimMemberKeySet) {
        // Collects, for each dimension, the set of member numbers used by the chosen rows, and
        // adds each row's member key to dimMemberKeySet. For example rows {Entity: E1, Account:
        // A1} and {Entity: E2, Account: A1} give Entity to {E1, E2} and Account to {A1}. A row
        // without its member JSON throws, as the grid no longer matches the data.
        Map<String, Set<String>> rowDimMemberInfo = new HashMap<>(16);
        List<Dimension> showDimensionList = getShowDimensionList();
        if (isAll) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                for (DynamicObject object : entryEntity) {
                    String dimKeyValueMapJson = object.getString("dimkeyvaluemap");
                    if (dimKeyValueMapJson == null) {
                        throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。",
                                "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
                    }
                    Map<String, String> dimKeyValueMap = (Map<String, String>) SerializationUtils.fromJsonString(dimKeyValueMapJson, Map.class);
                    for (Map.Entry<String, String> entry : dimKeyValueMap.entrySet()) {
                        Set<String> memNums = rowDimMemberInfo.computeIfAbsent(entry.getKey(), e -> new HashSet<>(10));
                        memNums.add(entry.getValue());
                    }
                    // The key uses the same dimension order and ignored dimensions as
                    // getMemberKeyByControlRecord, so records can be matched back to this row.
                    dimMemberKeySet.add(getMemberKeyByDimGroupInfo(dimKeyValueMap, showDimensionList));
                }
            }
        } else {
            int[] selectRows = getSelectRow();
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    Object dimKeyValueMapJson = this.getModel().getValue("dimkeyvaluemap", selectRow);
                    if (dimKeyValueMapJson == null) {
                        throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。",
                                "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
                    }
                    Map<String, String> dimKeyValueMap = (Map<String, String>) SerializationUtils.fromJsonString(dimKeyValueMapJson.toString(), Map.class);
                    for (Map.Entry<String, String> entry : dimKeyValueMap.entrySet()) {
                        Set<String> memNums = rowDimMemberInfo.computeIfAbsent(entry.getKey(), e -> new HashSet<>(10));
                        memNums.add(entry.getValue());
                    }
                    dimMemberKeySet.add(getMemberKeyByDimGroupInfo(dimKeyValueMap, showDimensionList));
                }
            }
        }
        return rowDimMemberInfo;
    }

    /**
     * 构建联查单据控制记录查询时的查询条件SQL
     *
     * @param rowDimMemberInfo
     * @param modelCacheHelper
     * @param showDimensionList
     * @param model
     * @param isQueryRelBill
     * @return
     */
    private SqlBuilder buildQueryControlRecordWhereStr(Map<String, Set<String>> rowDimMemberInfo,
                                                       IModelCacheHelper modelCacheHelper,
                                                       List<Dimension> showDimensionList,
                                                       BizModel model,
                                                       boolean isQueryRelBill) {
        // Starts from the base select of the control-record table for this model, with the model
        // id bound as a parameter, then appends the member conditions.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(BgControlRecordUtils.getSql(model).toString());
        sqlBuilder.append(" where ");
        sqlBuilder.append(" fmodelid = ? ", modelCacheHelper.getModelobj().getId());

        // 维度值过滤
        fillMemFilterSqlFilter(rowDimMemberInfo, modelCacheHelper, showDimensionList, sqlBuilder, isQueryRelBill);

        // 主查询只取非反写的记录及跨期的反写记录
        if (!isQueryRelBill) {
            // Keeps records whose frefbizid equals a single space, plus records with a reference
            // whose occurrence period is non-zero and differs from the budget period; same-period
            // writebacks are left to the related-bill query.
            sqlBuilder.append(" and  (");
            sqlBuilder.append("frefbizid = ' ' ");
            sqlBuilder.append("or (frefbizid != ' ' and foccperiodid != 0 and fbgperiodid != foccperiodid)");
            sqlBuilder.append(")");
        }
        return sqlBuilder;
    }

    /**
     * 填充SQL过滤信息
     *
     * @param rowDimMemberInfo
     * @param modelCacheHelper
     * @param showDimensionList
     * @param sqlBuilder
     * @param isQueryRelBill
     */
    private void fillMemFilterSqlFilter(Map<String, Set<String>> rowDimMemberInfo,
                                        IModelCacheHelper modelCacheHelper,
                                        List<Dimension> showDimensionList,
                                        SqlBuilder sqlBuilder,
                                        boolean isQueryRelBill) {
        // Appends one condition per shown dimension. ChangeType is limited to the Occupation and
        // Execute members, AuditTrail to EntityInput, DataType to Actual and Version to ACTUAL;
        // any other dimension is limited to the ids of the rows' member numbers. Numbers missing
        // from the cache are left out, and an ordinary dimension with no resolved ids adds no
        // condition.
        Map<String, String> bgMdRecordFields = BgControlRecordUtils.getBgMdRecordFields();
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, getBizModelId());
        for (Dimension dimension : showDimensionList) {
            String dimNumber = dimension.getNumber();
            String field = bgMdRecordFields.get(dimNumber);
            if (dimNumber.equals("ChangeType")) {
                Long viewId = viewMap.get("ChangeType");
                List<Object> members = new ArrayList<>(2);
                Member occupy = modelCacheHelper.getMember(dimNumber, viewId, "Occupation");
                Member execute = modelCacheHelper.getMember(dimNumber, viewId, "Execute");
                if (occupy != null) {
                    members.add(occupy.getId());
                }
                if (execute != null) {
                    members.add(execute.getId());
                }
                sqlBuilder.append(" and ").appendIn(field, members);
            } else if (dimNumber.equals("AuditTrail")) {
                // These three members are looked up with a null view id, unlike ChangeType, which
                // uses the dimension's view from the view map.
                Member entityInput = modelCacheHelper.getMember(dimNumber, null, "EntityInput");
                if (entityInput != null) {
                    sqlBuilder.append(" and ").append(field).append(" = ? ", entityInput.getId());
                }
            } else if (dimNumber.equals("DataType")) {
                Member actual = modelCacheHelper.getMember(dimNumber, null, "Actual");
                if (actual != null) {
                    sqlBuilder.append(" and ").append(field).append(" = ? ", actual.getId());
                }
            } else if (dimNumber.equals("Version")) {
                Member version = modelCacheHelper.getMember(dimNumber, null, "ACTUAL");
                if (version != null) {
                    sqlBuilder.append(" and ").append(field).append(" = ? ", version.getId());
                }
            } else if (isQueryRelBill) {
                //查询关联单据时，不用考虑预算期间
                if (dimNumber.equals("BudgetPeriod")) {

                } else if (!SysDimensionEnum.include(dimNumber, true)) {
                    Set<String> memNumbers = rowDimMemberInfo.get(dimNumber);
                    List<Object> memberIds = new ArrayList<>(memNumbers.size());
                    for (String memNumber : memNumbers) {
                        Member cusMember = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memNumber);
                        if (cusMember != null) {
                            memberIds.add(cusMember.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(memberIds)) {
                        // Custom dimensions are stored in numbered user-defined columns: a field
                        // mapping of dim3 becomes fuserdefinedid3.
                        String index = dimension.getFieldMapped().replaceAll("dim", "");
                        sqlBuilder.append(" and ").appendIn("fuserdefinedid" + index, memberIds);
                    }
                } else {
                    Set<String> memNumbers = rowDimMemberInfo.get(dimNumber);
                    List<Object> memberIds = new ArrayList<>(memNumbers.size());
                    for (String memNumber : memNumbers) {
                        Member member = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memNumber);
                        if (member != null) {
                            memberIds.add(member.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(memberIds)) {
                        sqlBuilder.append(" and ").appendIn(field, memberIds);
                    }
                }
            } else {
                if (!SysDimensionEnum.include(dimNumber, true)) {
                    Set<String> memNumbers = rowDimMemberInfo.get(dimNumber);
                    List<Object> memberIds = new ArrayList<>(memNumbers.size());
                    for (String memNumber : memNumbers) {
                        Member cusMember = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memNumber);
                        if (cusMember != null) {
                            memberIds.add(cusMember.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(memberIds)) {
                        String index = dimension.getFieldMapped().replaceAll("dim", "");
                        sqlBuilder.append(" and ").appendIn("fuserdefinedid" + index, memberIds);
                    }
                } else {
                    Set<String> memNumbers = rowDimMemberInfo.get(dimNumber);
                    List<Object> memberIds = new ArrayList<>(memNumbers.size());
                    for (String memNumber : memNumbers) {
                        Member member = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memNumber);
                        if (member != null) {
                            memberIds.add(member.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(memberIds)) {
                        sqlBuilder.append(" and ").appendIn(field, memberIds);
                    }
                }
            }
        }
    }

    /**
     * 查询控制记录并将其转为对外数据格式，主查询时按选中行的维度成员过滤
     *
     * @param sqlBuilder
     * @param showDimensionList
     * @param model
     * @param isQueryRelBill
     * @param dimMemberKeySet
     */
    private List<BgControlRecord> queryControlRecords(SqlBuilder sqlBuilder,
                                                      IModelCacheHelper modelCacheHelper,
                                                      List<Dimension> showDimensionList,
                                                      BizModel model,
                                                      boolean isQueryRelBill,
                                                      Set<String> dimMemberKeySet,
                                                      boolean isExport) {
        // Reads the query into BgControlRecord objects and resolves each id column to a
        // model-cache member for its number and name. In the main query (isQueryRelBill false) a
        // record is kept only when its member key is in dimMemberKeySet, where null keeps all, and
        // the result is sorted; related-bill results come back in read order. Reading stops at the
        // export or query cap with a tip.
        List<BgControlRecord> records = new LinkedList<>();
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, getBizModelId());
        // try-with-resources closes the DataSet even when reading stops early at a cap.
        try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sqlBuilder);) {
            if (ds != null) {
                BgControlRecord record = null;
                kd.epm.eb.common.model.Member member = null;
                String field = null;
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    record = new BgControlRecord();
                    record.setId(row.getLong("fid"));
                    record.setModelId(row.getLong("fmodelid"));
                    record.setEntityNumber(row.getString("fentitynumber"));
                    record.setBizId(row.getString("fbizid"));
                    record.setBizNumber(row.getString("fbiznumber"));
                    record.setOperation(row.getString("foperation"));
                    record.setAmount(row.getBigDecimal("famount"));
                    record.setBizModel(model);
                    record.setRefBizId(row.getString("frefbizid"));
                    record.setCreator(row.getLong("fcreatorid"));
                    record.setCreateTime(row.getDate("fcreatetime"));
                    try {
                        record.setSerialJson(row.getString("fserialtextjson"));
                    } catch (Throwable ignored) {
                    }
                    // 发生期间
                    Member occPeriod = modelCacheHelper.getMember("BudgetPeriod", 0L, row.getLong("foccperiodid"));
                    if (occPeriod != null) {
                        record.setOccPeriod(new kd.epm.eb.common.model.Member(occPeriod.getId(), occPeriod.getName(), occPeriod.getNumber()));
                    }
                    // 业务组织
                    record.setReqOrgUnit(new kd.epm.eb.common.model.Member(row.getLong("freqorgunitid")));
                    Member entity = modelCacheHelper.getMember("Entity", viewMap.get("Entity"), record.getReqOrgUnit().getId());
                    if (entity != null) {
                        record.getReqOrgUnit().setNumber(entity.getNumber());
                        record.getReqOrgUnit().setName(entity.getName());
                    }
                    // 费用项目
                    record.setReqAccount(new kd.epm.eb.common.model.Member(row.getLong("freqaccountid")));
                    Member account = modelCacheHelper.getMember("Account", 0L, record.getReqAccount().getId());
                    if (account != null) {
                        record.getReqAccount().setNumber(account.getNumber());
                        record.getReqAccount().setName(account.getName());
                    }
                    // 其余维度
                    Map<String, String> fields = BgControlRecordUtils.getCommFields(model);

                    String number;
                    for (kd.epm.eb.common.model.Dimension dimension : model.getDimensions()) {
                        // User-defined dimensions read their member id from their own column; the
                        // rest use the common field map.
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            field = BgControlUtils.getUserDefinedIdField(dimension);
                        } else {
                            field = fields.get(dimension.getNumber());
                        }
                        // An id not found in the model cache keeps only its id, with no number or
                        // name.
                        member = new kd.epm.eb.common.model.Member(row.getLong(field));
                        Member member1 = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), member.getId());
                        if (member1 != null) {
                            number = member1.getNumber();
                            member.setNumber(number);
                            member.setName(member1.getName());
                        }
                        member.setDimension(dimension);
                        record.setMember(member);
                    }

                    // 若是主查询，则过滤
                    if (!isQueryRelBill) {
                        // Drops records whose member combination no selected row has, which the
                        // per-dimension IN lists let through.
                        String memberKeyByControlRecord = getMemberKeyByControlRecord(record, showDimensionList);
                        if (dimMemberKeySet != null && !dimMemberKeySet.contains(memberKeyByControlRecord)) {
                            continue;
                        }
                    }
                    // 放入记录
                    records.add(record);
                    // The check follows the add, so exactly the cap's number of records is
                    // returned when it is reached, and the rest of the result set is not read.
                    if (isExport && records.size() >= MAX_EXPORT_CONTROL_RECORD_ROW) {
                        this.getView().showTipNotification(ResManager.loadResFormat("数据量过大，请分批导出，只导出前%1行控制记录。",
                                "RelQueryExecuteRecordPlugin_41", "epm-eb-formplugin", MAX_EXPORT_CONTROL_RECORD_ROW), MAX_EXPORT_GROUP_COUNT);
                        break;
                    } else if (!isExport && records.size() >= MAX_QUERY_CONTROL_RECORD_ROW) {
                        this.getView().showTipNotification(ResManager.loadResFormat("数据量过大，请分批查询，只返回前%1行控制记录。",
                                "RelQueryExecuteRecordPlugin_42", "epm-eb-formplugin", MAX_QUERY_CONTROL_RECORD_ROW), MAX_EXPORT_GROUP_COUNT);
                        break;
                    }
                }
            }
        }
        if (!isQueryRelBill) {
            sortBgControlRecords(records);
        }
        return records;
    }

    /**
     * 重新排列查询到的控制记录
     *
     * @param controlRecords
     */
    private void sortBgControlRecords(List<BgControlRecord> controlRecords) {
        // Orders records by the member numbers of the mapped dimensions in sortWayList order,
        // ignoring case; ties go to bill number, then writeback flag, then creation time. The
        // order matters because combineControlRecords only merges neighbouring rows.
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        controlRecords.sort((o1, o2) -> {
            int seq = -1;
            for (String key : sortWayList) {
                String dimNumber = f7ControlDimNumber.get(key);
                // 维度区分
                if (dimNumber == null) {
                    continue;
                }
                String dimMem1 = o1.getMemberNumber(dimNumber);
                String dimMem2 = o2.getMemberNumber(dimNumber);
                // The first dimension whose numbers differ decides; e.g. entity E1 against E2
                // gives a negative result without comparing accounts.
                seq = dimMem1.compareToIgnoreCase(dimMem2);
                if (dimMem1.compareToIgnoreCase(dimMem2) != 0) {
                    break;
                }
            }
            if (seq == 0) {
                // 按照单据编号排序
                seq = o1.getBizNumber().compareToIgnoreCase(o2.getBizNumber());
                if (seq == 0) {
                    // 反写数据排在前面
                    Boolean isNwrite1 = StringUtils.isBlank(o1.getRefBizId());
                    Boolean isNwrite2 = StringUtils.isBlank(o2.getRefBizId());
                    seq = isNwrite1.compareTo(isNwrite2);
                }
                if (seq == 0) {
                    // 按照创建时间排序
                    seq = o1.getCreateTime().compareTo(o2.getCreateTime());
                }
            }
            return seq;
        });
    }

    private List<BgControlRecord> queryRelBillControlRecords(Map<String, Set<String>> rowDimMemberInfo,
                                                             IModelCacheHelper modelCacheHelper,
                                                             List<Dimension> showDimensionList,
                                                             BizModel model,
                                                             List<BgControlRecord> bgControlRecords,
                                                             boolean isExport) {
        // Returns an empty list when there are no main records or none of them has a bill id.
        List<BgControlRecord> controlRecords = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return controlRecords;
        }
        List<Object> bizIds = new ArrayList<>();
        // 为了匹配到所有相关的发生控制记录，不仅仅需要获取关联单据的反写记录，后面过滤的时候还需要获取相关的发生控制记录
        bgControlRecords.forEach(e -> {
            if (StringUtils.isNotBlank(e.getBizId())) {
                bizIds.add(e.getBizId());
            }
        });
        if (CollectionUtils.isEmpty(bizIds)) {
            return controlRecords;
        }
        SqlBuilder sqlBuilder = buildQueryControlRecordWhereStr(rowDimMemberInfo, modelCacheHelper, showDimensionList, model, true);
        // Only records that reference one of the main records' bill ids are read.
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("frefbizid", bizIds);
        controlRecords = queryControlRecords(sqlBuilder, modelCacheHelper, showDimensionList, model, true, null, isExport);
        return controlRecords;
    }

    /**
     * 获取关联单据的反写金额，储存格式为 成员key+关联单据id :金额
     *
     * @param controlRecords
     * @return
     */
    private Map<String, BigDecimal> getRelBillNwriteAmount(List<BgControlRecord> controlRecords) {
        // Sums same-period writeback amounts per getMemberKey(false) plus referenced bill id. For
        // example two writebacks of -30 and -10 against bill B1 at key K give K plus B1 mapped to
        // -40, which buildBizRowDataEntities sets as the writeback of B1's row. Cross-period
        // writebacks are skipped here, because the main query returns them as rows of their own.
        Map<String, BigDecimal> relBillNwritAmount = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : controlRecords) {
            // 只处理同期的，跨期的跳过
            Long occPeriodId = bgControlRecord.getOccPeriodId();
            Long curPeriodId = bgControlRecord.getMember("BudgetPeriod").getId();
            if (IDUtils.isNotEmptyLong(occPeriodId) && !IDUtils.equals(occPeriodId, curPeriodId)) {  // 跨期
                continue;
            }
            String signKey = bgControlRecord.getMemberKey(false) + bgControlRecord.getRefBizId();
            relBillNwritAmount.merge(signKey, bgControlRecord.getAmount(), BigDecimal::add);
        }
        return relBillNwritAmount;
    }

    /**
     * 构建维度信息的单据编号集合，用于显示在一行中
     *
     * @param controlRecords
     * @return
     */
    private Map<String, String> getRelBillNumber(List<BgControlRecord> controlRecords) {
        // Joins the bill numbers of referencing records per member key, change type number and
        // referenced bill id, separated by semicolons; e.g. N2 and N3 against bill B1 give
        // "N2;N3". A number already in the joined string is not added again, and records without a
        // ChangeType member are skipped.
        Map<String, String> relBillNumbers = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : controlRecords) {
            String bizNumber = bgControlRecord.getBizNumber();
            kd.epm.eb.common.model.Member member = bgControlRecord.getMember("ChangeType");
            if (member == null) {
                continue;
            }
            String signKey = bgControlRecord.getMemberKey(true) + member.getNumber() + bgControlRecord.getRefBizId();
            if (relBillNumbers.get(signKey) != null && relBillNumbers.get(signKey).contains(bizNumber)) {
                continue;
            }
            relBillNumbers.merge(signKey, bizNumber, (a, b) -> a + ";" + b);
        }
        return relBillNumbers;
    }

    /**
     * 组装数据
     *
     * @param orCreate
     * @param bgControlRecords
     * @param relBillNwrifAmount
     * @param operationNameMap
     * @param usernameMap
     * @param relBillNumberStrMap
     * @param billTypeName
     * @param reqOrgUnitMap
     * @param reqAccountMap
     * @param billShowFiledValue
     * @param needShowFiled
     * @return
     */
    private List<BizRowDataEntity> buildBizRowDataEntities(IModelCacheHelper orCreate,
                                                           List<BgControlRecord> bgControlRecords,
                                                           Map<String, BigDecimal> relBillNwrifAmount,
                                                           Map<String, String> operationNameMap,
                                                           Map<Long, String> usernameMap,
                                                           Map<String, String> relBillNumberStrMap,
                                                           Map<String, String> billTypeName,
                                                           Map<Long, String> reqOrgUnitMap,
                                                           Map<Long, String> reqAccountMap,
                                                           Map<String, String[]> billShowFiledValue,
                                                           List<String> needShowFiled,
                                                           Map<String, Map<Long, String>> reqFieldInfo
    ) {
        // Turns each control record into a grid row. Org unit and account names prefer the names
        // from the record's basedata references, then model members, then the fallback lookups;
        // period, currency, bill data, user and operation follow, and the amount columns depend on
        // change type and period. Records whose change type is not in the cache are dropped, and
        // rows are merged at the end when the combine option is on.
        List<BizRowDataEntity> bizRowDataEntities = new ArrayList<>();
        if (bgControlRecords != null && bgControlRecords.size() > 0) {
            List<Dimension> showDimensionList = getShowDimensionList();
            Map<String, Long> viewMap = getViewsMap(orCreate, getBizModelId());
            for (BgControlRecord bgControlRecord : bgControlRecords) {
                kd.epm.eb.common.model.Member changeType = bgControlRecord.getMember(SysDimensionEnum.ChangeType.getNumber());
                // 获取变更类型
                Member changeMember = orCreate.getMember(SysDimensionEnum.ChangeType.getNumber(),
                        viewMap.get(SysDimensionEnum.ChangeType.getNumber()),
                        changeType.getId());
                if (changeMember == null) {
                    continue;
                }
                BigDecimal amount = bgControlRecord.getAmount();
                String bizId = bgControlRecord.getBizId();
                BizRowDataEntity bizRowDataEntity = new BizRowDataEntity();
                // 获取业务组织
                if (!reqFieldInfo.isEmpty()
                        && StringUtils.isNotEmpty(bgControlRecord.getReqEntBaseData())
                        && IDUtils.isNotEmptyLong(bgControlRecord.getReqEntId())
                        && reqFieldInfo.get(bgControlRecord.getReqEntBaseData()) != null
                        && StringUtils.isNotEmpty(reqFieldInfo.get(bgControlRecord.getReqEntBaseData()).get(bgControlRecord.getReqEntId()))) {
                    bizRowDataEntity.setOrgunit(reqFieldInfo.get(bgControlRecord.getReqEntBaseData()).get(bgControlRecord.getReqEntId()));
                } else {
                    Member orgMember = orCreate.getMember("Entity",
                            viewMap.get("Entity"),
                            bgControlRecord.getReqOrgUnitId());
                    if (orgMember != null) {
                        bizRowDataEntity.setOrgunit(orgMember.getName());
                    } else {
                        bizRowDataEntity.setOrgunit(reqOrgUnitMap.get(bgControlRecord.getReqOrgUnitId()));
                    }
                }
                // 费用项目
                if (!reqFieldInfo.isEmpty()
                        && StringUtils.isNotEmpty(bgControlRecord.getReqAccBaseData())
                        && IDUtils.isNotEmptyLong(bgControlRecord.getReqAccId())
                        && reqFieldInfo.get(bgControlRecord.getReqAccBaseData()) != null
                        && StringUtils.isNotEmpty(reqFieldInfo.get(bgControlRecord.getReqAccBaseData()).get(bgControlRecord.getReqAccId()))) {
                    bizRowDataEntity.setAccount(reqFieldInfo.get(bgControlRecord.getReqAccBaseData()).get(bgControlRecord.getReqAccId()));
                } else {
                    Member accountMember = orCreate.getMember("Account",
                            0L,
                            bgControlRecord.getReqAccountId());
                    if (accountMember != null) {
                        bizRowDataEntity.setAccount(accountMember.getName());
                    } else {
                        bizRowDataEntity.setAccount(reqAccountMap.get(bgControlRecord.getReqAccountId()));
                    }
                }
                // 预算期间
                Member periodMember = orCreate.getMember("BudgetPeriod",
                        0L,
                        bgControlRecord.getMember("BudgetPeriod").getId());
                if (periodMember != null) {
                    bizRowDataEntity.setPeriod(periodMember.getName());
                }
                // 币种
                Member currencyMember = orCreate.getMember("Currency",
                        0L,
                        bgControlRecord.getMember("Currency").getId());
                if (currencyMember != null) {
                    bizRowDataEntity.setCurrency(currencyMember.getName());
                }
                // 单据类型名称
                bizRowDataEntity.setEntitynumber(bgControlRecord.getEntityNumber());
                bizRowDataEntity.setBillTypeName(billTypeName.get(bgControlRecord.getEntityNumber()));
                bizRowDataEntity.setBizId(bgControlRecord.getBizId());
                // 变更类型编码
                bizRowDataEntity.setChangeTypeMemNumber(changeMember.getNumber());
                // 单据编号
                bizRowDataEntity.setBiznumber(bgControlRecord.getBizNumber());
                // 单据信息（金额除外）
                if (needShowFiled.size() > 0) {
                    // A bill with no extra field values gets an array of nulls of the right
                    // length, so the columns still line up.
                    bizRowDataEntity.setBillShowFiledValue(billShowFiledValue.getOrDefault(bgControlRecord.getBizNumber(), new String[needShowFiled.size()]));
                }
                // 申请人
                bizRowDataEntity.setUserId(bgControlRecord.getCreator());

                // The applier, when set, replaces the creator as the shown user.
                Long applierId = bgControlRecord.getApplierId();
                if (IDUtils.isNotNull(applierId)) {
                    bizRowDataEntity.setUserId(applierId);
                }
                bizRowDataEntity.setUserName(usernameMap.get(bizRowDataEntity.getUserId()));
                // 创建时间
                bizRowDataEntity.setCreatetime(bgControlRecord.getCreateTime());
                // 合并用的key
                bizRowDataEntity.setMemberKey(getMemberKeyByControlRecord(bgControlRecord, showDimensionList));

                // 扣减动作
                String operationName = bgControlRecord.getOperation();
                // Operation names are keyed by entity number, underscore and operation; without a
                // match the raw operation number is shown.
                if (operationNameMap.get(bgControlRecord.getEntityNumber() + "_" + bgControlRecord.getOperation()) != null) {
                    operationName = operationNameMap.get(bgControlRecord.getEntityNumber() + "_" + bgControlRecord.getOperation());
                }
                bizRowDataEntity.setOperation(operationName);
                // 设置金额
                Long occPeriodId = bgControlRecord.getOccPeriodId();
                Long curPeriodId = bgControlRecord.getMember("BudgetPeriod").getId();
                // A record whose occurrence period is set and differs from its budget period is a
                // cross-period writeback: its amount goes to the matching writeback column and it
                // gets no related-bill numbers.
                if (IDUtils.isNotEmptyLong(occPeriodId) && !IDUtils.equals(occPeriodId, curPeriodId)) {  // 跨期的
                    bizRowDataEntity.setDiffPeriod(true);
                    if ("Occupation".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setNwriteoff(amount);
                    } else if ("Execute".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setNwriteexecute(amount);
                    }
                } else {
                    // 同期的
                    if ("Occupation".equals(changeMember.getNumber())) {
                        // For a same-period occupation the left occupation is occupation plus
                        // summed writeback; e.g. occupation 100 and writeback -40 give 60. With no
                        // writebacks both columns stay empty.
                        bizRowDataEntity.setOccupy(amount);
                        // 反写数
                        BigDecimal bigDecimal = relBillNwrifAmount.get(bgControlRecord.getMemberKey(false) + bizId);
                        if (bigDecimal != null) {
                            bizRowDataEntity.setNwriteoff(bigDecimal);
                            bizRowDataEntity.setNleftoccupy(amount.add(bigDecimal));
                        }
                    } else if ("Execute".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setExecute(amount);
                        // 反写数
                        BigDecimal bigDecimal = relBillNwrifAmount.get(bgControlRecord.getMemberKey(false) + bizId);
                        if (bigDecimal != null) {
                            bizRowDataEntity.setNwriteexecute(bigDecimal);
                        }
                    }
                    // 关联单据编号
                    String relBillNumbers = relBillNumberStrMap.get(bgControlRecord.getMemberKey(true) + changeMember.getNumber() + bizId);
                    bizRowDataEntity.setRelBillNumber(relBillNumbers);
                }
                bizRowDataEntities.add(bizRowDataEntity);
            }
        }
        // 是否合并
        if (isNeedCombineDetailRow()) {
            bizRowDataEntities = combineControlRecords(bizRowDataEntities);
        }
        return bizRowDataEntities;
    }

    /**
     * 用于合并控制记录
     *
     * @param bgControlRecord
     * @param showDimensionList
     * @return
     */
    private String getMemberKeyByControlRecord(BgControlRecord bgControlRecord, List<Dimension> showDimensionList) {
        // Joins the record's member numbers for the shown dimensions, skipping ignoreDim and
        // missing members, each followed by an underscore, e.g. E1_A1_P1_. It must match
        // getMemberKeyByDimGroupInfo for the same members, since records are matched to main rows
        // by these keys.
        StringBuilder str = new StringBuilder();
        for (Dimension dimension : showDimensionList) {
            if (ignoreDim.contains(dimension.getNumber())) {
                continue;
            }
            String memNum = bgControlRecord.getMemberNumber(dimension.getNumber());
            if (memNum != null) {
                str.append(memNum).append("_");
            }
        }
        return str.toString();
    }

    /**
     * 用于合并主查询维度信息
     *
     * @param dimKeyValueMap
     * @param showDimensionList
     * @return
     */
    private String getMemberKeyByDimGroupInfo(Map<String, String> dimKeyValueMap, List<Dimension> showDimensionList) {
        // Same key built from a main row's stored member map; e.g. {Entity: E1, Account: A1,
        // Version: V1} with those three shown gives E1_A1_, because Version is ignored.
        StringBuilder str = new StringBuilder();
        for (Dimension dimension : showDimensionList) {
            if (ignoreDim.contains(dimension.getNumber())) {
                continue;
            }
            String memNum = dimKeyValueMap.get(dimension.getNumber());
            if (memNum != null) {
                str.append(memNum).append("_");
            }
        }
        return str.toString();
    }

    /**
     * 获取单据类型名称
     *
     * @param entityNumbers
     * @return
     */
    private Map<String, String> getBillTypeName(Set<String> entityNumbers) {
        // Loads names from the bill structure records by entity number; entity numbers with no
        // record are absent from the map.
        Map<String, String> billTypeName = new HashMap<>(16);
        if (!entityNumbers.isEmpty()) {
            QFilter filter = new QFilter("number", "in", entityNumbers);
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_structofbill", "name, number", filter.toArray());
            for (DynamicObject obj : objs.values()) {
                billTypeName.put(obj.getString("number"), obj.getString("name"));
            }
        }
        return billTypeName;
    }

    /**
     * 获取费用项目的名称，模型缓存中找不到的再从费用项目中查询
     *
     * @param reqAccountIds
     * @param modelCacheHelper
     * @return
     */
    private Map<Long, String> getReqAccountMember(Set<Long> reqAccountIds, IModelCacheHelper modelCacheHelper) {
        // Collects account ids the model cache does not know, then loads their names from expense
        // items; ids found nowhere stay mapped to null.
        Map<Long, String> accountMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reqAccountIds)) {
            return accountMap;
        }
        for (Long reqAccountId : reqAccountIds) {
            Member member = modelCacheHelper.getMember("Account", 0L, reqAccountId);
            if (member == null) {
                accountMap.put(reqAccountId, null);
            }
        }
        if (!accountMap.isEmpty()) {
            QFilter filter = new QFilter("id", "in", accountMap.keySet());
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id, name, number", filter.toArray());
            for (DynamicObject obj : objs.values()) {
                accountMap.put(obj.getLong("id"), obj.getString("name"));
            }
        }
        return accountMap;
    }

    /**
     * Collects, per basedata entity named in each record's serialized JSON, the referenced account
     * and org ids, then loads their names. Administrative orgs are read from the org structure
     * entity with extra filters on org id and a fixed tree type. A record whose JSON cannot be
     * read is skipped.
     */
    private Map<String, Map<Long, String>> getReqFieldInfo(List<BgControlRecord> bgControlRecords) {

        Map<String, Map<Long, String>> reqObjInfo = new HashMap<>(bgControlRecords.size());

        for (BgControlRecord record : bgControlRecords) {
            try {
                if (StringUtils.isNotEmpty(record.getSerialJson())) {
                    if (StringUtils.isNotEmpty(record.getReqAccBaseData())
                            && IDUtils.isNotEmptyLong(record.getReqAccId())) {
                        Map<Long, String> retMap = reqObjInfo.getOrDefault(record.getReqAccBaseData(), new HashMap<>());
                        retMap.put(record.getReqAccId(), null);
                        reqObjInfo.put(record.getReqAccBaseData(), retMap);
                    }
                    if (StringUtils.isNotEmpty(record.getReqEntBaseData())
                            && IDUtils.isNotEmptyLong(record.getReqEntId())) {
                        Map<Long, String> retMap = reqObjInfo.getOrDefault(record.getReqEntBaseData(), new HashMap<>());
                        retMap.put(record.getReqEntId(), null);
                        reqObjInfo.put(record.getReqEntBaseData(), retMap);
                    }
                }
            } catch (Exception ignore) {
            }
        }
        if (!reqObjInfo.isEmpty()) {
            for (Map.Entry<String, Map<Long, String>> entry : reqObjInfo.entrySet()) {
                if (entry.getKey() != null
                        && entry.getValue() != null
                        && !entry.getValue().isEmpty()) {
                    // The loaded names fill the null placeholders in place; ids with no record
                    // keep null, and buildBizRowDataEntities then falls back to model members.
                    Map<Long, String> KVmap = entry.getValue();
                    QFBuilder qfBuilder = QFBuilder.newQFilter().and("id", "in", KVmap.keySet());
                    String metadata = entry.getKey();
                    if ("bos_adminorg".equals(metadata)) {
                        metadata = "bos_adminorg_structure";
                        qfBuilder.add(new QFilter("org.id", "in", KVmap.keySet()));
                        qfBuilder.add(new QFilter("view.treetype", "=", "01"));
                    }
                    Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(metadata, "id, name, number", qfBuilder.toArray());
                    for (DynamicObject obj : objs.values()) {
                        KVmap.put(obj.getLong("id"), obj.getString("name"));
                    }
                }
            }
        }
        return reqObjInfo;
    }

    /**
     * Same approach as getReqAccountMember for org units: ids the cache lacks are loaded from
     * bos_org, and unknown ones stay null.
     */
    private Map<Long, String> getReqOrgUnitMember(Set<Long> reqOrgUnitIds, IModelCacheHelper modelCacheHelper, Long viewId) {
        Map<Long, String> reqOrgUnitMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reqOrgUnitIds)) {
            return reqOrgUnitMap;
        }
        for (Long reqOrgUnitId : reqOrgUnitIds) {
            Member member = modelCacheHelper.getMember("Entity", viewId, reqOrgUnitId);
            if (member == null) {
                reqOrgUnitMap.put(reqOrgUnitId, null);
            }
        }
        QFilter filter = new QFilter("id", "in", reqOrgUnitMap.keySet());
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name, number", filter.toArray());
        for (DynamicObject obj : objs.values()) {
            reqOrgUnitMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return reqOrgUnitMap;
    }

    /**
     * 获取指定单据的申请人
     *
     * @param bgControlRecords
     * @return
     */
    private Map<Long, String> queryUserName(List<BgControlRecord> bgControlRecords) {
        // Uses the applier when present, otherwise the creator, matching the user chosen in
        // buildBizRowDataEntities; names come from bos_user.
        Map<Long, String> usernameMap = new HashMap<>(16);
        List<Long> userIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return usernameMap;
        }
        bgControlRecords.forEach(e -> {
            Long applierId = e.getApplierId();
            if (IDUtils.isNotNull(applierId)) {
                userIds.add(applierId);
            } else {
                userIds.add(e.getCreator());
            }
        });
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "name,id", new QFilter("id", "in", userIds).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject object : query) {
                usernameMap.put(object.getLong("id"), object.getString("name"));
            }
        }
        return usernameMap;
    }

    /**
     * 查询控制记录，获取到其中的操作
     *
     * @param bgControlRecords
     * @return
     */
    private Map<String, String> queryOperationName(List<BgControlRecord> bgControlRecords) {
        // Loads registered operation names for the records' entities and operations. The two IN
        // filters are independent, so pairs no record uses may load, but lookups use the combined
        // entity_operation key.
        Map<String, String> operationNameMap = new HashMap<>(16);
        List<String> entityNumbers = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)) {
            return operationNameMap;
        }
        bgControlRecords.forEach(e -> {
            entityNumbers.add(e.getEntityNumber());
            numbers.add(e.getOperation());
        });
        QFilter qFilter1 = new QFilter("fieldtable", "in", entityNumbers);
        QFilter qFilter2 = new QFilter("number", "in", numbers);
        String selectFiled = "fieldtable,number,name";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFiled, new QFilter[]{qFilter1, qFilter2});
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject object : query) {
                String entitynumber = object.getString("fieldtable");
                String operationNumber = object.getString("number");
                String operationName = object.getString("name");
                operationNameMap.put(entitynumber + "_" + operationNumber, operationName);
            }
        }
        return operationNameMap;
    }

    /**
     * 获取业务单据对象
     *
     * @param crTable
     * @return
     */
    private BizModel getBizModel(String crTable) {
        // Wraps the model; when it is not EB-by-model, the control business model id is parsed
        // from the table name, e.g. t_eb_cr123 gives 123. If the model has no dimensions, the
        // control dimensions are queried and, for non-EB models, the model's dimensions are
        // narrowed to them.
        BizModel model = new BizModel(ModelUtils.getModel(getModelId()));
        if (!model.isEBByModel() && crTable.startsWith("t_eb_cr")) {
            model.setControlBusModelId(Long.valueOf(crTable.replaceFirst("t_eb_cr", "")));
        }
        if (model.getDimensions() == null || model.getDimensions().isEmpty()) {
            // 查询费用模型的数据
            BgControlUtils.queryControlDimension(model);
            if (!model.isEBByModel() && model.getControlDims() != null) {
                List<kd.epm.eb.common.model.Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
                dimensions = model.filterControlDims(dimensions);
                model.setDimension(dimensions);
            }
        }
        return model;
    }


    /**
     * 主要用于合并发生与反写的控制记录
     *
     * @param bizRowDataEntities
     * @return
     */
    private List<BizRowDataEntity> combineControlRecords(List<BizRowDataEntity> bizRowDataEntities) {

        // Merges neighbouring rows with the same group key into one summary row, relying on the
        // sorted order. On the first merge a copy of the summary row with writeback fields cleared
        // becomes its first detail, so the tree still shows the original record. Each later row
        // becomes a detail; its org and account are joined in with appendDiffMember and its
        // occupation and execution passed to addOccupy and addExecute. Cross-period rows never
        // merge.
        if (CollectionUtils.isEmpty(bizRowDataEntities)) {
            return bizRowDataEntities;
        }
        Iterator<BizRowDataEntity> iterator = bizRowDataEntities.iterator();
        List<BizRowDataEntity> afterCombineBizRowData = new ArrayList<>(bizRowDataEntities.size());
        BizRowDataEntity lastRow = iterator.next();
        String lastKey = lastRow.getGroupKey(); // 获取第一行数据的key，和后面作区分
        afterCombineBizRowData.add(lastRow);
        while (iterator.hasNext()) {
            BizRowDataEntity curRow = iterator.next();
            String curKey = curRow.getGroupKey();
            /*
             * 跨期的单据不可合并
             * */
            if (lastRow.isDiffPeriod() || curRow.isDiffPeriod() || !curKey.equals(lastKey)) {
                afterCombineBizRowData.add(curRow);
                lastKey = curKey;
                lastRow = curRow;
                continue;
            }
            if (lastRow.getDetailRecord() == null) {
                BizRowDataEntity cloneRow = lastRow.clone();
                cloneRow.setNwriteoff(null);
                cloneRow.setNwriteexecute(null);
                lastRow.addDetailRecord(cloneRow);
                lastRow.setCollect(true);
            }
            lastRow.addDetailRecord(curRow);
            lastRow.setOrgunit(appendDiffMember(lastRow.getOrgunit(), curRow.getOrgunit()));
            lastRow.setAccount(appendDiffMember(lastRow.getAccount(), curRow.getAccount()));
            lastRow.addOccupy(curRow.getOccupy());
            lastRow.setNwriteoff(curRow.getNwriteoff());  // 这个反写数应该是只要一行就行
            lastRow.addExecute(curRow.getExecute());
            lastRow.setNwriteexecute(curRow.getNwriteexecute());
            // Clearing the detail's writeback keeps that figure shown once, on the summary row.
            curRow.setNwriteoff(null);
            curRow.setNwriteexecute(null);
        }
        return afterCombineBizRowData;
    }

    /**
     * 展开子节点，将所有的详细关联单据挂在下面
     *
     * @param evt
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Expands a summary row: its detail_info holds the Base64 list written by
        // fillBizRowEntryEntityInfo, and those rows are inserted under it at rowKey. A row with no
        // details returns unchanged.
        int rowKey = evt.getRowKey();
        Object detailInfo = this.getModel().getValue("detail_info", rowKey);
        if (detailInfo != null && StringUtils.isNotEmpty(detailInfo.toString())) {
            List<BizRowDataEntity> detailRowEntities = (List<BizRowDataEntity>) SerializationUtils.deSerializeFromBase64(detailInfo.toString());
            if (CollectionUtils.isEmpty(detailRowEntities)) {
                return;
            }
            this.getModel().beginInit();
            int[] rowIndex = this.getModel().batchInsertEntryRow(BIZ_ENTRYENTITY, rowKey, detailRowEntities.size());
            int i = 0;
            for (BizRowDataEntity detailRowData : detailRowEntities) {
                fillBizRowEntryEntityInfo(detailRowData, rowIndex[i++]);
            }
            this.getModel().endInit();
            this.getView().updateView(BIZ_ENTRYENTITY);
        }
    }

    /**
     * 刷新控制记录分录的数据
     *
     * @param bizRowDataEntities
     */
    private void updateBizRowDataEntity(List<BizRowDataEntity> bizRowDataEntities) {
        // Replaces all tree rows in one init block; an empty list leaves the grid empty.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
        if (bizRowDataEntities.size() > 0) {
            int[] rows = this.getModel().batchCreateNewEntryRow(BIZ_ENTRYENTITY, bizRowDataEntities.size());
            int i = 0;
            for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities) {
                fillBizRowEntryEntityInfo(bizRowDataEntity, rows[i++]);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(BIZ_ENTRYENTITY);
    }

    /**
     * 获取单据中要显示的字段的值
     *
     * @param needShowFiled
     * @param bgControlRecords
     * @return
     */
    private Map<String, String[]> getBillShowFiledValue(List<String> needShowFiled, List<BgControlRecord> bgControlRecords) {
        // Builds, per bill number, an array of extra field values in needShowFiled order. Bills
        // are grouped by entity, each entity's metadata decides the id type and which fields
        // exist, and one query per entity reads them. Combo values are shown by label and dates as
        // yyyy-MM-dd HH:mm:ss; on a failing query a tip is shown and the values gathered so far
        // are returned.
        if (needShowFiled.size() == 0) {
            return new HashMap<>(0);
        }
        Map<String, Set<String>> entityToBillIdMap = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : bgControlRecords) {
            String entityNumber = bgControlRecord.getEntityNumber();
            String bizId = bgControlRecord.getBizId();
            try {
                if (StringUtils.isNotEmpty(bizId)) {
                    Set<String> billIds = entityToBillIdMap.computeIfAbsent(entityNumber, e -> new HashSet<>(16));
                    billIds.add(bizId);
                }
            } catch (Exception e) {
                log.info("getBillShowFiledValue:" + e.toString());
            }
        }
        Map<String, String[]> billShowFiledValue = new HashMap<>(16);
        Map<String, String> comboItemKeyValues = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : entityToBillIdMap.entrySet()) {
            String entityNumber = entry.getKey();
            DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (dynamicObjectType == null) {
                continue;
            }
            ISimpleProperty primaryKey = dynamicObjectType.getPrimaryKey();
            Set<Object> billIds;
            // Numeric primary keys need Long ids in the IN filter; other keys use the string ids
            // as stored.
            if (primaryKey instanceof LongProp || primaryKey instanceof BasedataProp || primaryKey instanceof IntegerProp) {
                billIds = new HashSet<>(IDUtils.toLongs(entry.getValue()));
            } else {
                billIds = new HashSet<>(entry.getValue());
            }
            Set<String> billWholeFiled = dynamicObjectType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            // Entities without a bill number field are skipped, because values are keyed by bill
            // number.
            String billNumberField = ((BillEntityType) dynamicObjectType).getBillNo();
            if (StringUtils.isEmpty(billNumberField)) {
                continue;
            }
            Set<String> queryFiled = new HashSet<>(needShowFiled);
            // A field is queried only when its part before the first dot is a property of the
            // bill, e.g. org.name is kept when org exists; the bill number field is always added
            // so rows can be keyed.
            queryFiled.removeIf(e -> !billWholeFiled.contains(e.split("\\.")[0]));
            queryFiled.add(billNumberField);
            if (queryFiled.size() == 0) {
                continue;
            }

            // 这里要记录下下拉的数据（就是combo的下拉数据）
            for (String field : queryFiled) {
                DynamicProperty property = dynamicObjectType.getProperty(field);
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    if (CollectionUtils.isNotEmpty(comboItems)) {
                        // Labels are keyed by property name followed by value; e.g. combo f1 with
                        // value 2 is stored under f12.
                        comboItems.forEach(item -> comboItemKeyValues.put(property.getName() + item.getValue(), item.getName().getLocaleValue()));
                    }
                }
            }
            DynamicObjectCollection billInfo;
            try {
                billInfo = QueryServiceHelper.query(entityNumber,
                        StringUtils.join(queryFiled.toArray(), ","),
                        new QFilter("id", "in", billIds).toArray());
            } catch (Exception e) {
                // The tip shows the exception text, and no entity after the failing one is
                // queried.
                this.getView().showTipNotification(ResManager.loadResFormat("联查执行记录扩展页面“单据另外展示字段”下拉项配置有误，请检查“%1”。",
                        "RelQueryExecuteRecordPlugin_40", "epm-eb-formplugin", e.toString()));
                return billShowFiledValue;
            }
            if (CollectionUtils.isNotEmpty(billInfo)) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Index i of needShowFiled is the column index, so fields the bill lacks leave
                // null at their position.
                for (int i = 0; i < needShowFiled.size(); i++) {
                    if (queryFiled.contains(needShowFiled.get(i))) {
                        DynamicProperty property = dynamicObjectType.getProperty(needShowFiled.get(i));
                        if (property instanceof ComboProp) {
                            for (DynamicObject object : billInfo) {
                                String[] values = billShowFiledValue.computeIfAbsent(object.getString(billNumberField), e -> new String[needShowFiled.size()]);
                                values[i] = comboItemKeyValues.get(property.getName() + object.getString(needShowFiled.get(i)));
                            }
                        } else if (property instanceof DateProp) {
                            for (DynamicObject object : billInfo) {
                                String[] values = billShowFiledValue.computeIfAbsent(object.getString(billNumberField), e -> new String[needShowFiled.size()]);
                                values[i] = object.getDate(needShowFiled.get(i)) == null ? "" : dateFormat.format(object.getDate(needShowFiled.get(i)));
                            }
                        } else {
                            for (DynamicObject object : billInfo) {
                                String[] values = billShowFiledValue.computeIfAbsent(object.getString(billNumberField), e -> new String[needShowFiled.size()]);
                                values[i] = object.getString(needShowFiled.get(i));
                            }
                        }
                    }
                }
            }
        }
        return billShowFiledValue;
    }

    /**
     * Turns the configured extra bill fields into columns f_billshowfiled0 to f_billshowfiled9:
     * the first N get the field captions and are shown, the rest are hidden. Returns the field
     * keys in column order, which getBillShowFiledValue and the export use as indexes. For example
     * three fields show columns 0 to 2.
     */
    private List<String> updateBillShowField() {
        List<String> needShowFiled = new ArrayList<>(10);
        Map<String, LocaleString> billShowFiledName = getBillShowFiledName();
        Iterator<Map.Entry<String, LocaleString>> iterator = billShowFiledName.entrySet().iterator();
        Set<String> visibleField = new HashSet<>(5);
        Set<String> noVisibleField = new HashSet<>(5);
        for (int i = 0; i < 10; i++) {
            String colKey = "f_billshowfiled" + i;
            if (iterator.hasNext()) {
                visibleField.add(colKey);
                Map.Entry<String, LocaleString> next = iterator.next();
                TextEdit entrControl = (TextEdit) this.getControl(colKey);
                entrControl.setCaption(billShowFiledName.get(next.getKey()));
                needShowFiled.add(next.getKey());
            } else {
                noVisibleField.add(colKey);
            }
        }
        if (CollectionUtils.isNotEmpty(visibleField)) {
            this.getView().setVisible(true, visibleField.toArray(new String[0]));
        }
        if (CollectionUtils.isNotEmpty(noVisibleField)) {
            this.getView().setVisible(false, noVisibleField.toArray(new String[0]));
        }
        return needShowFiled;
    }

    /**
     * Reads the default value of the billshowfield multi-combo, a comma-separated list of field
     * keys, and keeps up to ten that are combo items, in listed order with their captions. For
     * example ",a,b" with a and b as items gives a and b, since the empty piece from the leading
     * comma is skipped.
     */
    private Map<String, LocaleString> getBillShowFiledName() {
        Map<String, LocaleString> billShowFiledName = new LinkedHashMap<>(16);
        MulComboProp mulComboProp = (MulComboProp) ((MulComboEdit) this.getControl("billshowfield")).getProperty();
        Object billShowFieldStr = mulComboProp.getDefValue();
        List<ValueMapItem> comboItems = mulComboProp.getComboItems();
        Map<String, LocaleString> fieldNameMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
        String[] split = billShowFieldStr.toString().split(",");
        for (String field : split) {
            if (!field.isEmpty() && !field.startsWith(",")) {
                if (billShowFiledName.size() < 10 && fieldNameMap.containsKey(field)) {
                    billShowFiledName.put(field, fieldNameMap.get(field));
                }
            }
        }
        return billShowFiledName;
    }

    /**
     * 填充业务数据至控制记录分录
     *
     * @param bizRowDataEntity
     * @param rowIndex
     */
    private void fillBizRowEntryEntityInfo(BizRowDataEntity bizRowDataEntity, int rowIndex) {
        // Copies a row entity into the tree row at rowIndex; extra bill field values go to
        // f_billshowfiled0 onward by index.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(BIZ_ENTRYENTITY, rowIndex);
        entryRowEntity.set("f_entity", bizRowDataEntity.getOrgunit());
        entryRowEntity.set("f_account", bizRowDataEntity.getAccount());
        entryRowEntity.set("f_period", bizRowDataEntity.getPeriod());
        entryRowEntity.set("f_currency", bizRowDataEntity.getCurrency());
        entryRowEntity.set("f_entitynumber", bizRowDataEntity.getBillTypeName());
        entryRowEntity.set("f_billentitynumber", bizRowDataEntity.getEntityNumber());
        entryRowEntity.set("f_bizid", bizRowDataEntity.getBizId());
        entryRowEntity.set("f_biznumber", bizRowDataEntity.getBiznumber());
        entryRowEntity.set("t_creator_id", bizRowDataEntity.getUserId());
        entryRowEntity.set("f_createtime", bizRowDataEntity.getCreatetime());
        entryRowEntity.set("f_operation", bizRowDataEntity.getOperation());
        entryRowEntity.set("f_refbiznumber", bizRowDataEntity.getRelBillNumber());
        entryRowEntity.set("f_changetypememnumber", bizRowDataEntity.getChangeTypeMemNumber());
        entryRowEntity.set("f_occupy", bizRowDataEntity.getOccupy());
        entryRowEntity.set("f_nwriteoff", bizRowDataEntity.getNwriteoff());
        entryRowEntity.set("f_nleftoccupy", bizRowDataEntity.getNleftoccupy());
        entryRowEntity.set("f_execute", bizRowDataEntity.getExecute());
        entryRowEntity.set("f_nwriteexecute", bizRowDataEntity.getNwriteexecute());
        // 可扩展部分
        String[] billShowFiledValue = bizRowDataEntity.getBillShowFiledValue();
        if (billShowFiledValue != null && billShowFiledValue.length > 0) {
            for (int i = 0; i < billShowFiledValue.length; i++) {
                entryRowEntity.set("f_billshowfiled" + i, billShowFiledValue[i]);
            }
        }
        /*
         * 以下这几个赋值，是自动合并显示用的
         * */
        if (bizRowDataEntity.isCollect()) {
            // Summary rows become tree group nodes and carry their detail rows serialized, which
            // queryTreeNodeChildren reads when the node is expanded.
            entryRowEntity.set("isgroupnode", true);
            entryRowEntity.set("detail_info", SerializationUtils.serializeToBase64(bizRowDataEntity.getDetailRecord()));
        }
    }

    /**
     * 获取选中的行
     *
     * @return
     */
    private int[] getSelectRow() {
        // Indexes of the selected rows in the main grid.
        EntryGrid entryGrid = (EntryGrid) this.getControl(MIAN_ENTRYENTITY);
        return entryGrid.getSelectRows();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (key) {
            case "model":
                toDealModelChange(changeSet[0]);
                break;
            case "dataset":
                toDealDataSetChange();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the return of the bill selection form opened for several related bills; a non-null
     * result of the multiSelOne action is acted on.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        //选择需要查看的单据，跳转到具体单据
        if ("multiSelOne".equals(backKey) && returnData != null) {
            mulRelBillSelClose(returnData);
        }
    }

    /**
     * 选择需要查看的单据，跳转到具体单据
     */
    private void mulRelBillSelClose(Object returnData) {
        // The returned value is a bill id, so the cached info is looked up by id and the bill is
        // opened with that id.
        if (returnData instanceof String) {
            String selectBillId = returnData.toString();
            String[] curBillInfo = getCurBillInfo(selectBillId);
            if (curBillInfo != null && curBillInfo.length == 2) {
                openBill(curBillInfo[0], selectBillId);
            }
        }

    }

    /**
     * 处理模型变更事件
     *
     * @param changeData
     */
    private void toDealModelChange(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
    }

    private void toDealDataSetChange() {

    }

    /**
     * Bill number links open that bill; related-bill links open one bill or, for several numbers,
     * a selection form.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        String fieldName = evt.getFieldName();
        if ("f_biznumber".equals(fieldName)) {
            openCurBill(evt);
        } else if ("f_refbiznumber".equals(fieldName)) {
            openRelBill(evt);
        }
    }

    /**
     * 打开当前单据
     *
     * @param evt
     */
    private void openCurBill(HyperLinkClickEvent evt) {
        // Looks up the cached info by bill number to get the entity number and id.
        int rowIndex = evt.getRowIndex();
        String billNumber = (String) this.getModel().getValue("f_biznumber", rowIndex);
        String[] curBillInfo = getCurBillInfo(billNumber);
        if (curBillInfo != null && curBillInfo.length == 2) {
            openBill(curBillInfo[0], curBillInfo[1]);
        }
    }

    /**
     * 打开关联单据
     *
     * @param evt
     */
    private void openRelBill(HyperLinkClickEvent evt) {
        // The column holds semicolon-joined numbers when several bills reference this one; e.g.
        // "N2;N3" opens the selection form, while "N2" opens N2 directly.
        int rowIndex = evt.getRowIndex();
        String relBillNumberStr = (String) this.getModel().getValue("f_refbiznumber", rowIndex);
        if (StringUtils.isEmpty(relBillNumberStr)) {
            return;
        }
        if (relBillNumberStr.contains(";")) {
            String[] relBillNumbers = relBillNumberStr.split(";");
            //打开多个单据参照选择页面
            openMulRelBillSelPage(relBillNumbers);
        } else {
            String[] curBillInfo = getCurBillInfo(relBillNumberStr);
            if (curBillInfo == null || curBillInfo.length != 2) {
                return;
            }
            openBill(curBillInfo[0], curBillInfo[1]);
        }
    }

    /**
     * 打开多个单据参照选择页面
     */
    private void openMulRelBillSelPage(String[] relBillNumbers) {
        // Offers bill id to number pairs; numbers without cached info are left out.
        Map<String, String[]> billInfos = getBillInfos();
        Map<String, String> items = new HashMap<>(relBillNumbers.length);
        for (String relBillNumber : relBillNumbers) {
            String[] billInfo = billInfos.get(relBillNumber);
            if (billInfo != null && billInfo.length == 2) {
                items.put(billInfo[1], relBillNumber);
            }
        }
        FormShowParameter multiSelOneFormShowPram = MultiSelOneFormPlugin.getMultiSelOneFormShowPram(this, items,
                ResManager.loadKDString("请选择一张单据。", "RelQueryExecuteRecordPlugin_4",
                        "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(multiSelOneFormShowPram);
    }

    /**
     * 打开单据
     */
    private void openBill(String entityNumber, String billId) {
        // checkViewPerm returns the app to check rights against; an empty result means the bill is
        // not opened. The bill opens in view status in a new main tab.
        String appId = BillPreOpenCheckUtil.getInstance().checkViewPerm(entityNumber, billId, this.getView());
        if (StringUtils.isNotEmpty(appId)) {
            Map<String, Object> openParameter = new HashMap<>();
            Map<String, Object> customParams = new HashMap<>();
            openParameter.put("formId", entityNumber);
            openParameter.put("pkId", billId);
            customParams.put("checkRightAppId", appId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Export buttons export the selected or all main rows; display buttons change member labels
     * and are remembered in the page cache; refresh reruns the search; load more fetches rows
     * beyond the first cap.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_EXPORT: {
                exportData(false);
                break;
            }
            case BTN_EXPORT_ALL: {
                exportData(true);
                break;
            }
            case BTN_SHOWNAME:
            case BTN_SHOWNUMBER:
            case BTN_SHOWNUMNAME: {
                // 缓存下来，若有点击新增，则新增的也按照该方案显示
                getPageCache().put(MEM_DISTYPE, itemKey);
                updateDimMemberDisplayProp(itemKey);
                break;
            }
            case BTN_REFRESH:
                search(null);
                break;
            case BTN_LOADMORE:
                loadMoreData();
                break;
            default:
                break;
        }
    }

    /**
     * Only when the load-more flag is set: reruns the search with the higher row cap, then clears
     * the flag. Errors are rethrown as a business exception with the same message, and the loading
     * mask is hidden either way.
     */
    private void loadMoreData() {
        // 加载更多

        if (isNeedLoadMore()) {
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍候。",
                        "RelQueryExecuteRecordPlugin_35", "epm-eb-formplugin", new Object[0])));
                searchData(true);
                setNeedLoadMore(false);
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            } finally {
                this.getView().hideLoading();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。",
                    "RelQueryExecuteRecordPlugin_34", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Rewrites member labels in every main row from its stored member JSON using the chosen
     * display type; rows without JSON, and members missing from the cache, keep their labels.
     */
    private void updateDimMemberDisplayProp(String displayType) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, getBizModelId());
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getModel().endInit();
            return;
        }
        for (DynamicObject entryRowEntity : entryEntity) {
            String dimKeyValueMapJson = entryRowEntity.getString("dimkeyvaluemap");
            if (dimKeyValueMapJson == null) {
                continue;
            }
            Map<String, String> dimMemberValMap = (Map<String, String>) SerializationUtils.fromJsonString(dimKeyValueMapJson, Map.class);
            for (Map.Entry<String, String> entry : dimMemberValMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Member member = modelCacheHelper.getMember(key, viewMap.get(key), value);
                if (member != null) {
                    String memValue = getValueByDisplayType(member, displayType);
                    if (SysDimensionEnum.include(key, true)) {
                        entryRowEntity.set("e_" + key.toLowerCase(), memValue);
                        continue;
                    }
                    if (customDimKeyMap.get(key) != null) {
                        entryRowEntity.set("e_" + customDimKeyMap.get(key).toLowerCase(), memValue);
                    }
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(MIAN_ENTRYENTITY);
    }

    /**
     * For example number 1001 and name Cash give 1001, Cash or 1001#Cash; any other type,
     * including null, gives the name.
     */
    private String getValueByDisplayType(Member member, String displayType) {
        String value;
        if (BTN_SHOWNUMBER.equals(displayType)) {
            value = member.getNumber();
        } else if (BTN_SHOWNUMNAME.equals(displayType)) {
            value = member.getNumber() + "#" + member.getName();
        } else {
            value = member.getName();
        }
        return value;
    }

    /**
     * Exports the chosen main rows with their control records into one worksheet and offers it as
     * a download. Nothing happens when there are no rows, in which case getMainEntityList has
     * already shown a tip.
     */
    private void exportData(boolean isAll) {
        List<DynamicObject> entityList = getMainEntityList(isAll);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        XSSFWorkbook excelBook = new XSSFWorkbook();
        // Records are read with the export cap, and grouped so handleData can match them to each
        // main row.
        Map<String, List<BizRowDataEntity>> rowControlRecords = getRowControlRecords(isAll, true);
        handleData(excelBook, entityList, rowControlRecords, getMainRowHeader(), getBizRowHeader(), getMainRowProps());
        exportEntity(excelBook);
        writeLog("export", new MultiLangEnumBridge("导出", "RelQueryExecuteRecordPlugin_46", "epm-eb-formplugin"),
                new MultiLangEnumBridge("导出成功。", "RelQueryExecuteRecordPlugin_45", "epm-eb-formplugin"));
    }

    /**
     * 获取选中行的主数据
     *
     * @param isAll -
     * @return -
     */
    private List<DynamicObject> getMainEntityList(boolean isAll) {
        // Either every main row or the selected ones; an empty result comes with a tip saying why.
        List<DynamicObject> entityList = new ArrayList<>(10);
        if (isAll) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                entityList.addAll(entryEntity);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。",
                        "RelQueryExecuteRecordPlugin_38", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            int[] selectRows = getSelectRow();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。",
                        "RelQueryExecuteRecordPlugin_5", "epm-eb-formplugin", new Object[0]));
            } else {
                for (int selectRow : selectRows) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MIAN_ENTRYENTITY, selectRow);
                    entityList.add(entryRowEntity);
                }
            }
        }
        return entityList;
    }

    /**
     * Groups control-record rows by member key so handleData can find each main row's records by
     * the same key.
     */
    private Map<String, List<BizRowDataEntity>> getRowControlRecords(boolean isAll, boolean isExport) {
        List<BizRowDataEntity> bizRowDataEntities = getBizRowDataEntities(isAll, isExport);
        Map<String, List<BizRowDataEntity>> relBizRowDataEntities = new HashMap<>(16);
        for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities) {
            List<BizRowDataEntity> curMemberKeyRelBizRowData = relBizRowDataEntities
                    .computeIfAbsent(bizRowDataEntity.getMemberKey(), e -> new ArrayList<>(10));
            curMemberKeyRelBizRowData.add(bizRowDataEntity);
        }
        return relBizRowDataEntities;
    }

    /**
     * @return java.lang.String[]
     * @description: 获取需要展示的字段
     */
    private String[] getMainRowProps() {
        // Field keys for the main columns, matched by index with getMainRowHeader: entity,
        // account, budget period, one e_customN per custom slot, the present system dimensions,
        // internal company, then six amounts. For example with two custom dimensions and Version
        // and Currency present: e_entity, e_account, e_budgetperiod, e_custom0, e_custom1,
        // e_version, e_currency, then the amounts.
        StringBuilder ROW_PROPS = new StringBuilder("e_entity,e_account,e_budgetperiod");
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        for (int i = 0; i < customDimKeyMap.size(); i++) {
            ROW_PROPS.append(",").append(PRE_ENTRY_CUSTOM).append(i);
        }
        List<String> orderDimNumbers = getOrderDimNumbers();
        for (String sysDim : Arrays.asList("Version", "DataType", "AuditTrail", "ChangeType", "Currency", "Metric")) {
            if (orderDimNumbers.contains(sysDim)) {
                ROW_PROPS.append(",e_").append(sysDim.toLowerCase());
            }
        }
        ROW_PROPS.append(",");
        if (orderDimNumbers.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            ROW_PROPS.append("e_").append(SysDimensionEnum.InternalCompany.getNumber().toLowerCase()).append(",");
        }
        ROW_PROPS.append("e_budget,e_occupy,e_execute,e_initactual,e_budoccupy,e_balance");
        return ROW_PROPS.toString().split(",");
    }

    /**
     * @return java.util.List
     * @description: 获取业务单据头信息
     */
    private List<String> getBizRowHeader() {
        // Column titles for control-record rows; the order must match the cells written by
        // createBizRowDataCell: eight bill columns, the extra fields, then user, date, operation,
        // related bills and four amounts.
        List<String> bizRowHeader = new ArrayList<>(10);
        bizRowHeader.add(ResManager.loadKDString("业务组织", "RelQueryExecuteRecordPlugin_6", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("费用项目", "RelQueryExecuteRecordPlugin_7", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("业务日期", "RelQueryExecuteRecordPlugin_8", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("币种", "RelQueryExecuteRecordPlugin_9", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据类型", "RelQueryExecuteRecordPlugin_10", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据类型实体编码", "RelQueryExecuteRecordPlugin_43", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据id", "RelQueryExecuteRecordPlugin_44", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据编码", "RelQueryExecuteRecordPlugin_11", "epm-eb-formplugin", new Object[0]));
        // 单据中单独展示的字段
        Map<String, LocaleString> billShowFiledName = getBillShowFiledName();
        if (billShowFiledName.size() > 0) {
            for (LocaleString value : billShowFiledName.values()) {
                bizRowHeader.add(value.getLocaleValue());
            }
        }
        // 单据中不单独展示的字段
        bizRowHeader.add(ResManager.loadKDString("扣减申请人", "RelQueryExecuteRecordPlugin_12", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("扣减日期", "RelQueryExecuteRecordPlugin_13", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("扣减动作", "RelQueryExecuteRecordPlugin_14", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("关联单据编码", "RelQueryExecuteRecordPlugin_15", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("占用数", "RelQueryExecuteRecordPlugin_16", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("冲销占用数", "RelQueryExecuteRecordPlugin_17", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("执行数", "RelQueryExecuteRecordPlugin_18", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("冲销执行数", "RelQueryExecuteRecordPlugin_19", "epm-eb-formplugin", new Object[0]));
        return bizRowHeader;
    }

    /**
     * 获取主数据列头信息
     *
     * @return -
     */
    private List<String> getMainRowHeader() {
        // Dimension names in sortWayList order followed by six amount titles; must match
        // getMainRowProps index by index.
        List<String> rowHeader = new ArrayList<>();
        List<String> orderDimNumbers = getOrderDimNumbers();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        orderDimNumbers.forEach(dimNumber -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            rowHeader.add(dimension.getName());
        });
        rowHeader.add(ResManager.loadKDString("预算数", "RelQueryExecuteRecordPlugin_20", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("占用数", "RelQueryExecuteRecordPlugin_21", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("执行数", "RelQueryExecuteRecordPlugin_22", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("初始化实际数", "RelQueryExecuteRecordPlugin_23", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("调整在途预算", "RelQueryExecuteRecordPlugin_24", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("预算余额", "RelQueryExecuteRecordPlugin_25", "epm-eb-formplugin", new Object[0]));
        return rowHeader;
    }

    /**
     * 处理导出数据
     */
    private void handleData(XSSFWorkbook excelBook,
                            List<DynamicObject> entityList,
                            Map<String, List<BizRowDataEntity>> allRowControlRecords,
                            List<String> mainHeader,
                            List<String> bizHeader,
                            String[] mainRowProps) {
        // 工作簿，工作表，工作单元格，格式
        String billName = ResManager.loadKDString("联查执行记录", "RelQueryExecuteRecordPlugin_26", "epm-eb-formplugin", new Object[0]);
        // Layout: title in row 0, main headers in row 2, then for each main row its data row
        // followed by a header row and its control-record rows, with merged rows' details after
        // their summary. For example main row at 3, header at 4, two records at 5 and 6 and the
        // next main row at 7; rows 4 to 6 are outlined as one group.
        XSSFSheet billSheet = excelBook.createSheet(billName);
        billSheet.setDefaultColumnWidth(20);
        // 获取各种格式
        CellStyle titleStyleCellStyle = getCellStyle(excelBook, true, false, true);
        // 主数据行数据格式
        CellStyle mainHeaderCellStyle = getCellStyle(excelBook, true, false, false);
        CellStyle mainDataCellTextStyle = getCellStyle(excelBook, false, false, false);
        CellStyle mainDataCellNumberStyle = getCellStyle(excelBook, false, false, false, true);
        // 业务单据数据格式
        CellStyle bizHeaderCellStyle = getCellStyle(excelBook, true, true, false);
        CellStyle bizDataCellTextStyle = getCellStyle(excelBook, false, true, false);
        CellStyle bizDataCellNumberStyle = getCellStyle(excelBook, false, true, false, true);

        // 填充数据
        XSSFRow schemeRow = billSheet.createRow(0);
        createTextCell(schemeRow, 0,
                ResManager.loadKDString("kingdee#预算执行记录", "RelQueryExecuteRecordPlugin_27", "epm-eb-formplugin", new Object[0]),
                titleStyleCellStyle);
        // 主行
        XSSFRow mainHeaderRow = billSheet.createRow(2);
        for (int i = 0; i < mainHeader.size(); i++) {
            createTextCell(mainHeaderRow, i, mainHeader.get(i), mainHeaderCellStyle);
        }
        // Used only for the record amounts, which go through this format before createNumberCell
        // parses them back.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Dimension> showDimensionList = getShowDimensionList();
        // 如果分组记录数大于5000就不做自动折叠
        boolean isExceedMaxGroupLimit = allRowControlRecords.size() > MAX_EXPORT_GROUP_COUNT;
        int rownum = 3;
        List<String> amountCol = Lists.newArrayList("e_budget", "e_occupy", "e_execute", "e_initactual", "e_budoccupy", "e_balance");
        for (DynamicObject dynamicObject : entityList) {
            XSSFRow mainDataRow = billSheet.createRow(rownum++);
            for (int l1 = 0; l1 < mainRowProps.length; l1++) {
                String title = mainRowProps[l1];
                // Amount columns are written as numbers, the rest as text.
                if (amountCol.contains(title)) {
                    createNumberCell(mainDataRow, l1, dynamicObject.getString(title), mainDataCellNumberStyle);
                } else {
                    createTextCell(mainDataRow, l1, dynamicObject.getString(title), mainDataCellTextStyle);
                }
            }
            String dimGroupInfoJson = dynamicObject.getString("dimkeyvaluemap");
            // Same stale-data check as the grid: a row without its member JSON cannot be matched
            // to its records.
            if (StringUtils.isEmpty(dimGroupInfoJson)) {
                throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。",
                        "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            String memberKeyByDimGroupInfo = getMemberKeyByDimGroupInfo(SerializationUtils.fromJsonString(dimGroupInfoJson, Map.class), showDimensionList);
            List<BizRowDataEntity> bizRowDataEntities = allRowControlRecords.get(memberKeyByDimGroupInfo);
            // 找到对应的分组
            if (CollectionUtils.isNotEmpty(bizRowDataEntities)) {
                XSSFRow bizHeaderRow = billSheet.createRow(rownum++);
                for (int l1 = 0; l1 < bizHeader.size(); l1++) {
                    createTextCell(bizHeaderRow, l1, bizHeader.get(l1), bizHeaderCellStyle);
                }
                // The group starts at the header row, so collapsing it hides both the headers and
                // the records and leaves the main row.
                int fromGroupRow = bizHeaderRow.getRowNum();
                int toGroupRow = bizHeaderRow.getRowNum();
                for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities) {
                    XSSFRow bizDataRow = billSheet.createRow(rownum++);
                    createBizRowDataCell(bizDataCellTextStyle, bizDataCellNumberStyle, bizRowDataEntity, bizDataRow, false, decimalFormat, dateFormat);
                    if (bizRowDataEntity.isCollect()) {
                        List<BizRowDataEntity> detailRecord = bizRowDataEntity.getDetailRecord();
                        for (BizRowDataEntity bizRowData : detailRecord) {
                            XSSFRow detailRow = billSheet.createRow(rownum++);
                            createBizRowDataCell(bizDataCellTextStyle, bizDataCellNumberStyle, bizRowData, detailRow, true, decimalFormat, dateFormat);
                        }
                    }
                    toGroupRow = rownum - 1;
                }
                // Outlining is skipped for every main row once the group count exceeds
                // MAX_EXPORT_GROUP_COUNT.
                if (!isExceedMaxGroupLimit) {
                    billSheet.groupRow(fromGroupRow, toGroupRow);
                }
            }
        }
    }

    /**
     * Writes one record row in the column order of getBizRowHeader; detail rows of a merged group
     * have their org name indented by six spaces. Amounts are formatted with two decimals and then
     * parsed back as numbers.
     */
    private void createBizRowDataCell(CellStyle bizDataCellStyle,
                                      CellStyle bizDataCellNumberStyle,
                                      BizRowDataEntity bizRowDataEntity,
                                      XSSFRow bizDataRow,
                                      boolean isCollectRow,
                                      DecimalFormat decimalFormat,
                                      DateFormat dateFormat) {
        int i1 = 0;
        createTextCell(bizDataRow, i1++, isCollectRow && bizRowDataEntity.getOrgunit() != null ? "      " + bizRowDataEntity.getOrgunit() : bizRowDataEntity.getOrgunit(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getAccount(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getPeriod(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getCurrency(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getBillTypeName(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getEntityNumber(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getBizId(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getBiznumber(), bizDataCellStyle);
        // 单据中单独展示的字段
        String[] billShowFiledValue = bizRowDataEntity.getBillShowFiledValue();
        if (billShowFiledValue != null && billShowFiledValue.length > 0) {
            for (String value : billShowFiledValue) {
                createTextCell(bizDataRow, i1++, value, bizDataCellStyle);
            }
        }
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getUserName(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getCreatetime() == null ? "" : dateFormat.format(bizRowDataEntity.getCreatetime()), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getOperation(), bizDataCellStyle);
        createTextCell(bizDataRow, i1++, bizRowDataEntity.getRelBillNumber(), bizDataCellStyle);
        createNumberCell(bizDataRow, i1++, bizRowDataEntity.getOccupy() == null ? "" : decimalFormat.format(bizRowDataEntity.getOccupy()), bizDataCellNumberStyle);
        createNumberCell(bizDataRow, i1++, bizRowDataEntity.getNwriteoff() == null ? "" : decimalFormat.format(bizRowDataEntity.getNwriteoff()), bizDataCellNumberStyle);
        createNumberCell(bizDataRow, i1++, bizRowDataEntity.getExecute() == null ? "" : decimalFormat.format(bizRowDataEntity.getExecute()), bizDataCellNumberStyle);
        createNumberCell(bizDataRow, i1, bizRowDataEntity.getNwriteexecute() == null ? "" : decimalFormat.format(bizRowDataEntity.getNwriteexecute()), bizDataCellNumberStyle);
    }

    /**
     * @param xssfRow
     * @param cellNum
     * @param cellValue
     * @param cellStyle
     * @return void
     * @description: 创建普通单元格
     */
    private void createTextCell(XSSFRow xssfRow, int cellNum, String cellValue, CellStyle cellStyle) {
        // The cell type is set to STRING after the value, so text cells stay text.
        XSSFCell cell = xssfRow.createCell(cellNum);
        cell.setCellValue(cellValue);
        cell.setCellStyle(cellStyle);
        cell.setCellType(CellType.STRING);
    }

    /**
     * @param xssfRow
     * @param cellNum
     * @param cellValue
     * @param cellStyle
     * @return void
     * @description: 创建数字单元格
     */
    private void createNumberCell(XSSFRow xssfRow, int cellNum, String cellValue, CellStyle cellStyle) {
        // Starts as a text cell; a non-empty value is parsed with Double.valueOf and stored as a
        // number, e.g. "12.50" becomes 12.5. A string Double.valueOf cannot parse throws
        // NumberFormatException and stops the export.
        XSSFCell cell = xssfRow.createCell(cellNum);
        cell.setCellValue(cellValue);
        cell.setCellStyle(cellStyle);
        cell.setCellType(CellType.STRING);
        if (cellValue != null && !"".equals(cellValue)) {
            Double value = Double.valueOf(cellValue);
            cell.setCellValue(value);
            cell.setCellType(CellType.NUMERIC);
        }
    }


    /**
     * @param excelBook
     * @param height
     * @param blankBackGround
     * @param isNumberic
     * @return org.apache.poi.ss.usermodel.CellStyle
     * @description:
     */
    private CellStyle getCellStyle(XSSFWorkbook excelBook, boolean height, boolean blankBackGround, boolean isTitle, Boolean isNumberic) {
        // 基础格式设置
        CellStyle cellStyle = getCellStyle(excelBook, height, blankBackGround, isTitle);
        // 单元格设置数字格式
        if (isNumberic) {
            // Adds a thousands format, e.g. 1234.5 shows as 1,234.50.
            XSSFCreationHelper creationHelper = excelBook.getCreationHelper();
            cellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0.00"));
        }
        return cellStyle;
    }


    /**
     * @param excelBook excel工作薄
     * @param height    是否要加粗
     * @param isTitle   是否颜色为蓝色
     * @return org.apache.poi.ss.usermodel.CellStyle
     * @description:
     */
    private CellStyle getCellStyle(XSSFWorkbook excelBook, boolean height, boolean blankBackGround, boolean isTitle) {
        // Builds a new style and font on each call; bold follows height, and when both fill flags
        // are set the title fill is applied last and wins. All four borders are thin.
        XSSFCellStyle cellStyle = excelBook.createCellStyle();
        XSSFFont font = excelBook.createFont();
        font.setBold(height);
        cellStyle.setFont(font);
        // 背景色
        if (blankBackGround) {
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(240, 240, 240), new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // 背景色
        if (isTitle) {
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(0, 176, 240), new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        return cellStyle;
    }

    /**
     * @param excelBook -
     * @return void
     * @description: 导出excel文件
     */
    private void exportEntity(XSSFWorkbook excelBook) {
        // Writes the workbook to memory, saves the bytes as a temporary file and asks the client
        // to download it. Write and flush errors are logged, not thrown, and both streams are
        // closed in finally.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        // 将工作簿写入到输出流
        try {
            outStream = new ByteArrayOutputStream();
            try {
                excelBook.write(outStream);
            } catch (IOException e) {
                log.error(e);
            }
            // 确认所有数据均已经写入到输出流
            try {
                outStream.flush();
            } catch (IOException e) {
                log.error(e);
            }

            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // 保存为临时文件并获取下载地址
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().
                    saveAsUrl(
                            ResManager.loadKDString("联查执行记录.xlsx", "RelQueryExecuteRecordPlugin_28", "epm-eb-formplugin", new Object[0]),
                            inStream, 10000);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        } finally {
            // 最终需要将流关闭
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * The model id comes from the form's custom params, not from the model field.
     */
    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    /**
     * Likewise taken from the dataset custom param.
     */
    public Long getDataSetId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dataset"));
    }

    /**
     * 模型关联的业务模型
     *
     * @return
     */
    public Long getBizModelId() {
        // The business model is derived from the dataset through the model cache.
        return getIModelCacheHelper().getBusModelByDataSet(getDataSetId());
    }

    /**
     * The page cache wins; on the first call the opener's dimKeyValueMap param, already a Base64
     * string, is cached as-is and decoded. Without either, the map is empty and
     * initFilterPanelF7Data uses defaults.
     */
    private Map<String, List<Long>> getDimKeyValueMap() {
        String cacheDimKeyValueMap = this.getPageCache().get(CACHE_DIMKEYVALUEMAP);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("dimKeyValueMap");
        if (cacheDimKeyValueMap != null) {
            return (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(cacheDimKeyValueMap);
        }
        if (customParam != null) {
            this.getPageCache().put(CACHE_DIMKEYVALUEMAP, (String) customParam);
            return (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64((String) customParam);
        }
        return new HashMap<>();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {
        super.filterContainerSearchClick(filterContainerSearchClickArgs);
    }

    /**
     * A new search always starts with the first-load cap, clearing any pending load-more flag.
     */
    public void search(SearchEvent event) {
        setNeedLoadMore(false);
        searchData(false);
    }

    /**
     * Reads the filter and, only when every shown dimension has a value, clears both grids and the
     * record caches, then loads the main rows. isNeedLoadMore true raises the row cap.
     */
    private void searchData(Boolean isNeedLoadMore) {
        Map<String, List<String>> queryParam = getReportFilterApDimParams();
        if (isWholeDimInfo(queryParam)) {
            this.getModel().deleteEntryData(MIAN_ENTRYENTITY);
            this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
            // 若是查询，则把缓存的给去除
            removeRelPageCache();
            initMainEntryData(queryParam, isNeedLoadMore);
        }
    }

    /**
     * 清除缓存信息，在重新查询等条件时数据才不会乱
     */
    private void removeRelPageCache() {
        // Drops cached control-record data so a new search starts without data from the last one.
        this.getPageCache().remove(CACHE_ALL_ROWCONTROLRECORDS);
        this.getPageCache().remove(CACHE_RELBILL_CONTROLRECORDS);
    }

    /**
     * 判断信息是否完整，在不完整的情况下每一行都是必须填值的，没有值就提示信息不完整
     *
     * @param queryParam
     * @return
     */
    private boolean isWholeDimInfo(Map<String, List<String>> queryParam) {
        // Complete means at least one dimension and a value for each; a system dimension whose
        // selection includes its own number, its root, is rejected. For example Entity with
        // ["Entity"] shows the root tip and returns false. The filter panel collapses only on
        // success, and the root case returns before touching it.
        boolean isWholeDimInfo = queryParam.size() != 0;
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            List<String> value = entry.getValue();
            String dimNumber = entry.getKey();
            if (CollectionUtils.isEmpty(value)) {
                isWholeDimInfo = false;
                break;
            }
            if (value.contains(dimNumber) && SysDimensionEnum.include(dimNumber, true)) {
                this.getView().showTipNotification(ResManager.loadResFormat("维度“%1”不允许选择根节点。",
                        "RelQueryExecuteRecordPlugin_30", "epm-eb-formplugin", entry.getKey()));
                return false;
            }
        }
        if (!isWholeDimInfo) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写完整的维度筛选条件。",
                    "RelQueryExecuteRecordPlugin_31", "epm-eb-formplugin", new Object[0]));
        }
        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        reportFilter.setCollapse(isWholeDimInfo);
        return isWholeDimInfo;
    }

    /**
     * 获取当前过滤条件下各维度所选成员的编码
     *
     * @return
     */
    private Map<String, List<String>> getReportFilterApDimParams() {
        // Reads member numbers from each shown dimension's control: a multi-select gives its rows'
        // fbasedataid.number values, a single-select its number, and an empty control an empty
        // list, which isWholeDimInfo rejects.
        Map<String, List<String>> queryInfo = new HashMap<>(16);
        Set<String> dimNums = getShowDimensionNums();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        for (String dimNumber : dimNums) {
            String controlKey = dimNumber.toLowerCase();
            if (!SysDimensionEnum.include(dimNumber, true)) {
                controlKey = customDimKeyMap.get(dimNumber);
            }
            Object dimMemDy = this.getModel().getValue(controlKey);
            List<String> dimMemberNums = new ArrayList<>();

            if (dimMemDy instanceof DynamicObjectCollection) {//多选成员
                DynamicObjectCollection dimMembers = (DynamicObjectCollection) dimMemDy;
                dimMemberNums = dimMembers.stream().map(e -> e.getString("fbasedataid.number")).collect(Collectors.toList());
            } else if (dimMemDy instanceof DynamicObject) {//单选成员
                DynamicObject dimMembers = (DynamicObject) dimMemDy;
                dimMemberNums.add(dimMembers.getString("number"));
            }
            queryInfo.put(dimNumber, dimMemberNums);
        }
        return queryInfo;
    }

    /**
     * 获取主分录展示的行数据，首次最多加载1万行，超出部分需通过加载更多获取，最多10万行
     *
     * @param queryParam
     * @param controlMembers
     * @param isNeedLoadMore
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<RowDataEntity> getMainRowDataEntities(Map<String, List<String>> queryParam,
                                                       List<Map<String, String>> controlMembers,
                                                       Boolean isNeedLoadMore) {
        // Builds one row per member group. The query parameters are first widened with the change
        // types, audit trails, data type and version the value columns need, then OLAP cells are
        // read. A first pass indexes each cell value by all its member numbers; a second groups
        // cells by their members outside ChangeType, AuditTrail, DataType and Version and sorts
        // each value into a budget, occupation, execution, initial actual or budget occupation
        // column.
        List<RowDataEntity> rowDataEntities = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, getBizModelId());
        Set<String> initActualNums = getInitActualNumbers(modelCacheHelper, viewMap.get("ChangeType"));
        String[] dimensionNums = modelCacheHelper.getDimensionNums(getDataSetId());
        boolean isExceedMaxLimit = false;  // 是否超出了最大查询限制
        boolean isExceedInitLimit = false; // 是否超出了首次加载限制
        // Must run before getOlapData and before the four dimension lists are read below, as it
        // makes sure those lists exist.
        addOtherParams(queryParam);
        List<BGCell> cells = getOlapData(queryParam);

        Map<String, BigDecimal> memNumbersToValue = new HashMap<>(16);
        for (BGCell cell : cells) {
            Map<String, String> memberMap = cell.getMemberMap();
            Object value = cell.getValue();
            if (value == null) {
                continue;
            }
            List<String> dimMemNums = new ArrayList<>(dimensionNums.length);
            for (String dimensionNum : dimensionNums) {
                dimMemNums.add(memberMap.get(dimensionNum));
            }
            // The key is the cell's member numbers in dimensionNums order joined with underscores,
            // e.g. E1_A1_P1_V1.
            memNumbersToValue.put(StringUtils.join(dimMemNums.toArray(), "_"), ConvertUtils.toDecimal(value));
        }

        Map<String, RowDataEntity> rowDimGroupKeysMap = new HashMap<>(16);
        for (BGCell cell : cells) {
            Object value = cell.getValue();
            if (value == null) {
                continue;
            }
            Map<String, String> memberMap = cell.getMemberMap();
            // 排除掉变更类型、审计追踪、数据类型、版本字段，这几个字段不拼接到一块
            String rowDimGroupKey = getRowDimGroupKey(dimensionNums, memberMap);
            Map<String, String> srcMemberMap = new HashMap<>(16);
            List<String> srcMembers = new ArrayList<>(16);
            for (String srcDimNumber : dimensionNums) {
                String srcMemberNumber = memberMap.get(srcDimNumber);
                srcMemberMap.put(srcDimNumber, srcMemberNumber);
                srcMembers.add(srcMemberNumber);
            }
            RowDataEntity rowDataEntity = rowDimGroupKeysMap.get(rowDimGroupKey);
            if (rowDataEntity == null) {
                // On a first load, a new group past MAX_ROW_COUNT is skipped and the load-more
                // flag set; on load more, new groups past MAX_EXPORT_CONTROL_RECORD_ROW are
                // skipped. Cells of existing groups keep filling them in both cases.
                if (rowDataEntities.size() >= MAX_ROW_COUNT && !isNeedLoadMore) {
                    isExceedInitLimit = true;
                    this.setNeedLoadMore(true);
                    continue;
                } else if (rowDataEntities.size() >= MAX_EXPORT_CONTROL_RECORD_ROW) {
                    isExceedMaxLimit = true;
                    continue;
                }
                rowDataEntity = new RowDataEntity();
                rowDataEntities.add(rowDataEntity);
                rowDimGroupKeysMap.put(rowDimGroupKey, rowDataEntity);
                Map<String, String> baseSrcMemberMap = new HashMap<>(16);
                baseSrcMemberMap.putAll(srcMemberMap);
                controlMembers.add(baseSrcMemberMap);
                rowDataEntity.setDimMemberValueMap(baseSrcMemberMap);
                // The stored member map takes the first value of each of these four lists, which
                // is the user's first pick when one was made, since addOtherParams appends after
                // it.
                baseSrcMemberMap.put("Version", queryParam.get("Version").get(0));
                baseSrcMemberMap.put("AuditTrail", queryParam.get("AuditTrail").get(0));
                baseSrcMemberMap.put("ChangeType", queryParam.get("ChangeType").get(0));
                baseSrcMemberMap.put("DataType", queryParam.get("DataType").get(0));
            }
            // The key is built from the cell's own members, so this finds the value indexed for
            // that cell; a cell with no indexed value is skipped.
            BigDecimal bigDecimal = memNumbersToValue.get(StringUtils.join(srcMembers.toArray(), "_"));
            if (bigDecimal == null) {
                continue;
            }
            // Classification is tested in order: occupation, execution, initial actual, then
            // budget occupation, stored as its absolute value, e.g. -200 becomes 200.
            boolean initActual = isInitActual(srcMemberMap, initActualNums);
            if (isOccupyNumber(srcMemberMap)) {  // 预算执行表，数据录入的占用及执行.
                rowDataEntity.setOccupy(bigDecimal);
            } else if (isExcuteNumber(srcMemberMap)) {
                rowDataEntity.setExecute(bigDecimal);
            } else if (initActual) {
                rowDataEntity.setInitActual(bigDecimal);
            } else if (isBudOccupy(srcMemberMap)) {
                rowDataEntity.setBudOccupy(bigDecimal.abs());
            }

            // A cell counts as budget when its members equal the row's stored map in every
            // dimension, that is the first-picked version, audit trail, change type and data type.
            if (isBudget(rowDataEntity.getDimMemberValueMap(), srcMemberMap) && !initActual) {
                rowDataEntity.setBudget(ConvertUtils.toDecimal(value));
            }
        }
        sortMainDataEntities(rowDataEntities);

        if (isExceedMaxLimit) {
            this.getView().showTipNotification(ResManager.loadKDString("最多展示10万行数据。"
                    , "RelQueryExecuteRecordPlugin_36", "epm-eb-formplugin", new Object[0]));
        }
        if (isExceedInitLimit) {
            this.getView().showTipNotification(ResManager.loadResFormat("加载行数超过最大加载行数%1，请使用“显示更多”查看更多信息。"
                    , "RelQueryExecuteRecordPlugin_37", "epm-eb-formplugin", MAX_ROW_COUNT));
        }
        return rowDataEntities;
    }

    /**
     * ChangeType members in the ActualChanges range; an empty set when none exist, so no cell
     * counts as initial actual.
     */
    private Set<String> getInitActualNumbers(IModelCacheHelper modelCacheHelper, Long viewId) {
        List<Member> cTMembers = modelCacheHelper.getMember("ChangeType", viewId, "ActualChanges", RangeEnum.ALL.getIndex());
        if (CollectionUtils.isNotEmpty(cTMembers)) {
            return cTMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        } else {
            return new HashSet<>(0);
        }
    }

    /**
     * 需要排除变更类型、审计追踪、数据类型、版本后获取的成员拼接的key，用于另一维度的查询
     *
     * @param dimensionNums
     * @param memberMap
     * @return
     */
    private String getRowDimGroupKey(String[] dimensionNums, Map<String, String> memberMap) {
        // 排除掉变更类型、审计追踪、数据类型、版本字段，这几个字段不拼接到一块
        List<String> rowDimGroupKey = new ArrayList<>();
        // For example dimensions Entity, Account, Version, ChangeType and BudgetPeriod with
        // members E1, A1, V1, C1 and P1 give E1_A1_P1.
        for (String srcDimNumber : dimensionNums) {
            if ("Version".equals(srcDimNumber)
                    || "DataType".equals(srcDimNumber)
                    || "AuditTrail".equals(srcDimNumber)
                    || "ChangeType".equals(srcDimNumber)) {
                continue;
            }
            rowDimGroupKey.add(memberMap.get(srcDimNumber));
        }
        return String.join("_", rowDimGroupKey);
    }

    /**
     * 排序
     *
     * @param rowDataEntities
     */
    private void sortMainDataEntities(List<RowDataEntity> rowDataEntities) {
        // Compares rows by the stored member numbers of the mapped dimensions in sortWayList
        // order, ignoring case; the first difference decides and rows equal in all of them compare
        // 0.
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        rowDataEntities.sort(new Comparator<RowDataEntity>() {
            @Override
            public int compare(RowDataEntity o1, RowDataEntity o2) {
                int seq = 0;
                Map<String, String> dimMemberValueMap1 = o1.getDimMemberValueMap();
                Map<String, String> dimMemberValueMap2 = o2.getDimMemberValueMap();
                for (String key : sortWayList) {
                    String dimNumber = f7ControlDimNumber.get(key);
                    if (dimNumber == null) {
                        continue;
                    }
                    String dimMem1 = dimMemberValueMap1.get(dimNumber);
                    String dimMem2 = dimMemberValueMap2.get(dimNumber);
                    // 维度区分
                    if (dimMem1.compareToIgnoreCase(dimMem2) != 0) {
                        seq = dimMem1.compareToIgnoreCase(dimMem2);
                        break;
                    }
                }
                return seq;
            }
        });
    }

    /**
     * Occupation needs all four members: change type Occupation, audit trail EntityInput, data
     * type Actual and version ACTUAL.
     */
    private boolean isOccupyNumber(Map<String, String> srcMemberMap) {
        return ("Occupation".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber())))
                && ("EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber())))
                && ("Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber())))
                && ("ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber())));
    }

    /**
     * The same four-member test with change type Execute.
     */
    private boolean isExcuteNumber(Map<String, String> srcMemberMap) {
        return ("Execute".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber())))
                && ("EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber())))
                && ("Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber())))
                && ("ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber())));
    }

    /**
     * The same test, except that the change type may be any member of the initial-actual set.
     */
    private boolean isInitActual(Map<String, String> srcMemberMap, Set<String> initActualNums) {
        return (initActualNums.contains(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber())))
                && ("EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber())))
                && ("Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber())))
                && ("ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber())));
    }

    /**
     * Only the audit trail is checked, so any change type, data type or version with
     * BudgetOccupation counts.
     */
    private boolean isBudOccupy(Map<String, String> srcMemberMap) {
        return ("BudgetOccupation".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber())));
    }

    /**
     * Fails on the first dimension whose number differs; e.g. a row with Version V1 against a cell
     * with ACTUAL returns false.
     */
    private boolean isBudget(Map<String, String> dimMemberValueMap, Map<String, String> srcMemberMap) {
        for (Map.Entry<String, String> entry : dimMemberValueMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!srcMemberMap.get(key).equals(value)) {
                return false;
            }
        }
        return true;
    }

    private BigDecimal getDataValue(String[] dimensionNums,
                                    Map<String, String> srcMemberMap,
                                    Map<String, BigDecimal> memNumbersToValue,
                                    AnalysePreColType colType) {
        Map<String, String> memberParam = replaceMemberParam(srcMemberMap, colType);
        List<String> memNumbers = new ArrayList<>(16);
        for (String dimNum : dimensionNums) {
            String memberNumber = memberParam.get(dimNum);
            memNumbers.add(memberNumber);
        }
        BigDecimal bigDecimal = memNumbersToValue.get(StringUtils.join(memNumbers.toArray(), "_"));
        return bigDecimal != null ? bigDecimal : new BigDecimal(0);
    }

    private Map<String, String> replaceMemberParam(Map<String, String> srcMemberParam, AnalysePreColType NumberType) {
        Map<String, String> targetMemberParam = new HashMap<>(16);
        targetMemberParam.putAll(srcMemberParam);
        switch (NumberType) {
            case OCCUPY:
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case EXECUTE:
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case INIT_ACTUAL:
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case BUD_OCCUPY:
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                break;
            default:
                break;
        }
        return targetMemberParam;
    }

    /**
     * 获取联查数据，在后台先取数据，后续拼接成map循环取值
     *
     * @param currentQueryParam 当前查询参数
     */
    private List<BGCell> getOlapData(Map<String, List<String>> currentQueryParam) {
        // cells的维度信息需要跟查询信息一致，这样取值项目才能一致
        Long modelId = getModelId();
        // Builds the member set per dataset dimension for the OLAP query. A dimension absent from
        // the parameters uses a default: InternalCompany its none member, any other the dimension
        // number itself. Version, AuditTrail, ChangeType, Currency and Metric use the chosen
        // numbers as given; every other dimension expands each chosen member through the model
        // cache, keeps those the user may read, and throws when none remain.
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        Map<String, Long> viewsByBusModel = getViewsMap(modelCacheHelper, bizModel);
        Map<String, Set<String>> queryInfo = new HashMap<>(16);
        List<Dimension> dimensionList = getModelCacheHelper().getDimensionList(getDataSetId());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Long viewId = viewsByBusModel.get(dimNumber);
            List<String> memNumbers = currentQueryParam.get(dimNumber);
            if (memNumbers == null) {
                String defaultMember;
                if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                    defaultMember = dimension.getNoneNumber();  // 内部公司默认取无
                } else {
                    defaultMember = dimNumber;
                }
                queryInfo.put(dimNumber, Collections.singleton(defaultMember));
                continue;
            }
            if (notNeedFindLeafDim.contains(dimNumber)) {
                queryInfo.put(dimNumber, new HashSet<>(memNumbers));
                continue;
            }
            List<String> allLeafMemberNumbers = new ArrayList<>();
            memNumbers.forEach(memNumber -> {
                // getMember is called with the dimension's view and the range argument shown; the
                // returned members' numbers are collected, duplicates included until they go into
                // a set below.
                List<Member> leafMembers = modelCacheHelper.getMember(dimNumber, viewId, memNumber, 90);
                if (CollectionUtils.isNotEmpty(leafMembers)) {
                    leafMembers.forEach(leafMember -> allLeafMemberNumbers.add(leafMember.getNumber()));
                }
            });
            // A null permission set leaves the numbers unfiltered.
            Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModel, viewId, DimMembPermType.READ,true);
            if (permMembNumbers != null) {
                allLeafMemberNumbers.retainAll(permMembNumbers);
            }
            if (CollectionUtils.isNotEmpty(allLeafMemberNumbers)) {
                // The set is put into the query after the permission filter runs, so the query
                // keeps only the permitted leaves.
                queryInfo.put(dimNumber, new HashSet<>(allLeafMemberNumbers));
            }
            // An empty result throws with the dimension's name, whether no members were returned
            // or none were readable.
            if (allLeafMemberNumbers.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("“%1”维度缺少有效的明细维度成员读取权限。",
                        "RelQueryExecuteRecordPlugin_32", "epm-eb-formplugin", dimension.getName()));
            }
        }
        // One OLAP request for the whole member cross-product of the built sets.
        List<BGCell> cells = OlapCommService.getInstance().queryList(new QueryRequest(getModelId(),getDataSetId(),queryInfo));
        return cells;
    }

    /**
     * 补充变更类型、审计追踪、数据类型、版本作为查数据的维度成员
     * 查询时只查出占用、执行、实际变动、数据录入、预算占用等
     *
     * @param currentQueryParam
     */
    private void addOtherParams(Map<String, List<String>> currentQueryParam) {
        // Appends the members the value columns need to the user's picks, creating lists for
        // dimensions left out. For example a ChangeType pick of C1 becomes C1, Occupation,
        // Execute, ActualChanges; with no pick the list starts at Occupation. Each search builds a
        // new parameter map, so these values are not appended twice.
        List<String> changeTypeParams = currentQueryParam
                .computeIfAbsent(SysDimensionEnum.ChangeType.getNumber(), e -> new ArrayList<>());
        changeTypeParams.add("Occupation");
        changeTypeParams.add("Execute");
        changeTypeParams.add("ActualChanges");
        List<String> audittrialParams = currentQueryParam
                .computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), e -> new ArrayList<>());
        audittrialParams.add("EntityInput");
        audittrialParams.add("BudgetOccupation");
        List<String> datatypeParams = currentQueryParam
                .computeIfAbsent(SysDimensionEnum.DataType.getNumber(), e -> new ArrayList<>());
        datatypeParams.add("Actual");
        List<String> versionParams = currentQueryParam
                .computeIfAbsent(SysDimensionEnum.Version.getNumber(), e -> new ArrayList<>());
        versionParams.add("ACTUAL");
    }

    private void cacheDimKeyToMap(FormShowParameter formShowParameter, Map<String, Map<String, String>> dimKeyMap) {
        formShowParameter.setCustomParam("dimKeyMap",
                SerializationUtils.toJsonString(dimKeyMap));
    }

    /**
     * Cache helper for the model given in the custom params.
     */
    private IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * Only the string "1" counts as set; a missing entry means there is nothing more to load.
     */
    private Boolean isNeedLoadMore() {
        return "1".equals(this.getPageCache().get(NEED_LOAD_MORE_DATA));
    }

    private void setNeedLoadMore(Boolean isNeedLoadMore) {
        this.getPageCache().put(NEED_LOAD_MORE_DATA, isNeedLoadMore ? "1" : "0");
    }

    /**
     * Reads the form's combine option; when true, buildBizRowDataEntities merges neighbouring rows
     * with the same group key.
     */
    protected boolean isNeedCombineDetailRow() {
        return (boolean) this.getModel().getValue("isNeedCombineDetailRow");
    }

    /**
     * When there is a parent view and the base app id is not BGRP's, the app id follows the
     * parent: the BG app for new forms or parent entities ending in _nbg, otherwise BGM.
     */
    @Override
    public String getBizAppId() {
        String bizAppId = super.getBizAppId();
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && !ApplicationTypeEnum.BGRP.getAppnum().equals(bizAppId)) {
            String entityId = parentView.getEntityId();
            if (isNewEbForm() || entityId.endsWith("_nbg")) {
                return ApplicationTypeEnum.BG.getAppnum();
            }
            return ApplicationTypeEnum.BGM.getAppnum();
        }
        return bizAppId;
    }

    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return this.getAppIdFromMsgCentral4BGRP(appId, modelId);
    }

    /**
     * Appends current to a semicolon-joined list unless it is already there. For example null and
     * A give A; A and A give A; A and B give A;B; A;B and C give A;B;C.
     */
    public String appendDiffMember(String source,String current){
        if(source == null){
            return current;
        }
        if(!source.contains(";")){
            if(source.equals(current)){
                return source;
            }
            return source+";"+current;
        }
        String[] split = source.split(";");
        for(String s : split){
            if(s.equals(current)){
                return source;
            }
        }
        return source+";"+current;
    }

    /**
     * True only when the isFromReport param is the string "true".
     */
    private boolean isFromReport(){
        return "true".equals(this.getCustomFormParam("isFromReport"));
    }
}
