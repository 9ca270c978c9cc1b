package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private DynamicObject scheme = null;
    private SchemeDimension schemeDimension = null;
    private DynamicKeyMapping dynamicKeyMapping = null;

    private ExecuteAnalyseShowSetting showSetting = null;
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    private final static ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private final static Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    private final Map<String, Integer> rowCountMap = new HashMap<>(16);
    private int position;
    private Map<String, List<ExpandRow>> expandRows;
    private Integer cellClickRow;
    private int baseLevel = 0;
    private Map<Long, List<String>> groupAccounts = null;
    private Set<String> exceptAccounts = new HashSet<>(16);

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
        addNewCustomDim(schemeDimension, curScheme, formShowParameter);
        Long modelId = curScheme.getLong("model.id");
        executeAnalyseUtil.dealNoExistPropertyObjs(schemeDimension, modelId);
        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        //生成左边区域的flexPanelAp。
        FlexPanelAp panelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, schemeDimension);
        Map<String, Object> controls = new HashMap<>(2);
        controls.put("id", panelAp.getKey());
        controls.put("items", panelAp.createControl().get("items"));
        // The left panel is sent as only its key and child items, so the form replaces that
        // container's contents instead of adding a new control.
        e.getItems().add(controls);
        //生成右边区域的entryAp
        EntryAp entryAp = getEntryAp(modelId, dynamicKeyMapping, schemeDimension, getSchemeColSettings(formShowParameter));
        controls = new HashMap<>(2);
        controls.put("id", entryAp.getKey());
        controls.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(controls);
        //cache动态key
        cacheDimKeyToFormShowParameter(formShowParameter, dynamicKeyMapping);

        // 设置默认的过滤条件
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(formShowParameter.getFormId());
        List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
        // Only the first scheme marked default is used; if none is marked, the filter model is
        // left as it is.
        FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
        if (defaultFilterScheme != null) {
            filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
        }
    }

    private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        replaceMembers(schemeDimension.getPageDimensions(), modelCacheHelper);
        replaceMembers(schemeDimension.getRowDimensions(), modelCacheHelper);
        replaceMembers(schemeDimension.getColDimensions(), modelCacheHelper);
    }

    private void replaceMembers(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            Long viewId = dimension.getViewId();
            List<Member> members = new ArrayList<>(dimension.getMembers());
            // Members no longer found in the model cache for this dimension and view are dropped,
            // so deleted members never reach the query.
            members.removeIf(e -> modelCacheHelper.getMember(number, viewId, e.getId()) == null);
            // When every member was dropped, the dimension falls back to its root member with
            // ALL_EXCLUDE range, so it is never left empty. A dimension that still has valid
            // members is not updated with the filtered list.
            if (members.size() == 0) {
                Member member = Member.loadFormCache(modelCacheHelper.getRootMember(number, viewId));
                if (member == null) {
                    throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin"));
                }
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
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        // Page size 10000 keeps the analysis result on one page rather than splitting it into
        // pages.
        entryAp.setPageRow(10000);
        Map<String, String> colKeyMap = new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        List<BaseColumn> rowDimCols = executeAnalyseUtil.createRowDimRelCols(modelId, colKeyMap, colKeyList, schemeDimension);
        //多创建一个层级标识列：spec_level_count
        rowDimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));
        // Without a column dimension the entry has only its key and page size; the row columns
        // built above are not attached.
        if (colDimensions.size() == 0) {
            return entryAp;
        }
        //处理金额列(有可能是累计金额)
        Dimension dimension = colDimensions.get(0);
        List<BaseColumn> dataCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeyMap, colKeyList, getView());

        //如果是期间维度，判断动态列里面是否需要包含累计列
        Boolean showTotal = Boolean.TRUE;
        String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin");
        // If several settings carry the total number, the last one wins. Without such a setting
        // the total stays shown under the default name.
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                && (getView() == null || getView().getPageCache().get("needTotal") != null) && showTotal) {
            executeAnalyseUtil.addColumn(colKeyMap, colKeyList, schemeColSettings, dataCols, "amountrange", null, totalShowName);
        }

        entryAp = getEntryAp(rowDimCols, dataCols, colKeyMap);

        if (dynamicKeyMapping != null) {
            //缓存键值对
            dynamicKeyMapping.setEntryKeyMapping(colKeyMap);
            dynamicKeyMapping.setColKeyList(colKeyList);
        }
        return entryAp;
    }

    private EntryAp getEntryAp(List<BaseColumn> rowDimCols, List<BaseColumn> dataCols, Map<String, String> colKeyMap) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        entryAp.setPageRow(10000);
        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), rowDimCols, false, null);
        // Only field groups are frozen, and only those from the row dimension columns, because
        // data columns are added after this loop.
        for (ControlAp<?> item : entryAp.getItems()) {
            if (item instanceof EntryFieldGroupAp) {
                ((EntryFieldGroupAp) item).setFreeze(true);
            }
        }

        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, false, null);

        executeAnalyseUtil.addCtrlTip(entryAp, colKeyMap);

        entryAp.setShowSeq(true);
        return entryAp;
    }

    private DynamicKeyMapping getDynamicKeyMapping() {
        if (dynamicKeyMapping == null) {
            // Page cache is tried first; when it is empty the show parameter is read instead,
            // which throws if that has no mapping either.
            String dimKeyMapObj = getPageCache().get("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                dynamicKeyMapping = getDynamicKeyMapping(getView().getFormShowParameter());
            }
        }
        // The return goes through the show parameter overload, which returns the field set above
        // whenever it is not null, so both sources give the same object.
        return getDynamicKeyMapping(getView().getFormShowParameter());
    }


    /**
     * 获取动态key信息
     */
    private DynamicKeyMapping getDynamicKeyMapping(FormShowParameter formShowParameter) {
        if (dynamicKeyMapping == null) {
            String dimKeyMapObj = (String) formShowParameter.getCustomParam("dimKeyMap");
            // A missing mapping means control metadata were not built for this form, so nothing
            // can be looked up and the call fails.
            if (!StringUtils.isNotEmpty(dimKeyMapObj)) {
                throw new KDBizException(ResManager.loadKDString("控件映射获取失败。", "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin"));
            }
            dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
        }
        return dynamicKeyMapping;
    }

    private Map<String, String> getCurColKeyMap() {
        Map<String, String> curColKeyMap = getCache("curColKeyMap", HashMap.class, () -> new HashMap<>(16));
        // An empty cached map is rebuilt on every call; it is only cached once at least one data
        // column matched, so a result holding only total or dimension columns is never stored.
        if (curColKeyMap.size() == 0) {
            Long modelId = getModelId();
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

            Set<String> colMembers = getAllColMembers(modelCacheHelper, memberPropCache);
            boolean containColMember = false;
            for (Map.Entry<String, String> entry : colKeys.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                //累计列和维度列直接保留
                if (key.startsWith("entryentity_amountrange") || AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)) {
                    curColKeyMap.put(key, value);
                    continue;
                }
                //过滤不属于数据集的列
                if (contains(key, colMembers)) {
                    containColMember = true;
                    curColKeyMap.put(key, value);
                }

            }

            if (containColMember) {
                putCache("curColKeyMap", curColKeyMap);
            }
        }

        return curColKeyMap;
    }

    private Set<String> getAllColMembers(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache) {
        //按照第一个维度来过滤
        String dimensionNumber = getSchemeDimension().getColDimensions().get(0).getNumber();
        List<MemberCondition> memberConditions = getDimMemberQueryFilter(dimensionNumber);
        List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, dimensionNumber, getBizModelId());
        // Numbers are lowered and have dots turned into underscores to match the form of dynamic
        // column keys, e.g. "A.01" becomes "a_01".
        return finalFilterMembers.stream().map(e -> e.getNumber().replace(".", "_").toLowerCase()).collect(Collectors.toSet());
    }


    /**
     * formShowParameter中缓存动态key
     */
    private void cacheDimKeyToFormShowParameter(FormShowParameter formShowParameter, DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dynamicKeyMapping));
    }

    private void cacheDimKeyToMap(DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        putCache("dimKeyMap", dynamicKeyMapping);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initFilterScheme();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The entry is disabled and cleared on new data so rows are only filled by a query.
        getView().setEnable(Boolean.FALSE, "entryentity1");
        getModel().deleteEntryData("entryentity1");
        setDefaultShowSetting();
    }

    private void initFilterScheme() {
        // The loadScheme flag skips one reload: it is removed here, so the next bind does the full
        // scheme setup again.
        String loadScheme = getPageCache().get("loadScheme");
        if (StringUtils.isNotEmpty(loadScheme)) {
            getPageCache().remove("loadScheme");
            return;
        }
        // The scheme is required here; a missing scheme would fail at the id read below.
        DynamicObject curScheme = getCurScheme(null);

        long pkId = curScheme.getLong("id");
        String entityId = getView().getEntityId();
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(entityId);
        List<FilterScheme> initFilterSchemes = filterModel.getSchemeList();
        // Personal and shared schemes are both limited to those bound to the current analysis
        // scheme id.
        List<FilterScheme> filterSchemes = executeAnalyseUtil.filterSchemeByPkId(initFilterSchemes, pkId);

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);

        List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
        List<FilterScheme> sharedSchemes = executeAnalyseUtil.filterSchemeByPkId(initSharedSchemeList, pkId);
        FilterSchemeUIProxy filterSchemeUIProxy = new FilterSchemeUIProxy(getView(), filterModel, entityId, "reportfilterap", new HashMap<>(16), entityId);


        filterSchemeUIProxy.loadSchemeList(filterSchemes, sharedSchemes, true, SchemeCodeType.JSON);

        // The first personal scheme is selected and its ranges are pushed to the page cache;
        // shared schemes alone never select one.
        if (filterSchemes.size() != 0) {
            FilterScheme filterScheme = filterSchemes.get(0);
            clientViewProxy.invokeControlMethod("reportfilterap", "selectScheme", filterScheme.getId());
            //把界面参数设置到页面缓存
            Map<String, List<MemberCondition>> queryRangeFromFilterScheme = executeAnalyseUtil.getQueryRangeFromFilterScheme(filterScheme);
            setSavedMembers(queryRangeFromFilterScheme, null);
            setSchemeFilterJson(queryRangeFromFilterScheme, null);
            //刷新查询面板
            getView().updateView("querypanel");
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        FilterInfo filter = new FilterInfo();
        Object metricMember = getModel().getValue("panel_metric");
        //如果是界面刷新不用再去查询缓存数据了
        if (metricMember == null) {
            setDefaultQueryValue(filter);
        } else {
            filter.addFilterItem("reload", "true");
        }
        queryParam.setFilter(filter);
    }


    private void setDefaultQueryValue(FilterInfo filter) {
        Map<String, List<MemberCondition>> dimRanges = getEnjoyDimRange();
        // Stored ranges take priority over the scheme dimensions; the scheme defaults below are
        // only used when none exist.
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
            long dataSetId = getDataSetId();
            Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
            // Row and column dimensions allow up to 100 default members, page dimensions only 1,
            // since a page dimension shows a single member.
            setDefaultValue(colDimensions, filter, specialMemberMap, dataSetId, true, 100, dimRanges);
            List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
            setDefaultValue(rowDimensions, filter, specialMemberMap, dataSetId, false, 100, dimRanges);
            setDefaultValue(schemeDimension.getPageDimensions(), filter, specialMemberMap, dataSetId, false, 1, dimRanges);

            //判断是否期间维度默认显示累计数
            Boolean showTotal = Boolean.TRUE;
            String totalShowName = null;
            List<SchemeColSetting> schemeSettings = getSchemeColSettings(null);
            for (SchemeColSetting schemeColSetting : schemeSettings) {
                if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                    showTotal = schemeColSetting.getShow();
                    totalShowName = schemeColSetting.getShowName();
                    if (StringUtils.isNotEmpty(totalShowName)) {
                        // A configured total name is passed through the resource manager with a
                        // fixed key, so the same text can be localized.
                        totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name", "epm-eb-formplugin");
                    }
                }
            }
            if (showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal) {
                Dimension periodDimension = getPeriodDimension(colDimensions);
                setDefaultBudgetValue(periodDimension, filter, dimRanges);
                if (StringUtils.isNotEmpty(totalShowName)) {
                    Label comboItem = (Label) this.getControl("amountlabel");
                    comboItem.setText(totalShowName);
                }
            } else {
                // When the total is off the panel is hidden and the range is stored as a single
                // member with id 0, so the cached ranges always have an amountrange entry.
                getView().setVisible(false, new String[]{"totalpanel"});
                filter.addFilterItem("amountrange", false);
                dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(0L)));
            }

            //设置方案对应的配置到缓存
            setSchemeFilterJson(dimRanges, filter);
        }
    }

    private void replaceHideDimensionMembers(SchemeDimension schemeDimension) {
        Map<String, String> hideDimToMemNumMap = getShowSetting().getHideDimToMemNumMap();
        if (CollectionUtils.isEmpty(hideDimToMemNumMap)) {
            return;
        }
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        Map<String, Long> viewMap = cacheHelper.getViewsByBusModel(getBizModelId());
        for (Dimension pageDimension : pageDimensions) {
            String dimensionNumber = pageDimension.getNumber();
            List<Member> members = pageDimension.getMembers();
            // Hidden dimension members are only swapped for page dimensions that already have
            // members and have a configured member number.
            if (CollectionUtils.isEmpty(members) || !hideDimToMemNumMap.containsKey(dimensionNumber)) {
                continue;
            }
            //如果配置了成员编码，并且维度有成员
            kd.epm.eb.common.cache.impl.Member cacheMember = cacheHelper.getMember(dimensionNumber, viewMap.get(dimensionNumber), hideDimToMemNumMap.get(dimensionNumber));
            //如果配置成员不存在，就还是原成员
            if (cacheMember != null) {
                members = new ArrayList<>(1);
                members.add(Member.loadFormCache(cacheMember));
                pageDimension.setMembers(members);
            }
        }
    }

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

    private boolean contains(String key, Collection<String> specKeys) {
        // Returns on the first key containing any given string; an empty collection always gives
        // false.
        for (String specKey : specKeys) {
            if (key.contains(specKey)) {
                return true;
            }
        }
        return false;
    }

}
