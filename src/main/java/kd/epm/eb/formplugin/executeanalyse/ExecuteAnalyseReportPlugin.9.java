package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private DynamicObject scheme = null;
    private SchemeDimension schemeDimension = null;
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    private final static ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * 获取累计期间：起始期间——结束期间
     */
    private void getAmountPeriods(AnalyseQueryParameter queryParameter) {
        // 需要展示累计的话
        Set<String> amountPeriod = new HashSet<>(16);
        if (needShowTotal()) {

            Object period_pre = getModel().getValue("range_pre");
            Object period_after = getModel().getValue("range_after");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // 起始期间、结束期间处理
            String minNumber = getMinOrMaxPeriodNumber(period_pre, modelCacheHelper, true);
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
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            // The "amountRange" entry records the upper bound of the accumulated range for the
            // query.
            maxMonthMap.put("amountRange", maxNumber);
            amountPeriod.add(minNumber);
            amountPeriod.add(maxNumber);
            amountPeriod.addAll(getBetweenPeriods(modelCacheHelper, minNumber, maxNumber));
            // Caching happens only after both bounds have been validated. So periodRange and
            // amountPeriods never hold a rejected range.
            cacheTotal(period_pre, period_after);
            putCache("amountPeriods", amountPeriod);
        }
        // When totals are not shown, an empty set is still passed, so the parameter is never left
        // unset.
        queryParameter.setAmountPeriods(amountPeriod);
    }

    private void getMetricDisplay(AnalyseQueryParameter queryParameter) {

        if (queryParameter != null) {
            // 动态列指标展示
            String configjsonStr = null;
            DynamicObject dynamicObject = getCurScheme(null);
            if (dynamicObject != null && StringUtils.isNotEmpty(configjsonStr = dynamicObject.getString("configjson"))) {
                @SuppressWarnings("unchecked")
                Map<String, String> configJson = SerializationUtils.fromJsonString(configjsonStr, Map.class);
                String metricDisplayStr = configJson.get("metricdisplay");
                if (metricDisplayStr != null) {
                    queryParameter.setMetricDisplay(SerializationUtils.fromJsonString(metricDisplayStr, Map.class));
                }
            }
        }
    }

    private void cacheTotal(Object period_pre, Object period_after) {

        Map<String, String> periodRange = new HashMap<>(16);
        // Both values must be DynamicObject. getAmountPeriods calls this only after both bounds
        // have resolved.
        periodRange.put("range_pre", ((DynamicObject) period_pre).getString("number"));
        periodRange.put("range_after", ((DynamicObject) period_after).getString("number"));
        putCache("periodRange", periodRange);
    }

    /**
     * 获取最小或最大期间编码。
     */
    private String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {

        return AnalyseBudgetQueryService.getInstance().getMinOrMaxPeriodNumber(period, modelCacheHelper, isMin);
    }

    /**
     * 中间期间：起始期间、结束期间之间的期间。不会取到起始期间、结束期间两个值。
     */
    private Set<String> getBetweenPeriods(IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber) {
        SchemeDimension schemeDimension = getSchemeDimension();
        // Intermediate periods are taken only from the period dimension on the column axis. The
        // method fails if periods are placed elsewhere.
        Dimension dimension = getPeriodDimension(schemeDimension.getColDimensions());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("期间维度获取失败。",
                    "ExecuteAnalyseReportPlugin_14", "epm-eb-formplugin"));
        }

        Set<String> periods = new HashSet<>(16);
        List<Member> members = dimension.getMembers();
        members.forEach(e -> {
            List<kd.epm.eb.common.cache.impl.Member> detailMembers = modelCacheHelper.getMember(
                    SysDimensionEnum.BudgetPeriod.getNumber(), null, e.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
            // Both bounds are excluded here, because the caller adds minNumber and maxNumber
            // itself. The comparison is lexicographic on the number strings, so the range is only
            // correct when period numbers share one fixed-width format.
            detailMembers.stream().filter(k ->
                            k.getNumber().compareTo(minNumber) > 0 && k.getNumber().compareTo(maxNumber) < 0)
                    .forEach(k -> periods.add(k.getNumber()));
        });
        return periods;
    }

    private void updateGridColumns() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), schemeColSettings);
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
        // The key mapping is cached after the grid is rebuilt, so later events resolve the new
        // column keys.
        cacheDimKeyToMap(dynamicKeyMapping);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 校验各个输入
        if (check(null)) {
            event.setCancel(true);
            return;
        }

        String controlKey = event.getProperty().getName();
        // key为控件key, value为维度key
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String dimKey = queryParam.get(controlKey);
        String afterRange = null;
        boolean isPreRange = false;
        boolean isAfterRange = false;
        // The range controls are not in the panel mapping, so they are routed to the budget-period
        // dimension. Only range_pre reads the opposite bound.
        if (null == dimKey && (controlKey.equals("range_pre") || controlKey.equals("range_after"))) {
            dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
            if ("range_pre".equals(controlKey)) {
                isPreRange = true;
                Object range_after = getModel().getValue("range_after");
                if (range_after instanceof DynamicObject) {
                    afterRange = ((DynamicObject) range_after).getString("number");
                }
            } else {
                isAfterRange = true;
            }
        }
        // Controls that map to no dimension are left to the default F7 behaviour.
        if (null == dimKey) {
            return;
        }
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Object source = event.getSource();
        if (source instanceof BasedataEdit) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimKey), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(getDataSetId());
            // The root member can be picked only for dimensions that are not preset.
            f7Param.setCanSelectRoot(!dimension.isPreset());
            // 设置当前视图
            f7Param.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey));
            // 不按所选成员切换视图
            f7Param.setSwitchViewBySelMem(false);
            if ("AuditTrail".equals(dimKey)) {
                f7Param.setHideDecompose(false);
            }
            if (isPreRange || isAfterRange) {
                // The period-range controls get an extra number window. The pre-range picker is
                // capped by the currently chosen after-range, if one is set.
                f7Param.addCustomCommFilter(getPreRangeQFilter(afterRange, isPreRange));
            }
            // F7还要根据方案中的成员进行过滤
            List<QFilter> cusFilters = new ArrayList<>();
            Set<String> viewDimMembers = getViewDimMembers(dimKey, bizModelId);
            if (viewDimMembers != null) {
                cusFilters.add(new QFilter("number", "in", viewDimMembers));
            }
            // Scheme members and special members are added as separate filters, so a number must
            // pass both.
            addSpecialQFilter(cusFilters, dimKey);
            if (!cusFilters.isEmpty()) {
                f7Param.addCustomCommFilter(cusFilters);
            }
            NewF7Utils.openF7(event, f7Param);
        }
    }

    private QFilter getPreRangeQFilter(String afterRange, boolean isPreRange) {
        Long modelId = getModelId();
        QFilter rangeQFilter;
        if (isPreRange) {
            rangeQFilter = getPreRangeQFilter(afterRange, modelId);
        } else {
            // The after-range picker is limited to the single-year top member returned here, not
            // to the pre-range value. Without that member no bounds can be built, so selection is
            // aborted.
            String singleYearMaxMember = getSingleYearMaxMember(null);
            if (singleYearMaxMember == null) {
                throw new KDBizException("error");
            }
            rangeQFilter = getPreRangeQFilter(singleYearMaxMember, modelId);
        }
        return rangeQFilter;
    }

    private void addSpecialQFilter(List<QFilter> qs, String dimKey) {
        Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
        if (specialMemberMap == null) {
            return;
        }
        List<String> memberList = specialMemberMap.get(dimKey);
        if (memberList == null) {
            return;
        }
        qs.add(new QFilter("number", "in", memberList));
    }

    private Map<String, List<String>> getSpecialMemberMap() {
        String specialMemberMapJson = getPageCache().get("specialMemberMap");
        if (StringUtils.isEmpty(specialMemberMapJson)) {
            return null;
        }
        Map<String, List<String>> specialMemberMap = SerializationUtils.fromJsonString(specialMemberMapJson, HashMap.class);
        // An empty cached map is treated the same as no map, so no filter is added.
        if (specialMemberMap.size() == 0) {
            return null;
        }
        return specialMemberMap;
    }

    private long getDataSetId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object dataset = formShowParameter.getCustomParam("dataset");
        // The dataset id comes only from the "dataset" show-parameter entry, converted with
        // ConvertUtils.
        return ConvertUtils.toLong(dataset);
    }

    private QFilter getPreRangeQFilter(String afterRange, long modelId) {

        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber, 0L, afterRange,
                RangeEnum.ALL_DETAIL.getIndex());

        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。",
                    "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
        }
        String maxMemberNumber = maxMember.getNumber();

        // Builds the lower bound by swapping the last two characters of the top period number for
        // "01". For example, "X12" gives "X01", so the filter covers "X01" through "X12". The
        // number must be at least two characters long, or substring throws.
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        QFilter qFilter = new QFilter("number", ">=", minMemberNumber);
        qFilter.and("number", "<=", maxMemberNumber);
        return qFilter;
    }

    private Set<String> getViewDimMembers(String dimKey, Long bizModelId) {

        Set<String> numberSet = Sets.newLinkedHashSet();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        SchemeDimension schemeDimension = getSchemeDimension();
        replaceEmptyDimensionMembers(schemeDimension);

        Dimension dimension = getContainDimension(schemeDimension, dimKey);
        if (dimension == null) {
            return numberSet;
        }

        // 全部成员时返回null, 不过滤
        if (isAllMember(dimension, modelCacheHelper)) {
            // Returning null means "no filter". That is different from the empty set returned
            // above when the dimension is not in the scheme: a non-null empty set still becomes an
            // "in" filter at the F7.
            return null;
        }

        //用于保存需排除的成员
        Set<String> excludeNumbers = new HashSet<>(16);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
        List<Member> members = dimension.getMembers();
        for (Member member : members) {
            // Each member expands through its own range within the dimension's current view.
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(dimKey, viewId, member.getNumber(), member.getRange());
            boolean isExclude = member.isExclude();
            if (isExclude) {
                //如果 对于其中范围有排除的成员，则在过滤中需要去除不在范围内的成员
                excludeNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            memberList.forEach(e -> numberSet.add(e.getNumber()));
        }
        //然后对于没有排除的成员剔除掉含有在排除中的成员，仅保留在范围内的成员
        numberSet.removeIf(excludeNumbers::contains);
        return numberSet;
    }

    //判断成员是否全范围
    private boolean isAllMember(Dimension dimension, IModelCacheHelper modelCacheHelper) {
        List<Member> members = dimension.getMembers();
        // An empty member list is treated as "all members", so no filter is applied.
        if (CollectionUtils.isEmpty(members)) {
            return true;
        }
        if (members.size() == 1) {
            Member member = members.get(0);
            kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), dimension.getViewId());
            if (rootMember != null) {
                // The whole range counts as "all members" only when the single member is the
                // view's root and its range is ALL or ALL_EXCLUDE. Any other single member is
                // treated as a real restriction.
                return StringUtils.equals(member.getNumber(), rootMember.getNumber()) && (RangeEnum.ALL.getIndex() == member.getRange() || RangeEnum.ALL_EXCLUDE.getIndex() == member.getRange());
            }
        }
        return false;
    }

    private Dimension getContainDimension(SchemeDimension schemeDimension, String dimKey) {

        // Row dimensions are searched first, then column, then page, and the first match wins when
        // a key appears in more than one.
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

    public DynamicObject getCurScheme(FormShowParameter formShowParameter) {

        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        // The scheme is resolved once per instance. When it is loaded by id, it is written back to
        // the show parameter as Base64 so later lookups skip the database load.
        if (scheme == null) {
            String schemeJson = (String) formShowParameter.getCustomParam("scheme");
            if (StringUtils.isNotEmpty(schemeJson)) {
                scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeJson);
            } else {
                Object schemeId = formShowParameter.getCustomParam("schemeId");
                // An unknown id can leave the scheme null. getSchemeColSettings treats a null
                // scheme as id 0.
                scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");
                formShowParameter.setCustomParam("scheme", SerializationUtils.serializeToBase64(scheme));
            }
        }
        return scheme;
    }

    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object schemeId = formShowParameter.getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    private SchemeDimension getSchemeDimension(DynamicObject curScheme) {

        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils
                .deSerializeFromBase64(curScheme.getString("memberjson"));
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度成员信息获取失败。",
                    "ExecuteAnalyseReportPlugin_15", "epm-eb-formplugin"));
        }

        // 设置视图
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                curScheme.getLong("model.id"));
        // The scheme stores a dataset id, which is mapped to its business model before looking up
        // each dimension's view.
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(curScheme.getLong("bizmodel.id"));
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

        // addNewCustomDim runs only on the first build. A cached SchemeDimension already contains
        // those dimensions.
        if (schemeDimension == null) {
            DynamicObject curScheme = getCurScheme(formShowParameter);
            schemeDimension = getSchemeDimension(curScheme);
            addNewCustomDim(schemeDimension, curScheme, formShowParameter);
        }
        return schemeDimension;
    }

    public SchemeDimension getSchemeDimension() {

        // The page cache is checked before rebuilding from the scheme. A rebuild is stored through
        // cacheSchemeDimension so both the field and the cache agree.
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            } else {
                schemeDimension = getSchemeDimensionFromParam(null);
                cacheSchemeDimension(schemeDimension);
            }
        }
        return schemeDimension;
    }

    public void cacheSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
        putBase64Cache("schemeDimension", schemeDimension);
    }

    private List<SchemeColSetting> getSchemeColSettings(FormShowParameter formShowParameter) {

        // Loading is skipped once the list has entries. An empty result from the scheme therefore
        // triggers a reload on every call.
        if (schemeColSettings.size() == 0) {

            List<SchemeColSetting> schemeColSettingCache = getBase64Cache("schemeColSettings", () -> new ArrayList<>(0));
            if (CollectionUtils.isNotEmpty(schemeColSettingCache)) {
                schemeColSettings.addAll(schemeColSettingCache);
            } else {
                DynamicObject curScheme = getCurScheme(formShowParameter);
                long schemeId = 0;
                if (curScheme != null) {
                    schemeId = curScheme.getLong("id");
                }
                schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(schemeId));
                // Without a view there is no page cache to write to, so the settings are kept only
                // in this instance.
                if (getView() != null) {
                    putBase64Cache("schemeColSettings", schemeColSettings);
                }
            }
        }
        return schemeColSettings;
    }

    public Long getModelId(FormShowParameter formShowParameter) {

        if (formShowParameter == null) {
            formShowParameter = this.getView().getFormShowParameter();
        }
        return ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
    }

    @Override
    public Long getModelId() {
        return getModelId(null);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String controlKey = e.getKey();
        // Exact keys are tested before prefix and suffix patterns, so "entryentity1" never reaches
        // the "entryentity_" branch.
        if (controlKey.equals("entryentity1")) {

            initEntityControl(e);
        } else if (controlKey.startsWith("panel_")) { // 动态查询面板分录行
            initPanelItemControl(e);
        } else if (controlKey.equals("querypanel")) { // 查询面板

            initPanelControl(e);
        } else if (controlKey.startsWith("entryentity_")) {

            initEntityItemControl(e);
        } else if (controlKey.endsWith("_path")) {

            // Labels ending in "_path" are created here so their clicks reach this plugin's
            // hyperlink listener.
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(getView());
            label.setModel(getModel());
            label.addClickListener(this);
            e.setControl(label);
        } else if (ExecAnalyseConstant.FIX_ROWS.contains(controlKey)) {

            EntryGrid grid = (EntryGrid) getControl("entryentity1");
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        }
    }
}
