package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener{

    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    private final Map<String, Integer> rowCountMap = new HashMap<>(16);
    private Map<String, List<ExpandRow>> expandRows;
    private Integer cellClickRow;

    private int baseLevel = 0;

    private boolean existCurPreFixData(AnalyseQueryParameter queryParameter, List<String> insertEntryValues, Set<String> dataKeys,
                                       String[] curRange, StringBuilder tmpRange, int dimSize) {

        tmpRange.setLength(0);
        // The key is made of members 0..dimSize joined by "!". For example, with curRange
        // ["A","B","C"] and dimSize 1 the key is "A!B".
        for (int i = 0; i <= dimSize; i++) {
            String memberNum = curRange[i];
            if (tmpRange.length() != 0) {
                tmpRange.append("!");
            }
            tmpRange.append(memberNum);

        }

        // Once 10000 keys are collected, or empty rows are shown, every prefix counts as present.
        // The tmpRange buffer is still filled first, because callers read it.
        if (insertEntryValues.size() == 10000 || queryParameter.isShowEmpty()) {
            return true;
        }

        String memberKeyString = tmpRange.toString();
        boolean exist = false;
        // A key for a partial dimension path exists when any data key starts with it. The full
        // path, the last dimension, needs an exact match.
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

    private void initRows(AnalyseQueryParameter queryParameter, LoadRowParameter loadRowParameter) {
        boolean needReCache = false;
        String expandKey = getExpandKey(queryParameter, loadRowParameter);
        Map<String, Object[]> curShowDataMap = getAnalyseExpandDataMap(expandKey);
        // Priority order: the cached map for this expand key, then the map loaded in advance on
        // the parameter, then a fresh load from the dataset. Only the first source does not need
        // to be cached again.
        if (curShowDataMap == null) {

            // 如果数据集有提前加载的 则使用提前加载的数据集
            curShowDataMap = loadRowParameter.getAnalyseDataMap();
            needReCache = true;
		}

        if (curShowDataMap == null) {
			List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(getDataSetId())));
            updateRowDims(queryParameter.getQueryParam(), queryParameter, datasets, false);

            curShowDataMap = getAnalyseDataMap(queryParameter, datasets);
		}

        // 展示的数据行
        int needToShowSize = curShowDataMap.size();
        log.info("ExecuteAnalyseReportPlugin --- getAnalyseDataMap: " + needToShowSize);

        // The row limit is checked before anything is deleted, so hitting it leaves the current
        // grid as it was.
        if (checkReachMaxShowEntry(needToShowSize, loadRowParameter.getClearAll())) {
            return;
        }

		if (loadRowParameter.canClearAll()) {
			getModel().deleteEntryData("entryentity1");
		}

        List<String> insertEntryValues = new ArrayList<>(16);
        collectInsertRowKey(insertEntryValues, curShowDataMap.keySet(), queryParameter, null, 0);
        if (needReCache) {
            cacheAnalyseExpandDataMap(curShowDataMap, expandKey);
        }
        cacheCurExpandKey(expandKey);

        int insertSize = insertEntryValues.size();
        // The page-row cache is kept only when the insert hit the 10000 cap and more rows remain
        // to load.
        if (insertSize < 10000 || !queryParameter.isSign()) {
            clearPageRowCache();
        }

		if (loadRowParameter.getClearAll() && queryParameter.isSign()) {
            getView().showTipNotification(
                    ResManager.loadResFormat("\u52a0\u8f7d\u884c\u6570\u8d85\u8fc7\u6700\u5927\u52a0\u8f7d\u884c\u6570%1\uff0c\u8bf7\u4f7f\u7528\u201c\u663e\u793a\u66f4\u591a\u201d\u67e5\u770b\u66f4\u591a\u4fe1\u606f\u3002",
                            "ExecuteAnalyseReportPlugin_29", "epm-eb-formplugin",
                            10000));
		}

        // Nothing new to insert. A notice is shown only for incremental loads, not for a full
        // clear.
        if (insertSize == 0) {
            if (!loadRowParameter.getClearAll()) {
                getView().showTipNotification(
                        ResManager.loadKDString("\u5df2\u52a0\u8f7d\u6240\u6709\u6210\u5458\u6570\u636e\u3002", "ExecuteAnalyseReportPlugin_26",
                                "epm-eb-formplugin"));
            }
            return;
        }

        // Every row insert from here to endInit runs inside beginInit, so the model does not fire
        // per-row events while rows are added in bulk.
        getModel().getDataEntity(true);

        // 展开 覆盖 就是需要根据第几次展开 同层级动态插入
        getModel().beginInit();

        String curMember;
        List<String> memberList = loadRowParameter.getMemberList();
		if (memberList != null) {
			// The member being expanded is taken at the dimension index being expanded. Without a
			// member list, the member stored by the previous "more" load is used, or "" if there
			// is none.
			curMember = memberList.get(loadRowParameter.getDimIndex());
		} else {
			curMember = (String) getCache("expandMember", String.class, () -> "");
		}

        int[] newEntryRows;
        // A same-dimension load inserts rows under the focused row. With clearAll the focused row
        // itself is replaced. Otherwise rows are appended after the last row inserted by the
        // previous "more" load, which is kept in insertMaxLimitRow.
        if (loadRowParameter.getSameDim()) {
            int focusRow = cellClickRow == null ? 0 : cellClickRow;
			EntryProp entryProp = (EntryProp) getModel().getProperty("entryentity1");
            // 覆盖
            if (loadRowParameter.getClearAll()) {
                // 删除原来的那一行
                this.getModel().deleteEntryRow("entryentity1", focusRow);
                // The row is already gone, so stepping back one keeps the insert position
                // (focusRow + 1) on the slot the deleted row held.
                focusRow--;
            } else {
                // 扩展 focus 要扩展之后行的 前提是之前的有缓存
                focusRow = (Integer) getCache("insertMaxLimitRow", Integer.class, () -> 0);

                // 获取当前父级的层级临界值
                Integer expandFocusRow = (Integer) getCache("expandFocusRow", Integer.class, () -> 0);
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", expandFocusRow);
                // The level of the row that first started this expansion is the base that new
                // rows' levels are counted from.
                baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
            }

			DynamicObjectCollection insertDynamics = new DynamicObjectCollection();
            for (int i = 0; i < insertSize; i++) {
                insertDynamics.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));
            }

			// 新建行
            newEntryRows = getModel().batchInsertEntryRow(entryProp, focusRow + 1, insertDynamics);
            // Any failure while updating the expand tree is logged and shown as a general load
            // error, so the cached tree is never half updated without a notice.
            try {
                updateCachedExpandRows(focusRow + 1, newEntryRows, curMember, loadRowParameter);
            } catch (Exception ex) {
				log.error(ex);
				throw new KDBizException(ResManager.loadKDString("\u52a0\u8f7d\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "", ""));
            }

            // 扩展缓存截止行
            if (queryParameter.isSign()) {
                putCache("insertMaxLimitRow", newEntryRows[newEntryRows.length - 1]);
                if (getCache("expandFocusRow", Integer.class) == null) {
                    // This stores the row of the first inserted row (focusRow + 1), and focusRow
                    // is changed as a side effect.
                    putCache("expandFocusRow", focusRow += 1);
                }
                putCache("expandMember", curMember);
            } else {
                removeCache("insertMaxLimitRow");
            }
        } else {
            newEntryRows = getModel().batchCreateNewEntryRow("entryentity1", insertSize);

            // A full reload that is an expansion starts from row 0, so the old expand caches are
            // dropped before the tree is rebuilt.
            if (loadRowParameter.getExpand()) {
                removeExpandOptimizationCaches();
                updateCachedExpandRows(0, newEntryRows, curMember, loadRowParameter);
            }
        }

        getModel().endInit();
        // Rows are filled in groups of 5000 and the latch expects one count per group. For 12000
        // rows that is 12000/5000 = 2 with 2000 left, so 3 groups. For 10000 rows nothing is left,
        // so the count drops from 2 to 1 and the latch waits for 2 groups, not 3.
        int groupSize = insertSize / 5000;
        int retainSize = insertSize % 5000;

        if (retainSize == 0) {
            groupSize --;
        }
        FillRowValueParameter fillRowValueParameter = fillParams(queryParameter, newEntryRows, insertEntryValues, curShowDataMap, loadRowParameter);

        // The latch count must match the number of groups the fill task counts down. If it were
        // larger, the wait below would run the full timeout.
        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
        ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(getView(), fillRowValueParameter, countDownLatch, groupSize, baseLevel);

        boolean isNotTimeOut;
        try {
            // The wait gives up after ten minutes. The view is still refreshed with whatever rows
            // were filled, and the timeout is only logged.
            isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
        }

        // 告诉模型层缓存需要更新了
        getModel().updateCache();
        getView().updateView("entryentity1");

        // 设置 按组设置样式
        setEntryGridColor(fillRowValueParameter);

        if (!isNotTimeOut) {
            log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
        }
    }

    public Map<String, Map<String, String>> getHasAdjustMemberMap(AnalyseQueryParameter queryParameter) {
        Map<String, Map<String, String>> hasAdjustMemberMap = new HashMap<>(16);
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        long dataSetId = getDataSetId();
        Long bizModelId = getBizModelId();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        // Adjusted members are keyed per adjustment, and each adjustment can link several member
        // combinations.
        Map<Integer, Set<Map<String, String>>> adjustMemberMap =
                AdjustServiceHelper.getAdjustMemberMap(modelCacheHelper, bizModelId, dataSetId, queryParameter.getDimMembers(), modelCacheHelper.getViewsByBusModel(bizModelId));

        if (adjustMemberMap.isEmpty()) {
            return hasAdjustMemberMap;
        }

        // 是否已经包含了 调整成员 需要找调整中的成员匹配
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        String colDimKey = queryParameter.getColDimKey();


        // 取值的新调整语句 需要以列维度为起点
        if (StringUtils.isEmpty(colDimKey)) {
            List<Dimension> colDimensions = getSchemeDimension().getColDimensions();
            if (colDimensions.size() > 0) {
                colDimKey = colDimensions.get(0).getNumber();
            }
        }


        List<String> colMembers = queryParam.get(colDimKey);
        if (colMembers == null) {
            return hasAdjustMemberMap;
		}

        for (Set<Map<String, String>> mapSet : adjustMemberMap.values()) {
            // memKey is shared by every combination of one adjustment and is never reset. A later
            // combination's key therefore extends the text of earlier ones.
            StringBuilder memKey = new StringBuilder();
            //一个调整关联多个成员
            outer: for (Map<String, String> memberMap : mapSet) {

                String colMember = memberMap.get(colDimKey);
                if (!colMembers.contains(colMember)) {
                    continue;
                }

                memKey.append(colMember).append("!");
                for (String rowDimKey : rowDimKeys) {
                    String rowMember = memberMap.get(rowDimKey);
                    // A combination whose row member is not in the query is skipped as a whole.
                    // The outer label moves on to the next combination.
                    if (!queryParam.get(rowDimKey).contains(rowMember)) {
                        // 此处跳出循环
                        continue outer;
                    }

                    memKey.append(rowMember).append("!");
                }
                hasAdjustMemberMap.put(memKey.toString(), memberMap);
            }
        }
        return hasAdjustMemberMap;
    }

    public void setEntryGridColor(FillRowValueParameter fillRowValueParameter) {
        try {
            Map<Integer, List<String>> redRolCols = new HashMap<>(16);
            // With fresh fill results the red cells are cached. Without them, for example on a
            // later refresh, the cached set is applied again.
            if(fillRowValueParameter != null) {
                redRolCols.putAll(fillRowValueParameter.getRedRolCols());
                putBase64Cache("redRolCols", redRolCols);
            } else {
                redRolCols = (Map<Integer, List<String>>) getBase64Cache("redRolCols", () -> new HashMap<>(16));
            }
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
                entryGrid.setCellStyle(cellStyles);
            }
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }
    }

    private void updateCachedExpandRows(int focusRow, int[] newEntryRows, String member, LoadRowParameter loadRowParameter) {
		if (loadRowParameter.getLoadMore()) {
            updateCachedExpandRowsByLoadMore(newEntryRows);
        } else {
            updateCachedExpandRowsByExpand(focusRow, newEntryRows, member, loadRowParameter.getExpand());
        }

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_after", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");

        putBase64Cache("expandRows", expandRows);
    }

    private void updateCachedExpandRowsByLoadMore(int[] newEntryRows) {
        List<ExpandRow> expandRows = getCachedExpandRows();
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before", relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        int rowSize = newEntryRows.length;
        int focusRow = (Integer) getCache("expandFocusRow", Integer.class, () -> 0);
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);


        if (filterRow == null) return;
        // "Load more" only lengthens the anchor node by the number of new rows. No child node is
        // created.
        filterRow.setSum(filterRow.getSum() + rowSize);

        updateMainExpandRows(filterRow, expandRows, true, rowSize);
    }

    private void updateCachedExpandRowsByExpand(int focusRow, int[] newEntryRows, String member, Boolean isExpand) {
        List<ExpandRow> expandRows = getCachedExpandRows();
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before", relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);

        // 找到需要的上一个ExpandRow
        int rowSize = newEntryRows.length - 1;
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

        if (isExpand) {
            boolean needUpdate = true;
            ExpandRow toAddFilterRow = null;
            if (filterRow == null) {
                toAddFilterRow = new ExpandRow(focusRow, member, rowSize);
                expandRows.add(toAddFilterRow);
            } else {
                List<Integer> children = filterRow.getChildren();
                // position is set as a side effect by getFilterRelRow in getFilterRow above. It
                // must be read right after that call.
                if (!children.contains(position)) {
                    children.add(position);
                    toAddFilterRow = new ExpandRow(position, filterRow, member, rowSize);
                    if (!relExpandRows.contains(toAddFilterRow)) {
                        relExpandRows.add(toAddFilterRow);
                    }
                } else {
                    // A child at this position already exists, so the tree is left unchanged.
                    needUpdate = false;
                }
            }

            if (needUpdate) {
                updateMainExpandRows(toAddFilterRow, expandRows, true);
            }

        } else {

            if (filterRow == null) {
                throw new KDBizException("error_expand");
            }

            // The last and first grid rows the collapsing node covers are read before the tree
            // changes, because the deletions below use the row numbers from before the change.
            int relRow = getRelRow(filterRow, filterRow.getSum() - 1);
            int preRow = getCurStartRow(filterRow);
            ExpandRow toRemoveRow = null;
            ExpandRow parent = filterRow.getParent();
            if (parent != null) {
                // A child node is unlinked from its parent, while a top-level node is taken off
                // the main list only after updateMainExpandRows has run on it.
                parent.getChildren().remove(Integer.valueOf(filterRow.getRow()));
                relExpandRows.remove(filterRow);
            } else {
                toRemoveRow = filterRow;
            }

            updateMainExpandRows(filterRow, expandRows, false);

            if (toRemoveRow != null) {
                expandRows.remove(toRemoveRow);
            }

            removeRelRow(filterRow, relExpandRowMap, relExpandRows);
            List<Integer> toDeleteRows = new ArrayList<>(16);
            // 删除行时 取得修改前的行
            if (relRow != preRow) {
                for (int i = preRow + 1; i <= relRow; i++) {
                    toDeleteRows.add(i);
                }

                int[] rows = new int[toDeleteRows.size()];
                for (int i = 0; i < toDeleteRows.size(); i++) {
                    rows[i] = toDeleteRows.get(i);
                }
                getModel().deleteEntryRows("entryentity1", rows);
            }
        }
    }

    private void removeRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, List<ExpandRow> relExpandRows) {
        // The relative children of this node are removed depth first, using the same
        // parent-hash!index key.
        int sum = filterRow.getSum();
        for (int i = 0; i < sum; i++) {
            // same key form as convertToMap: parent hash + "!" + row
            String sign = filterRow.hashCode() + "!" + i;
            ExpandRow expandRow = relExpandRowMap.get(sign);
            if (expandRow != null) {
                relExpandRows.remove(expandRow);
                removeRelRow(expandRow, relExpandRowMap, relExpandRows);
            }
        }
    }

    private Map<String, ExpandRow> convertToMap(List<ExpandRow> relExpandRows) {
        // When two nodes share a parent and a row, the later one wins.
        if (relExpandRows == null || relExpandRows.size() == 0) return new HashMap<>(16);
        return relExpandRows
                .stream()
                .collect(Collectors
                        .toMap(e -> e.getParent().hashCode() + "!" + e.getRow(), e -> e, (n1, n2) -> n2));
    }

    private ExpandRow getFilterRow(List<ExpandRow> expandRows, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        if (expandRows == null || expandRows.size() == 0) return null;
        for (ExpandRow row : expandRows) {
            // Top-level nodes that start below the focus row cannot contain it.
            if (focusRow < row.getRow()) continue;
            ExpandRow filterRelRow = getFilterRelRow(row, relExpandRowMap, focusRow);
            if (filterRelRow != null) return filterRelRow;
        }
        return null;
    }

    private int position;
    /**
     * The tree is walked to find the node whose span holds focusRow. The child index is stored in
     * position. Unexpanded children take one row each, and expanded ones take their full span.
     */
    private ExpandRow getFilterRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        int row = filterRow.getRow();
        ExpandRow parent = filterRow.getParent();
        int sum = filterRow.getSum();
        List<Integer> children = filterRow.getChildren();
        int curRow = getCurStartRow(filterRow);

        // 当前行大于 则跳过该行
        if (curRow > focusRow) {
            return null;
        }

        // The focus is the node's own first row.
        if (curRow == focusRow) {
            position = 0;
            return filterRow;
        }

        for (int i = 0; i < sum; i++) {
            if (curRow == focusRow) {
                position = i;
                return filterRow;
            }
            if (!children.contains(i)) {
                curRow++;
                if (curRow == focusRow) {
                    position = i;
                    return filterRow;
                }
            } else {
                String sign = filterRow.hashCode() + "!" + i;
                ExpandRow expandRow = relExpandRowMap.get(sign);
                if (expandRow == null) {
                    curRow++;
                    if (curRow == focusRow) {
                        position = i;
                        return filterRow;
                    }
                } else {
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
        if (parent != null) {
            rowCountMap.put(parent.getMember() + "!" + row, curRow);
        }
        return null;
    }

    /**
     * rowCountMap memoizes the absolute grid row of a node's relative row. On a miss the relative
     * tree is reloaded and counted.
     */
    private int getRelRow(ExpandRow expandRow, int row) {
        Integer relRow = rowCountMap.get(expandRow.hashCode() + "!" + row);
        if (relRow == null) {
            List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
            Map<String, ExpandRow> relExpandRows = convertToMap(cachedRelExpandRows);
            return countRelRow(relExpandRows, expandRow, row);
        } else {
            return relRow;
        }
    }

    private int countRelRow(Map<String, ExpandRow> relExpandRows, ExpandRow expandRow, int row) {
        int preRow = getCurStartRow(expandRow);

        // Relative rows 0..row are counted from the node's start row. An expanded child jumps to
        // the end of its own span, and that end is memoized.
        for (int i = 0; i <= row; i++) {
            ExpandRow relExpandRow = relExpandRows.get(expandRow.hashCode() + "!" + i);
            if (relExpandRow == null) {
                preRow++;
            } else {
                preRow = getRelRow(relExpandRow, relExpandRow.getSum() - 1);
                rowCountMap.put(expandRow.hashCode() + "!" + relExpandRow.getRow(), preRow);
            }
        }
        return preRow;
    }
}
