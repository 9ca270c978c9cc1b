package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.lang.Lang;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 执行分析报表插件
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    // 分析方案
    private DynamicObject scheme = null;

    // 分析方案维度设置信息
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (check(itemKey)) {
            return;
        }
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
                // The suffix of the item key is the show type value, e.g. "btn_shownumber2" gives
                // "2".
                String showTypeNumber = itemKey.replace("btn_shownumber", "");
                // The show type is saved and the button text changed only if the entry members
                // were updated, keeping the displayed state in step with the grid.
                Boolean success = updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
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
                // Guarded by the current state so clicking the already active option does not
                // reload rows or drop the expand caches.
                if (!isShowEmpty()) {
                    setShowEmpty(true);
                    showEmptyRowStatusChange();
                    updateBtnShow("btn_changeshowepmty", executeAnalyseUtil.getEmptyTypeShow(true));
                    // 优化展开功能相关的缓存需要移除
                    removeExpandOptimizationCaches();
                }
                break;
            case "btn_notshowemptyrow":
                if (isShowEmpty()) {
                    setShowEmpty(false);
                    showEmptyRowStatusChange();
                    updateBtnShow("btn_changeshowepmty", executeAnalyseUtil.getEmptyTypeShow(false));
                    // 优化展开功能相关的缓存需要移除
                    removeExpandOptimizationCaches();
                }
                break;
            case "exportall":
                // Export of all data needs at least one row in the grid.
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
                int[] selectRows = control.getSelectRows();
                // Selected-row export needs at least one selected row; getSelExportData relies on
                // this.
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
                // The suffix is the amount unit code, e.g. "btn_unit4" gives "4"; it is parsed as
                // an integer for the saved default, so new unit buttons must keep a numeric
                // suffix.
                String unit = itemKey.replace("btn_unit", "");
                // 更新当前缓存中entryentity的所有数据
                updateCurEntryEntityData(unit);
                setUnit(unit);
                // 设置金额单位缺省值
                saveDefaultUnit(Integer.parseInt(unit));
                break;
            case "btn_loadmore":
                List<PathItem> pathItems = getPathItems();
                // Without path items no query has run, so there is no page to continue.
                if (pathItems.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先查询数据。",
                            "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin"));
                    return;
                }
                // An empty next start row means every page of members is already loaded.
                if (StringUtils.isEmpty(getNextPageStartRow())) {
                    getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。",
                            "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin"));
                    return;
                }
                try {
                    // 加载更多行
                    loadMoreRows(pathItems);
                } catch (Exception ex) {
                    // Any failure while loading rows is turned into a business exception with the
                    // same message, so the user sees the message as a notification.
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

        DynamicObject curScheme = getCurScheme(null);
        String schemeName = curScheme.getString("name");

        // 显示设置
        ExecuteAnalyseShowSetting showSetting = getShowSetting();
        Long dataSetId = getDataSetId();

        AnalyseQueryParameter queryParameter =
                new AnalyseQueryParameter(getModelId(), dataSetId,
                        this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                        this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                        getRowDimKeys(), 1, false);

        // 预处理导出参数
        preDealExportParameter(queryParameter);

        // 使用初始查询参数
        queryParameter.setQueryParam(this.getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16)));

        AnalyseExportParameter exportParameter = new AnalyseExportParameter(queryParameter, getSchemeDimension(),
                this.getCache("periodRange", HashMap.class, () -> new HashMap<>(16)), getShowType(),
                UnitEnum.getUnitEnumByUnit(getUnit()), showSetting.getMetricScale(), schemeName);
        // 根据方案配置信息做好可导出维度的分类
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
        // 方案设置，后续做控制输出哪些维度用
        queryParameter.setColSettings(getSchemeColSettings(null));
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
        // The callback key "analyseExportData" identifies the close of the export job form.
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "analyseExportData"));
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * 获取选中数据，需要对维度进行转换
     *
     * @param queryParameter 查询参数
     * @return 选中行的导出数据
     */
    private List<Object[]> getSelExportData(AnalyseQueryParameter queryParameter) {
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, String> entryKeyMapping = getDynamicKeyMapping().getEntryKeyMapping();
        List<String> colKeyList = queryParameter.getColKeyList();
        DataEntityPropertyCollection properties = getModel().getEntryEntity("entryentity1")
                .getDynamicObjectType().getProperties();
        // 获取选中的行
        EntryGrid entryGrid = this.getControl("entryentity1");
        int[] selectRows = entryGrid.getSelectRows();
        List<Object[]> selExportData = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity1", selectRow);
            // Each row becomes an array indexed like colKeyList; columns missing from the entry
            // type or with empty values stay null.
            Object[] data = new Object[colKeyList.size()];
            for (int j = 0; j < colKeyList.size(); j++) {
                String colKey = colKeyList.get(j);
                if (properties.containsKey(colKey)) {
                    String value = rowEntity.getString(colKey);
                    // 维度列且有显示文本时，值前拼接层级
                    if (instance.isDimensionCol(entryKeyMapping.get(colKey), modelCacheHelper)) {
                        String dimMemText = rowEntity.getString(colKey + "_text");
                        if (StringUtils.isNotEmpty(dimMemText)) {
                            String pre = rowEntity.getString("spec_level_count");
                            value = pre + "_" + value;
                        }
                    }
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
        JobInfo jobInfo = new JobInfo();
        // The job runs in the current user's language and as the current user, so messages and
        // data access match the page.
        jobInfo.setRunByLang(Lang.get());
        String name = ResManager.loadResFormat("报表%1导出数据", "ExecuteAnalyseReportPlugin_32",
                "epm-eb-formplugin", exportParameter.getSchemeName());
        jobInfo.setName(name);
        // The task class name is resolved by the scheduler at run time; renaming or moving that
        // class breaks the export.
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // The job times out after 30 minutes (30 * 60 * 1000 ms), while the job form itself waits
        // 20000 ms (20 s).
        jobInfo.setTimeout(30 * 60 * 1000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        // 设置应用ID
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        // The export parameters reach the task only as this map of values.
        jobInfo.setParams(exportParameter.toMapValues());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setTimeout(20000);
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
        // An empty base query map means no query has run yet, so there is nothing to reload; the
        // page row cache has still been cleared above.
        if (queryParam.size() == 0) {
            // 未查询过数据
            return;
        }

        long dataSetId = getDataSetId();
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
        List<String> rowDimKeys = getRowDimKeys();
        AnalyseQueryParameter queryParameter =
                new AnalyseQueryParameter(getModelId(), getDataSetId(),
                        this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                        this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                        rowDimKeys, getPageIndex(), isShowEmpty());
        Map<String, List<String>> queryParam = this.getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
        queryParameter.setQueryParam(queryParam);

        // memberList stays null when only one path item exists, so the LoadRowParameter then
        // carries no fixed members and dimIndex stays 0.
        List<String> memberList = null;
        int dimIndex = 0;
        // 行维度含预算期间时，计算各期间的最大月份
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            // Assumes the current query parameters hold a budget period list whenever it is a row
            // dimension; a missing entry would fail in the loop below.
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
            }
        }

        // 取最后一个路径项的展开维度和成员，只有一个路径项时取上次展开的维度
        String dimKey;
        // With several path items the last one is the deepest drill level, so its dimension and
        // member list define where the next page continues; with exactly one item the root level
        // is shown and the dimension comes from the cached last-expanded dimension instead.
        if (pathItems.size() != 1) {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            dimKey = pathItem.getDimKey();
            memberList = pathItem.getMemberList();
            dimIndex = rowDimKeys.indexOf(dimKey);
        } else {
            dimKey = this.getCache("preExpandDim", String.class);
        }
        // 要加载更多的维度与当前展开的维度是否一致
        boolean sameDim = isSameDim(pathItems, dimKey);

        // 同一维度时以展开成员替换对应位置的成员
        if (sameDim && memberList != null) {
            String expandMember = this.getCache("expandMember", String.class);
            if (StringUtils.isNotEmpty(expandMember)) {
                memberList.set(dimIndex, expandMember);
            }
        }
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // 加载更多时不清除已有行
        loadRowParameter.setClearAll(false);
        loadRowParameter.setSameDim(sameDim);
        loadRowParameter.setLoadMore(true);
        initRows(queryParameter, loadRowParameter);
    }

    /**
     * 是否存在查询数据
     *
     * @return true - 存在；false - 不存在
     */
    private boolean existQueryData() {
        int rowCount = getModel().getEntryRowCount("entryentity1");
        return rowCount != 0;
    }

    /***
     * 查看方案
     */
    private void viewSchemePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execanalysescheme");

        // 当前方案
        DynamicObject curScheme = getCurScheme(null);
        // 复制的对象
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
        // Number and name are not copied because the copy gets new ones derived from the current
        // scheme below.
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");
        DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);
        // 格式化 + 1 后的方案编码
        String number = curScheme.getString("number");
        // The copy index is added to both the number and the name so the copy does not clash with
        // the scheme it came from.
        String indexStr = executeAnalyseUtil.getCopyIndex(number, "eb_execschemeentity", getModelId());
        scheme_copy.set("number", number + indexStr);
        // The name is read from the scheme field, not from curScheme; both must be loaded.
        scheme_copy.set("name", scheme.getString("name") + indexStr);
        // A copied scheme is never marked as preset.
        scheme_copy.set("ispreset", false);
        formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));

        // 维度设置信息
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        formShowParameter.setCustomParam("schemeSettings", SerializationUtils.serializeToBase64((schemeColSettings)));
        formShowParameter.setCustomParam("busModel", getDataSetId());
        formShowParameter.setCustomParam("model", getModelId());
        if (NewEbAppUtil.isNewEbApp(this.getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        addSpecialParam(formShowParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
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
        EntryGrid entryGrid = this.getControl("entryentity1");
        // Drill-through needs at least one selected row.
        if (entryGrid.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。",
                    "ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin"));
            return;
        }
        // 将当前维度类成员作为查询条件
        Map<String, List<Long>> queryDimRange = getQueryDimRangeUseOfQueryExecuteRecord(entryGrid.getSelectRows());
        // 替换维度类成员
        if (needReplace) {
            replaceDimRange(queryDimRange, colMember);
        }

        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord";
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("dataset", this.getDataSetId());
        formShowParameter.setCustomParam("dimKeyValueMap",
                SerializationUtils.serializeToBase64(queryDimRange));
        // 新eb应用或新eb模型下传入标志
        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(this.getModelId())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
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
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        if (StringUtils.isNotEmpty(colMember)) {
            // 有列成员值，以第一个列维度的成员替换
            Dimension dimension = getSchemeDimension().getColDimensions().get(0);
            replaceFixMembers(modelCacheHelper, dimension.getNumber(), dimension.getViewId(), queryDimRange, colMember);
        } else {
            // 以金额期间替换预算期间成员
            Set<String> amountRange = this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16));
            // With no column member the budget period range becomes the cached amount periods,
            // looked up with view 0.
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
        List<Long> memberIds = new ArrayList<>(16);
        // Member numbers not found in the model are skipped, so the dimension may end up with an
        // empty list, which still replaces the previous range.
        for (String memberNumber : members) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberNumber);
            if (member == null) {
                continue;
            }
            memberIds.add(member.getId());
        }
        queryDimRange.put(dimKey, memberIds);
    }

    /**
     * 按选中行重建行维度的成员范围
     *
     * @param queryDimRange 查询维度范围
     * @param selectRows    选中行
     */
    private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        for (Dimension dimension : rowDimensions) {
            String number = dimension.getNumber();
            List<Long> memberIds = new ArrayList<>();
            for (int row : selectRows) {
                DynamicObject rowEntry = getModel().getEntryRowEntity("entryentity1", row);
                // Row dimension values live in fields named "entryentity_" plus the lower-case
                // dimension number, e.g. "entryentity_account".
                String key = "entryentity_" + number.toLowerCase();
                DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
                if (properties != null && properties.containsKey(key)) {
                    Long memberId = IDUtils.toLong(rowEntry.getString(key));
                    // Empty or unparsable member ids are dropped; every row dimension still gets
                    // an entry, possibly an empty list.
                    if (IDUtils.isNotEmptyLong(memberId)) {
                        memberIds.add(memberId);
                    }
                }
            }
            queryDimRange.put(number, memberIds);
        }
    }

}
