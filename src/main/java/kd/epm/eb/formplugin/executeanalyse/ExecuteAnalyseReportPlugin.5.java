package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportHelper;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    /**
     * 主列交叉列
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    private Map<String, List<ExpandRow>> expandRows;

    private Set<String> exceptAccounts = new HashSet<>(16);

    /**
     * 更新当前分录的实体数据
     */
    private void updateCurEntryEntityData(String unit) {
        if (unit == null) {
            return;
        }
        int toUnit = Integer.parseInt(unit);
        int curUnit = getUnit();
        // 单位一致不转换
        if (toUnit == curUnit) {
            return;
        }
        int rowCount = getModel().getEntryRowCount("entryentity1");
        // 以5000为一组拆分
        int groupSize = rowCount / 5000;
        int retainSize = rowCount % 5000;
        // 除尽组数需要减去
        if (retainSize == 0) {
            groupSize--;
        }

        List<String> rowDimKeys = getRowDimKeys();
        String curCachedExpandKey = getCurCachedExpandKey();
        //当前展开的key为空，则不再继续查询
        if (StringUtils.isNotEmpty(curCachedExpandKey)) {
            // 更新金额
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                    getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                    getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                    rowDimKeys, getPageIndex(), isShowEmpty());
            List<PathItem> pathItems = getPathItems();
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            PathItem parentPath = pathItem.getParentPath();
            Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
            Map<String, Object[]> curShowDataMap = new HashMap<>(16);
            //多维展开只记录唯一维度的展开key，而非所有key的组合
            if (parentPath != null && pathItems.size() != 3) {
                List<ExpandRow> expandRows = getCachedExpandRows();
                // This copy of the parent's member list is overwritten in place at the row
                // dimension's index for each expanded member. The parent path's own list is left
                // untouched.
                List<String> tmp = new ArrayList<>(parentPath.getMemberList());
                String dimKey = parentPath.getDimKey();
                int index = rowDimKeys.indexOf(dimKey);
                List<String> members = new ArrayList<>(16);
                // The related expand rows are sorted before the walk, so members are appended to
                // the query list in that order.
                sortCachedRelExpandRows();
                for (ExpandRow expandRow : expandRows) {
                    getRelExpandedData(expandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                    addRelExpandInLoop(expandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
                }
                // The current query parameter for this dimension is replaced with every member
                // reached by the walk. The list may hold duplicates if a member is visited more
                // than once.
                curQueryParam.put(dimKey, members);
                // Data cached under "all_!1" is always merged in on this branch when it is
                // present.
                Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap("all_!1");
                if (analyseExpandDataMap != null) {
                    curShowDataMap.putAll(analyseExpandDataMap);
                }
            } else {
                List<String> curExpandKeys = getExpandKeys(curCachedExpandKey, pathItem);
                String cachedExpandKeys = getCachedExpandKeys();
                String[] split = cachedExpandKeys.split("&");
                // If no expand keys are cached, splitting yields a single empty key. Lookups for a
                // key with no cached data return null and are skipped.
                curExpandKeys.addAll(Arrays.asList(split));
                curExpandKeys.forEach(e -> {
                    Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);
                    if (analyseExpandDataMap != null) {
                        curShowDataMap.putAll(analyseExpandDataMap);
                    }
                });
            }
            // With nothing to convert, only the unit button style is refreshed. The grid is left
            // as it is.
            if (curShowDataMap.size() == 0) {
                ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
                return;
            }
            queryParameter.setQueryParam(curQueryParam);
            UpdateRowUnitParameter updateRowUnitParameter = fillParams(queryParameter, curShowDataMap, toUnit);
            // The latch count is groupSize + 1, one count per 5000-row group. await returns as
            // soon as each group's task has counted down.
            CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
            ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(getView(), countDownLatch, updateRowUnitParameter, rowCount, groupSize);
            boolean isNotTimeOut;
            try {
                // This waits at most ten minutes. On timeout the code only logs and goes on to
                // refresh the grid with whatever rows the tasks have written so far.
                isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // An interrupt is rethrown as a business exception carrying only the message. The
                // interrupt flag is not restored.
                throw new KDBizException(e.getMessage());
            }
            if (!isNotTimeOut) {
                log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout");
            }
            // 更新缓存和视图
            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
            getModel().updateEntryCache(entity);
            getView().updateView("entryentity1");
            setEntryGridColor(null);
        }
        // This is also reached when there is no current expand key: no amounts are converted, but
        // the unit button still switches.
        ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
    }

    private void addRelExpandInLoop(ExpandRow expandRow, List<String> tmp, Map<String, Object[]> curShowDataMap, String dimKey, List<String> members, String curCachedExpandKey, int index) {
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();
        // toMap throws IllegalStateException if two related expand rows share a member.
        Map<String, ExpandRow> collect = relExpandRows.stream().collect(Collectors.toMap(ExpandRow::getMember, e -> e));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        // Only the direct children of the expanded member are taken, excluding the member itself.
        // Recursion descends only where a child was itself expanded.
        List<kd.epm.eb.common.cache.impl.Member> memberSort = modelCacheHelper.getMemberSort(dimKey, viewId, expandRow.getMember(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        List<String> memberList = memberSort.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (String member : memberList) {
            members.add(member);
            ExpandRow relExpandRow = collect.get(member);
            if (relExpandRow != null) {
                getRelExpandedData(relExpandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                addRelExpandInLoop(relExpandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
            }
        }
    }

    private void getRelExpandedData(ExpandRow expandRow, List<String> memberList, Map<String, Object[]> curShowDataMap, String curCachedExpandKey, int index) {
        String member = expandRow.getMember();
        memberList.set(index, member);
        // The key prefix is the members joined by '!', followed by '!' plus the dimension index
        // plus '!'. For example, members [A, B] at index 1 give "A!B!1!".
        String expandKey = String.join("!", memberList) + "!" + index + "!";
        List<String> curExpandKeys;
        // If the current expand key falls under this member, keys are derived from it. Otherwise
        // the single greatest cached key with this prefix, in String.compareTo order, is used.
        if (curCachedExpandKey.startsWith(expandKey)) {
            curExpandKeys = getExpandKeys(curCachedExpandKey, memberList);
        } else {
            curExpandKeys = new ArrayList<>(16);
            String cachedExpandKeys = getCachedExpandKeys();
            String[] split = cachedExpandKeys.split("&");
            String filterKey = null;
            for (String splitKey : split) {
                if (splitKey.startsWith(expandKey)) {
                    if (filterKey == null) {
                        filterKey = splitKey;
                    } else if (filterKey.compareTo(splitKey) < 0) {
                        filterKey = splitKey;
                    }
                }
            }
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

    private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        // toMap throws if two column settings share an id.
        return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
    }

    /**
     * This returns true only when the row members were actually redrawn with a new show type. Null
     * or an unchanged type returns false without touching the grid.
     */
    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
        if (showType == null) {
            return false;
        }
        // 显示类型一致不转换
        MemberShowType curShowType = getShowType();
        if (showType == curShowType) {
            return false;
        }
        Map<String, String> rowDimKeyMap = AnalyseBudgetQueryService.getInstance().getRowDimControlKeyMap(getRowDimKeys(), getCurColKeyMap());
        int rowCount = getModel().getEntryRowCount("entryentity1");
        int groupSize = rowCount / 5000;
        int retainSize = rowCount % 5000;
        // 除尽组数需要减去
        if (retainSize == 0) {
            groupSize--;
        }
        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
        // Rows are handed to worker tasks in groups of 5000, matching the group arithmetic above.
        // The latch counts one per group.
        ExecAnalyseThreadService.getInstance().createUpdateRowShowTypeProcessThread(getView(), ModelCacheContext.getOrCreate(getModelId()), countDownLatch, rowDimKeyMap, getSchemeDimension().getDimProperties(), curShowType, showType, rowCount, groupSize, 5000, getDataSetId());
        boolean isNotTimeOut;
        try {
            isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new KDBizException(e.getMessage());
        }
        if (!isNotTimeOut) {
            log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout");
        }
        // 更新缓存和视图
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
        getModel().updateEntryCache(entity);
        getView().updateView("entryentity1");
        setEntryGridColor(null);
        return true;
    }

    private Set<String> getAllF7Keys() {
        Set<String> allF7Keys = new HashSet<>(16);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        allF7Keys.addAll(queryParam.keySet());
        return allF7Keys;
    }

    @Override
    public void search(SearchEvent event) {
        // 1.界面校验
        if (check(null)) {
            return;
        }
        // 2.查询维度成员
        long dataSetId = getDataSetId();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, isShowEmpty());
        List<String> errDimInput = new ArrayList<>(16);
        Map<String, List<String>> queryParam = getQueryDimRange(errDimInput, queryParameter);
        // Any dimension with an empty selection, a root member or members without permission
        // aborts the search. All such dimensions are listed in one tip.
        if (errDimInput.size() != 0) {
            getView().showTipNotification(ResManager.loadResFormat("维度“%1”不能为空或含有根成员或成员无权限，请重新选择。", "ExecuteAnalyseReportPlugin_9", "epm-eb-formplugin", String.join("、", errDimInput)));
            return;
        }
        // 缓存成员组合
        putCache("baseQueryParam", queryParam);
        getAmountPeriods(queryParameter);
        //缓存最大月份参照值
        putCache("maxMonthMap", queryParameter.getMaxMonthMap());
        // 3. 先清空上次查询数据处理
        clearCacheAnalyseData();
        // 3.2 再更新列
        updateGridColumns();
        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
        // 4.再更新行
        updateRowDims(queryParam, queryParameter, datasets);

        // The initial and current query parameters start as the same map instance.
        putCache("initQueryParam", queryParam);
        putCache("curQueryParam", queryParam);
        // 5.获取明细数据
        Map<String, Object[]> analyseDataMap = getAnalyseDataMap(queryParameter, datasets);
        //清空父路径下展开优化缓存
        removeExpandOptimizationCaches();
        // 6.回写分录map
        LoadRowParameter loadRowParameter = new LoadRowParameter(analyseDataMap, null, 0);
        initRows(queryParameter, loadRowParameter);
        // 7.更新路径面板数据
        updateDefaultPathPanel();
    }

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
        filterRangeData(queryParameter, datasets);
        // The query stops with an empty result only when some dimension has no member left and
        // there are also no reference periods.
        if (!instance.isAllDimExistMember(queryParameter) && (queryParameter.getRefPeriods() == null || queryParameter.getRefPeriods().size() == 0)) {
            return new HashMap<>(16);
        }
        // 页面和列过滤无权限成员
        if (!instance.filterPageDimPerm(queryParameter)) {
            instance.filterColDimPerm(queryParameter, needShowTotal());
        }
        boolean allColNotHasPerm = instance.isAllColNotHasPerm("#", queryParameter);
        //所有列都无权限，则无需再查询
        if (allColNotHasPerm || ((List) queryParameter.getQueryParam().get(queryParameter.getColDimKey())).size() == 0) {
            return new HashMap<>(16);
        }
        queryParameter.setExceptAccounts(exceptAccounts);
        // 获取数据
        List<Object[]> analyseData;
        try {
            analyseData = instance.getAnalyseData(queryParameter);
        } catch (Exception ex) {
            String errMessage = ex.getMessage();
            // An OLAP failure whose message ends with "#ComputingContext100" is shown as a "range
            // too large" tip. Other errors keep their own message. Both are logged and rethrown.
            if (ex instanceof OlapServerRuntimeException && errMessage.endsWith("#ComputingContext100")) {
                errMessage = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_35", "epm-eb-formplugin");
            }
            log.error(ex);
            throw new KDBizException(errMessage);
        }
        // 将数据转为map
        return instance.convertMap(analyseData, queryParameter);
    }

    /**
     * @param refPeriods 基准期间
     */
    private void filterRefPeriod(List<String> refPeriods, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        if (refPeriods == null) {
            return;
        }
        //基准期间存在的值
        Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        // Reference periods are narrowed in place to periods that have data.
        refPeriods.retainAll(existMembers);
    }

    private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        if (amountPeriods == null) {
            return;
        }
        //如果有参照列，则原期间和参照期间一起
        if (queryParameter.getReferAmountPeriods() != null && queryParameter.getReferAmountPeriods().size() != 0) {
            return;
        }
        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(queryParameter.getModelCacheHelper().getModelobj(), datasets, queryParameter.getColDimKey(), amountPeriods);
        queryParameter.setAmountPeriods(existDataMember);

    }

    /**
     * 预处理参数
     */
    private void preDealParameter(SchemeDimension schemeDimension, AnalyseQueryParameter queryParameter) {
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        // Only the first column dimension is used as the column key. An empty column dimension
        // list would throw.
        queryParameter.setColDimKey(colDimKeys.get(0));
        queryParameter.setNextPageStartRow(getNextPageStartRow());
        queryParameter.setPageIndex(getPageIndex());
        Map<String, String> curColKeyMap = getCurColKeyMap();
        queryParameter.setColKeys(curColKeyMap);
        queryParameter.setSchemeId(getSchemeId());
        queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));
        queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);

        queryParameter.setRowDimControlKeys(instance.getRowDimControlKeys(rowDimKeys, curColKeyMap));
        //是否分批查询
        Boolean needSplit = (Boolean) getValue("splitquery", null);
        queryParameter.setNeedSplit(needSplit);

        //是否校验相关参数
        Boolean checkDimPerm = (Boolean) getValue("checkdimperm", null);
        queryParameter.setCheckDimPerm(checkDimPerm);

        //缓存交叉列设置界面设置的信息
        queryParameter.setColSettings(getSchemeColSettings(null));
        AnalyseBudgetQueryService.getInstance().queryAuditTrail(queryParameter);
        // 初始化度量层级
        getMetricDisplay(queryParameter);
        AnalyseBudgetQueryService.getInstance().queryMemberPerms(queryParameter);
    }

    /**
     * 预处理参数用与导出
     */
    private void preDealExportParameter(AnalyseQueryParameter queryParameter) {

        queryParameter.setAppId(getBizAppId());
        queryParameter.setFormId(getView().getEntityId());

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

    private String getNextPageStartRow() {
        return getPageCache().get("nextPageStartRow");
    }

    private void cacheNextPageStartRow(String nextPageStartRow) {
        getPageCache().put("nextPageStartRow", nextPageStartRow);
    }

    private void increasePageIndex() {
        int index = getPageIndex();
        // The page index starts at 1 when nothing is cached. This stores the current index plus
        // one.
        getPageCache().put("pageIndex", String.valueOf(++index));
    }

    private int getPageIndex() {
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
        for (Dimension pageDimension : pageDimensions) {
            String number = pageDimension.getNumber();
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(number)) {
                continue;
            }
            // The member list is narrowed in place. A dimension with no entry in queryParam passes
            // null to the existence lookup.
            List<String> memberList = queryParam.get(number);
            Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, memberList, number);
            memberList.retainAll(existMembers);
        }
    }

}
