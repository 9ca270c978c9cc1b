/*
 * Builds an Excel workbook with Apache POI XSSF for apply-bill templates and hands it to the
 * client as a download. Each requested template with enabled columns gets a sheet, laid out top to
 * bottom: a marker row, the template code and name, the hidden dimensions and their members, the
 * column-dimension members above each measure column, then two or three title rows. Unless only a
 * template is wanted, one data row follows per bill row, with measure values read from OLAP and
 * divided by a unit factor. While titles are written, dimension member ranges and enum choices
 * collect in shared maps, which a final lookup sheet lists block by block. The workbook and its
 * style and font caches live in instance fields, so getInitExcel must run before any style is
 * requested.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applybill.exportcol.BaseExportCol;
import kd.epm.eb.common.applybill.exportcol.DimensionExportCol;
import kd.epm.eb.common.applybill.exportcol.EnumExportCol;
import kd.epm.eb.common.applybill.exportcol.MeasureExportCol;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EnumColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SourceTextEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgApplyBillDataExportPlugin {

    /**
     * The workbook and style caches are held in fields, so getInstance hands out a new instance
     * per call and concurrent exports do not share this state.
     */
    private static final BgApplyBillDataExportPlugin instance = new BgApplyBillDataExportPlugin();

    public static BgApplyBillDataExportPlugin getInstance() {
        return new BgApplyBillDataExportPlugin();
    }

    /**
     * Fixed styles keyed by the number of their CellStyleEnum value. initCellStyles fills all of
     * them on the first getCellStyle call, and getInitExcel empties the map because a POI style
     * belongs to the workbook that created it.
     */
    private final Map<String, XSSFCellStyle> cellStyleMap = new HashMap<>(16);
    /**
     * Data-row styles keyed by level. Level -1 means no fill; initRowColorCellStyle creates an
     * entry the first time a level is asked for.
     */
    private final Map<Integer, XSSFCellStyle> rowCellStyleMap = new HashMap<>(16);
    /**
     * Bold fonts keyed by POI indexed colour, so every style using one colour shares a single font
     * object in the workbook.
     */
    private final Map<Short, XSSFFont> rowCellFontMap = new HashMap<>(16);
    /**
     * The workbook being built. getInitExcel replaces it at the start of each export, and every
     * sheet, style and font helper reads it, so none of them may run before it is set.
     */
    private XSSFWorkbook workBook = null;

    private static final Log log = LogFactory.getLog(BgApplyBillDataExportPlugin.class);


    /**
     * 导出配置信息
     *
     * @param showInfo
     * @param templateIds
     * @param modelId
     * @param formView
     * @param applyBillNumber
     * @param enableCols
     * @param entityUnitSet
     * @param definedDimensions
     * @param isTemplate
     */
    public void export(CentralAppShowInfo showInfo, Map<String, Long> templateIds, Long modelId,
                       IFormView formView, String applyBillNumber,
                       Map<Long, List<String>> enableCols,
                       Map<String, String> entityUnitSet,
                       Map<Long, String> definedDimensions,
                       Boolean isTemplate,
                       SchemeAssignDimGroup schemeAssignDimGroup) {

        log.info("export-definedDimensions: " + definedDimensions);

        // Resets the workbook and clears all style and font caches. Every sheet below is added to
        // this workbook, and writeFile later reads the same field.
        XSSFWorkbook initExcel = getInitExcel();
        // dimRanges maps a dimension number to its allowed member numbers, and dimOrder records
        // the order in which dimensions were first met. Both span all templates; createTitleRows
        // fills them and createDimRangeSheet prints them.
        Map<String, List<String>> dimRanges = new HashMap<>(16);
        // Enum choices per enum column key, in insertion order. A later template with the same
        // column key appends its choices to the same list.
        Map<String, List<Map<String, String>>> enumskeyMap = new LinkedHashMap<>(16);
        List<String> dimOrder = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // Normally the ids to load are the values of templateIds, but a non-null showInfo supplies
        // its own set. A template still only gets a sheet when its id is also a value of
        // templateIds, because the loop below walks templateIds.
        Set<Long> tempIds = new HashSet<>(templateIds.values());
        if (showInfo != null) {
            tempIds = showInfo.getTemplates();
        }

        Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
        // Loads every needed template record in one call, typed as eb_applytemplate by building an
        // empty object of that entity.
        DynamicObject[] templates = BusinessDataServiceHelper.load(tempIds.toArray(new Long[0]), BusinessDataServiceHelper.newDynamicObject("eb_applytemplate").getDynamicObjectType());
        Map<String, Long> allViewIdMap = new HashMap<>(16);
        // Field visibility saved in the page cache as JSON. When it is present, its hidden keys
        // remove matching DimensionDataColumn columns from every sheet.
        String fieldStatus = formView.getPageCache().get("fieldStatus");
        BillFieldStatus HideFieldStatus = null;
        if(fieldStatus != null) {
            HideFieldStatus = SerializationUtils.fromJsonString(fieldStatus, BillFieldStatus.class);
        }
        //一个模板创建一个sheet
        for (Long templateId : templateIds.values()) {
            // The outer loop over templateIds fixes the sheet order. This inner loop finds the
            // loaded record with the same id, so an id with no loaded record produces no sheet.
            for (DynamicObject template : templates) {
                Long tempId = template.getLong("id");
                if (!tempId.equals(templateId)) {
                    continue;
                }
                String templateName = template.getString("name");

                // The entity key is the first key of templateIds whose value equals this template
                // id. It selects the unit code in entityUnitSet further down.
                String entityKey = this.getEntityKeyByTemplate(templateIds, tempId);
                Long dataSetId = template.getLong("dataset_id");
                // Maps each dimension number to its view id for this template's dataset. Member
                // lookups on this sheet resolve names through these views.
                Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataSetId);

                //跳过没有启用列的模板
                List<String> enableColIds = enableCols.get(tempId);
                // A template with no entry in enableCols gets no sheet and adds nothing to the
                // lookup sheet.
                if (enableColIds == null) {
                    continue;
                }
                // View ids are merged for the lookup sheet. If a dimension appears in several
                // datasets, the view from the last exported template wins.
                allViewIdMap.putAll(viewIds);

                // The sheet is named after the template, and POI requires sheet names to be unique
                // within a workbook.
                XSSFSheet sheet = initExcel.createSheet(templateName);
                sheet.setDefaultColumnWidth(30);

                //创建具有打印信息的第一行
                createFirstSheetRow(sheet);

                //创建第二行数据，获取模板名称和模板名称编码
                createSecondSheetRow(sheet, templateName, template.getString("number"));


                //第三模块（暂定）
                //默认留空
                //第四块，获取隐藏维度信息
                String cachedataTag = template.getString("cachedata_tag");
                // Maps hidden dimension number to member number, with report variables resolved
                // through varInfo. These pairs are written to rows 3 and 4 and later form the base
                // of every OLAP lookup key.
                Map<String, String> hiddenDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemNumMap(cachedataTag, viewIds, modelCacheHelper,varInfo);
                createHideDimRows(sheet, hiddenDimMemMap, viewIds, modelCacheHelper);
                //第五块获取列维

                Set<String> colDimNums = ApplyTemplateUtils.getColDimNums(cachedataTag);

                Map<Integer, String> measureOrCalCols = new HashMap<>(16);
                //获取主体实体信息
                Map<String, Object> entityInfo = BgApplyBillUtils.getInstance().getMainEntityInfoByTemplate(tempId, modelCacheHelper, varInfo);
                // The template's column list. Everything below filters and reorders this same list
                // in place.
                List<BaseColumn> colList = (List<BaseColumn>) entityInfo.get("col");

                // Keeps only the enabled columns while preserving template order. retainAll works
                // here because the filtered list holds the very same column objects.
                List<BaseColumn> enableColumns = colList.stream().filter(e -> enableColIds.contains(e.getKey())).collect(Collectors.toList());
                colList.retainAll(enableColumns);

                if(HideFieldStatus != null){
                    // 过滤隐藏字段
                    BillFieldStatus finalHideFieldStatus = HideFieldStatus;
                    colList.removeIf(x -> x instanceof DimensionDataColumn && finalHideFieldStatus.getHideKeys().contains(x.getKey()));
                }

                // Moves columns that share a group title next to each other. The title merging in
                // createTitleRows only merges neighbouring columns.
                dealColRange(colList);

                // Returns the sheet column of the first measure, dimension-data or calculated
                // column and fills measureOrCalCols with sheet column to column key. For example,
                // columns [Dimension, Text, Measure] occupy sheet columns 0-1, 2 and 3, so the
                // result is 3. The column-dimension labels then go in column 2; with no such
                // column the result is -1 and dimColIndex is -2.
                Integer dimColIndex = getMeasureOrCalCols(colList, measureOrCalCols) - 1;
                //获取列维度
                Map<String, Map<String, Map<String, String>>> colRowDimMembers = getAllData(modelId, tempId, modelCacheHelper, formView.getModel(), applyBillNumber, varInfo);

                //填充枚举数据
                List<BaseColumn> enumColumns = colList.stream().filter(s -> s instanceof EnumColumn).collect(Collectors.toList());
                if (!enumColumns.isEmpty()) {
                    for (BaseColumn enumColumn : enumColumns) {
                        EnumColumn enumColumn1 = (EnumColumn) enumColumn;
                        String key = enumColumn1.getKey();
                        List<ComboItem> enumdata = enumColumn1.getEnumdata();
                        // An enum column without choices adds no block to the lookup sheet.
                        if (enumdata == null || enumdata.isEmpty()) {
                            continue;
                        }
                        for (ComboItem enumdatum : enumdata) {
                            List<Map<String, String>> maps = enumskeyMap.computeIfAbsent(key, s -> new ArrayList<>(16));
                            Map<String, String> map = new LinkedHashMap<>(16);
                            map.put("number", enumdatum.getValue());
                            // Each choice becomes a number/name pair, with the name taken in the
                            // current locale.
                            map.put("name", enumdatum.getCaption().getLocaleValue());
                            maps.add(map);
                        }
                    }
                }

                // Writes the column-dimension block starting at row 5 and returns the first row
                // after it, where the titles begin. With two column dimensions, rows 5 to 7 are
                // used and 8 is returned.
                int currentRow = createColDimRows(sheet, measureOrCalCols, colRowDimMembers.get("col"), modelCacheHelper, dimColIndex, viewIds);

                //获取行维内统计维
                List<String> statisticsDims = getStatisticsDims(colList, modelCacheHelper, tempId);
                //获取当前表指定维度
                String definedDimension = null;
                // The caller's defined dimension is kept only if it is one of this sheet's
                // statistic dimensions; otherwise it stays null.
                if (statisticsDims.size() != 0 && definedDimensions != null) {
                    String define = definedDimensions.get(tempId);
                    int index = statisticsDims.indexOf(define);
                    if (index != -1) {
                        definedDimension = define;
                    }
                }

                //获取单位转换基本信息
                BigDecimal unitData = null;
                // The unit factor is only needed when data is exported. A missing entity key or
                // unit map aborts the whole export with a business error.
                if (!isTemplate) {
                    if (StringUtils.isEmpty(entityKey) || entityUnitSet == null) {
                        throw new KDBizException(ResManager.loadKDString("度量转换信息获取失败。", "BgApplyBillDataExportPlugin_0", "epm-eb-formplugin"));
                    }
                    String unitKey = entityUnitSet.get(entityKey);
                    // unitData is 10 raised to the exponent chosen by getUnit; code "2" gives
                    // 1000.
                    unitData = getUnitData(unitKey);
                }

                // currentRow is passed by value. The title and data rows written inside do not
                // move this local, so it still points at the first title row.
                createRowDimRows(sheet, showInfo, colList, colRowDimMembers, modelCacheHelper, viewIds, hiddenDimMemMap, dimRanges, dimOrder, modelId, dataSetId, currentRow, unitData, statisticsDims, definedDimension, tempId, isTemplate, varInfo, colDimNums);

                //在汇总后添加缩略折叠栏
                sheet.groupRow(0, currentRow);
                sheet.setRowGroupCollapsed(0, true);
            }
        }

        //创建维度范围枚举型拼装数据
        createDimRangeSheet(dimRanges, dimOrder, allViewIdMap, modelCacheHelper, enumskeyMap);

        //完成文件输出
        String url = null;
        String fileName = getFileName(isTemplate);

        try {
            //将工作簿输出到文件
            url = ImportAndExportUtil.writeFile(workBook, fileName);
        } catch (IOException ex) {
            //文件写入过程出错异常抛出
            throw new KDException(ex, BosErrorCode.systemError);
        }

        if (StringUtils.isNotEmpty(url)) {
            // A download action is sent only when a URL came back.
            IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
        }

    }
    /**
     * 导出配置信息
     *
     * @param showInfo
     * @param templateIds
     * @param modelId
     * @param formView
     * @param applyBillNumber
     * @param enableCols
     * @param entityUnitSet
     * @param definedDimensions
     * @param isTemplate
     */
    public void colExport(CentralAppShowInfo showInfo, Map<String, Long> templateIds, Long modelId,
                       IFormView formView, String applyBillNumber,
                       Map<Long, List<String>> enableCols,
                       Map<String,String> entityUnitSet,
                       Map<Long,String> definedDimensions,
                       Boolean isTemplate,
                       SchemeAssignDimGroup schemeAssignDimGroup,
                       Map<String, Map<String, Map<String, String>>> RowDimMemberMap,
                       HashMap<String, String> centralOrgMap,
                       Map<String, Map<String, Map<String, String>>> otherDimMemberMap) {

        // Follows export step for step with three differences. Column data comes from
        // getAllDataNew. The "row" map, and the "other" map when one is supplied, are replaced by
        // caller data keyed by the template's entity key. Central-organisation text cells are then
        // overwritten from centralOrgMap.
        log.info("export-definedDimensions: " + definedDimensions);

        XSSFWorkbook initExcel = getInitExcel();
        Map<String, List<String>> dimRanges = new HashMap<>(16);
        Map<String, List<Map<String, String>>> enumskeyMap = new LinkedHashMap<>(16);
        List<String> dimOrder = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        Set<Long> tempIds = new HashSet<>(templateIds.values());
        if (showInfo != null) {
            tempIds = showInfo.getTemplates();
        }

        Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
        DynamicObject[] templates = BusinessDataServiceHelper.load(tempIds.toArray(new Long[0]), BusinessDataServiceHelper.newDynamicObject("eb_applytemplate").getDynamicObjectType());
        Map<String, Long> allViewIdMap = new HashMap<>(16);
        String fieldStatus = formView.getPageCache().get("fieldStatus");
        BillFieldStatus HideFieldStatus = null;
        if(fieldStatus != null) {
            HideFieldStatus = SerializationUtils.fromJsonString(fieldStatus, BillFieldStatus.class);
        }
        //一个模板创建一个sheet
        for (Map.Entry<String, Long> templateId : templateIds.entrySet()) {
            for (DynamicObject template : templates) {
                Long tempId = template.getLong("id");
                // templateIds is walked as entries here because the entry key, the entity key,
                // selects this template's rows from RowDimMemberMap and otherDimMemberMap.
                if (!tempId.equals(templateId.getValue())) {
                    continue;
                }
                String templateName = template.getString("name");

                String entityKey = this.getEntityKeyByTemplate(templateIds, tempId);
                Long dataSetId = template.getLong("dataset_id");
                Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataSetId);

                //跳过没有启用列的模板
                List<String> enableColIds = enableCols.get(tempId);
                if (enableColIds == null) {
                    continue;
                }
                allViewIdMap.putAll(viewIds);

                XSSFSheet sheet = initExcel.createSheet(templateName);
                sheet.setDefaultColumnWidth(30);

                //创建具有打印信息的第一行
                createFirstSheetRow(sheet);

                //创建第二行数据，获取模板名称和模板名称编码
                createSecondSheetRow(sheet, templateName, template.getString("number"));


                //第三模块（暂定）
                //默认留空
                //第四块，获取隐藏维度信息
                String cachedataTag = template.getString("cachedata_tag");
                Map<String, String> hiddenDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemNumMap(cachedataTag, viewIds, modelCacheHelper,varInfo);
                createHideDimRows(sheet, hiddenDimMemMap, viewIds, modelCacheHelper);
                //第五块获取列维

                Set<String> colDimNums = ApplyTemplateUtils.getColDimNums(cachedataTag);

                Map<Integer, String> measureOrCalCols = new HashMap<>(16);
                //获取主体实体信息
                Map<String, Object> entityInfo = BgApplyBillUtils.getInstance().getMainEntityInfoByTemplate(tempId, modelCacheHelper, varInfo);
                List<BaseColumn> colList = (List<BaseColumn>) entityInfo.get("col");

                List<BaseColumn> enableColumns = colList.stream().filter(e -> enableColIds.contains(e.getKey())).collect(Collectors.toList());
                colList.retainAll(enableColumns);

                if(HideFieldStatus != null){
                    // 过滤隐藏字段
                    BillFieldStatus finalHideFieldStatus = HideFieldStatus;
                    colList.removeIf(x -> x instanceof DimensionDataColumn && finalHideFieldStatus.getHideKeys().contains(x.getKey()));
                }

                dealColRange(colList);

                Integer dimColIndex = getMeasureOrCalCols(colList, measureOrCalCols) - 1;
                //获取列维度
                Map<String, Map<String, Map<String, String>>> colRowDimMembers = getAllDataNew(modelId, tempId, modelCacheHelper, formView.getModel(), applyBillNumber, varInfo,hiddenDimMemMap,dataSetId);

                //填充枚举数据
                List<BaseColumn> enumColumns = colList.stream().filter(s -> s instanceof EnumColumn).collect(Collectors.toList());
                if (!enumColumns.isEmpty()) {
                    for (BaseColumn enumColumn : enumColumns) {
                        EnumColumn enumColumn1 = (EnumColumn) enumColumn;
                        String key = enumColumn1.getKey();
                        List<ComboItem> enumdata = enumColumn1.getEnumdata();
                        if (enumdata == null || enumdata.isEmpty()) {
                            continue;
                        }
                        for (ComboItem enumdatum : enumdata) {
                            List<Map<String, String>> maps = enumskeyMap.computeIfAbsent(key, s -> new ArrayList<>(16));
                            Map<String, String> map = new LinkedHashMap<>(16);
                            map.put("number", enumdatum.getValue());
                            map.put("name", enumdatum.getCaption().getLocaleValue());
                            maps.add(map);
                        }
                    }
                }

                int currentRow = createColDimRows(sheet, measureOrCalCols, colRowDimMembers.get("col"), modelCacheHelper, dimColIndex, viewIds);

                //获取行维内统计维
                List<String> statisticsDims = getStatisticsDims(colList, modelCacheHelper, tempId);
                //获取当前表指定维度
                String definedDimension = null;
                if(statisticsDims.size() != 0 && definedDimensions !=null){
                    String define = definedDimensions.get(tempId);
                    int index = statisticsDims.indexOf(define);
                    if(index != -1){
                        definedDimension = define;
                    }
                }
                // 设置行维度成员
                colRowDimMembers.put("row",RowDimMemberMap.get(templateId.getKey()));
                // 设置 其他列成员。中心组织设置
                if(otherDimMemberMap != null && !otherDimMemberMap.isEmpty()) {
                    // "other" is replaced only when otherDimMemberMap has entries. A template key
                    // missing from that map sets "other" to null.
                    colRowDimMembers.put("other", otherDimMemberMap.get(templateId.getKey()));
                }
                // colRowDimMembers key:row(index:{dimNum:mumNum}),col(index:{dimNum:mumNum}),other（index:{f colum:value})
                if (centralOrgMap != null && !centralOrgMap.isEmpty()) {
                    // Central-organisation columns are the text columns whose source is
                    // CentralOrg. Only these have their cells replaced.
                    List<BaseColumn> textColum = colList.stream().filter(x -> x instanceof TextColumn && ((TextColumn)x).getSourceTextEnum() == SourceTextEnum.CentralOrg.getValue()).collect(Collectors.toList());
                    for (Map.Entry<String, String> entry : centralOrgMap.entrySet()) {
                        // centralOrgMap is keyed by row index. A row is skipped when its "other"
                        // values are missing or empty, or when the sheet has no
                        // central-organisation column.
                        if (colRowDimMembers.get("other") == null || colRowDimMembers.get("other").isEmpty() || textColum.size() <= 0 || colRowDimMembers.get("other").get(entry.getKey()) == null || colRowDimMembers.get("other").get(entry.getKey()).isEmpty()) {
                            continue;
                        }
                        for (BaseColumn baseColumn : textColum) { // 找到中心组织描述列
                            // Row values are keyed by "f" plus the column key, the same prefix
                            // used by getCalCols and replaceByOlapData.
                            String key = "f" + baseColumn.getKey();

                            // 如果map中存在该键，则替换为中心组织值
                            Map<String, String>  other = colRowDimMembers.get("other").get(entry.getKey());
                            if (other.containsKey(key)) {
                                other.put(key, entry.getValue());
                                // Only the first central-organisation column present in the row is
                                // overwritten; the break stops at it.
                                break;
                            }
                        }
                    }
                }

                //获取单位转换基本信息
                BigDecimal unitData = null;
                if(!isTemplate) {
                    if(StringUtils.isEmpty(entityKey) || entityUnitSet == null){
                        throw new KDBizException(ResManager.loadKDString("度量转换信息获取失败。","BgApplyBillDataExportPlugin_0","epm-eb-formplugin"));
                    }
                    String unitKey = entityUnitSet.get(entityKey);
                    unitData = getUnitData(unitKey);

                }

                createRowDimRows(sheet, showInfo, colList, colRowDimMembers, modelCacheHelper, viewIds, hiddenDimMemMap, dimRanges, dimOrder, modelId, dataSetId, currentRow, unitData,statisticsDims, definedDimension,tempId, isTemplate, varInfo, colDimNums);

                //在汇总后添加缩略折叠栏
                sheet.groupRow(0, currentRow);
                sheet.setRowGroupCollapsed(0, true);
            }
        }

        //创建维度范围枚举型拼装数据
        createDimRangeSheet(dimRanges, dimOrder, allViewIdMap, modelCacheHelper,enumskeyMap);

        //完成文件输出
        String url = null;
        String fileName = getFileName(isTemplate);

        try {
            //将工作簿输出到文件
            url = ImportAndExportUtil.writeFile(workBook, fileName);
        } catch (IOException ex) {
            //文件写入过程出错异常抛出
            throw new KDException(ex, BosErrorCode.systemError);
        }

        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientViewProxy =  (IClientViewProxy)formView.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download",url);
        }

    }

    /**
     * 处理重复列名信息
     * @param colList
     */
    private void dealColRange(List<BaseColumn> colList) {
        // Rebuilds the list from a copy. An untitled column keeps its place, and the first column
        // of each group title pulls every later column with that title in behind it. For example,
        // [A(g1), B, C(g1), D(g2)] becomes [A, C, B, D].
        List<BaseColumn> colList_tmp = new ArrayList<>(colList);
        colList.clear();
        Set<String> groupTitleSet = new HashSet<>(16);
        for (int i = 0; i < colList_tmp.size(); i++) {
            BaseColumn column = colList_tmp.get(i);
            String groupTitle = column.getGrouptitle();
            if(StringUtils.isEmpty(groupTitle)){
                colList.add(column);
            } else if(!groupTitleSet.contains(groupTitle)){
                // The title set makes later members of a group skip, since addSameTitleRows has
                // already placed them.
                addSameTitleRows(colList_tmp, i, groupTitle, colList);
                groupTitleSet.add(groupTitle);
            }
        }
    }

    /**
     * 获取所有行列维度成员
     *
     * @param modelId
     * @param tempId
     * @param modelCacheHelper
     * @param dataModel
     * @param applyBillNumber
     * @param varInfo
     * @return
     */
    protected Map<String, Map<String, Map<String, String>>> getAllData(Long modelId, Long tempId,
                                                                       IModelCacheHelper modelCacheHelper,
                                                                       IDataModel dataModel, String applyBillNumber, Map<String, Map<String, String>> varInfo) {
        // Reads row, column and other values for only the given bill number, or for no number when
        // the set is empty.
        Set<String> billNumbers = getBillNumbers(applyBillNumber, modelId);
        return BgApplyBillUtils.getInstance().getColRowDimMembers(tempId, modelCacheHelper, dataModel, billNumbers, null, false, varInfo);
    }

    /**
     * 获取所有行列维度成员-新
     *
     * @param modelId
     * @param tempId
     * @param modelCacheHelper
     * @param dataModel
     * @param applyBillNumber
     * @param varInfo
     * @param hiddenDimMemMap
     * @param dataSetId
     * @return
     */
    protected Map<String, Map<String, Map<String, String>>> getAllDataNew(Long modelId, Long tempId,
                                                                       IModelCacheHelper modelCacheHelper,
                                                                       IDataModel dataModel, String applyBillNumber, Map<String, Map<String, String>> varInfo,Map<String, String> hiddenDimMemMap,Long dataSetId) {
        Set<String> billNumbers = getBillNumbers(applyBillNumber, modelId);
        // Same as getAllData, but also passes the hidden dimension members and dataset id to
        // getColRowDimMembersNew.
        return BgApplyBillUtils.getInstance().getColRowDimMembersNew(tempId, modelCacheHelper, dataModel, billNumbers, null, false, varInfo,hiddenDimMemMap,dataSetId);
    }

    /**
     * 获取行维统计维度
     *
     * @param colList
     * @param modelCacheHelper
     * @param tempId
     * @return
     */
    private List<String> getStatisticsDims(List<BaseColumn> colList, IModelCacheHelper modelCacheHelper, Long tempId) {
        List<String> statisticsDim = new ArrayList<>(16);
        // The statistic dimensions configured for this template. Only columns that map to one of
        // them are returned.
        Set<String> dims = ApplyTemplateDimCfgService.getInstance().getStatisticsDimCfg(tempId);
        for (BaseColumn column : colList) {
            // Only dimension, row-dimension and relation-dimension columns can be statistic
            // dimensions. The relation column's real dimension number is resolved before the
            // check.
            if (!(column instanceof DimensionColumn) && !(column instanceof RelationDimensionColumn) && !(column instanceof RowDimensionColumn)) {
                continue;
            }
            String dimNumber = BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(column, modelCacheHelper);
            if (dims.contains(dimNumber)) {
                statisticsDim.add(dimNumber);
            }
        }
        return statisticsDim;
    }

    /**
     * 获取导出文件名
     *
     * @param isTemplate
     * @return
     */
    protected String getFileName(Boolean isTemplate) {
        String fileName = ResManager.loadKDString("申报单据-导出数据", "BgApplyBillDataExportPlugin_1", "epm-eb-formplugin");
        // The template export and the data export get different localised file names.
        if (isTemplate) {
            fileName = ResManager.loadKDString("申报单据-导出模板", "BgApplyBillDataExportPlugin_2", "epm-eb-formplugin");
        }
        return fileName;
    }


    protected Set<String> getBillNumbers(String applyBillNumber, Long modelId) {
        Set<String> billNumbers = new HashSet<>(16);

        // Yields a one-element set, or an empty set when no bill number is given.
        if (StringUtils.isNotEmpty(applyBillNumber)) {
            billNumbers.add(applyBillNumber);
        }

        return billNumbers;
    }

    /**
     * 获取模板对应的主题key
     *
     * @param templateIds
     * @param tempId
     * @return
     */
    private String getEntityKeyByTemplate(Map<String, Long> templateIds, Long tempId) {

        // Returns the first key whose value equals tempId, in map iteration order, or null if none
        // matches.
        for (Map.Entry<String, Long> templateId : templateIds.entrySet()) {
            Long id = templateId.getValue();
            if (tempId.equals(id)) {
                return templateId.getKey();
            }
        }
        return null;
    }

    /**
     * 创建维度范围sheet页
     *
     * @param dimRanges
     * @param dimOrder
     * @param viewIdMap
     * @param modelCacheHelper
     * @param enumskeyMap
     */
    protected void createDimRangeSheet(Map<String, List<String>> dimRanges, List<String> dimOrder, Map<String, Long> viewIdMap, IModelCacheHelper modelCacheHelper, Map<String, List<Map<String, String>>> enumskeyMap) {

        String sheetName = ResManager.loadKDString("维度范围", "BgApplyBillDataExportPlugin_3", "epm-eb-formplugin");
        //创建工作表sheet页
        XSSFSheet sheet = workBook.createSheet(sheetName);
        sheet.setDefaultColumnWidth(20);

        createDimRangeTitle(sheet);
        // Each dimension, and then each enum list, gets a two-column block (code, name). Blocks
        // start at column 1 and every three columns after that, leaving one empty column between
        // blocks.
        int colIndex = 0;
        for (String dim : dimOrder) {
            List<String> members = dimRanges.get(dim);
            // A dimension in dimOrder always has a dimRanges entry, because createTitleRows adds
            // both together.
            colIndex = createDimRowAndFillData(sheet, dim, members, viewIdMap, modelCacheHelper, colIndex);
        }
        if (enumskeyMap != null && !enumskeyMap.isEmpty()) {
            for (Map.Entry<String, List<Map<String, String>>> stringListEntry : enumskeyMap.entrySet()) {
                List<Map<String, String>> value = stringListEntry.getValue();
                // Enum blocks continue after the dimension blocks, each one after the previous
                // block.
                colIndex = createEnumRowAndFillData(sheet, value, colIndex);
            }
        }
    }

    /**
     * 创建维度信息
     *
     * @param sheet
     * @param dim
     * @param members
     * @param viewIdMap
     * @param modelCacheHelper
     * @param colIndex
     * @return
     */
    private int createDimRowAndFillData(XSSFSheet sheet, String dim, List<String> members,
                                        Map<String, Long> viewIdMap, IModelCacheHelper modelCacheHelper, int colIndex) {
        // Block placement: the first block starts at column 1 and each later one three columns on.
        // With two dimensions and one enum list, blocks start at columns 1, 4 and 7.
        colIndex = (colIndex == 0) ? (colIndex + 1) : (colIndex + 3);

        fillTitle(sheet, colIndex);

        fillDimMember(sheet, dim, members, viewIdMap, colIndex, modelCacheHelper);
        return colIndex;
    }

    private int createEnumRowAndFillData(XSSFSheet sheet, List<Map<String, String>> enums, int colIndex) {
        // Enum blocks share the same spacing as dimension blocks, so they continue the sequence
        // after the last dimension block.
        colIndex = (colIndex == 0) ? (colIndex + 1) : (colIndex + 3);
        fillTitle(sheet, colIndex);
        filEnumMember(sheet, enums, colIndex);
        return colIndex;
    }

    private void filEnumMember(XSSFSheet sheet, List<Map<String, String>> maps, int colIndex) {
        //第三行需要开始创建枚举值
        int rowIndex = 2;
        for (Map<String, String> map : maps) {
            // getRow reuses rows that earlier blocks already created, so blocks sit side by side
            // on shared rows.
            XSSFRow curRow = getRow(sheet, rowIndex++);
            XSSFCell firstCell = curRow.createCell(colIndex, CellType.STRING);
            firstCell.setCellValue(map.get("number"));
            XSSFCell secondCell = curRow.createCell((colIndex + 1), CellType.STRING);
            secondCell.setCellValue(map.get("name"));
        }
    }

    /**
     * 填充维度数据
     *
     * @param sheet
     * @param dim
     * @param members
     * @param viewIdMap
     */
    private void fillDimMember(XSSFSheet sheet, String dim, List<String> members,
                               Map<String, Long> viewIdMap, int colIndex, IModelCacheHelper modelCacheHelper) {

        //获取第二行
        XSSFRow row = getRow(sheet, 1);
        //填充维度编码
        XSSFCell dimNumberCell = row.createCell(colIndex, CellType.STRING);
        // Row 1 of a dimension block holds the dimension number and its name.
        dimNumberCell.setCellValue(dim);
        //填充维度名称
        XSSFCell dimNameCell = row.createCell(colIndex + 1, CellType.STRING);

        // An unknown dimension number aborts the export with a business error naming it.
        Dimension dimension = modelCacheHelper.getDimension(dim);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("未获取到维度%1信息。", "BgApplyBillDataExportPlugin_4", "epm-eb-formplugin", new Object[]{dim}));
        }
        dimNameCell.setCellValue(dimension.getName());

        int rowIndex = 2;
        //填充维度成员编码
        for (String member : members) {
            XSSFRow curRow = getRow(sheet, rowIndex++);
            XSSFCell firstCell = curRow.createCell(colIndex, CellType.STRING);
            firstCell.setCellValue(member);

            XSSFCell secondCell = curRow.createCell(colIndex + 1, CellType.STRING);
            //填充维度成员名称
            Member memberInfo = modelCacheHelper.getMember(dim, viewIdMap.get(dim), member);
            if (memberInfo == null) {
                throw new KDBizException(ResManager.loadResFormat("未获取到维度%1的成员%2信息。", "BgApplyBillDataExportPlugin_5", "epm-eb-formplugin", new Object[]{dim, member}));
            }
            secondCell.setCellValue(memberInfo.getName());
        }
    }

    /**
     * 填充标题
     *
     * @param sheet
     * @param colIndex
     */
    private void fillTitle(XSSFSheet sheet, int colIndex) {
        //获取首行
        XSSFRow row = getRow(sheet, 0);
        //填充第一行数据编码
        XSSFCell firstCell = row.createCell(colIndex, CellType.STRING);
        // Row 0 of every block carries code and name headers in the must-input style.
        firstCell.setCellValue(ResManager.loadKDString("编码", "BgApplyBillDataExportPlugin_6", "epm-eb-formplugin"));
        firstCell.setCellStyle(getCellStyle(CellStyleEnum.MUST_INPUT));
        //填充第一行数据名称
        XSSFCell secondCell = row.createCell(colIndex + 1, CellType.STRING);
        secondCell.setCellValue(ResManager.loadKDString("名称", "BgApplyBillDataExportPlugin_7", "epm-eb-formplugin"));
        secondCell.setCellStyle(getCellStyle(CellStyleEnum.MUST_INPUT));

    }

    /**
     * 获取数据行，如果没有则创建
     *
     * @param sheet
     * @param rowIndex
     * @return
     */
    private XSSFRow getRow(XSSFSheet sheet, int rowIndex) {
        // Returns the existing row when there is one, since createRow would replace it and drop
        // cells written by earlier blocks.
        XSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 创建第一行标题数据
     *
     * @param sheet
     */
    private void createDimRangeTitle(XSSFSheet sheet) {
        //第一行，创建打印信息行
        XSSFRow firstRow = sheet.createRow(0);
        // The title sits in column 0, which no block uses because blocks start at column 1.
        XSSFCell cell = firstRow.createCell(0, CellType.STRING);
        cell.setCellValue(ResManager.loadKDString("维度查询对照表", "BgApplyBillDataExportPlugin_8", "epm-eb-formplugin"));
    }

    /**
     * 创建行维行信息
     *
     * @param sheet
     * @param showInfo
     * @param colList
     * @param colRowDimMembers
     * @param modelCacheHelper
     * @param viewIds
     * @param hiddenDimMemMap
     * @param dimRanges
     * @param dimOrder
     * @param modelId
     * @param dataSetId
     * @param currentRow
     * @param unitData
     * @param statisticsDims
     * @param definedDimension
     * @param tempId
     * @param isTemplate
     * @param varInfo
     * @param colDimNums
     */
    private void createRowDimRows(XSSFSheet sheet, CentralAppShowInfo showInfo, List<BaseColumn> colList,
                                  Map<String, Map<String, Map<String, String>>> colRowDimMembers,
                                  IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                  Map<String, String> hiddenDimMemMap, Map<String, List<String>> dimRanges,
                                  List<String> dimOrder, Long modelId, Long dataSetId, int currentRow, BigDecimal unitData, List<String> statisticsDims,
                                  String definedDimension, Long tempId, Boolean isTemplate, Map<String, Map<String, String>> varInfo, Set<String> colDimNums) {


        // rowInfos receives one export descriptor per remaining column, in sheet order.
        List<BaseExportCol> rowInfos = new ArrayList<>(16);
        //处理列信息
        Boolean hasMultiTitle = dealRowInfos(colList, rowInfos, viewIds, hiddenDimMemMap, tempId, modelCacheHelper);
        //获取计算列公式以及度量字段的维度百分数维度信息
        Map<String, String> calCols = getCalCols(colList, viewIds, modelCacheHelper);
        //创建标题行
        currentRow = createTitleRows(sheet, rowInfos, currentRow, modelCacheHelper, dimRanges, dimOrder, dataSetId, hasMultiTitle);
        //填充行内数据
        if (!isTemplate) {
            // A template-only export stops after the titles, with no data rows.
            batchFillData(sheet, showInfo, rowInfos, colRowDimMembers, modelCacheHelper, viewIds, hiddenDimMemMap, calCols, modelId, dataSetId, unitData, statisticsDims, definedDimension, tempId, currentRow, varInfo, colDimNums);
        }
    }

    /**
     * 获取计算列公式以及度量字段的维度百分数维度信息
     *
     * @param colList
     * @param viewIds
     * @param modelCacheHelper
     * @return
     */
    private Map<String, String> getCalCols(List<BaseColumn> colList,
                                           Map<String, Long> viewIds, IModelCacheHelper modelCacheHelper) {
        Map<String, String> calCols = new HashMap<>(16);
        //获取百分比列
        Set<String> rateCols = new HashSet<>(16);
        for (BaseColumn column : colList) {
            if (column instanceof CalculateColumn) {
                CalculateColumn calColumn = (CalculateColumn) column;
                String formula = calColumn.getFormula();
                String key = calColumn.getKey();
                // Calculated columns keep their formula under the same "f" key as the data values.
                calCols.put("f" + key, formula);

                List<DataMapDimension> dataMapDimensions = calColumn.getDataMapDimensions();

                // A calculated column whose data mapping points at a percentage metric counts as a
                // rate column too.
                addRateCols(dataMapDimensions, rateCols, key, viewIds, modelCacheHelper);

            } else if (column instanceof NumberColumn) {
                NumberColumn numberColumn = (NumberColumn) column;
                String formula = numberColumn.getFormula();
                // Number columns contribute their formula but are never treated as rate columns.
                calCols.put("f" + numberColumn.getKey(), formula);
            } else if (column instanceof MeasureColumn) {

                MeasureColumn measureColumn = (MeasureColumn) column;
                List<DataMapDimension> dataMapDimensions = measureColumn.getDataMapDimensions();
                String key = measureColumn.getKey();

                addRateCols(dataMapDimensions, rateCols, key, viewIds, modelCacheHelper);
            }
        }
        // Rewrites every collected formula so that references to rate columns are scaled.
        updateFormula(calCols, rateCols);

        return calCols;
    }

    private void addRateCols(List<DataMapDimension> dataMapDimensions, Set<String> rateCols, String key,
                             Map<String, Long> viewIds, IModelCacheHelper modelCacheHelper) {
        // Only mapping entries on the Metric dimension matter. Entries for other or unknown
        // dimensions are skipped.
        for (DataMapDimension dataMapDimension : dataMapDimensions) {
            long dimensionId = dataMapDimension.getDimensionId();
            Dimension dimension = modelCacheHelper.getDimension(dimensionId);
            if (dimension == null || !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            long dimensionMemberRememberId = dataMapDimension.getDimensionRememberId();

            Member member = dimension.getMember(viewIds.get(dimension.getNumber()), dimensionMemberRememberId);
            // The column becomes a rate column when the mapped metric member exists and its data
            // type is RATE.
            if (member != null && MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype())) {
                rateCols.add(key);
            }
        }
    }

    /**
     * 公式中引用的百分比列乘以0.01
     * @param calCols
     * @param rateCols
     */
    private void updateFormula(Map<String, String> calCols, Set<String> rateCols) {
        // Nothing to rewrite when there is no rate column or no formula.
        if (rateCols.size() == 0 || calCols.size() == 0) {
            return;
        }

        // Iterates a snapshot so that writing rewritten formulas back into calCols cannot disturb
        // the iteration.
        Map<String, String> tmp = new HashMap<>(calCols);
        for (Map.Entry<String, String> entry : tmp.entrySet()) {
            String key = entry.getKey();
            String formula = entry.getValue();

            for (String rateCol : rateCols) {
                String filterKey = "[\"" + rateCol + "\"]";
                // Each reference ["key"] to a rate column gets *0.01 appended. With rate column
                // m1, ["m1"]+["m2"] becomes ["m1"]*0.01+["m2"].
                formula = formula.replace(filterKey, filterKey + "*0.01");
            }

            calCols.put(key, formula);
        }
    }

    /**
     * 批量填充除模板外的所有数据
     *
     * @param sheet
     * @param showInfo
     * @param rowInfos
     * @param colRowDimMembers
     * @param modelCacheHelper
     * @param viewIds
     * @param hiddenDimMemMap
     * @param calCols
     * @param modelId
     * @param dataSetId
     * @param unitData
     * @param statisticsDims
     * @param definedDimension
     * @param tempId
     * @param currentRow
     * @param varInfo
     * @param colDimNums
     */
    protected void batchFillData(XSSFSheet sheet, CentralAppShowInfo showInfo, List<BaseExportCol> rowInfos,
                                 Map<String, Map<String, Map<String, String>>> colRowDimMembers,
                                 IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds, Map<String, String> hiddenDimMemMap,
                                 Map<String, String> calCols, Long modelId, Long dataSetId, BigDecimal unitData,
                                 List<String> statisticsDims, String definedDimension, Long tempId, int currentRow, Map<String, Map<String, String>> varInfo, Set<String> colDimNums) {
        // "row" maps row index to dimension-member pairs, "col" maps column key to its
        // column-dimension members, and "other" maps row index to values keyed by "f" plus the
        // column key.
        Map<String, Map<String, String>> rows = colRowDimMembers.get("row");
        Map<String, Map<String, String>> cols = colRowDimMembers.get("col");
        Map<String, Map<String, String>> others = colRowDimMembers.get("other");
        // Overwrites measure and dimension-data values in "other" with OLAP results before any
        // scaling.
        replaceByOlapData(rows, rowInfos, cols, others, modelCacheHelper, hiddenDimMemMap, dataSetId, modelId);
        // Amounts are divided by the unit factor only after the OLAP values are in place, so the
        // scaled figures are the OLAP figures.
        updateAllDataUnit(cols, others, unitData, modelCacheHelper);
        for (Map.Entry<String, Map<String, String>> entry : rows.entrySet()) {
            String index = entry.getKey();
            Map<String, String> rowDimMembers = entry.getValue();
            Map<String, String> otherInfoMap = others.get(index);
            // Incremented before writing, so the first data row lies directly below the last title
            // row.
            currentRow++;
            //填充行数据
            fillRowDataToSheet(sheet, rowDimMembers, rowInfos, otherInfoMap, statisticsDims, modelCacheHelper, viewIds, null, currentRow, -1);
        }

    }


    /**
     * 更新所有数据的单位
     *
     * @param cols
     * @param others
     * @param unitData
     */
    protected void updateAllDataUnit(Map<String, Map<String, String>> cols, Map<String, Map<String, String>> others, BigDecimal unitData, IModelCacheHelper modelCacheHelper) {

        //获取需要转换单位的列
        Set<String> currencyCols = getCurrencyCols(cols, modelCacheHelper);

        if (currencyCols.size() == 0) {
            return;
        }

        // Walks a copy of the row map while writing into the live row maps.
        Map<String, Map<String, String>> otherMap_tmp = new HashMap<>(others);
        for (Map.Entry<String, Map<String, String>> otherMapEntry : otherMap_tmp.entrySet()) {
            String rowIndex = otherMapEntry.getKey();
            Map<String, String> values = otherMapEntry.getValue();
            Map<String, String> otherValue_real = others.get(rowIndex);
            if (otherValue_real == null) {
                continue;
            }

            for (Map.Entry<String, String> value : values.entrySet()) {
                String key = value.getKey();
                if (!currencyCols.contains(key)) {
                    continue;
                }

                String data = value.getValue();
                // Non-numeric values pass through unchanged. A number is divided and rounded
                // half-up to two places: with factor 1000, "1234567" becomes "1234.57".
                BigDecimal bigDecimal = ConvertUtils.toDecimal(data);
                if (bigDecimal != null) {
                    bigDecimal = bigDecimal.divide(unitData, 2, RoundingMode.HALF_UP);
                    data = bigDecimal.toString();
                }
                otherValue_real.put(key, data);
            }


        }
    }

    /**
     * 获取所有度量字段为金额字段的度量成员编码
     *
     * @param cols
     * @param modelCacheHelper
     * @return
     */
    protected Set<String> getCurrencyCols(Map<String, Map<String, String>> cols, IModelCacheHelper modelCacheHelper) {
        Set<String> currencyCols = new HashSet<>(16);
        for (Map.Entry<String, Map<String, String>> col : cols.entrySet()) {
            Map<String, String> dimMap = col.getValue();
            // The column's Metric member decides whether its values are amounts. The column key is
            // prefixed with "f" to match the row value keys.
            String metricMember = dimMap.get(SysDimensionEnum.Metric.getNumber());
            if (BgApplyBillUtils.getInstance().isCurrency(modelCacheHelper, metricMember)) {
                currencyCols.add("f" + col.getKey());
            }
        }
        return currencyCols;
    }

    /**
     * 通过OLAP取数结果替换数据
     *
     * @param rows
     * @param rowInfos
     * @param cols
     * @param others
     * @param modelCacheHelper
     * @param hiddenDimMemMap
     * @param dataSetId
     * @param modelId
     */
    protected void replaceByOlapData(Map<String, Map<String, String>> rows, List<BaseExportCol> rowInfos,
                                     Map<String, Map<String, String>> cols,
                                     Map<String, Map<String, String>> others,
                                     IModelCacheHelper modelCacheHelper, Map<String, String> hiddenDimMemMap, Long dataSetId,
                                     Long modelId) {

        // One OLAP query covers every row, column and hidden member. Its results are keyed by the
        // full member combination.
        Map<MembersKey, Object> allOlapData = queryAllOlapData(rows, cols, modelCacheHelper, hiddenDimMemMap, modelId, dataSetId);
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            String index = row.getKey();
            Map<String, String> rowDimMembers = rows.get(index);
            Map<String, String> otherInfoMap = others.get(index);
            for (BaseExportCol rowInfo : rowInfos) {
                ColumnEnum columnEnum = rowInfo.getRowType();
                String number = rowInfo.getNumber();
                // Only measure and dimension-data columns get values from OLAP; dimension columns
                // and all other kinds are skipped.
                if (!isDimOrMeasureColumn(columnEnum) || isDimensionColumn(columnEnum)) {
                    continue;
                }
                // The lookup key is built in layers: hidden members first, then row members, then
                // this column's column-dimension members. A later layer overrides an earlier one
                // on the same dimension.
                Map<String, String> dimMemForKey = new HashMap<>(hiddenDimMemMap);

                dimMemForKey.putAll(rowDimMembers);
                Map<String, String> colDimMap = cols.get(number);
                if (colDimMap != null) {
                    dimMemForKey.putAll(colDimMap);
                }

                // The key follows the dataset's dimension list, so it matches the keys returned by
                // queryOlapData.
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMemForKey, modelCacheHelper.getDimensionList(dataSetId));
                Object data = allOlapData.get(membersKey);

                // A missing OLAP value becomes an empty string and replaces whatever the bill
                // held. Dates are written as yyyy-MM-dd.
                String rowValue = data == null ? "" : data.toString();

                if (data instanceof Date) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    rowValue = simpleDateFormat.format(((Date) data));
                }
                // A row with no "other" map gets no values.
                if (otherInfoMap != null) {
                    otherInfoMap.put("f" + number, rowValue);
                }
            }
        }
    }

    /**
     * 填充行数据到表格中
     *
     * @param sheet
     * @param rowDimMembers
     * @param rowInfos
     * @param otherInfoMap
     * @param statisticsDims
     * @param modelCacheHelper
     * @param viewIds
     * @param definedDimension
     * @param currentRow
     * @param level
     */
    protected void fillRowDataToSheet(XSSFSheet sheet, Map<String, String> rowDimMembers, List<BaseExportCol> rowInfos,
                                      Map<String, String> otherInfoMap, List<String> statisticsDims, IModelCacheHelper modelCacheHelper,
                                      Map<String, Long> viewIds, String definedDimension, int currentRow, int level) {
        XSSFRow xssfRow = sheet.createRow(currentRow);
        // With a level other than -1 the row gets the coloured fill, unless the first statistic
        // dimension's member on this row is a leaf, in which case the plain style is used.
        XSSFCellStyle rowColorCellStyle = getRowColorCellStyle(level);
        //获取行维度设置信息
        if (level != -1 && statisticsDims.size() != 0) {
            String dimNumber = statisticsDims.get(0);

            String memNum = rowDimMembers.get(dimNumber);
            Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memNum);
            // The member of the first statistic dimension is looked up in this row's members
            // through its view.
            if (member.isLeaf()) {
                rowColorCellStyle = getRowColorCellStyle(-1);
            }
        }

        // colIndex advances by one per column and by one more for each dimension column's name
        // cell, matching the sheet columns chosen in createTitleRows.
        int colIndex = -1;
        XSSFCell cell;
        String cellValue;
        for (BaseExportCol rowInfo : rowInfos) {
            colIndex++;
            cell = xssfRow.createCell(colIndex, CellType.STRING);
            cell.setCellStyle(rowColorCellStyle);

            ColumnEnum columnEnum = rowInfo.getRowType();
            String number = rowInfo.getNumber();
            // A dimension column fills two cells, the member number and then its display name. An
            // unknown member leaves both empty.
            if (isDimensionColumn(columnEnum)) {
                String memNum = rowDimMembers.get(number);
                Long viewId = viewIds.get(number);
                Member member = modelCacheHelper.getMember(number, viewId, memNum);
                String memName = "";
                if (member == null) {
                    memNum = "";
                } else if (statisticsDims.indexOf(number) >= 1 && !number.equals(definedDimension)) {
                    memName = getMemberLongName(member, viewId);
                } else {
                    StringBuilder name = new StringBuilder();
                    // The first statistic dimension is indented by one space per level. At level
                    // -1 the loop adds nothing.
                    if (statisticsDims.indexOf(number) == 0) {
                        for (int i = 0; i < level; i++) {
                            name.append(" ");
                        }
                    }
                    name.append(member.getName());
                    memName = name.toString();
                }
                //填充维度编码
                cell.setCellValue(memNum);
                //填充维度名称
                colIndex++;
                cell = xssfRow.createCell(colIndex, CellType.STRING);
                cell.setCellStyle(rowColorCellStyle);
                cell.setCellValue(memName);

            } else {
                cellValue = "";
                if (otherInfoMap != null && otherInfoMap.size() != 0) {
                    // Other columns read the row's "f" plus column number value, or stay empty
                    // when the row has no values.
                    cellValue = otherInfoMap.get("f" + number);
                }

                if (ColumnEnum.Measure == rowInfo.getRowType()) {
                    // Measure values pass through enum translation; other kinds are written as
                    // they are.
                    cellValue = getValueByColType(rowInfo, cellValue);
                }
                cell.setCellValue(cellValue);
            }
        }

    }


    /**
     * 当数据为枚举字段时转换值
     *
     * @param rowInfo
     * @param cellValue
     * @return
     */
    private String getValueByColType(BaseExportCol rowInfo, String cellValue) {
        // Only called for Measure columns, which dealRowInfos always builds as MeasureExportCol or
        // its enum subclass.
        MeasureExportCol measureExportCol = (MeasureExportCol) rowInfo;
        FieldTypeEnum fieldType = measureExportCol.getFieldType();
        String retValue;
        switch (fieldType) {
            case EnumField:
                Map<String, String> enumMap = ((EnumExportCol) measureExportCol).getEnumMap();
                // An enum value is shown as its caption. A value without a matching choice is kept
                // as it is.
                retValue = enumMap.getOrDefault(cellValue, cellValue);
                break;
            default:
                retValue = cellValue;
                break;
        }
        return retValue;
    }


    /**
     * 获取成员长名称(上级名称-下级名称)
     *
     * @param member
     * @param viewId
     * @return
     */
    private String getMemberLongName(Member member, Long viewId) {
        List<String> parentNames = new ArrayList<>(16);
        String longNumber = member.getLongNumber();
        // The long number is split on "!", and each segment is looked up as a member number in the
        // same view. "A!A1!A11" gives "name of A-name of A1-name of A11".
        String[] parents = longNumber.split("!");
        Dimension dimension = member.getDimension();
        for (String parent : parents) {
            Member parentMember = dimension.getMember(viewId, parent);
            parentNames.add(parentMember.getName());
        }
        return String.join("-", parentNames);
    }

    /**
     * 判断所有的维度成员是否为明细成员
     *
     * @param dimMemForKey
     * @param modelCacheHelper
     * @param viewIds
     * @return
     */
    protected boolean isAllDetailMember(Map<String, String> dimMemForKey, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        // Returns true only if every member in the map is a leaf in its view; an empty map gives
        // true.
        boolean isAllDetail = true;
        for (Map.Entry<String, String> dimMember : dimMemForKey.entrySet()) {
            String dimNumber = dimMember.getKey();
            String memberNumber = dimMember.getValue();
            Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber);
            if (!member.isLeaf()) {
                isAllDetail = false;
                break;
            }
        }

        return isAllDetail;
    }


    /**
     * 查询行列及隐藏维成员对应的OLAP数据
     *
     * @param rows
     * @param cols
     * @param modelCacheHelper
     * @param hiddenDimMemMap
     * @param modelId
     * @param dataSetId
     * @return
     */
    private Map<MembersKey, Object> queryAllOlapData(Map<String, Map<String, String>> rows,
                                                     Map<String, Map<String, String>> cols,
                                                     IModelCacheHelper modelCacheHelper, Map<String, String> hiddenDimMemMap,
                                                     Long modelId, Long dataSetId) {
        //Map<dimNum,Set<memNum>>
        Map<String, Set<String>> dimMemberGroups = new HashMap<>(16);

        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        // Hidden members are merged first, so the query always filters on them too.
        instance.mergeMap(hiddenDimMemMap, dimMemberGroups);

        // With no rows or no columns the query is skipped, and every OLAP-driven value later
        // becomes empty.
        if (rows.size() == 0) {
            return new HashMap<>(16);
        }
        rows.values().forEach(value -> instance.mergeMap(value, dimMemberGroups));

        if (cols.size() == 0) {
            return new HashMap<>(16);
        }
        cols.values().forEach(value -> instance.mergeMap(value, dimMemberGroups));

        //构建查询参数，查询
        return instance.queryOlapData(modelCacheHelper, modelId, dataSetId, dimMemberGroups, true, 0L);
    }


    /**
     * 处理行信息返回是否为多标题
     *
     * @param colList
     * @param rowInfos
     * @param viewIds
     * @param hiddenDimMemMap
     * @param tempId
     * @param modelCacheHelper
     * @return
     */
    private boolean dealRowInfos(List<BaseColumn> colList, List<BaseExportCol> rowInfos,
                                 Map<String, Long> viewIds, Map<String, String> hiddenDimMemMap, Long tempId, IModelCacheHelper modelCacheHelper) {
        boolean hasMultiTitle = false;
        // 获取填报列权限配置信息
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes = ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateId(tempId, FormTypeEnum.APPLY);
        List<String> limitInputCols = CentralAppBillService.getInstance().getConfigCols(colTypes, ColCfgPropEnum.READONLY);
        for (BaseColumn column : colList) {
            String key = column.getKey();
            BaseExportCol o;
            String number;
            boolean isRelateDimension = false;
            if (column instanceof DimensionColumn) {
                // Dimension and row-dimension columns carry their member ranges, which feed the
                // lookup sheet. Their number is the real dimension number, not the column key.
                o = new DimensionExportCol(((DimensionColumn) column).getDimensionMemberRanges());
                //真实编码
                number = ((DimensionColumn) column).getDimNumber();
            } else if (column instanceof RowDimensionColumn) {
                o = new DimensionExportCol(((RowDimensionColumn) column).getDimensionMemberRanges());
                //真实编码
                number = ((RowDimensionColumn) column).getDimNumber();
            } else if (column instanceof RelationDimensionColumn) {
                // Relation-dimension columns have no member range. Their number comes from the
                // related dimension, and they are never must-input.
                o = new DimensionExportCol();
                number = BgApplyBillUtils.getInstance().getRelationDimensionNumber((RelationDimensionColumn) column, modelCacheHelper);
                isRelateDimension = true;
            } else {
                if (column instanceof MeasureColumn) {
                    MeasureColumn measureColumn = (MeasureColumn) column;
                    o = getExportCol(measureColumn);
                } else {
                    o = new BaseExportCol();
                }
                // Non-dimension columns use the column key as their number, which matches the "f"
                // value keys and the "col" map.
                number = key;
            }
            o.setName(column.getTitle());
            o.setNumber(number);
            o.setRowType(column.getType());
            String groupTitle = column.getGrouptitle();
            o.setGroupTitle(groupTitle);

            // 只读列和关联维度列不设为必录
            if (limitInputCols.contains(key) || isRelateDimension) {
                o.setMustInput(Boolean.FALSE);
            } else {
                o.setMustInput(column.getIsmustinput());
            }
            rowInfos.add(o);

            // One group title anywhere is enough to switch the sheet to three title rows.
            if (StringUtils.isNotEmpty(groupTitle)) {
                hasMultiTitle = true;
            }
        }
        return hasMultiTitle;
    }

    private BaseExportCol getExportCol(MeasureColumn measureColumn) {
        if (FieldTypeEnum.EnumField == measureColumn.getFieldtype()) {
            // Enum measures get a map from stored value to caption, read in the language that
            // LanguageUtils gives for Lang.zh_CN. When two choices share a value, the later one
            // wins.
            Map<String, String> enumMap = new HashMap<>(16);
            List<ComboItem> enumDatas = measureColumn.getEnumdata();
            enumDatas.forEach(e -> {
                String s = enumMap.put(e.getValue(), e.getCaption().get(LanguageUtils.getLang(Lang.zh_CN).toString()));
            });
            return new EnumExportCol(measureColumn.getFieldtype(), enumMap);
        }
        return new MeasureExportCol(measureColumn.getFieldtype());
    }

    /**
     * 将相同名字的列放到一起
     *
     * @param colList_tmp
     * @param index
     * @param groupTitle
     * @param colList
     */
    private void addSameTitleRows(List<BaseColumn> colList_tmp, int index, String groupTitle, List<BaseColumn> colList) {
        // Scans from the group's first column to the end. The first column itself matches, and
        // later columns with the same title follow in their original order.
        for (int i = index; i < colList_tmp.size(); i++) {
            BaseColumn column = colList_tmp.get(i);
            String title = column.getGrouptitle();
            if (groupTitle.equals(title)) {
                colList.add(column);
            }
        }
    }

    /**
     * 创建打印行数据列信息
     *
     * @param sheet
     * @param rowInfos
     * @param currentRow
     * @param modelCacheHelper
     * @param dimRanges
     * @param dimOrder
     * @param dataSetId
     * @param hasMultiTitle
     * @return
     */
    private int createTitleRows(XSSFSheet sheet, List<BaseExportCol> rowInfos, int currentRow,
                                IModelCacheHelper modelCacheHelper, Map<String, List<String>> dimRanges, List<String> dimOrder, Long dataSetId, Boolean hasMultiTitle) {
        // The first title row holds column codes, and the second holds display names. A
        // group-title layout adds a third row: the second row then carries group titles and the
        // third the column names.
        XSSFRow numberRow = sheet.createRow(currentRow);
        currentRow++;
        XSSFRow nameRow = sheet.createRow(currentRow);
        XSSFRow nameRowMerge = null;
        if (hasMultiTitle) {
            currentRow++;
            nameRowMerge = sheet.createRow(currentRow);
        }
        int groupTitleIndex = -1;
        int colIndex = 0;
        for (BaseExportCol rowInfo : rowInfos) {
            String number = rowInfo.getNumber();
            String name = rowInfo.getName();
            String groupTitle = rowInfo.getGroupTitle();
            Boolean isMustInput = rowInfo.getMustInput();
            ColumnEnum colEnum = rowInfo.getRowType();
            // A dimension column takes two sheet columns, "number.number" and "number.name". Its
            // member range is added to the lookup-sheet data.
            if (isDimensionColumn(colEnum)) {
                setRowTitleValue(sheet, numberRow, nameRow, nameRowMerge, groupTitle, number, name, colIndex, currentRow, colEnum, isMustInput, true);
                //处理维度编码数据
                colIndex++;
                setRowTitleValue(sheet, numberRow, nameRow, nameRowMerge, groupTitle, number, name, colIndex, currentRow, colEnum, isMustInput, false);
                List<DimensionMemberRange> dimRange = ((DimensionExportCol) rowInfo).getDimRange();

                //处理维度枚举值数据
                List<String> memberRanges = BgApplyBillUtils.getInstance().getMemberRanges(dimRange, modelCacheHelper, dataSetId, number);
                // Member ranges of a dimension from several columns or templates are merged
                // without repeats. New members are appended after those already listed.
                List<String> members = dimRanges.computeIfAbsent(number, k -> new ArrayList<>(16));
                memberRanges.removeAll(members);
                members.addAll(memberRanges);
                // dimOrder keeps the first-seen order of dimensions, which becomes the block order
                // on the lookup sheet.
                if (!dimOrder.contains(number)) {
                    dimOrder.add(number);
                }

            } else {
                setRowTitleValue(sheet, numberRow, nameRow, nameRowMerge, groupTitle, number, name, colIndex, currentRow, colEnum, isMustInput, true);
            }

            // currentRow - 1 is the group-title row whenever a group title exists, because any
            // group title makes hasMultiTitle true. For a dimension column, colIndex here is its
            // name column.
            groupTitleIndex = mergeGroupTitle(sheet, groupTitle, nameRow, currentRow - 1, colIndex, groupTitleIndex, isDimensionColumn(colEnum));
            colIndex++;

        }
        return currentRow;
    }

    /**
     * 合并多列标题
     *
     * @param sheet
     * @param groupTitle
     * @param nameRow
     * @param rowIndex
     * @param currentCol
     * @param groupTitleIndex
     * @param isDimension
     * @return
     */
    private int mergeGroupTitle(XSSFSheet sheet, String groupTitle, XSSFRow nameRow, int rowIndex,
                                int currentCol, int groupTitleIndex, Boolean isDimension) {
        // A column without a group title ends any open group and resets the start to -1.
        if (StringUtils.isEmpty(groupTitle)) {
            return -1;
        }
        // The first non-dimension column of a new group only records its start; there is nothing
        // to merge yet.
        if (groupTitleIndex == -1 && !isDimension) {
            return currentCol;
        }
        CellRangeAddress titleRegion = null;
        if (groupTitleIndex == -1) {
            // A dimension column opening a group merges its own two cells, number and name, under
            // the title.
            titleRegion = new CellRangeAddress(rowIndex, rowIndex, currentCol - 1, currentCol);
            sheet.addMergedRegion(titleRegion);
            groupTitleIndex = currentCol - 1;
        } else {
            XSSFCell mergeTitleRowCell = nameRow.getCell(groupTitleIndex);
            String mergeTitleValue = mergeTitleRowCell.getStringCellValue();
            // The title in the group's first cell is compared with this column's title to decide
            // whether the group continues.
            if (groupTitle.equals(mergeTitleValue)) {
                // Continuing group: the merge is widened from the group start to this column. With
                // columns 0, 1 and 2 titled "Q1", 0-1 is merged and then replaced by 0-2.
                titleRegion = new CellRangeAddress(rowIndex, rowIndex, groupTitleIndex, currentCol);
                mergeRowCellRangeAddress(sheet, titleRegion);
            } else {
                // A different title starts a new group at this column, or at its number cell for a
                // dimension column.
                if (isDimension) {
                    titleRegion = new CellRangeAddress(rowIndex, rowIndex, currentCol - 1, currentCol);
                    sheet.addMergedRegion(titleRegion);
                    groupTitleIndex = currentCol - 1;
                } else {
                    groupTitleIndex = currentCol;
                }
            }
        }
        XSSFCell mergeCell = nameRow.getCell(groupTitleIndex);
        // The group's first cell gets the centred grey merge style.
        mergeCell.setCellStyle(getCellStyle(CellStyleEnum.MERGE));
        return groupTitleIndex;
    }

    /**
     * 合并单元格
     *
     * @param sheet
     * @param titleRegion
     */
    private void mergeRowCellRangeAddress(XSSFSheet sheet, CellRangeAddress titleRegion) {
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        int toRemove = -1;
        int row = titleRegion.getFirstRow();
        int firstColumn = titleRegion.getFirstColumn();
        int lastColumn = titleRegion.getLastColumn();
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mergedRegion = mergedRegions.get(i);
            // Only single-row regions on the title row are considered.
            if ((mergedRegion.getFirstRow() != mergedRegion.getLastRow()) || (mergedRegion.getFirstRow() != row)) {
                continue;
            }
            // If an existing region already covers the new range, nothing is added.
            if ((mergedRegion.getFirstColumn() <= firstColumn) && (mergedRegion.getLastColumn() >= lastColumn)) {
                return;
            }

            // A region lying inside the new range is removed before the wider one is added, since
            // POI rejects overlapping merged regions. Only the first such region found is removed.
            if ((mergedRegion.getFirstColumn() >= firstColumn) && (mergedRegion.getLastColumn() <= lastColumn)) {
                toRemove = i;
                break;
            }
        }
        if (toRemove != -1) {
            sheet.removeMergedRegion(toRemove);

        }

        sheet.addMergedRegion(titleRegion);
    }

    private void setRowTitleValue(XSSFSheet sheet, XSSFRow numberRow, XSSFRow nameRow, XSSFRow nameRowMerge, String groupTitle, String number, String name, Integer colIndex
            , Integer currentRow, ColumnEnum rowEnum, Boolean isMustInput, Boolean isMain) {

        // The number row carries the code read back on import: the column key, or "dim.number" and
        // "dim.name" for the two halves of a dimension column.
        XSSFCell numberCell = numberRow.createCell(colIndex, CellType.STRING);
        XSSFCell nameCell = nameRow.createCell(colIndex, CellType.STRING);

        String numberValue = number;
        if (isDimensionColumn(rowEnum)) {
            if (isMain) {
                numberValue = number + ".number";
            } else {
                numberValue = number + ".name";
            }
        }
        numberCell.setCellValue(numberValue);
        // In a three-row layout a grouped column writes its group title in the middle row and its
        // own name in the bottom row.
        if (nameRowMerge != null && StringUtils.isNotEmpty(groupTitle)) {
            XSSFCell nameMergeCell = nameRowMerge.createCell(colIndex, CellType.STRING);
            nameCell.setCellValue(groupTitle);
            setRowDimTitleNameValue(nameMergeCell, name, rowEnum, isMustInput, isMain);
        } else {
            setRowDimTitleNameValue(nameCell, name, rowEnum, isMustInput, isMain);
            // An ungrouped column in a three-row layout merges its name vertically across the
            // middle and bottom title rows.
            if (nameRowMerge != null) {
                nameRowMerge.createCell(colIndex, CellType.STRING);
                CellRangeAddress titleRegion = new CellRangeAddress(currentRow - 1, currentRow, colIndex, colIndex);
                sheet.addMergedRegion(titleRegion);
            }
        }
    }


    private void setRowDimTitleNameValue(XSSFCell nameCell, String name, ColumnEnum colEnum, Boolean isMustInput, Boolean isMain) {
        XSSFCellStyle cellStyle = null;
        String cellValue = name;
        // Only the number half of a must-input column is starred and styled with the red-font
        // title style; the name half always uses the plain title style.
        if (isMustInput && isMain) {
            cellValue = "*" + cellValue;
            cellStyle = getCellStyle(CellStyleEnum.MUST_INPUT_TITLE);
        } else {
            cellStyle = getCellStyle(CellStyleEnum.TITLE);
        }

        nameCell.setCellStyle(cellStyle);
        if (!isMain) {
            // The name half becomes "name.名称" and a dimension's number half becomes "name.编码",
            // after any star. A must-input dimension "Entity" gives "*Entity.编码" and "Entity.名称".
            cellValue = ResManager.loadResFormat("%1.名称", "BgApplyBillDataExportPlugin_9", "epm-eb-formplugin", new Object[]{cellValue});
        } else if (isDimensionColumn(colEnum)) {
            cellValue = ResManager.loadResFormat("%1.编码", "BgApplyBillDataExportPlugin_10", "epm-eb-formplugin", new Object[]{cellValue});
        }
        nameCell.setCellValue(cellValue);


    }

    /**
     * 判断是否为维度列
     *
     * @param colEnum
     * @return
     */
    protected boolean isDimensionColumn(ColumnEnum colEnum) {
        // Dimension, relation-dimension and row-dimension columns each occupy two sheet columns.
        return (ColumnEnum.Dimension == colEnum) || (ColumnEnum.RelationDimension == colEnum)
                || (ColumnEnum.RowDimension == colEnum);
    }

    /**
     * 判断是否为维度或者度量字段
     *
     * @param colEnum
     * @return
     */
    private boolean isDimOrMeasureColumn(ColumnEnum colEnum) {
        // The column kinds that can hold dimension members or OLAP values.
        return isDimensionColumn(colEnum) || (ColumnEnum.Measure == colEnum) || ColumnEnum.DimensionData == colEnum;
    }

    /**
     * 创建列维度行
     *
     * @param sheet
     * @param measureCols
     * @param colMembers
     * @param modelCacheHelper
     * @param dimColIndex
     * @param viewIds
     * @return
     */
    private int createColDimRows(XSSFSheet sheet, Map<Integer, String> measureCols, Map<String, Map<String, String>> colMembers,
                                 IModelCacheHelper modelCacheHelper, Integer dimColIndex, Map<String, Long> viewIds) {
        //设置基础列维数据起始行
        int baseColIndex = 5;

        //获取所有列维度编码信息
        List<String> colDims = getColDims(colMembers);
        // One header row plus one row per column dimension, starting at row 5 below the
        // hidden-dimension rows.
        for (int i = 0; i <= colDims.size(); i++) {
            XSSFRow row = sheet.createRow(baseColIndex + i);
            //设置维度列信息
            if (dimColIndex >= 0) {
                setColDimCellValue(row, dimColIndex, colDims, modelCacheHelper, i);
            }
            //创建数据
            for (Map.Entry<Integer, String> measureCol : measureCols.entrySet()) {

                // A measure column without column-dimension members leaves its cells in this block
                // empty.
                Map<String, String> memberMap = colMembers.get(measureCol.getValue());
                if (memberMap == null) {
                    continue;
                }
                // 设置维度成员信息
                setColMemCellValue(row, colDims, modelCacheHelper, memberMap, viewIds, measureCol.getKey(), i);

            }

        }
        // Returns the first row after the block; with three column dimensions that is 5 + 3 + 1 =
        // 9.
        return baseColIndex + colDims.size() + 1;
    }

    /**
     * 设置列维度成员行数据信息
     *
     * @param row
     * @param colDims
     * @param modelCacheHelper
     * @param memberMap
     * @param viewIds
     * @param colIndex
     * @param i
     */
    private void setColMemCellValue(XSSFRow row, List<String> colDims, IModelCacheHelper modelCacheHelper, Map<String, String> memberMap, Map<String, Long> viewIds, Integer colIndex, Integer i) {

        XSSFCell cell = row.createCell(colIndex, CellType.STRING);
        String value = null;

        // 标题行
        if (i == 0) {
            // Row 0 of the block labels each measure column's cells as dimension members.
            value = ResManager.loadKDString("#维度成员", "BgApplyBillDataExportPlugin_11", "epm-eb-formplugin");
        } else {
            String dimNum = colDims.get(i - 1);
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension == null) {
                throw new KDBizException(ResManager.loadResFormat("未获取到维度%1信息。", "BgApplyBillDataExportPlugin_4", "epm-eb-formplugin", new Object[]{dimNum}));
            }
            // A dimension with no member on this column leaves the cell empty. An unknown member
            // aborts the export with its dimension and number.
            String membNum = memberMap.get(dimNum);
            if (membNum != null) {
                Member member = dimension.getMember(viewIds.get(dimNum), membNum);
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("未获取到维度%1的成员%2信息。", "BgApplyBillDataExportPlugin_5", "epm-eb-formplugin", new Object[]{dimNum, membNum}));
                }
                // Member cells read "name#number", the form the hidden-dimension rows also use.
                value = member.getName() + "#" + member.getNumber();
            }
        }
        cell.setCellValue(value);


    }

    /**
     * 设置维度列行数据信息
     *
     * @param row
     * @param dimColIndex
     * @param colDims
     * @param modelCacheHelper
     * @param i
     */
    private void setColDimCellValue(XSSFRow row, Integer dimColIndex, List<String> colDims, IModelCacheHelper modelCacheHelper, int i) {
        XSSFCell cell = row.createCell(dimColIndex, CellType.STRING);
        String value = null;
        //标题行
        if (i == 0) {
            // The header row gets the column-dimension label; each later row names its dimension
            // as "name#number".
            value = ResManager.loadKDString("#列维度", "BgApplyBillDataExportPlugin_12", "epm-eb-formplugin");
        } else {
            String dimNum = colDims.get(i - 1);
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension == null) {
                throw new KDBizException("");
            }
            value = dimension.getName() + "#" + dimNum;
        }
        cell.setCellValue(value);
    }

    /**
     * 获取列上的维度信息
     *
     * @param colMembers
     * @return
     */
    private List<String> getColDims(Map<String, Map<String, String>> colMembers) {
        // The union of dimensions used by any column. Rows follow HashSet iteration order, not
        // column order.
        Set<String> allColDimNums = new HashSet<>(16);
        colMembers.values().forEach(colDimMemberInfo -> allColDimNums.addAll(colDimMemberInfo.keySet()));
        return new ArrayList<>(allColDimNums);
    }

    /**
     * 获取度量列和计算列,并获取开始列
     *
     * @param colList
     * @param measureCols
     * @return
     */
    private Integer getMeasureOrCalCols(List<BaseColumn> colList, Map<Integer, String> measureCols) {
        // An empty column list aborts the export, so every sheet has at least one column.
        if (colList == null || colList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("列信息为空", "BgApplyBillDataExportPlugin_13", "epm-eb-formplugin"));
        }
        int index = -1;
        int minIndex = -1;
        for (BaseColumn column : colList) {

            // Dimension-type columns advance the sheet column by two (number and name), and every
            // other kind by one, matching createTitleRows.
            if ((ColumnEnum.Dimension == column.getType()) || (ColumnEnum.RowDimension == column.getType())
                    || (ColumnEnum.RelationDimension == column.getType())) {
                index = index + 2;
            } else {
                index++;
            }

            // Measure, dimension-data and calculated columns receive column-dimension members. The
            // first one found is returned.
            if ((ColumnEnum.Measure == column.getType()) || (ColumnEnum.DimensionData == column.getType())
                    || (ColumnEnum.Cal == column.getType())) {
                if (minIndex == -1) {
                    minIndex = index;
                }
                measureCols.put(index, column.getKey());
            }

        }
        return minIndex;
    }

    /**
     * 创建隐藏维数据行
     *
     * @param sheet
     * @param hiddenDimMemMap
     * @param viewIds
     * @param modelCacheHelper
     */
    private void createHideDimRows(XSSFSheet sheet, Map<String, String> hiddenDimMemMap,
                                   Map<String, Long> viewIds, IModelCacheHelper modelCacheHelper) {
        //第三行创建为空
        sheet.createRow(2);
        //第四行创建隐藏维标识
        XSSFRow dimRow = sheet.createRow(3);
        //第五行创建隐藏维度成员标识
        XSSFRow memRow = sheet.createRow(4);
        // Column 0 of rows 3 and 4 holds the labels. Each hidden dimension then takes the next
        // column from 1, as "name#number" on row 3 and its member on row 4.
        setHideDimDefaultCell(dimRow, memRow);
        int colIndex = 1;
        for (Map.Entry<String, String> hiddenDim : hiddenDimMemMap.entrySet()) {
            //获取隐藏维度编码
            String dimNum = hiddenDim.getKey();
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension == null) {
                // A hidden dimension or member missing from the model cache aborts the export with
                // a business error naming the dimension.
                throw new KDBizException(ResManager.loadResFormat("体系缓存中未获取到隐藏维%1。", "BgApplyBillDataExportPlugin_14", "epm-eb-formplugin", new Object[]{dimNum}));
            }
            String dimInfo = dimension.getName() + "#" + dimNum;
            XSSFCell dimCell = dimRow.createCell(colIndex, CellType.STRING);
            dimCell.setCellValue(dimInfo);

            Member member = dimension.getMember(viewIds.get(dimNum), hiddenDim.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("体系缓存中未获取到隐藏维%1的成员。", "BgApplyBillDataExportPlugin_15", "epm-eb-formplugin", new Object[]{dimNum}));
            }
            String memInfo = member.getName() + "#" + member.getNumber();
            XSSFCell memCell = memRow.createCell(colIndex, CellType.STRING);
            memCell.setCellValue(memInfo);
            colIndex++;

        }
    }

    /**
     * 设置默认的隐藏维度默认值
     *
     * @param dimRow
     * @param memRow
     */
    private void setHideDimDefaultCell(XSSFRow dimRow, XSSFRow memRow) {
        XSSFCell dimCell = dimRow.createCell(0, CellType.STRING);
        dimCell.setCellValue(ResManager.loadKDString("#隐藏维度", "BgApplyBillDataExportPlugin_16", "epm-eb-formplugin"));
        XSSFCell memCell = memRow.createCell(0, CellType.STRING);
        memCell.setCellValue(ResManager.loadKDString("#维度成员", "BgApplyBillDataExportPlugin_17", "epm-eb-formplugin"));
    }

    /**
     * 创建第二行数据
     *
     * @param sheet
     * @param name
     * @param number
     */
    private void createSecondSheetRow(XSSFSheet sheet, String name, String number) {
        XSSFRow row = sheet.createRow(1);

        // Code label and "#code#" value are red and must-input, in cells 0 and 1. The
        // template-name label and name sit unstyled in cells 2 and 3.
        XSSFCellStyle cellStyle = getCellStyle(CellStyleEnum.MUST_INPUT);
        XSSFCell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(ResManager.loadKDString("#模板编码#", "BgApplyBillDataExportPlugin_18", "epm-eb-formplugin"));
        cell = row.createCell(1, CellType.STRING);
        cell.setCellStyle(cellStyle);
        cell.setCellValue("#" + number + "#");
        cell = row.createCell(2, CellType.STRING);
        cell.setCellValue(ResManager.loadKDString("模板名称", "BgApplyBillDataExportPlugin_19", "epm-eb-formplugin"));
        cell = row.createCell(3, CellType.STRING);
        cell.setCellValue(name);
    }

    /**
     * 初始化模板文件
     *
     * @return
     */
    private XSSFWorkbook getInitExcel() {

        // A new workbook per export. All three caches are cleared so that no style or font from
        // the previous workbook is handed out.
        this.workBook = new XSSFWorkbook();
        cellStyleMap.clear();
        rowCellStyleMap.clear();
        rowCellFontMap.clear();
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        return this.workBook;
    }

    /**
     * 创建第一行数据
     *
     * @param sheet
     */
    private void createFirstSheetRow(XSSFSheet sheet) {
        //创建具有打印信息的第一行
        XSSFRow row = sheet.createRow(0);
        XSSFCell cell = row.createCell(0, CellType.STRING);
        // Row 0 carries a fixed marker text in the top style.
        cell.setCellStyle(getCellStyle(CellStyleEnum.TOP));
        cell.setCellValue("#kingdee#");
    }

    /**
     * 获取单元格样式
     *
     * @param cellStyleEnum
     * @return
     */
    private XSSFCellStyle getCellStyle(CellStyleEnum cellStyleEnum) {
        // The first request builds every fixed style at once. getInitExcel clears the map, so the
        // styles are rebuilt for each new workbook.
        if (cellStyleMap.size() == 0) {
            initCellStyles();
        }
        return cellStyleMap.get(cellStyleEnum.getNumber());
    }

    /**
     * 获取行单元格字体颜色
     *
     * @param index
     * @return
     */
    private XSSFFont getRowCellFont(Short index) {
        // Fonts are created once per colour and reused. createFont stores each new font in the
        // cache.
        XSSFFont xssfFont = rowCellFontMap.get(index);
        if (xssfFont == null) {
            xssfFont = createFont(index);
        }
        return xssfFont;
    }

    /**
     * 获取行单元格格式
     *
     * @param level
     * @return
     */
    private XSSFCellStyle getRowColorCellStyle(int level) {
        // Creates and caches the style for a level the first time it is needed.
        XSSFCellStyle xssfCellStyle = rowCellStyleMap.get(level);
        if (xssfCellStyle == null) {
            xssfCellStyle = initRowColorCellStyle(level);
        }
        return xssfCellStyle;

    }

    private XSSFCellStyle initRowColorCellStyle(int level) {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        // Level -1 gets no fill. Every other level gets a solid fill in the colour from getColor.
        if (level != -1) {
            cellStyle.setFillForegroundColor(new XSSFColor(getColor(level), new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        rowCellStyleMap.put(level, cellStyle);
        return cellStyle;
    }

    private Color getColor(int level) {

        // Returns the same RGB fill colour for every level.
        return new Color(155, 194, 230);
    }

    private int getColorIndex(int index) {

        return 16 * index + index;
    }


    /**
     * 初始化各种枚举类型的单元格信息。
     */
    private void initCellStyles() {

        //设置顶层单元格样式效果
        createTopCellType();

        //设置必填单元格样式效果
        createMustInputCellType();

        //设置标题合并单元格样式效果
        createMergeCellType();

        //设置文本样式
        createTextCellType();

        //设置表头样式
        createTitleCellType();

        //设置带*表头字体颜色
        createMustInputTitleCellType();

    }

    /**
     * 创建单元格字体
     *
     * @param index
     * @return
     */
    private XSSFFont createFont(Short index) {
        // Bold font in the given indexed colour, registered in the font cache before it is
        // returned.
        XSSFFont font = workBook.createFont();
        font.setColor(index);
        font.setBold(true);
        rowCellFontMap.put(index, font);
        return font;
    }

    /**
     * 设置头部单元格样式
     */
    private void createTopCellType() {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        //设置背景色
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        cellStyleMap.put(CellStyleEnum.TOP.getNumber(), cellStyle);


    }

    /**
     * 设置必填单元格样式
     */
    private void createMustInputCellType() {
        //设置必填表头样式
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        // Must-input style: bold red font, no fill.
        XSSFFont font = getRowCellFont(IndexedColors.RED.getIndex());
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyleMap.put(CellStyleEnum.MUST_INPUT.getNumber(), cellStyle);
    }

    /**
     * 设置合并单元格样式
     */
    private void createMergeCellType() {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // Merge style: centred, with a grey fill and bold black font.
        cellStyle.setFillForegroundColor(new XSSFColor(new Color(204, 204, 204), new DefaultIndexedColorMap()));
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        XSSFFont font = getRowCellFont(IndexedColors.BLACK.getIndex());
        cellStyle.setFont(font);
        cellStyleMap.put(CellStyleEnum.MERGE.getNumber(), cellStyle);
    }

    /**
     * 设置文本单元格样式
     */
    private void createTextCellType() {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        XSSFDataFormat dataFormat = workBook.createDataFormat();
        // "@" is the Excel text format, so cells keep their values as text.
        cellStyle.setDataFormat(dataFormat.getFormat("@"));
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyleMap.put(CellStyleEnum.TEXT.getNumber(), cellStyle);
    }

    /**
     * 创建表头单元格格式
     */
    private void createTitleCellType() {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        // Title style: the same grey fill as merged titles, bold black font, left-aligned.
        cellStyle.setFillForegroundColor(new XSSFColor(new Color(204, 204, 204), new DefaultIndexedColorMap()));
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFFont font = getRowCellFont(IndexedColors.BLACK.getIndex());
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyleMap.put(CellStyleEnum.TITLE.getNumber(), cellStyle);
    }

    /**
     * 设置带*表头字体颜色
     */
    private void createMustInputTitleCellType() {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        // Starred titles: grey fill with a bold red font.
        cellStyle.setFillForegroundColor(new XSSFColor(new Color(204, 204, 204), new DefaultIndexedColorMap()));
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFFont font = getRowCellFont(IndexedColors.RED.getIndex());
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyleMap.put(CellStyleEnum.MUST_INPUT_TITLE.getNumber(), cellStyle);
    }

    /**
     * 获取当前字符串的单位
     *
     * @param unitStr
     * @return
     */
    private BigDecimal getUnitData(String unitStr) {
        // The factor is 10 to the returned exponent. With code "5" the exponent is 6, the factor
        // 1,000,000, and 2,500,000 becomes 2.50.
        int unit = getUnit(unitStr);
        return BigDecimal.TEN.pow(unit);
    }

    /**
     * 获取单位信息
     *
     * @param val
     * @return
     */
    private int getUnit(String val) {
        int unit = 0;
        // Codes "1" to "7" map to exponents 0 and 3 to 8. Any other code falls through to exponent
        // 0, a factor of 1.
        switch (val) {
            case "1":
                unit = 0;
                break;
            case "2":
                unit = 3;
                break;
            case "3":
                unit = 4;
                break;
            case "4":
                unit = 5;
                break;
            case "5":
                unit = 6;
                break;
            case "6":
                unit = 7;
                break;
            case "7":
                unit = 8;
                break;
            default:
                break;
        }
        return unit;
    }
}
