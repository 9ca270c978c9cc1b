/*
 * Writes an itemised statistics export of a centralized-approval apply bill into an Excel sheet,
 * on top of the inherited apply-bill export. With no statistics dimension it hands the fill to the
 * base class. Otherwise it drops columns and rows outside the show info or read permission, lifts
 * detail rows of the statistics dimension up the member tree into StatisticRow nodes with summed
 * values, and adds stored OLAP values for aggregate columns. It writes the tree depth first,
 * inserting defined-dimension and non-detail rows and adding values into rows already written. A
 * last pass over the written rows evaluates formulas, divides currency columns by the unit and
 * blanks cells no adjustment record touched.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applybill.exportcol.BaseExportCol;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.formula.SheetExpressionContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Overrides the bill-number lookup, the file name and the data fill of the base exporter, and
 * turns off its dimension-range sheet; value maps in this class key measure columns as "f"
 * followed by the column key.
 */
public class BgStatisticsDataExportPlugin extends BgApplyBillDataExportPlugin {

    private static final BgStatisticsDataExportPlugin instance = new BgStatisticsDataExportPlugin();

    public static BgStatisticsDataExportPlugin getInstance() {
        // Builds a new plugin on each call.
        return new BgStatisticsDataExportPlugin();
    }

    private static final Log log = LogFactory.getLog(BgStatisticsDataExportPlugin.class);

    @Override
    protected Set<String> getBillNumbers(String applyBillNumber, Long modelId) {
        // Gathers every bill whose data the statistics export reads: bills in the approval chain
        // of this bill, the bill itself, apply bills related to that set and bills that refer to
        // this bill; duplicates collapse in the set.
        CentralAppBillService instance = CentralAppBillService.getInstance();
        CentralAppChain centralAppChain = instance.getCentralAppChainByBills(applyBillNumber, modelId);
        Set<String> billNumbers = instance.getCentralAppChainsBillSet(centralAppChain);
        // The bill itself is added before getAllApplyBillNumbers runs, so apply bills related to
        // it are also picked up.
        billNumbers.add(applyBillNumber);
        Set<String> billNos = instance.getAllApplyBillNumbers(billNumbers);
        billNumbers.addAll(billNos);
        // Referring bills are looked up from the original bill number only, not from the expanded
        // set.
        Set<String> referBillNums = CentralAppBillService.getInstance().getRefedBillNums(applyBillNumber, modelId);
        billNumbers.addAll(referBillNums);
        return billNumbers;
    }

    /**
     * Left empty so the statistics export writes no dimension-range sheet.
     */
    @Override
    protected void createDimRangeSheet(Map<String, List<String>> dimRanges, List<String> dimOrder,
                                       Map<String, Long> viewIdMap, IModelCacheHelper modelCacheHelper,
                                       Map<String, List<Map<String, String>>> enumskeyMap) {
        //nothingToDo;
    }

    @Override
    protected String getFileName(Boolean isTemplate) {
        // The isTemplate flag is ignored; the same localized name is used for data and template
        // exports.
        return ResManager.loadKDString("分项统计-导出数据", "BgStatisticsDataExportPlugin_0", "epm-eb-formplugin");
    }

    /**
     * Fills the sheet from currentRow downward; statisticsDims.get(0) is the statistics dimension
     * that drives the row tree, and the other entries only add ancestor combinations of non-detail
     * rows.
     */
    @Override
    protected void batchFillData(XSSFSheet sheet, CentralAppShowInfo showInfo, List<BaseExportCol> rowInfos,
                                 Map<String, Map<String, Map<String, String>>> colRowDimMembers, IModelCacheHelper modelCacheHelper,
                                 Map<String, Long> viewIds, Map<String, String> hiddenDimMemMap, Map<String, String> calCols,
                                 Long modelId, Long dataSetId, BigDecimal unitData, List<String> statisticsDims, String definedDimension,
                                 Long tempId, int currentRow, Map<String, Map<String, String>> varInfo, Set<String> colDimNums) {

        // An empty statistics list means a plain export, so the inherited fill runs with the same
        // arguments.
        if (statisticsDims.size() == 0) {
            super.batchFillData(sheet, showInfo, rowInfos, colRowDimMembers, modelCacheHelper, viewIds, hiddenDimMemMap, calCols,
                    modelId, dataSetId, unitData, statisticsDims, definedDimension, tempId, currentRow, varInfo, colDimNums);

        } else {
            // The "col" map holds each column key's fixed members, "row" holds each row key's
            // members and "other" holds each row key's cell values keyed by "f" plus the column
            // key.
            Map<String, Map<String, String>> cols = colRowDimMembers.get("col");
            Map<String, Map<String, String>> rows = colRowDimMembers.get("row");
            // With no rows nothing is written and the final pass never runs.
            if (rows.size() == 0) {
                return;
            }
            // filterCols removes the rejected columns from cols itself and returns their raw keys,
            // so later steps see only the kept columns.
            List<String> removeKeys = filterCols(cols, colDimNums, showInfo, modelCacheHelper, dataSetId);

            // 筛选之后，需要把筛除的列移除.
            removeColInfo(rowInfos, removeKeys);

            // colMetric maps "f"+column key to the data type of the column's Metric member. When
            // Metric is a hidden dimension, every column shares one type. Otherwise each column
            // uses its own member. Columns with no or unknown metric get no entry, so they are
            // never summed and never indexed as measures.
            Map<String, String> colMetric = new HashMap<>(16);
            String metricNumber = SysDimensionEnum.Metric.getNumber();
            String metricMember = hiddenDimMemMap.get(metricNumber);

            if (StringUtils.isNotEmpty(metricMember)) {
                Member member = modelCacheHelper.getMember(metricNumber, null, metricMember);
                if (member != null) {
                    String datatype = member.getDatatype();
                    cols.keySet().forEach(e -> colMetric.put("f" + e, datatype));
                }
            } else {
                cols.forEach((key, value) -> {
                    String metric = value.get(metricNumber);
                    if (StringUtils.isNotEmpty(metric)) {
                        Member member = modelCacheHelper.getMember(metricNumber, null, metric);
                        if (member != null) {
                            String datatype = member.getDatatype();
                            colMetric.put("f" + key, datatype);
                        }
                    }
                });
            }

            // A missing "other" map becomes empty, so rows without stored values start with empty
            // value maps.
            Map<String, Map<String, String>> others = colRowDimMembers.get("other") == null ? new HashMap<>(16) :
                    colRowDimMembers.get("other");


            // Adjustment records are read before getNotDetailRows and filterRows remove entries,
            // so they cover every original row.
            Map<MembersKey, Set<String>> allRelateAdjustRecords = getAllRelateAdjustRecords(rows, tempId, dataSetId,
                    modelCacheHelper, varInfo);

            // 筛选出非明细行，带出来替换分项明细行.
            Map<String, Map<String, String>> notDetail_rows = getNotDetailRows(rows, modelCacheHelper, viewIds);
            // 根据开关筛选出需要显示的行.
            filterRows(rows, showInfo, modelCacheHelper, viewIds);

            // Runs after row filtering, so only the kept detail rows are passed along with the
            // remaining columns.
            replaceByOlapData(rows, rowInfos, cols, others, modelCacheHelper, hiddenDimMemMap, dataSetId, modelId);
            // 分项维度.
            String statisticsDim = statisticsDims.get(0);

            //第一层级汇总行填入数据排除列.
            Set<String> ignoreAggKey = new HashSet<>(16);
            Set<String> notAggKey4DefDim = new HashSet<>(16);
            // A column that fixes the statistics dimension goes into ignoreAggKey and is counted
            // as zero when child values are summed into a parent node. A column that fixes the
            // defined dimension instead goes into notAggKey4DefDim and is not added into
            // defined-dimension rows. A column fixing both counts only as the first.
            cols.forEach((colKey, memberMap) -> {
                if (memberMap.containsKey(statisticsDim)) {
                    ignoreAggKey.add("f" + colKey);
                }else if(definedDimension != null && memberMap.containsKey(definedDimension)){
                    notAggKey4DefDim.add("f" + colKey);
                }
            });

            // The copy is needed because updateNotDetailRows removes merged entries from
            // notDetail_rows, while replaceNoDetailData must still see every non-detail row.
            Map<String, Map<String, String>> notDetailRowsCopy = new HashMap<>(16);
            notDetailRowsCopy.putAll(notDetail_rows);
            // 第一层的明细成员行，需要统计第二层非明细成员行的值
            List<StatisticRow> currentDetailRows = getCurrentLevelMembers(rows, others, colMetric, modelCacheHelper,
                    viewIds, statisticsDim, ignoreAggKey);

            // 递归获取根节点，同时组成完整tree.
            List<StatisticRow> rootRows = getRootRows(currentDetailRows, notDetail_rows, others, colMetric,
                    modelCacheHelper, viewIds, statisticsDim,ignoreAggKey);

            // Reads stored values of aggregate-configured columns for every tree node that has
            // children, keyed by the node's dimension map.
            Map<Map<String, String>, Map<String, BigDecimal>> noDetailOlapData = getNoDetailOlapData(rootRows,
                    modelId,
                    dataSetId,
                    hiddenDimMemMap,
                    cols,
                    tempId);
            // Node values must be corrected before fillData writes them; the recursion runs
            // top-down from each root.
            replaceNoDetailData(rootRows, notDetailRowsCopy, others, noDetailOlapData);

            // Indexes are taken after removeColInfo, so positions match the columns that are
            // actually written; colMetric's keys decide which columns count as measures.
            Map<String, Map<String, Integer>> colIndexes = getAllColIndex(rowInfos, colMetric.keySet());

            // fillData appends below currentRow, and the sheet's last row number then bounds the
            // final pass in updateSheetData.
            fillData(sheet, rootRows, rowInfos, notDetail_rows, others, statisticsDims, modelCacheHelper, viewIds,
                    colIndexes, colMetric, definedDimension, currentRow,notAggKey4DefDim);
            //数值类型列，需要除以单位值
            Set<String> currencyCols = getCurrencyCols(colMetric);

            // Columns whose audit-trail member is not a leaf are candidates for blanking on detail
            // rows.
            List<String> notDetailColKeys = getNotDetailCols(cols, modelCacheHelper);
            // 需要还需要去除申报分项根据编辑属性隐藏，或者只读的分项.
            List<String> unableEditCols = getUnEnableEditCols(tempId);
            // Columns hidden or read-only on all form types are kept out of the blanking list, so
            // their values stay on detail rows.
            notDetailColKeys.removeAll(unableEditCols);

            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
            // 最后的更新数据.
            // 1. 需要计算公式的列，可以直接计算出结果.
            // 2. 行是已填入数据中的情况（汇总行. 底下有子行需要按分项维度汇总的数据行）.
            if (rows.size() == 0) {
                // rows can be emptied by getNotDetailRows and filterRows even though the tree was
                // built; then formulas, unit scaling and blanking are all skipped.
                log.info("export-rowIsEmpty:" + tempId);
                return;
            }
            // Row dimension numbers come from the first remaining row, on the basis that every row
            // carries the same keys; the list keeps model dimension order, which getMembersKey
            // needs to build matching keys.
            Set<String> dimNumbers = rows.entrySet().iterator().next().getValue().keySet();
            List<Dimension> rowDimensionList = dimensionList.stream()
                    .filter(e -> dimNumbers.contains(e.getNumber())).collect(Collectors.toList());
            // Starts one row below currentRow, where fillData writes its first row.
            updateSheetData(sheet, colIndexes, calCols, currencyCols, unitData, allRelateAdjustRecords, notDetailColKeys,
                    modelCacheHelper,
                    viewIds, statisticsDim, definedDimension, rowDimensionList, currentRow);

        }


    }

    /**
     * Only "f"-prefixed keys whose metric type is currency are returned; parseToExpression later
     * adds formula columns that reference them.
     */
    private Set<String> getCurrencyCols(Map<String, String> colMetric) {
        Set<String> currencyCols = new HashSet<>(16);
        String currencyIndex = MetricDataTypeEnum.CURRENCY.getIndex();
        colMetric.forEach((key, value) -> {
            if (currencyIndex.equals(value)) {
                currencyCols.add(key);
            }
        });
        return currencyCols;
    }

    /**
     * Collects, for each column key, the form types on which the column is hidden or read-only.
     */
    private List<String> getUnEnableEditCols(Long tempId) {
        Map<String, Set<String>> colEditConfig = new HashMap<>(16);
        List<ApplyTemplateColCfgEntity> colCfgList =
                ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateId(tempId);
        for (ApplyTemplateColCfgEntity colCfgEntity : colCfgList) {
            String formType = colCfgEntity.getFormtype();
            String editType = colCfgEntity.getEdittype();
            String colKey = colCfgEntity.getColkey();
            // Column configurations with any other edit type do not count toward the four form
            // types.
            if (!ColCfgPropEnum.HIDE.getValue().equals(editType) && !ColCfgPropEnum.READONLY.getValue().equals(editType)) {
                continue;
            }
            Set<String> billTypes = colEditConfig.computeIfAbsent(colKey, k -> new HashSet<>(16));
            billTypes.add(formType);
        }

        // A column is returned only when exactly four distinct form types hide it or make it
        // read-only; for example key 3 with all four gives "f3", and with three it is left out.
        return colEditConfig.entrySet().stream()
                .filter(e -> e.getValue().size() == 4)
                .map(e -> "f" + e.getKey()).collect(Collectors.toList());
    }


    /**
     * Columns with no audit-trail member, or one not found in the cache, are not returned.
     */
    private List<String> getNotDetailCols(Map<String, Map<String, String>> cols, IModelCacheHelper modelCacheHelper) {
        List<String> colKeys = new ArrayList<>(16);

        cols.forEach((key, value) -> {
            String number = SysDimensionEnum.AuditTrail.getNumber();
            String auditTrail = value.get(number);
            if (StringUtils.isNotEmpty(auditTrail)) {
                Member member = modelCacheHelper.getMember(number, null, auditTrail);
                if (member != null && !member.isLeaf()) {
                    colKeys.add("f" + key);
                }
            }
        });
        return colKeys;
    }

    /**
     * Looks up adjustment records for this template and dataset and maps each record's row members
     * to the columns it changed.
     */
    private Map<MembersKey, Set<String>> getAllRelateAdjustRecords(Map<String, Map<String, String>> rows,
                                                                   Long tempId, Long dataSetId, IModelCacheHelper modelCacheHelper,
                                                                   Map<String, Map<String, String>> varInfo) {
        // Member ids are pooled per dimension across all rows, not per row, so the query covers
        // every combination of those members.
        Map<String, Set<Long>> memberMap = new HashMap<>(16);
        Long modelId = modelCacheHelper.getModelobj().getId();
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataSetId);
        // A dimension whose member is not found still gets a key with an empty id set.
        rows.values().forEach(e -> e.forEach((key, value) -> {
            Set<Long> members = memberMap.computeIfAbsent(key, k -> new HashSet<>(16));
            Member member = modelCacheHelper.getMember(key, viewIds.get(key), value);
            if (member != null) {
                members.add(member.getId());
            }
        }));

        // The varInfo map is passed through to the record query unchanged.
        List<AppAdjustRecord> appAdjustRecords = ApproveRecordUtil.getInstance().
                getAppAdjustRecords(memberMap, tempId, dataSetId, modelId, varInfo);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        // The pooled dimension numbers become the row dimensions used to build each record's key.
        Map<MembersKey, Set<String>> recordCols = getRecordCols(appAdjustRecords, memberMap.keySet(), viewIds, dimensionList);
        return recordCols;
    }

    /**
     * Builds, for each record, a MembersKey from its row members and unions the changed column
     * keys of all records that share that key.
     */
    private Map<MembersKey, Set<String>> getRecordCols(List<AppAdjustRecord> appAdjustRecords, Set<String> dims,
                                                       Map<String, Long> viewIds, List<Dimension> dimensionList) {
        Map<MembersKey, Set<String>> recordInfos = new HashMap<>(16);
        // No records gives an empty map, so every lookup in clearNotUseData returns null and all
        // candidate columns are blanked.
        if (appAdjustRecords == null || appAdjustRecords.isEmpty()) {
            return recordInfos;
        }

        Map<String, Dimension> rowDimensions = new HashMap<>(16);
        List<Dimension> rowDimensionList = new ArrayList<>(16);
        // Keeps the model's dimension order limited to row dimensions, the same order
        // updateSheetData passes when it builds keys for sheet rows.
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (dims.contains(number)) {
                rowDimensions.put(number, e);
                rowDimensionList.add(e);
            }
        });

        // 获取每个调整记录的包含的有影响的行和列，key: 维度信息，value:列信息.
        for (AppAdjustRecord appAdjustRecord : appAdjustRecords) {
            Map<String, String> tmp = new HashMap<>(16);

            Map<String, Long> dimMemberMap = appAdjustRecord.getDimMemberMap();
            // Each member id in the record is turned back into a member number through its
            // dimension and view; ids not found leave that dimension out of the key.
            dims.forEach(e -> {
                Dimension dimension = rowDimensions.get(e);
                Long memberId = dimMemberMap.get(e);
                Long viewId = viewIds.get(dimension.getNumber());
                Member member = dimension.getMember(viewId, memberId);
                if (member != null) {
                    tmp.put(e, member.getNumber());
                }
            });
            // Built the same way as in clearNotUseData, so a sheet row and a record with the same
            // members give equal keys.
            MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(tmp, rowDimensionList);

            // Several records on the same row merge their column sets instead of replacing them.
            Set<String> colKeys = recordInfos.computeIfAbsent(membersKey, k -> new HashSet<>(16));
            List<AdjustRecordColInfo> colDataInfos = appAdjustRecord.getColDataInfos();
            // Column keys get the "f" prefix so they match the keys in the measure index.
            Set<String> keys = colDataInfos.stream().map(e -> "f" + e.getKey()).collect(Collectors.toSet());
            colKeys.addAll(keys);
        }
        return recordInfos;
    }


    /**
     * removeKeys holds raw column keys, compared against each column's number.
     */
    private void removeColInfo(List<BaseExportCol> rowInfos, List<String> removeKeys) {
        if (removeKeys.size() == 0) {
            return;
        }
        List<BaseExportCol> toRemove = new ArrayList<>(16);
        for (BaseExportCol rowInfo : rowInfos) {
            ColumnEnum rowType = rowInfo.getRowType();
            // Only Measure and Cal columns can be removed; dimension and other columns stay even
            // if their number matches.
            if (ColumnEnum.Measure != rowType && ColumnEnum.Cal != rowType) {
                continue;
            }
            String number = rowInfo.getNumber();
            if (removeKeys.contains(number)) {
                toRemove.add(rowInfo);
            }
        }
        rowInfos.removeAll(toRemove);
    }

    /**
     * For every written row after startRowIndex, evaluates formula columns, then scales and rounds
     * numbers, then blanks cells not covered by adjustment records; this order lets formulas read
     * unscaled values.
     */
    private void updateSheetData(XSSFSheet sheet, Map<String, Map<String, Integer>> colIndexes,
                                 Map<String, String> calCols,
                                 Set<String> currencyCols,
                                 BigDecimal unitData,
                                 Map<MembersKey, Set<String>> allRelateAdjustRecords,
                                 List<String> notDetailColKeys,
                                 IModelCacheHelper modelCacheHelper,
                                 Map<String, Long> viewIds,
                                 String statisticsDim,
                                 String definedDimension,
                                 List<Dimension> rowDimensionList, int startRowIndex) {
        // The last row number is read after fillData, so every inserted row is included.
        int lastRowNum = sheet.getLastRowNum();
        Map<String, Integer> measureIndex = colIndexes.get("measure");
        Map<String, Integer> numberCIndex = colIndexes.get("numberC");
        Map<String, Integer> dimensionIndex = colIndexes.get("dimension");
        //除了公式列外的其他度量列，用于清空没有关联调整记录的数据.
        Map<String, Integer> indexes_tmp = new HashMap<>(measureIndex);
        // Formula columns are never blanked, so computed results stay visible.
        calCols.keySet().forEach(indexes_tmp::remove);

        // Formulas and unit scaling cover both measure and NumberC columns.
        Map<String, Integer> indexes = new HashMap<>(measureIndex);
        indexes.putAll(numberCIndex);

        // One context is reused for every row; only its row is swapped inside the loop.
        SheetExpressionContext sheetExpressionContext = new SheetExpressionContext();
        sheetExpressionContext.setMeasureIndex(indexes);

        // Parsing also adds formula columns that reference currency columns to currencyCols, so it
        // must run before updateRowUnit.
        Map<String, Iexpression> expression = parseToExpression(calCols, currencyCols);

        // Starts one below startRowIndex, matching fillData, which writes its first row at
        // ++currentRow.
        for (int index = startRowIndex + 1; index <= lastRowNum; index++) {
            XSSFRow row = sheet.getRow(index);
            // Rows with no non-empty string cell are skipped by all three steps.
            if (isRowEmpty(row)) {
                continue;
            }

            // Setting the row makes the parsed expressions read cells of this row.
            sheetExpressionContext.setRow(row);
            // 先计算所有公式列的结果.
            updateCalCols(sheetExpressionContext, expression, calCols);

            // 需要除以单位值.
            updateRowUnit(row, indexes, currencyCols, unitData);

            // 最后，需要清空所有的没有关联到调整记录的数据.
            clearNotUseData(row, allRelateAdjustRecords, notDetailColKeys, modelCacheHelper, viewIds,
                    rowDimensionList, statisticsDim, definedDimension, indexes_tmp, dimensionIndex);

        }
    }

    /**
     * Reads the row's members back from its dimension cells, classifies the row and blanks measure
     * cells that no adjustment record on the same members changed.
     */
    private void clearNotUseData(XSSFRow row,
                                 Map<MembersKey, Set<String>> allRelateAdjustRecords,
                                 List<String> notDetailColKeys,
                                 IModelCacheHelper modelCacheHelper,
                                 Map<String, Long> viewIds,
                                 List<Dimension> rowDimensionList, String statisticsDim, String definedDimension,
                                 Map<String, Integer> indexes, Map<String, Integer> dimensionIndex) {
        Map<String, String> dimMap = new HashMap<>(16);
        getDimInfoInSheet(row, dimMap, dimensionIndex);

        DataType dataType = getDataType(dimMap, statisticsDim, definedDimension, modelCacheHelper, viewIds);
        MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMap, rowDimensionList);
        // null when no record matched this row, and then every candidate column of the row is
        // blanked.
        Set<String> colKeys = allRelateAdjustRecords.get(membersKey);
        // Only DETAIL and NOT_DETAIL rows are blanked; ROOT and COLLECT_DETAIL rows keep all
        // values.
        if (DataType.DETAIL == dataType) {
            //1.明细成员行，清空所有非明细合并分项的列数据和没有调整记录过的分项.
            List<String> colKey_tmp = new ArrayList<>(notDetailColKeys);
            if (colKeys != null) {
                colKey_tmp.removeAll(colKeys);
            }
            clearCellValue(row, colKey_tmp, indexes);
        } else if (DataType.NOT_DETAIL == dataType) {
            //2.非明细合并分项行，清空非明细分项没有记录调整数据的分项.
            List<String> colKey_tmp = new ArrayList<>(indexes.keySet());
            if (colKeys != null) {
                colKey_tmp.removeAll(colKeys);
            }
            clearCellValue(row, colKey_tmp, indexes);
        }
    }

    /**
     * A missing index or missing cell is skipped; other cells are set to an empty string, not
     * removed.
     */
    private void clearCellValue(XSSFRow row, List<String> colKeys, Map<String, Integer> indexes) {
        if (colKeys == null || colKeys.size() == 0) {
            return;
        }
        colKeys.forEach(e -> {
            Integer index = indexes.get(e);
            if (index != null) {
                XSSFCell cell = row.getCell(index);
                if (cell != null) {
                    // Writes a string value, so the cell stays present but shows nothing.
                    cell.setCellValue("");
                }
            }
        });
    }

    /**
     * Classifies a row by its non-leaf members: a non-leaf member in a dimension other than the
     * statistics and defined dimensions gives NOT_DETAIL. A non-leaf defined-dimension member
     * gives ROOT when it has no parent, else NOT_DETAIL. A non-leaf statistics member alone gives
     * COLLECT_DETAIL, and all leaves give DETAIL.
     */
    private DataType getDataType(Map<String, String> dimMap, String statisticsDim, String definedDimension,
                                 IModelCacheHelper modelCacheHelper,
                                 Map<String, Long> viewIds) {
        boolean isCollectRow = false;
        DataType dataType = null;
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Member member = modelCacheHelper.getMember(key, viewIds.get(key), value);
            // Leaf members and members not found in the cache never affect the result.
            if (member == null || member.isLeaf()) {
                continue;
            }
            // A non-leaf statistics member only marks the row; it decides the result only when no
            // other dimension set a type.
            if (statisticsDim.equals(key)) {
                isCollectRow = true;
            } else {
                // When definedDimension is null every other non-leaf member gives NOT_DETAIL.
                if (!key.equals(definedDimension)) {
                    dataType = DataType.NOT_DETAIL;
                } else if (dataType != DataType.NOT_DETAIL) {
                    // Once NOT_DETAIL is set it is never replaced by ROOT, so the result does not
                    // depend on map iteration order; for example Account non-leaf plus a root
                    // defined member gives NOT_DETAIL.
                    if (member.getParentId() == 0L) {
                        dataType = DataType.ROOT;
                    } else {
                        dataType = DataType.NOT_DETAIL;
                    }
                }
            }
        }
        // Example: a row whose only non-leaf member is in the statistics dimension gives
        // COLLECT_DETAIL; a row of all leaves gives DETAIL.
        if (dataType == null) {
            dataType = isCollectRow ? DataType.COLLECT_DETAIL : DataType.DETAIL;
        }
        return dataType;
    }

    /**
     * Rewrites each measure and NumberC cell that holds a number as a decimal string with two
     * places; empty or non-numeric cells are left alone.
     */
    private void updateRowUnit(XSSFRow row, Map<String, Integer> indexes, Set<String> currencyCols,
                               BigDecimal unitData) {

        for (Map.Entry<String, Integer> indexEntry : indexes.entrySet()) {
            boolean needUpdateUnit = true;
            Integer index = indexEntry.getValue();
            String key = indexEntry.getKey();
            // Non-currency columns are only rounded, for example "3.14159" becomes "3.14".
            if (!currencyCols.contains(key)) {
                needUpdateUnit = false;
            }
            XSSFCell cell = row.getCell(index);
            String cellValue = cell.getStringCellValue();
            BigDecimal bigDecimal = ConvertUtils.toDecimal(cellValue);

            // Values are read as strings because every value in this export is written as a
            // string.
            if (bigDecimal != null) {
                if (needUpdateUnit) {
                    // Scale 10 before dividing keeps ten places in the quotient, for example
                    // "1234567.891" over 10000 gives 123.4567891000, then 123.46; unitData must be
                    // non-zero, or BigDecimal.divide throws ArithmeticException.
                    bigDecimal = bigDecimal.setScale(10, RoundingMode.HALF_UP);
                    bigDecimal = bigDecimal.divide(unitData, RoundingMode.HALF_UP);
                }
                // Rounding half up to two places applies after any division, so currency and other
                // columns end with the same precision.
                bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                cell.setCellValue(bigDecimal.toString());
            }
        }
    }

    /**
     * Parses each non-empty formula once, keyed by its column key, and passes calCols so formulas
     * can refer to other formula columns.
     */
    private Map<String, Iexpression> parseToExpression(Map<String, String> calCols, Set<String> currencyCols) {
        Map<String, Iexpression> expression = new HashMap<>(16);
        for (Map.Entry<String, String> calCol : calCols.entrySet()) {
            String key = calCol.getKey();
            String formula = calCol.getValue();
            if (StringUtils.isEmpty(formula)) {
                continue;
            }
            // Any parse failure, including from addNumberCol, is rethrown as a KDBizException with
            // code "parseToExpression", which stops the export.
            try {
                expression.put(key, ExpressionParseHelper.parse(formula, calCols));
                addNumberCol(key, formula, currencyCols);
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("parseToExpression", e.getMessage()));
            }
        }
        return expression;
    }

    /**
     * Formula columns with no measure index, or whose formula was empty, are skipped; the rest get
     * the computed value written as a plain decimal string.
     */
    private void updateCalCols(SheetExpressionContext context, Map<String, Iexpression> expression,
                               Map<String, String> calCols) {
        Map<String, Integer> measureIndex = context.getMeasureIndex();
        XSSFRow row = context.getRow();

        for (String colKey : calCols.keySet()) {
            Integer index = measureIndex.get(colKey);
            // A formula column has no index when filterCols dropped it or when it has no metric
            // entry.
            if (index == null) {
                continue;
            }
            Iexpression iexpression = expression.get(colKey);
            if (iexpression == null) {
                continue;
            }
            // The expression reads its operands from the context's current row and measure index.
            iexpression.setContext(context);
            BigDecimal calculate = iexpression.calculate();
            XSSFCell cell = row.getCell(index);
            cell.setCellValue(calculate.toString());
        }

    }

    //公式中引用了金额列时，公式列也按金额列处理.
    private void addNumberCol(String key, String formula, Set<String> currencyCols) throws Exception {
        // A column that is already currency needs no check.
        if (currencyCols.contains(key)) {
            return;
        }
        Stack<Character> operators = new Stack<>();
        operators.push('#');
        Stack<Object> operand = new Stack<>();

        // Converts the formula and collects the raw column keys it refers to; with none, the
        // column keeps its type.
        List<String> colKeys = ExpressionParseHelper.toNBL(formula, null, operators, operand);
        if (colKeys.size() == 0) {
            return;
        }
        // Keys get the "f" prefix to match currencyCols; for example a formula on columns 3 and 5
        // with "f5" currency makes this column currency.
        List<String> col_keys = colKeys.stream().map(e -> "f" + e).collect(Collectors.toList());
        col_keys.retainAll(currencyCols);
        if (col_keys.size() != 0) {
            currencyCols.add(key);
        }
    }


    /**
     * Removes from cols every column whose Entity or Account member fails checkDim and returns the
     * removed raw keys; with no show info nothing is removed.
     */
    private List<String> filterCols(Map<String, Map<String, String>> cols, Set<String> colDimNums,
                                    CentralAppShowInfo showInfo,
                                    IModelCacheHelper modelCacheHelper, Long datasetId) {
        List<String> colKeys = new ArrayList<>(16);
        // A null show info means no filtering at all.
        if (showInfo == null) {
            return colKeys;
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(bizModelId);
        // 获取读权限.
        Set<Long> permOrgIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId
                , viewIds.get("Entity"), DimMembPermType.READ, true);

        // Read-permitted member ids are fetched for Entity and Account in the business model
        // behind the dataset.
        Set<Long> permAccountIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Account.getNumber(), modelId, bizModelId
                , viewIds.get("Account"), DimMembPermType.READ, true);


        Set<Long> entitySet = showInfo.getEntitySet();
        Set<Long> accountSet = showInfo.getAccountSet();

        String entity = SysDimensionEnum.Entity.getNumber();
        String account = SysDimensionEnum.Account.getNumber();

        // When a dimension is one of the column dimensions, columns are checked against the show
        // info; when it is not, they are checked against read permission.
        boolean hasAccount = colDimNums.contains(SysDimensionEnum.Account.getNumber());
        boolean hasEntity = colDimNums.contains(SysDimensionEnum.Entity.getNumber());
        for (Map.Entry<String, Map<String, String>> col : cols.entrySet()) {
            String key = col.getKey();
            Map<String, String> dims = col.getValue();
            // A column is kept only if both checks pass; for example Entity in colDimNums, member
            // id 101 and entitySet {101, 102} keeps it, while a null entitySet drops it.
            if (!(checkDim(dims, entitySet, permOrgIds, !hasEntity, entity, modelCacheHelper, viewIds)
                    && checkDim(dims, accountSet, permAccountIds, !hasAccount, account, modelCacheHelper, viewIds))) {
                colKeys.add(key);
            }
        }
        // Removal happens after the loop so cols is not changed while it is being iterated.
        colKeys.forEach(cols::remove);
        return colKeys;
    }

    /**
     * Removes rows whose Entity or Account member is outside the show info sets; no permission
     * check is made here, and a null show info or null set lets every row through.
     */
    private List<String> filterRows(Map<String, Map<String, String>> cols, CentralAppShowInfo showInfo,
                                    IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        List<String> colKeys = new ArrayList<>(16);
        if (showInfo == null) {
            return colKeys;
        }

        Set<Long> entitySet = showInfo.getEntitySet();
        Set<Long> accountSet = showInfo.getAccountSet();

        String entity = SysDimensionEnum.Entity.getNumber();
        String account = SysDimensionEnum.Account.getNumber();
        for (Map.Entry<String, Map<String, String>> col : cols.entrySet()) {
            String key = col.getKey();
            Map<String, String> dims = col.getValue();
            // A row passes when each of the two dimensions is absent or its member id is in the
            // corresponding set.
            if (!(checkDim(dims, entitySet, entity, modelCacheHelper, viewIds)
                    && checkDim(dims, accountSet, account, modelCacheHelper, viewIds))) {
                colKeys.add(key);
            }
        }
        colKeys.forEach(cols::remove);
        return colKeys;
    }

    /**
     * Returns true when the map has no member for the dimension; otherwise the member must resolve
     * in the cache.
     */
    private boolean checkDim(Map<String, String> dims, Set<Long> memberSet, Set<Long> permSet, boolean checkPerm,
                             String dim,
                             IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        String entityNumber = dims.get(dim);
        if (StringUtils.isNotEmpty(entityNumber)) {
            Member member = modelCacheHelper.getMember(dim, viewIds.get(dim), entityNumber);
            Long entityId = member.getId();
            // In permission mode a null permission set allows every member; in show-info mode a
            // null set allows none.
            return checkPerm ? permSet == null || permSet.contains(entityId) : memberSet != null && memberSet.contains(entityId);
        }
        return true;
    }

    /**
     * A dimension without a member, or a null set, passes; otherwise the member id must be in the
     * set.
     */
    private boolean checkDim(Map<String, String> dims, Set<Long> memberSet, String dim,
                             IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        String entityNumber = dims.get(dim);
        // The member is looked up only when both the number and the set are present.
        if (StringUtils.isNotEmpty(entityNumber) && memberSet != null) {
            Member member = modelCacheHelper.getMember(dim, viewIds.get(dim), entityNumber);
            Long entityId = member.getId();
            return memberSet.contains(entityId);
        }
        return true;
    }


    // 递归获取根行.
    private List<StatisticRow> getRootRows(List<StatisticRow> rows, Map<String, Map<String, String>> notDetailRows,
                                           Map<String, Map<String, String>> others,
                                           Map<String, String> colMetric, IModelCacheHelper modelCacheHelper,
                                           Map<String, Long> viewIds, String statisticsDim,
                                           Set<String> ignoreAggKeys) {
        //换一种理解，在所有的行中，针对某个有数据的单元格，getParentRows的中间节点是这个单元格多个父成员，
        // 由于下层的父成员是上层的子成员，所以是寻找唯一父成员. 最终到根节点.


        updateNotDetailRows(rows, notDetailRows, others, colMetric);
        // Each round first folds matching non-detail rows into the current nodes, then builds
        // their parents one level up. When getParentRows returns nothing, the current list is the
        // root list. For example, nodes at level 4 give parents at level 3, then level 2, and then
        // the recursion stops.
        List<StatisticRow> parentRows = getParentRows(rows, modelCacheHelper, viewIds, statisticsDim, colMetric,
                ignoreAggKeys);
        // Every node of the previous level becomes a child of some returned parent, so the roots
        // carry the whole tree.
        return parentRows.size() == 0 ? rows : getRootRows(parentRows, notDetailRows, others, colMetric, modelCacheHelper
                , viewIds,
                statisticsDim,ignoreAggKeys);
    }

    //在向上寻找父节点的时候，如果节点的维度成员刚好与非明细行一致，把非明细行的值合并到该节点，并从非明细行中移除.
    private void updateNotDetailRows(List<StatisticRow> rows, Map<String, Map<String, String>> notDetailRows,
                                     Map<String, Map<String, String>> others, Map<String, String> colMetric) {
        // Loops over a copy because matched entries are removed from notDetailRows during the
        // loop.
        Map<String, Map<String, String>> tmp = new HashMap<>(notDetailRows);
        for (Map.Entry<String, Map<String, String>> entry : tmp.entrySet()) {
            String index = entry.getKey();
            Map<String, String> value = entry.getValue();

            // A non-detail row matches a node only when their dimension maps are equal.
            StatisticRow rowInList = getRowInList(rows, value);
            if (rowInList != null) {
                // The row's values are taken out of others so they are not counted again. Summable
                // metric columns are added to the node first, and then non-empty values of columns
                // with no metric type overwrite the node's values.
                Map<String, String> remove = others.remove(index);
                // 先把所有有效的度量列加起来.
                updateOtherMapValue(rowInList.getOthers(), remove, colMetric, null);
                // 再把无效的度量列加到当前行中.
                updateNotMetricValue(rowInList.getOthers(), remove, colMetric);
                // Removed here so later rounds and fillNotDetailDataToSheet no longer see this
                // row.
                notDetailRows.remove(index);
            }
        }
    }

    /**
     * Copies only non-empty values of columns with no metric type; existing values in the target
     * are overwritten.
     */
    private void updateNotMetricValue(Map<String, String> others_toAdd, Map<String, String> others,
                                      Map<String, String> colMetric) {
        others.forEach((key, value) -> {
            String metricTypeIndex = colMetric.get(key);
            if (StringUtils.isEmpty(metricTypeIndex) && StringUtils.isNotEmpty(value)) {
                others_toAdd.put(key, value);
            }
        });
    }


    /**
     * Builds the nodes one level above rows. Each row is paired with the first later row that has
     * the same other members and the same parent, and that partner is marked as used. Rows with no
     * partner are lifted on their own. Parents with equal dimension maps are merged.
     */
    private List<StatisticRow> getParentRows(List<StatisticRow> rows, IModelCacheHelper modelCacheHelper,
                                             Map<String, Long> viewIds, String statisticsDim,
                                             Map<String, String> colMetric,
                                             Set<String> ignoreAggKeys) {
        List<StatisticRow> parentRows = new ArrayList<>(16);
        List<Integer> hasUsedList = new ArrayList<>(16);
        // The first node's level stands for the whole list; at level 2 or above, or with no rows,
        // no parents are built, which ends getRootRows.
        if (rows.size() == 0 || rows.get(0).getLevel() <= 2) {
            //当前层级为第二层，所以不需要寻找父节点,直接递归结束.
            return new ArrayList<>(16);
        }

        // Example: siblings A, B, C; A pairs with B into parent P, B is skipped, C has no later
        // partner and is lifted alone into P', which merges into P, so P holds A, B and C.
        for (int i = 0; i < rows.size(); i++) {
            if (hasUsedList.contains(i)) {
                continue;
            }
            boolean hasCommonParent = false;
            StatisticRow row = rows.get(i);
            // Only later rows are tried, and the search stops at the first partner found.
            for (int j = i + 1; j < rows.size(); j++) {
                StatisticRow statisticRow = rows.get(j);
                StatisticRow parentRow = getCommonParentRow(row, statisticRow, colMetric, modelCacheHelper, viewIds,
                        statisticsDim,ignoreAggKeys);
                if (parentRow == null) {
                    continue;
                }
                hasCommonParent = true;
                // Only the partner index is marked; row i is never reached again because later
                // iterations start after it.
                hasUsedList.add(j);
                // 判断当前父成员行的维度信息，是否已经在parentRows中，如果存在，则把当前的父成员行值进行累加.
                StatisticRow rowInList = getRowInList(parentRows, parentRow.getRows());
                if (rowInList == null) {
                    parentRows.add(parentRow);
                } else {
                    // 把parentRow累加到对应的rowInList中去.
                    updateChildInfo(rowInList, parentRow, colMetric,ignoreAggKeys);
                }
                break;
            }
            if (!hasCommonParent) {
                // 如果当前行没有找到相同的父行，就需要继续创建父行.
                StatisticRow parentRow = getParentRow(row, statisticsDim, modelCacheHelper, viewIds, row.getLevel() - 1,
                        colMetric);
                StatisticRow rowInList = getRowInList(parentRows, parentRow.getRows());
                if (rowInList == null) {
                    parentRows.add(parentRow);
                } else {
                    updateChildInfo(rowInList, parentRow, colMetric,ignoreAggKeys);
                }
            }
        }
        return parentRows;
    }

    /**
     * Returns null unless both rows have the same members outside the statistics dimension and
     * their statistics members share a parent.
     */
    private StatisticRow getCommonParentRow(StatisticRow row, StatisticRow statisticRow, Map<String, String> colMetric,
                                            IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                            String statisticsDim,
                                            Set<String> ignoreAggKeys) {
        StatisticRow parentRow = null;
        Map<String, String> rows_first = row.getRows();
        Map<String, String> rows_second = statisticRow.getRows();
        // Rows with different other members belong to different branches and are never merged.
        if (checkOtherDimSame(rows_first, rows_second, statisticsDim)) {
            Member member_first = row.getMember();
            Member member_second = statisticRow.getMember();
            Member parentMember = getParentMember(member_first, member_second, modelCacheHelper, viewIds);
            if (parentMember != null) {
                parentRow = new StatisticRow();
                Map<String, String> rows_parent = new HashMap<>(rows_first);
                rows_parent.put(statisticsDim, parentMember.getNumber());
                parentRow.setMember(parentMember);
                parentRow.setRows(rows_parent);

                // The parent starts with the first row's metric-typed values, so non-summable
                // metric values come from the first row.
                Map<String, String> otherMap_new = new HashMap<>(16);
                row.getOthers().entrySet().stream().filter(e -> colMetric.containsKey(e.getKey()))
                        .forEach(e -> otherMap_new.put(e.getKey(), e.getValue()));
                // Summable values of the second row are added; columns in ignoreAggKeys add zero,
                // so for example first f1=100, second f1=50 gives 150, or 100 when f1 is ignored.
                updateOtherMapValue(otherMap_new, statisticRow.getOthers(), colMetric,ignoreAggKeys);

                parentRow.setOthers(otherMap_new);

                List<StatisticRow> children = parentRow.getChildren();
                children.add(row);
                children.add(statisticRow);
            }
        }
        return parentRow;
    }

    //需要判断两个成员是否是同一个父成员.
    private Member getParentMember(Member first, Member second, IModelCacheHelper modelCacheHelper,
                                   Map<String, Long> viewIds) {
        // Requires the first member to have a parent number; unequal parent numbers mean no common
        // parent.
        String parentNumber = first.getParentNumber();
        if (!parentNumber.equals(second.getParentNumber())) {
            return null;
        }
        return modelCacheHelper.getMember(first.getDimension().getNumber(),
                viewIds.get(first.getDimension().getNumber()), parentNumber);
    }


    /**
     * Rows compare as the same when they have the same size and equal members on every key except
     * the statistics dimension; for example {E:e1, S:s1} and {E:e1, S:s2} are the same.
     */
    private boolean checkOtherDimSame(Map<String, String> rows_first, Map<String, String> rows_second,
                                      String statisticsDim) {
        boolean isSame = true;
        // A different key count means different dimensions, so they are never the same.
        if (rows_first.size() != rows_second.size()) {
            isSame = false;
        } else {
            for (Map.Entry<String, String> row : rows_first.entrySet()) {
                String key = row.getKey();
                String value = row.getValue();
                // The statistics dimension is skipped because it is the dimension being rolled up.
                if (statisticsDim.equals(key)) {
                    continue;
                }
                String value_compare = rows_second.get(key);
                if (!value.equals(value_compare)) {
                    isSame = false;
                    break;
                }
            }
        }
        return isSame;
    }


    /**
     * Writes each root's subtree below currentRow and tracks inserted rows and their members so
     * later nodes can find rows to add into.
     */
    private void fillData(XSSFSheet sheet, List<StatisticRow> rootRows, List<BaseExportCol> rowInfos,
                          Map<String, Map<String, String>> notDetailRows, Map<String, Map<String, String>> others,
                          List<String> statisticsDims,
                          IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                          Map<String, Map<String, Integer>> colIndexes,
                          Map<String, String> colMetric, String definedDimension, int currentRow,
                          Set<String> notAggKey4DefDim) {

        // 从当前行开始往下填数据,同时把树形结构的展开,
        // 判断这一行相关的非明细行是否比当前行的级别更低，如果更低就向下再插入相应的行.
        List<Integer> insertRowIndexes = new ArrayList<>(16);
        // 用于判断模板中已经填入的所有的数据行的维度信息.
        Map<Integer, Map<String, String>> rowDimMapInSheet = new HashMap<>(16);

        // For each root: the defined-dimension row first, then related non-detail rows, then the
        // root's own row, then its descendants; each helper returns the last row index it wrote.
        for (StatisticRow rootRow : rootRows) {
            // 填入非明细行，如果已经存在行，走合计的逻辑.
            currentRow = addDefinedRowToSheet(sheet, rootRow, rowInfos, modelCacheHelper, viewIds, statisticsDims,
                    colIndexes, insertRowIndexes, rowDimMapInSheet, colMetric, currentRow, definedDimension, 0,
                    notAggKey4DefDim);
            // 填入非明细行.
            currentRow = fillNotDetailDataToSheet(sheet, rootRow, rowInfos, notDetailRows, others, modelCacheHelper
                    , viewIds, statisticsDims,
                    colIndexes, colMetric, insertRowIndexes, rowDimMapInSheet, definedDimension, currentRow, 0);

            // The root row is written at the next free index with level 0.
            fillRowDataToSheet(sheet, rootRow.getRows(), rowInfos, rootRow.getOthers(), statisticsDims,
                    modelCacheHelper, viewIds, definedDimension, ++currentRow, 0);

            // Descendant levels are measured from the root's level.
            int rowIndex = fillChildRows(sheet, rootRow, rowInfos, modelCacheHelper, viewIds, notDetailRows, others,
                    statisticsDims,
                    colIndexes, colMetric, insertRowIndexes, rowDimMapInSheet, currentRow, definedDimension,
                    rootRow.getLevel(),notAggKey4DefDim);
            if (currentRow != rowIndex) {
                currentRow = rowIndex;
            }
        }
    }

    /**
     * Adds a node's metric-typed values to the sheet. A defined-dimension summary row is found by
     * its members or inserted below rowIndex. Inserted rows whose statistics members are ancestors
     * of the node's are then added to, and the index of the last written row is returned.
     */
    private int addDefinedRowToSheet(XSSFSheet sheet, StatisticRow rootRow, List<BaseExportCol> rowInfos,
                                     IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                     List<String> statisticsDims,
                                     Map<String, Map<String, Integer>> colIndexes, List<Integer> insertRowIndexes,
                                     Map<Integer, Map<String, String>> rowDimMapInSheet, Map<String, String> colMetric,
                                     int rowIndex, String definedDimension, int level,
                                     Set<String> notAggKey4DefDim) {
        // -2 means no defined dimension, -1 means no matching row (a new one was written), and any
        // other value is the row index that was added to.
        int existRowIndex = -2;
        Map<String, String> rowsBase = rootRow.getRows();
        Map<String, String> others = rootRow.getOthers();
        Map<String, String> otherMap_new = new HashMap<>(16);
        others.entrySet().stream().filter(e -> colMetric.containsKey(e.getKey()))
                .forEach(e -> otherMap_new.put(e.getKey(), e.getValue()));



        // Only measure columns are accumulated; text and NumberC columns are not touched here.
        Map<String, Integer> dimensionIndex = colIndexes.get("dimension");
        Map<String, Integer> measureIndex = colIndexes.get("measure");

        //1. 构建一个只有非明细维度的行，如果存在相同的维度完全相同的行，直接增加数据.
        if (StringUtils.isNotEmpty(definedDimension)) {
            // A copy is used so the node's own map stays unchanged.
            Map<String, String> rows = new HashMap<>(rowsBase);
            // The defined dimension maps to its own number, which marks a summary row across all
            // its members.
            rows.put(definedDimension, definedDimension);
            existRowIndex = getRowIndexInSheet(sheet, rows, dimensionIndex, rowDimMapInSheet, insertRowIndexes);
            // A new row is written at rowIndex+1 and recorded as inserted so later nodes can find
            // it.
            if (existRowIndex == -1) {
                // 不存在，就往下添加一行，然后添加数据.
                rowIndex++;

                fillRowDataToSheet(sheet, rows, rowInfos, otherMap_new, statisticsDims, modelCacheHelper, viewIds,
                        definedDimension, rowIndex, level);
                insertRowIndexes.add(rowIndex);
                rowDimMapInSheet.put(rowIndex, rows);
            } else {
                // 存在，就向存在的行值累加.
                addValueToDefinedRow(sheet, otherMap_new, measureIndex, existRowIndex,notAggKey4DefDim);
            }
        }

        //2. 查找合计行中，同一个分项父节点的合计行，进行数值累加.
        List<Integer> indexes = getAdjustRowsInSheet(sheet, rowsBase, dimensionIndex, rowDimMapInSheet,
                statisticsDims, insertRowIndexes, modelCacheHelper, viewIds);
        // 去重.
        if (existRowIndex == -1) {
            // The cast makes List.remove drop the value, not the element at that position, so the
            // row just written is not added to twice.
            indexes.remove((Integer) rowIndex);
        } else if (existRowIndex != -2) {
            indexes.remove((Integer) existRowIndex);
        }
        // Every other related summary row also receives the node's values, except the columns
        // listed in notAggKey4DefDim.
        indexes.forEach(e -> addValueToDefinedRow(sheet, otherMap_new, measureIndex, e,notAggKey4DefDim));

        // rowIndex moves only when a new summary row was written.
        return rowIndex;
    }

    /**
     * Scans only rows this export inserted and returns those related to rowsBase in the statistics
     * dimensions.
     */
    private List<Integer> getAdjustRowsInSheet(XSSFSheet sheet, Map<String, String> rowsBase,
                                               Map<String, Integer> dimensionIndex,
                                               Map<Integer, Map<String, String>> rowDimMapInSheet,
                                               List<String> statisticsDims, List<Integer> insertRowIndexes,
                                               IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        List<Integer> rowIndexes = new ArrayList<>(16);
        // 先从明细中过滤非明细合并分项行.
        for (Integer insertRowIndex : insertRowIndexes) {
            // Cached members are used when present; otherwise they are read back from the row's
            // dimension cells.
            Map<String, String> dimMap = rowDimMapInSheet.get(insertRowIndex);
            // An empty cached map is treated the same as a missing one.
            if (dimMap == null || dimMap.size() == 0) {
                dimMap = getRowDimMapInSheet(sheet, dimensionIndex, insertRowIndex);
            }
            // Related means the first statistics member is equal and every statistics member in
            // the row is an ancestor or the same member of the base's.
            if (isNotDetailAdjustRow(dimMap, rowsBase, statisticsDims, modelCacheHelper, viewIds)) {
                //行数据
                rowIndexes.add(insertRowIndex);
            }
        }
        return rowIndexes;
    }

    /**
     * Every statistics dimension must pass, and the first one must match exactly. For example,
     * dims [S, T], base {S:a, T:t3} with long number t1!t2!t3, and a row {S:a, T:t2} with long
     * number t1!t2 is related.
     */
    private boolean isNotDetailAdjustRow(Map<String, String> dimMap, Map<String, String> rowsBase,
                                         List<String> statisticsDims, IModelCacheHelper modelCacheHelper,
                                         Map<String, Long> viewIds) {
        boolean isAdjustRow = true;
        // Stops at the first failing dimension.
        for (String statisticsDim : statisticsDims) {
            String member = dimMap.get(statisticsDim);
            String memberBase = rowsBase.get(statisticsDim);
            int index = statisticsDims.indexOf(statisticsDim);
            // The row must hold a member for each statistics dimension.
            if ((index == 0 && !member.equals(memberBase)) ||
                    !isHighLevel(statisticsDim, member, memberBase, modelCacheHelper, viewIds)) {
                isAdjustRow = false;
                break;
            }
        }
        return isAdjustRow;
    }

    /**
     * Compares long numbers split on '!'; the member counts as higher when all its segments appear
     * in the base member's segments, so the same member also passes.
     */
    private boolean isHighLevel(String dimNumber, String memberNumber, String memberBaseNumber,
                                IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber);
        if (member == null) {
            return false;
        }
        // Members not found in the cache make the check false.
        List<String> memberLongNumbers = Arrays.asList(member.getLongNumber().split("!"));
        Member memberBase = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberBaseNumber);
        if (memberBase == null) {
            return false;
        }
        List<String> longNumbers = Arrays.asList(memberBase.getLongNumber().split("!"));
        // containsAll ignores order, so the check is on segment membership only.
        return longNumbers.containsAll(memberLongNumbers);
    }


    /**
     * Reads the string value of each dimension column in the row; the row and cells must exist.
     */
    private Map<String, String> getRowDimMapInSheet(XSSFSheet sheet, Map<String, Integer> dimensionIndex,
                                                    Integer insertRowIndex) {
        Map<String, String> dimMap = new HashMap<>(16);
        XSSFRow row = sheet.getRow(insertRowIndex);
        for (Map.Entry<String, Integer> dimColInfo : dimensionIndex.entrySet()) {
            String key = dimColInfo.getKey();
            Integer index = dimColInfo.getValue();
            XSSFCell cell = row.getCell(index);
            String value = cell.getStringCellValue();
            dimMap.put(key, value);
        }
        return dimMap;
    }

    /**
     * Adds the node's values into an existing row's measure cells, skipping columns in
     * notAggKey4DefDim.
     */
    private void addValueToDefinedRow(XSSFSheet sheet, Map<String, String> others, Map<String, Integer> colIndexes,
                                      int existRowIndex, Set<String> notAggKey4DefDim) {
        XSSFRow row = sheet.getRow(existRowIndex);
        for (Map.Entry<String, Integer> colInfo : colIndexes.entrySet()) {
            String key = colInfo.getKey();
            // Skipped columns keep the value already in the row.
            if(notAggKey4DefDim != null && notAggKey4DefDim.contains(key)){
                continue;
            }
            Integer index = colInfo.getValue();
            XSSFCell cell = row.getCell(index);
            String value = cell.getStringCellValue();
            String value_add = others.get(key);
            BigDecimal bigDecimal = ConvertUtils.toDecimal(value);
            BigDecimal bigDecimal_add = ConvertUtils.toDecimal(value_add);
            // A cell changes only if both values parse; for example "200" plus "50" gives "250",
            // while an empty cell stays empty.
            if (bigDecimal != null && bigDecimal_add != null) {
                BigDecimal afterCal = bigDecimal_add.add(bigDecimal);
                cell.setCellValue(afterCal.toString());
            }
        }
    }

    /**
     * Writes the non-detail rows tied to a node. Each value is added into inserted rows for the
     * same or ancestor members; when none of them has exactly its members, a new row is inserted
     * below rowIndex. The index of the last written row is returned.
     */
    private int fillNotDetailDataToSheet(XSSFSheet sheet, StatisticRow row, List<BaseExportCol> rowInfos,
                                         Map<String, Map<String, String>> notDetail_rows,
                                         Map<String, Map<String, String>> others,
                                         IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                         List<String> statisticsDims,
                                         Map<String, Map<String, Integer>> colIndexes, Map<String, String> colMetric,
                                         List<Integer> insertRowIndexes,
                                         Map<Integer, Map<String, String>> rowDimMapInSheet,
                                         String definedDimension, int rowIndex, int level) {
        // 1. 查找同一分项维度下，非明细成员的所有的成员.
        List<StatisticRow> notDetailRows = getCurRowRelateNotDetailRows(row.getRows(), notDetail_rows, others,
                modelCacheHelper,
                viewIds, statisticsDims);
        // The node's values, used for new non-detail rows.
        Map<String, String> othersMap = row.getOthers();
        // 2. 遍历所有的非明细行，寻找当前已填入的行是否存在其是非明细行的父行，如果有，则修改对应单元格的值，没有则往下添加非明细行.
        for (StatisticRow notDetailRow : notDetailRows) {
            // Returns true when an inserted row with exactly these members already exists and
            // received the values.
            boolean containSelf = addValuesToAncestorRow(sheet, notDetailRow.getRows(), notDetailRow.getOthers(),
                    colIndexes,
                    insertRowIndexes, rowDimMapInSheet, modelCacheHelper, viewIds);
            // With no row of its own, the non-detail row is written as a new row.
            if (!containSelf) {
                // 把二级合并行的数据覆盖到非明细分项行中.
                Map<String, String> other_tmp = new HashMap<>(notDetailRow.getOthers());
                // The node's summable values are added into a copy of the non-detail row's values,
                // so the stored map is not changed.
                updateOtherMapValue(other_tmp, othersMap, colMetric, null);
                Map<String, String> rows = notDetailRow.getRows();
                // Each new row goes one below the last written row.
                rowIndex++;
                fillRowDataToSheet(sheet, rows, rowInfos, other_tmp, statisticsDims, modelCacheHelper,
                        viewIds, definedDimension, rowIndex, level);
                insertRowIndexes.add(rowIndex);
                rowDimMapInSheet.put(rowIndex, rows);
            }
        }

        return rowIndex;
    }

    /**
     * Adds a non-detail row's values into every inserted row that is the same row or an ancestor
     * of it; text values are copied only into the same row.
     */
    private boolean addValuesToAncestorRow(XSSFSheet sheet, Map<String, String> rows, Map<String, String> othersMap,
                                           Map<String, Map<String, Integer>> colIndexes,
                                           List<Integer> insertRowIndexes,
                                           Map<Integer, Map<String, String>> rowDimMapInSheet,
                                           IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        boolean containSelf = false;
        Map<String, Integer> dimension = colIndexes.get("dimension");
        Map<String, Integer> measure = colIndexes.get("measure");
        Map<String, Integer> text = colIndexes.get("text");

        // Only rows written by this export are considered.
        for (Integer insertRowIndex : insertRowIndexes) {
            XSSFRow row = sheet.getRow(insertRowIndex);
            Map<String, String> dimMap = rowDimMapInSheet.get(insertRowIndex);
            // 获取当前需要累加的行，目前只支持同节点下多个分项成员汇总，不支持其分项维度的父节点多个分项成员汇总.
            // 如果行的非明细分项维度成员是其祖先节点，需要把非明细分项节点的值也要累加到该汇总行的祖先行上，如果本身就是汇总行，则需要直接累加到本行.
            if (dimMap == null || dimMap.size() == 0) {
                if (dimMap == null) {
                    dimMap = new HashMap<>(16);
                }
                getDimInfoInSheet(row, dimMap, dimension);
            }
            // The comparison is by dimension members: equal maps give SELF, ancestor members give
            // ANCESTOR, anything else NO_RELATE.
            RowType rowType = getRowType(dimMap, rows, modelCacheHelper, viewIds);
            if (RowType.NO_RELATE == rowType) {
                continue;
            }
            // On the same row, text columns take the new values as they are.
            if (RowType.SELF == rowType) {
                updateSheetRowValue(row, othersMap, text, false);
                containSelf = true;
            }
            // Measure values are added into both same and ancestor rows.
            updateSheetRowValue(row, othersMap, measure, true);
        }
        return containSelf;
    }

    /**
     * Fills the given map in place; dimension columns with no cell are left out of the map.
     */
    private void getDimInfoInSheet(XSSFRow row, Map<String, String> dimMap, Map<String, Integer> dimension) {
        for (Map.Entry<String, Integer> dimensionEntry : dimension.entrySet()) {
            String key = dimensionEntry.getKey();
            Integer value = dimensionEntry.getValue();
            XSSFCell cell = row.getCell(value);
            // Missing cells are skipped, so the map can have fewer keys than the dimension index.
            if (cell == null) {
                continue;
            }
            String cellValue = cell.getStringCellValue();
            dimMap.put(key, cellValue);
        }
    }

    /**
     * Compares a sheet row's members with a target's. Equal maps give SELF. Maps of different
     * size, or an empty target, give NO_RELATE. Otherwise each differing member of the sheet row
     * must be a segment of the target member's long number.
     */
    private RowType getRowType(Map<String, String> dimMap, Map<String, String> rows,
                               IModelCacheHelper modelCacheHelper,
                               Map<String, Long> viewIds) {
        RowType rowType = RowType.NO_RELATE;
        if (dimMap == null) {
            return rowType;
        }
        // Map equality compares every key and value, so the row has exactly the target's members.
        if (dimMap.equals(rows)) {
            rowType = RowType.SELF;
        } else {
            // Rows over different dimensions cannot be related.
            if (rows == null || rows.size() == 0 || rows.size() != dimMap.size()) {
                return rowType;
            }
            rowType = RowType.ANCESTOR;

            for (Map.Entry<String, String> row : rows.entrySet()) {
                String dimKey = row.getKey();
                String memberNumber = row.getValue();

                String compareMember = dimMap.get(dimKey);
                // Equal members need no tree check.
                if (memberNumber.equals(compareMember)) {
                    continue;
                }
                Member member = modelCacheHelper.getMember(dimKey, viewIds.get(dimKey), memberNumber);
                if (member != null) {
                    String longNumber = member.getLongNumber();
                    List<String> ancestors = Arrays.asList(longNumber.split("!"));
                    // Example: target {E:e1, A:a11} with long number a!a1!a11 and row {E:e1, A:a1}
                    // gives ANCESTOR; row {E:e1, A:b} gives NO_RELATE.
                    if (!ancestors.contains(compareMember)) {
                        rowType = RowType.NO_RELATE;
                        break;
                    }
                }
            }
        }
        return rowType;
    }


    //查找当前需要填入的行是否已经在excel中存在了
    private int getRowIndexInSheet(XSSFSheet sheet, Map<String, String> rows, Map<String, Integer> dimColIndexes,
                                   Map<Integer, Map<String, String>> rowDimMapInSheet,
                                   List<Integer> insertRowIndexes) {
        // Returns the first inserted row whose members equal rows exactly, or -1; rows not
        // inserted by this export are never matched.
        int existRowIndex = -1;
        for (Integer insertIndex : insertRowIndexes) {
            Map<String, String> rowMap = rowDimMapInSheet.get(insertIndex);
            if (rowMap == null || rowMap.size() == 0) {
                rowMap = getRowDimMapInSheet(sheet, dimColIndexes, insertIndex);
            }
            // Equality requires the same keys as well as the same values.
            if (rows.equals(rowMap)) {
                existRowIndex = insertIndex;
                break;
            }
        }
        return existRowIndex;
    }

    /**
     * Writes values from others into the indexed cells of one row; every column in the index is
     * written, even when others has no value for it.
     */
    private void updateSheetRowValue(XSSFRow row, Map<String, String> others, Map<String, Integer> colIndexes,
                                     boolean isMetric) {
        for (Map.Entry<String, Integer> colInfo : colIndexes.entrySet()) {
            String key = colInfo.getKey();
            Integer index = colInfo.getValue();
            XSSFCell cell = row.getCell(index);
            String value_add = others.get(key);
            // For measures, two numeric values are summed; otherwise the new value replaces the
            // cell.
            if (isMetric) {
                String value = cell.getStringCellValue();
                BigDecimal bigDecimal = ConvertUtils.toDecimal(value);
                BigDecimal bigDecimal_add = ConvertUtils.toDecimal(value_add);
                if (bigDecimal != null && bigDecimal_add != null) {
                    BigDecimal afterCal = bigDecimal_add.add(bigDecimal);
                    cell.setCellValue(afterCal.toString());
                } else {
                    // When either side is not numeric, the new value (possibly absent) overwrites
                    // the old one.
                    cell.setCellValue(value_add);
                }
            } else {
                cell.setCellValue(value_add);
            }
        }
    }

    /**
     * Assigns sheet column positions by walking the columns in order. Each dimension column takes
     * two positions, and its first one is recorded. A column whose "f" key has a metric type
     * becomes a measure; otherwise NumberC and Text columns get their own groups and any other
     * column only takes a position.
     */
    private Map<String, Map<String, Integer>> getAllColIndex(List<BaseExportCol> rowInfos, Set<String> colKeys) {
        Map<String, Map<String, Integer>> colIndexes = new HashMap<>(16);
        Map<String, Integer> dimColIndex = new HashMap<>(16);
        Map<String, Integer> measureColIndex = new HashMap<>(16);
        Map<String, Integer> numberCColIndex = new HashMap<>(16);
        Map<String, Integer> textColIndex = new HashMap<>(16);

        // Starts at -1 so the first ++index gives 0.
        int index = -1;
        for (BaseExportCol rowInfo : rowInfos) {
            ColumnEnum columnEnum = rowInfo.getRowType();
            String number = rowInfo.getNumber();
            // Example: dims Entity and Account, then metric column 1, text 2 and NumberC 3 give
            // Entity 0, Account 2, f1 4, f2 5, f3 6.
            if (isDimensionColumn(columnEnum)) {
                dimColIndex.put(number, ++index);
                // 维度列后面还占用一列.
                index++;
                continue;
            }

            // Only columns with a metric type become measures, so they are the only ones summed,
            // scaled or blanked as measures.
            if (colKeys.contains("f" + number)) {
                measureColIndex.put("f" + number, ++index);
            } else if (ColumnEnum.NumberC == columnEnum) {
                numberCColIndex.put("f" + number, ++index);
            } else if (ColumnEnum.Text == columnEnum) {
                textColIndex.put("f" + number, ++index);
            } else {
                //其他类型的列也要占用列序号
                index++;
            }

        }
        colIndexes.put("dimension", dimColIndex);
        colIndexes.put("measure", measureColIndex);
        colIndexes.put("numberC", numberCColIndex);
        colIndexes.put("text", textColIndex);

        return colIndexes;
    }

    /**
     * Finds the non-detail rows for a node's members by trying every combination of ancestors in
     * the other statistics dimensions.
     */
    private List<StatisticRow> getCurRowRelateNotDetailRows(Map<String, String> rows,
                                                            Map<String, Map<String, String>> notDetailRows,
                                                            Map<String, Map<String, String>> others,
                                                            IModelCacheHelper modelCacheHelper,
                                                            Map<String, Long> viewIds,
                                                            List<String> statisticsDims) {

        List<StatisticRow> statisticRows = new ArrayList<>(16);
        // With only one statistics dimension there are no other dimensions to combine, so the list
        // is empty.
        if (statisticsDims.size() <= 1) {
            return statisticRows;
        }
        // Each other statistics dimension contributes the segments of its member's long number.
        List<Pair<String, List<String>>> parentNumberList = getParentNumberList(statisticsDims, rows, modelCacheHelper
                , viewIds);
        // Builds every combination of those segments into full dimension maps.
        statisticRows.addAll(getAllParentRows(parentNumberList, rows, 0));
        // Only combinations that are still in notDetailRows are kept, and they are removed there.
        statisticRows = replaceByNotDetailRows(statisticRows, notDetailRows, others);
        return statisticRows;
    }

    /**
     * Keeps only nodes whose members equal a non-detail row. The matched row is removed from
     * notDetailRows so it is written once, and its stored values go onto the node.
     */
    private List<StatisticRow> replaceByNotDetailRows(List<StatisticRow> statisticRows,
                                                      Map<String, Map<String, String>> notDetailRows,
                                                      Map<String, Map<String, String>> others) {
        // Iterates the original list while removing from a copy, avoiding changes to the list
        // being iterated.
        List<StatisticRow> rows = new ArrayList<>(statisticRows);
        for (StatisticRow statisticRow : statisticRows) {
            String index = getRowIndexInMap(statisticRow, notDetailRows);
            if (StringUtils.isEmpty(index)) {
                rows.remove(statisticRow);
            } else {
                // Removing the entry means later nodes cannot claim the same non-detail row.
                notDetailRows.remove(index);
                // The node gets a copy of the stored values only when others has entries.
                if (CollectionUtils.isNotEmpty(others)) {
                    Map<String, String> otherValues = new HashMap<>(others.get(index));
                    statisticRow.setOthers(otherValues);
                }
            }
        }
        return rows;
    }

    /**
     * Returns the key of the first non-detail row whose members equal the node's, or null.
     */
    private String getRowIndexInMap(StatisticRow statisticRow,
                                    Map<String, Map<String, String>> notDetailRows) {
        String index = null;
        Map<String, String> rows = statisticRow.getRows();

        for (Map.Entry<String, Map<String, String>> notDetailRow : notDetailRows.entrySet()) {
            Map<String, String> rowValue = notDetailRow.getValue();
            if (rows.equals(rowValue)) {
                index = notDetailRow.getKey();
                break;
            }
        }
        return index;
    }

    /**
     * Builds every combination of ancestor members across the listed dimensions, recursing one
     * dimension at a time. For example (T:[t, t1]) and (U:[u, u2]) give four maps: t/u, t/u2, t1/u
     * and t1/u2.
     */
    private List<StatisticRow> getAllParentRows(List<Pair<String, List<String>>> parentNumberList,
                                                Map<String, String> rows, int index) {
        List<StatisticRow> statisticRows = new ArrayList<>(16);
        Pair<String, List<String>> parentPair = parentNumberList.get(index);
        String dimNumber = parentPair.p1;
        List<String> parentNumbers = parentPair.p2;
        for (String parentNumber : parentNumbers) {
            Map<String, String> rowMap = new HashMap<>(rows);
            rowMap.put(dimNumber, parentNumber);
            // Deeper dimensions are expanded first; only the last dimension creates nodes.
            if (index < parentNumberList.size() - 1) {
                statisticRows.addAll(getAllParentRows(parentNumberList, rowMap, index + 1));
            } else {
                StatisticRow statisticRow = new StatisticRow();
                statisticRow.setRows(rowMap);
                statisticRows.add(statisticRow);
            }
        }
        return statisticRows;
    }

    /**
     * Skips index 0, the statistics dimension that drives the tree, and splits each other
     * dimension's long number on '!'.
     */
    private List<Pair<String, List<String>>> getParentNumberList(List<String> statisticsDims,
                                                                 Map<String, String> rows,
                                                                 IModelCacheHelper modelCacheHelper,
                                                                 Map<String, Long> viewIds) {
        List<Pair<String, List<String>>> parentNumberList = new ArrayList<>(16);
        // The row must hold a member for every other statistics dimension, and each member must
        // resolve.
        for (int i = 1; i < statisticsDims.size(); i++) {
            String statisticsDim = statisticsDims.get(i);
            String statisticsMember = rows.get(statisticsDim);
            Member member = modelCacheHelper.getMember(statisticsDim, viewIds.get(statisticsDim), statisticsMember);
            String longNumber = member.getLongNumber();
            String[] split = longNumber.split("!");
            // The segments keep their long-number order, from the top of the tree down.
            parentNumberList.add(new Pair(statisticsDim, Arrays.asList(split)));
        }
        return parentNumberList;
    }

    /**
     * Writes a node's children depth first: each child's defined row, non-detail rows, own row and
     * descendants. Returns the index of the last row written.
     */
    private int fillChildRows(XSSFSheet sheet, StatisticRow row, List<BaseExportCol> rowInfos,
                              IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                              Map<String, Map<String, String>> notDetail_rows,
                              Map<String, Map<String, String>> others, List<String> statisticsDims,
                              Map<String, Map<String, Integer>> colIndexes, Map<String, String> colMetric,
                              List<Integer> insertRowIndexes,
                              Map<Integer, Map<String, String>> rowDimMapInSheet, int rowIndex,
                              String definedDimension, int baseLevel,
                              Set<String> notAggKey4DefDim) {
        List<StatisticRow> children = row.getChildren();
        // Leaves write nothing and return the index unchanged.
        if (children.size() == 0) {
            return rowIndex;
        }
        for (StatisticRow child : children) {
            //相对根节点的层级.
            int level = child.getLevel() - baseLevel;
            // Each child gets a level relative to the root, so deeper children are written at
            // higher levels.
            rowIndex = addDefinedRowToSheet(sheet, child, rowInfos, modelCacheHelper, viewIds, statisticsDims,
                    colIndexes, insertRowIndexes, rowDimMapInSheet, colMetric, rowIndex, definedDimension, level,
                    notAggKey4DefDim);
            rowIndex = fillNotDetailDataToSheet(sheet, child, rowInfos, notDetail_rows, others, modelCacheHelper,
                    viewIds, statisticsDims,
                    colIndexes, colMetric, insertRowIndexes, rowDimMapInSheet, definedDimension, rowIndex, level);

            // The child's own row goes one below whatever the helpers above wrote.
            fillRowDataToSheet(sheet, child.getRows(), rowInfos, child.getOthers(), statisticsDims,
                    modelCacheHelper, viewIds, definedDimension, ++rowIndex, level);
            // baseLevel stays the root's level through the recursion.
            int afterRowIndex = fillChildRows(sheet, child, rowInfos, modelCacheHelper, viewIds, notDetail_rows,
                    others, statisticsDims,
                    colIndexes, colMetric, insertRowIndexes, rowDimMapInSheet, rowIndex, definedDimension, baseLevel,notAggKey4DefDim);
            // If descendants were written, rows from just below the child to the last descendant
            // are grouped and collapsed; for example child at 10, descendants to 14 groups 11 to
            // 14.
            if (afterRowIndex != rowIndex) {
                rowIndex++;
                // The group starts after the child row, so the child stays visible when the group
                // is collapsed.
                sheet.groupRow(rowIndex, afterRowIndex);
                sheet.setRowGroupCollapsed(rowIndex, true);
                rowIndex = afterRowIndex;
            }
        }
        return rowIndex;
    }


    // 获取所有的非明细成员的维度.
    private Map<String, Map<String, String>> getNotDetailRows(Map<String, Map<String, String>> rows,
                                                              IModelCacheHelper modelCacheHelper,
                                                              Map<String, Long> viewIds) {
        // Loops over a copy because entries with any non-detail member are moved out of rows
        // during the loop.
        Map<String, Map<String, String>> tmp = new HashMap<>(rows);
        Map<String, Map<String, String>> notDetailRows = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : tmp.entrySet()) {
            // isAllDetailMember decides; rows that pass stay in rows as detail rows.
            if (isAllDetailMember(entry.getValue(), modelCacheHelper, viewIds)) {
                continue;
            }
            notDetailRows.put(entry.getKey(), entry.getValue());
            rows.remove(entry.getKey());
        }
        return notDetailRows;
    }


    //只保留一个层级的明细成员行，其他非明细成员行，全部统计到该层级对应的父级成员上去.
    private List<StatisticRow> getCurrentLevelMembers(Map<String, Map<String, String>> rows,
                                                      Map<String, Map<String, String>> others,
                                                      Map<String, String> colMetric,
                                                      IModelCacheHelper modelCacheHelper,
                                                      Map<String, Long> viewIds,
                                                      String statisticsDim,
                                                      Set<String> ignoreAggKeys) {
        // 99 is a start value above any member level, so the first row sets the minimum.
        int minIndex = 99;
        List<StatisticRow> statisticRows = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            String index = row.getKey();
            Map<String, String> rowDimMap = row.getValue();
            Map<String, String> otherMap = others.get(index);
            if (otherMap == null) {
                otherMap = new HashMap<>(16);
            }
            String statisticMember = rowDimMap.get(statisticsDim);
            // The statistics member must resolve in the cache, since its level is read next.
            Member member = modelCacheHelper.getMember(statisticsDim, viewIds.get(statisticsDim), statisticMember);
            int level = member.getLevel();
            // A higher node (lower level number) lifts all nodes collected so far up to that
            // level, so the list always holds one level.
            if (level < minIndex) {
                minIndex = level;
                statisticRows = updateStatisticRows(statisticRows, statisticsDim, colMetric, ignoreAggKeys,
                        modelCacheHelper, viewIds, level);
            }
            // A row whose members equal a node already in the list, such as a parent built by
            // lifting, is not added again.
            if (!containRow(statisticRows, rowDimMap)) {
                StatisticRow statisticRow = new StatisticRow();
                statisticRow.setMember(member);
                statisticRow.setRows(rowDimMap);
                statisticRow.setOthers(otherMap);
                // Example: levels 4, 3, 4 in that order; the first row is added, then lifted to 3
                // when the level-3 row arrives, and the last row is lifted to 3 and merged.
                if (level == minIndex) {
                    statisticRows.add(statisticRow);
                } else {
                    // Deeper rows are lifted to the current minimum level and merged into an equal
                    // node if there is one.
                    StatisticRow parentRow = getParentRow(statisticRow, statisticsDim, modelCacheHelper, viewIds,
                            minIndex, colMetric);
                    Map<String, String> rows_parent = parentRow.getRows();

                    StatisticRow rowInList = getRowInList(statisticRows, rows_parent);
                    if (rowInList == null) {
                        statisticRows.add(parentRow);
                    } else {
                        // 把parentRow的数据更新累加到rowInList中.
                        updateChildInfo(rowInList, parentRow, colMetric,ignoreAggKeys);
                    }
                }
            }
        }
        return statisticRows;
    }

    /**
     * Moves the new node's children under the existing node and adds its summable values; children
     * are not checked for duplicates.
     */
    private void updateChildInfo(StatisticRow rowInList, StatisticRow parentRow,
                                 Map<String, String> colMetric,Set<String> ignoreAggKeys) {
        List<StatisticRow> children = rowInList.getChildren();
        children.addAll(parentRow.getChildren());
        updateOtherMapValue(rowInList.getOthers(), parentRow.getOthers(), colMetric,ignoreAggKeys);
    }

    /**
     * True when any node has exactly these members.
     */
    private boolean containRow(List<StatisticRow> statisticRows, Map<String, String> rowDimMap) {
        StatisticRow statisticRow = getRowInList(statisticRows, rowDimMap);
        return statisticRow != null;
    }

    /**
     * Linear scan returning the first node whose members equal the map, or null.
     */
    private StatisticRow getRowInList(List<StatisticRow> statisticRows,
                                      Map<String, String> rowDimMap) {
        StatisticRow statisticRow_result = null;
        for (StatisticRow statisticRow : statisticRows) {
            Map<String, String> rows = statisticRow.getRows();
            if (rows.equals(rowDimMap)) {
                statisticRow_result = statisticRow;
                break;
            }
        }
        return statisticRow_result;
    }

    // 之前找到的最低级别的分项行是没有父节点的，当找到更高一级的分项后，需要把最高级的行往上继续寻找父节点，知道和当前分项同级为止.
    private List<StatisticRow> updateStatisticRows(List<StatisticRow> statisticRows, String statisticsDim,
                                                   Map<String, String> colMetric,
                                                   Set<String> ignoreAggKeys,
                                                   IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                                   int level) {
        // Each node is lifted to the given level, and parents with the same members are merged so
        // every branch appears once.
        List<StatisticRow> statisticRows_new = new ArrayList<>(16);
        for (StatisticRow statisticRow : statisticRows) {
            StatisticRow parent = getParentRow(statisticRow, statisticsDim, modelCacheHelper, viewIds,
                    level, colMetric);
            Map<String, String> rows = parent.getRows();
            StatisticRow rowInList = getRowInList(statisticRows_new, rows);
            if (rowInList == null) {
                statisticRows_new.add(parent);
            } else {
                updateChildInfo(rowInList, parent, colMetric,ignoreAggKeys);
            }
        }
        return statisticRows_new;
    }

    //把可累加类型的度量列的值累加到others_toAdd中.
    private void updateOtherMapValue(Map<String, String> others_toAdd, Map<String, String> others,
                                     Map<String, String> colMetric,Set<String> ignoreColKeys) {
        // Only columns with a summable metric type are changed. Missing or non-numeric values
        // count as zero. Ignored columns add zero but still rewrite the target as a decimal
        // string; for example target "" and source "30" give "30".
        others.forEach((key, value) -> {
            String metricTypeIndex = colMetric.get(key);
            if (StringUtils.isNotEmpty(metricTypeIndex) && isCanAddType(metricTypeIndex)) {
                // For ignored columns the source value is dropped, so the target keeps what it
                // had.
                BigDecimal bigDecimal = ignoreColKeys != null && ignoreColKeys.contains(key) ? null
                        : ConvertUtils.toDecimal(value);
                if (bigDecimal == null) {
                    bigDecimal = new BigDecimal("0");
                }
                BigDecimal bigDecimal_toAdd = ConvertUtils.toDecimal(others_toAdd.get(key));
                if (bigDecimal_toAdd == null) {
                    bigDecimal_toAdd = new BigDecimal("0");
                }
                BigDecimal afterAdd = bigDecimal_toAdd.add(bigDecimal);
                others_toAdd.put(key, afterAdd.toString());
            }
        });
    }

    /**
     * Currency, non-monetary and rate metrics are summable; other metric types are copied, never
     * added.
     */
    private boolean isCanAddType(String metricTypeIndex) {
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(metricTypeIndex) ||
                MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricTypeIndex) ||
                MetricDataTypeEnum.RATE.getIndex().equals(metricTypeIndex);
    }

    //需要把当前级别所有的节点归属到同一个最小级别的父节点，直到比最小级别大1为止.
    private StatisticRow getParentRow(StatisticRow statisticRow, String statisticsDim,
                                      IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds, int level,
                                      Map<String, String> colMetric) {
        StatisticRow parentRow = null;
        Map<String, String> rowDimMap = statisticRow.getRows();
        Map<String, String> otherMap = statisticRow.getOthers();
        // Builds the parent node with the statistics member replaced by the parent's number and
        // the child's metric-typed values. The child is its only child, and it climbs until the
        // parent's level is at or above the target. For example, from level 5 to 3 it gives a
        // level-3 node over a level-4 node over the original.
        Member member = statisticRow.getMember();
        String parentNumber = member.getParentNumber();
        Member parent = modelCacheHelper.getMember(statisticsDim, viewIds.get(statisticsDim), parentNumber);
        Map<String, String> rowDimMap_new = new HashMap<>(rowDimMap);
        rowDimMap_new.put(statisticsDim, parent.getNumber());

        StatisticRow statisticRow_parent = new StatisticRow();
        statisticRow_parent.setMember(parent);
        statisticRow_parent.setRows(rowDimMap_new);

        // Only metric-typed values are carried up; values of columns with no metric type stay on
        // the child.
        Map<String, String> otherMap_new = new HashMap<>(16);
        if (otherMap != null) {
            otherMap.entrySet().stream().filter(e -> colMetric.containsKey(e.getKey()))
                    .forEach(e -> otherMap_new.put(e.getKey(), e.getValue()));
        }
        statisticRow_parent.setOthers(otherMap_new);
        List<StatisticRow> children = statisticRow_parent.getChildren();
        children.add(statisticRow);

        // Recursion continues while the parent is still below the target level.
        int level_parent = parent.getLevel();
        if (level_parent > level) {
            parentRow = getParentRow(statisticRow_parent, statisticsDim, modelCacheHelper, viewIds,
                    level, colMetric);
        } else {
            parentRow = statisticRow_parent;
        }
        return parentRow;
    }

    /**
     * A row is empty when it is null, has no cells, or has no non-empty string cell between its
     * first and last cell.
     */
    private boolean isRowEmpty(XSSFRow row) {
        boolean isEmpty = false;
        // && binds tighter than ||, so a non-null row counts as empty here only when it has no
        // cell range and no physical cells.
        if (row == null || (row.getLastCellNum() == 0 || row.getLastCellNum() == -1)
                && row.getPhysicalNumberOfCells() == 0) {
            isEmpty = true;
        } else {
            short firstCellNum = row.getFirstCellNum();
            short lastCellNum = row.getLastCellNum();
            // Stops at the first non-empty cell; a row whose cells are all null or "" stays empty.
            for (int i = firstCellNum; i < lastCellNum; i++) {
                XSSFCell cell = row.getCell(i);
                if (cell == null || StringUtils.isEmpty(cell.getStringCellValue())) {
                    isEmpty = true;
                    continue;
                }
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Queries OLAP once for every tree node with children and fills each aggregate column with the
     * matching stored value; columns with no match keep 0.
     */
    private Map<Map<String, String>, Map<String, BigDecimal>> getNoDetailOlapData(List<StatisticRow> rootRows, Long modelId, Long datasetId,
                                                                                  Map<String, String> hiddenDimMemMap, Map<String, Map<String, String>> cols, Long tempId) {
        Set<String> aggColumnKeys = new HashSet<>(16);
        //模板关于聚合的列配置
        List<ApplyTemplateColCfgEntity> colCfgList =
                ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateId(tempId);
        // Only columns whose aggregate setting is AGGREGATE are collected, by raw column key.
        for (ApplyTemplateColCfgEntity colCfgEntity : colCfgList) {
            String aggregate = colCfgEntity.getAggregate();
            String colKey = colCfgEntity.getColkey();
            if (ColCfgPropEnum.AGGREGATE.getValue().equals(aggregate)) {
                aggColumnKeys.add(colKey);
            }
        }
        //所有非明细行的维度成员
        List<Map<String, String>> noDetailDimMemRows = new ArrayList<>(16);
        // Nodes with children are the parent members whose stored values are needed.
        filterNoDetailRows(rootRows, noDetailDimMemRows);

        //所有成员
        Map<String, Set<String>> dimMembers = new HashMap<>(16);
        // Members of hidden dimensions, every column and every node are merged per dimension into
        // one query.
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        instance.mergeMap(hiddenDimMemMap, dimMembers);
        cols.values().forEach(value -> {
            instance.mergeMap(value, dimMembers);
        });

        //非明细数据行对应的聚合数据列映射
        Map<Map<String, String>, Map<String, BigDecimal>> rowAggColumnDataMap = new HashMap<>(16);
        // Each node starts at 0 for every aggregate column, so a missing OLAP cell reads as zero
        // later.
        noDetailDimMemRows.forEach(rowDimMemMap -> {
            Map<String, BigDecimal> aggColumnDataMap = new HashMap<>(aggColumnKeys.size());
            for (String aggColumnKey : aggColumnKeys) {
                aggColumnDataMap.put(aggColumnKey, new BigDecimal(0));
            }
            rowAggColumnDataMap.put(rowDimMemMap, aggColumnDataMap);
            instance.mergeMap(rowDimMemMap, dimMembers);
        });


        // A single query covers all nodes; results are matched in memory below.
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(
                new QueryRequest(modelId, datasetId, dimMembers));
        //OLAP取值后，将数据按行和聚合列对应
        for (BGCell bgCell : bgCells) {
            Map<String, String> olapMemberMap = bgCell.getMemberMap();
            BigDecimal olapValue = ConvertUtils.toDecimal(bgCell.getValue());
            // Every returned cell is checked against every node and aggregate column, so the work
            // grows with their product.
            for (Map.Entry<Map<String, String>, Map<String, BigDecimal>> rowEntry :
                    rowAggColumnDataMap.entrySet()) {
                Map<String, String> rowDimMembers = rowEntry.getKey();
                Map<String, BigDecimal> rowDataMap = rowEntry.getValue();
                for (Map.Entry<String, BigDecimal> entry : rowDataMap.entrySet()) {
                    String aggColumnKey = entry.getKey();
                    // The node's members and the column's fixed members together must describe the
                    // cell.
                    Map<String, String> colDimMembers = cols.get(aggColumnKey);
                    Map<String, String> dimMemberMap = new HashMap<>(rowDimMembers);
                    if (CollectionUtils.isNotEmpty(colDimMembers)) {
                        dimMemberMap.putAll(colDimMembers);
                    }
                    // A matching cell replaces the value, and null values never do.
                    if (olapValue != null && BgApplyBillUtils.getInstance().isSameDimMap(olapMemberMap, dimMemberMap)) {
                        rowDataMap.put(aggColumnKey, olapValue);
                    }
                }
            }
        }

        return rowAggColumnDataMap;
    }

    /**
     * For each node with children, recomputes its values from the non-detail rows below it and
     * then adds stored aggregate values, before moving on to its children.
     */
    private void replaceNoDetailData(List<StatisticRow> rootRows, Map<String, Map<String, String>> notDetailRowsCopy,
                                     Map<String, Map<String, String>> others,
                                     Map<Map<String, String>, Map<String, BigDecimal>> noDetailOlapData) {
        // Leaf nodes keep their values unchanged.
        for (StatisticRow rootRow : rootRows) {
            List<StatisticRow> children = rootRow.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                //1.先汇总下级非明细行的数据
                sumSubNoDetailData(rootRow, notDetailRowsCopy, others);
                //数据库中取的数据
                Map<String, String> row = rootRow.getRows();
                Map<String, BigDecimal> olapDataMap = noDetailOlapData.get(row);
                if (olapDataMap != null) {
                    //2.把数据库中取的聚合列数据累加到父节点
                    Map<String, String> rootOthers = rootRow.getOthers();
                    for (Map.Entry<String, String> entry : rootOthers.entrySet()) {
                        String fKey = entry.getKey();
                        // Drops the "f" prefix, since the OLAP map uses raw column keys.
                        String key = fKey.substring(1);
                        BigDecimal data = olapDataMap.get(key);
                        if (data != null) {
                            String value = entry.getValue();
                            // An empty value counts as 0, so for example "" plus 500 gives "500"
                            // and "120" plus 500 gives "620".
                            if (StringUtils.isEmpty(value)) {
                                value = "0";
                            }
                            BigDecimal newValue = data.add(new BigDecimal(value));
                            rootOthers.put(fKey, newValue.toString());
                        }
                    }
                }
                // Children are handled after the parent, so the parent's sum uses the children's
                // values from before any OLAP addition.
                replaceNoDetailData(children, notDetailRowsCopy, others, noDetailOlapData);
            }
        }
    }

    /**
     * Replaces a node's values with the sum of the non-detail rows matching its descendants that
     * have children. Columns empty on the node stay empty, and non-empty ones restart from zero.
     */
    private void sumSubNoDetailData(StatisticRow parentRow, Map<String, Map<String, String>> notDetailRowsCopy,
                                    Map<String, Map<String, String>> others) {
        List<Map<String, String>> subNoDetailRows = new ArrayList<>(16);
        getSubNoDetailRows(parentRow, subNoDetailRows);
        // Example: node f1="300", f2="" with two matching rows of f1 "40" and "60" ends with f1
        // "100" and f2 "".
        Map<String, String> newOthers = new HashMap<>(parentRow.getOthers().size());
        for (Map.Entry<String, String> entry : parentRow.getOthers().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (StringUtils.isEmpty(value)) {
                newOthers.put(key, value);
            } else {
                newOthers.put(key, "0");
            }
        }

        // Uses the full copy of non-detail rows, since the live map has lost merged entries.
        for (Map.Entry<String, Map<String, String>> notDetailRow : notDetailRowsCopy.entrySet()) {
            Map<String, String> dimMemMap = notDetailRow.getValue();
            String index = notDetailRow.getKey();
            Map<String, String> subDataMap = others.get(index);
            if (subDataMap != null && subNoDetailRows.contains(dimMemMap)) {
                // Rows already merged into a tree node have no entry left in others and are skipped.
                // Non-numeric values would throw in the BigDecimal constructor.
                for (Map.Entry<String, String> entry : subDataMap.entrySet()) {
                    String key = entry.getKey();
                    String data = newOthers.get(key);
                    // Columns the node has empty or lacks are not summed, so they stay without a
                    // value.
                    if (StringUtils.isEmpty(data)) {
                        newOthers.put(key, data);
                    } else {
                        String value = entry.getValue();
                        if (StringUtils.isEmpty(value)) {
                            value = "0";
                        }
                        BigDecimal newValue = new BigDecimal(data).add(new BigDecimal(value));
                        newOthers.put(key, newValue.toString());
                    }
                }
            }
        }

        parentRow.setOthers(newOthers);
    }

    /**
     * Collects, depth first, the members of every descendant that has children; the node itself is
     * not included.
     */
    private void getSubNoDetailRows(StatisticRow parentRow, List<Map<String, String>> subNoDetailRows) {
        List<StatisticRow> children = parentRow.getChildren();
        for (StatisticRow childRow : children) {
            List<StatisticRow> rows = childRow.getChildren();
            // Leaf descendants are skipped, but the recursion still visits their children lists.
            if (CollectionUtils.isNotEmpty(rows)) {
                //filter该行是否有子节点
                subNoDetailRows.add(childRow.getRows());
            }
            // Recursion covers every depth below the node.
            getSubNoDetailRows(childRow, subNoDetailRows);
        }
    }

    /**
     * Collects, depth first, the members of every node that has children, roots included.
     */
    private void filterNoDetailRows(List<StatisticRow> rootRows, List<Map<String, String>> noDetailDimMemRows) {
        for (StatisticRow rootRow : rootRows) {
            List<StatisticRow> children = rootRow.getChildren();
            //filter该行是否有子节点
            if (CollectionUtils.isNotEmpty(children)) {
                // Recursion only descends through nodes with children, so leaves are never
                // visited.
                noDetailDimMemRows.add(rootRow.getRows());
                filterNoDetailRows(children, noDetailDimMemRows);
            }
        }
    }

}
