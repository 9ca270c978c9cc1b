/*
 * Exports an execution-analysis report into a streaming Excel workbook as a background schedule
 * task. execute completes the query parameter with the row, page and column dimension keys, then
 * export writes a title row, a collapsed pair of page-dimension rows (rows 1–2) and two header
 * rows (rows 3–4). After that it writes either the caller's selected rows or every row found by a
 * recursive, depth-first walk over the row-dimension members. In the full walk, rows are buffered
 * as ExportRow trees, control columns are resolved by the query service, and the buffer is written
 * to the sheet whenever it reaches 5000 rows and once more at the end. The workbook and the
 * per-scale number-style cache are instance state used by every helper, so the style helpers only
 * work once export has created the workbook. The outcome (success flag, file URL, JSON tip
 * messages) goes back through the result map and custom-data feedback.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExportRow;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Scheduled task entry point; one instance holds one workbook at a time, replaced on each export
 * call.
 */
public class ExecAnalyseExportTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ExecAnalyseExportTask.class);

    private static final String EB_FORMPLUGIN = "epm-eb-formplugin";

    /**
     * Page dimensions are written to rows 1–2 in this order: each entry is passed to getDimensions
     * in turn, so a page dimension that no entry matches never gets a column.
     */
    private final List<String> queryDimOrder = Arrays.asList("Entity", "Account", "BudgetPeriod", "custom",
            "Version", "DataType", "Currency", "ChangeType", "AuditTrail", "Metric", "InternalCompany");

    /**
     * Created anew by every export call; getTopCellStyle, getDimTitleStyle, getGroupSettingStyle
     * and getNumberStyle all read it and fail if export has not yet run.
     */
    private SXSSFWorkbook workBook = null;

    /**
     * Keyed by decimal scale, so all numeric cells with the same number of decimals share one
     * CellStyle instead of creating a style per cell; a workbook can only hold a limited number of
     * styles.
     */
    private final Map<Integer, CellStyle> numberCellStyleMap = new HashMap<>(16);

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();


    /**
     * No message handler is supplied for this task.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * This wrapper and the three below become no-ops when notNeedFeedBack is true, so the export
     * can run without scheduler feedback; in that mode isStop always reports false and only the
     * export parameter's own stop flag can end the walk.
     */
    private void feedbackProgress(int progress, String desc, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        feedbackProgress(progress, desc, null);
    }

    private void feedbackProgress(int progress, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        feedbackProgress(progress);
    }

    private void feedbackCustomdata(Map<String, Object> customData, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        feedbackCustomdata(customData);
    }

    private boolean isStop(boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return false;
        }
        return isStop();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        AnalyseExportParameter exportParameter = new AnalyseExportParameter(map);
        preDealQueryParameter(exportParameter);
        // Any non-null value under "notNeedFeedBack" switches feedback off, including
        // Boolean.FALSE; only an absent key or a null value keeps it on.
        boolean notNeedFeedBack = map.get("notNeedFeedBack") != null;
        feedbackProgress(0, ResManager.loadKDString("正在导出数据，请耐心等待。", "ExecAnalyseExportTask_10", EB_FORMPLUGIN), notNeedFeedBack);
        Map<String, Object> result = new HashMap<>(16);
        try {
            export(exportParameter, result, notNeedFeedBack);
            // A stopped export returns without custom data or final progress; export has already
            // deleted the temp files and called stop().
            if (exportParameter.isStop()) {
                return;
            }
            feedbackCustomdata(result, notNeedFeedBack);
            feedbackProgress(100, ResManager.loadKDString("导出数据完成", "ExecAnalyseExportTask_11", EB_FORMPLUGIN), notNeedFeedBack);
            AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
            // The operation log entry is written only when both the app id and the form id are
            // present.
            if (queryParameter.getAppId() != null && queryParameter.getFormId() != null) {
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("导出", "RelQueryExecuteRecordPlugin_46", EB_FORMPLUGIN);
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("导出成功。", "RelQueryExecuteRecordPlugin_45", EB_FORMPLUGIN);
                OperationLogUtil.log(queryParameter.getAppId(), queryParameter.getFormId(), "", "", opNameBridge, opDescBridge, null);
            }
        } catch (Exception ex) {
            log.error("execute export error:" + ThrowableHelper.toString(ex));
            exportParameter.addTipMessage(ex.getMessage());
            result.put("success", false);
            result.put("tipMessage", SerializationUtils.toJsonString(exportParameter.getTipMessages()));
            feedbackCustomdata(result, notNeedFeedBack);
        }
    }

    /**
     * Fills the query parameter from the scheme's dimension lists, keeping their declared order.
     * Only the first column dimension becomes colDimKey, so the column-dimension list must be
     * non-empty or get(0) throws. The business model comes from the dataset, and the control keys
     * come from the row keys and the column keys. queryAuditTrail runs last, after all of these
     * are set.
     */
    private void preDealQueryParameter(AnalyseExportParameter exportParameter) {
        SchemeDimension schemeDimension = exportParameter.getSchemeDimension();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        queryParameter.setColDimKey(colDimKeys.get(0));
        queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));

        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        queryParameter.setRowDimControlKeys(instance.getRowDimControlKeys(rowDimKeys, queryParameter.getColKeys()));

        AnalyseBudgetQueryService.getInstance().queryAuditTrail(queryParameter);
    }

    /**
     * The constructor argument is the SXSSF row-access window: once more than maxWindowRow rows
     * are created, older rows are flushed to temp files and can no longer be reached. That is why
     * rows 0–4 are built before any data row is written.
     */
    public void export(AnalyseExportParameter exportParameter, Map<String, Object> result, boolean notNeedFeedBack) {
        boolean exportDataSuccessful = true;
        this.workBook = new SXSSFWorkbook(exportParameter.getMaxWindowRow());
        CellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        // The sheet takes the scheme name as passed in. exportAll later puts in a default name for
        // a blank one, but the sheet already exists by then.
        SXSSFSheet sheet = workBook.createSheet(exportParameter.getSchemeName());
        // Default column width is 30 characters for every column.
        sheet.setDefaultColumnWidth(30);
        // 第一行
        createFirstSheetRow(sheet);
        // 第二行、第三行
        createPageDimRows(sheet, exportParameter);
        // 创建分组
        sheet.groupRow(1, 2);
        // Rows 1–2 (page dimension names and their members) form one outline group and start
        // collapsed under the title row.
        sheet.setRowGroupCollapsed(1, true);

        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<SchemeColSetting> schemeColSettings = queryParameter.getColSettings();
        // Keeps every visible column setting, plus hidden PRESET settings other than the
        // budget/actual rate and balance presets. The header builders still only emit settings
        // whose getShow is true, but the full filtered list also feeds fillMemberData, which
        // builds colSettingMap and dataRows from it.
        List<SchemeColSetting> schemeCol_afterFilter = schemeColSettings.stream().filter(e -> e.getShow() || (SchemeColType.PRESET == e.getColType()
                && !AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber())
                && !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber()))).collect(Collectors.toList());
        createTitleRows(sheet, exportParameter, schemeCol_afterFilter);
        // A selected export writes the rows the caller already holds; a full export queries the
        // cube and walks every row-member combination.
        if (exportParameter.isSelExport()) {
            exportDataSuccessful = exportSelRow(sheet, exportParameter);
        } else {
            exportDataSuccessful = exportAll(exportParameter, result, notNeedFeedBack, sheet, queryParameter, schemeCol_afterFilter);
        }
        // On stop the temp files are deleted and the result map is left without success or
        // tipMessage entries.
        if (exportParameter.isStop()) {
            executeAnalyseUtil.deleteSXSSFTempFiles(workBook);
            log.info("ExecAnalyseExportTask --- stop");
            stop();
            return;
        }
        // exportDataSuccessful is false only when exportAll fails while resolving control columns;
        // then no file is written, but the tip messages are still serialized below.
        if (exportDataSuccessful) {
            String fileName = ResManager.loadKDString("预算执行分析报表导出数据", "ExecAnalyseExportTask_2", EB_FORMPLUGIN);
            try {
                // The stored workbook's URL is returned to the caller under "fileUrl".
                String url = ImportAndExportUtil.writeFile(workBook, fileName);
                result.put("success", true);
                result.put("fileUrl", url);
            } catch (IOException ex) {
                log.error("writeFile error" + ThrowableHelper.toString(ex));
                exportParameter.addTipMessage(ex.getMessage());
                result.put("success", false);
            }
        }
        // Temp files are deleted on every path that does not stop, including a failed write.
        executeAnalyseUtil.deleteSXSSFTempFiles(workBook);
        result.put("tipMessage", SerializationUtils.toJsonString(exportParameter.getTipMessages()));
    }

    /**
     * Writes caller-supplied rows after the header rows. Each Object[] is indexed in step with
     * colKeyList, and only keys that have a column in dataColMapping produce cells. The method
     * always returns true.
     */
    private boolean exportSelRow(SXSSFSheet sheet, AnalyseExportParameter exportParameter) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        MemberShowType showType = exportParameter.getShowType();
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(queryParameter.getModelId());
        Map<String, List<PropertyObj>> dimProperties = exportParameter.getSchemeDimension().getDimProperties();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        int metricScale = exportParameter.getMetricScale();
        UnitEnum unitEnum = exportParameter.getUnitEnum();
        int lastRowNum = sheet.getLastRowNum();
        List<Object[]> selExportData = exportParameter.getSelExportData();
        for (Object[] exportDatum : selExportData) {
            lastRowNum++;
            SXSSFRow row = sheet.createRow(lastRowNum);
            for (int i = 0; i < colKeyList.size(); i++) {
                // A null entry leaves that column's cell absent.
                if (exportDatum[i] != null) {
                    String key = colKeyList.get(i);
                    Integer cellIndex = dataColMapping.get(key);
                    if (cellIndex != null) {
                        String realKey = colKeys.get(key);
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
                        SXSSFCell cell = row.createCell(cellIndex, CellType.STRING);
                        String value = String.valueOf(exportDatum[i]);
                        // Dimension values arrive as "level_memberId". For example, "2_123456"
                        // gives level 2, which becomes four spaces of indent, and member 123456 is
                        // looked up in the view of that dimension. A value that does not split
                        // into exactly two parts, or names an unknown member, leaves the
                        // already-created cell empty.
                        if (AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
                            String[] split = value.split("_");
                            if (split.length == 2) {
                                String prefix = split[0];
                                Long memberId = IDUtils.toLong(split[1]);
                                Member member = modelCacheHelper.getMember(realKey, viewMap.get(realKey), memberId);
                                if (member != null) {
                                    StringBuilder _prefix = new StringBuilder();
                                    // A non-numeric level falls back to 0, so no indent is added.
                                    int baseLevel = Convert.toInt(prefix, 0);
                                    for (int j = 0; j < baseLevel; j++) {
                                        _prefix.insert(0, "  ");
                                    }
                                    setDimColCellValue(_prefix.toString(), row, rowDimKeys, showType, cellIndex, cell, realKey, member, viewMap.get(realKey));
                                    createDimPropValueCell(dataColMapping, row, dimProperties, memberPropCache, showType, realKey, member);
                                }
                            }
                        } else {
                            // Non-dimension values go through the same numeric formatting as the
                            // full export.
                            fillNumberCellValue(cell, value, preColType, metricScale, unitEnum);
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * Removes thousands separators and parses the value. A value that does not parse is written as
     * text, except the marker "notPermCell", which leaves the cell blank; a null value is never
     * written. A parsed value is scaled down by the unit and rounded: for a non-preset column,
     * "1,234,567.8" with unit 3 gives scale 1, and 1234567.8 / 10^3 = 1234.5678 becomes 1234.6,
     * formatted "#,##0.0".
     */
    private void fillNumberCellValue(SXSSFCell cell, Object value, AnalysePreColType preColType, int metricScale, UnitEnum unitEnum) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(String.valueOf(value).replace(",", ""));
        if (bigDecimal == null) {
            if ((value != null) && (!"notPermCell".equals(value))) {
                cell.setCellValue(value.toString());
            }
        } else {
            // Preset columns always use the configured metric scale; all other columns keep as
            // many decimals as the source value had.
            int scale = (preColType != null) ? metricScale : bigDecimal.scale();
            bigDecimal = bigDecimal.divide(BigDecimal.TEN.pow(unitEnum.getUnit()), scale, BigDecimal.ROUND_HALF_UP);
            CellStyle numberStyle = getNumberStyle(scale);
            cell.setCellStyle(numberStyle);
            cell.setCellValue(bigDecimal.doubleValue());
            cell.setCellType(CellType.NUMERIC);
        }
    }

    /**
     * Returns the cached style for this scale and rebuilds its format on every call: scale 0 gives
     * "#,##0" and scale 2 gives "#,##0.00". POI's DataFormat returns the existing index when the
     * same format string is registered again.
     */
    private CellStyle getNumberStyle(int scale) {
        CellStyle cellStyle = numberCellStyleMap.computeIfAbsent(scale, e -> workBook.createCellStyle());
        CreationHelper creationHelper = workBook.getCreationHelper();
        StringBuilder builder = new StringBuilder("#,##0");
        if (scale != 0) {
            builder = new StringBuilder("#,##0.");
            for (int i = 0; i < scale; i++) {
                builder.append("0");
            }
        }
        cellStyle.setDataFormat(creationHelper.createDataFormat().getFormat(builder.toString()));
        return cellStyle;
    }

    /**
     * Loads the dataset and narrows the row members to those with cube data, trims the reference
     * and amount periods the same way, then checks permissions and decides whether anything is
     * left to export. If there is, it computes the first-dimension weights, the total row count
     * and, when needed, split ranges, runs the recursive walk and does a final flush. It returns
     * false only when that final flush fails.
     */
    private boolean exportAll(AnalyseExportParameter exportParameter, Map<String, Object> result,
                              boolean notNeedFeedBack, SXSSFSheet sheet, AnalyseQueryParameter queryParameter, List<SchemeColSetting> schemeCol_afterFilter) {
        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(queryParameter.getDatasetId())));
        // Must run first: it rewrites the row-member lists in queryParam and fills
        // detailMemberMap, which getToReplaceQueryMembers and fillChildDataToSheet read later.
        replaceDetailMembers(exportParameter, datasets);
        Map<String, Long> viewIds = queryParameter.getModelCacheHelper().getViewsByDataSet(queryParameter.getDatasetId());
        filterRefPeriod(queryParameter.getRefPeriods(), queryParameter.getModelCacheHelper(), viewIds, datasets);
        filterRangeData(queryParameter, datasets);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        // The export is skipped at once when isAllDimExistMember reports false and there are no
        // reference periods.
        boolean notNeedExport = (!instance.isAllDimExistMember(queryParameter))
                && (queryParameter.getRefPeriods() == null || queryParameter.getRefPeriods().size() == 0);
        if (!notNeedExport) {
            // The column-dimension permission filter runs only when the page-dimension filter
            // returns false; its flag is true when a period range is configured.
            if (!instance.filterPageDimPerm(queryParameter)) {
                instance.filterColDimPerm(queryParameter, exportParameter.getPeriodRange().size() != 0);
            }
            // Nothing is exported either when no column has permission or when the column
            // dimension's member list in queryParam ends up empty.
            notNeedExport = instance.isAllColNotHasPerm("#", queryParameter)
                    || ((List<String>) queryParameter.getQueryParam().get(queryParameter.getColDimKey())).size() == 0;
        }
        if (!notNeedExport) {
            // Must come before getSplitDimRanges, which reads the firstRowMemberSum weights that
            // this call stores.
            exportParameter.setToReplaceQueryMembers(getToReplaceQueryMembers(exportParameter));
            // The product of the row-dimension member counts, used by updatePercent as the
            // progress denominator.
            exportParameter.setAllRowCount(getAllRowCount(queryParameter));
            if (queryParameter.isNeedSplit()) {
                queryParameter.setSplitDimRanges(getSplitDimRanges(exportParameter));
            }
            if (StringUtils.isEmpty(exportParameter.getSchemeName())) {
                exportParameter.setSchemeName(ResManager.loadKDString("分析报表", "ExecAnalyseExportTask_8", EB_FORMPLUGIN));
            }

            List<Set<String>> dataKeyList = new ArrayList<>(16);
            Map<MembersKey, IKDCell> olapDataMap = new HashMap<>(16);
            // Without splitting, the cube is queried once here into olapDataMap and dataKeyList;
            // with splitting, both start empty and are handed to the walk as they are.
            if (!queryParameter.isNeedSplit()) {
                instance.reQueryOlap(queryParameter, exportParameter, olapDataMap, dataKeyList);
            }
            instance.getControlDimensions(queryParameter);
            fillMemberData(sheet, exportParameter, null, schemeCol_afterFilter, olapDataMap, dataKeyList, 0, notNeedFeedBack);
            try {
                // Writes the rows buffered since the last in-walk flush. Control columns are
                // resolved over the buffer first; afterwards the buffer, the export row counter,
                // the enabled-row list and the analyse data are reset, in the same order as the
                // flush inside fillMemberData.
                AnalyseBudgetQueryService.getInstance().dealControlCols(queryParameter, AnalyseBudgetQueryService.getInstance().getAllBalances(queryParameter), exportParameter);
                fillCurDataToSheet(exportParameter, exportParameter.getExportRows(), sheet, 0);
                exportParameter.getExportRows().clear();
                exportParameter.setExportRowIndex(0);
                exportParameter.getEnableRowIndex().clear();
                queryParameter.getAnalyseData().clear();
            } catch (Exception ex) {
                log.error("fillBudgetBalance error:" + ThrowableHelper.toString(ex));
                exportParameter.addTipMessage(ex.getMessage());
                result.put("success", false);
                return false;
            }
        }
        return true;
    }

    /**
     * A null list means no reference periods and is left alone; otherwise the list is changed in
     * place to keep only periods that have cube data.
     */
    private void filterRefPeriod(List<String> refPeriods, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds, List<Dataset> datasets) {
        if(refPeriods == null){
            return;
        }
        Set<String> existMembers = getExistDataMembers(modelCacheHelper, viewIds, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        refPeriods.retainAll(existMembers);
    }

    /**
     * Leaf members are collected and checked together in one batch query. Each non-leaf member is
     * expanded to all its detail descendants and counts as having data if any descendant has data.
     * Every number must resolve to a member, since isLeaf is called on the lookup result directly.
     * An empty input returns an empty set without querying.
     */
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper,
                                            Map<String, Long> viewIds,
                                            List<Dataset> datasets,
                                            List<String> memberList, String dimNumber) {
        Model model = modelCacheHelper.getModelobj();
        Set<String> existDataMembers = new HashSet<>(16);
        if(memberList.isEmpty()) {
            return existDataMembers;
        }
        Set<String> detailMembers = new HashSet<>(16);
        for (String memberNumber : memberList) {
            Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber);
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
            } else {
                List<Member> members = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber, RangeEnum.ALL_DETAIL.getIndex());
                Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
                    existDataMembers.add(memberNumber);
                }
            }
        }

        if (detailMembers.size() != 0) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, detailMembers));
        }
        return existDataMembers;
    }

    /**
     * Amount periods are replaced by those with data along the column dimension. Nothing happens
     * when there are no amount periods or when reference amount periods are set.
     */
    private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        if(amountPeriods == null){
            return;
        }
        if(queryParameter.getReferAmountPeriods() != null && queryParameter.getReferAmountPeriods().size() != 0){
            return;
        }
        Set<String> existDataMember = ShrekOlapServiceHelper
                .getExistDataMember(queryParameter.getModelCacheHelper().getModelobj(), datasets, queryParameter.getColDimKey(), amountPeriods);
        queryParameter.setAmountPeriods(existDataMember);
    }

    /**
     * Multiplies the member counts: 3 entities × 12 periods gives 36, and any empty dimension
     * gives 0. Every row key must be present in queryParam.
     */
    private int getAllRowCount(AnalyseQueryParameter queryParameter) {
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int maxSize = 1;
        for (String rowDimKey : rowDimKeys) {
            maxSize = maxSize * queryParam.get(rowDimKey).size();
        }
        return maxSize;
    }

    /**
     * Splits the cross product of row members into SplitDimRange pieces of roughly maxQueryData
     * positions each. Each first-dimension member is weighted by firstRowMemberSum (itself plus
     * its collected descendants). The remaining budget, retainSize, is spread over the inner
     * dimensions from last to second as a mixed-radix count, and leftover budget widens the
     * first-dimension range. The loop ends when curSize reaches maxSize, when a range repeats, or
     * after 20 seconds.
     */
    private List<SplitDimRange> getSplitDimRanges(AnalyseExportParameter exportParameter) {
        long start = System.currentTimeMillis();
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        List<String> firstDimMemberList = queryParam.get(exportParameter.getMainDimKey());
        // The total to cover: the weights of all first-dimension members summed, then multiplied
        // by getNextAllDimMemberSize for index 1.
        int maxSize = getPreMemberSum(exportParameter, firstDimMemberList, firstDimMemberList.size() - 1) * AnalyseBudgetQueryService.getInstance().getNextAllDimMemberSize(queryParameter, 1);
        int firstDimSize = firstDimMemberList.size();
        int curSize = 0;
        SplitDimRange preRange = null;
        // Holds one SplitMemberRange per inner dimension reached in the current pass; stack index
        // 0 is the last row dimension.
        Stack<SplitMemberRange> stack = new Stack<>();
        SplitMemberRange firstSplitRange = new SplitMemberRange(0, 0, false);
        // The starting budget is how many copies of the first member's weight fit into
        // maxQueryData, rounded up.
        int retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter, queryParameter.getMaxQueryData());
        while (curSize < maxSize) {
            for (int i = rowDimKeys.size() - 1; i > 0; i--) {
                String dimKey = rowDimKeys.get(i);
                List<String> memberList = queryParam.get(dimKey);
                int memberListSize = memberList.size();
                // Mixed-radix step: with 4 members and a budget of 10, this dimension takes 10 % 4
                // = 2 and 10 / 4 = 2 carries outward. When a previous range exists, its end for
                // this dimension is added first: an end of 3 plus 2 gives 5 ≥ 4, so one carries
                // outward and the value wraps to 1.
                int curDimRetainSize = retainSize % memberListSize;
                retainSize = retainSize / memberListSize;
                int preSize = 0;
                int rangeIndex = rowDimKeys.size() - i - 1;
                if (stack.size() == 0 || stack.size() <= rangeIndex) {
                    if (preRange != null) {
                        preSize = preRange.getMemberRange(i).getEnd();
                    }
                }
                curDimRetainSize = curDimRetainSize + preSize;
                if (curDimRetainSize >= memberListSize) {
                    retainSize = retainSize + 1;
                    curDimRetainSize = curDimRetainSize - memberListSize;
                }
                // After the single carry the value is clamped to the last member index.
                if (curDimRetainSize >= memberListSize) {
                    curDimRetainSize = memberListSize - 1;
                }

                // On a second pass, after the first range has grown, the existing entry's end is
                // moved; otherwise a new range starts at the previous range's end.
                if (stack.size() != 0 && stack.size() > rangeIndex) {
                    SplitMemberRange splitMemberRange = stack.get(rangeIndex);
                    splitMemberRange.setEnd(curDimRetainSize);
                } else {
                    boolean isContainsAll = AnalyseBudgetQueryService.getInstance().checkIsContainsAll(retainSize, preSize, curDimRetainSize);
                    stack.push(new SplitMemberRange(preSize, curDimRetainSize, isContainsAll));
                }
                // Once no budget is left, the outer inner-dimensions are not touched in this pass.
                if (retainSize == 0) {
                    break;
                }
            }
            // Budget left over after the inner dimensions widens the first-dimension range by one
            // member, and the budget is recomputed as the weight up to the old end times the inner
            // size, minus what has been covered.
            if (retainSize != 0) {
                int end = firstSplitRange.getEnd();
                if (end < firstDimSize - 1) {
                    retainSize = getPreMemberSum(exportParameter, firstDimMemberList, firstSplitRange.getEnd()) * AnalyseBudgetQueryService.getInstance().getNextAllDimMemberSize(queryParameter, 1) - curSize;
                    end = end + 1;
                    firstSplitRange.setEnd(end);
                    // When that recomputed remainder would fill a whole query, the budget is
                    // replaced by the size the stacked ranges already span. A wrapped range (end <
                    // start) counts end + size − start positions: start 3, end 1 in a 5-member
                    // dimension spans 3, multiplied by the size of the dimensions after it.
                    if (queryParameter.getMaxQueryData() <= retainSize) {
                        int curRangeSize = 0;
                        int index = rowDimKeys.size();
                        for (int i = stack.size() - 1; i >= 0; i--) {
                            int nextAllDimMemberSize = AnalyseBudgetQueryService.getInstance().getNextAllDimMemberSize(queryParameter, index);
                            int curAllDimMemberSize = queryParam.get(rowDimKeys.get(index - 1)).size();
                            SplitMemberRange splitMemberRange = stack.elementAt(i);
                            if (splitMemberRange.getEnd() < splitMemberRange.getStart()) {
                                curRangeSize = curRangeSize + nextAllDimMemberSize * (splitMemberRange.getEnd() + curAllDimMemberSize - splitMemberRange.getStart());
                            } else {
                                curRangeSize = curRangeSize + nextAllDimMemberSize * (splitMemberRange.getEnd() - splitMemberRange.getStart());
                            }
                            index--;
                        }
                        retainSize = curRangeSize;
                    }
                    retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter, queryParameter.getMaxQueryData() - retainSize);
                    continue;
                } else {
                    // With the first range already at its last member, it is marked as covering
                    // the whole first dimension when it spans all of it.
                    if (end - firstSplitRange.getStart() >= firstDimSize - 1) {
                        firstSplitRange.setContainAll(true);
                    }
                }
            }
            // Assembles the piece: the first-dimension range, then inner ranges popped from the
            // stack. Dimensions this pass did not reach reuse the previous piece's range, or (0,0)
            // if there is none.
            SplitDimRange range = new SplitDimRange();
            range.addMemberRange(firstSplitRange);
            for (int i = rowDimKeys.size() - 1; i > 0; i--) {
                if (i > stack.size()) {
                    if (preRange == null) {
                        range.addMemberRange(new SplitMemberRange(0, 0, false));
                    } else {
                        range.addMemberRange(preRange.getMemberRange(rowDimKeys.size() - i));
                    }
                } else {
                    range.addMemberRange(stack.pop());
                }
            }
            // 防止死循环
            if (splitDimRanges.contains(range)) {
                return splitDimRanges;
            }
            splitDimRanges.add(range);
            preRange = range;
            // Progress so far is measured from the new piece. The budget is then reset to a full
            // query, and a fresh first-range object with the same bounds is used so that later
            // setEnd calls act on a new instance.
            curSize = AnalyseBudgetQueryService.getInstance().getRangeSize(queryParameter, range, 0, exportParameter.getFirstRowMemberSum(), firstDimMemberList);
            retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter, queryParameter.getMaxQueryData());
            firstSplitRange = new SplitMemberRange(firstSplitRange.getStart(), firstSplitRange.getEnd(), false);

            long currentTimeMillis = System.currentTimeMillis();
            // A KDBizException ends the export when splitting takes 20 seconds or more; the
            // elapsed time is logged first.
            if (currentTimeMillis - start >= 20000) {
                log.info("ExecAnalyseExportTask_getSplitDimRanges_inDeadLoop: " + (currentTimeMillis - start));
                throw new KDBizException("ExecAnalyseExportTask_getSplitDimRanges_inDeadLoop");
            }
        }
        return splitDimRanges;
    }

    /**
     * Adds the weights of first-dimension members 0 through endIndex inclusive: weights [3, 1, 4]
     * with endIndex 1 give 4, and endIndex −1 gives 0. Every member must have a weight in
     * firstRowMemberSum.
     */
    private int getPreMemberSum(AnalyseExportParameter exportParameter, List<String> firstDimMemberList, int endIndex) {
        int sum = 0;
        for (int i = 0; i <= endIndex; i++) {
            sum = sum + exportParameter.getFirstRowMemberSum().get(firstDimMemberList.get(i));
        }
        return sum;
    }

    /**
     * Ceiling division of the budget by the weight of the member at the range end: 1000 with
     * weight 3 gives 333 remainder 1, so 334. Weights are at least 1 because each child list
     * contains the member itself.
     */
    private int getRetainSize(List<String> memberList, SplitMemberRange firstSplitRange, AnalyseExportParameter exportParameter, int queryDataSize) {
        int curMemberIndex = firstSplitRange.getEnd();
        String curMember = memberList.get(curMemberIndex);
        int refMemberSize = exportParameter.getFirstRowMemberSum().get(curMember);
        int retain = queryDataSize % refMemberSize;
        int divide = queryDataSize / refMemberSize;
        if (retain != 0) {
            divide = divide + 1;
        }
        return divide;
    }

    /**
     * For each main-dimension member, builds a list of the member followed by all its descendants
     * from detailMemberMap in depth-first pre-order, and stores its size as the member's weight
     * and the list itself by member. For example, P → [A, B] and A → [A1] give [P, A, A1, B] with
     * weight 4. The flattened result is filled only when not splitting; otherwise it stays empty.
     */
    private List<String> getToReplaceQueryMembers(AnalyseExportParameter exportParameter) {
        List<String> toReplaceQueryMembers = new ArrayList<>(16);
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> memberList = queryParam.get(exportParameter.getMainDimKey());
        for (String member : memberList) {
            List<String> child = new ArrayList<>(16);
            child.add(member);
            addMaxMonthMap(exportParameter, member);
            collectAllChild(child, exportParameter.getDetailMemberMap(), member, exportParameter);
            if (!queryParameter.isNeedSplit()) {
                toReplaceQueryMembers.addAll(child);
            }
            exportParameter.getFirstRowMemberSum().put(member, child.size());
            exportParameter.getFirstRowMemberMap().put(member, child);
        }
        return toReplaceQueryMembers;
    }

    /**
     * Only applies when the main dimension is BudgetPeriod; it maps the member to
     * getMinOrMaxPeriodNumber with false as the last argument.
     */
    private void addMaxMonthMap(AnalyseExportParameter exportParameter, String member) {
        String mainDimKey = exportParameter.getMainDimKey();
        if(!SysDimensionEnum.BudgetPeriod.getNumber().equals(mainDimKey)){
            return;
        }
        exportParameter.getQueryParameter().getMaxMonthMap()
                .put(member, AnalyseBudgetQueryService.getInstance()
                        .getMinOrMaxPeriodNumber(member, exportParameter.getQueryParameter().getModelCacheHelper(), false));
    }

    /**
     * Members with no entry in detailMemberMap end the recursion; each member reached is added and
     * registered in maxMonthMap before its own children.
     */
    private void collectAllChild(List<String> child,
                                 Map<String, List<String>> detailMemberMap, String member, AnalyseExportParameter exportParameter) {
        List<String> members = detailMemberMap.get(member);
        if (members == null) {
            return;
        }
        for (String mem : members) {
            child.add(mem);
            addMaxMonthMap(exportParameter, mem);
            collectAllChild(child, detailMemberMap, mem, exportParameter);
        }
    }

    /**
     * Title cell at row 0, column 0, with the filled top style.
     */
    private void createFirstSheetRow(SXSSFSheet sheet) {
        SXSSFRow row = ExcelWriter.getRow(sheet, 0);
        SXSSFCell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(getTopCellStyle());
        cell.setCellValue(ResManager.loadKDString("examplevendor#执行分析报表", "ExecAnalyseExportTask_3", EB_FORMPLUGIN));
    }

    /**
     * Row 1 gets "name#number" for each page dimension and row 2 gets the first member selected
     * for that dimension; each page dimension needs at least one member in queryParam. The counter
     * is an AtomicInteger because the lambda can only capture effectively final locals.
     */
    private void createPageDimRows(SXSSFSheet sheet, AnalyseExportParameter exportParameter) {
        SXSSFRow dimRow = ExcelWriter.getRow(sheet, 1);
        SXSSFRow memberRow = ExcelWriter.getRow(sheet, 2);
        AtomicInteger index = new AtomicInteger();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        List<Dimension> pageDimensions = exportParameter.getSchemeDimension().getPageDimensions();

        queryDimOrder.forEach(e -> {
            List<Dimension> dimensions = executeAnalyseUtil.getDimensions(pageDimensions, e);
            if (dimensions.size() != 0) {
                for (Dimension dimension : dimensions) {
                    // get for the dimension cell, then getAndIncrement for the member cell, puts
                    // both in the same column before moving on.
                    SXSSFCell dimCell = dimRow.createCell(index.get(), CellType.STRING);
                    SXSSFCell memberCell = memberRow.createCell(index.getAndIncrement(), CellType.STRING);
                    String number = dimension.getNumber();
                    String name = dimension.getName();
                    dimCell.setCellValue(name + "#" + number);
                    List<String> memberList = queryParameter.getQueryParam().get(number);
                    memberCell.setCellValue(getMemberStr(modelCacheHelper, memberList.get(0), number, viewMap.get(number)));
                }
            }
        });
        // The accumulated-period column follows the last page-dimension column.
        addTotalCols(dimRow, memberRow, index.get(), exportParameter.getPeriodRange(), modelCacheHelper);
    }

    /**
     * 添加汇总成员列
     */
    private void addTotalCols(SXSSFRow dimRow, SXSSFRow memberRow, int index, Map<String, String> periodRange, IModelCacheHelper modelCacheHelper) {
        if (periodRange.size() == 0) {
            return;
        }
        SXSSFCell dimCell = dimRow.createCell(index, CellType.STRING);
        SXSSFCell memberCell = memberRow.createCell(index, CellType.STRING);
        dimCell.setCellValue(ResManager.loadKDString("累计期间#BudgetPeriod", "ExecAnalyseExportTask_4", EB_FORMPLUGIN));
        List<String> rangeList = new ArrayList<>(16);
        rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("range_pre"), SysDimensionEnum.BudgetPeriod.getNumber(), 0L));
        rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("range_after"), SysDimensionEnum.BudgetPeriod.getNumber(), 0L));
        memberCell.setCellValue(String.join(" - ", rangeList));
    }

    /**
     * An unknown member yields an empty string rather than "null#null".
     */
    private String getMemberStr(IModelCacheHelper modelCacheHelper, String memberNum, String number, Long viewId) {
        Member member = modelCacheHelper.getMember(number, viewId, memberNum);
        if(member == null){
            return "";
        }
        return member.getName() + "#" + member.getNumber();
    }

    /**
     * Row 3 holds group titles and row 4 column titles. Row dimensions and properties come first,
     * then one block of visible settings per column-dimension member, then an optional
     * accumulated-period block. The first amount-total setting supplies that block's group name
     * and whether it is shown; without one, a localized default name is used and the block counts
     * as shown.
     */
    private void createTitleRows(SXSSFSheet sheet, AnalyseExportParameter exportParameter, List<SchemeColSetting> schemeColSettings) {
        SXSSFRow groupRow = ExcelWriter.getRow(sheet, 3);
        SXSSFRow titleRow = ExcelWriter.getRow(sheet, 4);
        CellStyle groupSettingStyle = getGroupSettingStyle();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        int index = 0;
        boolean isShowTotal = true;
        String name = ResManager.loadKDString("累计期间", "ExecAnalyseExportTask_5", EB_FORMPLUGIN);

        Optional<SchemeColSetting> first = schemeColSettings.stream().filter(executeAnalyseUtil::isAmountTotalColType).findFirst();
        if (first.isPresent()) {
            SchemeColSetting schemeColSetting = first.get();
            name = schemeColSetting.getShowName();
            isShowTotal = schemeColSetting.getShow();
        }

        index = fillRowDimInfos(sheet, exportParameter, groupRow, groupSettingStyle, titleRow, index);

        index = fillColSettingInfos(sheet, exportParameter, schemeColSettings, groupRow, titleRow, groupSettingStyle, index);

        // 添加累计期间设置的汇总列
        if (exportParameter.isShowTotal() && isShowTotal && exportParameter.getPeriodRange().size() != 0) {
            // The total block also needs the export-level showTotal flag and a non-empty period
            // range.
            addTotalCol(sheet, schemeColSettings, name, groupRow, titleRow, groupSettingStyle, dataColMapping, index);
        }
    }

    /**
     * Each visible setting other than the amount-total setting gets a column keyed
     * "entryentity_amountrange_<number>", and the group title is merged across the block on row 3.
     * A single-column block is not merged.
     */
    private void addTotalCol(SXSSFSheet sheet, List<SchemeColSetting> schemeColSettings, String name, SXSSFRow groupRow, SXSSFRow titleRow, CellStyle groupSettingStyle, Map<String, Integer> dataMap, int index) {
        int beginIndex = index;
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (schemeColSetting.getShow()) {
                if (executeAnalyseUtil.isAmountTotalColType(schemeColSetting)) {
                    continue;
                }
                SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
                groupCell.setCellValue(name);
                groupCell.setCellStyle(groupSettingStyle);

                dataMap.put("entryentity_amountrange_" + schemeColSetting.getNumber(), index);
                SXSSFCell titleCell = titleRow.createCell(index++, CellType.STRING);
                titleCell.setCellValue(schemeColSetting.getShowName());
                titleCell.setCellStyle(groupSettingStyle);
            }
        }
        if (beginIndex != (index - 1)) {
            CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
            sheet.addMergedRegion(titleRegion);
        }
    }

    /**
     * Each column-dimension member found in the cache gets one block of visible settings; members
     * missing from the cache get no columns. For a member "Acc.01" and setting "bud", the key is
     * "entryentity_acc_01_bud". Data is later placed by looking up colKeyList entries in this
     * mapping, so only matching keys receive values. Returns the next free column.
     */
    private int fillColSettingInfos(SXSSFSheet sheet,
                                    AnalyseExportParameter exportParameter,
                                    List<SchemeColSetting> schemeColSettings,
                                    SXSSFRow groupRow,
                                    SXSSFRow titleRow,
                                    CellStyle groupSettingStyle,
                                    int index) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        String number = queryParameter.getColDimKey();
        List<String> colMembers = queryParameter.getQueryParam().get(number);
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        for (String colMember : colMembers) {
            Member member = modelCacheHelper.getMember(number, viewMap.get(number), colMember);
            if(member == null){
                continue;
            }
            String name = getShowValue(member, exportParameter.getShowType());
            int beginIndex = index;
            for (SchemeColSetting schemeColSetting : schemeColSettings) {
                if (schemeColSetting.getShow()) {
                    if (executeAnalyseUtil.isAmountTotalColType(schemeColSetting)) {
                        continue;
                    }
                    SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
                    groupCell.setCellValue(name);
                    groupCell.setCellStyle(groupSettingStyle);

                    // The regex "\\." matches a literal dot, and every dot becomes an underscore.
                    exportParameter.getDataColMapping().put("entryentity_" + colMember.toLowerCase().replaceAll("\\.", "_") + "_" + schemeColSetting.getNumber(), index);
                    SXSSFCell titleCell = titleRow.createCell(index++, CellType.STRING);
                    titleCell.setCellValue(schemeColSetting.getShowName());
                    titleCell.setCellStyle(groupSettingStyle);
                }
            }
            if (beginIndex != (index - 1)) {
                CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
                sheet.addMergedRegion(titleRegion);
            }
        }
        return index;
    }

    /**
     * Returns null for any show type other than the three listed.
     */
    private String getShowValue(Member member, MemberShowType showType) {
        String value = null;
        switch (showType) {
            case NAME:
                value = member.getName();
                break;
            case NUMBER:
                value = member.getNumber();
                break;
            case NAME_NUMBER:
                value = member.getName() + "#" + member.getNumber();
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Lays out row-dimension and property columns in the user's order, or the scheme default when
     * none is set. Entries starting with "rowdimprop_" are properties; all others are dimension
     * numbers. Each entry takes a name column (NAME, NAME_NUMBER), a number column (NUMBER,
     * NAME_NUMBER), or both. Its mapping points at the first of these, and the writers put the
     * number one column to the right. Grouped columns share a merged title on row 3; ungrouped
     * ones are merged down rows 3–4.
     */
    private int fillRowDimInfos(SXSSFSheet sheet,
                                AnalyseExportParameter exportParameter,
                                SXSSFRow groupRow,
                                CellStyle groupSettingStyle,
                                SXSSFRow titleRow,
                                int index) {
        SchemeDimension schemeDimension = exportParameter.getSchemeDimension();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        MemberShowType showType = exportParameter.getShowType();

        // 获取用户自定义的维度顺序，如果自定义了，按自定义的顺序展示
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        if (CollectionUtils.isEmpty(dimColOrder)) {
            dimColOrder = executeAnalyseUtil.getSchemeDefaultDimColOrder(schemeDimension);
        }

        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        // 获取属性和行维度公用的 GroupTitle，键是属性和维度的number，值是分组名称
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(queryParameter.getModelId());
        Map<String, String> rowDimOrPropGroupTitle = executeAnalyseUtil.getRowDimOrPropGroupTitle(rowDimensions, dimColOrder, memberPropCache, modelCacheHelper);

        CellStyle cellStyle = getDimTitleStyle();
        for (String dimOrder : dimColOrder) {
            String groupTitle = rowDimOrPropGroupTitle.get(dimOrder);
            boolean isProp = dimOrder.startsWith("rowdimprop_");
            String colName = null;
            if (isProp) {
                // The id is the text after the first underscore: "rowdimprop_123" gives 123.
                Long propId = IDUtils.toLong(dimOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                if (property != null) {
                    Dimension dimension = executeAnalyseUtil.getDimension(rowDimensions, property.getDimId());
                    if (dimension != null) {
                        dataColMapping.put("rowdimprop_" + property.getId(), index);
                        // Outside a group the property column is titled "<dimension
                        // name>_<property name>"; inside a group the property name alone is
                        // enough.
                        colName = StringUtils.isEmpty(groupTitle) ? dimension.getName() + "_" + property.getName() : property.getName();
                    }
                }
            } else {
                Dimension dimension = executeAnalyseUtil.getDimension(rowDimensions, dimOrder);
                if (dimension != null) {
                    dataColMapping.put("entryentity_" + dimension.getNumber().toLowerCase(), index);
                    // Inside a group the dimension column uses a fixed localized label, because
                    // the group title already names it.
                    colName = StringUtils.isEmpty(groupTitle) ? dimension.getName() : ResManager.loadKDString("成员", "ExecuteAnalyseSchemeEditPlugin_34", EB_FORMPLUGIN);
                }
            }
            if (StringUtils.isNotEmpty(colName)) {
                if (MemberShowType.NAME == showType || MemberShowType.NAME_NUMBER == showType) {
                    index = addDimCol(sheet, groupRow, groupTitle, titleRow, cellStyle, colName, index);
                }
                if (MemberShowType.NUMBER == showType || MemberShowType.NAME_NUMBER == showType) {
                    String dimNumberName = ResManager.loadResFormat("%1编码", "ExecAnalyseExportTask_6", EB_FORMPLUGIN, colName);
                    index = addDimCol(sheet, groupRow, groupTitle, titleRow, cellStyle, dimNumberName, index);
                }
            }
        }

        // Inverts the key→group-title map into group title→keys so that each group can be merged
        // once.
        Map<String, List<String>> groupTitleToColKeysMap = rowDimOrPropGroupTitle.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue,
                Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
        for (Map.Entry<String, List<String>> entry : groupTitleToColKeysMap.entrySet()) {
            String groupTitle = entry.getKey();
            List<String> colKeys = entry.getValue();

            if (CollectionUtils.isEmpty(colKeys)) {
                continue;
            }

            Set<Integer> colIndexs = new HashSet<>(colKeys.size());
            for (String colKey : colKeys) {
                boolean isProp = colKey.startsWith("rowdimprop_");
                Integer colIndex;
                if (isProp) {
                    colIndex = dataColMapping.get(colKey);
                } else {
                    colIndex = dataColMapping.get("entryentity_" + colKey.toLowerCase());
                }
                if (colIndex != null) {
                    colIndexs.add(colIndex);
                }
            }

            // 只有 1 列不需要合并
            if (colIndexs.size() < 2) {
                continue;
            }

            // Merges from the smallest to the largest mapped column. With NAME_NUMBER each entry
            // takes two columns, so the end moves one further: entries at 2 and 4 merge 2..5.
            int mergerStartColIndex = colIndexs.stream().min(Integer::compareTo).get();
            int mergerEndColIndex = colIndexs.stream().max(Integer::compareTo).get();
            if (MemberShowType.NAME_NUMBER == showType) {
                mergerEndColIndex++;
            }
            SXSSFCell groupCell = groupRow.createCell(mergerStartColIndex, CellType.STRING);
            groupCell.setCellStyle(groupSettingStyle);
            groupCell.setCellValue(groupTitle);
            CellRangeAddress titleRegion = new CellRangeAddress(3, 3, mergerStartColIndex, mergerEndColIndex);
            sheet.addMergedRegion(titleRegion);
        }
        return index;
    }

    /**
     * Always writes the title cell. When there is no group, the same text is written into row 3
     * and merged down to row 4. Returns the next column index.
     */
    private int addDimCol(SXSSFSheet sheet, SXSSFRow groupRow, String groupName, SXSSFRow titleRow, CellStyle cellStyle, String name, int index) {
        SXSSFCell titleCell = titleRow.createCell(index, CellType.STRING);
        titleCell.setCellStyle(cellStyle);
        titleCell.setCellValue(name);
        if (StringUtils.isEmpty(groupName)) {
            SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
            groupCell.setCellStyle(cellStyle);
            groupCell.setCellValue(StringUtils.isNotEmpty(groupName) ? groupName : name);
            CellRangeAddress titleRegion = new CellRangeAddress(3, 4, index, index);
            sheet.addMergedRegion(titleRegion);
        }
        index++;
        return index;
    }

    /**
     * Depth-first walk over the row dimensions: dimSize selects the dimension, and tmp holds the
     * current combination at the colKeyList position of that dimension's control key. Each level
     * copies its parent's combination, sets its own member, skips combinations without cube data,
     * and either recurses or, at the last dimension, builds a buffered row with its expanded
     * children. Stop and over-limit states end the whole walk through early returns.
     */
    private void fillMemberData(SXSSFSheet sheet,
                                AnalyseExportParameter exportParameter,
                                Object[] curData,
                                List<SchemeColSetting> schemeColSettings,
                                Map<MembersKey, IKDCell> olapDataMap,
                                List<Set<String>> dataKeyList,
                                int dimSize,
                                boolean notNeedFeedBack) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        // Index of the last row dimension, where rows are produced instead of recursing.
        int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(dimSize);
        int dimIndex = colKeyList.indexOf(controlKey);
        StringBuilder memberKey = new StringBuilder();
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();

        // Settings sharing an id keep the later one.
        Map<Long, SchemeColSetting> colSettingMap = schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, Function.identity(), (n1, n2) -> n2));
        List<IDataRow> dataRows = instance.convertToDataRows(schemeColSettings, queryParameter);

        // Each recursion level has its own array, so deeper levels, which copy it, never overwrite
        // their parent's combination.
        Object[] tmp = new Object[colKeyList.size()];
        for (String memberNumber : memberList) {
            // Setting the export flag here also ends every outer level and tells export to discard
            // the workbook.
            if (exportParameter.isStop() || isStop(notNeedFeedBack)) {
                exportParameter.setStop(true);
                return;
            }
            if (curData != null) {
                System.arraycopy(curData, 0, tmp, 0, colKeyList.size());
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = memberNumber;
            updatePercent(sheet, exportParameter, notNeedFeedBack);
            try {
                // A member is skipped only when existOlapData finds no data and
                // isNotNextSplitExistData also reports none; a failure in either is logged and
                // rethrown.
                if (!instance.existOlapData(tmp, queryParameter, rowDimControlKeys, colKeyList, dataKeyList, memberKey, true, dimSize) &&
                        instance.isNotNextSplitExistData(queryParameter, exportParameter, olapDataMap, dataKeyList, tmp, memberKey, dimSize)) {
                    continue;
                }
            } catch (Exception ex) {
                log.error("existOlapData or isNotNextSplitExistData check error:" + ThrowableHelper.toString(ex));
                throw ex;
            }
            if (dimSize < size) {
                fillMemberData(sheet, exportParameter, tmp, schemeColSettings, olapDataMap, dataKeyList, dimSize + 1, notNeedFeedBack);
                if (exportParameter.isOverLimit()) {
                    return;
                }
            } else if (dimSize == size) {
                // Counts one processed combination for progress. fillOtherData appends the
                // computed row to tmpData, whose last element becomes this root ExportRow with no
                // prefix.
                queryParameter.increaseRangeCount();
                instance.fillOtherData(queryParameter, tmp, olapDataMap, colSettingMap, dataRows, false);
                List<Object[]> tmpData = queryParameter.getTmpData();
                ExportRow row = new ExportRow(exportParameter.getExportRowIndex(), tmpData.get(tmpData.size() - 1), "", false);
                exportParameter.addExportRow(row);
                exportParameter.increaseExportRowIndex();

                // tmp is rebuilt from the parent combination and this member before the children
                // are expanded.
                if (curData != null) {
                    System.arraycopy(curData, 0, tmp, 0, curData.length);
                } else {
                    Arrays.fill(tmp, null);
                }
                tmp[dimIndex] = memberNumber;
                // Children are expanded from the member held at the first row dimension's control
                // key, starting with a one-space prefix.
                fillChildDataToSheet(sheet, exportParameter, tmp, tmp[colKeyList.indexOf(rowDimControlKeys.get(0))].toString(), olapDataMap, colSettingMap, dataRows, " ", false, row);

                // 缓存的导出行达到阈值时先写入 sheet 并清空
                int count = getExportRowCount(exportParameter.getExportRows());
                if (count >= 5000) {
                    // Same sequence as the final flush in exportAll: resolve control columns,
                    // write, then reset the buffer, row counter, enabled rows and analyse data.
                    AnalyseBudgetQueryService.getInstance().dealControlCols(queryParameter, AnalyseBudgetQueryService.getInstance().getAllBalances(queryParameter), exportParameter);
                    fillCurDataToSheet(exportParameter, exportParameter.getExportRows(), sheet, 0);

                    exportParameter.getExportRows().clear();
                    exportParameter.setExportRowIndex(0);
                    exportParameter.getEnableRowIndex().clear();
                    queryParameter.getAnalyseData().clear();
                }
            }
        }
    }

    /**
     * Counts rows and all their descendants: two roots with three children each, one of which has
     * one grandchild, gives 2 + 6 + 1 = 9.
     */
    private int getExportRowCount(List<ExportRow> exportRows) {
        int count = 0;
        for (ExportRow exportRow : exportRows) {
            count++;
            List<ExportRow> children = exportRow.getChildren();
            count += getExportRowCount(children);
        }
        return count;
    }

    /**
     * Pre-order walk that writes only rows whose rowIndex is in enableRowIndex; a disabled row's
     * children are skipped with it. Rows use analyseData in write order through the running index,
     * not the data stored on the ExportRow. Returns the next analyseData index and stops early
     * once analyseData runs out or the row limit is hit.
     */
    private int fillCurDataToSheet(AnalyseExportParameter exportParameter, List<ExportRow> exportRows, SXSSFSheet sheet, int index) {
        List<Integer> enableRowIndex = exportParameter.getEnableRowIndex();
        if (exportRows.size() == 0) {
            return index;
        }
        for (ExportRow exportRow : exportRows) {
            int rowIndex = exportRow.getRowIndex();
            if (!enableRowIndex.contains(rowIndex)) {
                continue;
            }
            List<Object[]> analyseData = exportParameter.getQueryParameter().getAnalyseData();
            if (analyseData.size() <= index) {
                return index;
            }
            fillDataToSheet(sheet, analyseData.get(index), exportParameter, exportRow.getPrefix());
            index++;
            if (exportParameter.isOverLimit()) {
                return index;
            }
            // The sheet row moves on only after a successful write; the over-limit return above
            // leaves it unchanged.
            exportParameter.increaseRowIndex();
            index = fillCurDataToSheet(exportParameter, exportRow.getChildren(), sheet, index);
        }
        return index;
    }

    /**
     * Progress is the larger of two ratios: combinations processed over allRowCount, and sheet
     * rows over maxExportRow. For example, 250 of 1000 combinations gives 25 and row 600 of 1000
     * gives 60, so 60 is reported. A value is sent only when it differs from the last one
     * reported.
     */
    private void updatePercent(SXSSFSheet sheet, AnalyseExportParameter exportParameter, boolean notNeedFeedBack) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        int curRangeCount = queryParameter.getCurRangeCount();
        int allRowCount = exportParameter.getAllRowCount();
        int curPercent = getPercent(curRangeCount, allRowCount);
        int lastRowNum = sheet.getLastRowNum();
        int curPercent_sheet = getPercent(lastRowNum, exportParameter.getMaxExportRow());
        if (curPercent_sheet > curPercent) {
            curPercent = curPercent_sheet;
        }
        if (exportParameter.getExportTaskPercent() != curPercent) {
            feedbackProgress(curPercent, notNeedFeedBack);
            exportParameter.setExportTaskPercent(curPercent);
        }
    }

    /**
     * Rounds the ratio to two decimals, half up, then multiplies by 100: 1/3 gives 0.33, so 33,
     * and 2/3 gives 67. A zero denominator throws ArithmeticException.
     */
    private int getPercent(int divider, int toDivider) {
        BigDecimal bigDecimal = new BigDecimal(divider);
        BigDecimal toDivide = new BigDecimal(toDivider);
        BigDecimal divide = bigDecimal.divide(toDivide, 2, BigDecimal.ROUND_HALF_UP);
        return divide.multiply(BigDecimal.TEN.pow(2)).intValue();
    }

    /**
     * Expands a non-leaf main-dimension member into child rows, visiting only children listed in
     * detailMemberMap (those with data), in cache child order. Each child gets its own computed
     * row, added under the parent ExportRow with the current prefix. The recursion then adds one
     * space of prefix and marks the deeper rows as collapsible. Rows are only buffered here;
     * fillCurDataToSheet writes them later. Unknown and leaf members add nothing.
     */
    private void fillChildDataToSheet(SXSSFSheet sheet, AnalyseExportParameter exportParameter,
                                      Object[] curData, String memberNumber,
                                      Map<MembersKey, IKDCell> olapDataMap, Map<Long, SchemeColSetting> colSettingMap,
                                      List<IDataRow> dataRows, String prefix, boolean needGroupCollapsed, ExportRow row) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(0);
        int dimIndex = colKeyList.indexOf(controlKey);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        String mainDimKey = exportParameter.getMainDimKey();
        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(queryParameter.getDatasetId(), mainDimKey);
        Member member = modelCacheHelper.getMember(mainDimKey, viewId, memberNumber);
        if(member == null){
            return;
        }
        // 当前选择的就是明细成员，不需要展开
        if (member.isLeaf()) {
            return;
        }
        // 当前选择的不是明细成员，需要展开
        List<String> childMembers = exportParameter.getDetailMemberMap().get(memberNumber);
        List<Member> children = member.getChildren(true);
        Object[] tmp = new Object[colKeyList.size()];
        for (Member child : children) {
            if (!childMembers.contains(child.getNumber())) {
                continue;
            }
            if (curData != null) {
                System.arraycopy(curData, 0, tmp, 0, curData.length);
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = child.getNumber();
            instance.fillOtherData(queryParameter, tmp, olapDataMap, colSettingMap, dataRows, false);
            List<Object[]> tmpData = queryParameter.getTmpData();
            ExportRow exportRow = new ExportRow(exportParameter.getExportRowIndex(), tmpData.get(tmpData.size() - 1), prefix, needGroupCollapsed);
            row.addChild(exportRow);
            exportParameter.increaseExportRowIndex();
            // Passes curData, not tmp, so each child starts again from the combination without the
            // main-dimension member.
            fillChildDataToSheet(sheet, exportParameter, curData, child.getNumber(), olapDataMap, colSettingMap, dataRows, " " + prefix, true, exportRow);
        }
    }

    /**
     * 用明细成员替换查询过滤条件中的非明细成员
     */
    private void replaceDetailMembers(AnalyseExportParameter exportParameter, List<Dataset> datasets) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Long modelId = queryParameter.getModelId();
        Long bizModelId = queryParameter.getBizModelId();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String /* dimNumber */, Long /* viewId */> viewsMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Model model = modelCacheHelper.getModelobj();
        for (int i = 0; i < rowDimKeys.size(); i++) {
            String rowDimKey = rowDimKeys.get(i);
            List<String> membersList = queryParameter.getQueryParam().get(rowDimKey);
            Long viewId = viewsMap.get(rowDimKey);
            if (i == 0) {
                // Copied because the live list is cleared and refilled with the members that pass.
                List<String> tmp = new ArrayList<>(membersList);
                membersList.clear();
                for (String memberNumber : tmp) {
                    if (isNotDetailExistDataMember(model, datasets, rowDimKey, exportParameter.getDetailMemberMap(), viewId, memberNumber)) {
                        membersList.add(memberNumber);
                    }
                }
            } else {
                List<Member> member = new ArrayList<>(16);
                for (String memberNumber : membersList) {
                    member.addAll(modelCacheHelper.getMemberSort(rowDimKey, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex()));
                }
                membersList.clear();
                Set<Long> readPermMemIds = DimMembPermHelper.getReadPermMembIds(rowDimKey, modelId, bizModelId, viewId, true);
                for (Member e : member) {
                    // A null permission set applies no filtering.
                    if (readPermMemIds != null && !readPermMemIds.contains(e.getId())) {
                        continue;
                    }
                    membersList.add(e.getNumber());
                }

                Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(model, datasets, rowDimKey, new HashSet<>(membersList));//去除无数据成员
                // retainAll keeps the sorted order built above.
                membersList.retainAll(existDataMember);
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(rowDimKey)) {
                    Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
                    membersList.forEach(e -> maxMonthMap.put(e, e));
                }
            }
        }
    }

    /**
     * Reports whether a member has cube data, directly for a leaf or through any descendant
     * otherwise. As a side effect, each non-leaf member with data gets its children that have data
     * stored in detailMemberMap, in child order. For example, P with leaf A (data), leaf B (none)
     * and non-leaf C whose leaf C1 has data stores C → [C1] and P → [A, C] and returns true. An
     * unknown member returns false.
     */
    private boolean isNotDetailExistDataMember(Model model, List<Dataset> datasets, String rowDimKey,
                                               Map<String, List<String>> detailMemberMap, Long viewId,
                                               String memberNumber) {
        kd.epm.eb.common.cache.impl.Dimension dimension = model.getDimension(rowDimKey);
        Member member = dimension.getMember(viewId, memberNumber);
        if (member == null) {
            return false;
        }
        if (member.isLeaf()) {
            Set<String> memberList = new HashSet<>(16);
            memberList.add(memberNumber);
            Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(model, datasets, rowDimKey, memberList);
            return existDataMember.size() != 0;
        } else {
            Set<String> existDataMember = new HashSet<>(16);
            Set<String> detailMembers = new HashSet<>(16);
            List<Member> children = member.getChildren(true);
            for (Member child : children) {
                String number = child.getNumber();
                if (child.isLeaf()) {
                    detailMembers.add(number);
                    continue;
                }
                if (isNotDetailExistDataMember(model, datasets, rowDimKey, detailMemberMap, viewId, number)) {
                    existDataMember.add(number);
                }
            }
            // Leaf children of one parent are checked together in a single batch query; non-leaf
            // children were checked one by one by the recursion above.
            existDataMember.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, rowDimKey, detailMembers));
            List<String> collect = children.stream().map(BaseCache::getNumber).filter(existDataMember::contains).collect(Collectors.toList());
            if (collect.size() != 0) {
                detailMemberMap.put(memberNumber, collect);
                return true;
            }
            return false;
        }
    }

    /**
     * Writes one data row at the current row index. At or past maxExportRow nothing is written,
     * and overLimit is set together with a single tip message. Dimension columns are resolved from
     * member numbers, and unknown members leave the cell empty.
     */
    private void fillDataToSheet(SXSSFSheet sheet, Object[] entryRow, AnalyseExportParameter exportParameter, String prefix
    ) {
        if (exportParameter.getRowIndex() >= exportParameter.getMaxExportRow()) {
            if (!exportParameter.isOverLimit()) {
                exportParameter.setOverLimit(true);
                exportParameter.addTipMessage(ResManager.loadResFormat("本次需要导出的总数据行数超出最大行数限制： %s行，请合理设置过滤条件，分批导出。",
                        "ExecAnalyseExportTask_9", EB_FORMPLUGIN, exportParameter.getMaxExportRow()));
            }
            return;
        }
        SXSSFRow row = ExcelWriter.getRow(sheet, exportParameter.getRowIndex());
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(queryParameter.getModelId());
        Map<String, List<PropertyObj>> dimProperties = exportParameter.getSchemeDimension().getDimProperties();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        int metricScale = exportParameter.getMetricScale();
        UnitEnum unitEnum = exportParameter.getUnitEnum();
        MemberShowType showType = exportParameter.getShowType();
        for (int i = 0; i < colKeyList.size(); i++) {
            String key = colKeyList.get(i);
            Integer cellIndex = dataColMapping.get(key);
            if (cellIndex != null) {
                SXSSFCell cell = row.createCell(cellIndex);
                String realKey = queryParameter.getColKeys().get(key);
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
                Long viewId = viewMap.get(realKey);
                if (AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
                    Member member = modelCacheHelper.getMember(realKey, viewId, entryRow[i].toString());
                    if(member == null){
                        continue;
                    }
                    setDimColCellValue(prefix, row, rowDimKeys, showType, cellIndex, cell, realKey, member, viewId);
                    createDimPropValueCell(dataColMapping, row, dimProperties, memberPropCache, showType, realKey, member);
                } else {
                    Object cellValue = entryRow[i];
                    // Values ending in "%" are kept as text rather than passed to numeric parsing.
                    if (cellValue != null && cellValue.toString().endsWith("%")) {
                        cell.setCellValue(cellValue.toString());
                    } else {
                        fillNumberCellValue(cell, cellValue, preColType, metricScale, unitEnum);
                    }
                }
            }
        }
    }

    /**
     * For each property configured on the dimension that has a mapped column, writes the member's
     * property value name and/or number; the number goes one column right when both are shown.
     * Missing mappings or values leave the cells empty.
     */
    private void createDimPropValueCell(Map<String, Integer> dataColMapping, SXSSFRow row, Map<String, List<PropertyObj>> dimProperties, MemberPropCache memberPropCache, MemberShowType showType, String dimNumber, Member dimMember) {
        if (dimProperties == null) {
            return;
        }
        List<PropertyObj> propertyObjs = dimProperties.get(dimNumber);
        if (CollectionUtils.isEmpty(propertyObjs)) {
            return;
        }
        for (PropertyObj propertyObj : propertyObjs) {
            Integer propCellIndex = dataColMapping.get("rowdimprop_" + propertyObj.getId());
            if (propCellIndex == null) {
                continue;
            }
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(dimNumber, propertyObj.getNumber(), dimMember.getNumber());
            if (propertyValue != null) {
                if (MemberShowType.NAME == showType || MemberShowType.NAME_NUMBER == showType) {
                    // The post-increment moves the NAME_NUMBER number cell into the next column.
                    SXSSFCell cell = row.createCell(propCellIndex++, CellType.STRING);
                    cell.setCellValue(propertyValue.getName());
                }

                if (MemberShowType.NUMBER == showType || MemberShowType.NAME_NUMBER == showType) {
                    SXSSFCell cell = row.createCell(propCellIndex, CellType.STRING);
                    cell.setCellValue(propertyValue.getNumber());
                }
            }
        }
    }

    /**
     * The first row dimension shows an indented name (or number for NUMBER) to form a tree. Every
     * other dimension shows its ancestor path joined with "-". NAME_NUMBER adds the number in the
     * column to the right.
     */
    private void setDimColCellValue(String prefix, SXSSFRow row, List<String> rowDimKeys, MemberShowType showType, Integer cellIndex, SXSSFCell cell, String realKey, Member member, Long viewId) {
        if (rowDimKeys.get(0).equals(realKey)) {
            cell.setCellValue(prefix + (MemberShowType.NUMBER == showType ? member.getNumber() : member.getName()));
        } else {
            cell.setCellValue(getMemberLongValue(member, showType, viewId));
        }
        if (MemberShowType.NAME_NUMBER == showType) {
            cell = row.createCell(cellIndex + 1);
            if (rowDimKeys.get(0).equals(realKey)) {
                cell.setCellValue(prefix + member.getNumber());
            } else {
                cell.setCellValue(getMemberLongValue(member, MemberShowType.NUMBER, viewId));
            }
        }
    }

    /**
     * Splits longNumber on "!" and looks up each segment in the view, dropping segments that are
     * not found. For example, "A!B!C" with names X, Y and Z gives "X-Y-Z".
     */
    private String getMemberLongValue(Member member, MemberShowType showType, Long viewId) {
        List<String> parentNames = new ArrayList<>(16);
        String longNumber = member.getLongNumber();
        String[] parents = longNumber.split("!");
        kd.epm.eb.common.cache.impl.Dimension dimension = member.getDimension();
        for (String parent : parents) {
            Member parentMember = dimension.getMember(viewId, parent);
            if (parentMember != null) {
                if (MemberShowType.NUMBER == showType) {
                    parentNames.add(parentMember.getNumber());
                } else {
                    parentNames.add(parentMember.getName());
                }
            }
        }
        return String.join("-", parentNames);
    }

    private CellStyle getTopCellStyle() {
        CellStyle cellStyle = workBook.createCellStyle();
        // Solid fill of RGB(0, 176, 240) for the title cell.
        XSSFColor xssfColor = new XSSFColor(new Color(0, 176, 240), new DefaultIndexedColorMap());
        ((XSSFCellStyle) cellStyle).setFillForegroundColor(xssfColor);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    private CellStyle getDimTitleStyle() {
        CellStyle cellStyle = workBook.createCellStyle();
        Font font = workBook.createFont();
        // POI font height is in twentieths of a point, so 280 is 14 pt.
        font.setFontHeight((short) 280);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Same 14 pt font as the dimension titles, but centred for merged group and setting headers.
     */
    private CellStyle getGroupSettingStyle() {
        CellStyle cellStyle = workBook.createCellStyle();
        Font font = workBook.createFont();
        font.setFontHeight((short) 280);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }
}
