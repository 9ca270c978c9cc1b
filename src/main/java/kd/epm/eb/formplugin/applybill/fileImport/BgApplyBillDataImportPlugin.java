/*
 * Reads an uploaded .xlsx workbook of apply-bill data and checks each sheet against the apply
 * template it names. It turns the data rows into maps keyed by template column key and hands them,
 * with the column lists and read-only keys, back to the parent view. When the error workbook has
 * any sheet, an error file is offered for download instead. A shared row cursor walks each sheet's
 * header in order: a marker row, a template row, a hidden-dimension row, its member row, then a
 * header block of text#number cells that ends in a row of column keys. Dimension cells become
 * member ids after range, leaf and existence checks, relation columns are filled from
 * member-mapping schemes, enum and date cells are normalized, and duplicate rows are rejected.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EnumColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Works with the error workbook, cell readers and error recorders inherited from
 * BgApplyBillImportBasePlugin. Its own per-instance state is rowIndex, which is reset for every
 * sheet.
 */
public class BgApplyBillDataImportPlugin extends BgApplyBillImportBasePlugin {

    private static final Log log = LogFactory.getLog(BgApplyBillDataImportPlugin.class);
    /**
     * Index of the last row returned by getCurrentRow; -1 means the next call starts at row 0.
     * importFileData resets it before each sheet, and the header readers rely on the order in
     * which they advance it.
     */
    private int rowIndex = -1;

    /**
     * 导出模板
     */
    @Override
    public void downLoadTemplate() {
        // Template ids and enabled column keys come from the "templates" and "colConfig" custom
        // parameters. If either parameter is empty, a KDBizException is raised before the export
        // runs.
        BgApplyBillDataExportPlugin.getInstance().export(null, getEntryTemplateInfo(), getModelId(), getView(), getBillNumber(), getEnableCols(), null, null, true, this.getReportSchemeAssignGroup());
    }

    private Date getCurTime() {
        // Server time, used only in the timing log lines.
        return TimeServiceHelper.now();
    }

    /**
     * 导入数据
     */
    @Override
    public void importFileData(InputStream inputStream) {
        // A new error workbook is created on every import, so errors recorded by an earlier run
        // are not reused.
        XSSFWorkbook workbook = getWorkBook(inputStream);
        this.errorBook = new XSSFWorkbook();

        log.info("BgApplyBillDataImportPlugin_importData: initStyle ---- start time :" + getCurTime());
        // 设置样式
        initErrorBookStyle();
        initCellStyle();
        // 获取模板和模型相关信息
        log.info("BgApplyBillDataImportPlugin_importData: initTemplateAndModel ---- start time :" + getCurTime());
        // Templates are keyed as "#number#", which is the form in which a sheet names its template
        // in column 1 of its template row.
        Map<String, DynamicObject> templateInfos = getTemplateInfos();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // These three result maps are keyed by template id, so a later sheet that names the same
        // template replaces the earlier sheet's entries.
        Map<Long, List<Map<String, Object>>> importInfos = new HashMap<>(16);
        Map<Long, List<BaseColumn>> colInfos = new HashMap<>(16);
        Map<Long, List<String>> limitInputInfos = new HashMap<>(16);
        Map<String, Object> retData = new HashMap<>(16);
        Long modelId = getModelId();
        // Report variable values for the scheme assign group; they are passed on when
        // hidden-dimension members and template columns are resolved.
        Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(getReportSchemeAssignGroup());
        // 开始导入
        log.info("BgApplyBillDataImportPlugin_importData: importDataInLoop ---- start time :" + getCurTime());
        int sheetSum = workbook.getNumberOfSheets();
        for (int i = 0; i < sheetSum; i++) {
            log.info("BgApplyBillDataImportPlugin_importData: import " + (i + 1) + "st sheet ---- start time :" + getCurTime());
            // Reset the cursor so that every sheet's header is read from the sheet's own first
            // row.
            rowIndex = -1;
            XSSFSheet sheet = workbook.getSheetAt(i);
            // 如果是维度范围 忽略
            if (ResManager.loadKDString("维度范围", "BgApplyBillDataImportPlugin_3", "epm-eb-formplugin", new Object[0]).equals(sheet.getSheetName())) {
                continue;
            }
            // 如果sheet为空 忽略
            if (isSheetEmpty(sheet)) {
                continue;
            }
            log.info("BgApplyBillDataImportPlugin_importData: checkTopLogo ---- start time :" + getCurTime());
            // The marker row is the first non-empty row; a sheet without the marker is reported
            // and skipped.
            if (!checkTopLogo(sheet)) {
                continue;
            }
            // 获取模板数据
            log.info("BgApplyBillDataImportPlugin_importData: checkTemplate ---- start time :" + getCurTime());
            // getCurrentRow advances again here, so the template number is read from the next
            // non-empty row after the marker row.
            DynamicObject template = getCurrentTemplate(getCurrentRow(sheet), templateInfos);
            if (template == null) {
                continue;
            }
            // 获取数据集
            Long dataSetId = template.getLong("dataset_id");
            // 验证隐藏维度
            log.info("BgApplyBillDataImportPlugin_importData: checkHideDim ---- start time :" + getCurTime());
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dataSetId);
            // Members that the template fixes for its hidden dimensions, derived from the
            // template's cachedata_tag and the dataset's dimension views.
            Map<String, String> hiddenDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemNumMap(template.getString("cachedata_tag"), dimViewMap, modelCacheHelper, varInfo);

            // Consumes the next two non-empty rows. A mismatch is only recorded, and the sheet
            // goes on being checked, so later errors in it are still collected.
            checkHiddenDimInfos(sheet, hiddenDimMemMap);
            // 获取度量和计算列
            log.info("BgApplyBillDataImportPlugin_importData: getMeasureOrCalCols ---- start time :" + getCurTime());
            Map<String, Map<String, String>> colDimMemInSheet = new HashMap<>(16);
            // rowPair 标记起始行和结束行
            Pair<Integer, Integer> rowPair = getMeasureOrCalCols(sheet, colDimMemInSheet);

            // 获取隐藏列，用于删除列表中
            log.info("BgApplyBillDataImportPlugin_importData: getHideCols ---- start time :" + getCurTime());
            Long tempId = template.getLong("id");
            Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes = ApplyTemplateColCfgService.getInstance()
                .queryColCfgMapByTemplateId(tempId, FormTypeEnum.APPLY);
            // Hidden columns do not appear in the sheet, so they are removed below from both the
            // expected per-column dimension map and the column list.
            List<String> hideCols = getConfigCols(colTypes, ColCfgPropEnum.HIDE);

            // 获取模板列信息
            log.info("BgApplyBillDataImportPlugin_importData: getMainEntityInfoByTemplate ---- start time :" + getCurTime());
            Map<String, Object> entityInfo = BgApplyBillUtils.getInstance().getMainEntityInfoByTemplate(tempId, modelCacheHelper, varInfo);
            List<BaseColumn> colList = (List<BaseColumn>) entityInfo.get("col");
            ApplyTemplateUtils.getRateColumnAndUpFormula(colList, modelId);
            // 筛选度量、维度数据和计算列
            List<BaseColumn> measureColumns = colList.stream().filter(e -> e.getType() == ColumnEnum.Measure
                || e.getType() == ColumnEnum.DimensionData || ColumnEnum.Cal == e.getType()).collect(Collectors.toList());
            // 获取所有维度成员信息
            log.info("BgApplyBillDataImportPlugin_importData: getAllColDimMembers ---- start time :" + getCurTime());
            // Expected dimension members for each measure, dimension-data and calculated column,
            // keyed by column key. They are compared with what getMeasureOrCalCols read from the
            // sheet.
            Map<String, Map<String, String>> cols = BgApplyBillUtils.getInstance().getAllColDimMembers(measureColumns, dataSetId, modelCacheHelper, true);
            // 移除隐藏列
            hideCols.forEach(cols::remove);
            // 验证Sheet中数据与模板中数据是否匹配
            log.info("BgApplyBillDataImportPlugin_importData: checkColMembers ---- start time :" + getCurTime());
            // Mismatches are recorded over the header rows but do not stop the sheet.
            checkColMembers(sheet, cols, colDimMemInSheet, rowPair);
            // 处理导入的维度列
            Map<Integer, String> rowInfos = new HashMap<>(16);
            // 移除隐藏列
            log.info("BgApplyBillDataImportPlugin_importData: removeHideColumns ---- start time :" + getCurTime());
            List<BaseColumn> hideColumns = colList.stream().filter(e -> hideCols.contains(e.getKey())).collect(Collectors.toList());
            colList.removeAll(hideColumns);
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- start time :" + getCurTime());
            Boolean hasGroupTitle = dealRowInfos(sheet, colList, modelCacheHelper, rowInfos, rowPair.p2);
            // Data starts after one title row below the key row, or after two when any matched
            // column has a group title. With keys on row index 8, data is read from row 10, or
            // from row 11 with group titles.
            int endTitleIndex = hasGroupTitle ? rowPair.p2 + 2 : rowPair.p2 + 1;
            // Every remaining template column must be matched to a cell of the key row. Otherwise
            // an error is recorded over the title rows and the rest of the sheet is skipped.
            if (rowInfos.size() == 0 || rowInfos.size() != colList.size()) {
                recordErrorInfo(sheet, rowPair.p2, endTitleIndex, ResManager.loadKDString("单据列匹配失败。", "BgApplyBillDataImportPlugin_4", "epm-eb-formplugin", new Object[0]), false);
                continue;
            }
            // 获取只读列
            log.info("BgApplyBillDataImportPlugin_importData: getReadOnlyCols ---- start time :" + getCurTime());
            // Read-only columns are ignored while cells are read, and their keys are returned to
            // the parent under "limitCol".
            List<String> limitInputCols = getConfigCols(colTypes, ColCfgPropEnum.READONLY);
            // 获取导入的数据
            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- start time :" + getCurTime());
            List<Map<String, Object>> importData = getImportData(sheet, rowInfos, colList, limitInputCols, modelCacheHelper, dataSetId, rowPair.p2, endTitleIndex, template);
            importInfos.put(tempId, importData);
            colInfos.put(tempId, colList);
            limitInputInfos.put(tempId, limitInputCols);
            log.info("BgApplyBillDataImportPlugin_importData: import " + (i + 1) + "st sheet ---- end time :" + getCurTime());
        }
        // Rows are returned only when no error sheet exists after all sheets are processed.
        // Otherwise nothing is sent to the parent and the error file is offered for download.
        if (this.errorBook.getNumberOfSheets() != 0) {
            String errFileName = ResManager.loadKDString("申报单据-导入数据错误详情", "BgApplyBillDataImportPlugin_5", "epm-eb-formplugin", new Object[0]);
            downLoadFailFile(errFileName, true);
        } else {
            // Each of the three entries is a map keyed by template id.
            retData.put("importData", importInfos);
            retData.put("colInfo", colInfos);
            retData.put("limitCol", limitInputInfos);
            getView().returnDataToParent(retData);
            getView().close();
        }
    }

    /**
     * 获取指定配置类型的列
     *
     * @param colTypes
     * @param type
     * @return
     */
    private List<String> getConfigCols(Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes, ColCfgPropEnum type) {
        // Delegates to CentralAppBillService, which selects from colTypes the column keys that
        // carry the given property.
        return CentralAppBillService.getInstance().getConfigCols(colTypes, type);
    }

    /**
     * 获取导入数据
     *
     * @param sheet
     * @param rowInfos
     * @param colList
     * @param limitInputCols
     * @param modelCacheHelper
     * @param dataSetId
     * @param startTitleIndex
     * @param endTitleIndex
     * @param template
     */
    private List<Map<String, Object>> getImportData(XSSFSheet sheet, Map<Integer, String> rowInfos,
                                                    List<BaseColumn> colList, List<String> limitInputCols, IModelCacheHelper modelCacheHelper, Long dataSetId, int startTitleIndex, int endTitleIndex, DynamicObject template) {
        List<Map<String, Object>> importData = new ArrayList<>(16);
        // Allowed member numbers per dimension number. checkMemberRange fills this lazily, and it
        // lives only for this sheet.
        Map<String, Set<String>> dimMemberRange = new HashMap<>(16);
        // Lookup from key to column; if two columns share a key, the later one in the list wins.
        Map<String, BaseColumn> colInfos = dealColList(colList);
        // 获取维度集成员关系
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- getRelationDimInfo ---- start time :" + getCurTime());
        // Business ranges of the template; checkCollectColumnInBizRange uses them to drop summary
        // fields from rows.
        List<ApplyTemplateBizRange> applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().getApplytemplateDimRange(template.getLong("id"), dataSetId, modelCacheHelper.getModelobj().getId());
        Set<RowDimensionColumn> rowDimensionColumns = colList.stream().filter(e -> e instanceof RowDimensionColumn).map(e -> (RowDimensionColumn) e).collect(Collectors.toSet());
        // Metadata for relation columns, including their mapping records, loaded once for the
        // whole sheet rather than once per row.
        Map<String, Map<String, Object>> relationDimInfo = getRelationDimInfo(colList);
        modelCacheHelper.getDimensionNums(dataSetId);
        // Every member lookup below goes through the view that the dataset assigns to each
        // dimension.
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataSetId);
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- getRelationDimInfo ---- end time :" + getCurTime());
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- relationDimNum : " + relationDimInfo.size());
        // 获取数据
        int lastRowNum = sheet.getLastRowNum();
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- sheetRowNum : " + lastRowNum);
        // endTitleIndex is the last title row, so data starts on the next row; empty rows are
        // skipped and produce no error.
        for (int i = endTitleIndex + 1; i <= lastRowNum; i++) {
            XSSFRow row = sheet.getRow(i);
            if (isRowEmpty(row)) {
                continue;
            }
            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- loop : " + (i - endTitleIndex) + " ---- start time :" + getCurTime());
            Map<String, Object> data = new HashMap<>(16);
            // 每行复制一份关联维度信息
            Map<String, Map<String, Object>> relateDimInfo = new HashMap<>(16);
            relationDimInfo.forEach((k, v) -> relateDimInfo.put(k, new HashMap<>(v)));
            for (Map.Entry<Integer, String> rowInfo : rowInfos.entrySet()) {
                Integer colIndex = rowInfo.getKey();
                String key = rowInfo.getValue();
                BaseColumn column = colInfos.get(key);
                XSSFCell cell = row.getCell(colIndex);
                // The cell is read before the read-only check, but read-only columns never get an
                // entry in the row map.
                String cellValue = getCellValue(cell, colIndex);
                if (limitInputCols.contains(key)) {
                    continue;
                }
                // An empty required cell is an error, unless the column is a relation column or a
                // row dimension with dimension relation enabled. Empty optional cells are left out
                // of the row map altogether.
                if (StringUtils.isEmpty(cellValue)) {
                    if (column.getIsmustinput() && !(column instanceof RelationDimensionColumn)
                        && ((!(column instanceof RowDimensionColumn)) || !((RowDimensionColumn) column).getEnableDimensionRelation())) {
                        recordDataErrorInfo(sheet, row, startTitleIndex, endTitleIndex, ResManager.loadResFormat("第%1列为必填列，不能为空。", "BgApplyBillDataImportPlugin_6", "epm-eb-formplugin", new Object[] { colIndex + 1 }));
                    }
                    continue;
                }
                // 配置维度关联关系
                if (column instanceof RelationDimensionColumn) {
                    continue;
                }
                // 维度列
                if (column instanceof DimensionColumn && checkMemberRange((DimensionColumn) column, row, dimMemberRange, modelCacheHelper, dataSetId, cellValue, startTitleIndex, endTitleIndex)) {
                    String dimNumber = ((DimensionColumn) column).getDimNumber();
                    // Non-leaf members are rejected here. A member that does not exist passes this
                    // check and is reported by the lookup further down.
                    if (!isDetailMember(cellValue, modelCacheHelper, dimNumber, viewIds.get(dimNumber))) {
                        recordDataErrorInfo(sheet, row, startTitleIndex, endTitleIndex,
                            ResManager.loadResFormat("维度%1存在非明细成员%2。", "BgApplyBillDataImportPlugin_7", "epm-eb-formplugin", new Object[] { dimNumber, cellValue }));
                        continue;
                    }
                    // Stores the value in every relation that uses this dimension as a source.
                    // When some relation now has all of its sources, the mapped members are
                    // resolved and written into the row map.
                    if (checkRelationDimension(relateDimInfo, (DimensionColumn) column, cellValue)) {
                        Date curTime = getCurTime();
                        saveRelationDimMember(relateDimInfo, viewIds, data, row, modelCacheHelper, startTitleIndex, endTitleIndex);
                        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- saveRelationDimMember ---- cost time : " + (getCurTime().getTime() - curTime.getTime()) + "ms");
                    }
                    Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), cellValue);
                    if (member == null) {
                        recordErrorInfo(sheet, row,
                            ResManager.loadResFormat("未找到%1维度成员%2。", "BgApplyBillDataImportPlugin_2", "epm-eb-formplugin", new Object[] { dimNumber, cellValue }));
                        continue;
                    }
                    // The row map holds member ids, not numbers, for dimension columns.
                    data.put(key, member.getId());
                } else if (column instanceof RowDimensionColumn) {
                    String dimNumber = ((RowDimensionColumn) column).getDimNumber();
                    if (!isDetailMember(cellValue, modelCacheHelper, dimNumber, viewIds.get(dimNumber))) {
                        recordDataErrorInfo(sheet, row, startTitleIndex, endTitleIndex,
                            ResManager.loadResFormat("维度%1存在非明细成员%2。", "BgApplyBillDataImportPlugin_7", "epm-eb-formplugin", new Object[] { dimNumber, cellValue }));
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), cellValue);
                    if (member == null) {
                        recordErrorInfo(sheet, row, ResManager.loadResFormat("未找到%1维度成员%2。", "BgApplyBillDataImportPlugin_2", "epm-eb-formplugin", new Object[] { dimNumber, cellValue }));
                        continue;
                    }
                    data.put(key, member.getId());
                } else {
                    // All other columns keep the cell text, with enum and date cells normalized by
                    // field type.
                    data.put(key, getValueByColumnType(sheet, row, column, cellValue));
                }
            }
            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- loop : " + (i - endTitleIndex) + " ---- end time :" + getCurTime());
            // 按数据范围移除汇总列的值
            checkCollectColumnInBizRange(data, applyTemplateBizRanges, rowDimensionColumns);
            // Rows are compared by content with every row already accepted, so a later identical
            // row is reported and dropped while the first one is kept.
            if (!contains(importData, data)) {
                importData.add(data);
            } else {
                recordErrorInfo(sheet, row, ResManager.loadKDString("导入的数据中存在重复数据。", "BgApplyBillDataImportPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
        }
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- end time :" + getCurTime());
        return importData;
    }

    /**
     * 校验汇总列是否在数据范围
     *
     * @param curRowData
     * @param applyTemplateBizRanges
     * @param rowDimensionColumns
     */
    private void checkCollectColumnInBizRange(Map<String, Object> curRowData, List<ApplyTemplateBizRange> applyTemplateBizRanges, Set<RowDimensionColumn> rowDimensionColumns) {
        // Without row dimension columns or business ranges there is nothing to filter.
        if (CollectionUtils.isEmpty(rowDimensionColumns) || CollectionUtils.isEmpty(applyTemplateBizRanges)) {
            return;
        }
        // Narrow a copy, so the template's list is not narrowed for later rows.
        List<ApplyTemplateBizRange> bizRanges = new ArrayList<>(applyTemplateBizRanges);
        for (RowDimensionColumn column : rowDimensionColumns) {
            Object data = curRowData.get(column.getKey());
            // A row dimension without a member id in this row (empty cell or failed lookup) does
            // not narrow the ranges.
            if (!(data instanceof Long)) continue;
            Long memberId = (Long) data;
            // Each row dimension's member id narrows the candidate ranges through compareMemberId.
            bizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(bizRanges, column.getDimNumber(), memberId);
        }
        // If any range is left, the summary fields named by those ranges are removed from the row.
        // When no row dimension had a member id, this removes the summary field of every range.
        if (!bizRanges.isEmpty()) {
            Set<String> budgetSumFieldKeys = bizRanges.stream().map(ApplyTemplateBizRange::getBudgetSumFieldKey).collect(Collectors.toSet());
            budgetSumFieldKeys.forEach(curRowData::remove);
        }
    }

    /**
     * Converts non-empty cell text by field type. Enum cells of measure and dimension-data columns
     * become the enum value, enum columns keep the text, and date cells become Timestamp text. A
     * failed enum or date conversion records an error and yields an empty string. Enum-typed
     * columns of other kinds also yield an empty string.
     */
    private Object getValueByColumnType(XSSFSheet sheet, XSSFRow row, BaseColumn column, String cellValue) {
        Object retValue = "";
        FieldTypeEnum fieldType = column.getFieldtype();
        switch (fieldType) {
            case EnumField:
                if (column instanceof MeasureColumn || (column instanceof DimensionDataColumn)) {
                    List<ComboItem> enumData = column.getEnumdata();
                    if (enumData == null) {
                        recordErrorInfo(sheet, row, ResManager.loadResFormat("度量列%1中不存在枚举。", "BgApplyBillDataImportPlugin_30", "epm-eb-formplugin", new Object[] { column.getTitle() }));
                        break;
                    }
                    // A cell may hold either the stored value or its Simplified Chinese caption.
                    // For each item the value is tried first, and the first matching item wins.
                    // For example, an item with value "1" and caption "是" turns a cell reading "是"
                    // into "1".
                    for (ComboItem enumDatum : enumData) {
                        String enumValue = enumDatum.getValue();
                        if (enumValue.equals(cellValue)) {
                            retValue = cellValue;
                            break;
                        }
                        // 按中文枚举名称匹配
                        String enumName = (String) enumDatum.getCaption().get(LanguageUtils.getLang(Lang.zh_CN).toString());
                        if (cellValue.equals(enumName)) {
                            retValue = enumValue;
                            break;
                        }
                    }
                    // Compares by identity with the initial literal. retValue is replaced only on
                    // a match, and an empty cell never reaches this method.
                    if (retValue == "") {
                        recordErrorInfo(sheet, row, ResManager.loadResFormat("度量列%1中不存在%2的枚举。", "BgApplyBillDataImportPlugin_31", "epm-eb-formplugin", new Object[] { column.getTitle(), cellValue }));
                    }
                } else if (column instanceof EnumColumn) {
                    retValue = cellValue;
                }
                break;
            case Date:
                Date dateValue = getDateValue(sheet, row, cellValue);
                if (dateValue != null) {
                    // Stored as java.sql.Timestamp text in the form yyyy-mm-dd hh:mm:ss.fffffffff.
                    retValue = new Timestamp(dateValue.getTime()).toString();
                }
                break;
            default:
                retValue = cellValue;
        }
        return retValue;
    }

    /**
     * Returns null after recording an error when DateTimeUtils cannot parse the text.
     */
    private Date getDateValue(XSSFSheet sheet, XSSFRow row, String cellValue) {
        Date date = null;
        date = DateTimeUtils.parseToDate(cellValue, true);
        if (date == null) {
            recordErrorInfo(sheet, row, ResManager.loadResFormat("时间解析失败：%1。", "BgApplyBillDataImportPlugin_32", "epm-eb-formplugin", new Object[] { cellValue }));
        }
        return date;
    }

    /**
     * Linear scan over the accepted rows. Maps of a different size are skipped, and for a map of
     * equal size containsAll finds equality. An entry with a null value never matches.
     */
    private boolean contains(List<Map<String, Object>> importData, Map<String, Object> data) {
        boolean contains = false;
        for (Map<String, Object> importDatum : importData) {
            if (importDatum.size() != data.size()) {
                continue;
            }
            if (containsAll(importDatum, data)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Checks only members present in the given view; the caller looks the member up again
     * afterwards.
     */
    private boolean isDetailMember(String cellValue, IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId) {
        Member member = modelCacheHelper.getMember(dimNumber, viewId, cellValue);
        // 成员不存在时交由后续的成员校验登记错误
        return member == null || member.isLeaf();
    }

    /**
     * For every relation column of the row, checks that all its source values have been stored,
     * resolves the mapped member id, and writes that id under the relation column key. Each
     * failure records a data error and leaves that column unset. Every call goes through all
     * relations, so complete relations are resolved again each time another relation becomes
     * complete.
     */
    private void saveRelationDimMember(Map<String, Map<String, Object>> relateDimInfos, Map<String, Long> viewIds, Map<String, Object> data, XSSFRow row, IModelCacheHelper modelCacheHelper, int startTitleIndex, int endTitleIndex) {
        for (Map.Entry<String, Map<String, Object>> relateDimInfo : relateDimInfos.entrySet()) {
            String key = relateDimInfo.getKey();
            Map<String, Object> value = relateDimInfo.getValue();
            List<String> relateDims = (List<String>) value.get("relateDims");
            List<String> tmp = null;
            String memberTreeModel = value.get("memberTreeModel").toString();
            Map<String, Object> relateDimMember = new HashMap<>(16);
            // A single-dimension relation is looked up through its one source key (for example
            // Entity_1), while tmp keeps the list holding the target key (for example Proj_2).
            if (!"epm_multidimmemrelation".equals(memberTreeModel)) {
                Object number = value.get("number");
                tmp = new ArrayList<>(relateDims);
                relateDims = Collections.singletonList(number.toString());
            }
            // Skip relations whose source cells in this row have not all been read yet.
            if (!checkHasAllRelateDims(value, relateDims, relateDimMember)) {
                continue;
            }
            // The target dimension: the main dimension for a multi-dimension relation, or the
            // target key for a single one.
            String dimNumber = value.get("number").toString();
            if (!"epm_multidimmemrelation".equals(memberTreeModel) && tmp != null) {
                dimNumber = tmp.get(0);
            }
            List<DynamicObject> relationMembers = (List<DynamicObject>) value.get("relateMembers");
            Date curTime = getCurTime();
            Long relateDimensionValue = getRelateDimensionValue(relationMembers, memberTreeModel, relateDimMember, dimNumber);
            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- getRelateDimensionValue ---- cost time : " + (getCurTime().getTime() - curTime.getTime()) + "ms");
            // Both null and 0 mean that no mapping record matched.
            if (relateDimensionValue == null || relateDimensionValue == 0L) {
                recordDataErrorInfo(row.getSheet(), row, startTitleIndex, endTitleIndex, ResManager.loadResFormat("未找到成员“%1”映射的成员。", "BgApplyBillDataImportPlugin_9", "epm-eb-formplugin", new Object[] { String.join(",", relateDims) }));
                continue;
            }
            Long curDimensionId = ConvertUtils.toLong(value.get("curDimensionId"));
            Dimension dimension = modelCacheHelper.getDimension(curDimensionId);
            if (dimension == null) {
                recordDataErrorInfo(row.getSheet(), row, startTitleIndex, endTitleIndex, ResManager.loadResFormat("未找到维度，ID“%1”。", "BgApplyBillDataImportPlugin_28", "epm-eb-formplugin", new Object[] { curDimensionId }));
                continue;
            }
            // The mapped id must exist in the view of the current dimension before it is stored.
            Member member = dimension.getMember(viewIds.get(dimension.getNumber()), relateDimensionValue);
            if (member == null) {
                recordDataErrorInfo(row.getSheet(), row, startTitleIndex, endTitleIndex, ResManager.loadResFormat("未找到维度“%1”的成员“%2”。", "BgApplyBillDataImportPlugin_29", "epm-eb-formplugin", new Object[] { dimension.getName(), relateDimensionValue }));
                continue;
            }
            data.put(key, relateDimensionValue);
        }
    }

    /**
     * Dispatches on the mapping model: multi-dimension records or two-dimension pairs.
     */
    private Long getRelateDimensionValue(List<DynamicObject> relationMembers, String memberTreeModel, Map<String, Object> relateDimMember, String dimNumber) {
        Long relateDimensionValue = null;
        if ("epm_multidimmemrelation".equals(memberTreeModel)) {
            relateDimensionValue = getMultiRelateDimValue(relationMembers, relateDimMember, dimNumber);
        } else {
            relateDimensionValue = getRelateDimensionValue(relationMembers, relateDimMember, dimNumber);
        }
        return relateDimensionValue;
    }

    /**
     * Each record lists member entries; entries of the main dimension give the candidate member
     * id, and all others give dimension-to-number conditions. A record matching every supplied
     * value is preferred over one that only has no conflict with them. Example: supplied {Entity:
     * E1, Account: A1}; a record {Entity: E1, Account: A1} is a full match, {Entity: E1} is
     * partial because Account is absent, and {Entity: E2} does not match.
     */
    private Long getMultiRelateDimValue(List<DynamicObject> relationMembers, Map<String, Object> relateDimMember, String dimNumber) {
        Long relateDimValue = null;
        Long singleRelateDimValue = null;
        if (relationMembers != null) {
            for (DynamicObject relateMember : relationMembers) {
                DynamicObjectCollection entryEntity = relateMember.getDynamicObjectCollection("entryentity");
                Map<String, Object> dimMembers = new HashMap<>(16);
                List<Long> mainDimMemId = new ArrayList<>(16);
                entryEntity.forEach(e -> {
                    String dimension = e.getString("dimension");
                    if (dimNumber.equals(dimension)) {
                        mainDimMemId.add(e.getLong("memberid"));
                    } else {
                        dimMembers.put(dimension, e.getString("membernum"));
                    }
                });
                // A record naming more non-main dimensions than the row supplies, or without
                // exactly one main member, cannot match.
                if (dimMembers.size() > relateDimMember.size() || mainDimMemId.size() != 1) {
                    continue;
                }
                // Among several full or several partial matches, the last record read is kept.
                if (containsAll(dimMembers, relateDimMember)) {
                    relateDimValue = mainDimMemId.get(0);
                } else if (containSingle(dimMembers, relateDimMember)) {
                    singleRelateDimValue = mainDimMemId.get(0);
                }
            }
        }
        log.info("BgApplyBillDataImportPlugin_importData: getMultiRelateDimValue ---- relateDimValue " + relateDimValue + " singleRelateDimValue " + singleRelateDimValue);
        return relateDimValue == null ? singleRelateDimValue : relateDimValue;
    }

    /**
     * Returns true when no supplied dimension has a conflicting non-empty value in the record.
     * Dimensions that are missing or empty in the record act as wildcards, so a record with no
     * other dimensions matches any input.
     */
    private boolean containSingle(Map<String, Object> dimMembers, Map<String, Object> relateDimMembers) {
        boolean containsOne = true;
        for (Map.Entry<String, Object> relateDimMember : relateDimMembers.entrySet()) {
            String dimMemberKey = relateDimMember.getKey();
            Object dimMemberValue = relateDimMember.getValue();
            Object value = dimMembers.get(dimMemberKey);
            if (value != null && StringUtils.isNotEmpty(value.toString()) && !dimMemberValue.equals(value)) {
                containsOne = false;
                break;
            }
        }

        return containsOne;
    }

    /**
     * Returns true when every entry of the second map has a non-null value equal to the first
     * map's value for that key. Extra keys in the first map are ignored, and an empty second map
     * gives true.
     */
    private boolean containsAll(Map<String, Object> dimMembers, Map<String, Object> relateDimMembers) {
        boolean containsAll = true;
        for (Map.Entry<String, Object> relateDimMember : relateDimMembers.entrySet()) {
            String dimMemberKey = relateDimMember.getKey();
            Object dimMemberValue = relateDimMember.getValue();
            Object value = dimMembers.get(dimMemberKey);
            if (dimMemberValue != null && dimMemberValue.equals(value)) {
                continue;
            }
            containsAll = false;
            break;
        }
        return containsAll;
    }

    /**
     * Needs exactly one supplied source value and at least one mapping record. Returns the target
     * column of the last record whose member number equals that value, or null.
     */
    private Long getRelateDimensionValue(List<DynamicObject> relationMembers, Map<String, Object> relateDimMembers, String dimNumber) {
        Long relateDimValue = null;
        if (relateDimMembers.size() != 1 || (relationMembers == null || relationMembers.size() == 0)) {
            return relateDimValue;
        }
        Map.Entry<String, Object> relateDimMember = relateDimMembers.entrySet().iterator().next();
        String dimMemberKey = relateDimMember.getKey();
        // Both keys must map to query aliases; only the target alias is read from the records.
        String selectFieldKey1 = getSelectKey(dimMemberKey);
        String selectFieldKey2 = getSelectKey(dimNumber);
        if (StringUtils.isEmpty(selectFieldKey1) || StringUtils.isEmpty(selectFieldKey2)) {
            return null;
        }
        for (DynamicObject relationMember : relationMembers) {
            String relate = relationMember.getString("number");
            if (relate == null || !relate.equals(relateDimMember.getValue())) {
                continue;
            }
            relateDimValue = relationMember.getLong(selectFieldKey2);
        }
        return relateDimValue;
    }

    /**
     * Maps a relation key of the form dimension_side to the alias used in the mapping query. A
     * dimension number known to SysDimensionEnum gives its number in lower case, and any other
     * gives customdim plus the side, so Proj_2 for a non-system Proj gives customdim2. A key
     * without exactly one underscore gives null.
     */
    private String getSelectKey(String dimMemberKey) {
        String[] keys = dimMemberKey.split("_");
        if (keys.length != 2) {
            return null;
        }
        String selectKey = null;
        SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(keys[0]);
        if (enumByNumber == null) {
            selectKey = "customdim" + keys[1];
        } else {
            selectKey = enumByNumber.getNumber().toLowerCase();
        }
        return selectKey;
    }

    /**
     * Stores the cell value in every relation that takes this dimension as a source and reports
     * whether some relation now has all its sources. Single-dimension relations are matched only
     * on dimNumber_1 and count as complete at once. Multi-dimension relations store the value
     * under the bare dimension number, and the scan stops at the first one that becomes complete.
     */
    private boolean checkRelationDimension(Map<String, Map<String, Object>> relateDimInfos, DimensionColumn column, String cellValue) {
        boolean hasRelateDimension = false;
        String dimNumber = column.getDimNumber();
        for (Map.Entry<String, Map<String, Object>> relateDimInfo : relateDimInfos.entrySet()) {
            Map<String, Object> relateDimDetails = relateDimInfo.getValue();
            Object memberTreeModel = relateDimDetails.get("memberTreeModel");
            if (memberTreeModel == null) {
                continue;
            }
            if (!"epm_multidimmemrelation".equals(memberTreeModel.toString())) {
                Object number = relateDimDetails.get("number");
                String relateNumber = dimNumber + "_1";
                if (relateNumber.equals(number.toString())) {
                    hasRelateDimension = true;
                    relateDimDetails.put(relateNumber, cellValue);
                }
            } else {
                List<String> relateDims = (List<String>) relateDimDetails.get("relateDims");
                if (!relateDims.contains(dimNumber)) {
                    continue;
                }
                relateDimDetails.put(dimNumber, cellValue);
                if (checkHasAllRelateDims(relateDimDetails, relateDims, new HashMap<>(16))) {
                    hasRelateDimension = true;
                    break;
                }
            }
        }
        return hasRelateDimension;
    }

    /**
     * Copies each source value into relateDimMember as text. It stops at the first missing value
     * and returns false, leaving the map partly filled. An empty source list gives true.
     */
    private boolean checkHasAllRelateDims(Map<String, Object> relateDimDetails, List<String> relateDims, Map<String, Object> relateDimMember) {
        boolean hasAllRelateDims = true;
        for (String relateDim : relateDims) {
            Object dim = relateDimDetails.get(relateDim);
            if (dim == null) {
                hasAllRelateDims = false;
                break;
            }
            relateDimMember.put(relateDim, dim.toString());
        }
        return hasAllRelateDims;
    }


    /**
     * Builds one info map per relation column, keyed by column key, with the entries
     * relateMembers, relateDims, number, memberTreeModel and curDimensionId. These keys are read
     * later by checkRelationDimension and saveRelationDimMember.
     */
    private Map<String, Map<String, Object>> getRelationDimInfo(List<BaseColumn> colList) {
        Map<String, Map<String, Object>> relationDimInfo = new HashMap<>(16);
        for (BaseColumn column : colList) {
            if (column instanceof RelationDimensionColumn) {
                Map<String, Object> info = new HashMap<>(16);
                RelationDimensionColumn relateDimColumn = (RelationDimensionColumn) column;
                String relationTreeModel = relateDimColumn.getDimensionrelationidtype();
                long relateDimension = relateDimColumn.getRelationDimensionId();
                long relation = relateDimColumn.getDimensionBussSchemeId();
                // For a single relation, p1 is the source key and p2 holds the target key. For a
                // multi relation, p1 is the main (target) dimension and p2 lists the other
                // dimensions.
                Pair<String, List<String>> relateDims = getRelateDims(relationTreeModel, relation, relateDimension);
                if (relateDims != null) {
                    info.put("relateMembers", getRelateMember(relationTreeModel, relateDims, relation));
                    info.put("relateDims", relateDims.p2);
                    info.put("number", relateDims.p1);
                }
                info.put("memberTreeModel", getMemberTreeModel(relationTreeModel));
                info.put("curDimensionId", relateDimColumn.getDimensionId());
                relationDimInfo.put(relateDimColumn.getKey(), info);
            }
        }
        return relationDimInfo;
    }


    /**
     * A null result from either loader becomes an empty list, so callers always get a list.
     */
    private List<DynamicObject> getRelateMember(String relationTreeModel, Pair<String, List<String>> relateDims, long relation) {
        DynamicObject[] relateMembers = null;
        if ("epm_multidimrelation".equals(relationTreeModel)) {
            relateMembers = getMultiRelateMembers(relation);
        } else {
            relateMembers = getRelateMembers(relateDims, relation);
        }
        return relateMembers == null ? new ArrayList<>(16) : Arrays.asList(relateMembers);
    }

    /**
     * Loads every multi-dimension mapping record of the scheme, with only the member entry fields
     * read by getMultiRelateDimValue.
     */
    private DynamicObject[] getMultiRelateMembers(long relation) {
        // 查询多维成员映射记录
        String sql = "entryentity.dimension, entryentity.membernum, entryentity.memberid";
        QFilter qFilter = new QFilter("relationid", "=", relation);
        DynamicObject[] relateMembers = BusinessDataServiceHelper.load("epm_multidimmemrelation", sql, new QFilter[] { qFilter });
        if (relateMembers == null) {
            return new DynamicObject[0];
        }
        return relateMembers;
    }

    /**
     * Reads the pairs of one two-dimension mapping scheme, aliasing fdimension1 and fdimension2 by
     * the aliases of the source and target keys. It adds the number of the fdimension1 member from
     * the member table of the source dimension, which is the custom structure table unless the
     * alias names a system dimension.
     */
    private DynamicObject[] getRelateMembers(Pair<String, List<String>> relateDims, long relation) {
        String dimNumber = relateDims.p2.get(0);
        String dimMemberKey = relateDims.p1;
        String selectFieldKey1 = getSelectKey(dimMemberKey);
        String selectFieldKey2 = getSelectKey(dimNumber);
        if (StringUtils.isEmpty(selectFieldKey1) || StringUtils.isEmpty(selectFieldKey2)) {
            return null;
        }
        String tableModel = "t_eb_structofdefined";
        SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(selectFieldKey1);
        if (sysDimensionEnum != null) {
            tableModel = sysDimensionEnum.getMemberTreetable();
        }
        String sql = "select relate.fdimension1 as %s, relate.fdimension2 as %s, member.fnumber as number from t_eb_dimmemberrelation as relate left join %s as member on relate.fdimension1 = member.fid where relate.frelationid = %s";
        // The DataSet is closed by try-with-resources once it has been converted to entity
        // objects.
        try (DataSet ds = DB.queryDataSet("queryRelate", DBRoute.of("epm"), String.format(sql, selectFieldKey1, selectFieldKey2, tableModel, relation))) {
            DynamicObjectCollection relationInfo = ORMUtil.toDynamicObjectCollection(ds, "epm_dimmemberrelation");
            return relationInfo.toArray(new DynamicObject[0]);
        }
    }

    /**
     * Dispatches on the relation model; both branches return a pair or throw.
     */
    private Pair<String, List<String>> getRelateDims(String relationTreeModel, long relation, long relateDimension) {
        Pair<String, List<String>> dimNums = null;
        if ("epm_multidimrelation".equals(relationTreeModel)) {
            dimNums = getMultiRelateDims(relation);
        } else {
            dimNums = getRelateDim(relation, relateDimension);
        }
        return dimNums;
    }

    /**
     * Entries flagged ismaindim "1" give the main dimension (the last one if there are several),
     * and all other entries are sources. A missing scheme, or one without entries, raises a
     * KDBizException that stops the import.
     */
    private Pair<String, List<String>> getMultiRelateDims(Long relation) {
        List<String> dims = new ArrayList<>(16);
        String sql = "entryentity.dimension, entryentity.ismaindim";
        QFilter qFilter = new QFilter("id", "=", relation);
        DynamicObject relationInfo = BusinessDataServiceHelper.loadSingle("epm_multidimrelation", sql, new QFilter[] { qFilter });
        if (relationInfo == null) {
            throw new KDBizException(ResManager.loadKDString("成员映射方案获取失败。", "BgApplyBillDataImportPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        String mainDimNumber = null;
        DynamicObjectCollection entryEntity = relationInfo.getDynamicObjectCollection("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成员映射方案获取失败。", "BgApplyBillDataImportPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        for (DynamicObject entry : entryEntity) {
            String isMainDim = entry.getString("ismaindim");
            String dimNumber = entry.getString("dimension.number");
            if ("1".equals(isMainDim)) {
                mainDimNumber = dimNumber;
            } else {
                dims.add(dimNumber);
            }
        }
        return new Pair<>(mainDimNumber, dims);
    }

    /**
     * Reads both entries of a two-dimension relation. The entry with seq 1 gives the first
     * dimension and its id, and any other entry gives the second dimension.
     */
    private Pair<String, List<String>> getRelateDim(long relation, long relateDimension) {
        String select = "entryentity.dimension.number as dimnumber, entryentity.dimension.id as dimid, entryentity.seq";
        QFilter qFilter = new QFilter("id", "=", relation);
        DynamicObjectCollection relationInfo = QueryServiceHelper.query("epm_dimensionrelation", select, new QFilter[] { qFilter });
        if (relationInfo == null) {
            throw new KDBizException(ResManager.loadKDString("获取成员关系方案失败。", "BgApplyBillDataImportPlugin_22", "epm-eb-formplugin", new Object[0]));
        }
        String num1 = null;
        String num2 = null;
        long dimensionId = 0;
        for (DynamicObject dynamicObject : relationInfo) {
            int seq = dynamicObject.getInt("entryentity.seq");
            if (seq == 1) {
                num1 = dynamicObject.getString("dimnumber");
                dimensionId = dynamicObject.getLong("dimid");
            } else {
                num2 = dynamicObject.getString("dimnumber");
            }
        }
        // The side whose dimension id equals the column's relation dimension is the source. With
        // Entity at seq 1 and Proj at seq 2, a matching Entity id gives (Entity_1, [Proj_2]);
        // otherwise the result is (Proj_2, [Entity_1]).
        if (dimensionId == relateDimension) {
            return new Pair<>(num1 + "_1", Collections.singletonList(num2 + "_2"));
        }
        return new Pair<>(num2 + "_2", Collections.singletonList(num1 + "_1"));
    }

    /**
     * Maps the relation scheme entity to the entity that holds its member records.
     */
    private String getMemberTreeModel(String relationTreeModel) {
        if ("epm_multidimrelation".equals(relationTreeModel)) {
            return "epm_multidimmemrelation";
        }
        return "epm_dimmemberrelation";
    }

    /**
     * 验证数据是否在规定维度范围内
     * 不在范围内时登记错误信息
     *
     * @param column
     * @param row
     * @param dimMemberRange
     * @param modelCacheHelper
     * @param dataSetId
     * @param cellValue
     * @param startTitleIndex
     * @param endTitleIndex
     * @return
     */
    private Boolean checkMemberRange(DimensionColumn column, XSSFRow row, Map<String, Set<String>> dimMemberRange,
                                     IModelCacheHelper modelCacheHelper, Long dataSetId, String cellValue, int startTitleIndex, int endTitleIndex) {
        Date curTime = getCurTime();
        String number = column.getDimNumber();
        // Ranges are computed once per dimension per sheet; a range that comes out empty is
        // computed again on every call.
        Set<String> memNumbers = dimMemberRange.get(number);
        if (memNumbers == null || memNumbers.size() == 0) {
            memNumbers = new HashSet(BgApplyBillUtils.getInstance().getMemberRanges(column.getDimensionMemberRanges(), modelCacheHelper, dataSetId, number));
            dimMemberRange.put(number, memNumbers);
        }
        // Members are compared by number, exactly as typed in the cell.
        if (!memNumbers.contains(cellValue)) {
            recordDataErrorInfo(row.getSheet(), row, startTitleIndex, endTitleIndex,
                ResManager.loadResFormat("%1维的成员%2不在模板设置的维度范围或业务模型内。", "BgApplyBillDataImportPlugin_10", "epm-eb-formplugin", new Object[] { number, cellValue }));
            return false;
        }
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- checkMemberRange ---- cost time : " + (getCurTime().getTime() - curTime.getTime()) + "ms");
        return true;
    }

    /**
     * 将模板列处理
     *
     * @param colList
     * @return
     */
    private Map<String, BaseColumn> dealColList(List<BaseColumn> colList) {
        // Later columns with an already seen key replace the earlier entry.
        Map<String, BaseColumn> colInfos = new HashMap<>(16);
        colList.forEach(e -> {
            BaseColumn column = colInfos.put(e.getKey(), e);
        });
        return colInfos;
    }

    /**
     * 获取列顺序
     *
     * @param sheet
     * @param colList
     * @param modelCacheHelper
     * @param rowInfos
     * @param rowIndex
     */
    private Boolean dealRowInfos(XSSFSheet sheet, List<BaseColumn> colList, IModelCacheHelper modelCacheHelper,
                                 Map<Integer, String> rowInfos, Integer rowIndex) {
        boolean hasGroupTitle = false;
        XSSFRow row = sheet.getRow(rowIndex);
        short lastCellNum = row.getLastCellNum();
        log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- cellNum : " + lastCellNum + " ---- start time :" + getCurTime());
        for (int i = 0; i < lastCellNum; i++) {
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- loop : " + (i + 1) + " ---- start time :" + getCurTime());
            XSSFCell cell = row.getCell(i);
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- getCellValue ---- start time :" + getCurTime());
            String cellValue = getCellValue(cell, i);
            if (StringUtils.isEmpty(cellValue)) {
                continue;
            }
            // Only the text before the first dot is matched, so a header reading key.suffix
            // matches key.
            String[] split = cellValue.split("\\.");
            cellValue = split[0];
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- getColumnByNumber ---- start time :" + getCurTime());
            BaseColumn column = getColumnByNumber(colList, modelCacheHelper, cellValue);
            if (column != null) {
                // One matched column with a group title is enough to move the data start down one
                // row.
                if (StringUtils.isNotEmpty(column.getGrouptitle())) {
                    hasGroupTitle = true;
                }
                String key = column.getKey();
                // The first cell holding a key keeps it; later cells with the same key are
                // ignored.
                if (!rowInfos.containsValue(key)) {
                    rowInfos.put(i, key);
                }
                log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- loop : " + (i + 1) + " ---- end time :" + getCurTime());
            }
        }
        return hasGroupTitle;
    }


    /**
     * Returns the first column in list order whose key equals the header text, or whose dimension
     * number does for dimension, relation and row-dimension columns. When keys and dimension
     * numbers overlap, the match therefore depends on column order.
     */
    private BaseColumn getColumnByNumber(List<BaseColumn> colList, IModelCacheHelper modelCacheHelper, String cellValue) {
        String number;
        for (BaseColumn column : colList) {
            if (column.getKey().equals(cellValue)) {
                return column;
            }
            number = null;
            if (column instanceof DimensionColumn) {
                number = ((DimensionColumn) column).getDimNumber();
            } else if (column instanceof RelationDimensionColumn) {
                number = BgApplyBillUtils.getInstance().getRelationDimensionNumber((RelationDimensionColumn) column, modelCacheHelper);
            } else if (column instanceof RowDimensionColumn) {
                number = ((RowDimensionColumn) column).getDimNumber();
            }
            if (StringUtils.isNotEmpty(number) && cellValue.equals(number)) {
                return column;
            }
        }
        return null;
    }


    /**
     * 验证列中数据是否与模板中数据匹配
     *
     * @param sheet
     * @param cols
     * @param colDimMemInSheet
     * @param rowPair
     */
    private void checkColMembers(XSSFSheet sheet, Map<String, Map<String, String>> cols, Map<String, Map<String, String>> colDimMemInSheet, Pair<Integer, Integer> rowPair) {
        // Errors here cover the rows from the header start to the row before the key row.
        int startRow = rowPair.p1;
        int endRow = rowPair.p2 - 1;
        // A count mismatch is recorded, and the comparison still runs for columns present on both
        // sides.
        if (cols.size() != colDimMemInSheet.size()) {
            recordErrorInfo(sheet, startRow, endRow, ResManager.loadKDString("度量列与计算列数量不一致。", "BgApplyBillDataImportPlugin_11", "epm-eb-formplugin", new Object[0]), true);
        }
        for (Map.Entry<String, Map<String, String>> col : cols.entrySet()) {
            String rowKey = col.getKey();
            // Template columns missing from the sheet are skipped here; only the count check above
            // notices them.
            Map<String, String> colDimMembers = colDimMemInSheet.get(rowKey);
            if (colDimMembers == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : col.getValue().entrySet()) {
                String key = entry.getKey();
                // Every expected dimension must be present with the same member number; only the
                // first mismatch of each column is reported.
                if (!colDimMembers.get(key).equals(entry.getValue())) {
                    recordErrorInfo(sheet, startRow, endRow, ResManager.loadResFormat("%1列中%2维成员未匹配。", "BgApplyBillDataImportPlugin_12", "epm-eb-formplugin", new Object[] { rowKey, key }), true);
                    break;
                }
            }
        }
    }

    /**
     * 获取度量和计算列
     * 标题的开始和结束行
     *
     * @param sheet
     * @return
     */
    private Pair<Integer, Integer> getMeasureOrCalCols(XSSFSheet sheet, Map<String, Map<String, String>> colDimMemInSheet) {
        // Upper bound for the scan until the first key row is found. After that, later columns are
        // scanned only down to that row.
        int endRow = 999;
        XSSFRow row = getCurrentRow(sheet);
        int startRow = getCurrentRowIndex();

        // Column bounds come from the header start row, whose own cells are not read.
        int startCol = row.getFirstCellNum();
        int endCol = row.getLastCellNum();
        Map<Integer, String> dimMap = new HashMap<>(16);
        for (int i = startCol; i < endCol; i++) {
            String key = null;
            Map<String, String> dimMembers = new HashMap<>(16);
            for (int j = startRow + 1; j <= endRow; j++) {
                XSSFRow colRow = sheet.getRow(j);
                if (isRowEmpty(colRow)) {
                    continue;
                }
                XSSFCell cell = colRow.getCell(i);
                String value = getCellValue(cell, i);
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                // Cells of the form text#number are dimension or member cells. The first cell that
                // does not split into exactly two parts is the column key; it ends this column's
                // scan and becomes the new end row.
                String splitNumber = getSplitNumber(value);
                if (StringUtils.isEmpty(splitNumber)) {
                    key = value;
                    endRow = j;
                    break;
                } else {
                    value = splitNumber;
                }
                // The first column with a value on a row names that row's dimension, and later
                // columns on the same row give their member of it. For example, row 5 reads
                // a#Entity in column 0 and b#E01 in column 3, and row 6 reads amount in column 3,
                // so amount maps to {Entity: E01}.
                String dim = dimMap.get(j);
                if (StringUtils.isEmpty(dim)) {
                    dimMap.put(j, value);
                } else {
                    dimMembers.put(dim, value);
                }
            }
            // Columns with no key or no members, such as the column of dimension labels, are not
            // recorded.
            if (dimMembers.size() == 0 || StringUtils.isEmpty(key)) {
                continue;
            }
            colDimMemInSheet.put(key, dimMembers);
        }
        return new Pair<>(startRow, endRow);
    }

    /**
     * 判断并处理隐藏维Sheet信息
     *
     * @param sheet
     * @param hiddenDimMemMap
     */
    private void checkHiddenDimInfos(XSSFSheet sheet, Map<String, String> hiddenDimMemMap) {
        // Reads the hidden-dimension row and the member row as the next two non-empty rows.
        XSSFRow dimRow = getCurrentRow(sheet);
        int startRow = getCurrentRowIndex();
        XSSFRow memRow = getCurrentRow(sheet);
        int endRow = getCurrentRowIndex();
        boolean isSame = true;
        short lastCellNum = dimRow.getLastCellNum();
        // getLastCellNum is one past the last cell index and column 0 is not compared, so two
        // hidden dimensions require a value of 3. Each dimension number after # must map to the
        // member number after # in the same column below.
        if (lastCellNum != hiddenDimMemMap.size() + 1) {
            isSame = false;
        } else {
            for (int i = 1; i < lastCellNum; i++) {
                XSSFCell dimCell = dimRow.getCell(i);
                XSSFCell memCell = memRow.getCell(i);
                String dimNum = getSplitNumber(getCellValue(dimCell, i));
                String memNum = getSplitNumber(getCellValue(memCell, i));
                String hiddenMem = hiddenDimMemMap.get(dimNum);
                if (StringUtils.isEmpty(hiddenMem) || !hiddenMem.equals(memNum)) {
                    isSame = false;
                    break;
                }
            }
        }
        if (!isSame) {
            // The error text lists the expected dimension: member pairs, joined by " | ".
            String dimInfoString = hiddenDimMemMap.entrySet().stream().map(e ->
                e.getKey() + ": " + e.getValue()).collect(Collectors.joining(" | "));
            recordErrorInfo(sheet, startRow, endRow, ResManager.loadResFormat("隐藏维及成员信息匹配不成功（正确的隐藏维成员信息：%1）。", "BgApplyBillDataImportPlugin_13", "epm-eb-formplugin", new Object[] { dimInfoString }), false);
        }
    }

    /**
     * Returns the part after # when the text splits into exactly two parts, and an empty string
     * otherwise. a#B gives B, #B# also gives B because split drops trailing empty parts, and both
     * plain text and a#b#c give an empty string.
     */
    private String getSplitNumber(String number) {
        String[] split = number.split("#");
        if (split.length != 2) {
            return "";
        }
        return split[1];
    }

    /**
     * 获取当前Sheet对应的模板，未匹配时登记错误信息
     *
     * @param row
     * @param templateInfos
     */
    private DynamicObject getCurrentTemplate(XSSFRow row, Map<String, DynamicObject> templateInfos) {
        // Column 1 must hold the template key exactly as getTemplateInfos builds it, for example
        // #T001# for template number T001.
        DynamicObject template = null;
        if (existValueInRow(row, 1)) {
            XSSFCell cell = row.getCell(1);
            String tempNum = getCellValue(cell, 1);
            if (StringUtils.isNotEmpty(tempNum)) {
                template = templateInfos.get(tempNum);
            }
        }
        if (template == null) {
            recordErrorInfo(row.getSheet(), row, ResManager.loadKDString("未匹配到模板", "BgApplyBillDataImportPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        return template;
    }

    private Map<String, DynamicObject> getTemplateInfos() {
        Map<String, DynamicObject> templateInfos = new HashMap<>(16);
        List<Long> templateIds = getTemplates();
        // Loads full eb_applytemplate objects in one call, so the dataset_id, cachedata_tag and id
        // fields read later are available.
        DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds.toArray(new Long[0]), BusinessDataServiceHelper.newDynamicObject("eb_applytemplate").getDynamicObjectType());
        if (templates != null) {
            for (DynamicObject template : templates) {
                String number = template.getString("number");
                // Templates sharing a number overwrite each other; the last one loaded wins.
                templateInfos.put("#" + number + "#", template);
            }
        }
        return templateInfos;
    }

    private boolean isSheetEmpty(XSSFSheet sheet) {
        boolean isEmpty = false;
        // A sheet with no physical rows counts as empty. Otherwise it is empty only when every row
        // from the first to the last is empty.
        if (sheet == null || (sheet.getLastRowNum() == 0 && sheet.getPhysicalNumberOfRows() == 0)) {
            isEmpty = true;
        } else {
            int firstRowNum = sheet.getFirstRowNum();
            int lastRowNum = sheet.getLastRowNum();
            for (int i = firstRowNum; i <= lastRowNum; i++) {
                if (!isRowEmpty(sheet.getRow(i))) {
                    isEmpty = false;
                    break;
                }
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    /**
     * Consumes the first non-empty row. Column 0 must hold exactly the marker text compared below;
     * otherwise an error is recorded on that row.
     */
    private boolean checkTopLogo(XSSFSheet sheet) {
        XSSFRow row = getCurrentRow(sheet);
        String cellValue = null;
        if (existValueInRow(row, 0)) {
            XSSFCell cell = row.getCell(0);
            cellValue = getCellValue(cell, 0);
        }
        if (!"#kingdee#".equals(cellValue)) {
            recordErrorInfo(sheet, row, ResManager.loadKDString("“kingdee”导入标识错误或缺失", "BgApplyBillDataImportPlugin_15", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Advances the shared rowIndex cursor past empty rows and returns the next non-empty row,
     * stopping once the cursor reaches the sheet's last row (past it, an empty row is returned);
     * successive calls walk the header block in order (logo/template row, hidden-dimension row,
     * hidden-member row, then the column header area), so calling it an extra time or out of order
     * shifts every later read.
     */
    private XSSFRow getCurrentRow(XSSFSheet sheet) {
        XSSFRow row = sheet.getRow(++rowIndex);
        while (isRowEmpty(row) && rowIndex < sheet.getLastRowNum()) {
            row = sheet.getRow(++rowIndex);
        }
        // A row missing from the sheet is created in the in-memory workbook so that callers always
        // get a non-null row.
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    /**
     * Index of the row last returned by getCurrentRow.
     */
    private int getCurrentRowIndex() {
        return rowIndex;
    }

    /**
     * Before the first data-row error of a sheet, adds the title rows from startTitleNum+1 to
     * endTitleNum to its error sheet. It inspects column 1 of the error sheet's last row and adds
     * the titles when that cell is empty, is the localized error-row header, or holds a row number
     * below endTitleNum. That number is parsed from the text between the cell's first and last
     * character.
     */
    private void recordDataErrorInfo(XSSFSheet sheet, XSSFRow row, int startTitleNum, int endTitleNum, String errMsg) {
        XSSFSheet errBookSheet = getErrBookSheet(sheet);
        int lastRowNum = errBookSheet.getLastRowNum();
        XSSFRow lastRow = errBookSheet.getRow(lastRowNum);
        XSSFCell cell = lastRow.getCell(1);
        String cellValue = getCellValue(cell, 1);
        if (StringUtils.isEmpty(cellValue)
            || ResManager.loadKDString("错误行", "BgApplyBillDataImportPlugin_18", "epm-eb-formplugin", new Object[0]).equals(cellValue)
            || Integer.parseInt(cellValue.substring(1, cellValue.length() - 1)) < endTitleNum) {
            addTitleRows(row.getSheet(), startTitleNum + 1, endTitleNum);
        }
        recordErrorInfo(sheet, row, errMsg);
    }

    /**
     * A blank billNo parameter is passed on as null.
     */
    private String getBillNumber() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String billNo = (String) formShowParameter.getCustomParam("billNo");
        if (StringUtils.isEmpty(billNo)) {
            billNo = null;
        }
        return billNo;
    }

    /**
     * Template ids are the values of the map deserialized from the "templates" parameter.
     */
    private List<Long> getTemplates() {
        Map<String, Long> entryTemplateInfo = getEntryTemplateInfo();
        return new ArrayList<>(entryTemplateInfo.values());
    }

    /**
     * The "templates" parameter holds a serialized map whose values are template ids; an empty
     * parameter raises a KDBizException.
     */
    private Map<String, Long> getEntryTemplateInfo() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String template = (String) formShowParameter.getCustomParam("templates");
        if (StringUtils.isEmpty(template)) {
            throw new KDBizException(ResManager.loadKDString("模板信息获取失败。", "BgApplyBillDataImportPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
        return (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(template);
    }

    /**
     * The "colConfig" parameter holds a serialized map from template id to enabled column keys; an
     * empty parameter raises a KDBizException.
     */
    private Map<Long, List<String>> getEnableCols() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String colConfig = (String) formShowParameter.getCustomParam("colConfig");
        if (StringUtils.isEmpty(colConfig)) {
            throw new KDBizException(ResManager.loadKDString("单据编码获取失败。", "BgApplyBillDataImportPlugin_25", "epm-eb-formplugin", new Object[0]));
        }
        return (Map<Long, List<String>>) ObjectSerialUtil.deSerializedBytes(colConfig);
    }

}
