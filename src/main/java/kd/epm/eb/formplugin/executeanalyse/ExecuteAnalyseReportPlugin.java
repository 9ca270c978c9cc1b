/*
 * Drives the execution analysis report page: from the current scheme it builds a query panel with
 * one field per dimension and an entry grid with row-dimension columns plus data columns from the
 * scheme's column settings. DynamicKeyMapping records which generated control key belongs to which
 * dimension or column type, and is kept in the show parameter and the page cache. A search turns
 * panel selections into member numbers, drops members without data, queries analysis data as a map
 * keyed by "!"-joined member numbers, and fills at most 10000 rows per page through background
 * tasks awaited on a CountDownLatch. Clicking a row-dimension cell marked "+" or "-" expands or
 * collapses members; ExpandRow records in page cache track where each expansion sits in the grid,
 * and a breadcrumb path panel follows the drill-down. Toolbar items switch unit, member display
 * and empty rows, export through a background job, share the report, and open execution records or
 * a control balance detail.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.Reset;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.spread.utils.ReportHelper;


/**
 * Report plugin for the execution analysis page. It builds dynamic query fields and grid columns,
 * expands and collapses row dimension members, and keeps the drill path in step with the grid.
 * 执行分析报表插件
 * 预算执行分析 : 查询-报表插件
 * 执行情况分析报表
 */
@SuppressWarnings("rawtypes")
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    /**
     * Lazily loaded current scheme: getCurScheme fills it from the Base64 "scheme" custom
     * parameter or by loading "schemeId". Once set it is not reloaded by this instance.
     */
    private DynamicObject scheme = null;
    /**
     * Scheme dimensions (page, row and column dimensions with their members), memoised by
     * getSchemeDimension and getSchemeDimensionFromParam. cacheSchemeDimension replaces it
     * together with the page-cache copy.
     */
    private SchemeDimension schemeDimension = null;
    /**
     * Maps the generated panel control keys and entry column keys to dimension numbers or column
     * type numbers. It is filled from the page cache, from the show parameter, or directly by
     * cacheDimKeyToFormShowParameter and cacheDimKeyToMap.
     */
    private DynamicKeyMapping dynamicKeyMapping = null;

    /**
     * Memoised display settings (member display type, empty-row flag, default unit, metric scale,
     * hidden dimensions); getShowSetting loads them on first use.
     */
    private ExecuteAnalyseShowSetting showSetting = null;
    /**
     * Column settings of the scheme. The list is final, so getSchemeColSettings fills it only
     * while it is empty and every later call in this instance returns the same contents.
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    private final static ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private final static Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * Memo of absolute grid rows used by getFilterRelRow, getRelRow, countRelRow and
     * getCurStartRow. Keys are a parent member number or an ExpandRow hashCode, followed by "!"
     * and a relative child index.
     */
    private final Map<String, Integer> rowCountMap = new HashMap<>(16);
    /**
     * Child index of the focused row inside the ExpandRow that getFilterRelRow returned. It is
     * written only as a side effect of getFilterRow, so updateCachedExpandRowsByExpand reads it
     * after calling getFilterRow.
     */
    private int position;
    /**
     * Expansion bookkeeping loaded from the Base64 "expandRows" cache. Key "baseRow" holds
     * top-level expansions and "relRow" holds nested ones; updateCachedExpandRows writes the whole
     * map back after each change.
     */
    private Map<String, List<ExpandRow>> expandRows;
    /**
     * Grid row of the last row-dimension click, recorded by expandOrShrinkRow. initRows and
     * updateDimPathPanel use it as the focus row and treat null as row 0.
     */
    private Integer cellClickRow;
    /**
     * Level read from the spec_level_count cell of the row being expanded. It is handed to the
     * fill task so that inserted rows are levelled relative to their parent row.
     */
    private int baseLevel = 0;
    /**
     * Lazily loaded map from a control rule id to the account numbers in that rule, limited to
     * rules whose group is not 0. getExistDataMembers loads it once per instance.
     */
    private Map<Long, List<String>> groupAccounts = null;
    /**
     * Accounts that getExistDataMembers added only because they share a control rule group with
     * accounts that have data. getAnalyseDataMap passes them into the query parameter.
     */
    private Set<String> exceptAccounts = new HashSet<>(16);

    /**
     * Runs while the form metadata is assembled, before any view state exists, and throws when no
     * scheme can be resolved. It adds the generated query-panel items and entry columns as control
     * overrides (id plus items or columns). It then stores the key mapping in the show parameter,
     * where getDynamicKeyMapping(FormShowParameter) finds it on later requests, and applies the
     * default filter scheme.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        DynamicObject curScheme = getCurScheme(formShowParameter);
        if (curScheme == null) {
            throw new KDBizException(ResManager.loadKDString("当前方案获取失败。", "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin"));
        }
        //获取自定义维度自定义成员的信息
        SchemeDimension schemeDimension = getSchemeDimension(curScheme);
        // Control dimensions that the scheme lacks are appended as page dimensions here, before
        // the panel is generated, so that they also get query fields.
        addNewCustomDim(schemeDimension, curScheme, formShowParameter);
        Long modelId = curScheme.getLong("model.id");
        // The scheme dimensions are passed through dealNoExistPropertyObjs with the scheme's model
        // id before any control is generated from them.
        executeAnalyseUtil.dealNoExistPropertyObjs(schemeDimension, modelId);
        // A fresh mapping that getFlexPanelAp and getEntryAp fill with panel keys and column keys
        // while building the controls.
        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        //生成左边区域的flexPanelAp。
        FlexPanelAp panelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, schemeDimension);
        // Each override map carries the target control id and only the generated "items" (panel)
        // or "columns" (entry) part of the created control.
        Map<String, Object> controls = new HashMap<>(2);
        controls.put("id", panelAp.getKey());
        controls.put("items", panelAp.createControl().get("items"));
        e.getItems().add(controls);
        //生成右边区域的entryAp
        EntryAp entryAp = getEntryAp(modelId, dynamicKeyMapping, schemeDimension, getSchemeColSettings(formShowParameter));
        // The entry part uses the columns of the EntryAp built from the row dimensions and the
        // column settings; the mapping gets the column keys as a side effect.
        controls = new HashMap<>(2);
        controls.put("id", entryAp.getKey());
        controls.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(controls);
        //cache动态key
        cacheDimKeyToFormShowParameter(formShowParameter, dynamicKeyMapping);

        // 设置默认的过滤条件
        FilterModel filterModel = new FilterModel();
        // A filter model bound to this form id lists every saved filter scheme; the first one
        // flagged as default, if any, is applied through updateScheme.
        filterModel.setFormId(formShowParameter.getFormId());
        List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
        FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
        if (defaultFilterScheme != null) {
            filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
        }
    }

    /**
     * Rebuilds page, row and column dimensions whose configured members have all vanished from the
     * model cache, so that later F7 filters and view lookups always find at least one member.
     */
    private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        replaceMembers(schemeDimension.getPageDimensions(), modelCacheHelper);
        replaceMembers(schemeDimension.getRowDimensions(), modelCacheHelper);
        replaceMembers(schemeDimension.getColDimensions(), modelCacheHelper);
    }

    /**
     * For each dimension, removes members no longer present in the model cache. The filtered copy
     * is written back only when it is empty, in which case the root member with range ALL_EXCLUDE
     * becomes the single member.
     */
    private void replaceMembers(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            Long viewId = dimension.getViewId();
            List<Member> members = new ArrayList<>(dimension.getMembers());
            // Lookup is by dimension number, the dimension's view id and the member id; a null
            // result means the member no longer exists in that view.
            members.removeIf(e -> modelCacheHelper.getMember(number, viewId, e.getId()) == null);
            if (members.size() == 0) {
                Member member = Member.loadFormCache(modelCacheHelper.getRootMember(number, viewId));
                if (member == null) {
                    throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin"));
                }
                // The root fallback uses ALL_EXCLUDE so that the dimension covers all members
                // beneath the root.
                member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
                members.add(member);
                dimension.setMembers(members);
            }
        }
    }


    /**
     * 生成entry内容，包括分录列和金额列
     *
     * @param dynamicKeyMapping 缓存动态key
     * @param schemeDimension   方案维度对象
     * @return entryAp
     */
    private EntryAp getEntryAp(Long modelId, DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension, List<SchemeColSetting> schemeColSettings) {
        // When the scheme has no column dimension this method returns an entry with only its key
        // and page size: no row columns are added and the key mapping is left unchanged.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        // The page size of 10000 matches the per-page row limit that collectInsertRowKey enforces.
        entryAp.setPageRow(10000);
        Map<String, String> colKeyMap = new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        List<BaseColumn> rowDimCols = executeAnalyseUtil.createRowDimRelCols(modelId, colKeyMap, colKeyList, schemeDimension);
        //多创建一个层级标识列：spec_level_count
        rowDimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));
        // Row-dimension columns and spec_level_count have been created at this point but are only
        // attached in getEntryAp(rowDimCols, dataCols, colKeyMap) below, so this early return
        // leaves them unused.
        if (colDimensions.size() == 0) {
            return entryAp;
        }
        //处理金额列(有可能是累计金额)
        Dimension dimension = colDimensions.get(0);
        // Only the first column dimension drives the data columns; colKeyMap and colKeyList are
        // extended with the new column keys in the same order as the columns.
        List<BaseColumn> dataCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeyMap, colKeyList, getView());

        //如果是期间维度，判断动态列里面是否需要包含累计列
        Boolean showTotal = Boolean.TRUE;
        // If several settings carry the AMOUNT_TOTAL number, the last one wins for both the flag
        // and the label.
        String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin");
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }
        // The total column "amountrange" is added only for a BudgetPeriod column dimension, when
        // either there is no view yet (metadata stage) or the page cache holds "needTotal", and
        // the total setting is shown.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                && (getView() == null || getView().getPageCache().get("needTotal") != null) && showTotal) {
            executeAnalyseUtil.addColumn(colKeyMap, colKeyList, schemeColSettings, dataCols, "amountrange", null, totalShowName);
        }

        // The second overload assembles the final EntryAp; the one created at the top of this
        // method only served the early return.
        entryAp = getEntryAp(rowDimCols, dataCols, colKeyMap);

        // Callers that only need runtime controls (registerListener) pass null, so the cached
        // mapping is not overwritten by their call.
        if (dynamicKeyMapping != null) {
            //缓存键值对
            dynamicKeyMapping.setEntryKeyMapping(colKeyMap);
            dynamicKeyMapping.setColKeyList(colKeyList);
        }
        return entryAp;
    }

    /**
     * Builds the grid metadata in two passes: row-dimension columns first, then data columns, so
     * that only the field groups from the first pass get frozen.
     */
    private EntryAp getEntryAp(List<BaseColumn> rowDimCols, List<BaseColumn> dataCols, Map<String, String> colKeyMap) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        entryAp.setPageRow(10000);
        // The empty HashMap arguments mean no existing field aps are reused; the false flag and
        // null are passed unchanged to ApplyTemplateUtils.
        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), rowDimCols, false, null);
        // The loop runs before the data columns are added, so only field groups made from the
        // row-dimension columns are frozen.
        for (ControlAp<?> item : entryAp.getItems()) {
            if (item instanceof EntryFieldGroupAp) {
                ((EntryFieldGroupAp) item).setFreeze(true);
            }
        }

        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, false, null);

        // addCtrlTip receives the key map so that it can attach tips to the data columns that need
        // them.
        executeAnalyseUtil.addCtrlTip(entryAp, colKeyMap);

        entryAp.setShowSeq(true);
        return entryAp;
    }

    /**
     * Resolves the mapping with the page cache "dimKeyMap" first (written by cacheDimKeyToMap
     * after columns are rebuilt), then the show parameter. Whichever source fills the field, the
     * final call returns that field because it is no longer null.
     */
    private DynamicKeyMapping getDynamicKeyMapping() {
        if (dynamicKeyMapping == null) {
            // The page-cache copy reflects the latest column rebuild, so it takes precedence over
            // the copy placed in the show parameter at load time.
            String dimKeyMapObj = getPageCache().get("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                dynamicKeyMapping = getDynamicKeyMapping(getView().getFormShowParameter());
            }
        }
        // The overload with a FormShowParameter returns the field directly when it is set, so this
        // call never reaches its throwing branch after one of the branches above has run.
        return getDynamicKeyMapping(getView().getFormShowParameter());
    }


    /**
     * 获取动态key信息
     */
    private DynamicKeyMapping getDynamicKeyMapping(FormShowParameter formShowParameter) {
        // Reads "dimKeyMap" from the given show parameter only when no mapping is memoised, and
        // throws when it is absent; initPanelItemControl uses this form because it has the event's
        // own view.
        if (dynamicKeyMapping == null) {
            String dimKeyMapObj = (String) formShowParameter.getCustomParam("dimKeyMap");
            if (!StringUtils.isNotEmpty(dimKeyMapObj)) {
                throw new KDBizException(ResManager.loadKDString("控件映射获取失败。", "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin"));
            }
            dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
        }
        return dynamicKeyMapping;
    }

    /**
     * Returns the entry column mapping narrowed to the currently selected column members. The
     * result is cached as "curColKeyMap" only when at least one member column matched;
     * colDimOtherDeal and amountRangeStatusPropertyChanged remove that cache when the column
     * selection or the total switch changes.
     */
    private Map<String, String> getCurColKeyMap() {
        // getCache returns an empty map when nothing is cached, which is what triggers the rebuild
        // below.
        Map<String, String> curColKeyMap = getCache("curColKeyMap", HashMap.class, () -> new HashMap<>(16));
        // An empty map that was cached before can never be served because it is only cached when a
        // member column matched; an empty result is rebuilt on every call.
        if (curColKeyMap.size() == 0) {
            Long modelId = getModelId();
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

            // Column member numbers are turned into the lowercase, underscore form used inside
            // column keys, so they can be matched as substrings of those keys.
            Set<String> colMembers = getAllColMembers(modelCacheHelper, memberPropCache);
            boolean containColMember = false;
            // Each entry maps a column key to its dimension number or column type number.
            for (Map.Entry<String, String> entry : colKeys.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                //累计列和维度列直接保留
                if (key.startsWith("entryentity_amountrange") || AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)) {
                    // The total column and the row-dimension columns are kept regardless of the
                    // selection, because they do not belong to a column member.
                    curColKeyMap.put(key, value);
                    continue;
                }
                //过滤不属于数据集的列
                if (contains(key, colMembers)) {
                    // Example: member "FY2024.M01" becomes "fy2024_m01", and a key such as
                    // "entryentity_fy2024_m01_<type>" contains it and is kept.
                    containColMember = true;
                    curColKeyMap.put(key, value);
                }

            }

            // Only a map holding at least one member column is cached, so a call made before the
            // filter is filled does not leave an unusable empty cache.
            if (containColMember) {
                putCache("curColKeyMap", curColKeyMap);
            }
        }

        return curColKeyMap;
    }

    /**
     * Filters by the first column dimension only; members come from the current scheme filter for
     * that dimension after view and permission filtering in getFinalFilterMembers.
     */
    private Set<String> getAllColMembers(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache) {
        //按照第一个维度来过滤
        String dimensionNumber = getSchemeDimension().getColDimensions().get(0).getNumber();
        // An absent filter gives an empty list, and then no member columns match in
        // getCurColKeyMap.
        List<MemberCondition> memberConditions = getDimMemberQueryFilter(dimensionNumber);
        List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, dimensionNumber, getBizModelId());
        // Example: "FY2024.M01" becomes "fy2024_m01", the form that appears inside column keys.
        return finalFilterMembers.stream().map(e -> e.getNumber().replace(".", "_").toLowerCase()).collect(Collectors.toSet());
    }


    /**
     * formShowParameter中缓存动态key
     */
    private void cacheDimKeyToFormShowParameter(FormShowParameter formShowParameter, DynamicKeyMapping dynamicKeyMapping) {
        // Sets the field as well as the custom parameter, so the running instance and later
        // requests share the same mapping.
        this.dynamicKeyMapping = dynamicKeyMapping;
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dynamicKeyMapping));
    }

    /**
     * Stores the mapping in the page cache, which getDynamicKeyMapping() prefers; used after grid
     * columns are rebuilt so later requests see the new column keys.
     */
    private void cacheDimKeyToMap(DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        putCache("dimKeyMap", dynamicKeyMapping);
    }

    /**
     * Loads the filter scheme list for this report scheme after the data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initFilterScheme();
    }

    /**
     * A new data package starts with an empty, disabled grid; rows only appear after a search.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid stays disabled, so its cells cannot be edited.
        getView().setEnable(Boolean.FALSE, "entryentity1");
        getModel().deleteEntryData("entryentity1");
        setDefaultShowSetting();
    }

    /**
     * Fills the report filter control with the saved filter schemes of the current report scheme
     * and applies the first one. It is skipped once after a "loadScheme" request: dealQueryString
     * sets that flag and this method consumes it.
     */
    private void initFilterScheme() {
        // The flag is removed before returning, so only the first bind after that request skips
        // the reload.
        String loadScheme = getPageCache().get("loadScheme");
        if (StringUtils.isNotEmpty(loadScheme)) {
            getPageCache().remove("loadScheme");
            return;
        }
        // Requires the current scheme; getCurScheme resolves it from the show parameter.
        DynamicObject curScheme = getCurScheme(null);

        long pkId = curScheme.getLong("id");
        String entityId = getView().getEntityId();
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(entityId);
        List<FilterScheme> initFilterSchemes = filterModel.getSchemeList();
        // Only filter schemes tied to this report scheme's id are offered, both for own and shared
        // lists.
        List<FilterScheme> filterSchemes = executeAnalyseUtil.filterSchemeByPkId(initFilterSchemes, pkId);

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);

        List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
        List<FilterScheme> sharedSchemes = executeAnalyseUtil.filterSchemeByPkId(initSharedSchemeList, pkId);
        // The proxy drives the "reportfilterap" control; entityId serves as both the entity id and
        // the last constructor argument.
        FilterSchemeUIProxy filterSchemeUIProxy = new FilterSchemeUIProxy(getView(), filterModel, entityId, "reportfilterap", new HashMap<>(16), entityId);


        // Loads own and shared schemes into the filter control in JSON code form.
        filterSchemeUIProxy.loadSchemeList(filterSchemes, sharedSchemes, true, SchemeCodeType.JSON);

        // With no matching filter scheme the panel keeps whatever defaults were set earlier.
        if (filterSchemes.size() != 0) {
            FilterScheme filterScheme = filterSchemes.get(0);
            clientViewProxy.invokeControlMethod("reportfilterap", "selectScheme", filterScheme.getId());
            //把界面参数设置到页面缓存
            Map<String, List<MemberCondition>> queryRangeFromFilterScheme = executeAnalyseUtil.getQueryRangeFromFilterScheme(filterScheme);
            // A null FilterInfo makes both calls write directly into the model instead of into a
            // query filter.
            setSavedMembers(queryRangeFromFilterScheme, null);
            setSchemeFilterJson(queryRangeFromFilterScheme, null);
            //刷新查询面板
            getView().updateView("querypanel");
        }
    }

    /**
     * Supplies the first query filter. A null panel_metric means the panel is still empty (first
     * load), so defaults are computed; otherwise only a "reload" flag is added so the cached
     * values are reused.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        FilterInfo filter = new FilterInfo();
        // panel_metric serves as the marker that the panel has already been filled.
        Object metricMember = getModel().getValue("panel_metric");
        //如果是界面刷新不用再去查询缓存数据了
        if (metricMember == null) {
            // Fills the filter with defaults from the share record, passed data or the scheme
            // itself.
            setDefaultQueryValue(filter);
        } else {
            filter.addFilterItem("reload", "true");
        }
        queryParam.setFilter(filter);
    }


    /**
     * Builds the initial panel values. Shared or passed conditions win; otherwise defaults come
     * from the scheme, after empty and hidden dimension members have been replaced, with up to 100
     * column members, up to 100 row members and one member per page dimension.
     */
    private void setDefaultQueryValue(FilterInfo filter) {
        // Empty when the page was opened without "data" or "shareId" parameters.
        Map<String, List<MemberCondition>> dimRanges = getEnjoyDimRange();
        // A non-empty map means the page was opened from a share or with passed data, so those
        // saved members are applied and nothing is recomputed.
        if (dimRanges.size() != 0) {
            setSavedMembers(dimRanges, filter);
            //把条件设置到缓存
            setValue(filter, "schemefilter_tag", SerializationUtils.toJsonString(dimRanges));
        } else {
            //获取方案中的信息
            SchemeDimension schemeDimension = getSchemeDimension();
            //替换空白的维度成员
            replaceEmptyDimensionMembers(schemeDimension);
            //用显示设置中隐藏维度配置的成员替换页面维度成员
            replaceHideDimensionMembers(schemeDimension);
            //缓存修改后的schemeDimension
            cacheSchemeDimension(schemeDimension);

            //把行和列的信息设置为界面的初始值
            List<Dimension> colDimensions = schemeDimension.getColDimensions();
            // The dataset id comes from the "dataset" custom parameter; mergeMembers uses it to
            // filter accounts.
            long dataSetId = getDataSetId();
            // Optional restriction of members per dimension from page cache "specialMemberMap";
            // null means no restriction.
            Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
            // Column dimensions are handled first because this call caches "minPeriodMember" and
            // "colMembers", which setDefaultBudgetValue and the grid columns need later.
            setDefaultValue(colDimensions, filter, specialMemberMap, dataSetId, true, 100, dimRanges);
            List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
            // Row dimensions also get up to 100 members but do not cache column members.
            setDefaultValue(rowDimensions, filter, specialMemberMap, dataSetId, false, 100, dimRanges);
            // Page dimensions take exactly one member each (amount 1), which writes a basedata id
            // instead of a range text.
            setDefaultValue(schemeDimension.getPageDimensions(), filter, specialMemberMap, dataSetId, false, 1, dimRanges);

            //判断是否期间维度默认显示累计数
            Boolean showTotal = Boolean.TRUE;
            // Stays null unless a total setting with a name exists; the label is then replaced
            // with the resolved text.
            String totalShowName = null;
            // The null argument makes getSchemeColSettings use the view's own show parameter when
            // it has to load.
            List<SchemeColSetting> schemeSettings = getSchemeColSettings(null);
            // The last AMOUNT_TOTAL setting decides whether the total panel is shown and what it
            // is called.
            for (SchemeColSetting schemeColSetting : schemeSettings) {
                if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                    showTotal = schemeColSetting.getShow();
                    totalShowName = schemeColSetting.getShowName();
                    // The configured name is passed to ResManager as the text with a fixed
                    // resource key.
                    if (StringUtils.isNotEmpty(totalShowName)) {
                        totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name", "epm-eb-formplugin");
                    }
                }
            }
            // Totals need a BudgetPeriod column dimension whose selected periods all fall in one
            // year; dimRanges already holds the periods chosen by setDefaultValue above.
            if (showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal) {
                // The period dimension is looked up among the column dimensions, the same place
                // where setDefaultValue cached "minPeriodMember".
                Dimension periodDimension = getPeriodDimension(colDimensions);
                // Sets the default cumulative range and the "needTotal" flags.
                setDefaultBudgetValue(periodDimension, filter, dimRanges);
                if (StringUtils.isNotEmpty(totalShowName)) {
                    Label comboItem = (Label) this.getControl("amountlabel");
                    comboItem.setText(totalShowName);
                }
            } else {
                // Without totals the panel is hidden and the filter records amountrange as false.
                getView().setVisible(false, new String[]{"totalpanel"});
                // This value ends up in the query filter instead of the model because a FilterInfo
                // was passed.
                filter.addFilterItem("amountrange", false);
                // Condition id 0 records the total switch as off; amountRangeStatusPropertyChanged
                // writes 1 for on.
                dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(0L)));
            }

            //设置方案对应的配置到缓存
            setSchemeFilterJson(dimRanges, filter);
        }
    }

    /**
     * Replaces the members of page dimensions named in the show setting's hidden-dimension map
     * with the single configured member, so a hidden field still carries the member that the
     * setting prescribes.
     */
    private void replaceHideDimensionMembers(SchemeDimension schemeDimension) {
        // The map goes from dimension number to member number.
        Map<String, String> hideDimToMemNumMap = getShowSetting().getHideDimToMemNumMap();
        if (CollectionUtils.isEmpty(hideDimToMemNumMap)) {
            return;
        }
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        // View ids per dimension for the business model of the current dataset.
        Map<String, Long> viewMap = cacheHelper.getViewsByBusModel(getBizModelId());
        for (Dimension pageDimension : pageDimensions) {
            String dimensionNumber = pageDimension.getNumber();
            List<Member> members = pageDimension.getMembers();
            // Dimensions with no members, or not named in the setting, keep their members.
            if (CollectionUtils.isEmpty(members) || !hideDimToMemNumMap.containsKey(dimensionNumber)) {
                continue;
            }
            //如果配置了成员编码，并且维度有成员
            kd.epm.eb.common.cache.impl.Member cacheMember = cacheHelper.getMember(dimensionNumber, viewMap.get(dimensionNumber), hideDimToMemNumMap.get(dimensionNumber));
            //如果配置成员不存在，就还是原成员
            if (cacheMember != null) {
                // Only applied when the configured number resolves in the view; otherwise the
                // scheme's members stay.
                members = new ArrayList<>(1);
                members.add(Member.loadFormCache(cacheMember));
                pageDimension.setMembers(members);
            }
        }
    }

    /**
     * Returns the first scheme flagged as default, or null when none is.
     */
    private FilterScheme getDefaultFilterScheme(List<FilterScheme> initFilterScheme) {
        FilterScheme scheme = null;
        for (FilterScheme filterScheme : initFilterScheme) {
            if (filterScheme.isDefault()) {
                scheme = filterScheme;
                break;
            }
        }
        return scheme;
    }

    /**
     * Substring test: true when any of the given fragments occurs anywhere in key.
     */
    private boolean contains(String key, Collection<String> specKeys) {
        for (String specKey : specKeys) {
            if (key.contains(specKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the query conditions as JSON in "schemefilter_tag". An empty input falls back to what
     * the model already holds, the scheme id is always added, and when writing to the model the
     * current total range is added too.
     */
    private void setSchemeFilterJson(Map<String, List<MemberCondition>> memberConditions,FilterInfo filterInfo) {
        // getSchemeFilterMap reads the current "schemefilter_tag" value from the model.
        if (CollectionUtils.isEmpty(memberConditions)) {
             memberConditions = getSchemeFilterMap();
        }
        // Total range values are read from the model, so they are only added when writing to the
        // model; the default path puts them into dimRanges itself.
        if(filterInfo == null){
            addTotalInfos(memberConditions);
        }
        // addSchemeId mutates the given map by adding "pkId".
        addSchemeId(memberConditions);
        setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(memberConditions));

        // When a metric member is selected its number is cached for getShowSetting.
        List<MemberCondition> metricMembers = memberConditions.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(metricMembers)) {
            kd.epm.eb.common.cache.impl.Member member = getIModelCacheHelper().
                    getMember(SysDimensionEnum.Metric.getNumber(), IDUtils.toLong(metricMembers.get(0).getId()));
            if (member != null) {
                // The non-null argument makes getOrCacheMetricMember store the value.
                getOrCacheMetricMember(member.getNumber());
            }
        }
    }


    /**
     * Works as both getter and setter: a null argument reads the cached number, falling back to
     * "Money", while a non-null argument stores it and returns null.
     */
    private String getOrCacheMetricMember(String metricDimMemNum) {
        // The getter branch is used by getShowSetting.
        if (metricDimMemNum == null) {
            String curQueryMetricDimMemNum = this.getPageCache().get("curQueryMetricDimMemNum");
            if (curQueryMetricDimMemNum == null) {
                return "Money";
            }
            return curQueryMetricDimMemNum;
        }
        // Writing returns null; callers using the setter form ignore the result.
        this.getPageCache().put("curQueryMetricDimMemNum", metricDimMemNum);
        return null;
    }

    /**
     * 注入方案id
     *
     * @param queryDimRange
     */
    private void addSchemeId(Map<String, List<MemberCondition>> queryDimRange) {
        // Stores the current scheme's id under key "pkId", which setSavedMembers skips when
        // applying members.
        DynamicObject curScheme = getCurScheme(null);
        // The list is immutable (singletonList), so nothing may add to it later.
        queryDimRange.put("pkId", Collections.singletonList(new MemberCondition(curScheme.getLong("id"))));
    }

    /**
     * 获取传入或分享记录中的条件
     */
    private Map<String, List<MemberCondition>> getEnjoyDimRange() {
        // Conditions come from the "data" custom parameter, or from a share record when "shareId"
        // is given.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // "data" holds serialized conditions passed by the page that opened this one.
        String data = (String) formShowParameter.getCustomParam("data");//获取从前端界面传参的值
        String shareId = (String) formShowParameter.getCustomParam("shareId");

        // A share id takes precedence: the record's "data" replaces the passed value when the
        // record exists.
        if (StringUtils.isNotEmpty(shareId)) {
            Long recordId = ConvertUtils.toLong(shareId);
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportshare", "data", new QFilter[]{new QFilter("id", "=", recordId)});
            if (query != null) {
                data = query.getString("data");
            }
        }
        // No data gives an empty map, which makes setDefaultQueryValue fall back to the scheme
        // defaults.
        if (StringUtils.isEmpty(data)) {
            return new HashMap<>(16);
        }
        // upgradeCurScheme turns the stored JSON into dimension-number keyed conditions.
        return executeAnalyseUtil.upgradeCurScheme(data);//升级目前的参数
    }

    /**
     * 设置保存的条件
     */
    private void setSavedMembers(Map<String, List<MemberCondition>> dimRanges, FilterInfo filterInfo) {
        // Applies saved conditions to the panel: each dimension list is narrowed to readable
        // members that still exist in the view, then written as a range text for text fields or as
        // the first member id for basedata fields. The lists inside dimRanges are modified in
        // place.
        Long bizModelId = getBizModelId();//获取业务模型
        Long modelId = getModelId();//模型编码
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();//获取本地缓存的帮助类
        Dimension colDimension = getSchemeDimension().getColDimensions().get(0);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // 需要考虑同一个维度的视图，需要将编码转换为ID
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        // Keys are dimension numbers plus the extra keys "pkId", "range_pre", "range_after" and
        // "amountrange".
        for (Map.Entry<String, List<MemberCondition>> dimRange : dimRanges.entrySet()) {
            String key = dimRange.getKey();
            List<MemberCondition> memberList = dimRange.getValue();
            // The scheme id is not a dimension and has no panel field.
            if ("pkId".equals(key)) //方案的id值
                continue;
            if (CollectionUtils.isEmpty(memberList)) //没有保存的参数
                continue;
            // Null for keys that are not dimensions of the business model.
            Long viewId = viewMap.get(key);
            // Period range and total switch are applied after the loop because they target fixed
            // fields, not dimension panels.
            if ("range_pre".equals(key) || "range_after".equals(key) || "amountrange".equals(key))  {
               // 期间范围值、汇总值
                continue;
            }

            // 过滤无权限的成员、过滤已经失效的成员
            Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(key, modelId, bizModelId, viewId, true);
            //仅保留有权限的成员
            if (permIds != null) {
                // Property conditions are kept because their id is a property value, not a member;
                // null permIds means no restriction.
                memberList.removeIf(e -> !e.isProp() && !permIds.contains(IDUtils.toLong(e.getId())));
            }
            // Members missing from the view are dropped only when a view id is known.
            if (IDUtils.isNotEmptyLong(viewId)) {
                // Property conditions are skipped here too.
                memberList.removeIf(e -> !e.isProp() && modelCacheHelper.getMember(key, viewId, IDUtils.toLong(e.getId())) == null);
            }

            // A dimension whose members are all filtered out keeps its current panel value.
            if (memberList.isEmpty()) { //数据量为空
                continue;
            }
            // 根据fieldkey 填充数据
            // 获取保存参数赋值

            String fieldKey = "panel_" + key.toLowerCase();

            // 期间维度特殊处理
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(key)) {
                // For BudgetPeriod the total switch and range fields are recomputed from the kept
                // periods.
                colDimOtherDeal(fieldKey, bizModelId, SysDimensionEnum.BudgetPeriod.getNumber(), modelCacheHelper, memberPropCache, memberList);
            }
            // Row and column dimensions use TextEdit fields that hold range texts; page dimensions
            // use basedata fields that hold one member id.
            Control control = getControl(fieldKey);
            // The text shows names joined with ";", each suffixed with its range name unless the
            // range is ONLY.
            if (control instanceof TextEdit) {//文本框类型
                setValue(filterInfo, fieldKey, memberConditionToString(memberList, modelCacheHelper, memberPropCache, key));
                // For the first column dimension the chosen members are staged under
                // "colMembers_change"; dealQueryString copies them to "colMembers" on the next
                // search.
                if (key.equals(colDimension.getNumber())) {//缓存列维度成员
                    putBase64Cache("colMembers_change",
                            getColMembers(memberList, modelCacheHelper, memberPropCache, key, bizModelId));
                }
            } else {//单选类型的文本框
                // A basedata field takes a single id, so only the first kept member is used.
                setValue(filterInfo, fieldKey, IDUtils.toLong(memberList.get(0).getId()));
            }
        }

        // 其他设置字段
        List<MemberCondition> periodAmountRangeConditions = dimRanges.get("amountrange");
        // Each range key holds one condition whose id is the value to set.
        List<MemberCondition> periodPreConditions = dimRanges.get("range_pre");
        List<MemberCondition> periodAfterConditions = dimRanges.get("range_after");
        // The total switch value is the condition id (0 or 1) converted to Long.
        if (CollectionUtils.isNotEmpty(periodAmountRangeConditions)) {
            setValue(filterInfo, "amountrange", IDUtils.toLong(periodAmountRangeConditions.get(0).getId()));
        }
        if (CollectionUtils.isNotEmpty(periodPreConditions)) {
            setValue(filterInfo, "range_pre", IDUtils.toLong(periodPreConditions.get(0).getId()));

        }
        if (CollectionUtils.isNotEmpty(periodAfterConditions)) {
            setValue(filterInfo, "range_after", IDUtils.toLong(periodAfterConditions.get(0).getId()));
        }


        // 判断总值是否显示
        Boolean showTotal = true;
        // Remains null unless the total setting carries a name.
        String totalShowName = null;
        // The last AMOUNT_TOTAL setting wins.
        for (SchemeColSetting schemeColSetting : getSchemeColSettings(null)) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
                if (StringUtils.isNotEmpty(totalShowName)) {
                    totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name", "epm-eb-formplugin");
                }
            }
        }
        // The selected BudgetPeriod conditions decide whether all periods fall into one year.
        showTotal = showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal;
        // The total panel visibility is synchronised with the computed flag.
        getView().setVisible(showTotal, "totalpanel");
        // The label text is replaced only when the setting provides a name.
        if (showTotal && StringUtils.isNotEmpty(totalShowName)) {
            Label comboItem = (Label) getControl("amountlabel");
            comboItem.setText(totalShowName);
        }
    }


    /**
     * 设置对应的值
     *
     * @param filterInfo
     * @param property
     * @param value
     */
    private void setValue(FilterInfo filterInfo, String property, Object value) {
        // Writes into the query filter when one is given, otherwise straight into the model; this
        // lets the same code fill a first query and an already open page.
        if (filterInfo != null) {
            filterInfo.addFilterItem(property, value);
        } else {
            this.getModel().setValue(property, value);
        }
    }

    /**
     * Resolves conditions to members of the column dimension's view, in the order
     * getFinalFilterMembers returns them, skipping ids not found in that view.
     */
    private List<Member> getColMembers(List<MemberCondition> memberConditions, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String number, Long bizModelId) {
        // Ranges, property conditions, view restriction and read permission are all applied inside
        // getFinalFilterMembers.
        List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, number, bizModelId);
        // The view of this dimension for the given business model; cached members are fetched from
        // it.
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, number);
        List<Member> tmp = new ArrayList<>(16);
        for (kd.epm.eb.common.cache.impl.Member fMember : finalFilterMembers) {
            // Members that the view does not contain are left out.
            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(number, viewId, fMember.getId());
            if (cacheMember != null) {
                Member member = Member.loadFormCache(cacheMember);
                tmp.add(member);
            }
        }
        return tmp;
    }

    /**
     * 获取业务模型
     *
     * @return 业务模型id
     */
    private Long getBizModelId() {
        // Maps the current dataset to its business model through the model cache.
        return getIModelCacheHelper().getBusModelByDataSet(getDataSetId());
    }


    /**
     * 设置 默认值
     *
     * @param dimensions
     */
    private void setDefaultValue(List<Dimension> dimensions, FilterInfo filterInfo, Map<String, List<String>> specialMemberMap, Long dataSetId, boolean isCol, int amount, Map<String, List<MemberCondition>> dimMemberQueryFilter) {
        // Writes default panel values for the given dimensions and records the chosen conditions
        // in dimMemberQueryFilter. amount limits how many members are taken (0 means no limit),
        // and isCol also caches the chosen members as "colMembers".
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        // Panel key mapping from control key to dimension number.
        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            String dimNumber = dimension.getNumber();
            // Members after range expansion, exclusions, dataset filtering, permission and
            // ancestor de-duplication, sorted by long number.
            List<Member> mergeMembers = mergeMembers(members, specialMemberMap, dimNumber, dataSetId);

            // The panel control key that belongs to this dimension.
            String controlKey = executeAnalyseUtil.getControlKey(dimNumber, queryParam);

            // 当前只针对特殊的维度做处理 :月份   其他的默认为第一个
            Member minPeriodMember = null;
            // For BudgetPeriod the smallest period number is preferred, first within the model's
            // preset years, otherwise among all periods.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 优先取预置年度内编码最小的期间
                List<String> preSetYears = getPreSetYears();
                // Keeps periods whose first dot-separated part is one of the preset year numbers.
                List<Member> filteredMembers = filterMembersByYear(mergeMembers, preSetYears);
                // No period falls inside the preset years, so the minimum is taken over all of
                // them.
                if (filteredMembers.size() == 0) {
                    // 没有预置年度内的期间，取全部期间中编码最小的
                    minPeriodMember = getMinPeriodMember(mergeMembers);
                } else {
                    // 预置年度内，取编码最小的期间
                    minPeriodMember = getMinPeriodMember(filteredMembers);
                }

                // Consumed and removed by setDefaultBudgetValue; if BudgetPeriod occurs in several
                // calls the value from the last call remains.
                getPageCache().put("minPeriodMember", SerializationUtils.serializeToBase64(minPeriodMember));
            }

            // 只有一个
            if (amount == 1) {
                // With no members nothing is written and the dimension gets no condition.
                if (mergeMembers.size() != 0) {
                    Member member = mergeMembers.get(0);
                    Long memberId = member.getId();
                    // For BudgetPeriod the smallest period replaces the first member.
                    if (minPeriodMember != null) {
                        memberId = minPeriodMember.getId();
                    }
                    // For DataType with several members the first member whose number is not
                    // "Actual" is chosen, and the first member stays only if every member is
                    // "Actual".
                    if (SysDimensionEnum.DataType.getNumber().equals(dimNumber) && mergeMembers.size() != 1) {
                        for (Member mergeMember : mergeMembers) {
                            if ("Actual".equals(mergeMember.getNumber())) {
                                continue;
                            }
                            memberId = mergeMember.getId();
                            break;
                        }
                    }
                    // Page dimensions take a single id in their basedata field.
                    setValue(filterInfo, controlKey, memberId);
                    // The single-member condition carries no range.
                    dimMemberQueryFilter.put(dimNumber, Collections.singletonList(new MemberCondition(memberId)));
                }
                continue;
            }

            // Example: 150 members with amount 100 keeps the first 100.
            int size = mergeMembers.size();
            List<MemberCondition> memberConditions = new ArrayList<>(16);
            for (int i = 0; i < size; i++) {
                // amount 0 never breaks, so every member is taken.
                if (i >= amount && amount != 0) {
                    break;
                }
                Member member = mergeMembers.get(i);
                // Each condition gets range "10", the same value getFinalFilterMembers assumes
                // when a range is empty.
                memberConditions.add(new MemberCondition(member.getId(), "10", false));
            }
            // Text fields show names joined with ";".
            setValue(filterInfo, controlKey, memberConditionToString(memberConditions, modelCacheHelper, memberPropCache, dimNumber));
            dimMemberQueryFilter.put(dimNumber, memberConditions);
            // Column members are cached so that the grid columns can be built from the same first
            // members.
            if (isCol) {
                List<Member> members_col = new ArrayList<>(16);
                for (int i = 0; i < size; i++) {
                    if (i >= amount && amount != 0) {
                        break;
                    }
                    Member member = mergeMembers.get(i);
                    members_col.add(member);
                }

                // Stored under "colMembers", the key read when columns are built; dealQueryString
                // fills it from "colMembers_change" on later searches.
                getPageCache().put("colMembers", SerializationUtils.serializeToBase64(members_col));
            }
        }
    }

    /**
     * Builds the list of preset year numbers from the model's "startfy" sequence and "presetyear"
     * count.
     */
    private List<String> getPreSetYears() {
        List<String> preSetYears = new ArrayList<>(16);
        // queryOne returns the model row with both fields.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "startfy, presetyear", new QFilter[]{new QFilter("id", "=", getModelId())});
        // "startfy" is a string sequence that is parsed as an int below.
        String startYearSeq = model.getString("startfy");
        // 起始年度  yyyy（起始）
        int firstYear = 1997;
        // Example: startfy "28" gives 28 + 1997 - 1 = 2024.
        int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;

        // Number of preset years.
        int presetYear = model.getInt("presetyear");
        // Example: 2024 with presetyear 3 gives FY2024, FY2025, FY2026.
        for (int i = 0; i < presetYear; i++) {
            preSetYears.add("FY" + (startYear + i));
        }
        return preSetYears;
    }

    /**
     * Keeps members whose number, up to the first dot, is one of the preset years.
     */
    private List<Member> filterMembersByYear(List<Member> mergeMembers, List<String> preSetYears) {
        List<Member> filterMembers = new ArrayList<>(16);
        for (Member mergeMember : mergeMembers) {
            String number = mergeMember.getNumber();
            // Example: "FY2024.M01" splits into "FY2024" and "M01".
            String[] split = number.split("\\.");
            // A number without a dot is compared as a whole.
            if (preSetYears.contains(split[0])) {
                filterMembers.add(mergeMember);
            }
        }
        return filterMembers;
    }

    /**
     * Returns the member with the smallest number by String.compareTo, the first one on ties, or
     * null for an empty list.
     */
    private Member getMinPeriodMember(List<Member> filteredMembers) {
        // 获取编码最小值
        String minMemberNumber = null;
        Member minMember = null;
        for (Member filteredMember : filteredMembers) {
            String number = filteredMember.getNumber();
            if (minMemberNumber == null) {
                minMemberNumber = number;
                minMember = filteredMember;
            } else {
                // Comparison is lexicographic, e.g. "FY2024.M02" is smaller than "FY2024.M10"
                // because '0' comes before '1'.
                if (minMemberNumber.compareTo(number) > 0) {
                    minMemberNumber = number;
                    minMember = filteredMember;
                }
            }
        }
        return minMember;
    }


    /**
     * 合并有权限的和前端选择的维度
     *
     * @param members
     * @param specialMemberMap
     * @param number
     * @return
     */
    private List<Member> mergeMembers(List<Member> members, Map<String, List<String>> specialMemberMap, String number, Long dataSetId) {
        // Expands the configured members into concrete, readable members. Exclusion members remove
        // their own expansion, accounts are filtered by dataset, members are sorted by level so
        // ancestors come first, and any member whose ancestor or same long number was already
        // taken is dropped.
        List<Member> memberList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long bizModelId = getBizModelId();
        //获取对应维度视图的id值
        Long viewIdByDim = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, number);
        // 拿到有数据权限的集合
        Long modelId = getModelId();
        // Null means no restriction on read access.
        Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(number, modelId, bizModelId, viewIdByDim, true);
        // Null when no special restriction exists for this dimension.
        List<String> specMemberList = null;
        if (specialMemberMap != null) {
            specMemberList = specialMemberMap.get(number);
        }
        // Ids removed after expansion, collected from every member marked as exclude.
        Set<Long> excludeIds = new HashSet<>(16);
        List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
        // Members are expanded in the configured order so that order inside one level is kept.
        members.forEach(e -> {//按照顺序重新的处理数据
            // 获取成员 处理过滤掉
            boolean isExclude = e.isExclude();
            if (isExclude) {
                // The exclusion's own range is expanded to find which ids to remove.
                List<kd.epm.eb.common.cache.impl.Member> excludeMemberList = modelCacheHelper
                        .getMember(number, viewIdByDim, e.getNumber(), e.getRange());
                if (CollectionUtils.isNotEmpty(excludeMemberList)) {
                    // 此处的有效仅仅是对当前选择的视图内成员来说（缓存），但是从全量成员去考虑的话 此处则无效
                    excludeIds.addAll(excludeMemberList.stream().map(BaseCache::getId).collect(Collectors.toSet()));//排除了
                }
            }
            // Every member, exclusion or not, is expanded by its range here; excluded ids are
            // removed afterwards.
            memberCache.addAll(modelCacheHelper.getMemberSort(number, viewIdByDim, e.getNumber(), e.getRange()));//对前端的顺序进行处理
        });
        // Exclusions apply across all configured members, not only to the one that declared them.
        memberCache.removeIf(member -> excludeIds.contains(member.getId()));
        // 科目按数据集过滤
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            // Accounts not linked to this dataset are dropped.
            filterByDataSet(memberCache, dataSetId);
        }

        // List.sort is stable, so members of the same level keep their expansion order, and
        // parents are seen before children.
        memberCache.sort(Comparator.comparing(kd.epm.eb.common.cache.impl.Member::getLevel));
        // Long numbers of members already accepted, filled by isParentInRange.
        Set<String> parentNumbers = new HashSet<>(16);
        // A member is kept only with read permission and, when a special list exists, only if its
        // number is in that list.
        for (kd.epm.eb.common.cache.impl.Member member : memberCache) {
            // 权限检查+指定成员检查+父级是否已在范围内
            if (permIds == null || permIds.contains(member.getId())) {
                // 专属枚举
                if (specMemberList == null || specMemberList.contains(member.getNumber())) {
                    // Example: after "A!B" is accepted, "A!B!C" is skipped because its ancestor is
                    // already in range.
                    if (isParentInRange(parentNumbers, member.getLongNumber(), "!")) {
                        continue;
                    }
                    Member member1 = Member.loadFormCache(member);
                    memberList.add(member1);
                }
            }
        }
        // 按照长编码进行排序
        memberList.sort(Comparator.comparing(Member::getLongNumber));
        // Final order is by long number, so children follow their parents.
        return memberList;
    }

    /**
     * 检查当前父级是否在长编码内，是则过滤掉
     *
     * @param curLongNumber
     * @param splitSign
     * @return
     */
    public boolean isParentInRange(Set<String> parentLongNumbers, String curLongNumber, String splitSign) {
        // Checks the given long number and each ancestor prefix, cut at splitSign, against the
        // set; the member is added to the set only if none is present.
        boolean parentInRange = false;
        String pLongNumber = curLongNumber;
        int lastIndexOf = curLongNumber.length();
        // Example: "A!B!C" checks "A!B!C", then "A!B", then "A", then stops because "A" has no
        // separator.
        while (lastIndexOf != -1) {
            pLongNumber = pLongNumber.substring(0, lastIndexOf);
            if (parentLongNumbers.contains(pLongNumber)) {
                parentInRange = true;
                break;
            }
            // lastIndexOf gives the end of the next shorter prefix, or -1 when none remains.
            lastIndexOf = pLongNumber.lastIndexOf(splitSign);
        }
        // A duplicate long number is caught by the first check, so repeated members are skipped
        // too.
        if (!parentInRange) {
            parentLongNumbers.add(curLongNumber);
        }
        return parentInRange;
    }

    /**
     * 科目通过数据集过滤
     *
     * @param memberCache
     * @param dataSetId
     */
    private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
        // Keeps only account members linked to this dataset and model; the order of the list is
        // kept.
        QFilter modelId = new QFilter("model", "=", getModelId());
        QFilter dataSetIdFilter = new QFilter("dataset", "=", dataSetId);
        // Reads the ids from the account member tree model for this dataset and model.
        DynamicObjectCollection members =
                QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{dataSetIdFilter, modelId});
        // With no linked accounts the list ends up empty.
        if (members.size() == 0) {
            memberCache.clear();
        }
        // A set makes the membership test constant time.
        Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // The list is copied and then refilled so that it is filtered in place.
        List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
        memberCache.clear();
        for (kd.epm.eb.common.cache.impl.Member member : tmp) {
            Long id = member.getId();
            if (memberIds.contains(id)) {
                memberCache.add(member);
            }
        }
    }

    /**
     * 设置默认期间,取重编码最小的，和最大的编码
     *
     * @param dimension
     * @param filterInfo
     */
    private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo, Map<String, List<MemberCondition>> dimRanges) {
        // Switches totals on and sets range_pre to the first sibling period and range_after to the
        // largest detail period under the minimum period member cached by setDefaultValue. That
        // cache entry is consumed here, so this must run after setDefaultValue for the columns.
        String number = dimension.getNumber();
        // 范围
        setValue(filterInfo, "amountrange", true);
        // Condition id 1 records the total switch as on.
        dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(1L)));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // The value is removed at once so it cannot leak into a later call.
        String minPeriodMemberJson = getPageCache().get("minPeriodMember");
        getPageCache().remove("minPeriodMember");
        // A missing cache entry deserializes to null and the next line would fail; setDefaultValue
        // must have run for BudgetPeriod first.
        Member minPeriodMember = (Member) SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);
        // 获取最上层最后级的期间
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, dimension.getViewId(), minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
        // 找出长编码为最大层级的那一个
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        // Thrown when the period has no detail members.
        if (maxMember == null) {// 不存在
            throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
        }
        // The number ending in two characters is assumed below.
        String maxMemberNumber = maxMember.getNumber();
        // 取同级第一个期间的编码
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";

        // Example: maximum "FY2024.M12" gives start "FY2024.M01" by replacing the last two
        // characters with "01".
        kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, dimension.getViewId(), minMemberNumber);
        if (minMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{minMemberNumber}));
        }
        // 设置范围和界面展示内容
        setValue(filterInfo, "range_pre", minMember.getId());
        // The range starts at the first sibling period and ends at the largest detail period.
        setValue(filterInfo, "range_after", maxMember.getId());

        dimRanges.put("range_pre", Collections.singletonList(new MemberCondition(minMember.getId())));
        dimRanges.put("range_after", Collections.singletonList(new MemberCondition(maxMember.getId())));
        // "needTotal" lets getEntryAp add the total column now; "needTotal_change" is copied to
        // "needTotal" by dealQueryString on a later search.
        getPageCache().put("needTotal", "true");
        getPageCache().put("needTotal_change", "true");
    }


    /**
     * 取编码最大的成员（编码相同时取靠后的）
     *
     * @param members 候选成员
     * @return 编码最大的成员，列表为空时返回 null
     */
    private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {

        // Returns the member with the greatest number, or null for an empty list.
        kd.epm.eb.common.cache.impl.Member retMember = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            if (retMember == null) {
                retMember = member;
            } else {
                String number = retMember.getNumber();
                // Using <= means that on equal numbers the later member wins.
                if (number.compareTo(member.getNumber()) <= 0) {
                    retMember = member;
                }
            }
        }

        return retMember;
    }


    /**
     * Adds the dynamic panel fields to the runtime "querypanel" container before data is bound, so
     * they can show values.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 将动态生成的控件添加到 querypanel 中
        Container container = (Container) this.getControl("querypanel");
        // The null mapping means this call only builds controls and does not alter the cached
        // mapping.
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(null, getSchemeDimension());
        Container tmpContainer = (Container) flexPanelAp.buildRuntimeControl();
        List<Control> fieldEdits0 = tmpContainer.getItems();
        // Each field is bound to this view before it joins the container.
        for (Control fieldEdit : fieldEdits0) {
            fieldEdit.setView(this.getView());
            container.getItems().add(fieldEdit);
        }
    }

    /**
     * Cancels every operation while the checks fail. Reset is always cancelled and replaced by
     * clearing each dynamic panel field.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // check opens a tip page and returns true when the scheme is gone, the share was withdrawn
        // or control dimensions changed.
        if (check(null)) {
            args.setCancel(true);
            return;
        }

        // The operation object arrives as the event source.
        Object source = args.getSource();
        // 重置按钮
        if (source instanceof Reset) {
            // The standard reset is cancelled, so only the dynamic panel fields are cleared here.
            args.setCancel(true);
            // Only panel keys; range_pre and range_after are left untouched.
            Set<String> allF7Keys = getAllF7Keys();
            allF7Keys.forEach(e -> {
                this.getModel().setValue(e, null);
                this.getView().updateView(e);
            });

            // The reset flag set by registerListener is dropped, so afterSetModelValue does not
            // reload rows.
            getPageCache().remove("isReset");
        }
    }

    /**
     * Wires listeners for the filter control, the panel fields and the toolbar, adds runtime
     * columns to the grid and installs the cell click handler that expands rows or drills into
     * records.
     */
    @Override
    public void registerListener(EventObject e) {
        // Searches run through search(), clicks through click().
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
        reportFilter.addClickListener(this);
        // A new set, so the two range keys below are not added to the mapping itself.
        Set<String> allF7Keys = this.getAllF7Keys();
        // 添加clickEvent
        allF7Keys.add("range_pre");
        allF7Keys.add("range_after");
        // Text fields (row and column dimensions) open the range F7 through click; basedata fields
        // (page dimensions and ranges) open through beforeF7Select.
        for (String f7Key : allF7Keys) {
            Control control = this.getControl(f7Key);
            if (control instanceof TextEdit) {
                addClickListeners(f7Key);
            } else if (control instanceof BasedataEdit) {
                addF7SelectListener(this::beforeF7Select, f7Key);
            }
        }
        // Toolbar clicks arrive in itemClick.
        addItemClickListeners("toolbarap");
        // The grid control whose runtime columns are added below.
        EntryGrid entryGrid = this.getView().getControl("entryentity1");
        // A "reset" request marks the page so that afterSetModelValue reloads rows for the current
        // path.
        if (isFilterSchemeLoadOp()) {
            getPageCache().put("isReset", "true");
        }
        // Builds runtime columns only; the null mapping keeps the cached key mapping intact.
        EntryAp dynamicEntryAp = this.getEntryAp(this.getModelId(), null, getSchemeDimension(), getSchemeColSettings(null));
        Container tmpContainer = (Container) dynamicEntryAp.buildRuntimeControl();
        List<Control> fieldEdits = tmpContainer.getItems();
        // Each column control and any nested group items are bound to this view so that they can
        // render values.
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
            // Field groups contain their own items, which also need the view.
            if(fieldEdit instanceof Container){
                Container container=(Container) fieldEdit;
                    List<Control> items = container.getItems();
                    for (Control item : items) {
                        item.setView(this.getView());
                    }
            }


        }
        // Cell clicks on a row-dimension column expand or collapse; clicks on a column type listed
        // in ExecAnalyseConstant.canClickRows open the execution record page.
        entryGrid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                // The key of the clicked column.
                String fieldKey = cellClickEvent.getFieldKey();
                // A field key of "0" is ignored.
                if ("0".equals(fieldKey)) {
                    return;
                }
                EntryGrid control = getView().getControl("entryentity1");
                // 获取选中行
                int[] selectRows = control.getSelectRows();
                // Clicks made while several rows are selected are ignored.
                if (selectRows != null && selectRows.length > 1) {
                    return;
                }
                // Row -1 means no data row was hit.
                int rowIndex = cellClickEvent.getRow();
                if (rowIndex == -1) {
                    return;
                }

                // 维度行的control key
                String controlKey = fieldKey.replace("_text", "");
                // Only columns still valid for the current selection are considered.
                Map<String, String> colKeyMap = getCurColKeyMap();
                // Control keys of row-dimension columns, in row-dimension order.
                List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), colKeyMap);
                // Row-dimension cell: the text column suffix was stripped above to get the value
                // column key.
                if (rowDimControlKeys.contains(controlKey)) {
                    // 点击的是行维度
                    expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex, true);
                } else {
                    //点击的是预置列
                    String colKey = colKeyMap.get(controlKey);
                    // Only mapped columns can be pre-set columns.
                    if (StringUtils.isNotEmpty(colKey)) {
                        // The mapped value is a column type number, null when it is not a pre-set
                        // column.
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
                        // The column key minus the "entryentity_" prefix and the "_"+type suffix
                        // is the column member key; colKeyMap then maps it to the member number.
                        String colMember = controlKey.replace("entryentity_", "");
                        colMember = colMember.replace("_" + colKey, "");
                        // Only column types in ExecAnalyseConstant.canClickRows open the page;
                        // colKeyMap.get may be null, which makes replaceDimRange use the
                        // cumulative periods.
                        if(preColType != null && ExecAnalyseConstant.canClickRows.contains(preColType)){
                            // 点击的是可联查的预置列，打开查询分析页面
                            openQueryAnalysePage(colKeyMap.get(colMember), true);
                        }
                    }
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {


            }
        });
    }

    /**
     * 展开或收起行数据
     */
    private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex, boolean updatePath) {

        // Expands (text starting "+") or collapses (text starting "-") a row-dimension member at
        // rowIndex. It rebuilds the query parameter so the clicked dimension holds the member and,
        // when expanding, its direct children, updates the path panel when asked, and inserts or
        // removes rows through initRows. Remembers the clicked row for initRows and the path
        // logic.
        this.cellClickRow = rowIndex;

        //  判断是否展开或收起
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", rowIndex);
        // The display text column carries the +/- marker in front of the name.
        String showName = entryRowEntity.getString(controlKey + "_text").trim();
        // 1 expand, -1 collapse, 0 neither.
        int type = getExpandOrShrinkType(showName);
        // Cumulative periods and month map come from the page cache, with empty defaults.
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), getDataSetId(),
                this.getCache("amountPeriods", HashSet.class, () -> new HashSet(16)),
                this.getCache("maxMonthMap", HashMap.class, () -> new HashMap(16)), this.getRowDimKeys(), getPageIndex(),
                isShowEmpty());

        List<String> rowDimKeys = this.getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        // This first list ignores leaf status, so even a leaf click can still update the path.
        List<String> memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, false);
        // 当前请求参数
        Map<String, List<String>> curQueryParam = this.getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
        // The position of the clicked dimension among the row dimensions.
        int dimIndex = rowDimControlKeys.indexOf(controlKey);
        String dimKey = rowDimKeys.get(dimIndex);

        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimKey);
        List<PathItem> pathItems = this.getPathItems();
        // Decides whether rows are inserted under the clicked row (same dimension) or the grid is
        // replaced.
        boolean isSameDim = isSameDim(pathItems, dimKey);

        // Path changes only for a user click (updatePath) and when the click either stays in the
        // path's dimension or hits a +/- marker.
        if (updatePath && (isSameDim || type != 0)) {
            // 展开或收起 修改路径
            if (memberList.size() > dimIndex) {
                // The clicked member is resolved in the dimension's current view.
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberList.get(dimIndex));
                updatePathPanel_new(member, dimKey, memberList, controlKey);
            }
        }


        // The second list is empty for a leaf member, which stops the expansion below.
        memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, true);

        // Returns when a row cell is empty or the clicked member is a leaf.
        if (memberList.size() == 0) {
            return;
        }

        // Rows without +/- cannot expand or collapse.
        if (type == 0) {
            // 没有可展开或收起的行数据
            return;
        }
        // Anything other than 1 here is -1, a collapse.
        boolean isExpand = 1 == type;
        // The LoadRowParameter carries the member list and the clicked dimension position;
        // getExpandKey builds the cache key from them.
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setExpand(isExpand);
        loadRowParameter.setSameDim(isSameDim);


        // 更新请求参数
        replaceQueryParam(curQueryParam, modelCacheHelper, rowDimKeys, memberList, loadRowParameter, dimIndex);

        // The current query parameter is cached so that "load more" and unit changes see the same
        // combination.
        this.putCache("curQueryParam", curQueryParam);
        queryParameter.setQueryParam(curQueryParam);
        // Expansions over BudgetPeriod rows need the maximum month of each period.
        if (isExpand && rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            // 如果时间维度存在时
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            // These periods are the ones just placed into the query parameter.
            List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, modelCacheHelper, false));
            }
        }

        // 不是展开同一维度时清除缓存
        if (isSameDim) {
            // Inserted rows take their levels relative to the level of the clicked row.
            this.baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
        } else {
            // A different dimension restarts paging at page 1.
            clearPageRowCache(); // 清除副列数据缓存
        }

        // Loads or reuses data for the new combination and updates the grid.
        this.initRows(queryParameter, loadRowParameter);

        // 判断是否是同一维度优化
        if (isExpand && isSameDim) {
            // Records the dimension so that isSameDim and load more can recognise it when only the
            // default path item exists.
            this.putCache("preExpandDim", dimKey);
        }

    }

    /**
     * Removes the cache entries that let same-dimension expansions and load more continue where
     * they left off; called whenever the grid is rebuilt from scratch.
     */
    private void removeExpandOptimizationCaches() {
        this.removeCache("preExpandDim");
        this.removeCache("expandRows");
        this.removeCache("insertMaxLimitRow");
        this.removeCache("expandMember");
        this.removeCache("expandFocusRow");
    }

    /**
     * Decides whether a new expansion continues the last drill dimension.
     */
    private boolean isSameDim(List<PathItem> pathItems, String dimKey) {

        // An empty path or an empty dimension never counts as the same.
        if (pathItems.size() == 0 || StringUtils.isEmpty(dimKey)) {
            return false;
        }

        String _dimKey = null;
        // With only the default path item, the dimension recorded as "preExpandDim" is compared
        // instead.
        if (pathItems.size() == 1) {
            // With no recorded dimension the first expansion is treated as the same dimension.
            _dimKey = this.getCache("preExpandDim", String.class);
            if (StringUtils.isEmpty(_dimKey)) {
                // 没有记录上次展开的维度，视为同一维度
                return true;
            }
        } else {
            // Otherwise the last path item's dimension is compared.
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            _dimKey = pathItem.getDimKey();
        }

        return dimKey.equals(_dimKey);

    }

    /**
     * Rewrites curQueryParam so each row dimension holds the member from memberList, and the
     * expanded dimension also holds that member's readable direct children. memberList must have
     * an entry for every row dimension.
     */
    private void replaceQueryParam(Map<String, List<String>> curQueryParam, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, List<String> memberList, LoadRowParameter loadRowParameter, int dimIndex) {
        // Example: rows [Entity, Account], members [E1, A1], dimIndex 1 while expanding gives
        // Entity [E1] and Account [A1 plus A1's direct children].
        for (int i = 0; i < rowDimKeys.size(); i++) {
            String rowDimKey = rowDimKeys.get(i);
            List<String> tmp = new ArrayList<>(16);

            // Indexing fails if memberList is shorter than rowDimKeys.
            String member = memberList.get(i);
            tmp.add(member);
            // Children are added only for the clicked dimension and only when expanding.
            if (dimIndex == i && loadRowParameter.getExpand()) {
                tmp.addAll(getDirectSortMember(modelCacheHelper, rowDimKey, member));
            }
            // Replaces the list so every row dimension is restricted to one position in the tree.
            curQueryParam.put(rowDimKey, tmp);
        }
    }

    private int getExpandOrShrinkType(String showName) {
        // +号为展开 -号为收起
        int type = 0;
        // Example: "+ Cash" gives 1, "- Cash" gives -1, "Cash" gives 0.
        if (showName.startsWith("+")) {
            type = 1;
        } else if (showName.startsWith("-")) {
            type = -1;
        }
        return type;
    }

    /**
     * Reads the member number of each row-dimension cell in the row. Any empty cell yields an
     * empty list, and with checkLeaf a leaf in the clicked column also yields an empty list; ids
     * unknown to the view are skipped.
     */
    private List<String> getRowMemberList(List<String> rowDimControlKeys, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, String controlKey, int rowIndex, boolean checkLeaf) {
        List<String> memberList = new ArrayList<>(16); // 行数据参数
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
        for (int i = 0; i < rowDimControlKeys.size(); i++) {
            String rowDimControlKey = rowDimControlKeys.get(i);
            // The value is the member id stored in the row-dimension column.
            Object value = this.getModel().getValue(rowDimControlKey, rowIndex);
            // Empty cells occur for rows without a member in some dimension.
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return new ArrayList<>(16);
            }
            String dimKey = rowDimKeys.get(i);
            // Resolution uses the dimension's view for this business model.
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), ConvertUtils.toLong(value));
            if (member != null) {
                // The leaf check applies only to the clicked column.
                if (controlKey.equals(rowDimControlKey) && checkLeaf) {
                    // 判断是否为叶子节点
                    if (member.isLeaf()) {
                        return new ArrayList<>(16);
                    }
                }

                // Numbers, not ids, are collected because query parameters are keyed by number.
                memberList.add(member.getNumber());
            }
        }
        return memberList;
    }

    /**
     * Panel text fields open the range F7; labels ending in "_path" belong to the path panel.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        // "panel_" keys are the dynamic panel fields.
        if (controlKey.startsWith("panel_")) {
            memberF7Select(controlKey);
        } else if (controlKey.endsWith("_path")) {
            pathItemClick(controlKey);
        }
    }

    /**
     * 处理路径点击
     *
     * @param pathKey 路径项控件标识
     */
    private void pathItemClick(String pathKey) {
        // Handles a path label click: the default item reloads the initial query; any other item
        // cuts the path after itself, reloads the data for its parent or itself, and then
        // re-expands rows down to its member.
        clearPageRowCache();
        // Page index and empty-row setting come from the current page state.
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(),
                this.getCache("amountPeriods", HashSet.class, () -> new HashSet(16)),
                this.getCache("maxMonthMap", HashMap.class, () -> new HashMap(16)), this.getRowDimKeys(), getPageIndex(),
                isShowEmpty());
        // 点击默认路径，回到初始化状态
        if (executeAnalyseUtil.isDefaultPathItem(pathKey)) {
            // "initQueryParam" is the query saved by the last search.
            HashMap<String, List<String>> params = this.getCache("initQueryParam", HashMap.class, () -> new HashMap(16));
            queryParameter.setQueryParam(params);
            LoadRowParameter loadRowParameter = new LoadRowParameter();
            // A full reload invalidates the expansion bookkeeping.
            removeExpandOptimizationCaches();
            this.initRows(queryParameter, loadRowParameter);
            this.putCache("curQueryParam", params);
            updateDefaultPathPanel();
            return;
        }

        // The path cached in the page before the click.
        List<PathItem> pathItems = getPathItems();
        // Position of the clicked item in the path.
        int index = executeAnalyseUtil.getPathItemIndex(pathKey, pathItems);
        // Example: clicking item 1 of 4 keeps items 0 and 1.
        if (pathItems.size() > index + 1) {
            // 路径变少 后面的元素应该去掉
            pathItems.subList(index + 1, pathItems.size()).clear();
        }
        // The panel is redrawn before the reload so that it shows the shorter path.
        refreshPathPanel(pathItems);
        // The item that was clicked.
        PathItem pathItem = pathItems.get(index);
        // A child item reloads its parent's view, and expandToSpecMember then opens the rows down
        // to the child.
        clickPathItem(queryParameter, pathItem.getParentPath() != null ? pathItem.getParentPath() : pathItem);
        // The shortened path is cached.
        cachePathItems(pathItems);
        // Does nothing for main path items.
        expandToSpecMember(pathItem);

    }

    /**
     * Re-expands rows from the parent path member down to this item's member. The long number
     * segments of the item member that are not in the parent's long number are expanded one by
     * one.
     */
    private void expandToSpecMember(PathItem pathItem) {
        // Main path items already show their rows after the reload.
        if (pathItem.getParentPath() == null) {
            return;
        }
        //需要展开到指定成员
        String dimKey = pathItem.getDimKey();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimKey);
        List<String> rowDimKeys = this.getRowDimKeys();
        // Index of the item's dimension among the row dimensions.
        int dimIndex = rowDimKeys.indexOf(dimKey);
        // 获取控件key
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        // Control key of the column for this dimension.
        String controlKey = rowDimControlKeys.get(dimIndex);
        // Member of the clicked item in the dimension's view.
        kd.epm.eb.common.cache.impl.Member dimensionMember = dimension.getMember(viewId, pathItem.getMember());
        // Example: "A!B!C!D" becomes ["A", "B", "C", "D"].
        List<String> members = dimensionMember == null ? new ArrayList<>(0) : Lists.newArrayList(dimensionMember.getLongNumber().split("!"));
        // The parent path member, from which the expansion starts.
        kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(viewId, pathItem.getParentPath().getMember());
        List<String> _members = _member == null ? new ArrayList<>(0) : Lists.newArrayList(_member.getLongNumber().split("!"));
        //需要展开的行
        members.removeAll(_members);
        // Example: item "A!B!C!D" with parent "A!B" leaves ["C", "D"], so C and then D are
        // expanded.
        int baseRow = 0;
        // Each step searches rows after the previous step's row.
        for (String member : members) {
            if (_member == null) {
                continue;
            }
            // The row holding member among _member's children, or -1 when the grid runs out of
            // rows.
            baseRow = getRowIndex(_member, member, controlKey, baseRow);
            if (baseRow == -1) {
                return;
            }
            // The next step searches among this member's children.
            _member = dimension.getMember(viewId, member);
            // updatePath false keeps the path panel as it is while these internal expansions run.
            expandOrShrinkRow(rowDimControlKeys, controlKey, baseRow, false);
        }
    }

    /**
     * Finds the row of member among parent's children, starting after baseRow. It relies on the
     * children appearing in order directly below baseRow with no expanded rows in between.
     */
    private int getRowIndex(kd.epm.eb.common.cache.impl.Member parent, String member, String controlKey, int baseRow) {
        // Children in the cache's order.
        List<kd.epm.eb.common.cache.impl.Member> children = parent.getChildren();
        for (kd.epm.eb.common.cache.impl.Member child : children) {
            // Each row after baseRow is checked in turn.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", baseRow + 1);
            if (entryRowEntity == null) {
                return -1;
            }
            //以当前行为基准，下一级都要往后移位
            Long memberId = ConvertUtils.toLong(entryRowEntity.getString(controlKey));
            // The row advances only when it holds the expected child.
            if (memberId.equals(child.getId())) {
                baseRow++;
            }
            // Stops at the target child; baseRow now points at its row if it was found.
            if (child.getNumber().equals(member)) {
                break;
            }
        }
        return baseRow;
    }

    /**
     * 点击路径，重新查询数据并初始化行
     *
     * @param queryParameter 查询数据参数
     * @param pathItem       路径项
     */
    private void clickPathItem(AnalyseQueryParameter queryParameter, PathItem pathItem) {

        // Reloads the grid for a path item: the initial query is narrowed to the item's members,
        // with the item's dimension expanded to its direct children, and every row is rebuilt.
        String dimKey = pathItem.getDimKey();
        List<String> rowDimKeys = this.getRowDimKeys();
        // The map taken from the page cache is rewritten in place and then cached as
        // "curQueryParam".
        Map<String, List<String>> queryParam = this.getCache("initQueryParam", HashMap.class, () -> new HashMap(16));
        List<String> memberList = pathItem.getMemberList();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        // The item's member list and dimension index form the expand key.
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // clearAll makes initRows delete the existing rows before inserting.
        loadRowParameter.setClearAll(true);
        loadRowParameter.setExpand(true);
        // Each row dimension gets the item's member; the item's dimension also gets direct
        // children.
        replaceQueryParam(queryParam, queryParameter.getModelCacheHelper(), rowDimKeys, memberList, loadRowParameter, dimIndex);
        queryParameter.setQueryParam(queryParam);
        // Period rows need the maximum month of each period for the fill task.
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            // 如果时间维度存在时
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod,
                        getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
            }
        }

        // Load more and unit changes will use this query.
        this.putCache("curQueryParam", queryParam);
        // A full rebuild invalidates expansion bookkeeping.
        removeExpandOptimizationCaches();

        this.initRows(queryParameter, loadRowParameter);
    }

    /**
     * 维度成员选择
     *
     * @param controlKey 控件标识
     */
    private void memberF7Select(String controlKey) {
        // Opens the member range F7 for a row or column panel field. The choice returns to
        // closedCallBack with the control key as action id.
        Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
        if (panelKeyMapping == null || panelKeyMapping.get(controlKey) == null) {
            return;
        }

        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        String dimNumber = panelKeyMapping.get(controlKey);
        // Range F7 parameters: permission check on, views fixed, current conditions preselected.
        RangeF7Param param = new RangeF7Param();
        // The control key doubles as the callback action id, which closedCallBack routes by its
        // "panel_" prefix.
        param.setCloseCallBack(new CloseCallBack(this, controlKey));
        param.setBizModelId(bizModelId);
        param.setDatasetId(getDataSetId());
        param.setEnableView(false);
        param.setNeedPermCheck(true);
        // Current conditions of this dimension so the F7 opens with them selected.
        param.setCon_list(getDimMemberQueryFilter(dimNumber));
        // Property selection is offered only for row dimensions.
        param.setOpenProperty(getRowDimKeys().contains(dimNumber));

        // Number filters restrict what the F7 offers.
        List<QFilter> filters = new ArrayList<>();
        // 限定在视图中的成员
        Set<String> viewDimMembers = getViewDimMembers(dimNumber, bizModelId);
        if (viewDimMembers != null) {
            filters.add(new QFilter("number", "in", viewDimMembers));
        }
        // The special member list, when present, narrows the offered members further.
        addSpecialQFilter(filters, dimNumber);
        param.setqFilters(filters);

        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        // 不允许跨视图选择
        param.setSwitchViewBySelMem(false);
        // The BudgetPeriod root cannot be chosen.
        param.setCanSelectBudgetPeriodRoot(false);
        // Opens the range F7 for this dimension and view.
        CustomF7utils.openCustomF7Range(getModelId(), dimNumber, viewId, getView(), param);
    }

    /**
     * Routes toolbar buttons after running the page checks; a failed check stops every button
     * except "close".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // check returns true after opening a tip page.
        if (check(itemKey)) {
            return;
        }
        // Each case handles one toolbar button key.
        switch (itemKey) {
            case "btn_queryanalyse":
                // 联查执行记录
                openQueryAnalysePage(null, false);
                break;
            case "btn_savescheme":
                viewSchemePage();
                break;
            case "btn_enjoy":
                selectShareUsers();
                break;
            case "btn_shownumber0":
            case "btn_shownumber1":
            case "btn_shownumber2":
                // Example: "btn_shownumber1" gives "1".
                String showTypeNumber = itemKey.replace("btn_shownumber", "");
                // Rewrites row-dimension texts; returns false for an unknown or unchanged type.
                Boolean success = updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
                // Only a successful conversion updates the cache, the button text and the columns.
                if (success) {
                    setShowType(showTypeNumber);
                    String show = executeAnalyseUtil.getMemberShowTypeShow(showTypeNumber);
                    if (show != null) {
                        updateBtnShow("btn_shownumber", show);
                    }
                    updateGridColumns();
                }
                break;
            case "btn_showemptyrow":
                // The state changes only when it differs, so repeated clicks do nothing.
                if (!isShowEmpty()) {
                    setShowEmpty(true);
                    showEmptyRowStatusChange();
                    updateBtnShow("btn_changeshowepmty", executeAnalyseUtil.getEmptyTypeShow(true));
                    // 优化展开功能相关的缓存需要移除
                    removeExpandOptimizationCaches();
                }
                break;
            case "btn_notshowemptyrow":
                // Same as above for hiding empty rows.
                if (isShowEmpty()) {
                    setShowEmpty(false);
                    showEmptyRowStatusChange();
                    updateBtnShow("btn_changeshowepmty", executeAnalyseUtil.getEmptyTypeShow(false));
                    // 优化展开功能相关的缓存需要移除
                    removeExpandOptimizationCaches();
                }
                break;
            case "exportall":
                // Export needs at least one row in the grid.
                if (!existQueryData()) {
                    getView().showTipNotification(ResManager.loadKDString("未查询到数据。",
                            "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin"));
                    return;
                }
                export(false);
                break;
            case "exportexcel":
                // 获取选中的行
                EntryGrid control = this.getControl("entryentity1");
                // Selected rows of the grid.
                int[] selectRows = control.getSelectRows();
                // Exporting selected rows needs a selection.
                if (selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。",
                            "ExecuteAnalyseReportPlugin_33", "epm-eb-formplugin"));
                    return;
                }
                export(true);
                break;
            case "btn_unit0":
            case "btn_unit2":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                // Example: "btn_unit4" gives "4", the unit code that getUnit and the refresh code
                // use.
                String unit = itemKey.replace("btn_unit", "");
                // 更新当前缓存中entryentity的所有数据
                updateCurEntryEntityData(unit);
                // Saved after the rows are rescaled, so updateCurEntryEntityData compares against
                // the old unit.
                setUnit(unit);
                // 设置金额单位缺省值
                saveDefaultUnit(Integer.parseInt(unit));
                break;
            case "btn_loadmore":
                // A search must have created the path before more rows can be loaded.
                List<PathItem> pathItems = getPathItems();
                if (pathItems.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先查询数据。",
                            "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin"));
                    return;
                }
                // No next start row means every row is already loaded.
                if (StringUtils.isEmpty(getNextPageStartRow())) {
                    getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。",
                            "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin"));
                    return;
                }
                // Any failure while loading is rethrown as KDBizException carrying only its
                // message.
                try {
                    // 加载更多行
                    loadMoreRows(pathItems);
                } catch (Exception ex) {
                    throw new KDBizException(ex.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 导出数据 和 导出选中数据
     *
     * @param isSelExport 是否只导出选中行
     */
    private void export(boolean isSelExport) {

        // Exports through a background job. The query uses "initQueryParam" (the whole search, not
        // the current drill-down), page 1 and empty rows hidden; a selected export also carries
        // the visible values of the selected rows.
        DynamicObject curScheme = getCurScheme(null);
        String schemeName = curScheme.getString("name");

        // 显示设置
        ExecuteAnalyseShowSetting showSetting = getShowSetting();
        Long dataSetId = getDataSetId();

        // Page index 1 and showEmpty false are fixed for the export query.
        AnalyseQueryParameter queryParameter =
                new AnalyseQueryParameter(getModelId(), dataSetId,
                        this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                        this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                        getRowDimKeys(), 1, false);

        // 预处理导出参数
        preDealExportParameter(queryParameter);

        // 使用初始查询参数
        queryParameter.setQueryParam(this.getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16)));

        // Bundles the query, scheme dimensions, cached period range, display type, unit, metric
        // scale and scheme name.
        AnalyseExportParameter exportParameter = new AnalyseExportParameter(queryParameter, getSchemeDimension(),
                this.getCache("periodRange", HashMap.class, () -> new HashMap<>(16)), getShowType(),
                UnitEnum.getUnitEnumByUnit(getUnit()), showSetting.getMetricScale(), schemeName);
        // 根据方案配置信息做好可导出维度的分类
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        // Columns are classified before export so the task knows how to treat each type.
        AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
        // 方案设置，后续做控制输出哪些维度用
        queryParameter.setColSettings(getSchemeColSettings(null));
        // For a selected export the rows are read from the grid now, while the job only formats
        // them.
        if (isSelExport) {
            exportParameter.setSelExport(true);
            // 导出所见简单处理，只记录当前可见维度即可
            List<Object[]> selExportData = getSelExportData(queryParameter);
            exportParameter.setSelExportData(selExportData);
        }
        // 金额和百分比是否需要计算总计
        exportParameter.setShowTotal(needShowTotal());
        // 后台任务导出数据
        JobFormInfo jobFormInfo = getJobFormInfo(exportParameter);
        // The finished job returns through closedCallBack with action "analyseExportData".
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "analyseExportData"));
        // Dispatches the job form on this view.
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * 获取选中数据，需要对维度进行转换
     *
     * @param queryParameter 查询参数
     * @return 选中行的导出数据
     */
    private List<Object[]> getSelExportData(AnalyseQueryParameter queryParameter) {
        // Builds one Object[] per selected row, aligned with the column key list; columns missing
        // from the entry stay null.
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, String> entryKeyMapping = getDynamicKeyMapping().getEntryKeyMapping();
        // The export column order.
        List<String> colKeyList = queryParameter.getColKeyList();
        // Entry properties, used to skip column keys the entry does not have.
        DataEntityPropertyCollection properties = getModel().getEntryEntity("entryentity1")
                .getDynamicObjectType().getProperties();
        // 获取选中的行
        EntryGrid entryGrid = this.getControl("entryentity1");
        int[] selectRows = entryGrid.getSelectRows();
        // One entry per selected row, in selection order.
        List<Object[]> selExportData = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity1", selectRow);
            // Array length equals the number of columns, so positions match colKeyList.
            Object[] data = new Object[colKeyList.size()];
            for (int j = 0; j < colKeyList.size(); j++) {
                String colKey = colKeyList.get(j);
                // Only keys that exist as entry properties are read.
                if (properties.containsKey(colKey)) {
                    String value = rowEntity.getString(colKey);
                    // 维度列且有显示文本时，值前拼接层级
                    if (instance.isDimensionCol(entryKeyMapping.get(colKey), modelCacheHelper)) {
                        // Dimension columns with display text get their level prepended.
                        String dimMemText = rowEntity.getString(colKey + "_text");
                        // Example: level "2" and value "1001" become "2_1001".
                        if (StringUtils.isNotEmpty(dimMemText)) {
                            String pre = rowEntity.getString("spec_level_count");
                            value = pre + "_" + value;
                        }
                    }
                    // Empty values stay null in the array.
                    if (StringUtils.isNotEmpty(value)) {
                        data[j] = value;
                    }
                }
            }
            selExportData.add(data);
        }
        return selExportData;
    }

    /**
     * 后台任务导出执行分析数据
     *
     * @param exportParameter 导出参数
     * @return 后台任务表单信息
     */
    private JobFormInfo getJobFormInfo(AnalyseExportParameter exportParameter) {
        // Real-time job that runs as the current user in the current language, may be stopped,
        // notifies on failure and has a 30-minute timeout.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        String name = ResManager.loadResFormat("报表%1导出数据", "ExecuteAnalyseReportPlugin_32",
                "epm-eb-formplugin", exportParameter.getSchemeName());
        jobInfo.setName(name);
        // The task class is given by name; the job runs it with the parameters below.
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask");
        // Each export gets a random UUID as job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // 30 * 60 * 1000 = 1800000.
        jobInfo.setTimeout(30 * 60 * 1000);
        // Real-time job type.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        // 设置应用ID
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        // Export parameters travel as a map.
        jobInfo.setParams(exportParameter.toMapValues());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        // The form timeout is set separately from the job timeout.
        jobFormInfo.setTimeout(20000);
        // Parent and root page ids tie the progress form to this page.
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * 切换是否显示空行后，重新加载行数据
     */
    private void showEmptyRowStatusChange() {
        // 清空分页缓存
        clearPageRowCache();

        // 基础查询条件
        Map<String, List<String>> queryParam = this.getCache("baseQueryParam", HashMap.class, () -> new HashMap<>(16));
        // Reloads rows after the empty-row switch: the base query from the last search is narrowed
        // again with the new setting, saved as both initial and current query, and the grid and
        // path are reset. Without a previous search nothing happens.
        if (queryParam.size() == 0) {
            // 未查询过数据
            return;
        }

        // The dataset whose datasets are reloaded to check data existence.
        long dataSetId = getDataSetId();
        // isShowEmpty already holds the new value because setShowEmpty ran first.
        AnalyseQueryParameter queryParameter =
                new AnalyseQueryParameter(getModelId(), dataSetId,
                        this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                        this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                        getRowDimKeys(), getPageIndex(), isShowEmpty());
        // 需要重新获取DataSet数据，构建queryParam参数
        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
        // 更新行维度
        updateRowDims(queryParam, queryParameter, datasets);

        // 保存初始查询参数
        this.putCache("initQueryParam", queryParam);
        // 保存当前查询参数
        this.putCache("curQueryParam", queryParam);

        // 重新加载行数据
        initRows(queryParameter, new LoadRowParameter());

        // 变更路径面板
        updateDefaultPathPanel();
    }

    /**
     * 加载更多数据
     *
     * @param pathItems 当前路径项
     */
    private void loadMoreRows(List<PathItem> pathItems) {
        // Appends the next page of rows for the current query. The next start row and page index
        // come from the page cache; for a drill-down the last path item gives the dimension and
        // members, and the member of the last expansion replaces the item's member.
        List<String> rowDimKeys = getRowDimKeys();
        AnalyseQueryParameter queryParameter =
                new AnalyseQueryParameter(getModelId(), getDataSetId(),
                        this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                        this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                        rowDimKeys, getPageIndex(), isShowEmpty());
        // Uses the current query, not the initial one.
        Map<String, List<String>> queryParam = this.getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
        queryParameter.setQueryParam(queryParam);

        // Stays null for the default path, which makes getExpandKey use "all_!".
        List<String> memberList = null;
        // 0 unless a drill-down path item exists.
        int dimIndex = 0;
        // 行维度含预算期间时，计算各期间的最大月份
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            // The maximum month is computed per period of the current query.
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
            }
        }

        // 取最后一个路径项的展开维度和成员，只有一个路径项时取上次展开的维度
        String dimKey;
        // With more than the default item the last path item supplies dimension and members.
        if (pathItems.size() != 1) {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            dimKey = pathItem.getDimKey();
            memberList = pathItem.getMemberList();
            dimIndex = rowDimKeys.indexOf(dimKey);
        } else {
            // With only the default item the dimension of the last expansion is used.
            dimKey = this.getCache("preExpandDim", String.class);
        }
        // 要加载更多的维度与当前展开的维度是否一致
        boolean sameDim = isSameDim(pathItems, dimKey);

        // 同一维度时以展开成员替换对应位置的成员
        if (sameDim && memberList != null) {
            // The member whose expansion hit the row limit, cached by initRows.
            String expandMember = this.getCache("expandMember", String.class);
            // Example: path members [E1, A1] with expandMember "A2" at dimIndex 1 become [E1, A2].
            if (StringUtils.isNotEmpty(expandMember)) {
                memberList.set(dimIndex, expandMember);
            }
        }
        // Together with the page index this rebuilds the same expand key as the page that was cut
        // off.
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // 加载更多时不清除已有行
        loadRowParameter.setClearAll(false);
        // Same-dimension loading inserts after the rows already added for that expansion.
        loadRowParameter.setSameDim(sameDim);
        // loadMore makes initRows and updateCachedExpandRows continue from the cached insert row.
        loadRowParameter.setLoadMore(true);
        // initRows uses the cached next start row and page index.
        initRows(queryParameter, loadRowParameter);
    }

    /**
     * 是否存在查询数据
     *
     * @return true - 存在；false - 不存在
     */
    private boolean existQueryData() {
        // True when the grid holds at least one row.
        int rowCount = getModel().getEntryRowCount("entryentity1");
        return rowCount != 0;
    }

    /***
     * 查看方案
     */
    private void viewSchemePage() {
        // Opens the scheme page on a copy of the current scheme, with a numbered copy suffix on
        // number and name and the preset flag cleared.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execanalysescheme");

        // 当前方案
        DynamicObject curScheme = getCurScheme(null);
        // 复制的对象
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
        // Number and name are not copied; they are set below with a suffix.
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");
        // Every other property of the scheme is copied.
        DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);
        // 格式化 + 1 后的方案编码
        String number = curScheme.getString("number");
        // getCopyIndex returns the suffix for the copy number in this model.
        String indexStr = executeAnalyseUtil.getCopyIndex(number, "eb_execschemeentity", getModelId());
        // Example: number "S01" with suffix "_1" gives "S01_1".
        scheme_copy.set("number", number + indexStr);
        // The name comes from the memoised scheme field, which getCurScheme filled above.
        scheme_copy.set("name", scheme.getString("name") + indexStr);
        // A copy is never preset.
        scheme_copy.set("ispreset", false);
        formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));

        // 维度设置信息
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        // The column settings travel Base64-serialized.
        formShowParameter.setCustomParam("schemeSettings", SerializationUtils.serializeToBase64((schemeColSettings)));
        formShowParameter.setCustomParam("busModel", getDataSetId());
        formShowParameter.setCustomParam("model", getModelId());
        // The new-form flag is passed only when this page runs as the new app form.
        if (NewEbAppUtil.isNewEbApp(this.getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        // addSpecialParam adds further custom parameters to the show parameter.
        addSpecialParam(formShowParameter);
        // Opens in a new main tab.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Closing returns through closedCallBack with action "openSchemePage".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 联查执行记录
     *
     * @param colMember   - 列维成员
     * @param needReplace - 联查时，否需要以选中维度进行替换
     */
    private void openQueryAnalysePage(String colMember, boolean needReplace) {
        // Opens the execution record report for the selected rows: page and column dimensions come
        // from the current filter, row dimensions from the selected rows' member ids, and, for a
        // cell click, the column dimension is replaced by the clicked column member or the
        // cumulative periods.
        EntryGrid entryGrid = this.getControl("entryentity1");
        // Requires at least one selected row.
        if (entryGrid.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。",
                    "ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin"));
            return;
        }
        // 将当前维度类成员作为查询条件
        Map<String, List<Long>> queryDimRange = getQueryDimRangeUseOfQueryExecuteRecord(entryGrid.getSelectRows());
        // 替换维度类成员
        if (needReplace) {
            // Only cell clicks replace the column member; the toolbar button keeps the filter's
            // columns.
            replaceDimRange(queryDimRange, colMember);
        }

        // A report show parameter, since the target form is a report.
        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord";
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("dataset", this.getDataSetId());
        // The dimension-to-ids map travels Base64-serialized.
        formShowParameter.setCustomParam("dimKeyValueMap",
                SerializationUtils.serializeToBase64(queryDimRange));
        // 新eb应用或新eb模型下传入标志
        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(this.getModelId())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        // Same special parameters as the scheme page.
        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Closing returns with action "eb_relexecuterecord".
        formShowParameter.setCloseCallBack(
                new CloseCallBack(this, "eb_relexecuterecord"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 联查时按列成员或金额期间替换查询维度范围
     *
     * @param queryDimRange 查询维度范围
     * @param colMember     列维成员
     */
    private void replaceDimRange(Map<String, List<Long>> queryDimRange, String colMember) {
        // With a column member the first column dimension is narrowed to it; otherwise
        // BudgetPeriod is narrowed to the cumulative periods from the last search.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // Null when the clicked column has no mapped member.
        if (StringUtils.isNotEmpty(colMember)) {
            // 有列成员值，以第一个列维度的成员替换
            Dimension dimension = getSchemeDimension().getColDimensions().get(0);
            // The column dimension's view is used for the lookup.
            replaceFixMembers(modelCacheHelper, dimension.getNumber(), dimension.getViewId(), queryDimRange, colMember);
        } else {
            // 以金额期间替换预算期间成员
            Set<String> amountRange = this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16));
            // View 0L is passed for the period lookup; an empty set of periods leaves BudgetPeriod
            // with an empty id list.
            replaceFixMembers(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), 0L, queryDimRange, amountRange.toArray(new String[0]));
        }
    }

    /**
     * 以某个固定的维度成员替换查询维度范围中该维度的成员
     *
     * @param modelCacheHelper 模型缓存
     * @param dimKey           维度编码
     * @param viewId           视图ID
     * @param queryDimRange    查询维度范围
     * @param members          成员编码
     */
    private void replaceFixMembers(IModelCacheHelper modelCacheHelper, String dimKey, Long viewId, Map<String,
            List<Long>> queryDimRange, String... members) {
        // Replaces dimKey's list with the ids of the given numbers; unknown numbers are skipped,
        // and the list may end up empty.
        List<Long> memberIds = new ArrayList<>(16);
        for (String memberNumber : members) {
            // Lookup by dimension, view and member number.
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberNumber);
            if (member == null) {
                continue;
            }
            memberIds.add(member.getId());
        }
        // The previous list for this dimension is discarded.
        queryDimRange.put(dimKey, memberIds);
    }

    /**
     * 按选中行重建行维度的成员范围
     *
     * @param queryDimRange 查询维度范围
     * @param selectRows    选中行
     */
    private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
        // Every row dimension gets the ids found in the selected rows, possibly an empty list,
        // replacing the filter's range.
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        for (Dimension dimension : rowDimensions) {
            String number = dimension.getNumber();
            List<Long> memberIds = new ArrayList<>();
            for (int row : selectRows) {
                DynamicObject rowEntry = getModel().getEntryRowEntity("entryentity1", row);
                // Row-dimension value columns are named "entryentity_" plus the lowercase
                // dimension number.
                String key = "entryentity_" + number.toLowerCase();
                // Rows lacking the column are skipped.
                DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
                if (properties != null && properties.containsKey(key)) {
                    // Empty or zero ids are ignored.
                    Long memberId = IDUtils.toLong(rowEntry.getString(key));
                    if (IDUtils.isNotEmptyLong(memberId)) {
                        memberIds.add(memberId);
                    }
                }
            }
            // Duplicates remain when several selected rows share a member.
            queryDimRange.put(number, memberIds);
        }
    }

    /**
     * 更新当前分录的实体数据
     */
    private void updateCurEntryEntityData(String unit) {
        // Rescales amounts already in the grid to a new unit. Cached analysis data for what is
        // shown is collected, and background tasks rewrite the rows in groups of 5000; without
        // cached data only the buttons change.
        if (unit == null) {
            return;
        }
        // Unit strings are single digits from the button keys.
        int toUnit = Integer.parseInt(unit);
        // 0 when no unit is cached.
        int curUnit = getUnit();
        // 单位一致不转换
        if (toUnit == curUnit) {
            return;
        }
        // Rows split into groups of 5000 for the update tasks.
        int rowCount = getModel().getEntryRowCount("entryentity1");
        // 以5000为一组拆分
        int groupSize = rowCount / 5000;
        // Example: 12000 rows gives 2 groups and a remainder of 2000, so 3 tasks.
        int retainSize = rowCount % 5000;
        // 除尽组数需要减去
        if (retainSize == 0) {
            // Example: 10000 rows gives 2 groups and no remainder, so groupSize becomes 1 and the
            // latch counts 2.
            groupSize--;
        }

        // Row dimensions in scheme order.
        List<String> rowDimKeys = getRowDimKeys();
        // The expand key that initRows cached last; empty before any search.
        String curCachedExpandKey = getCurCachedExpandKey();
        //当前展开的key为空，则不再继续查询
        if (StringUtils.isNotEmpty(curCachedExpandKey)) {
            // 更新金额
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                    getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                    getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                    rowDimKeys, getPageIndex(), isShowEmpty());
            // The last path item tells whether a sub-drill is being shown.
            List<PathItem> pathItems = getPathItems();
            // Requires at least one path item, which every search creates.
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            PathItem parentPath = pathItem.getParentPath();
            // Current query, possibly rewritten below for the sub-drill dimension.
            Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
            // Collects data rows from every cached expansion that is visible.
            Map<String, Object[]> curShowDataMap = new HashMap<>(16);
            //多维展开只记录唯一维度的展开key，而非所有key的组合
            if (parentPath != null && pathItems.size() != 3) {
                // Top-level expansions, sorted in the next step's companion list by row.
                List<ExpandRow> expandRows = getCachedExpandRows();
                // A copy, because getRelExpandedData overwrites one position in it.
                List<String> tmp = new ArrayList<>(parentPath.getMemberList());
                String dimKey = parentPath.getDimKey();
                // Position of the drilled dimension among row dimensions.
                int index = rowDimKeys.indexOf(dimKey);
                List<String> members = new ArrayList<>(16);
                // Nested expansions are sorted by row so that the walk follows grid order.
                sortCachedRelExpandRows();
                // Each top-level expansion and its nested ones contribute their cached data and
                // their member numbers.
                for (ExpandRow expandRow : expandRows) {
                    getRelExpandedData(expandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                    addRelExpandInLoop(expandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
                }
                // The drilled dimension now lists every member visible under the expansions, in
                // display order.
                curQueryParam.put(dimKey, members);
                // "all_!1" is the first page of the default path; its data is added too.
                Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap("all_!1");
                if (analyseExpandDataMap != null) {
                    curShowDataMap.putAll(analyseExpandDataMap);
                }
            } else {
                // For other paths, every page of the current key plus every cached key contribute
                // data.
                List<String> curExpandKeys = getExpandKeys(curCachedExpandKey, pathItem);
                String cachedExpandKeys = getCachedExpandKeys();
                // Cached keys are joined with "&".
                String[] split = cachedExpandKeys.split("&");
                curExpandKeys.addAll(Arrays.asList(split));
                curExpandKeys.forEach(e -> {
                    Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);
                    if (analyseExpandDataMap != null) {
                        curShowDataMap.putAll(analyseExpandDataMap);
                    }
                });
            }
            // Nothing cached means there is nothing to rescale.
            if (curShowDataMap.size() == 0) {
                ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
                return;
            }
            // The fill task reads the query to locate rows.
            queryParameter.setQueryParam(curQueryParam);
            // Parameters for the unit update task.
            UpdateRowUnitParameter updateRowUnitParameter = fillParams(queryParameter, curShowDataMap, toUnit);
            // One countdown per task, matching groupSize + 1 tasks.
            CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
            // Tasks are started by ExecAnalyseThreadService and count down the latch.
            ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(getView(), countDownLatch, updateRowUnitParameter, rowCount, groupSize);
            boolean isNotTimeOut;
            try {
                // Waits up to 10 minutes; a timeout is only logged and the grid is refreshed
                // anyway.
                isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new KDBizException(e.getMessage());
            }
            // Timeout is only logged.
            if (!isNotTimeOut) {
                log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout");
            }
            // 更新缓存和视图
            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
            // The model cache is refreshed with the rewritten entry rows.
            getModel().updateEntryCache(entity);
            getView().updateView("entryentity1");
            // Null reuses the cached red-cell layout.
            setEntryGridColor(null);
        }
        // The unit buttons are refreshed in every case.
        ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
    }

    /**
     * Depth-first walk under one expansion: each direct child number is added to members, and
     * children that were expanded themselves contribute their cached data and their own children
     * in turn.
     */
    private void addRelExpandInLoop(ExpandRow expandRow, List<String> tmp, Map<String, Object[]> curShowDataMap, String dimKey, List<String> members, String curCachedExpandKey, int index) {
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();
        // Nested expansions keyed by member; two with the same member would make toMap throw
        // IllegalStateException.
        Map<String, ExpandRow> collect = relExpandRows.stream().collect(Collectors.toMap(ExpandRow::getMember, e -> e));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        // Direct children in display order.
        List<kd.epm.eb.common.cache.impl.Member> memberSort = modelCacheHelper.getMemberSort(dimKey, viewId, expandRow.getMember(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        List<String> memberList = memberSort.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // Example: children X and Y where Y was expanded to Y1 give members X, Y, Y1.
        for (String member : memberList) {
            members.add(member);
            ExpandRow relExpandRow = collect.get(member);
            // Only children that were expanded recurse.
            if (relExpandRow != null) {
                getRelExpandedData(relExpandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                addRelExpandInLoop(relExpandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
            }
        }
    }

    /**
     * Adds the cached data of one expansion. The expansion's member is written into memberList at
     * index, then the key prefix "m1!m2!index!" selects either every page of the current key or
     * the greatest matching cached key.
     */
    private void getRelExpandedData(ExpandRow expandRow, List<String> memberList, Map<String, Object[]> curShowDataMap, String curCachedExpandKey, int index) {
        String member = expandRow.getMember();
        // memberList is shared with the caller and keeps this value afterwards.
        memberList.set(index, member);
        // Example: [E1, A1] with index 1 gives "E1!A1!1!".
        String expandKey = String.join("!", memberList) + "!" + index + "!";
        List<String> curExpandKeys;
        // The current key belongs to this expansion, so all its pages are taken.
        if (curCachedExpandKey.startsWith(expandKey)) {
            // Pages 1 to the current page of this expansion.
            curExpandKeys = getExpandKeys(curCachedExpandKey, memberList);
        } else {
            // Otherwise only one cached key is taken.
            curExpandKeys = new ArrayList<>(16);
            String cachedExpandKeys = getCachedExpandKeys();
            String[] split = cachedExpandKeys.split("&");
            String filterKey = null;
            // The greatest key by String.compareTo wins among those with this prefix.
            for (String splitKey : split) {
                if (splitKey.startsWith(expandKey)) {
                    if (filterKey == null) {
                        filterKey = splitKey;
                    } else if (filterKey.compareTo(splitKey) < 0) {
                        filterKey = splitKey;
                    }
                }
            }
            // Nothing is added when no cached key matches.
            if (filterKey != null) {
                curExpandKeys.add(filterKey);
            }
        }
        //同一个维度，理论上也只有一个key
        curExpandKeys.forEach(e -> {
            Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);
            if (analyseExpandDataMap != null) {
                curShowDataMap.putAll(analyseExpandDataMap);
            }
        });
    }

    /**
     * Settings by id; duplicate ids would make Collectors.toMap throw IllegalStateException.
     */
    private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        // Each value is the setting object itself.
        return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
    }

    /**
     * Rewrites row-dimension texts for a new member display type through background tasks in
     * groups of 5000. Returns false when the type is unknown or unchanged, so the caller leaves
     * cache and buttons as they are.
     */
    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
        // An unknown button suffix maps to null.
        if (showType == null) {
            return false;
        }
        // 显示类型一致不转换
        MemberShowType curShowType = getShowType();
        // Same type, nothing to convert.
        if (showType == curShowType) {
            return false;
        }
        // Row-dimension control keys mapped for the task.
        Map<String, String> rowDimKeyMap = AnalyseBudgetQueryService.getInstance().getRowDimControlKeyMap(getRowDimKeys(), getCurColKeyMap());
        int rowCount = getModel().getEntryRowCount("entryentity1");
        // Same grouping as updateCurEntryEntityData: one task per 5000 rows.
        int groupSize = rowCount / 5000;
        int retainSize = rowCount % 5000;
        // 除尽组数需要减去
        if (retainSize == 0) {
            groupSize--;
        }
        // The latch counts one per task.
        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
        // The task needs the cache, the old and the new type, the row count and the group size.
        ExecAnalyseThreadService.getInstance().createUpdateRowShowTypeProcessThread(getView(), ModelCacheContext.getOrCreate(getModelId()), countDownLatch, rowDimKeyMap, getSchemeDimension().getDimProperties(), curShowType, showType, rowCount, groupSize, 5000, getDataSetId());
        boolean isNotTimeOut;
        try {
            // Waits up to 10 minutes, then refreshes whatever the tasks wrote.
            isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new KDBizException(e.getMessage());
        }
        // Timeout is only logged.
        if (!isNotTimeOut) {
            log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout");
        }
        // 更新缓存和视图
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
        // Publishes the rewritten rows to the model cache.
        getModel().updateEntryCache(entity);
        getView().updateView("entryentity1");
        setEntryGridColor(null);
        // Reports success even after a timeout.
        return true;
    }

    /**
     * Keys of every dynamic panel field.
     */
    private Set<String> getAllF7Keys() {
        Set<String> allF7Keys = new HashSet<>(16);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        // A new set, so callers may add to it without changing the mapping.
        allF7Keys.addAll(queryParam.keySet());
        return allF7Keys;
    }

    /**
     * Runs a search: checks the page, resolves panel selections to member numbers, computes
     * cumulative periods, rebuilds columns, narrows row members, loads data and fills the grid
     * from the first page, then resets the path to its default item. An empty selection or a
     * selected root aborts with a tip naming the dimensions.
     */
    @Override
    public void search(SearchEvent event) {
        // 1.界面校验
        if (check(null)) {
            return;
        }
        // 2.查询维度成员
        long dataSetId = getDataSetId();
        // The query parameter starts with model, dataset and the empty-row setting.
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, isShowEmpty());
        List<String> errDimInput = new ArrayList<>(16);
        // Dimensions without usable members are collected in errDimInput.
        Map<String, List<String>> queryParam = getQueryDimRange(errDimInput, queryParameter);
        // The tip lists every failed dimension joined by "、".
        if (errDimInput.size() != 0) {
            getView().showTipNotification(ResManager.loadResFormat("维度“%1”不能为空或含有根成员或成员无权限，请重新选择。", "ExecuteAnalyseReportPlugin_9", "epm-eb-formplugin", String.join("、", errDimInput)));
            return;
        }
        // 缓存成员组合
        putCache("baseQueryParam", queryParam);
        // Adds the cumulative period set and the "amountRange" entry to the month map that
        // getQueryDimRange put on the parameter.
        getAmountPeriods(queryParameter);
        //缓存最大月份参照值
        putCache("maxMonthMap", queryParameter.getMaxMonthMap());
        // 3. 先清空上次查询数据处理
        clearCacheAnalyseData();
        // 3.2 再更新列
        updateGridColumns();
        // Dataset loaded once and shared by the existence checks and the data query.
        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
        // 4.再更新行
        updateRowDims(queryParam, queryParameter, datasets);

        // Both the initial and the current query start as the same narrowed map.
        putCache("initQueryParam", queryParam);
        // Load more and unit changes read this.
        putCache("curQueryParam", queryParam);
        // 5.获取明细数据
        Map<String, Object[]> analyseDataMap = getAnalyseDataMap(queryParameter, datasets);
        //清空父路径下展开优化缓存
        removeExpandOptimizationCaches();
        // 6.回写分录map
        LoadRowParameter loadRowParameter = new LoadRowParameter(analyseDataMap, null, 0);
        // The data map just loaded is handed over, so initRows caches it instead of querying
        // again.
        initRows(queryParameter, loadRowParameter);
        // 7.更新路径面板数据
        updateDefaultPathPanel();
    }

    /**
     * Loads analysis data for the query. Page and column members without data are removed,
     * reference and cumulative periods are narrowed, permissions are applied, and an empty map is
     * returned when nothing can be queried. Data rows are keyed by "!"-joined member numbers.
     */
    private Map<String, Object[]> getAnalyseDataMap(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        SchemeDimension schemeDimension = getSchemeDimension();
        // 预处理参数
        preDealParameter(schemeDimension, queryParameter);
        //过滤不存在数值的页维度成员
        filterExistData(queryParameter.getQueryParam(), schemeDimension.getPageDimensions(), queryParameter.getModelCacheHelper(), datasets);
        //过滤不存在数值的列维度成员
        filterExistData(queryParameter.getQueryParam(), schemeDimension.getColDimensions(), queryParameter.getModelCacheHelper(), datasets);
        //过滤基准期间
        filterRefPeriod(queryParameter.getRefPeriods(), queryParameter.getModelCacheHelper(), datasets);
        // Cumulative periods without data are removed unless reference periods exist.
        filterRangeData(queryParameter, datasets);
        // When some dimension lost all its members and there are no reference periods, the result
        // is empty without querying.
        if (!instance.isAllDimExistMember(queryParameter) && (queryParameter.getRefPeriods() == null || queryParameter.getRefPeriods().size() == 0)) {
            return new HashMap<>(16);
        }
        // 页面和列过滤无权限成员
        if (!instance.filterPageDimPerm(queryParameter)) {
            // Column permissions are filtered only when filterPageDimPerm returns false.
            instance.filterColDimPerm(queryParameter, needShowTotal());
        }
        // "#" is passed as the first argument to isAllColNotHasPerm.
        boolean allColNotHasPerm = instance.isAllColNotHasPerm("#", queryParameter);
        //所有列都无权限，则无需再查询
        if (allColNotHasPerm || ((List) queryParameter.getQueryParam().get(queryParameter.getColDimKey())).size() == 0) {
            return new HashMap<>(16);
        }
        // Accounts added only because of control rule groups are passed to the query.
        queryParameter.setExceptAccounts(exceptAccounts);
        // 获取数据
        List<Object[]> analyseData;
        try {
            // Any failure is logged and rethrown as KDBizException.
            analyseData = instance.getAnalyseData(queryParameter);
        } catch (Exception ex) {
            String errMessage = ex.getMessage();
            // An OLAP error ending in "#ComputingContext100" is replaced with a message asking the
            // user to narrow the range.
            if (ex instanceof OlapServerRuntimeException && errMessage.endsWith("#ComputingContext100")) {
                errMessage = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_35", "epm-eb-formplugin");
            }
            log.error(ex);
            // Other errors keep their own message.
            throw new KDBizException(errMessage);
        }
        // 将数据转为map
        return instance.convertMap(analyseData, queryParameter);
    }

    /**
     * @param refPeriods 基准期间
     */
    private void filterRefPeriod(List<String> refPeriods, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        // Null reference periods are left as they are.
        if (refPeriods == null) {
            return;
        }
        //基准期间存在的值
        Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        // Keeps only reference periods with data.
        refPeriods.retainAll(existMembers);
    }

    /**
     * Narrows the cumulative periods to those with data in the column dimension, unless reference
     * cumulative periods exist, in which case both sets are kept together.
     */
    private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        // Null when totals were not requested.
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        if (amountPeriods == null) {
            return;
        }
        //如果有参照列，则原期间和参照期间一起
        if (queryParameter.getReferAmountPeriods() != null && queryParameter.getReferAmountPeriods().size() != 0) {
            return;
        }
        // Uses the model object, the datasets and the column dimension.
        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(queryParameter.getModelCacheHelper().getModelobj(), datasets, queryParameter.getColDimKey(), amountPeriods);
        // Replaces the set with the periods found.
        queryParameter.setAmountPeriods(existDataMember);

    }

    /**
     * 预处理参数
     */
    private void preDealParameter(SchemeDimension schemeDimension, AnalyseQueryParameter queryParameter) {
        // Fills the query parameter with row, page and column dimension keys, paging state, column
        // keys, scheme, business model, column classification, split and permission flags, audit
        // trail, metric display and member permissions. Column keys and key list must be set
        // before classifyAnalyseColType reads them.
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        // Only the first column dimension is queried.
        queryParameter.setColDimKey(colDimKeys.get(0));
        // Null on the first page; the start row cached when the previous page was cut off.
        queryParameter.setNextPageStartRow(getNextPageStartRow());
        queryParameter.setPageIndex(getPageIndex());
        // Columns narrowed to the current selection.
        Map<String, String> curColKeyMap = getCurColKeyMap();
        queryParameter.setColKeys(curColKeyMap);
        queryParameter.setSchemeId(getSchemeId());
        queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));
        queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        // Classification depends on the column keys set just above.
        AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);

        // Control keys of row-dimension columns, in row order.
        queryParameter.setRowDimControlKeys(instance.getRowDimControlKeys(rowDimKeys, curColKeyMap));
        //是否分批查询
        Boolean needSplit = (Boolean) getValue("splitquery", null);
        queryParameter.setNeedSplit(needSplit);

        //是否校验相关参数
        Boolean checkDimPerm = (Boolean) getValue("checkdimperm", null);
        queryParameter.setCheckDimPerm(checkDimPerm);

        //缓存交叉列设置界面设置的信息
        queryParameter.setColSettings(getSchemeColSettings(null));
        // queryAuditTrail receives the filled parameter.
        AnalyseBudgetQueryService.getInstance().queryAuditTrail(queryParameter);
        // 初始化度量层级
        getMetricDisplay(queryParameter);
        // queryMemberPerms runs last, after every other field is set.
        AnalyseBudgetQueryService.getInstance().queryMemberPerms(queryParameter);
    }

    /**
     * 预处理参数用与导出
     */
    private void preDealExportParameter(AnalyseQueryParameter queryParameter) {

        // Export only needs app, form, column keys, scheme and the split and permission flags.
        queryParameter.setAppId(getBizAppId());
        queryParameter.setFormId(getView().getEntityId());

        // The narrowed column map, as in the grid.
        queryParameter.setColKeys(getCurColKeyMap());
        queryParameter.setSchemeId(getSchemeId());
        queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());

        //是否分批查询
        Boolean needSplit = (Boolean) getValue("splitquery", null);
        queryParameter.setNeedSplit(needSplit);

        //是否校验相关参数
        Boolean checkDimPerm = (Boolean) getValue("checkdimperm", null);
        queryParameter.setCheckDimPerm(checkDimPerm);
    }

    /**
     * The "!"-joined member key of the first row that did not fit on the last page; null when all
     * rows were loaded.
     */
    private String getNextPageStartRow() {
        return getPageCache().get("nextPageStartRow");
    }

    /**
     * Written by collectInsertRowKey when a page reaches 10000 rows.
     */
    private void cacheNextPageStartRow(String nextPageStartRow) {
        getPageCache().put("nextPageStartRow", nextPageStartRow);
    }

    /**
     * Adds one to the cached page index.
     */
    private void increasePageIndex() {
        int index = getPageIndex();
        getPageCache().put("pageIndex", String.valueOf(++index));
    }

    /**
     * Page index, starting at 1 when nothing is cached.
     */
    private int getPageIndex() {
        // Default page 1.
        int index = 1;
        String pageIndex = getPageCache().get("pageIndex");
        if (StringUtils.isNotEmpty(pageIndex)) {
            index = Integer.parseInt(pageIndex);
        }
        return index;
    }

    /**
     * 过滤没有数值数据的维度成员
     */
    private void filterExistData(Map<String, List<String>> queryParam, List<Dimension> pageDimensions, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        // Removes members without data from each listed dimension's query list in place;
        // dimensions in ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS are skipped. queryParam must hold
        // a list for every other dimension.
        for (Dimension pageDimension : pageDimensions) {
            String number = pageDimension.getNumber();
            // These dimensions keep every member.
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(number)) {
                continue;
            }
            // The list is modified in place, so the query parameter reflects the removal.
            List<String> memberList = queryParam.get(number);
            Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, memberList, number);
            // Keeps only members that exist in the data.
            memberList.retainAll(existMembers);
        }
    }

    /**
     * Returns which of the given members have data. Leaf members are checked together, non-leaf
     * members through their detail members one by one; for Account every account sharing a control
     * rule group with an account that has data is added as well.
     */
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets,
                                            List<String> memberList, String dimNumber) {

        // An empty list returns an empty set without queries.
        if (memberList.isEmpty()) {
            return Collections.emptySet();
        }
        Model model = modelCacheHelper.getModelobj();
        // A linked set keeps the order in which members were found.
        Set<String> existDataMembers = Sets.newLinkedHashSet();
        //明细成员
        Set<String> detailMembers = Sets.newLinkedHashSet();
        // View of the dimension for the current business model.
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimNumber);


        // Members unknown in the view are skipped.
        for (String memberNumber : memberList) {

            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);

            if (member == null) {
                continue;
            }
            // Leaf members are collected and checked in one call below.
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                continue;
            }
            //非明细成员
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(dimNumber, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            // Detail member numbers under the non-leaf member.
            Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // The parent counts as having data when any detail member has data.
            if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
                existDataMembers.add(memberNumber);
            }
        }
        // Leaf members are checked in one call.
        if (!detailMembers.isEmpty()) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, detailMembers));
        }
        //控制规则校验
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            // Control rule groups are loaded once per instance.
            if (groupAccounts == null) {
                groupAccounts = new HashMap<>(16);
                // Rules of this model and business model whose group is not 0.
                QFilter qFilter = new QFilter("model", "=", model.getId());
                qFilter.and("bussmodel", "=", modelCacheHelper.getBusModelByDataSet(getDataSetId()));
                qFilter.and("group", "!=", 0L);
                // One row per rule and account, giving the account number.
                DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolrulemain", "id, accounts.account.number as accNumber", new QFilter[]{qFilter});
                for (DynamicObject dynamicObject : query) {
                    long id = dynamicObject.getLong("id");
                    String accNumber = dynamicObject.getString("accNumber");
                    // Groups accounts by rule id.
                    List<String> accounts = groupAccounts.computeIfAbsent(id, k -> new ArrayList<>(16));
                    accounts.add(accNumber);
                }
            }
            // Accounts to add because a group member has data.
            Set<String> toAddAccounts = new HashSet<>(16);
            // Example: group [A, B] where only A has data adds B.
            for (List<String> accounts : groupAccounts.values()) {

                // containsAny tests whether any account of the group is among the members found.
                if (kd.bos.orm.util.CollectionUtils.containsAny(accounts, existDataMembers)) {
                    toAddAccounts.addAll(accounts);
                }
            }

            // Replaced on each Account check; getAnalyseDataMap passes the latest set.
            this.exceptAccounts = toAddAccounts;
            // Group accounts are returned as existing even when they have no data themselves.
            existDataMembers.addAll(toAddAccounts);
        }
        return existDataMembers;
    }


    // region 分析路径面板
    private List<PathItem> getPathItems() {
        // Path items are kept Base64-serialized in the page cache.
        String pathItems = getPageCache().get("pathItems");
        if (pathItems != null) {
            // Returns a fresh list each call, so changes must be written back with cachePathItems.
            return (List<PathItem>) SerializationUtils.deSerializeFromBase64(pathItems);
        }
        // An empty path before any search.
        return new ArrayList<>(16);
    }

    /**
     * Replaces the cached path.
     */
    private void cachePathItems(List<PathItem> pathItems) {
        getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
    }

    /**
     * 默认路径面板初始化
     */
    private void updateDefaultPathPanel() {
        // A new path containing only the default item.
        List<PathItem> pathItems = new ArrayList<>(16);
        // The default item leads back to the initial query.
        pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }


    /**
     * 添加轨迹路径 (新)
     *
     * @param member     当前成员
     * @param dimKey     维度
     * @param memberList 当前行维度成员集合
     * @param controlKey 值控件
     */
    private void updatePathPanel_new(kd.epm.eb.common.cache.impl.Member member, String dimKey, List<String> memberList, String controlKey) {
        // Adds or updates the path for a click on a row member. The first click after the default
        // item starts a main item; a click in another dimension first settles the previous
        // dimension's items and then adds a main item; a click in the same dimension goes through
        // updateDimPathPanel.
        List<PathItem> pathItems = getPathItems();
        int size = pathItems.size();
        // Path items hold a serializable member copy.
        Member curMember = Member.loadFormCache(member);
        // An empty path is started with the default item only.
        if (size == 0) {
            pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        } else {
            // Number of the clicked member.
            String number = member.getNumber();
            PathItem lastPathItem = pathItems.get(size - 1);
            // A second click on the last item's member leaves the path unchanged.
            if (executeAnalyseUtil.isPathItemEquals(lastPathItem, number, size - 1)) {
                // 当前点击的成员和最后一级为同一维度且为同一成员
                return;
            }
            // The first drill from the default path becomes a main item.
            if (executeAnalyseUtil.isDefaultPathItem(lastPathItem.getKey())) {
                // The last argument marks the new item as a main item.
                pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey, pathItems.size(), true));
            } else {
                //维度是否为同维度
                List<String> rowDimKeys = getRowDimKeys();
                String _dimKey = lastPathItem.getDimKey();
                // Position of the previous dimension among row dimensions.
                int index = rowDimKeys.indexOf(_dimKey);
                // A different dimension settles the previous dimension's items before adding a
                // main item for the new one.
                if (!_dimKey.equals(dimKey)) {
                    // 不同维度：先更新上一维度的轨迹，再添加当前维度的主轨迹
                    updateDimPathPanel(pathItems, _dimKey, index, memberList);
                    // The item that updateDimPathPanel left last.
                    lastPathItem = pathItems.get(pathItems.size() - 1);
                    // Two equal items at the end are reduced to one.
                    if (lastPathItem.equals(pathItems.get(pathItems.size() - 2))) {
                        pathItems.remove(pathItems.size() - 1);
                    }
                    // Main item for the new dimension.
                    pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey, pathItems.size(), true));
                } else {
                    //同维度下更新轨迹
                    updateDimPathPanel(pathItems, dimKey, index, memberList);
                }
            }
        }
        // The new path is cached and drawn.
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    /**
     * 更新路径面板--同维度
     *
     * @param pathItems  原路径集合
     * @param dimKey     维度
     * @param index      维度下标
     * @param memberList 当前轨迹下的行维度成员List集合
     */
    private void updateDimPathPanel(List<PathItem> pathItems, String dimKey, int index, List<String> memberList) {
        // Updates items within one dimension. A click on a child of the main item adds a sub item;
        // a click elsewhere finds the expansion holding the clicked row and rebuilds a main item
        // for that expansion's member plus a sub item for the clicked member. Returns without
        // change when the member is unknown or the last item is clicked again.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);

        // Column key for this dimension in the current column map.
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimKey, getCurColKeyMap());
        // The item being compared with the click.
        PathItem lastPathItem = pathItems.get(pathItems.size() - 1);

        // The clicked member in this dimension.
        String memberNumber = memberList.get(index);

        // The clicked grid row; 0 when none was recorded.
        int focusRow = cellClickRow == null ? 0 : cellClickRow;

        // Unknown members leave the path as is.
        kd.epm.eb.common.cache.impl.Member member = dimension.getMember(viewId, memberNumber);
        if (member == null) {
            return;
        }
        // Ancestors and the member itself, from the long number split on "!".
        List<String> parentList = Arrays.asList(member.getLongNumber().split("!"));
        // 当前点击成员是否为主轨迹成员
        if (lastPathItem.isMainPath()) {
            // 寻找主轨迹
            if (memberNumber.equals(lastPathItem.getMember())) {
                // 是主轨迹
                return;
            }
            // The main item's member is an ancestor, so the click adds a sub item under it.
            if (parentList.contains(lastPathItem.getMember())) {
                // 当前点击成员为主轨迹成员的子级 ==> 添加子轨迹
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), false);
                // A sub item refers to its main item.
                pathItem.setParentPath(lastPathItem);
                pathItems.add(pathItem);
            } else {
                // 寻找子轨迹
                List<ExpandRow> expandRows = getCachedExpandRows();
                // Nested expansions, used to find which expansion holds the clicked row.
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                // Nested expansions keyed by parent hash and row.
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                // 过滤展开行
                ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

                // The previous main item is replaced.
                pathItems.remove(pathItems.size() - 1);
                // No expansion contains the row, so the clicked member becomes the main item.
                if (filterRow == null) {
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), true));

                    return;
                }
                // Member of the expansion that contains the clicked row.
                String _memberNum = filterRow.getMember();

                // Clicking the expansion's own row turns it into the main item.
                if (memberNumber.equals(_memberNum)) {
                    // 点击行是子轨迹行 ==> 转换子轨迹成主轨迹
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), true));
                } else {
                    // 点击行不是子轨迹行 ==> 新增一位子轨迹成为新的子轨迹，原轨迹沉降为主轨迹
                    List<String> _memberList = new ArrayList<>(memberList);
                    // The member list for the expansion's member, with the clicked dimension
                    // replaced.
                    _memberList.set(index, _memberNum);
                    // New main item for the expansion's member.
                    PathItem parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(viewId, _memberNum)), dimKey, _memberList, controlKey, pathItems.size(), true);
                    pathItems.add(parentPath);

                    // The clicked member becomes a sub item below it.
                    PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), false);
                    pathItem.setParentPath(parentPath);
                    pathItems.add(pathItem);
                }
            }
        } else {
            // The last item is a sub item; clicking it again changes nothing.
            if (memberNumber.equals(lastPathItem.getMember())) {
                // 点击行是子轨迹行 ==> 不发生变化
                return;
            }

            // 子轨迹行
            PathItem parentPath = lastPathItem.getParentPath();
            // A sub item without a main item leaves the path unchanged.
            if (parentPath == null) {
                return;
            }
            // The click is still below the same main item, so only the sub item is replaced.
            if (parentList.contains(parentPath.getMember())) {
                // 子轨迹为上一轨迹所属主轨迹的子级
                pathItems.remove(pathItems.size() - 1);
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);
                pathItems.add(pathItem);
            } else {
                // 子轨迹为上一轨迹所属主轨迹的异级
                // 异级 ==> 关闭上一子轨迹 + 当前子轨迹
                pathItems.remove(pathItems.size() - 1);
                // Both the sub item and its main item are removed.
                pathItems.remove(pathItems.size() - 1);

                // 寻找新子轨迹
                List<ExpandRow> expandRows = getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);

                // The expansion holding the clicked row decides the new main item.
                ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

                // Without one, the clicked member becomes the main item.
                if (filterRow == null) {
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), true));
                    return;
                }

                // Member list for the expansion's member.
                List<String> _memberList = new ArrayList<>(memberList);
                _memberList.set(index, filterRow.getMember());
                // New main item for the expansion's member.
                parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(viewId, filterRow.getMember())), dimKey, _memberList, controlKey, pathItems.size(), true);
                pathItems.add(parentPath);

                // Sub item for the clicked member below it.
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);
                pathItems.add(pathItem);
            }
        }
    }

    /**
     * 刷新路径面板
     */
    private void refreshPathPanel(List<PathItem> pathItems) {
        // Rebuilds "pathpanel" with one label per item. Every label except the last is clickable
        // and blue, and each label after the first is preceded by a ">>" label whose key ends in
        // "_sign", which neither click() nor onGetControl routes.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("pathpanel");
        flexPanelAp.setId("pathpanel");
        // Number of items to draw.
        int size = pathItems.size();
        for (int i = 0; i < size; i++) {
            PathItem pathItem = pathItems.get(i);
            LabelAp labelAp = new LabelAp();
            labelAp.setKey(pathItem.getKey());
            labelAp.setName(new LocaleString(pathItem.getName()));
            // The last item is the current view and is not clickable.
            if (i != size - 1) {
                // 不是最后一个
                labelAp.setClickable(true);
                labelAp.setForeColor("blue");
            }
            // No separator before the first item.
            if (i != 0) {
                // 不是第一个
                LabelAp labelSignAp = new LabelAp();
                labelSignAp.setName(new LocaleString(">>"));
                // The separator's key is the item key plus "_sign".
                labelSignAp.setKey(labelAp.getKey() + "_sign");
                flexPanelAp.getItems().add(labelSignAp);
            }
            flexPanelAp.getItems().add(labelAp);
        }
        // The panel metadata is replaced as a whole.
        getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }



    // endregion
    //region cache
    /**
     * 清理分析展开数据
     */
    private void clearCacheAnalyseData() {
        // Cached expansion data and paging are dropped before a new search.
        clearExpandDataCache();
        clearPageRowCache();
    }

    /**
     * Removes each cached data object listed in "expandKeys", then the list itself.
     */
    private void clearExpandDataCache() {
        String cachedExpandKeys = getCachedExpandKeys();
        // Null before anything was cached.
        if (cachedExpandKeys == null) {
            return;
        }
        // Keys are joined with "&".
        String[] cachedExpandKeyArray = cachedExpandKeys.split("&");
        for (String cachedExpandKey : cachedExpandKeyArray) {
            // Each key names a big object holding one page of data.
            getPageCache().removeBigObject(cachedExpandKey);
        }
        // The list of keys goes last.
        removeCache("expandKeys");
    }

    /**
     * Removing both entries makes the next load start at page 1 with no start row.
     */
    private void clearPageRowCache() {
        removeCache("nextPageStartRow");
        removeCache("pageIndex");

    }

    /**
     * 获取分析展开数据
     *
     * @param expandKey 分析展开缓存key
     */
    private Map<String, Object[]> getAnalyseExpandDataMap(String expandKey) {
        // Returns the cached data page for expandKey, or null when nothing is cached.
        String analyseDataJson = getPageCache().getBigObject(expandKey);
        if (StringUtils.isNotEmpty(analyseDataJson)) {
            // Parsed back into the row-key-to-values map.
            return ObjectSerialUtil.parseObject(analyseDataJson, new TypeReference<Map<String, Object[]>>() {
            }, new Feature[0]);
        }
        return null;
    }

    /**
     * 缓存分析展开数据
     *
     * @param analyseExpandData 分析展开数据
     * @param expandKey         分析展开缓存key
     */
    private void cacheAnalyseExpandDataMap(Map<String, Object[]> analyseExpandData, String expandKey) {
        // Stores one data page as JSON and records its key for later clearing.
        getPageCache().putBigObject(expandKey, SerializationUtils.toJsonString(analyseExpandData));
        // Appends the key to "expandKeys".
        cacheExpandKeys(expandKey);
    }

    /**
     * The key of the page shown last; updateCurEntryEntityData starts from it.
     */
    private void cacheCurExpandKey(String expandKey) {
        putCache("curExpandKey", expandKey);
    }

    /**
     * Null before any load.
     */
    private String getCurCachedExpandKey() {
        return getCache("curExpandKey", String.class);
    }

    /**
     * Uses the member list of the path item.
     */
    private List<String> getExpandKeys(String curExpandKey, PathItem pathItem) {
        return getExpandKeys(curExpandKey, pathItem.getMemberList());
    }

    /**
     * 获取分页展开行Key
     *
     * @param curExpandKey 当前分页展开行key
     * @return 所有分页展开行key
     */
    private List<String> getExpandKeys(String curExpandKey, List<String> memberList) {
        // Expands a page key into the keys of all its pages. Keys look like "m1!m2!dimIndex!page"
        // or "all_!page".
        String[] split = curExpandKey.split("!");
        //是否是默认路径
        boolean isDefaultPath = "all_".equals(split[0]);

        //当前分页索引
        String pageIndex;
        // Default keys carry the page right after "all_".
        if (isDefaultPath) {
            pageIndex = split[1];
        } else {
            // Other keys carry the page after the members and the dimension index.
            pageIndex = split[memberList.size() + 1];
        }
        // Keys of pages 1 to the current page.
        List<String> expandKeys = new ArrayList<>(16);
        // Page number from the key.
        int index = Integer.parseInt(pageIndex);
        // Page 1 is just the key itself.
        if (index == 1) {
            expandKeys.add(curExpandKey);
        } else {
            // The prefix common to every page of this expansion.
            StringBuilder expandKey = new StringBuilder();
            // Example: "all_!2" gives prefix "all_!" and keys "all_!1", "all_!2".
            if (isDefaultPath) {
                expandKey.append(split[0]).append("!");
            } else {
                // Example: "E1!A1!1!3" with two members gives prefix "E1!A1!1!" and keys for pages
                // 1, 2 and 3.
                for (int j = 0; j < memberList.size() + 1; j++) {
                    expandKey.append(split[j]).append("!");
                }
            }
            // Reused buffer for each page key.
            StringBuilder tmp = new StringBuilder();
            //收集所有分页key
            for (int i = 1; i <= index; i++) {
                tmp.setLength(0);
                tmp.append(expandKey).append(i);
                expandKeys.add(tmp.toString());
            }
        }
        return expandKeys;
    }

    /**
     * 缓存所有分页展开行key
     *
     * @param expandKey 所有分页展开行key
     */
    private void cacheExpandKeys(String expandKey) {
        // Appends a key to the "&"-joined list in the page cache.
        String expandKeys = getCachedExpandKeys();
        // The first key is stored alone.
        if (StringUtils.isNotEmpty(expandKeys)) {
            expandKeys += "&" + expandKey;
        } else {
            expandKeys = expandKey;
        }
        putCache("expandKeys", expandKeys);
    }

    /**
     * "&"-joined list, or null.
     */
    private String getCachedExpandKeys() {
        return getCache("expandKeys", String.class);
    }

    /**
     * Top-level expansions; the list lives inside the memoised map, so changes persist when
     * updateCachedExpandRows writes the map back.
     */
    private List<ExpandRow> getCachedExpandRows() {
        // Loaded once per instance from "expandRows".
        if (expandRows == null) {
            expandRows = getBase64Cache("expandRows", () -> new HashMap<>(16));
        }
        // Created empty on first use.
        return expandRows.computeIfAbsent("baseRow", k -> new ArrayList<>(16));
    }

    /**
     * Sorts nested expansions by their row in place.
     */
    private void sortCachedRelExpandRows() {
        List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
        cachedRelExpandRows.sort(Comparator.comparing(ExpandRow::getRow));
    }

    /**
     * Nested expansions from the same map, under "relRow".
     */
    private List<ExpandRow> getCachedRelExpandRows() {
        if (expandRows == null) {
            expandRows = getBase64Cache("expandRows", () -> new HashMap<>(16));
        }
        return expandRows.computeIfAbsent("relRow", k -> new ArrayList<>(16));
    }


    // endregion

    /**
     * 更新行维度的查询成员，可只保留父级，不显示空行时过滤掉无数据的成员
     */
    private void updateRowDims(Map<String, List<String>> queryParam, AnalyseQueryParameter queryParameter, List<Dataset> datasets, boolean retainParent) {

        //行维度信息
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        // Rewrites each row dimension's member list in the query: with retainParent only the
        // first-level nodes of the tree built from the selection remain, and with empty rows
        // hidden members without data are dropped. The result is placed back in queryParam and set
        // on queryParameter.
        for (Dimension rowDimension : rowDimensions) {
            String number = rowDimension.getNumber();
            List<String> options = queryParam.get(number);
            List<String> queryNumbers;
            // Search and the empty-row switch keep only the top members; initRows passes false.
            if (retainParent) {
                queryNumbers = retainParents(options, number, queryParameter.getModelCacheHelper());
            } else {
                queryNumbers = options;
            }
            // Members without data are removed only when empty rows are hidden.
            if (!queryParameter.isShowEmpty()) {
                // Existence is checked against the loaded datasets.
                Set<String> existDataMembers = getExistDataMembers(queryParameter.getModelCacheHelper(), datasets, queryNumbers, number);
                // The list may be the same object as the query's own list, which is then changed
                // in place.
                queryNumbers.retainAll(existDataMembers);
            }
            //重新设置成员
            queryParam.put(number, queryNumbers);
        }
        // The query parameter now refers to the rewritten map.
        queryParameter.setQueryParam(queryParam);
    }

    /**
     * The default keeps only top members.
     */
    private void updateRowDims(Map<String, List<String>> queryParam, AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        updateRowDims(queryParam, queryParameter, datasets, true);
    }

    /**
     * Returns the texts of the first-level nodes of the tree getDimMemberTree builds from options;
     * an empty tree gives an empty list.
     */
    private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        // The tree is built for this dimension's view.
        TreeNode dimMemberTree = AnalyseBudgetQueryService.getInstance().getDimMemberTree(modelCacheHelper, dimKey, viewId, options);
        List<TreeNode> children = dimMemberTree.getChildren();
        // Only the root's direct children are taken.
        if (CollectionUtils.isNotEmpty(children)) {
            return children.stream().map(TreeNode::getText).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * 收集分页插入行Key
     * 递归遍历各行维度成员，达到单页上限时缓存下一页起始行
     */
    public void collectInsertRowKey(List<String> insertEntryValues, Set<String> dataKeys, AnalyseQueryParameter queryParameter, String[] curRange, int dimSize) {


        //维度集合
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        // Walks every combination of row-dimension members in query order and collects "!"-joined
        // keys of rows to show. Paging resumes at the cached start row, stops at 10000 rows by
        // caching the next start key, increasing the page index and setting the sign flag.
        // Example: rows [Entity, Account] with E1, E2 × A1, A2 and data for "E1!A1" and "E2!A2"
        // collects exactly those two keys.
        int size = rowDimKeys.size() - 1;

        //当前维度
        String dimKey = rowDimKeys.get(dimSize);
        //成员集合
        List<String> memberList = queryParameter.getQueryParam().get(dimKey);

        // Turns true once the resume point has been reached, after which every member is taken.
        boolean isMatch = false;

        // The array holds the member chosen at each depth.
        if (curRange == null) {
            curRange = new String[rowDimKeys.size()];
        }
        // The start row of the next page split into members, or null on page 1.
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        StringBuilder tmpRange = new StringBuilder();
        // Members of the current dimension in query order.
        for (String memberNumber : memberList) {
            // Only while resuming a page.
            if (nextPageStartRowMembers != null) {
                // While the prefix still equals the resume row, members before the resume member
                // are skipped.
                if (!isMatch && AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)) {
                    if (!nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                        continue;
                    }
                }
            }
            // From here every later member is taken.
            isMatch = true;
            //成员赋值
            curRange[dimSize] = memberNumber;
            // Combinations without data under this prefix are skipped unless empty rows are shown.
            if (!existCurPreFixData(queryParameter, insertEntryValues, dataKeys, curRange, tmpRange, dimSize)) {
                continue;
            }


            // Descend to the next row dimension.
            if (dimSize < size) {
                //去下一个维度的成员
                collectInsertRowKey(insertEntryValues, dataKeys, queryParameter, curRange, dimSize + 1);
                // The sign set by a full page stops every level of the recursion.
                if (queryParameter.isSign()) {
                    return;
                }
            } else if (dimSize == size) {
                //进入最后一个维度
                String tmpString = tmpRange.toString();

                // The key of the row that does not fit is cached as the start of the next page.
                if (insertEntryValues.size() == 10000) {
                    //缓存下一页起始行
                    cacheNextPageStartRow(tmpString);
                    increasePageIndex();
                    // Stops the walk at all depths.
                    queryParameter.setSign(true);
                    return;
                }
                // A full row key, e.g. "E1!A1".
                insertEntryValues.add(tmpString);
            }

        }

    }

    /**
     * Builds the "!"-joined prefix of curRange up to dimSize into tmpRange and tests it against
     * the data keys. At the row limit or with empty rows shown it is always true, so the key is
     * still built.
     */
    private boolean existCurPreFixData(AnalyseQueryParameter queryParameter, List<String> insertEntryValues, Set<String> dataKeys,
                                       String[] curRange, StringBuilder tmpRange, int dimSize) {

        // The buffer is reused between calls.
        tmpRange.setLength(0);
        // Example: ["E1", "A1"] at depth 1 gives "E1!A1".
        for (int i = 0; i <= dimSize; i++) {
            String memberNum = curRange[i];
            if (tmpRange.length() != 0) {
                tmpRange.append("!");
            }
            tmpRange.append(memberNum);

        }

        // At 10000 rows the key is still needed for the next start row.
        if (insertEntryValues.size() == 10000 || queryParameter.isShowEmpty()) {
            return true;
        }

        // The prefix to test.
        String memberKeyString = tmpRange.toString();
        boolean exist = false;
        // Inner levels need at least one data key starting with the prefix; the last level needs
        // an exact match.
        if (dimSize != curRange.length -1) {
            for (String dataKey : dataKeys) {
                if (dataKey.startsWith(memberKeyString)) {
                    exist = true;
                    break;
                }
            }
        } else {
            // 找确定行
            exist = dataKeys.contains(memberKeyString);
        }
        return exist;
    }

    /**
     * Fills the grid for one load. Data comes from the page cache for this expand key, from the
     * map passed in, or from a new query; it is cached for reuse, its row keys are collected up to
     * 10000, rows are inserted below the focus row (same dimension) or appended, and background
     * tasks write the values in groups of 5000.
     */
    private void initRows(AnalyseQueryParameter queryParameter, LoadRowParameter loadRowParameter) {
        // True when the data did not come from the page cache and has to be stored.
        boolean needReCache = false;
        // Example: members [E1, A1], dimIndex 1, page 1 give "E1!A1!1!1"; the default path gives
        // "all_!1".
        String expandKey = getExpandKey(queryParameter, loadRowParameter);
        // Cached data for exactly this key.
        Map<String, Object[]> curShowDataMap = getAnalyseExpandDataMap(expandKey);
        // Not cached: use the preloaded map from the LoadRowParameter, if any.
        if (curShowDataMap == null) {

            // 如果数据集有提前加载的 则使用提前加载的数据集
            curShowDataMap = loadRowParameter.getAnalyseDataMap();
            needReCache = true;
		}

        // Neither cache nor preloaded data: query now without reducing members to their top level.
        if (curShowDataMap == null) {
			// The datasets are loaded for the existence checks and the query.
			List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(getDataSetId())));
            // Row members are narrowed without retaining only parents, because expansion lists
            // already hold the wanted members.
            updateRowDims(queryParameter.getQueryParam(), queryParameter, datasets, false);

            // needReCache stays true, so the queried data is cached below.
            curShowDataMap = getAnalyseDataMap(queryParameter, datasets);
		}

        // 展示的数据行
        int needToShowSize = curShowDataMap.size();
        log.info("ExecuteAnalyseReportPlugin --- getAnalyseDataMap: " + needToShowSize);

        // Aborts with a tip when the load would exceed 7000000 cells.
        if (checkReachMaxShowEntry(needToShowSize, loadRowParameter.getClearAll())) {
            return;
        }

		// Full reloads clear the grid before inserting.
		if (loadRowParameter.canClearAll()) {
			getModel().deleteEntryData("entryentity1");
		}

        // Row keys for this load.
        List<String> insertEntryValues = new ArrayList<>(16);
        // Starts at depth 0 with no chosen members.
        collectInsertRowKey(insertEntryValues, curShowDataMap.keySet(), queryParameter, null, 0);
        // Cached under this key so later loads reuse it.
        if (needReCache) {
            cacheAnalyseExpandDataMap(curShowDataMap, expandKey);
        }
        // The key of the last load, used by unit changes.
        cacheCurExpandKey(expandKey);

        // Number of rows to insert.
        int insertSize = insertEntryValues.size();
        // Paging state is dropped unless the page was filled and cut off.
        if (insertSize < 10000 || !queryParameter.isSign()) {
            clearPageRowCache();
        }

		// A full reload that hit the limit tells the user about the limit of 10000 through a tip
		// built from a resource string.
		if (loadRowParameter.getClearAll() && queryParameter.isSign()) {
            getView().showTipNotification(
                    ResManager.loadResFormat("\u52a0\u8f7d\u884c\u6570\u8d85\u8fc7\u6700\u5927\u52a0\u8f7d\u884c\u6570%1\uff0c\u8bf7\u4f7f\u7528\u201c\u663e\u793a\u66f4\u591a\u201d\u67e5\u770b\u66f4\u591a\u4fe1\u606f\u3002",
                            "ExecuteAnalyseReportPlugin_29", "epm-eb-formplugin",
                            10000));
		}

        // With nothing to insert a load-more shows a tip; a full load stays silent.
        if (insertSize == 0) {
            if (!loadRowParameter.getClearAll()) {
                getView().showTipNotification(
                        ResManager.loadKDString("\u5df2\u52a0\u8f7d\u6240\u6709\u6210\u5458\u6570\u636e\u3002", "ExecuteAnalyseReportPlugin_26",
                                "epm-eb-formplugin"));
            }
            return;
        }

        // getDataEntity(true) is called before the rows are inserted.
        getModel().getDataEntity(true);

        // 展开 覆盖 就是需要根据第几次展开 同层级动态插入
        getModel().beginInit();

        // The member being expanded or loaded.
        String curMember;
        // Null for the default path and for some reloads.
        List<String> memberList = loadRowParameter.getMemberList();
		// The member at the expanded dimension's position.
		if (memberList != null) {
			curMember = memberList.get(loadRowParameter.getDimIndex());
		} else {
			// Otherwise the member cached by the last cut-off expansion, or "".
			curMember = (String) getCache("expandMember", String.class, () -> "");
		}

        // Indexes of the newly created rows.
        int[] newEntryRows;
        // Same-dimension loads insert right below the focus row; others append.
        if (loadRowParameter.getSameDim()) {
            // Defaults to row 0 when no row was clicked.
            int focusRow = cellClickRow == null ? 0 : cellClickRow;
			// Entry property used for the batch insert.
			EntryProp entryProp = (EntryProp) getModel().getProperty("entryentity1");
            // 覆盖
            if (loadRowParameter.getClearAll()) {
                // 删除原来的那一行
                this.getModel().deleteEntryRow("entryentity1", focusRow);
                // The clicked row is replaced: the new rows start at its position because they
                // start with the expanded member itself.
                focusRow--;
            } else {
                // 扩展 focus 要扩展之后行的 前提是之前的有缓存
                focusRow = (Integer) getCache("insertMaxLimitRow", Integer.class, () -> 0);

                // 获取当前父级的层级临界值
                Integer expandFocusRow = (Integer) getCache("expandFocusRow", Integer.class, () -> 0);
                // The row that started the cut-off expansion gives the base level.
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", expandFocusRow);
                // Missing or non-numeric levels become 0.
                baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
            }

			// One empty row object per key.
			DynamicObjectCollection insertDynamics = new DynamicObjectCollection();
            for (int i = 0; i < insertSize; i++) {
                insertDynamics.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));
            }

			// 新建行
            newEntryRows = getModel().batchInsertEntryRow(entryProp, focusRow + 1, insertDynamics);
            // Any failure while updating the bookkeeping is logged and rethrown as a generic load
            // error built from a resource string.
            try {
                updateCachedExpandRows(focusRow + 1, newEntryRows, curMember, loadRowParameter);
            } catch (Exception ex) {
				log.error(ex);
				throw new KDBizException(ResManager.loadKDString("\u52a0\u8f7d\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "", ""));
            }

            // 扩展缓存截止行
            if (queryParameter.isSign()) {
                // The last inserted row; load more continues after it.
                putCache("insertMaxLimitRow", newEntryRows[newEntryRows.length - 1]);
                // The first page's focus row is kept for later pages.
                if (getCache("expandFocusRow", Integer.class) == null) {
                    // Example: focusRow 4 stores 5, the first new row.
                    putCache("expandFocusRow", focusRow += 1);
                }
                // The member whose expansion continues on the next page.
                putCache("expandMember", curMember);
            } else {
                // Loaded completely, so nothing continues.
                removeCache("insertMaxLimitRow");
            }
        } else {
            // Other loads append all rows at the end.
            newEntryRows = getModel().batchCreateNewEntryRow("entryentity1", insertSize);

            // Expanding into another dimension starts new bookkeeping.
            if (loadRowParameter.getExpand()) {
                // Old expansion state does not apply to the rebuilt grid.
                removeExpandOptimizationCaches();
                // Records the appended block as a top-level expansion starting at row 0.
                updateCachedExpandRows(0, newEntryRows, curMember, loadRowParameter);
            }
        }

        // Ends the init block opened before the inserts.
        getModel().endInit();
        // One fill task per 5000 rows.
        int groupSize = insertSize / 5000;
        int retainSize = insertSize % 5000;

        // Example: 5000 rows gives groupSize 1 and remainder 0, so 1 task.
        if (retainSize == 0) {
            groupSize --;
        }
        // Everything the fill task needs to write values into the new rows.
        FillRowValueParameter fillRowValueParameter = fillParams(queryParameter, newEntryRows, insertEntryValues, curShowDataMap, loadRowParameter);

        // Counts down once per fill task.
        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
        // baseLevel lets the task compute row levels.
        ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(getView(), fillRowValueParameter, countDownLatch, groupSize, baseLevel);

        boolean isNotTimeOut;
        try {
            // Waits up to 10 minutes; afterwards the grid is refreshed with whatever was written.
            isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
        }

        // 告诉模型层缓存需要更新了
        getModel().updateCache();
        // Shows the filled rows.
        getView().updateView("entryentity1");

        // 设置 按组设置样式
        setEntryGridColor(fillRowValueParameter);

        // Timeout is only logged.
        if (!isNotTimeOut) {
            log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
        }
    }

    /**
     * Maps "colMember!row1!row2!" keys to adjustment member combinations that lie wholly inside
     * the current query. Example: column "M01", rows [E1, A1] give "M01!E1!A1!". Combinations
     * whose column member or any row member is not queried are skipped.
     */
    public Map<String, Map<String, String>> getHasAdjustMemberMap(AnalyseQueryParameter queryParameter) {
        Map<String, Map<String, String>> hasAdjustMemberMap = new HashMap<>(16);
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        long dataSetId = getDataSetId();
        Long bizModelId = getBizModelId();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        // Adjustment combinations grouped per adjustment, for the query's dimension members.
        Map<Integer, Set<Map<String, String>>> adjustMemberMap =
                AdjustServiceHelper.getAdjustMemberMap(modelCacheHelper, bizModelId, dataSetId, queryParameter.getDimMembers(), modelCacheHelper.getViewsByBusModel(bizModelId));

        // No adjustments, empty result.
        if (adjustMemberMap.isEmpty()) {
            return hasAdjustMemberMap;
        }

        // 是否已经包含了 调整成员 需要找调整中的成员匹配
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        // The column dimension; falls back to the scheme's first column dimension when empty.
        String colDimKey = queryParameter.getColDimKey();


        // 取值的新调整语句 需要以列维度为起点
        if (StringUtils.isEmpty(colDimKey)) {
            List<Dimension> colDimensions = getSchemeDimension().getColDimensions();
            if (colDimensions.size() > 0) {
                colDimKey = colDimensions.get(0).getNumber();
            }
        }


        // Column members of the query; null means the column dimension is not in the query.
        List<String> colMembers = queryParam.get(colDimKey);
        // Without column members nothing can match.
        if (colMembers == null) {
            return hasAdjustMemberMap;
		}

        // Each value holds the combinations of one adjustment.
        for (Set<Map<String, String>> mapSet : adjustMemberMap.values()) {
            // memKey is shared by every combination of one adjustment and is cleared before each
            // combination's key is built.
            StringBuilder memKey = new StringBuilder();
            //一个调整关联多个成员
            outer: for (Map<String, String> memberMap : mapSet) {

                // Member of this combination in the column dimension.
                String colMember = memberMap.get(colDimKey);
                // Column members outside the query are skipped.
                if (!colMembers.contains(colMember)) {
                    continue;
                }

                // Cleared for each combination.
                memKey.setLength(0);
                memKey.append(colMember).append("!");
                // Row members are appended in row-dimension order.
                for (String rowDimKey : rowDimKeys) {
                    String rowMember = memberMap.get(rowDimKey);
                    // queryParam must hold a list for every row dimension.
                    if (!queryParam.get(rowDimKey).contains(rowMember)) {
                        // 此处跳出循环
                        continue outer;
                    }

                    memKey.append(rowMember).append("!");
                }
                // Later combinations with the same key replace earlier ones.
                hasAdjustMemberMap.put(memKey.toString(), memberMap);
            }
        }
        return hasAdjustMemberMap;
    }

    /**
     * Marks cells red. With a fill parameter its red cells are taken and cached; without one the
     * cached cells from the last fill are reapplied. Any error is only logged.
     */
    public void setEntryGridColor(FillRowValueParameter fillRowValueParameter) {
        try {
            Map<Integer, List<String>> redRolCols = new HashMap<>(16);
            // After a fill the new red cells replace the cached ones.
            if(fillRowValueParameter != null) {
                redRolCols.putAll(fillRowValueParameter.getRedRolCols());
                putBase64Cache("redRolCols", redRolCols);
            } else {
                // Reuses the cached layout after unit or display changes.
                redRolCols = (Map<Integer, List<String>>) getBase64Cache("redRolCols", () -> new HashMap<>(16));
            }
            // Nothing is styled when there are no red cells.
            if (!redRolCols.isEmpty()) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
                List<CellStyle> cellStyles = new ArrayList<>(10);
                for (Map.Entry<Integer, List<String>> entry : redRolCols.entrySet()) {
                    Integer row = entry.getKey();
                    List<String> cols = entry.getValue();
                    for (String fieldKey : cols) {
                        CellStyle cellStyle = new CellStyle();
                        String color = "red";
                        cellStyle.setForeColor(color);
                        cellStyle.setRow(row);
                        cellStyle.setFieldKey(fieldKey);
                        cellStyles.add(cellStyle);
                    }
                }
                // One style per row and column, all with red text.
                entryGrid.setCellStyle(cellStyles);
            }
        } catch (Exception e) {
            // Styling problems never interrupt a load.
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }
    }

    /**
     * Updates the expansion bookkeeping for inserted rows and writes the whole map back to the
     * page cache.
     */
    private void updateCachedExpandRows(int focusRow, int[] newEntryRows, String member, LoadRowParameter loadRowParameter) {
		// Load more grows the existing expansion; other loads add or remove one.
		if (loadRowParameter.getLoadMore()) {
            updateCachedExpandRowsByLoadMore(newEntryRows);
        } else {
            updateCachedExpandRowsByExpand(focusRow, newEntryRows, member, loadRowParameter.getExpand());
        }

        // Logs the map when the log switch for this sign is on.
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_after", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");

        // Persists both "baseRow" and "relRow" lists.
        putBase64Cache("expandRows", expandRows);
    }

    /**
     * Adds the rows of a further page to the expansion that contains "expandFocusRow" and shifts
     * later top-level expansions down by the same count.
     */
    private void updateCachedExpandRowsByLoadMore(int[] newEntryRows) {
        List<ExpandRow> expandRows = getCachedExpandRows();
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before", relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        // Nested expansions keyed by parent hash and row.
        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        int rowSize = newEntryRows.length;
        // Row that started the cut-off expansion.
        int focusRow = (Integer) getCache("expandFocusRow", Integer.class, () -> 0);
        // The expansion containing that row.
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);


        // Without one nothing changes.
        if (filterRow == null) return;
        // Example: sum 10000 plus 2000 new rows gives 12000.
        filterRow.setSum(filterRow.getSum() + rowSize);

        // Later top-level expansions move down by the new rows.
        updateMainExpandRows(filterRow, expandRows, true, rowSize);
    }

    /**
     * Expansion: records a new top-level expansion, or a nested one under the expansion containing
     * the focus row. Collapse: detaches the expansion, moves later top-level expansions up,
     * removes its nested expansions and deletes its rows after the member row.
     */
    private void updateCachedExpandRowsByExpand(int focusRow, int[] newEntryRows, String member, Boolean isExpand) {
        List<ExpandRow> expandRows = getCachedExpandRows();
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before", relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        // Nested expansions keyed by parent hash and row.
        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);

        // 找到需要的上一个ExpandRow
        int rowSize = newEntryRows.length - 1;
        // Also sets position to the child index of the focus row.
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

        // Expanding adds a record; collapsing removes one.
        if (isExpand) {
            boolean needUpdate = true;
            ExpandRow toAddFilterRow = null;
            // The focus row lies in no expansion, so a new top-level one starts there.
            if (filterRow == null) {
                toAddFilterRow = new ExpandRow(focusRow, member, rowSize);
                expandRows.add(toAddFilterRow);
            } else {
                // Child indexes that are already expanded.
                List<Integer> children = filterRow.getChildren();
                // position was set by getFilterRow above.
                if (!children.contains(position)) {
                    children.add(position);
                    // Nested expansion at that child index with rowSize children.
                    toAddFilterRow = new ExpandRow(position, filterRow, member, rowSize);
                    // Not added twice.
                    if (!relExpandRows.contains(toAddFilterRow)) {
                        relExpandRows.add(toAddFilterRow);
                    }
                } else {
                    // The child is already expanded, nothing moves.
                    needUpdate = false;
                }
            }

            // Later top-level expansions move down by the new child count.
            if (needUpdate) {
                updateMainExpandRows(toAddFilterRow, expandRows, true);
            }

        } else {

            // A collapse must find its expansion.
            if (filterRow == null) {
                throw new KDBizException("error_expand");
            }

            // Last grid row of the expansion.
            int relRow = getRelRow(filterRow, filterRow.getSum() - 1);
            // Grid row of the expanded member itself.
            int preRow = getCurStartRow(filterRow);
            ExpandRow toRemoveRow = null;
            ExpandRow parent = filterRow.getParent();
            // Nested expansions are detached from their parent.
            if (parent != null) {
                // The child index is removed as an Integer object, not as a list position.
                parent.getChildren().remove(Integer.valueOf(filterRow.getRow()));
                relExpandRows.remove(filterRow);
            } else {
                // Top-level expansions are removed after the shift.
                toRemoveRow = filterRow;
            }

            // Later top-level expansions move up.
            updateMainExpandRows(filterRow, expandRows, false);

            // Removed after the shift so it does not shift itself.
            if (toRemoveRow != null) {
                expandRows.remove(toRemoveRow);
            }

            // Nested expansions inside the collapsed block are dropped too.
            removeRelRow(filterRow, relExpandRowMap, relExpandRows);
            List<Integer> toDeleteRows = new ArrayList<>(16);
            // 删除行时 取得修改前的行
            if (relRow != preRow) {
                // Example: preRow 5 and relRow 8 delete rows 6, 7 and 8.
                for (int i = preRow + 1; i <= relRow; i++) {
                    toDeleteRows.add(i);
                }

                int[] rows = new int[toDeleteRows.size()];
                for (int i = 0; i < toDeleteRows.size(); i++) {
                    rows[i] = toDeleteRows.get(i);
                }
                // Deletes the rows below the member row.
                getModel().deleteEntryRows("entryentity1", rows);
            }
        }
    }

    /**
     * Recursively removes every nested expansion below filterRow's children.
     */
    private void removeRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, List<ExpandRow> relExpandRows) {
        int sum = filterRow.getSum();
        // Checks each child index.
        for (int i = 0; i < sum; i++) {
            // same key form as convertToMap: parent hash + "!" + row
            String sign = filterRow.hashCode() + "!" + i;
            // The nested expansion at this child, if any.
            ExpandRow expandRow = relExpandRowMap.get(sign);
            if (expandRow != null) {
                relExpandRows.remove(expandRow);
                // Its own nested expansions go too.
                removeRelRow(expandRow, relExpandRowMap, relExpandRows);
            }
        }
    }

    /**
     * Keys nested expansions as parent hashCode + "!" + row; on duplicate keys the later one wins.
     */
    private Map<String, ExpandRow> convertToMap(List<ExpandRow> relExpandRows) {
        if (relExpandRows == null || relExpandRows.size() == 0) return new HashMap<>(16);
        // An empty input gives a new empty map.
        return relExpandRows
                .stream()
                .collect(Collectors
                        .toMap(e -> e.getParent().hashCode() + "!" + e.getRow(), e -> e, (n1, n2) -> n2));
    }

    /**
     * Finds the expansion, top-level or nested, whose block contains focusRow; null when none
     * does.
     */
    private ExpandRow getFilterRow(List<ExpandRow> expandRows, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        // No expansions, no match.
        if (expandRows == null || expandRows.size() == 0) return null;
        for (ExpandRow row : expandRows) {
            // Expansions that start after the focus row are skipped.
            if (focusRow < row.getRow()) continue;
            // The first match is returned.
            ExpandRow filterRelRow = getFilterRelRow(row, relExpandRowMap, focusRow);
            if (filterRelRow != null) return filterRelRow;
        }
        return null;
    }
    /**
     * Walks the children of filterRow, counting grid rows, to decide whether focusRow is this
     * expansion's row, one of its unexpanded children, or inside a nested expansion. Sets position
     * to the child index. Example: start 2, three plain children, focus 4 gives position 1.
     */
    private ExpandRow getFilterRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        int row = filterRow.getRow();
        ExpandRow parent = filterRow.getParent();
        int sum = filterRow.getSum();
        List<Integer> children = filterRow.getChildren();
        // The grid row of the expanded member.
        int curRow = getCurStartRow(filterRow);

        // 当前行大于 则跳过该行
        if (curRow > focusRow) {
            return null;
        }

        // The member row itself gives position 0.
        if (curRow == focusRow) {
            position = 0;
            return filterRow;
        }

        // Each child index advances the row counter by one or by a nested block.
        for (int i = 0; i < sum; i++) {
            if (curRow == focusRow) {
                position = i;
                return filterRow;
            }
            // Plain child: one row.
            if (!children.contains(i)) {
                curRow++;
                if (curRow == focusRow) {
                    position = i;
                    return filterRow;
                }
            } else {
                // Expanded child: its record is looked up by parent hash and index.
                String sign = filterRow.hashCode() + "!" + i;
                ExpandRow expandRow = relExpandRowMap.get(sign);
                // No record, so it counts as one row.
                if (expandRow == null) {
                    curRow++;
                    if (curRow == focusRow) {
                        position = i;
                        return filterRow;
                    }
                } else {
                    // The focus row may be inside the nested block.
                    ExpandRow filterRelRow = getFilterRelRow(expandRow, relExpandRowMap, focusRow);
                    if (filterRelRow != null) {
                        return filterRelRow;
                    }
                    // focusRow 是大于当前行的
                    // 相对于自身来说的
                    curRow = getRelRow(expandRow, expandRow.getSum() - 1);
                }
            }
        }
        // Records the last row reached under the parent member key.
        if (parent != null) {
            // Key: parent member + "!" + this expansion's row.
            rowCountMap.put(parent.getMember() + "!" + row, curRow);
        }
        return null;
    }

    /**
     * Grid row of the child index row inside expandRow, taken from rowCountMap or counted.
     */
    private int getRelRow(ExpandRow expandRow, int row) {
        // Memoised rows keyed by hash and index.
        Integer relRow = rowCountMap.get(expandRow.hashCode() + "!" + row);
        // Not memoised: counted from the cached nested expansions.
        if (relRow == null) {
            List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
            Map<String, ExpandRow> relExpandRows = convertToMap(cachedRelExpandRows);
            return countRelRow(relExpandRows, expandRow, row);
        } else {
            return relRow;
        }
    }

    /**
     * Counts from the expansion's start row: plain children add one row, and an expanded child
     * jumps to the last row of its nested block.
     */
    private int countRelRow(Map<String, ExpandRow> relExpandRows, ExpandRow expandRow, int row) {
        // Starting row of the expansion.
        int preRow = getCurStartRow(expandRow);

        // Example: start 2 with children 0 to 2 all plain gives 5.
        for (int i = 0; i <= row; i++) {
            ExpandRow relExpandRow = relExpandRows.get(expandRow.hashCode() + "!" + i);
            // Plain child.
            if (relExpandRow == null) {
                preRow++;
            } else {
                // Jump to the end of the nested block.
                preRow = getRelRow(relExpandRow, relExpandRow.getSum() - 1);
                // Memoised for later lookups.
                rowCountMap.put(expandRow.hashCode() + "!" + relExpandRow.getRow(), preRow);
            }
        }
        return preRow;
    }

	// 获取当前行的起始行（Inner use only）
	private int getCurStartRow(ExpandRow expandRow) {
		// Gives the grid row of an expansion's member.
		ExpandRow parent = expandRow.getParent();
		// Top-level expansions store their grid row directly.
		if (parent == null) {
			return expandRow.getRow();
		}
		// Index of the previous sibling.
		int preRowIndex = expandRow.getRow() - 1;
		// The first child sits right below the parent's row.
		if (preRowIndex < 0) {
			return getCurStartRow(parent) + 1;
		}
		// Memo under the parent's member number.
		Integer preRow = rowCountMap.get(parent.getMember() + "!" + preRowIndex);
		// Otherwise counted from the parent.
		if (preRow == null) {
			preRow = getRelRow(parent, preRowIndex);
		}
		// One row after the previous sibling's last row.
		return preRow + 1;
	}

	// 更新主行 id expand（Inner use only）
	private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand) {
		// Moves later top-level expansions by the expansion's sum.
		if (filterRow == null) {
			return;
		}
		// The sum is the count of child rows.
		updateMainExpandRows(filterRow, expandRows, expand, filterRow.getSum());
	}

	// 更新主行 id expand（Inner use only）
	private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand, int moveSize) {
		if (filterRow == null) {
			return;
		}
		// Only expansions after the root of this tree move.
		ExpandRow rootRow = getRootRow(filterRow);
		// +1 for expansion, -1 for collapse.
		int type = expand ? 1 : -1;
		// Example: root at row 3, 4 rows added: an expansion at row 10 moves to 14.
		for (ExpandRow expandRow : expandRows) {
			// Expansions up to the root's row stay.
			if (expandRow.getRow() <= rootRow.getRow()) {
				continue;
			}
			// Shifts by the moved rows.
			expandRow.setRow(expandRow.getRow() + type * moveSize);
		}
	}

	/**
	 * Follows parents to the top-level expansion.
	 */
	private ExpandRow getRootRow(ExpandRow filterRow) {
		if (filterRow.getParent() == null) {
			return filterRow;
		}
		return getRootRow(filterRow.getParent());
	}

	// 检查本次是否超过最大展示数量（Inner use only）
	@SuppressWarnings("UnusedReturnValue")
	private boolean checkReachMaxShowEntry(int needToShowSize, Boolean clearAll) {
		// The number of columns multiplies the row count to give cells.
		List<String> colKeyList = getDynamicKeyMapping().getColKeyList();
		int colSize = colKeyList.size();
		// A full load only counts its own rows.
		if (clearAll) {
			// Example: 70 columns × 100000 rows reach 7000000 and are refused.
			if (7000000 <= colSize * needToShowSize) {
				getView().showTipNotification(ResManager.loadResFormat("当次查询加载的单元格数量超过最大限制：%1，请调整选择的成员范围。",
						"ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", 7000000));
				return true;
			}
			return false;
		}
		// Other loads add to rows already in the grid.
		int rowCount = getModel().getEntryRowCount("entryentity1");
		// Cells after adding the new rows.
		int afterAdd = colSize * (rowCount + needToShowSize);
		// At 7000000 or more the load is refused with a tip showing before and after counts.
		if (7000000 <= afterAdd) {
			getView().showTipNotification(
					ResManager.loadResFormat("当次查询加载的单元格数量超过最大限制：%1， 加载前（%2） 加载后（%3），请调整选择的成员范围。",
							"ExecuteAnalyseReportPlugin_31", "epm-eb-formplugin", 7000000,
							colSize * rowCount, afterAdd));
			return true;
		}
		return false;
	}

	// 【填充必要参数（新）】（Inner use only）
	private FillRowValueParameter fillParams(AnalyseQueryParameter queryParameter, int[] newEntryRows,
											 List<String> insertEntryValues, Map<String, Object[]> curShowDataMap,
											 LoadRowParameter loadRowParameter) {
		// Gathers everything the fill task needs: data, new rows, keys, columns, display type,
		// unit, settings, metric display, main dimension and member, expansion flag, column
		// classification, row dimensions and adjustments.
		FillRowValueParameter fillRowValueParameter = new FillRowValueParameter();
		fillRowValueParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		fillRowValueParameter.setAnalyseDataMap(curShowDataMap);
		fillRowValueParameter.setNewEntryRows(newEntryRows);
		fillRowValueParameter.setInsertEntryKeys(insertEntryValues);
		// The task locates values through the query.
		fillRowValueParameter.setQueryParam(queryParameter.getQueryParam());
		fillRowValueParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		fillRowValueParameter.setColKeys(getCurColKeyMap());
		fillRowValueParameter.setShowType(getShowType());
		fillRowValueParameter.setUnit(getUnit());

		ExecuteAnalyseShowSetting showSetting = getShowSetting();
		fillRowValueParameter.setMetricScale(showSetting.getMetricScale());
		fillRowValueParameter.setShowSqe(showSetting.isShowSqe());
		fillRowValueParameter.setColSettingMap(getSchemeColSettingMap());
		fillRowValueParameter.setDatasetId(queryParameter.getDatasetId());
		fillRowValueParameter.setMetricDisplay(queryParameter.getMetricDisplay());
		fillRowValueParameter.setDimProperties(getSchemeDimension().getDimProperties());
		// For expansions the main dimension and member come from the load parameter.
		if (loadRowParameter.getMemberList() != null) {
			fillRowValueParameter.setMainDimKey(queryParameter.getRowDimKeys().get(loadRowParameter.getDimIndex()));
			fillRowValueParameter.setMainMember(loadRowParameter.getMemberList().get(loadRowParameter.getDimIndex()));
		}
		// Load more takes them from the cached expansion instead, overriding the values above.
		if (loadRowParameter.getLoadMore()) {
			fillRowValueParameter.setMainDimKey(getCache("preExpandDim", String.class));
			fillRowValueParameter.setMainMember(getCache("expandMember", String.class));
		}
		// Expansion flag for the task.
		fillRowValueParameter.setExpand(loadRowParameter.getExpand());
		// Errors from here on are only logged; fields after the failing step stay unset.
		try {
			AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
			// Loads whose parameter was not pre-processed classify columns here.
			if (analyseColTypeGroup == null) {
				queryParameter.setColKeys(getCurColKeyMap());
				queryParameter.setColKeyList(fillRowValueParameter.getColKeyList());
				AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
				analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
			}
			// Classification is passed to the task.
			fillRowValueParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
			// 设置行维度字段
			fillRowValueParameter.setRowDimKeys(queryParameter.getRowDimKeys());
			// 设置调整方案
			fillRowValueParameter.setHasAdjustMemberMap(getHasAdjustMemberMap(queryParameter));
		} catch (Exception e) {
			// Logged with the stack trace.
			log.error(CommonServiceHelper.getStackTraceStr(e));
		}
		return fillRowValueParameter;
	}

	// 【填充必要参数（刷新单位）】（Inner use only）
	private UpdateRowUnitParameter fillParams(AnalyseQueryParameter queryParameter,
											  Map<String, Object[]> curShowDataMap, int unit) {
		// Parameters for the unit update task: data, query, column and row keys, unit, scale,
		// settings, metric display, column key list and dataset.
		UpdateRowUnitParameter updateRowUnitParameter = new UpdateRowUnitParameter();
		updateRowUnitParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		updateRowUnitParameter.setAnalyseDataMap(curShowDataMap);
		updateRowUnitParameter.setQueryParam(queryParameter.getQueryParam());
		updateRowUnitParameter.setColKeys(getCurColKeyMap());
		// Row control keys derived from the same column map.
		updateRowUnitParameter.setRowControlKeys(AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), updateRowUnitParameter.getColKeys()));
		updateRowUnitParameter.setUnit(unit);
		ExecuteAnalyseShowSetting showSetting = getShowSetting();
		updateRowUnitParameter.setMetricScale(showSetting.getMetricScale());
		updateRowUnitParameter.setShowSqe(showSetting.isShowSqe());
		updateRowUnitParameter.setColSettingMap(getSchemeColSettingMap());
		// getMetricDisplay fills the query parameter, whose value is copied next.
		getMetricDisplay(queryParameter);
		updateRowUnitParameter.setMetricDisplay(queryParameter.getMetricDisplay());
		updateRowUnitParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		updateRowUnitParameter.setDataSetId(getDataSetId());
		return updateRowUnitParameter;
	}

	// 获取加载的行 key 值（Inner use only）
	private String getExpandKey(AnalyseQueryParameter queryParameter, LoadRowParameter loadRowParameter) {
		// Key of one data page: "m1!m2!dimIndex!page" for expansions, "all_!page" for the default
		// path.
		StringBuilder expandKey = new StringBuilder();
		// Expansions list each member and then the dimension index.
		if (loadRowParameter.getMemberList() != null) {
			loadRowParameter.getMemberList().forEach(e -> expandKey.append(e).append("!"));
			expandKey.append(loadRowParameter.getDimIndex()).append("!");
		} else {
			// Default path prefix.
			expandKey.append("all_!");
		}
		// The page index is always the last part.
		expandKey.append(queryParameter.getPageIndex());
		return expandKey.toString();
	}

	// 获取下级成员（Inner use only）
	@SuppressWarnings("rawtypes")
	private List<String> getDirectSortMember(IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber) {
		// Readable direct children of the member in display order; throws when there is none.
		List<String> directSortMembers = new ArrayList<>(16);
		Long modelId = modelCacheHelper.getModelobj().getId();
		Long bizModelId = getBizModelId();
		Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
		// Direct children in the dimension's view.
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(dimKey, viewId, memberNumber,
				RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		// 获取权限
		Set<Long> readPermMemIds = DimMembPermHelper.getReadPermMembIds(dimKey, modelId, bizModelId, viewId,true);
		// Children without read access are skipped; null permissions allow all.
		for (kd.epm.eb.common.cache.impl.Member member : members) {
			// 过滤掉无权限的成员
			if (readPermMemIds != null && !readPermMemIds.contains(member.getId())) {
				continue;
			}
			directSortMembers.add(member.getNumber());
		}
		// An expansion without readable children is refused with the dimension name and member
		// number.
		if (directSortMembers.isEmpty()) {
			kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
			throw new KDBizException(ResManager.loadResFormat("当前“%1”成员“%2”没有下级成员或下级成员无权。", "ExecuteAnalyseReportPlugin_39",
					"epm-eb-formplugin", dimension.getName(), memberNumber));
		}
		return directSortMembers;
	}

	// 获取行维度字段（Inner use only）
	private List<String> getRowDimKeys() {
		// Row-dimension numbers in scheme order; this order defines the positions used in member
		// lists, expand keys and control key lists.
		SchemeDimension schemeDimension = getSchemeDimension();
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		// A new list each call.
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

	// 获取查询维度范围，返回成员number（Inner use only）
	private Map<String, List<String>> getQueryDimRange(List<String> errDimInput, AnalyseQueryParameter queryParameter) {
		// Turns the panel selections into member numbers per dimension. Dimensions without
		// members, including a preset dimension set to its root, are reported in errDimInput; for
		// BudgetPeriod the maximum month of each period is put on the query parameter.
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
		// Row dimensions are included because this is not the execution record case.
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryRange = getQueryRange(false);
		Map<String, List<String>> dimMemberNumbersMap = new HashMap<>(16);
		// Every panel dimension is checked.
		for (String dimKey : dimKeys) {
			Map<String, String> maxMonthMap = new HashMap<>(16);
			List<String> dimMemberNums = new ArrayList<>(16);
			List<kd.epm.eb.common.cache.impl.Member> members = queryRange.get(dimKey);
			// BudgetPeriod also needs the maximum month per period.
			boolean isBPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
			if (CollectionUtils.isNotEmpty(members)) {
				for (kd.epm.eb.common.cache.impl.Member member : members) {
					dimMemberNums.add(member.getNumber());
					// Maximum month of each chosen period.
					if (isBPeriod) {
						maxMonthMap.put(member.getNumber(), getMinOrMaxPeriodNumber(member, modelCacheHelper, false));
					}
				}
			}
			// The month map is set only when periods were found and a parameter exists.
			if (isBPeriod && !maxMonthMap.isEmpty() && queryParameter != null) {
				queryParameter.setMaxMonthMap(maxMonthMap);
			}
			// No members for this dimension means it is reported.
			if (dimMemberNums.isEmpty()) {
				errDimInput.add(dimKey);
				continue;
			}
			dimMemberNumbersMap.put(dimKey, dimMemberNums);
		}
		return dimMemberNumbersMap;
	}

	// 获取查询维度范围，返回成员id（Inner use only）
	private Map<String, List<Long>> getQueryDimRangeUseOfQueryExecuteRecord(int[] selectRows) {
		// Dimension-to-ids map for the execution record page: page and column dimensions from the
		// current filter, row dimensions from the selected rows.
		Map<String, List<Long>> dimMemberIdsMap = new HashMap<>(16);
		// Row dimensions are skipped here and rebuilt from the selection.
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryRange = getQueryRange(true);
		for (Map.Entry<String, List<kd.epm.eb.common.cache.impl.Member>> entry : queryRange.entrySet()) {
			String dimNumber = entry.getKey();
			List<kd.epm.eb.common.cache.impl.Member> value = entry.getValue();
			List<Long> memberIds = dimMemberIdsMap.computeIfAbsent(dimNumber, e -> new ArrayList<>(value.size()));
			for (kd.epm.eb.common.cache.impl.Member member : value) {
				memberIds.add(member.getId());
			}
		}
		// Row dimensions are taken from the selected rows.
		rebuildRowDimensionRange(dimMemberIdsMap, selectRows);
		return dimMemberIdsMap;
	}

	// 获取查询及展示范围（Inner use only）
	@SuppressWarnings("rawtypes")
	private Map<String, List<kd.epm.eb.common.cache.impl.Member>> getQueryRange(boolean isExecuteQueryRecord) {
		// Init data
		Long modelId = getModelId();
		// Resolves the stored conditions of each panel dimension to members. Preset dimensions
		// whose conditions include the root are treated as unselected and left out; with
		// isExecuteQueryRecord row dimensions are left out too.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(getDataSetId());
		Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
		// Init filter setting
		Map<String, List<MemberCondition>> schemeFilterMap = getSchemeFilterMap();
		// Get need query dim range
		Set<String> rowDims = getSchemeDimension().getRowDimensions().stream()
				.map(Dimension::getNumber).collect(Collectors.toSet());
		// Only dimensions with members appear in the result.
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryInfo = new HashMap<>(16);
		for (String dimKey : dimKeys) {
			// Execution record queries take row members from the grid.
			if (isExecuteQueryRecord && rowDims.contains(dimKey)) {
				continue;
			}
			List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
			// No conditions, no entry.
			if (CollectionUtils.isEmpty(memberConditions)) {
				continue;
			}
			kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
			// Selecting the root of a preset dimension counts as no selection.
			if (dimension.isPreset() && containsRootMember(memberConditions, dimKey, viewId, modelCacheHelper)) {
				// 全选，看作未选择
				continue;
			}
			// Ranges, properties, view and permissions are applied.
			List<kd.epm.eb.common.cache.impl.Member> dimMembers = getFinalFilterMembers(memberConditions, modelCacheHelper,
					memberPropCache, dimKey, bizModelId);
			// Empty results are left out, which getQueryDimRange reports as an error.
			if (!dimMembers.isEmpty()) {
				queryInfo.put(dimKey, dimMembers);
			}
		}
		return queryInfo;
	}

	// 获取最终过滤条件（Inner use only）
	@SuppressWarnings("rawtypes")
	private List<kd.epm.eb.common.cache.impl.Member> getFinalFilterMembers(List<MemberCondition> memberConditions,
                                               IModelCacheHelper modelCacheHelper,
                                               MemberPropCache memberPropCache, String dimNumber,
                                               Long bizModelId) {
		// Resolves conditions to members. Property conditions expand each property value's members
		// by range; member conditions expand by range. With both kinds, their intersection is
		// used, or their union when they share nothing; then members outside the view and without
		// read permission are removed.
		kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
		List<kd.epm.eb.common.cache.impl.Member> dimMembers = new ArrayList<>(16);
		List<kd.epm.eb.common.cache.impl.Member> propertyMembers = new ArrayList<>(16);
		for (MemberCondition e : memberConditions) {
			Long memberId = IDUtils.toLong(e.getId());
			// An empty range is treated as "10".
			int range = StringUtils.isEmpty(e.getRange()) ? 10 : Integer.parseInt(e.getRange());
			// Property conditions carry a property value id.
			if (e.isProp()) {
				// Members having that property value in this view.
				List<kd.epm.eb.common.cache.impl.Member> propertyMemberList = memberPropCache.getMembersByPropValues(dimension.getId(),
						viewId, memberId);
				if (CollectionUtils.isEmpty(propertyMemberList)) {
					continue;
				}
				for (kd.epm.eb.common.cache.impl.Member member : propertyMemberList) {
					// Each property member is expanded by the condition's range.
					List<kd.epm.eb.common.cache.impl.Member> rangeMembers = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
					if (CollectionUtils.isNotEmpty(rangeMembers)) {
						propertyMembers.addAll(rangeMembers);
					}
				}
				continue;
			}
			// Ids missing from the view are skipped.
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
			if (member == null) {
				continue;
			}
			// The member expanded by its range.
			List<kd.epm.eb.common.cache.impl.Member> rangeMembers = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
			if (CollectionUtils.isNotEmpty(rangeMembers)) {
				dimMembers.addAll(rangeMembers);
			}
		}
		// 比对交集，取到最终数据
		List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = new ArrayList<>(16);
		// Both kinds present: the intersection is preferred.
		if (!propertyMembers.isEmpty() && !dimMembers.isEmpty()) {
			Set<Long> propertyMemberIds = propertyMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
			List<kd.epm.eb.common.cache.impl.Member> intersect = dimMembers.stream().filter(e -> propertyMemberIds.contains(e.getId()))
					.collect(Collectors.toList());
			// Example: property members {A, B}, range members {B, C} give [B].
			if (CollectionUtils.isNotEmpty(intersect)) {
				finalFilterMembers.addAll(intersect);
			} else {
				// No overlap: both lists are combined, duplicates included.
				finalFilterMembers.addAll(propertyMembers);
				finalFilterMembers.addAll(dimMembers);
			}
		} else if (!propertyMembers.isEmpty()) {
			finalFilterMembers.addAll(propertyMembers);
		} else if (!dimMembers.isEmpty()) {
			finalFilterMembers.addAll(dimMembers);
		}
		// no view filter, all mems
		Set<String> viewDimMembers = getViewDimMembers(dimNumber, bizModelId);
		// A null set means every member is allowed.
		if (viewDimMembers != null && !finalFilterMembers.isEmpty()) {
			finalFilterMembers.removeIf(e -> !viewDimMembers.contains(e.getNumber()));
		}
		// Readable member ids; null means no restriction.
		Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(dimNumber,
				modelCacheHelper.getModelobj().getId(), bizModelId, viewId, true);
		// no viewAssignPerm, no need .
		if (!finalFilterMembers.isEmpty() && permMemberIds != null) {
			// Unreadable members are removed.
			finalFilterMembers.removeIf(e -> !permMemberIds.contains(e.getId()));
		}
		return finalFilterMembers;
	}

	// 是否为根节点（Inner use only）
	@SuppressWarnings("rawtypes")
	private boolean containsRootMember(List<MemberCondition> memberConditions, String dimKey,
                                       Long viewId, IModelCacheHelper modelCacheHelper) {
		// True when any condition points at the root member of the dimension's view.
		for (MemberCondition dimMember : memberConditions) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, IDUtils.toLong(dimMember.getId()));
			kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimKey, viewId);
			if (member == null || rootMember == null) {
				continue;
			}
			// Compared by number.
			if (rootMember.getNumber().equals(member.getNumber())) {
				return true;
			}
		}
		return false;
	}

    /**
     * 获取累计期间：起始期间——结束期间
     */
    private void getAmountPeriods(AnalyseQueryParameter queryParameter) {
        // 需要展示累计的话
        Set<String> amountPeriod = new HashSet<>(16);
        // Computes the cumulative period set when totals are on: the start and end periods from
        // the range fields and every period strictly between them. Throws when either end is
        // missing or the start comes after the end.
        if (needShowTotal()) {

            // Both values are period basedata objects or null.
            Object period_pre = getModel().getValue("range_pre");
            Object period_after = getModel().getValue("range_after");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // 起始期间、结束期间处理
            String minNumber = getMinOrMaxPeriodNumber(period_pre, modelCacheHelper, true);
            // For the end, the maximum period number is used.
            String maxNumber = getMinOrMaxPeriodNumber(period_after, modelCacheHelper, false);
            // 未获取到起始期间或结束期间
            if (minNumber == null || maxNumber == null) {
                throw new KDBizException(ResManager.loadKDString("请重新选择累计数范围。",
                        "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin"));
            }
            // 起始期间大于结束期间
            if (minNumber.compareTo(maxNumber) > 0) {
                throw new KDBizException(ResManager.loadKDString("请重新选择累计数范围。",
                        "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin"));
            }
            // "amountRange" records the end of the cumulative range.
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            // The map is the one getQueryDimRange set on the parameter.
            maxMonthMap.put("amountRange", maxNumber);
            amountPeriod.add(minNumber);
            amountPeriod.add(maxNumber);
            // Example: start "FY2024.M01" and end "FY2024.M03" give {"FY2024.M01", "FY2024.M02",
            // "FY2024.M03"}.
            amountPeriod.addAll(getBetweenPeriods(modelCacheHelper, minNumber, maxNumber));
            // The range numbers are cached for export.
            cacheTotal(period_pre, period_after);
            // Cached for unit changes and drill-downs.
            putCache("amountPeriods", amountPeriod);
        }
        // Empty when totals are off.
        queryParameter.setAmountPeriods(amountPeriod);
    }

    /**
     * Reads "metricdisplay" from the scheme's "configjson" and sets it on the query parameter;
     * nothing happens without it.
     */
    private void getMetricDisplay(AnalyseQueryParameter queryParameter) {

        if (queryParameter != null) {
            // 动态列指标展示
            String configjsonStr = null;
            DynamicObject dynamicObject = getCurScheme(null);
            // configjson is read once and assigned inside the condition.
            if (dynamicObject != null && StringUtils.isNotEmpty(configjsonStr = dynamicObject.getString("configjson"))) {
                @SuppressWarnings("unchecked")
                Map<String, String> configJson = SerializationUtils.fromJsonString(configjsonStr, Map.class);
                // "metricdisplay" holds a JSON string nested in the config.
                String metricDisplayStr = configJson.get("metricdisplay");
                if (metricDisplayStr != null) {
                    // Parsed to a map on the parameter.
                    queryParameter.setMetricDisplay(SerializationUtils.fromJsonString(metricDisplayStr, Map.class));
                }
            }
        }
    }

    /**
     * Caches the numbers of the two range fields as "periodRange"; both values must be
     * DynamicObjects.
     */
    private void cacheTotal(Object period_pre, Object period_after) {

        Map<String, String> periodRange = new HashMap<>(16);
        // Cast assumes the range field holds a basedata object.
        periodRange.put("range_pre", ((DynamicObject) period_pre).getString("number"));
        periodRange.put("range_after", ((DynamicObject) period_after).getString("number"));
        // Read by export.
        putCache("periodRange", periodRange);
    }

    /**
     * 获取最小或最大期间编码。
     */
    private String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {

        // Callers pass a model value, a cache member or a member number; the service resolves it.
        return AnalyseBudgetQueryService.getInstance().getMinOrMaxPeriodNumber(period, modelCacheHelper, isMin);
    }

    /**
     * 中间期间：起始期间、结束期间之间的期间。不会取到起始期间、结束期间两个值。
     */
    private Set<String> getBetweenPeriods(IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber) {
        // Returns detail periods under the column period members whose numbers lie strictly
        // between min and max.
        SchemeDimension schemeDimension = getSchemeDimension();
        Dimension dimension = getPeriodDimension(schemeDimension.getColDimensions());
        // Throws when BudgetPeriod is not a column dimension.
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("期间维度获取失败。",
                    "ExecuteAnalyseReportPlugin_14", "epm-eb-formplugin"));
        }

        Set<String> periods = new HashSet<>(16);
        List<Member> members = dimension.getMembers();
        // Each configured period member is expanded to its detail members.
        members.forEach(e -> {
            List<kd.epm.eb.common.cache.impl.Member> detailMembers = modelCacheHelper.getMember(
                    SysDimensionEnum.BudgetPeriod.getNumber(), null, e.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
            // Bounds are exclusive; the ends are added by the caller.
            detailMembers.stream().filter(k ->
                            k.getNumber().compareTo(minNumber) > 0 && k.getNumber().compareTo(maxNumber) < 0)
                    .forEach(k -> periods.add(k.getNumber()));
        });
        return periods;
    }

    private void updateGridColumns() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // Rebuilds the grid metadata with the current settings and mapping, pushes the columns to
        // the grid and caches the mapping in the page cache.
        EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), schemeColSettings);
        // Replaces the grid columns.
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
        // Later requests read the new column keys from the page cache.
        cacheDimKeyToMap(dynamicKeyMapping);
    }

    /**
     * Opens the single-member F7 for page dimensions and the range fields. range_pre is limited to
     * the year of range_after; range_after to the year of the selected periods; both are
     * restricted to the view and special members.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 校验各个输入
        if (check(null)) {
            event.setCancel(true);
            return;
        }

        // Name of the field being edited.
        String controlKey = event.getProperty().getName();
        // key为控件key, value为维度key
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String dimKey = queryParam.get(controlKey);
        String afterRange = null;
        boolean isPreRange = false;
        boolean isAfterRange = false;
        // The range fields are not in the mapping and use BudgetPeriod.
        if (null == dimKey && (controlKey.equals("range_pre") || controlKey.equals("range_after"))) {
            dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
            // For range_pre the end value decides its year.
            if ("range_pre".equals(controlKey)) {
                isPreRange = true;
                Object range_after = getModel().getValue("range_after");
                // Only a basedata value carries a number.
                if (range_after instanceof DynamicObject) {
                    afterRange = ((DynamicObject) range_after).getString("number");
                }
            } else {
                isAfterRange = true;
            }
        }
        // Other fields without a dimension do nothing.
        if (null == dimKey) {
            return;
        }
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Object source = event.getSource();
        // Only basedata fields open the member F7.
        if (source instanceof BasedataEdit) {
            // Single selection F7 for this dimension.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimKey), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(getDataSetId());
            // The root of a preset dimension cannot be picked.
            f7Param.setCanSelectRoot(!dimension.isPreset());
            // 设置当前视图
            f7Param.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey));
            // 不按所选成员切换视图
            f7Param.setSwitchViewBySelMem(false);
            // AuditTrail shows its decompose members.
            if ("AuditTrail".equals(dimKey)) {
                f7Param.setHideDecompose(false);
            }
            // Range fields are limited to one year.
            if (isPreRange || isAfterRange) {
                f7Param.addCustomCommFilter(getPreRangeQFilter(afterRange, isPreRange));
            }
            // F7还要根据方案中的成员进行过滤
            List<QFilter> cusFilters = new ArrayList<>();
            // Null means no view restriction.
            Set<String> viewDimMembers = getViewDimMembers(dimKey, bizModelId);
            if (viewDimMembers != null) {
                cusFilters.add(new QFilter("number", "in", viewDimMembers));
            }
            // Special member restriction.
            addSpecialQFilter(cusFilters, dimKey);
            if (!cusFilters.isEmpty()) {
                f7Param.addCustomCommFilter(cusFilters);
            }
            // Opens the F7 for the event.
            NewF7Utils.openF7(event, f7Param);
        }
    }

    /**
     * Chooses the bound for a range field: range_pre uses range_after's number, range_after uses
     * the single-year maximum of the selected periods and throws when none exists.
     */
    private QFilter getPreRangeQFilter(String afterRange, boolean isPreRange) {
        Long modelId = getModelId();
        QFilter rangeQFilter;
        // range_pre branch.
        if (isPreRange) {
            rangeQFilter = getPreRangeQFilter(afterRange, modelId);
        } else {
            // range_after branch.
            String singleYearMaxMember = getSingleYearMaxMember(null);
            // Selected periods across years cannot give a year bound.
            if (singleYearMaxMember == null) {
                throw new KDBizException("error");
            }
            rangeQFilter = getPreRangeQFilter(singleYearMaxMember, modelId);
        }
        return rangeQFilter;
    }

    /**
     * Adds a "number in" filter from the special member map when that map lists the dimension.
     */
    private void addSpecialQFilter(List<QFilter> qs, String dimKey) {
        Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
        // No map, no filter.
        if (specialMemberMap == null) {
            return;
        }
        List<String> memberList = specialMemberMap.get(dimKey);
        if (memberList == null) {
            return;
        }
        // Restricts to the listed numbers.
        qs.add(new QFilter("number", "in", memberList));
    }

    /**
     * Reads "specialMemberMap" from the page cache; returns null when it is missing or empty.
     */
    private Map<String, List<String>> getSpecialMemberMap() {
        String specialMemberMapJson = getPageCache().get("specialMemberMap");
        if (StringUtils.isEmpty(specialMemberMapJson)) {
            return null;
        }
        // Parsed from JSON.
        Map<String, List<String>> specialMemberMap = SerializationUtils.fromJsonString(specialMemberMapJson, HashMap.class);
        // An empty map counts as none.
        if (specialMemberMap.size() == 0) {
            return null;
        }
        return specialMemberMap;
    }

    /**
     * Dataset id from the "dataset" custom parameter.
     */
    private long getDataSetId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object dataset = formShowParameter.getCustomParam("dataset");
        // Converted to long.
        return ConvertUtils.toLong(dataset);
    }

    /**
     * Number range from the first period of the year of the given period's largest detail member
     * to that member. Example: "FY2024.M12" gives ">= FY2024.M01" and "<= FY2024.M12".
     */
    private QFilter getPreRangeQFilter(String afterRange, long modelId) {

        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Detail periods under the given number, view 0L.
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber, 0L, afterRange,
                RangeEnum.ALL_DETAIL.getIndex());

        // The member with the greatest number.
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。",
                    "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
        }
        String maxMemberNumber = maxMember.getNumber();

        // Replaces the last two characters with "01".
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        // Both bounds inclusive.
        QFilter qFilter = new QFilter("number", ">=", minMemberNumber);
        qFilter.and("number", "<=", maxMemberNumber);
        return qFilter;
    }

    /**
     * Numbers allowed for this dimension by the scheme: null when the scheme covers the whole
     * dimension, an empty set when the dimension is not in the scheme, otherwise every expanded
     * member minus the members of excluded ranges.
     */
    private Set<String> getViewDimMembers(String dimKey, Long bizModelId) {

        // Linked set keeps expansion order.
        Set<String> numberSet = Sets.newLinkedHashSet();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        SchemeDimension schemeDimension = getSchemeDimension();
        // Replaces vanished members in the cached scheme dimensions before reading them.
        replaceEmptyDimensionMembers(schemeDimension);

        // Rows, then columns, then pages are searched.
        Dimension dimension = getContainDimension(schemeDimension, dimKey);
        // A dimension outside the scheme returns an empty set, so the filter admits nothing.
        if (dimension == null) {
            return numberSet;
        }

        // 全部成员时返回null, 不过滤
        if (isAllMember(dimension, modelCacheHelper)) {
            return null;
        }

        //用于保存需排除的成员
        Set<String> excludeNumbers = new HashSet<>(16);
        // View of this dimension for the business model.
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
        List<Member> members = dimension.getMembers();
        // Each member is expanded by its range.
        for (Member member : members) {
            // The member's range expansion in this view.
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(dimKey, viewId, member.getNumber(), member.getRange());
            boolean isExclude = member.isExclude();
            // Excluded ranges are collected to be removed.
            if (isExclude) {
                //如果 对于其中范围有排除的成员，则在过滤中需要去除不在范围内的成员
                excludeNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            // Every expansion, including exclusions, is added first.
            memberList.forEach(e -> numberSet.add(e.getNumber()));
        }
        //然后对于没有排除的成员剔除掉含有在排除中的成员，仅保留在范围内的成员
        numberSet.removeIf(excludeNumbers::contains);
        return numberSet;
    }

    //判断成员是否全范围
    private boolean isAllMember(Dimension dimension, IModelCacheHelper modelCacheHelper) {
        // True for no members, or for a single root member with range ALL or ALL_EXCLUDE.
        List<Member> members = dimension.getMembers();
        // No members counts as all.
        if (CollectionUtils.isEmpty(members)) {
            return true;
        }
        // Only a single member can stand for the whole dimension.
        if (members.size() == 1) {
            Member member = members.get(0);
            kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), dimension.getViewId());
            if (rootMember != null) {
                // Both the number and the range must match.
                return StringUtils.equals(member.getNumber(), rootMember.getNumber()) && (RangeEnum.ALL.getIndex() == member.getRange() || RangeEnum.ALL_EXCLUDE.getIndex() == member.getRange());
            }
        }
        return false;
    }

    /**
     * Searches rows, then columns, then pages for the dimension.
     */
    private Dimension getContainDimension(SchemeDimension schemeDimension, String dimKey) {

        // getDimension delegates to ExecuteAnalyseUtil.
        Dimension dimension = getDimension(schemeDimension.getRowDimensions(), dimKey);
        if (dimension == null) {
            dimension = getDimension(schemeDimension.getColDimensions(), dimKey);
            if (dimension == null) {
                dimension = getDimension(schemeDimension.getPageDimensions(), dimKey);
            }
        }
        return dimension;
    }

    private Dimension getDimension(List<Dimension> dimensions, String dimKey) {

        return executeAnalyseUtil.getDimension(dimensions, dimKey);
    }

    /**
     * Memoises the scheme from the show parameter: the Base64 "scheme" value or a load by
     * "schemeId", which is then stored back as "scheme" for later requests.
     */
    public DynamicObject getCurScheme(FormShowParameter formShowParameter) {

        // Null means the view's own show parameter.
        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        // Only the first call loads.
        if (scheme == null) {
            // Serialized scheme placed by an earlier load.
            String schemeJson = (String) formShowParameter.getCustomParam("scheme");
            if (StringUtils.isNotEmpty(schemeJson)) {
                // Deserialized from Base64.
                scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeJson);
            } else {
                // Otherwise the id given by the opener.
                Object schemeId = formShowParameter.getCustomParam("schemeId");
                // Loaded as an "eb_execschemeentity" object.
                scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");
                // Stored so later requests need not load again.
                formShowParameter.setCustomParam("scheme", SerializationUtils.serializeToBase64(scheme));
            }
        }
        return scheme;
    }

    /**
     * Scheme id from the "schemeId" custom parameter.
     */
    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object schemeId = formShowParameter.getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    /**
     * Deserializes the scheme's "memberjson" and sets each dimension's view for the business model
     * of the scheme's "bizmodel.id" dataset; throws when nothing can be read.
     */
    private SchemeDimension getSchemeDimension(DynamicObject curScheme) {

        // "memberjson" holds the Base64 serialized dimensions.
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils
                .deSerializeFromBase64(curScheme.getString("memberjson"));
        // A missing value is refused.
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度成员信息获取失败。",
                    "ExecuteAnalyseReportPlugin_15", "epm-eb-formplugin"));
        }

        // 设置视图
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                curScheme.getLong("model.id"));
        // The scheme's "bizmodel.id" is passed as a dataset id to find the business model.
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(curScheme.getLong("bizmodel.id"));
        // Row, column and page dimensions all get view ids.
        schemeDimension.getRowDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        schemeDimension.getColDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        schemeDimension.getPageDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        return schemeDimension;
    }

    /**
     * 方案配置的维度、成员信息
     *
     * @return schemeDimension
     */
    public SchemeDimension getSchemeDimensionFromParam(FormShowParameter formShowParameter) {

        // Memoises dimensions read from the scheme with control dimensions added; unlike
        // getSchemeDimension it does not consult the page cache.
        if (schemeDimension == null) {
            DynamicObject curScheme = getCurScheme(formShowParameter);
            schemeDimension = getSchemeDimension(curScheme);
            // Adds missing control dimensions as page dimensions.
            addNewCustomDim(schemeDimension, curScheme, formShowParameter);
        }
        return schemeDimension;
    }

    /**
     * Prefers the page-cache copy, which holds the replaced members from setDefaultQueryValue;
     * otherwise reads the scheme and caches the result.
     */
    public SchemeDimension getSchemeDimension() {

        // Memoised per instance.
        if (schemeDimension == null) {
            // Page cache copy, Base64 serialized.
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            } else {
                // Fresh copy from the scheme.
                schemeDimension = getSchemeDimensionFromParam(null);
                // Cached for later requests.
                cacheSchemeDimension(schemeDimension);
            }
        }
        return schemeDimension;
    }

    /**
     * Replaces both the field and the page-cache copy.
     */
    public void cacheSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
        // Base64 under "schemeDimension".
        putBase64Cache("schemeDimension", schemeDimension);
    }

    /**
     * Column settings from the field, the page cache, or the scheme (id 0 when there is none). The
     * page cache is written only when a view exists.
     */
    private List<SchemeColSetting> getSchemeColSettings(FormShowParameter formShowParameter) {

        // The list is filled only once.
        if (schemeColSettings.size() == 0) {

            // Page cache copy, empty list by default.
            List<SchemeColSetting> schemeColSettingCache = getBase64Cache("schemeColSettings", () -> new ArrayList<>(0));
            if (CollectionUtils.isNotEmpty(schemeColSettingCache)) {
                schemeColSettings.addAll(schemeColSettingCache);
            } else {
                // Falls back to the scheme.
                DynamicObject curScheme = getCurScheme(formShowParameter);
                long schemeId = 0;
                if (curScheme != null) {
                    schemeId = curScheme.getLong("id");
                }
                // Settings for the scheme id.
                schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(schemeId));
                // Without a view nothing is cached.
                if (getView() != null) {
                    putBase64Cache("schemeColSettings", schemeColSettings);
                }
            }
        }
        return schemeColSettings;
    }

    /**
     * Model id from the "model" custom parameter of the given or the view's show parameter.
     */
    public Long getModelId(FormShowParameter formShowParameter) {

        if (formShowParameter == null) {
            formShowParameter = this.getView().getFormShowParameter();
        }
        // Converted to Long.
        return ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
    }

    /**
     * Uses the view's show parameter.
     */
    @Override
    public Long getModelId() {
        return getModelId(null);
    }

    /**
     * Creates runtime controls for dynamic keys: the grid, panel fields, the panel, grid columns,
     * path labels and fixed rows.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String controlKey = e.getKey();
        // The grid gets its dynamic columns.
        if (controlKey.equals("entryentity1")) {

            initEntityControl(e);
        } else if (controlKey.startsWith("panel_")) { // 动态查询面板分录行
            initPanelItemControl(e);
        } else if (controlKey.equals("querypanel")) { // 查询面板

            initPanelControl(e);
        } else if (controlKey.startsWith("entryentity_")) {

            initEntityItemControl(e);
        } else if (controlKey.endsWith("_path")) {

            // Path labels are clickable and route to click().
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(getView());
            label.setModel(getModel());
            label.addClickListener(this);
            e.setControl(label);
        } else if (ExecAnalyseConstant.FIX_ROWS.contains(controlKey)) {

            // Fixed rows become text fields in the grid.
            EntryGrid grid = (EntryGrid) getControl("entryentity1");
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        }
    }

    /**
     * 初始化单据体 列
     *
     * @param e OnGetControlArgs
     */
    private void initEntityItemControl(OnGetControlArgs e) {
        // Creates a grid column control: "_text" and row-dimension columns are text, rate columns
        // are text so they can be coloured, other columns are numbers. Unmapped keys throw.
        String controlKey = e.getKey();
        EntryGrid grid = (EntryGrid) this.getControl("entryentity1");
        // Display text columns.
        if (controlKey.endsWith("_text")) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            return;
        }
        // Mapping from column key to dimension or type number.
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
        // Dimension number or column type number.
        String dimNumber = colKeys.get(controlKey);
        //维度编码为空
        if (StringUtils.isEmpty(dimNumber)) {
            // A column without a mapping cannot be created.
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败。", "ExecuteAnalyseReportPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        // Scheme dimensions with control dimensions added.
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(null);
        //维度为行维度
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        } else {
            // Pre-set column type, or null for other columns.
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            //预算执行率设置为文本字段,方便设置颜色
            if (AnalysePreColType.BUD_ACT_RATE == preColType || (preColType == null && executeAnalyseUtil.isRateFormula(dimNumber, getSchemeColSettingMap()))) {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            } else {
                // All other data columns are numbers.
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.NumberField);
            }
        }
    }

    /**
     * 初始化查询面板容器
     *
     * @param e OnGetControlArgs
     */
    private void initPanelControl(OnGetControlArgs e) {
        // Fills the query panel container with the dynamic fields when it is still empty.
        Control entryControl = e.getControl();
        if (entryControl != null) {
            Container entryGrid = (Container) entryControl;
            //初始化映射
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            // Filled only once.
            if (entryGrid.getItems().isEmpty()) {
                // The panel metadata is rebuilt with the current mapping.
                FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
                List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
                // Fields are bound to this view.
                executeAnalyseUtil.addThisViewToContainer(entryGrid, fieldEdits, this.getView());
            }
        }
    }

    /**
     * 初始化查询面板内部控件
     *
     * @param e OnGetControlArgs
     */
    private void initPanelItemControl(OnGetControlArgs e) {
        // Creates a panel field control: row and column dimensions get text fields, page
        // dimensions basedata fields; unknown keys throw.
        String controlKey = e.getKey();
        Container container = (Container) this.getControl("querypanel");
        // The event source is the view being built.
        IFormView view = (IFormView) e.getSource();
        // Its show parameter holds the key mapping.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The mapping is read from that show parameter.
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping(formShowParameter);
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String dimNumber = queryParam.get(controlKey);
        //维度编码为空
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("查询面板初始化失败。", "ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin", new Object[0]));
        }
        // Dimensions from the same show parameter.
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(formShowParameter);
        //维度既非行维度也非列维度
        if (!containDimension(schemeDimension.getRowDimensions(), dimNumber) && !containDimension(schemeDimension.getColDimensions(), dimNumber)) {
            // Page dimensions take a single basedata member.
            if (containDimension(schemeDimension.getPageDimensions(), dimNumber)) {
                // 参数设置非行列成员
                initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);
            } else {
                // A key outside all three lists is refused.
                throw new KDBizException(ResManager.loadKDString("未知的控件类型", "ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            // Rows and columns take range text.
            initContainerPanel(e, controlKey, container, FieldTypeEnum.TextField);
        }
    }


    /**
     * 校验维度是否在方案内维度中
     *
     * @param dimensions 方案内定义维度
     * @param dimNumber  校验维度编码
     * @return 检验结果
     */
    private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
        // True when any dimension has this number.
        String number;
        boolean isContain = false;
        for (Dimension dimension : dimensions) {
            number = dimension.getNumber();
            if (dimNumber.equals(number)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container, FieldTypeEnum fieldType) {
        // Creates the field, adds it to the container and returns it through the event.
        if (FieldTypeEnum.TextField == fieldType) {
            TextEdit bsEdit = new TextEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        } else if (FieldTypeEnum.BaseDataField == fieldType) {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            // The "name" property is shown.
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        }
    }

    /**
     * 初始化单据体容器
     *
     * @param e 获取单据体返回参数里边是获取实体标识
     */
    private void initEntityControl(OnGetControlArgs e) {
        // Sets the page size and fills the grid with dynamic columns when it has none.
        Control entryControl = e.getControl();
        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            //初始化映射
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            // 每页行数设置为10000
            entryGrid.setPageRow(10000);
            // Columns are added only once.
            if (entryGrid.getItems().isEmpty()) {
                //动态构建单据体动态添加
                EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), getSchemeColSettings(null));
                List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                executeAnalyseUtil.addThisViewToEntryGrid(entryGrid, fieldEdits, this.getView());
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Returns a clone of the event's entity type with the dynamic panel and entry properties
        // registered; a failed clone is wrapped in KDException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Properties are added to the clone, not to the event's own type.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // The error code text is "LoadCustomControlMetasSample".
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()),
                    new Object[0]);
        }
        //动态注册单据体字段
        this.registerDynamicProps(newMainType);
        // The event now uses the clone.
        e.setNewEntityType(newMainType);
    }


    /**
     * 注册 查询面板（容器）字段，注册单据体字段
     *
     * @param newMainType 容器
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // Panel properties first, then entry properties.
        this.registerContainerDynamicProps(newMainType);
        this.registerEntryDynamicProps(newMainType);
    }

    /**
     * 查询面板注册动态字段
     *
     * @param newMainType 实体类型
     */
    private void registerContainerDynamicProps(MainEntityType newMainType) {
        // Registers one property per panel field and updates the panel metadata: text properties
        // for column and row dimensions, basedata properties with id properties for page
        // dimensions.
        SchemeDimension schemeDimension = getSchemeDimension();
        // key映射
        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        // 查询面板动态构建
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());

        // Filled by getFlexPanelAp just above.
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        this.registerDimDynamicProps(schemeDimension.getColDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
        this.registerDimDynamicProps(schemeDimension.getRowDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
        // Page dimensions use their member model as basedata type.
        this.registerDimDynamicProps(schemeDimension.getPageDimensions(), newMainType, queryParam, FieldTypeEnum.BaseDataField);

        // The panel metadata matches the registered properties.
        this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());
    }

    /**
     * 注册容器维度动态字段
     *
     * @param dimensions 需注册维度
     * @param newMainType 实体类型
     * @param queryParam key映射
     * @param type 字段类型
     */
    private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType newMainType, Map<String, String> queryParam, FieldTypeEnum type) {
        // Dimensions without a panel key are skipped.
        for (Dimension dimension : dimensions) {
            // Control key of this dimension.
            String controlKey = executeAnalyseUtil.getControlKey(dimension.getNumber(), queryParam);
            if (controlKey == null) {
                continue;
            }
            // Basedata fields need the reference id property too.
            if (FieldTypeEnum.BaseDataField == type) {
                BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey, dimension.getMemberModel());
                newMainType.addProperty(baseDataProp);
                // The id property of the basedata property.
                newMainType.addProperty((LongProp) baseDataProp.getRefIdProp());
            } else if (FieldTypeEnum.TextField == type) {
                TextProp textProp = ApplyTemplateUtils.createTextProp(controlKey, dimension.getName());
                newMainType.addProperty(textProp);
            }
        }
    }

    /**
     * 注册动态字段 ，单据体
     *
     * @param newMainType 实体类型
     */
    private void registerEntryDynamicProps(MainEntityType newMainType) {
        // Registers entry properties for row-dimension columns, spec_level_count and the data
        // columns, adds the total column on the first registration or when "needTotal" is set,
        // then caches the mapping and updates the grid columns.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
        // Property indexes are built before adding properties.
        entryType.createPropIndexs();

        // Dimensions, settings and mapping used below.
        SchemeDimension schemeDimension = getSchemeDimension();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();

        // Filled with the new column keys.
        Map<String, String> colKeys = new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);

        // 创建行维度列
        List<BaseColumn> dimCols = executeAnalyseUtil.createRowDimRelCols(getModelId(), colKeys, colKeyList, schemeDimension);
        //增加辅助列spec_level_count，放置层级
        dimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));
        // 注册行维度字段到单据体
        ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);

        // 获取列维度
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // 无列维度，直接返回
        if (colDimensions.size() == 0) {
            // Without column dimensions only the row columns are registered.
            return;
        }
        // Total flag and label from the settings, last match wins.
        Boolean showTotal = true;
        // Default label text from resources.
        String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]);
        // 获取预处理设置
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            // AMOUNT_TOTAL settings decide the total column.
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }
        // First column dimension.
        Dimension dimension = colDimensions.get(0);
        // 生成列
        List<BaseColumn> settingCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeys, colKeyList, this.getView());

        //列维度为期间维度，且首次注册或需要累计数时，添加累计数列
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                && (getView() == null || getView().getPageCache().get("isFirst") == null || getView().getPageCache().get("needTotal") != null)
                && showTotal) {
            // The total column is added.
            executeAnalyseUtil.addColumn(colKeys, colKeyList, schemeColSettings, settingCols, "amountrange", null, totalShowName);
            // Later registrations need "needTotal" to add it again.
            getView().getPageCache().put("isFirst", "false");
        }

        // 更新KEY MAPPING 到entity中
        dynamicKeyMapping.setEntryKeyMapping(colKeys);
        // Column order for the mapping.
        dynamicKeyMapping.setColKeyList(colKeyList);

        //生成所有列
        ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);

        // Builds the grid metadata from the same columns.
        EntryAp entryAp = getEntryAp(dimCols, settingCols, colKeys);
        // Page cache copy of the mapping.
        cacheDimKeyToMap(dynamicKeyMapping);
        // 单据体控件
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
    }

    /**
     * Routes closed forms by action id: panel F7s, share, tip page, and export results.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // The action id set on the close callback.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Panel range F7s.
        if (actionId.startsWith("panel_")) {
            memberRangeF7SelectCallBack(actionId, returnData);
        } else if ("share".equals(actionId)) {
            shareRecord(event);
        } else if ("closeTip".equals(actionId)) {
            this.getView().close();
        } else if ("analyseExportData".equals(actionId)) {
            // Export callbacks without data are ignored.
            if (returnData == null) {
                return;
            }
            // The returned map holds "taskinfo" as JSON.
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            if (returnMap.size() > 0) {
                // Task info parsed from JSON.
                Map<String, Object> taskInfo = SerializationUtils.fromJsonString(returnMap.get("taskinfo").toString(),
                        HashMap.class);
                // Only task info with "data" is processed.
                if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
                    Map<String, Object> dataMap = SerializationUtils.fromJsonString(taskInfo.get("data").toString(),
                            HashMap.class);
                    // "tipMessage" is a JSON array of messages.
                    String tipMessageJson = (String) dataMap.get("tipMessage");
                    // Empty list when no messages.
                    List<String> tipMessages = StringUtils.isNotEmpty(tipMessageJson) ?
                            SerializationUtils.fromJsonString(tipMessageJson, ArrayList.class) : new ArrayList<>(16);
                    // Success flag of the export.
                    boolean success = Convert.toBool(dataMap.get("success"));
                    if (success) {
                        // File location returned by the export.
                        String url = dataMap.get("fileUrl").toString();
                        if (StringUtils.isNotEmpty(url)) {
                            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                            // The client downloads the file.
                            clientViewProxy.addAction("download", url);
                        }
                        if (tipMessages.size() != 0) {
                            this.getView().showTipNotification(String.join(";", tipMessages));
                        }
                    } else {
                        // Failure shows the messages joined with ";".
                        this.getView().showErrorNotification(ResManager.loadResFormat("导出数据失败： %1", "", "", String.join(";", tipMessages)));
                    }
                }
                // Task info is logged.
                log.info("ExecuteAnalyseReportPlugin_export: " + taskInfo);
            }
        }
    }

    /**
     * 成员范围选择回调事件
     *
     * @param actionId   actionId
     * @param returnData returnData
     */
    private void memberRangeF7SelectCallBack(String actionId, Object returnData) {
        // Applies the range F7 result: each returned row gives a member or property id, scope and
        // type; the panel text, the filter JSON and column or period state are updated.
        Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
        // Unmapped action ids are ignored.
        String dimNumber = panelKeyMapping.get(actionId);
        if (dimNumber == null) {
            return;
        }
        // Only collections are handled.
        if (returnData instanceof DynamicObjectCollection) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());

            // Returned rows.
            DynamicObjectCollection collection = (DynamicObjectCollection) returnData;
            List<MemberCondition> memberConditions = new ArrayList<>(10);
            // Each row has "mid", "scope" and "type".
            for (DynamicObject returnDatum : collection) {
                Long mid = returnDatum.getLong("mid");
                String scope = returnDatum.getString("scope");
                String type = returnDatum.getString("type");
                // The type tells whether the row is a property value.
                boolean isProp = RangeF7PropertyCataEnum.Property.getIndex().equals(type);
                memberConditions.add(new MemberCondition(mid, scope, isProp));
            }
            // 值设置
            this.getModel().setValue(actionId, memberConditionToString(memberConditions, modelCacheHelper, memberPropCache, dimNumber));
            // 更新方案缓存
            updateSchemeFilterJson(actionId, memberConditions, true);
            // 期间维度处理
            colDimOtherDeal(actionId, getBizModelId(), dimNumber, modelCacheHelper, memberPropCache, memberConditions);
        }
    }

    /**
     * 期间维度处理
     *
     * @param actionId          回调标识
     * @param bizModelId        业务模型id
     * @param dimNumber         维度编码
     * @param modelCacheHelper  模型缓存助手
     * @param memberPropCache   成员属性缓存
     * @param memberConditions  用户查询成员
     */
    private void colDimOtherDeal(String actionId, Long bizModelId, String dimNumber, IModelCacheHelper modelCacheHelper,
                                 MemberPropCache memberPropCache, List<MemberCondition> memberConditions) {
        // After a panel change: for the first column dimension stages the column members and drops
        // the cached column map; for the BudgetPeriod panel with a period column switches totals
        // on with a one-year range, or off when the periods span years or totals are hidden.
        Dimension colDimension = getSchemeDimension().getColDimensions().get(0);
        // 列成员维度处理
        if (colDimension.getNumber().equals(dimNumber)) {
            // 更新列成员缓存
            putBase64Cache("colMembers_change", getColMembers(memberConditions, modelCacheHelper, memberPropCache, dimNumber, bizModelId));
            // 删除列排序
            getPageCache().remove("curColKeyMap");
        }

        // Only the BudgetPeriod panel field with a period column dimension.
        if ("BudgetPeriod".equals(dimNumber) && ("panel_" + dimNumber.toLowerCase()).equals(actionId) && isPeriodCol()) {
            // 获取单选成员
            String singleYearMaxMember = getSingleYearMaxMember(memberConditions);

            // 累计数
            Boolean showTotal = true;
            // Optional label text from settings.
            String totalShowName = null;
            // Settings for the total flag.
            List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
            // 获取预处理设置
            for (SchemeColSetting schemeColSetting : schemeColSettings) {
                if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                    showTotal = schemeColSetting.getShow();
                    totalShowName = schemeColSetting.getShowName();
                    if (StringUtils.isNotEmpty(totalShowName)) {
                        totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
            // One year selected and totals shown.
            if (singleYearMaxMember != null && showTotal) {
                // Turns the total switch on.
                this.getModel().setValue("amountrange", true);

                // Detail periods under the single-year maximum, view 0L.
                List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, singleYearMaxMember,
                        RangeEnum.ALL_DETAIL.getIndex());
                // 获取最上层成员
                kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
                // No detail member, refused.
                if (maxMember == null) {
                    throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
                // 获取最下层成员
                String maxMemberNumber = maxMember.getNumber();
                // Example: "FY2024.M12" gives "FY2024.M01".
                String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
                // First period of that year, null view.
                kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, minMemberNumber);
                if (minMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{minMemberNumber}));
                }
                // The range spans the whole year up to the maximum period.
                this.getModel().setValue("range_pre", minMember.getId());
                this.getModel().setValue("range_after", maxMember.getId());
                // The total panel is shown.
                this.getView().setVisible(true, new String[]{"totalpanel"});
                //累计数标签标题设置
                if (StringUtils.isNotEmpty(totalShowName)) {
                    Label comboItem = (Label) this.getControl("amountlabel");
                    comboItem.setText(totalShowName);
                }

            } else {
                // Otherwise the switch and range are cleared and the panel hidden.
                this.getModel().setValue("amountrange", false);
                this.getModel().setValue("range_pre", null);
                this.getModel().setValue("range_after", null);
                this.getView().setVisible(false, new String[]{"totalpanel"});
            }
        }
    }

    /**
     * 缓存 是否显示空行
     */
    private void setShowEmpty(boolean showEmpty) {
        // Stored as "true"/"false".
        this.getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    /**
     * False when nothing was stored.
     */
    private boolean isShowEmpty() {
        String showEmptyJson = this.getPageCache().get("showEmpty");
        // Default hides empty rows.
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    /**
     * 缓存 数字显示方式
     */
    private void setShowType(String type) {
        // Stored as the button suffix digit.
        this.getPageCache().put("showType", type);
    }

    /**
     * Read through ExecuteAnalyseUtil from the view.
     */
    private MemberShowType getShowType() {
        return executeAnalyseUtil.getShowType(this.getView());
    }

    /**
     * 缓存 金额单位
     */
    private void setUnit(String unit) {
        // Stored as the button suffix digit.
        this.getPageCache().put("unit", unit);
    }

    /**
     * Unit code, 0 when none.
     */
    private int getUnit() {
        String unit = this.getPageCache().get("unit");
        // Default 0.
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }

    /**
     * Applies the show setting to the page: display type, empty rows, default unit, and hides
     * panel fields of dimensions listed in the hidden-dimension map.
     */
    private void setDefaultShowSetting() {
        // 显示设置
        ExecuteAnalyseShowSetting showSetting = this.getShowSetting();
        // 数字显示方式
        this.setShowType(showSetting.getMemberShowType().getValue());

        // Buttons reflect the display type.
        ReportHelper.refreshBtnMemberShowStyle(showSetting.getMemberShowType(), getView(), "btn_shownumber");

        // 是否显示空行
        this.setShowEmpty(showSetting.isShowEmptyRow());
        // Buttons reflect the empty-row state.
        ReportHelper.refreshBtnEmptyRowStyle(showSetting.isShowEmptyRow(), getView(), "btn_changeshowepmty");

        // 默认金额单位
        this.setDefaultUnit(showSetting.getUnit().getUnit());

        // Dimension-to-member map of hidden dimensions.
        Map<String, String> hideDimToMemNumMap = showSetting.getHideDimToMemNumMap();
        if (CollectionUtils.isNotEmpty(hideDimToMemNumMap)) {
            Set<String> hideControlKeys = new HashSet<>(16);
            // Panel keys of hidden dimensions are collected.
            this.getDynamicKeyMapping().getPanelKeyMapping().forEach((controlKey, dimNum) -> {
                if (hideDimToMemNumMap.containsKey(dimNum)) {
                    hideControlKeys.add(controlKey);
                }
            });
            if (!hideControlKeys.isEmpty()) {
                // Those fields are hidden.
                this.getView().setVisible(false, hideControlKeys.toArray(new String[0]));
            }
        }
    }

    /**
     * Loads settings once per instance.
     */
    private ExecuteAnalyseShowSetting getShowSetting() {
        if (this.showSetting == null) {
            // Uses model, scheme and the cached metric member number, defaulting to "Money".
            this.showSetting = executeAnalyseUtil.getExecuteAnalyseShowSetting(this.getModelId(), this.getSchemeId(),
                    this.getOrCacheMetricMember(null));
        }
        return this.showSetting;
    }

    /**
     * Shared pages use the receiver's saved unit for this share.
     */
    private void setDefaultUnit(int defaultUnit) {
        // Shared page: unit by share id.
        if (this.isFormEnjoy()) {
            defaultUnit = executeAnalyseUtil.getCurUserDefaultUnit(IDUtils.toLong(this.getFormCustomParam("shareId")));
        }
        // Cached and shown on the buttons.
        this.setUnit(String.valueOf(defaultUnit));
        ReportHelper.refreshBtnUnitStyle(defaultUnit, this.getView(), "btn_unit");
    }

    /**
     * Saves the unit per share id when shared, otherwise per scheme id.
     */
    private void saveDefaultUnit(int defaultUnit) {
        // Shared pages use the share id.
        Long reportId = this.isFormEnjoy() ? IDUtils.toLong(this.getFormCustomParam("shareId")) : this.getSchemeId();
        executeAnalyseUtil.saveCurUserDefaultUnit(reportId, defaultUnit);
    }

    /**
     * Requires every panel dimension to resolve, caches report details and opens a multi-select
     * user list excluding the current user.
     */
    private void selectShareUsers() {
        List<String> errInfo = new ArrayList<>(16);
        // No query parameter: only the check is needed.
        this.getQueryDimRange(errInfo, null);
        // Any unresolved dimension blocks sharing.
        if (errInfo.size() != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分析条件，空报表无法分享。", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin"));
            return;
        }
        // Card info about the report.
        Map<String, String> cardMap = new HashMap<>(3);
        DynamicObject scheme = this.getCurScheme(null);
        cardMap.put("reportName", scheme.getString("name"));
        cardMap.put("datasetId", String.valueOf(this.getDataSetId()));
        cardMap.put("reportId", scheme.getString("id"));
        cardMap.put("reportType", "execute");
        // Read back by shareRecord.
        this.putCache("shareCache", cardMap);

        // Multi-select list of users.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The current user is excluded.
        qFilters.add(new QFilter("id", "!=", this.getUserId()));
        // Returns with action "share".
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Sends share messages to the chosen users and saves the share asynchronously with the current
     * panel conditions, total range and scheme id; logs the operation.
     */
    private void shareRecord(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // Cancelled selection does nothing.
        if (returnData == null) {
            return;
        }
        List<Long> receivers = new ArrayList<>(returnData.size());
        for (ListSelectedRow selectedRow : returnData) {
            // Primary keys are user ids.
            Long userId = ((Long) selectedRow.getPrimaryKeyValue());
            receivers.add(userId);
        }
        // Only conditions of panel dimensions.
        Map<String, List<MemberCondition>> queryDimRange = this.getSchemeDimFilterMap();
        // Total range if active.
        this.addTotalInfos(queryDimRange);
        this.addSchemeId(queryDimRange);
        // Serialized conditions saved with the share.
        String dataJson = SerializationUtils.toJsonString(queryDimRange);
        // Card info cached by selectShareUsers.
        String shareCache = this.getPageCache().get("shareCache");
        Map<String,String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        // Returns message and share ids per receiver.
        Map<Long, Pair<Long, Long>> userIdToPairMsgIdShareId = ReportShareHelper.sendMessageToReceivers(receivers,
                reportId, reportType, getModelId(), getDataSetId(), this.isNewEbForm());
        // Empty result means nothing was sent.
        if (userIdToPairMsgIdShareId.size() > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin"));
            // The trace id is carried into the worker thread.
            String traceId = RequestContext.getOrCreate().getTraceId();
            // The save runs on a pool thread.
            EpmThreadPools.CommPools.execute(() -> {
                //在异步线程中传递traceId
                RequestContext.getOrCreate().setTraceId(traceId);
                // Saved with the current unit.
                ReportShareHelper.saveReportShare(userIdToPairMsgIdShareId, this.getModelId(), shareCache, dataJson,
                        this.getUnit());
            });
            // Operation log name and description.
            MultiLangEnumBridge opName = new MultiLangEnumBridge("分享", "ExecuteAnalyseReportPlugin_37", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("分享报表%1$s给用户%2$s。",
                    "ExecuteAnalyseReportPlugin_38", "epm-eb-formplugin");
            String reportName = shareMap.get("reportName");
            Set<Long> set = userIdToPairMsgIdShareId.keySet();
            String userInfo = JSONUtils.toString(set);
            // Logs the report name and receiver ids.
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null,
                    "share", opName,opDesc, new String[]{reportName, userInfo});
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin"));
        }
    }

    /**
     * Adds range_pre and range_after when a single-year period column is selected and the total
     * switch is on.
     */
    private void addTotalInfos(Map<String, List<MemberCondition>> queryDimRange) {
        Object amountRange = this.getModel().getValue("amountrange");
        // Both conditions needed.
        if (this.showTotal(queryDimRange.get(SysDimensionEnum.BudgetPeriod.getNumber()))
                && Convert.toBool(amountRange, false)) {
            // Basedata id or null.
            Long preId = this.getBaseDataId("range_pre");
            if (preId != null) {
                queryDimRange.put("range_pre", Collections.singletonList(new MemberCondition(preId)));
            }
            Long afterId = this.getBaseDataId("range_after");
            if (afterId != null) {
                queryDimRange.put("range_after", Collections.singletonList(new MemberCondition(afterId)));
            }
        }
    }

    /**
     * Id of a basedata field value, or null for other values.
     */
    private Long getBaseDataId(String property) {
        Object value = this.getModel().getValue(property);
        // Only DynamicObjects carry an id.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return null;
    }

    /**
     * True when the scheme id still exists.
     */
    private boolean checkSchemeExist() {
        return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{
                new QFilter("id", "=", this.getSchemeId())});
    }

    /**
     * Runs page checks before actions; returns true after opening a tip page. "close" always
     * passes.
     */
    private boolean check(String itemKey) {
        // Closing is never blocked.
        if ("close".equals(itemKey)) {
            return false;
        }
        //验证方案是否存在
        if (!this.checkSchemeExist()) {
            // Null gives the default message for a deleted scheme.
            this.openTipPage(null);
            return true;
        }
        // Shared pages need the share to still exist.
        if (!this.checkShared()) {
            this.openTipPage(ResManager.loadKDString("执行分析表已取消分享。",
                    "ExecuteAnalyseReportPlugin_23", "epm-eb-formplugin"));
            return true;
        }
        // Control dimensions changed since the page first checked.
        if (this.checkControlDimChanged()) {
            this.openTipPage(ResManager.loadKDString("该执行分析表控制维度发生变化，请退出后重试。",
                    "ExecuteAnalyseReportPlugin_36", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Compares the business model's control dimensions with the set cached at the first call.
     * Example: cached {1, 2} and current {1, 2, 3} differ in size.
     */
    private boolean checkControlDimChanged() {
        // Current control dimension ids.
        Set<Long> dimensionIds = new HashSet<>(executeAnalyseUtil.getControlDimension(this.getBizModelId()));
        String cacheControlDimensionIds = this.getPageCache().get("cacheControlDimensionIds");
        // The first call stores the snapshot.
        if (StringUtils.isEmpty(cacheControlDimensionIds)) {
            // Base64 serialized set.
            this.getPageCache().put("cacheControlDimensionIds",
                    SerializationUtils.serializeToBase64(dimensionIds));
            return false;
        }
        // Cached snapshot.
        Set<Long> cacheDimensionIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheControlDimensionIds);
        // Different size or missing ids mean a change.
        return cacheDimensionIds.size() != dimensionIds.size() || !dimensionIds.containsAll(cacheDimensionIds);
    }

    /**
     * Non-shared pages always pass.
     */
    private boolean checkShared() {
        // Only shared pages check the share.
        if (!this.isFormEnjoy()) {
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(this.getSchemeId());
    }

    /**
     * A shared page is one opened with the "isFormEnjoy" parameter.
     */
    private boolean isFormEnjoy() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        // Presence, not value, decides.
        return isFormEnjoy != null;
    }

    /**
     * Opens a tip page whose close returns "closeTip", which closes this view.
     */
    private void openTipPage(String tipInfo){
        if(tipInfo == null){
            tipInfo = ResManager.loadKDString("执行分析表对应的方案已删除。",
                    "ExecuteAnalyseReportPlugin_24", "epm-eb-formplugin");
        }
        // closedCallBack closes the page on "closeTip".
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        // The tip page is opened through ExecuteAnalyseUtil.
        executeAnalyseUtil.openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    /**
     * Keeps "schemefilter_tag" in step with panel, range and total changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The first change's new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Panel fields.
        if (name.startsWith("panel_")) {
            this.filterPanelDimFilterChanged(name, newValue);
        } else if (name.startsWith("range_")) {
            this.amountRangePeriodPropertyChanged(name, newValue);
        } else if ("amountrange".equals(name)) {
            this.amountRangeStatusPropertyChanged(newValue);
        }
    }

    /**
     * Records the switch state: "needTotal_change" is copied to "needTotal" on the next search,
     * and the column map cache is dropped.
     */
    private void amountRangeStatusPropertyChanged(Object newValue) {
        // Null counts as off.
        Boolean amountCountStatus = Convert.toBool(newValue, false);
        if (amountCountStatus) {
            // The total column is added after the next search.
            this.getPageCache().put("needTotal_change", "true");
        } else {
            this.getPageCache().remove("needTotal_change");
        }

        // Column map is rebuilt with or without totals.
        this.getPageCache().remove("curColKeyMap");
        // 本年成本范围，全年累计范围开关 对应值 1：开启，0：关闭
        this.updateSchemeFilterJson("amountrange",
                Collections.singletonList(new MemberCondition(amountCountStatus ? 1L : 0L)), false);
    }

    /**
     * Page dimension fields store their single id, or null when cleared. Row and column fields are
     * only recorded when cleared, because their non-empty values come from the F7 callback, which
     * has already updated the filter.
     */
    private void filterPanelDimFilterChanged(String dimControlKey, Object newValue) {
        // Dimension of this field.
        String dimNumber = this.getDynamicKeyMapping().getPanelKeyMapping().get(dimControlKey);
        List<Dimension> pageDimensions = this.getSchemeDimension().getPageDimensions();
        Set<String> pageDimNumbers = pageDimensions.stream().map(Dimension::getNumber).collect(Collectors.toSet());
        // Page dimensions hold single members.
        if (pageDimNumbers.contains(dimNumber)) {
            List<MemberCondition> memberConditions = null;
            // Basedata value gives the id.
            if (newValue instanceof DynamicObject) {
                Long periodMemberId = ((DynamicObject) newValue).getLong("id");
                memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
            }
            // isDim true maps the field key to its dimension.
            this.updateSchemeFilterJson(dimControlKey, memberConditions, true);
        } else if (isEmpty(newValue)) {
            this.updateSchemeFilterJson(dimControlKey, null, true);
        }
    }

    /**
     * Stores the range field's id under its own field key, or null when cleared.
     */
    private void amountRangePeriodPropertyChanged(String rangePeriodControlKey, Object newValue) {
        List<MemberCondition> memberConditions = null;
        if (newValue instanceof DynamicObject) {
            Long periodMemberId = ((DynamicObject) newValue).getLong("id");
            memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
        }
        // isDim false keeps "range_pre"/"range_after" as keys.
        this.updateSchemeFilterJson(rangePeriodControlKey, memberConditions, false);
    }

    /**
     * Read-modify-write of the JSON in "schemefilter_tag": the key (dimension number or field key)
     * is replaced by the given conditions, including null for cleared.
     */
    private void updateSchemeFilterJson(String controlKey, List<MemberCondition> members, boolean isDim) {
        // Dimension fields are stored under their dimension number.
        controlKey = isDim ? this.getDynamicKeyMapping().getPanelKeyMapping().get(controlKey) : controlKey;
        Map<String, List<MemberCondition>> queryRange = new HashMap<>(16);
        // Current JSON or empty.
        String schemeFilterJson = (String) this.getModel().getValue("schemefilter_tag");
        if (StringUtils.isNotEmpty(schemeFilterJson)) {
            queryRange = ObjectSerialUtil.parseObject(schemeFilterJson, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
        }
        // The entry is replaced.
        queryRange.put(controlKey, members);
        this.getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
    }

    /**
     * Current conditions from "schemefilter_tag", keyed by dimension number plus extra keys such
     * as "pkId" and the range keys.
     */
    private Map<String, List<MemberCondition>> getSchemeFilterMap() {
        // Empty map when not set.
        String cache = (String) this.getModel().getValue("schemefilter_tag");
        if (StringUtils.isNotEmpty(cache)) {
            return ObjectSerialUtil.parseObject(cache, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
        }
        return new HashMap<>(0);
    }

    /**
     * Conditions of panel dimensions only, dropping extra keys and empty lists.
     */
    private Map<String, List<MemberCondition>> getSchemeDimFilterMap() {
        Map<String, List<MemberCondition>> schemeFilterMap = this.getSchemeFilterMap();
        Map<String, String> queryParam = this.getDynamicKeyMapping().getPanelKeyMapping();
        Map<String, List<MemberCondition>> dimQueryInfo = new HashMap<>(16);
        // Each panel dimension.
        for (Map.Entry<String, String> param : queryParam.entrySet()) {
            String dimKey = param.getValue();
            List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
            // Empty conditions are left out.
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                dimQueryInfo.put(dimKey, memberConditions);
            }
        }
        return dimQueryInfo;
    }

    /**
     * Conditions of one dimension, or an empty list.
     */
    private List<MemberCondition> getDimMemberQueryFilter(String dimNumber) {
        List<MemberCondition> memberConditions = this.getSchemeFilterMap().get(dimNumber);
        // No entry, empty list.
        if (memberConditions == null) {
            return new ArrayList<>(0);
        }
        return memberConditions;
    }

    /**
     * Applies the conditions of a loaded filter scheme to the panel; after a reset request it also
     * reloads rows for the current path.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        // The saved conditions JSON.
        String schemeFilterJson = scheme.getString("schemefilter_tag");
        // Converted to dimension-keyed conditions.
        Map<String, List<MemberCondition>> memberQueryRange = executeAnalyseUtil.upgradeCurScheme(schemeFilterJson);
        // Nothing to apply.
        if (CollectionUtils.isEmpty(memberQueryRange)) {
            return;
        }
        // Writes into the model.
        this.setSavedMembers(memberQueryRange, null);
        this.setSchemeFilterJson(memberQueryRange, null);
        // Set by registerListener for "reset" requests.
        if (this.getPageCache().get("isReset") != null){
            this.getPageCache().remove("isReset");
            // Current path decides what to reload.
            List<PathItem> pathItems = this.getPathItems();
            int size = pathItems.size();
            // No path means no search yet.
            if (size == 0) {
                return;
            }
            // Built from the current page state.
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(),
                    this.getCache("amountPeriods", HashSet.class, () -> {
                        return new HashSet<>(16);
                    }),
                    this.getCache("maxMonthMap", HashMap.class, () -> {
                        return new HashMap<>(16);
                    }),
                    this.getRowDimKeys(),
                    this.getPageIndex(),
                    this.isShowEmpty());
            // Last path item.
            PathItem pathItem = pathItems.get(size - 1);
            // Default path reloads the initial query.
            if (this.isDefaultPathItem(pathItem)) {
                queryParameter.setQueryParam(this.getCache("initQueryParam", HashMap.class, () -> {
                    return new HashMap<>(16);
                }));
                // Rows are rebuilt from the initial query.
                initRows(queryParameter,new LoadRowParameter());
                this.updateDefaultPathPanel();
            } else {
                // Otherwise the path item's own view is reloaded.
                this.clickPathItem(queryParameter, pathItem);
            }
        }
    }

    /**
     * True for the default item key.
     */
    private boolean isDefaultPathItem(PathItem pathItem) {
        return executeAnalyseUtil.isDefaultPathItem(pathItem.getKey());
    }

    /**
     * Totals are used when the switch is on and the period selection allows them.
     */
    private boolean needShowTotal(){
        Object amountRange = this.getModel().getValue("amountrange");
        // Null switch counts as off.
        return Convert.toBool(amountRange, false) && this.showTotal();
    }

    /**
     * Uses the stored period conditions.
     */
    private Boolean showTotal(){
        return showTotal(null);
    }

    /**
     * Totals need a BudgetPeriod column and periods within one year.
     */
    private Boolean showTotal(List<MemberCondition> memberConditions){
        // Null memberConditions means stored conditions.
        return isPeriodCol() && this.getSingleYearMaxMember(memberConditions) != null;
    }

    /**
     * True when a column dimension is BudgetPeriod.
     */
    private Boolean isPeriodCol(){
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // Looked up among column dimensions.
        return this.getDimension(colDimensions, periodNumber) != null;
    }

    /**
     * 所选预算期间同属一个年度时返回对应的期间编码，跨年度时返回 null
     */
    private String getSingleYearMaxMember(List<MemberCondition> memberConditions) {
        // Returns the period number that bounds a one-year selection, or null when the periods
        // span years. Text fields resolve their conditions; basedata fields return their member
        // number.
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        // Panel key of BudgetPeriod.
        String controlKey = executeAnalyseUtil.getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);
        String budgetPeriodNumber;
        // Falls back to the stored conditions.
        if (memberConditions == null) {
            memberConditions = this.getDimMemberQueryFilter(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        // Nothing selected, no year.
        if (CollectionUtils.isEmpty(memberConditions)) {
            return null;
        }
        // Current panel value.
        Object memberObj = this.getModel().getValue(controlKey);
        // A text field holds range text; the conditions are resolved to members.
        if (memberObj instanceof String) {
            // Resolved period members.
            List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache,
                    SysDimensionEnum.BudgetPeriod.getNumber(), bizModelId);
            String yearNumber = null;
            String periodNumber = null;
            for (kd.epm.eb.common.cache.impl.Member member : finalFilterMembers) {
                String number = member.getNumber();
                // Example: "FY2024.M03" splits into "FY2024" and "M03".
                String[] split = number.split("\\.");
                // The first member sets the year.
                if (yearNumber == null) {
                    yearNumber = split[0];
                    if (split.length > 1) {
                        periodNumber = split[1];
                    }
                } else {
                    // 非同年
                    if (!yearNumber.equals(split[0]))
                        return null;
                    // A year-level member in the list clears the period part.
                    if (split.length == 1) {
                        periodNumber = null;
                    } else {
                        // comparePeriod decides which period part to keep.
                        periodNumber = executeAnalyseUtil.comparePeriod(periodNumber, split[1]);
                    }
                }
            }
            // Example: year "FY2024" without period gives "FY2024"; with "M06" gives "FY2024.M06".
            if (periodNumber == null) {
                budgetPeriodNumber = yearNumber;
            } else {
                budgetPeriodNumber = yearNumber + "." + periodNumber;
            }
            return budgetPeriodNumber;
        }

        // A basedata value gives its number.
        if (memberObj instanceof DynamicObject) {
            return ((DynamicObject) memberObj).getString("number");
        }

        return null;
    }

    /**
     * BudgetPeriod among the given dimensions, or null.
     */
    private Dimension getPeriodDimension(List<Dimension> colDimensions) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return getDimension(colDimensions, periodNumber);
    }

    /**
     * Applies request flags from the query string and listens for grid hyperlink clicks.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Must run before anything reads "colMembers" or "needTotal".
        dealQueryString();
        EntryGrid entryGrid = this.getControl("entryentity1");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Reads the "ac" action after "&ac=" in the request query string: "search" promotes staged
     * column members and the total flag to the live keys, "loadScheme" marks the next bind to skip
     * the filter reload.
     */
    private void dealQueryString() {
        RequestContext requestContext = RequestContext.getOrCreate();
        // Empty query string, nothing to do.
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString))
            return;

        // Example: "...&ac=search" gives "search" as the second part.
        String[] split = queryString.split("&ac=");
        // Anything other than exactly two parts is ignored.
        if (split.length != 2)
            return;

        // The view's page cache.
        IPageCache pageCache = this.getView().getPageCache();
        // Search promotes staged values.
        if ("search".equals(split[1])) {
            // Staged column members.
            String colMembers_change = pageCache.get("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.put("colMembers", colMembers_change);
            }
            // 合计
            String needTotal_change = pageCache.get("needTotal_change");
            // The total flag follows the staged switch.
            if (StringUtils.isNotEmpty(needTotal_change)) {
                pageCache.put("needTotal", needTotal_change);
            } else {
                // No staged switch: totals are off.
                pageCache.remove("needTotal");
            }

        } else if ("loadScheme".equals(split[1])) {
            // Consumed by initFilterScheme.
            pageCache.put("loadScheme", "true");
        }
    }

    /**
     * True when the request's "ac" action is "reset".
     */
    private boolean isFilterSchemeLoadOp() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString))
            return false;

        // Split on "&ac=".
        String[] split = queryString.split("&ac=");
        if (split.length != 2)
            return false;

        //加载方案重置op
        return "reset".equals(split[1]);
    }

    /**
     * Delegates with false.
     */
    @Override
    public String getBizAppId() {
        return getBizAppId4WF(false);
    }

    /**
     * Delegates to getAppIdFromMsgCentral4BGRP.
     */
    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return getAppIdFromMsgCentral4BGRP(appId, modelId);
    }

    /**
     * Always false.
     */
    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * Sets a button text through metadata, with one locale entry keyed by
     * LanguageUtils.getLang(Lang.zh_CN).
     */
    private void updateBtnShow(String btnKey, String emptyTypeShow) {

        Map<String, Object> language = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        // Single locale entry.
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text", language);
        this.getView().updateControlMetadata(btnKey, param);
    }

    /**
     * Appends control dimensions of the dataset that the scheme lacks as page dimensions with
     * their root member and range ALL; InternalCompany is never added, and in the new form it is
     * also removed from page dimensions.
     */
    private void addNewCustomDim(SchemeDimension schemeDimension, DynamicObject curScheme,
                                 FormShowParameter formShowParameter) {

        // The scheme's "bizmodel.id" is used as the dataset id.
        long dataset = curScheme.getLong("bizmodel.id");
        long modelId = curScheme.getLong("model.id");

        // Dimensions of the dataset.
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(dataset);
        Long bizModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dataset);
        // Control dimension ids of the business model.
        List<Long> controlDimension = executeAnalyseUtil.getControlDimension(bizModelId);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // 固定维度
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();

        // Only control dimensions are considered.
        for (Dimension dimension : dimensions) {

            Long dimensionId = dimension.getId();
            // 只处理控制维度
            if (!controlDimension.contains(dimensionId)) {
                continue;
            }
            // 先判断维度 存不存在
            if (checkContain(schemeDimension.getRowDimensions(), dimensionId)
                    || checkContain(schemeDimension.getColDimensions(), dimensionId)
                    || checkContain(pageDimensions, dimensionId)) {
                continue;
            }
            // 再判断 内部公司
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }

            // Added to the page dimensions list in place.
            pageDimensions.add(dimension);

            String number = dimension.getNumber();
            // Root member of the dimension's view.
            Member member = Member.loadFormCache(modelCacheHelper.getRootMember(number, dimension.getViewId()));

            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseSchemeEditPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            // 更新范围为全部
            member.setRange(RangeEnum.ALL.getIndex());
            List<Member> members = Collections.singletonList(member);

            // The only member is the root.
            dimension.setMembers(members);
        }
        // New-form detection: show parameter flag or the view.
        boolean newEbForm;
        // Without a show parameter only the view is asked.
        if (formShowParameter != null)
            newEbForm = "true".equals(formShowParameter.getCustomParam("newEbForm")) || NewEbAppUtil.isNewEbForm(this.getView());
        else
            newEbForm = NewEbAppUtil.isNewEbForm(this.getView());
        // Old forms keep InternalCompany.
        if (!newEbForm) {
            return;
        }

        // 新版表单移除内部公司维度
        Dimension dimension = null;
        // First InternalCompany page dimension is removed.
        for (Dimension pageDimension : pageDimensions) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(pageDimension.getNumber())) {
                dimension = pageDimension;
                break;
            }
        }

        if (dimension != null) {
            pageDimensions.remove(dimension);
        }
    }

    /**
     * True when a dimension with this id exists.
     */
    private boolean checkContain(List<Dimension> dimensions, Long dimensionId) {
        // Empty list or null id never matches.
        if (dimensions.size() == 0 || dimensionId == null) {
            return false;
        }
        for (Dimension dimension : dimensions) {
            // Ids are compared with equals.
            Long id = dimension.getId();
            if (id.equals(dimensionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Display text of conditions: names, each with "_" and the range name unless the range is
     * ONLY, joined with ";". Unknown members and property values are skipped.
     */
    private String memberConditionToString(List<MemberCondition> conditions, IModelCacheHelper modelCacheHelper,
                                           MemberPropCache memberPropCache, String dimNumber) {
        // No conditions give "".
        if (CollectionUtils.isEmpty(conditions)) {
            return "";
        }

        // View of the dimension.
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimNumber);
        List<String> list = new ArrayList<>(conditions.size());

        // One text item per condition.
        for (MemberCondition condition : conditions) {

            StringBuilder showItemValue = new StringBuilder();

            // Property conditions show the property value name.
            if (condition.isProp()) {
                //条件维度属性
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(IDUtils.toLong(condition.getId()));
                // Missing property values are skipped.
                if (propertyValue == null) {
                    continue;
                }

                showItemValue.append(propertyValue.getName());
            } else {

                // 成员
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, IDUtils.toLong(condition.getId()));
                if (member == null) {
                    continue;
                }

                showItemValue.append(member.getName());
            }

            // The condition's range.
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(condition.getRange());

            // ONLY ranges show the bare name.
            if (rangeEnum != null && RangeEnum.ONLY != rangeEnum) {
                showItemValue.append("_").append(rangeEnum.getName());
            }

            if (showItemValue.length() > 0) {
                list.add(showItemValue.toString());
            }
        }

        // Joined with ";".
        return StringUtils.join(list.toArray(), ";");
    }

    /**
     * Default value of the form's "showlevel" field, false when missing.
     */
    private boolean isShowLevel() {
        // Decides whether the level column is visible.
        return (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_execanalysereport", "showlevel", () -> false);
    }

    /**
     * Opens the balance detail for a control balance cell: builds a dimension-to-member map from
     * the cell's column member, the page fields and the row's members, queries the balance and
     * shows the first result in a modal form.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // Clicked row.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        Map<String, String> colKeyMap = this.getCurColKeyMap();
        String colKey = colKeyMap.get(fieldName);
        // Column type of the clicked column.
        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
        // Only control balance columns are handled.
        if (AnalysePreColType.CONTROL_BALANCE != preColType) {
            return;
        }
        if (StringUtils.isEmpty(colKey)) {
            return;
        }
        // The column member key is the field name without "entryentity_" and "_"+type.
        String colMember = fieldName.replace("entryentity_", "");
        // Example: "entryentity_fy2024_m01_<type>" gives "fy2024_m01".
        colMember = colMember.replace("_" + colKey, "");
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String member = null;
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // Without column dimensions there is nothing to map.
        if (colDimensions == null || colDimensions.size() == 0) {
            return;
        }
        Dimension dimension = colDimensions.get(0);
        // The column member decides the first entry.
        if (StringUtils.isNotEmpty(colMember)) {
            // The total column uses the maximum period of range_after.
            if ("amountrange".equals(colMember)) {
                member = getMinOrMaxPeriodNumber(this.getModel().getValue("range_after"), modelCacheHelper, false);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                member = getMinOrMaxPeriodNumber(colKeyMap.get(colMember), modelCacheHelper, false);
            } else {
                member = colKeyMap.get(colMember);
            }

        }
        if (StringUtils.isEmpty(member)) {
            return;
        }

        // Dimension number to member number.
        Map<String, String> dimMemberMap = new HashMap<>(16);
        dimMemberMap.put(dimension.getNumber(), member);

        // 页维度设置的值
        Map<String, String> queryParam = this.getDynamicKeyMapping().getPanelKeyMapping();

        // Page dimension values from the panel.
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        for (Dimension pageDimension : pageDimensions) {
            String number = pageDimension.getNumber();
            String controlKey = executeAnalyseUtil.getControlKey(number, queryParam);
            // The panel value's number through getValue.
            String memberNumber = (String) this.getValue(controlKey, "number");
            // Periods are replaced by their maximum period.
            if ("BudgetPeriod".equals(number)) {
                String maxPeriodNumber = getMinOrMaxPeriodNumber(memberNumber, modelCacheHelper, false);
                if (StringUtils.isNotEmpty(maxPeriodNumber)) {
                    dimMemberMap.put(number, maxPeriodNumber);
                }
            } else {
                dimMemberMap.put(number, memberNumber);
            }
        }
        // Dataset and business model for the balance query.
        long dataSetId = getDataSetId();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        //行维度
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", rowIndex);
        List<String> rowDimKeys = this.getRowDimKeys();
        // Row-dimension column keys.
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        // Row members come from the clicked row.
        for (int i = 0; i < rowDimControlKeys.size(); i++) {
            String dimKey = rowDimKeys.get(i);
            String rowDimControlKey = rowDimControlKeys.get(i);
            // Member id stored in the row.
            String rowMemberIdStr = entryRowEntity.getString(rowDimControlKey);
            Long rowMemberId = ConvertUtils.toLong(rowMemberIdStr);
            kd.epm.eb.common.cache.impl.Member rowMember = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), rowMemberId);
            if (rowMember == null) {
                continue;
            }
            // Periods are replaced by their maximum period.
            if ("BudgetPeriod".equals(dimKey)) {
                String maxPeriodNumber = getMinOrMaxPeriodNumber(rowMember, modelCacheHelper, false);
                if (StringUtils.isNotEmpty(maxPeriodNumber)) {
                    dimMemberMap.put(dimKey, maxPeriodNumber);
                }
            } else {
                dimMemberMap.put(dimKey, rowMember.getNumber());
            }
        }
        log.info("dimMemberMap: " + SerializationUtils.toJsonString(dimMemberMap));
        // Queries balances by month for this map.
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(modelId, Lists.newArrayList(dimMemberMap), Lists.newArrayList(BgControlSettingTypeEnum.MONTH.getNumber()), true, true, bizModelId);
        // No balance, nothing to show.
        if (balances == null || balances.size() == 0) {
            return;
        }
        // Only the first balance is shown.
        IBudgetBalance balance = balances.iterator().next();
        Map<String, Object> params = new HashMap<>(16);
        Collection<Dimension> userDefineDims = balance.getBizModel().getUserDefinedDimensions();
        // Text of user-defined dimension members.
        String memberString = BgControlUtils.getMemberString(balance, true, userDefineDims);
        // 获取业务建模管控维度
        List<String> controlDimensions = AnalyseBudgetQueryService.getInstance().getControlDimensions(modelId, bizModelId, dataSetId);
        // Members of each control dimension.
        Map<String, Member> map = new HashMap<>(controlDimensions.size());
        for (String controlDimension : controlDimensions) {
            Member dimMember;
            // Member from the budget or the actual side, decided by isBudget.
            dimMember = balance.getMember(isBudget(balance), controlDimension);
            map.put(controlDimension, dimMember);

        }
        // Members travel Base64-serialized.
        params.put("memberData", SerializationUtils.serializeToBase64(map));

        Map<String, Object> toMaps = balance.toMap();
        // Adds the user-defined dimension text.
        toMaps.put("definedDimMem", memberString);
        log.info("balances: " + SerializationUtils.toJsonString(toMaps));
        params.put("budgetBalance", SerializationUtils.serializeToBase64(toMaps));
        FormShowParameter parameter = new FormShowParameter();

        // Detail form.
        parameter.setFormId("eb_balancecaldetail");
        parameter.setCustomParams(params);
        // Opens modally.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);

    }

    /**
     * True when the actual side's entity and account long numbers contain the budget side's, i.e.
     * the actual members sit at or below the budget members.
     */
    private boolean isBudget(IBudgetBalance bgBalance) {
        Member bgEntity = bgBalance.getMember(true, SysDimensionEnum.Entity.getNumber());
        Member acEntity = bgBalance.getMember(false, SysDimensionEnum.Entity.getNumber());
        Member bgAccount = bgBalance.getMember(true, SysDimensionEnum.Account.getNumber());
        Member acAccount = bgBalance.getMember(false, SysDimensionEnum.Account.getNumber());
        // Example: budget "A!B" and actual "A!B!C" contain each other as substrings, so true.
        if (acEntity.getLongNumber().contains(bgEntity.getLongNumber()) && acAccount.getLongNumber().contains(bgAccount.getLongNumber()))
            return true;
        return false;
    }
}
