/*
 * Prepares a spreadsheet exported from a budget template so that its layout can be recovered on
 * import, and builds a second workbook with the supporting lists. The export sheet's content is
 * shifted down and one column right to open a band of header rows and a marker column. The header
 * band holds a marker cell, template number, name, amount unit, filter flag and one row per page
 * dimension. Column A then gets area-range and float first/last-cell markers. Enum cells get
 * dropdown validations whose lists sit in hidden sheets, and float dimension members are listed in
 * the second workbook. The instance fields carry the second workbook and its column cursors across
 * calls, so one helper can lay several templates side by side.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * One instance per export run: the second workbook, the per-template hidden-sheet indexes and the
 * two column cursors live on the instance and keep growing with every template handled.
 */
public class ExportTemplateHelper {

    private static final Log log = LogFactory.getLog(ExportTemplateHelper.class);

    /**
     * The container given here is passed on to POIHelper.shiftRows when the export sheet's rows
     * are moved down.
     */
    public ExportTemplateHelper(POISpreadContainer poiSpreadContainer){
        this.poiSpreadContainer = poiSpreadContainer;
    }

    /**
     * Leaves the container null; getFloatAreaRow builds helpers this way because it only needs
     * getFloatAreaCellsList, which reads no instance state.
     */
    public ExportTemplateHelper(){

    }

    /**
     * Used only by moveDownRow, as an argument to POIHelper.shiftRows.
     */
    private POISpreadContainer poiSpreadContainer = null;
    /**
     * Created lazily by getOtherSheetWorkBook and shared by the float member sheet, the
     * import-notes sheet and the hidden enum list sheets.
     */
    private Workbook otherSheetWorkBook = null;
    /**
     * First column of the current template's block in the float member range sheet; advanced by
     * that template's column count at the end of setFloatAreaDataValidItems so the next template
     * starts to its right.
     */
    private Integer beginDataValidCol = 0;
    /**
     * Next free column in the float member range sheet: advanced by two for each float dimension
     * (name column plus number@name column) and by one for each enum metric.
     */
    private int dataValidColIndex = 0;


    /**
     * Any sheet lookup or creation on the second workbook first creates an empty XSSF workbook
     * here, so callers never see null.
     */
    public Workbook getOtherSheetWorkBook(){
        if (otherSheetWorkBook == null){
            otherSheetWorkBook = new XSSFWorkbook();
        }
        return otherSheetWorkBook;
    }

    /**
     * Template number to the numeric suffix of its hidden enum list sheet; the map's size at first
     * sight of a template becomes that template's suffix.
     */
    private Map<String, Integer> dataValidSheetIndexMap = new HashMap<>(16);


    /**
     * Replaces the second workbook; sheets already created in the previous one are no longer
     * reached, while the column cursors and the index map keep their values.
     */
    public void setOtherSheetWorkBook(Workbook otherSheetWorkBook){
        this.otherSheetWorkBook = otherSheetWorkBook;
    }

    /**
     * Returns null when the sheet is absent, and callers use that null to decide whether to create
     * it.
     */
    private Sheet getOtherWorkBookSheet(String sheetName){
        Workbook workBook = getOtherSheetWorkBook();
        return workBook.getSheet(sheetName);
    }


    /**
     * 数据有效性数据源sheet名称
     */
    public static final String dataValidSourceSheetName = getDataValidSourceSheetName();


    /**
     * Excel rejects sheet names longer than 31 characters, so the localized name is cut to that
     * length.
     */
    private static String getDataValidSourceSheetName(){
        String sheetName = new MultiLangEnumBridge("浮动成员范围"
                , "ExportTemplateHelper_002", "epm-eb-formplugin").loadKDString();
        if(sheetName.length()>31) {
            sheetName = sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * Name of the import-notes sheet, built from a localized string and cut in the same way.
     */
    public static final String floatTemplateImportDescSheetName = getFloatTemplateImportDescSheetName();



    /**
     * Same 31-character cut as the float member sheet name, applied to the localized notes title.
     */
    private static String getFloatTemplateImportDescSheetName(){
        String sheetName = new MultiLangEnumBridge("浮动模板导入注意事项"
                , "ExportTemplateHelper_003", "epm-eb-formplugin").loadKDString();
        if(sheetName.length()>31) {
            sheetName = sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * Base name of the hidden enum list sheets; addHiddenDataValidDataSourceSheet appends "_" and
     * an index to it.
     */
    public static final String hiddenDataValidDataSourceSheetName = getHiddenDataValidDataSourceSheetName();

    /**
     * Cut to 31 characters before the suffix is added, so a name at the limit plus "_0" is longer
     * than 31.
     */
    private static String getHiddenDataValidDataSourceSheetName(){
        String sheetName = new MultiLangEnumBridge("数据有效性数据源"
                , "ExportTemplateHelper_005", "epm-eb-formplugin").loadKDString();
        if(sheetName.length()>31) {
            sheetName = sheetName.substring(0, 31);
        }
        return sheetName;
    }


    /**
     * 浮动模板导入描述
     */
    public static final String floatTemplateImportDesc = getFloatTemplateImportDesc();


    /**
     * Seven numbered rules joined by newlines; setFloatImportDescSheet writes them into one merged
     * cell with wrap text on, so each rule shows on its own line.
     */
    private static String getFloatTemplateImportDesc(){
        return  new MultiLangEnumBridge("1、插入行时，请不要在浮动区域的第一行之上去插行\n"
                +"2、插入行时，请在浮动区域的中间位置插行\n"
                +"3、粘贴维度成员时，请先插入足够的行，然后再粘贴\n"
                +"4、浮动区域插行时，整行插入，不允许区域插行\n"
                +"5、浮动区域行与行之间不要存在空行\n"
                +"6、当预算模板存在左右两个以上数据区域时，不允许导入\n"
                +"7、不允许插列导入"
                , "ExportTemplateHelper_004",  "epm-eb-formplugin").loadKDString();
    }

    /**
     * 模板默认导出数据偏移量
     */
    public static final int templateColOffset = 1;

    /**
     * 模板默认偏移行（1行模板标识+业务模型业务开始位置）
     * <br>实际行偏移量在动态获取
     */
    public static final int templatePageStartRow = 1;

    /**
     *
     * @param templateModel
     * @return 获取excel文件业务模型开始位置
     */
    public int  getTemplateRowOffset(ITemplateModel templateModel,boolean isOpenReport){
        // Counts the header rows inserted above the report: one for the marker row plus one per
        // page dimension.
        int moveCount = 0;
        //第一行
        moveCount++;
        // 是否不导出组织、版本、数据类型等夹页维度
        Boolean nopagemumber= ParamQueryServiceHelper.getBoolean(templateModel.getTemplateBaseInfo().getModelID(), ParamEnum.BG018);
        // BG018 is a model parameter; when true, the entity, version and data type page dimensions
        // get no header row.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        int notNeedExportPageNumberCount = 0;
        // Counts only the page dimensions whose number matches entity, version or data type, and
        // only while the parameter is on.
        for(IPageDimensionEntry entry:pagemembentry){
            if(nopagemumber){
                String number = entry.getDimension().getNumber();
                if (StringUtils.equalsAny(number,SysDimensionEnum.Entity.getNumber(),SysDimensionEnum.Version.getNumber(),SysDimensionEnum.DataType.getNumber() )){
                    notNeedExportPageNumberCount++;
                }
            }
        }
        // With no page dimensions the offset stays at one, the marker row alone.
        if (CollectionUtils.isNotEmpty(pagemembentry)){
            // 每个夹页维度占一行
            moveCount += pagemembentry.size();
        }
        // Example: four page dimensions including entity and version give 1 + 4 - 2 = 3 with the
        // parameter on, or 5 with it off.
        return moveCount-notNeedExportPageNumberCount;
    }


    /**
     * 设置excel文件表首值
     * @param sheetAt
     * @param templateModel
     * @param entityViewId
     */
    private int setExcelHeadCells(Sheet sheetAt, ITemplateModel templateModel, Long entityViewId,
                                  Map<String, String> defaultDimMemberMap, IModelCacheHelper modelCacheHelper
            , boolean isOpenReport, boolean isIncludeFilter) {
        // The offset returned is both the number of rows pushed down and the size of the band the
        // caller later groups and collapses; the columns are then pushed right by one to free
        // column A for markers.
        int moveCount = getTemplateRowOffset(templateModel,isOpenReport);
        //模型维度开始位置
        moveDownRow(sheetAt, 0, sheetAt.getLastRowNum(), moveCount);

        // 将相关数据的列右移一列
        moveRightCol(sheetAt, 0, POIHelper.getLastFilledColumn(sheetAt), 1);
        // 第一行添加 Kingdee 字样
        Row row = getOrCreateRow(sheetAt, 0);
        // Bold, light blue, thin-bordered style for the marker cell in A1.
        Workbook workbook = sheetAt.getWorkbook();
        // 创建单元格样式
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFont(font);// 应用字体
        // If any border setter throws, the error is logged and the style is kept with whatever
        // borders were already set.
        try {
            cellStyle.setBorderTop(BorderStyle.THIN);// 上边框
            cellStyle.setBorderBottom(BorderStyle.THIN);// 下边框
            cellStyle.setBorderLeft(BorderStyle.THIN);// 左边框
            cellStyle.setBorderRight(BorderStyle.THIN);// 右边框
        } catch (Exception e) {
            log.error(e);
        }

        // A1 receives the layout marker; the "_1" variant records that entity, version and data
        // type rows were left out, which changes the row offset.
        Cell kingDeeCell = getOrCreateCell(row, 0);

        // The parameter is read again here rather than passed in, so it has to agree with the
        // value getTemplateRowOffset saw for the header size to match the marker.
        Boolean nopagemumber= ParamQueryServiceHelper.getBoolean(templateModel.getTemplateBaseInfo().getModelID(), ParamEnum.BG018);
        if (nopagemumber){
            kingDeeCell.setCellValue("Kingdee_1");
        }else {
            kingDeeCell.setCellValue("Kingdee");
        }

        kingDeeCell.setCellStyle(cellStyle);

        // 第一行设置关键数据
        //字体颜色设为灰色
        CellStyle pageDimMemberCellStyle = createPageDimMemberCellStyle(sheetAt);
        // Row one holds, in columns B to F: template number, template name, amount unit code, unit
        // name and the filter flag, all in grey.
        Cell templateNumberCell = getOrCreateCell(row, 1);
        templateNumberCell.setCellValue(templateModel.getTemplateBaseInfo().getNumber());//模板编码
        templateNumberCell.setCellStyle(pageDimMemberCellStyle);
        Cell templateNameCell = getOrCreateCell(row, 2);
        templateNameCell.setCellValue(templateModel.getTemplateBaseInfo().getName());//模板名称
        templateNameCell.setCellStyle(pageDimMemberCellStyle);
        Cell dataunitCell = getOrCreateCell(row, 3);
        dataunitCell.setCellValue(templateModel.getTemplateBaseInfo().getDataunit());//金额单位
        dataunitCell.setCellStyle(pageDimMemberCellStyle);
        Cell dataunitNameCell = getOrCreateCell(row, 4);
        // The amount unit is parsed with Integer.parseInt, so a unit that is not a plain integer
        // string ends the export with a NumberFormatException.
        dataunitNameCell.setCellValue(ReportHelper.getDataUnitName(Integer.parseInt(templateModel.getTemplateBaseInfo().getDataunit())));//金额单位名称
        dataunitNameCell.setCellStyle(pageDimMemberCellStyle);

        // Stored as the text "true" or "false", not as a boolean cell.
        Cell filterFlagCell = getOrCreateCell(row, 5);
        filterFlagCell.setCellValue(isIncludeFilter?"true": "false");
        filterFlagCell.setCellStyle(pageDimMemberCellStyle);

        // Style for page dimension name cells: bold, light yellow fill, thin borders.
        CellStyle pageDimCellStyle = createPageDimCellStyle(sheetAt);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // Without page dimensions only the marker row is written and the offset is returned
        // unchanged.
        if (CollectionUtils.isEmpty(pagemembentry)) {
            return moveCount;
        }
        // The entity view from the request is put into the template's dimension-view map so the
        // entity member is looked up in that view.
        Map<String, Long> dimensionView = templateModel.getDimemsionViews();
        dimensionView.put(SysDimensionEnum.Entity.getNumber(), entityViewId);

        // 夹页维度在表内对应的行号
        int index = templatePageStartRow;

        // 获取默认打开的视图
        Map<String, String> defaultDimMemberMap1 = defaultDimMemberMap;
        // 维度编码 成员编码
        Map<String, String> map = ReportExportHelper.getInstance().sortPageDimMap(defaultDimMemberMap1, pagemembentry);

        // Page dimension rows start at row 1; the row index only advances when a row is written,
        // so skipped dimensions leave no gap between written rows.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String dimensionNumber = entry.getKey();

            //如果是模板业务开始行excel不需要展示公共参数

            if(nopagemumber
                    && StringUtils.equalsAny(dimensionNumber, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())
                    ){
                continue;
            }

            // Member number chosen for this dimension in the default dimension-member map, ordered
            // by the page entry list.
            String defaultMemberNum = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            String dimName = dimension.getName();

            // Looked up by dimension, view and number; when no member is found the dimension is
            // skipped and the band keeps an empty row at its bottom.
            Member member = modelCacheHelper.getMember(dimensionNumber, dimensionView.get(dimensionNumber),
                    defaultMemberNum);
            if (member == null){
                continue;
            }
            // Each page dimension row holds its dimension name in B, member number in C and member
            // name in D.
            Row pageDimRow = getOrCreateRow(sheetAt, index++);
            Cell dimNameCell = getOrCreateCell(pageDimRow, 1);
            Cell dimMemberNumberCell = getOrCreateCell(pageDimRow, 2);
            Cell dimMemberNameCell = getOrCreateCell(pageDimRow, 3);
            dimNameCell.setCellValue(dimName);
            dimNameCell.setCellStyle(pageDimCellStyle);// 应用样式

            dimMemberNumberCell.setCellValue(member.getNumber());
            dimMemberNameCell.setCellValue(member.getName());
            dimMemberNumberCell.setCellStyle(pageDimMemberCellStyle);
            dimMemberNameCell.setCellStyle(pageDimMemberCellStyle);
        }
        return moveCount;
    }


    /**
     * 处理导出excel文件
     * @param sheetAt
     * @param noRefreshDataSpreadManager
     */
    public void handleExportTemplateWorkbook(Sheet sheetAt,
                                             ITemplateModel  templateModel,
                                             IEbSpreadManager noRefreshDataSpreadManager,
                                             AbstractReportPlugin abstractReportPlugin,
                                             AbstractReportPlugin noRefreshDataAbstractReportPlugin,
                                             IModelCacheHelper modelCacheHelper,
                                             ReportExportDataRequest request, boolean isIncludeFilter) {
        //为枚举单元格设置下拉数据有效性，并记录指标名称与枚举值
        Map<String, String[]> enumMetricDataValid = setEnumMetricDataValid(abstractReportPlugin, sheetAt);
        // The enum validations were just added at the sheet's original coordinates; the row and
        // column shifts inside setExcelHeadCells rebuild every validation at the moved cells,
        // which is why the enum pass must run first.
        int rowOffset = setExcelHeadCells(sheetAt, templateModel,
                request.getEntityViewId(), request.getDefaultDimMemberMap(),
                modelCacheHelper,request.isOpenReport(), isIncludeFilter);
        // Float markers and the float member workbook only apply to fixed templates; rowOffset
        // turns template rows into rows of the shifted sheet.
        if (templateModel instanceof FixTemplateModel) {
            setFloatTemplateAreaFlag(abstractReportPlugin,noRefreshDataSpreadManager,sheetAt,rowOffset);
            // The unrefreshed plugin is preferred when present, so member lists come from the
            // template layout rather than from the refreshed data.
            setFloatAreaDataValidItems(noRefreshDataAbstractReportPlugin!=null?noRefreshDataAbstractReportPlugin:abstractReportPlugin,enumMetricDataValid);
            // Runs after the float member sheet step because it only creates the notes sheet when
            // that sheet exists.
            setFloatImportDescSheet();
        }
        //单元格可以隐藏
        sheetAt.groupRow(0,rowOffset - 1);
        // Groups and collapses the header band, rows 0 to rowOffset - 1, so it is hidden but kept
        // in the file.
        sheetAt.setRowGroupCollapsed(0, true);

        // 表首Excel 中的模板编码、 模板名称、 金额单位、 金额单位名称、 隐藏
        sheetAt.groupColumn(0,0);
        // Column A, which holds the marker and float range markers, is grouped and collapsed the
        // same way.
        sheetAt.setColumnGroupCollapsed(0,true);
    }

    /**
     * Only fixed and dynamic report processes are handled, since only they expose the spread
     * container; any other plugin gets an empty map and no validations.
     */
    private Map<String, String[]> setEnumMetricDataValid(AbstractReportPlugin abstractReportPlugin,Sheet sheet){
        POISpreadContainer spreadContainer = null;
        POIFixReportProcess poiFixReportProcess = null;
        POIDynamicReportProcess poiDynamicReportProcess = null;
        if(abstractReportPlugin instanceof  POIFixReportProcess){
            poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
            spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
        }
        else if(abstractReportPlugin instanceof  POIDynamicReportProcess){
            poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            spreadContainer = (POISpreadContainer) poiDynamicReportProcess.getspreadContainer();
        }
        // Result maps a metric member name to its enum texts; setFloatAreaDataValidItems skips its
        // own enum collection when this map is non-empty.
        Map<String,String[]> metricValueMap = new HashMap<>(16);
        if(spreadContainer == null){
            return metricValueMap;
        }
        // The template number picks which hidden list sheet receives this template's enum lists.
        String templateNumber = abstractReportPlugin.getTemplateModel().getTemplateBaseInfo().getNumber();
        //枚举单元格的列与行坐标
        Map<Integer, Set<Integer>> enumRowColMap = spreadContainer.getEnumRowColMap();
        // Map from column to the set of rows of enum cells; absent or empty means nothing to
        // validate.
        if(enumRowColMap == null || enumRowColMap.size() == 0){
            return metricValueMap;
        }

        Member currentMetricMember = null;
        //原始 hashCode 与下标映射关系，重复的 hashCode 就用同一个下标就行
        Map<Integer, Integer> dataSourceColIndexMap = new HashMap<>(16);
        // Starts at -1 so the first distinct list lands in column 0 of the hidden sheet.
        Integer maxIndex = -1;

        // Columns and rows come straight from the container and are used unshifted, before the
        // header shift moves them.
        for(Map.Entry<Integer, Set<Integer>> entry : enumRowColMap.entrySet()){
            Integer col = entry.getKey();
            Set<Integer> rows = entry.getValue();
            if(CollectionUtils.isEmpty(rows)){
                continue;
            }
            for(Integer row : rows){

                // Simulates an F7 lookup on the cell with an empty value; the process fills the
                // container's current-cell enum items and records the cell's metric member.
                LookUpDataArgs lookUpDataArgs = new LookUpDataArgs();
                lookUpDataArgs.setC(col);
                lookUpDataArgs.setR(row);
                lookUpDataArgs.setValue("");
                if(poiFixReportProcess != null){
                    poiFixReportProcess.spreadF7LookUpData(lookUpDataArgs);
                    currentMetricMember = poiFixReportProcess.getCurrentCellMetricMember();
                }
                else if(poiDynamicReportProcess != null){
                    poiDynamicReportProcess.spreadF7LookUpData(lookUpDataArgs);
                    currentMetricMember = poiDynamicReportProcess.getCurrentCellMetricMember();
                }

                // Each item is a list of strings whose third entry is the text shown in the
                // dropdown.
                List<Object> currentCellEnumItems = spreadContainer.getCurrentCellEnumItems();
                if(CollectionUtils.isNotEmpty(currentCellEnumItems)){
                    // Created hidden on first use; all enum lists of the same template share this
                    // one sheet.
                    Sheet dataSourceSheet = addHiddenDataValidDataSourceSheet(templateNumber);

                    // Texts keep the container's item order, which becomes the dropdown order.
                    List<String> textList = new ArrayList<>(16);
                    for(Object currentCellEnumItem:currentCellEnumItems){
                        List<String> items = (List<String>)currentCellEnumItem;
                        textList.add(items.get(2));
                    }

                    // Identical text lists share one column, keyed by the list's hashCode; e.g.
                    // cells with [High, Low], [High, Low] and [Yes] use columns 0, 0 and 1.
                    if (! dataSourceColIndexMap.containsKey(textList.hashCode())) {
                        dataSourceColIndexMap.put(textList.hashCode(),maxIndex + 1);
                        maxIndex = maxIndex + 1;
                    }

                    // The column found here is rewritten for every cell using it; equal lists
                    // write the same values, so the rewrite changes nothing.
                    Integer colIndex = dataSourceColIndexMap.get(textList.hashCode());
                    // 填充下拉列表数据
                    addDataSourceList(dataSourceSheet, colIndex, textList);
                    // 加入指标名称Map
                    String[] strings = textList.toArray(new String[0]);
                    // Keyed by metric name, so two enum cells of the same metric leave the texts
                    // of the last one visited.
                    if(currentMetricMember!=null)
                        metricValueMap.put(currentMetricMember.getName(), strings);

                    // 设置数据有效性&级联
                    String startCellPos =  ExcelUtils.int2pos(colIndex);
                    // Absolute range in the hidden sheet covering rows 1 to the list length in the
                    // chosen column, e.g. three items cover rows 1 to 3.
                    String strFormula = dataSourceSheet.getSheetName() + "!$" + startCellPos + "$1:$" + startCellPos + "$" + textList.size();
                    // 创建引用数据源区域的下拉列表数据有效性对象
                    DataValidationConstraint explicitListConstraint = new XSSFDataValidationConstraint(
                            DataValidationConstraint.ValidationType.LIST, strFormula);
                    // 创建输入框的方法 设定给单元格设置下拉菜单的起始行、结束行、起始列、结束列
                    CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(row,
                            row, col, col);
                    // 创建单元格以及数据
                    DataValidation validation = sheet.getDataValidationHelper().createValidation(explicitListConstraint, cellRangeAddressList);
                    // Each validation covers exactly one cell, so a column of enum cells gets one
                    // validation per cell.
                    sheet.addValidationData(validation);
                }
            }
        }
        return metricValueMap;
    }

    /**
     * 在数据源sheet的指定列写入下拉列表数据
     * @param dataSourceSheet 数据源sheet
     */
    private void addDataSourceList(Sheet dataSourceSheet,int colIndex,List<String> items) {


        // Writes the items downward from row 0 in the given column, reusing existing rows and
        // cells.
        int rowIndex = 0;
        for (String item : items) {
            Row row = dataSourceSheet.getRow(rowIndex);
            if(row == null){
                row = dataSourceSheet.createRow(rowIndex);
            }

            Cell cell = row.getCell(colIndex);
            if(cell == null){
                cell = row.createCell(colIndex);
            }
            cell.setCellValue(item);
            rowIndex ++;
        }
    }


    /**
     * Runs only once the float member range sheet exists, and creates the notes sheet at most once
     * per second workbook.
     */
    private void setFloatImportDescSheet() {
        // The float member range sheet is created only for fixed templates that have float areas.
        if (getOtherWorkBookSheet(dataValidSourceSheetName) != null) {
            Sheet sheet = getOtherWorkBookSheet(floatTemplateImportDescSheetName);
            if (sheet==null) {
                Workbook workbook = getOtherSheetWorkBook();
                sheet = workbook.createSheet(floatTemplateImportDescSheetName);
                Row row = sheet.createRow(0);
                Cell cell = row.createCell(0);
                cell.setCellValue(floatTemplateImportDesc);
                // Column width is in 1/256 of a character, so 1000 is a narrow column; the text
                // relies on the merged block instead.
                sheet.setColumnWidth(0, 1000);
                row.setHeight((short) 1500);
                // Merges rows 0 to 3 and columns 0 to 10, A1:K4, so the long wrapped text has
                // room.
                CellRangeAddress cellAddresses = new CellRangeAddress(0, 3, 0, 10);
                sheet.addMergedRegion(cellAddresses);


                // 获取单元格的现有样式
                CellStyle existingCellStyle = cell.getCellStyle();
                if (existingCellStyle != null) {
                    // 创建新的单元格样式，并复制现有样式的所有属性
                    CellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.cloneStyleFrom(existingCellStyle);

                    // 设置单元格字体为红色
                    Font font = workbook.createFont();
                    font.setColor(IndexedColors.RED.index);
                    cellStyle.setWrapText(true);// 自动换行
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);//水平左对齐
                    cellStyle.setVerticalAlignment(VerticalAlignment.TOP);//垂直顶部对齐
                    // 设置样式到单元格
                    cell.setCellStyle(cellStyle);
                } else {
                    // 如果单元格没有现有样式，可以直接设置字体颜色
                    CellStyle cellStyle = workbook.createCellStyle();
                    // 设置单元格字体为红色
                    Font font = workbook.createFont();
                    font.setColor(IndexedColors.RED.index);
                    cellStyle.setWrapText(true);// 自动换行
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);//水平左对齐
                    cellStyle.setVerticalAlignment(VerticalAlignment.TOP);//垂直顶部对齐
                    // 设置样式到单元格
                    cell.setCellStyle(cellStyle);
                }
            }
        }
    }

    /**
     * 设置浮动区域维度有效值（只读）
     * @param abstractReportPlugin
     * @param enumMetricDataValid
     */
    private void setFloatAreaDataValidItems(AbstractReportPlugin abstractReportPlugin,Map<String, String[]> enumMetricDataValid){
        // Member lists are produced only for fixed report processes; dynamic reports return here
        // without touching the second workbook.
        if(!(abstractReportPlugin instanceof POIFixReportProcess)){
            return;
        }
        // The sheet may already hold earlier templates; row 0 carries template names, row 1 column
        // headers and members start at row 2.
        Sheet dataValidSourceSheet = getOtherWorkBookSheet(dataValidSourceSheetName);
        //获取浮动区域维度成员（只读）
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;

        // Without float areas nothing is written and both column cursors stay where they were.
        boolean hasFloat = spreadManager.isHasFloat();
        if (! hasFloat) {
            return;
        }
        // Reusing an existing sheet takes its rows 0 and 1 as they are, so the header rows must
        // have been created by an earlier call.
        Workbook workbook = getOtherSheetWorkBook();
        Row templateNameRow;
        Row dimNameRow;
        if (dataValidSourceSheet == null) {
            dataValidSourceSheet = workbook.createSheet(dataValidSourceSheetName);
            templateNameRow = dataValidSourceSheet.createRow(0);
            dimNameRow = dataValidSourceSheet.createRow(1);
        }
        else {
            templateNameRow = dataValidSourceSheet.getRow(0);
            dimNameRow = dataValidSourceSheet.getRow(1);
        }
        // Model cache used for dimension names, member lookup and the model id in the permission
        // query.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());

        List<MultiAreaManager> multiAreaManagerList = spreadManager.getMultiAreaManager();
        // Bold, centered style shared by template name and header cells in this call.
        CellStyle cellStyleCommon = workbook.createCellStyle();
        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        cellStyleCommon.setFont(boldFont);
        // 水平居中
        cellStyleCommon.setAlignment(HorizontalAlignment.CENTER);

        // Number of header columns this template adds, used at the end to merge its name across
        // them and to move beginDataValidCol.
        int dimColSize = 0;
        // Created only when a float dimension is the metric dimension; it gathers numbers of
        // enum-typed metric members.
        List<String> enumFloatMemberNumbers = null;
        // Every area's float groups are read from the data sheet with positions relative to that
        // area's value area.
        for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int data_row_start = valueAreaStart.getData_row_start();
            int col_start = valueAreaStart.getCol_start();
            // Groups are re-keyed by bounding box; only the cells matter here.
            Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
            Map<String, List<ECell>> floatAreaScopeMap = getFloatAreaScopeMap(floatAreaCellsList);

            // Each float group contributes two columns per dimension cell it holds.
            for(Map.Entry<String, List<ECell>> floatAreaEntry : floatAreaScopeMap.entrySet()){
                List<ECell> cells = floatAreaEntry.getValue();
                for(ECell eCell:cells){
                    // Leaves the group at its first cell without a row/column dimension scope, so
                    // only the leading scoped cells are processed.
                    Object scope = eCell.getUserObject("scope");
                    if (!(scope instanceof DefaultRowColDimensionEntry)) {
                        break;
                    }
                    DefaultRowColDimensionEntry rowColDimEntry = (DefaultRowColDimensionEntry) scope;
                    IDimension dimension = rowColDimEntry.getDimension();
                    String dimensionNumber = dimension.getNumber();
                    // View of the float dimension as set on the spread manager; it drives both the
                    // permission check and the member lookup.
                    Long viewId = (Long) spreadManager.getDimemsionViews().get(dimensionNumber);

                    // 第二行添加维度
                    Cell cell = dimNameRow.createCell(dataValidColIndex);
                    // A dimension missing from the model cache gets no headers and does not
                    // advance the column cursor, so the next dimension reuses the column.
                    Dimension floatDimension = modelCacheHelper.getDimension(dimension.getNumber());
                    if(floatDimension == null){
                        continue;
                    }
                    // Two headers per dimension: one column of member names and one of
                    // "number@name" values.
                    String colName = ResManager.loadResFormat("%1（名称）", "ExportTemplateHelper_006", "epm-eb-formplugin", new Object[] {floatDimension.getName()});
                    cell.setCellValue(colName);
                    cell.setCellStyle(cellStyleCommon);


                    String colNameAndNum = ResManager.loadResFormat("%1（编码@名称）", "ExportTemplateHelper_007", "epm-eb-formplugin", new Object[] {floatDimension.getName()});
                    Cell cellNumber = dimNameRow.createCell(dataValidColIndex+1);
                    cellNumber.setCellValue(colNameAndNum);
                    cellNumber.setCellStyle(cellStyleCommon);
                    // Counted before the permission check, so a dimension with no writable members
                    // still adds its two header columns.
                    dimColSize = dimColSize + 2;

                    // 可写成员
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelCacheHelper.getModelobj().getId(),
                            spreadManager.getBusModelid(), viewId, DimMembPermType.WRITE, true);
                    // A non-null empty set means no writable members: the two headers stay with no
                    // members under them; a null set does not take this branch.
                    if (CollectionUtils.isEmpty(permMembIds) && permMembIds != null) {
                        dataValidColIndex += 2;
                        continue;
                    }


                    // Cell coordinates are relative to the value area; adding its start row and
                    // column gives the sheet cell to select.
                    int rowIndex = eCell.getRow() + data_row_start;
                    int colIndex = eCell.getCol() + col_start;
                    // Selecting the cell and simulating an F7 click makes the process put the
                    // float member scope into the container's operate map.
                    SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
                    poiFixReportProcess.setSpreadSelector(spreadSelector);
                    poiFixReportProcess.spreadF7Click(rowIndex,colIndex);
                    POISpreadContainer spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();

                    // No operate map or no backFloatF7Scopes entry leaves the columns empty but
                    // still advances the cursor by two.
                    LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
                    if(operateMaps == null || operateMaps.size() == 0){
                        dataValidColIndex += 2;
                        continue;
                    }

                    List<String> backFloatF7Scopes
                            = (List<String>) operateMaps.get("backFloatF7Scopes");
                    if (CollectionUtils.isEmpty(backFloatF7Scopes)) {
                        dataValidColIndex += 2;
                        continue;
                    }

                    // Keyed by member id, so a member returned twice is listed once.
                    Map<Long, Member> memberMap = new LinkedHashMap<>(16);
                    List<Member> floatMembers = modelCacheHelper.getMembers(dimensionNumber, viewId, backFloatF7Scopes);
                    if (CollectionUtils.isNotEmpty(floatMembers)) {
                        for (Member floatMember : floatMembers) {
                            memberMap.put(floatMember.getId(), floatMember);
                        }
                    }
                    // Members start at row 2, below the template-name and header rows.
                    int i = 2;
                    //按照编码排序
                    List<Member> sortedMems = memberMap.values().stream().sorted( (o1, o2) -> {
                        if (o1 == null && o2 == null) {
                            return 0;
                        }
                        if (o1 == null) {
                            return -1;
                        }
                        if (o2 == null) {
                            return 1;
                        }

                        return o1.getNumber().compareTo(o2.getNumber());
                    }).collect(Collectors.toList());

                    // A new list is made for each metric dimension met, replacing any numbers
                    // gathered from an earlier one.
                    if (SysDimensionEnum.Metric.getNumber().equals(floatDimension.getNumber())) {
                        enumFloatMemberNumbers = new ArrayList<>(16);
                    }
                    // E.g. member 1001 named Cash writes "Cash" in the name column and "1001@Cash"
                    // beside it.
                    for (Member member : sortedMems) {
                        String name = member.getName();
                        //名称与编码
                        String nameAndNum = member.getNumber() + "@" + member.getName();
                        // 每个成员按照顺序往下列增长
                        Row row = getOrCreateRow(dataValidSourceSheet, i++);

                        Cell nameCell = getOrCreateCell(row, dataValidColIndex);
                        nameCell.setCellValue(name);
                        Cell numberCell = getOrCreateCell(row, dataValidColIndex + 1);
                        numberCell.setCellValue(nameAndNum);

                        // When enum cells already produced metric-to-values pairs, no float enum
                        // members are gathered and no query runs.
                        if(enumMetricDataValid != null && enumMetricDataValid.size() != 0 ){
                            continue;
                        }
                        //收集维度为指标的枚举成员编码
                        if ( enumFloatMemberNumbers != null && DataTypeEnum.ENUMTP.getOIndex().equals(member.getDatatype()) ){
                            enumFloatMemberNumbers.add(member.getNumber());
                        }
                    }

                    // 12984/256 is about 50 characters per member column.
                    dataValidSourceSheet.setColumnWidth(dataValidColIndex, 12984);
                    dataValidSourceSheet.setColumnWidth(dataValidColIndex +1 , 12984);
                    dataValidColIndex += 2;
                }
            }
        }
        //处理枚举维度浮动成员值数据
        if(CollectionUtils.isNotEmpty(enumFloatMemberNumbers)){
            // Created here when enum cells gave no map, so the appending step below has something
            // to read.
            if(enumMetricDataValid == null){
                enumMetricDataValid = new HashMap<>(16);
            }
            // Enum names are grouped under the name of the metric they belong to.
            QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
            qFilter.and("number", "in", enumFloatMemberNumbers);
            // The query returns one row per enum entry with the metric name repeated, so the loop
            // regroups the flat rows per metric.
            DynamicObjectCollection query = QueryServiceHelper.query("epm_metricmembertree", "name, enumentryentity.enumname", new QFilter[]{qFilter});
            if(CollectionUtils.isNotEmpty(query)){
                // LinkedHashMap keeps metrics in the order the query returned them, which becomes
                // their column order.
                Map<String, List<String>> enumValueNames = new LinkedHashMap<>(16);//枚举成员数据值
                String name = null;//指标成员名称
                for(DynamicObject dynamicObject : query){
                    name = dynamicObject.getString("name");
                    enumValueNames.computeIfAbsent(name, k -> new ArrayList<>(16)).add(dynamicObject.getString("enumentryentity.enumname"));
                }
                for(Map.Entry<String, List<String>> enumEntry : enumValueNames.entrySet()){
                    // Rows without a metric name are dropped.
                    if(enumEntry.getKey() != null){
                        enumMetricDataValid.put(enumEntry.getKey(), enumEntry.getValue().toArray(new String[0]));
                    }
                }
            }
        }
        //追加枚举浮动维度（只读）数据
        if(enumMetricDataValid != null ){
            // Each metric with values gets a single column headed by its name, with values from
            // row 2 down.
            for(Map.Entry<String, String[]> entry : enumMetricDataValid.entrySet()){
                String metricMemberName = entry.getKey();
                String[] valueList = entry.getValue();
                // Metrics with no values take no column.
                if(valueList == null || valueList.length == 0){
                    continue;
                }

                // 第二行添加维度
                if (dimNameRow != null) {
                    // The header cell is only written when row 1 was found; the column cursor
                    // still moves on either way.
                    Cell cell = dimNameRow.createCell(dataValidColIndex);
                    cell.setCellValue(metricMemberName);
                    cell.setCellStyle(cellStyleCommon);
                    dimColSize = dimColSize + 1;
                }

                int index = 2;
                for(String textValue : valueList){
                    Row row = getOrCreateRow(dataValidSourceSheet, index++);
                    Cell excelCell = getOrCreateCell(row, dataValidColIndex);
                    excelCell.setCellValue(textValue);
                }

                // Same 50-character width as the member columns.
                dataValidSourceSheet.setColumnWidth(dataValidColIndex, 12984);
                dataValidColIndex ++;
            }
        }
        // Template name goes into row 0 at this template's first column.
        if (templateNameRow != null) {
            Cell cell = templateNameRow.getCell(beginDataValidCol);
            if (cell == null){
                cell = templateNameRow.createCell(beginDataValidCol);
            }
            cell.setCellValue(templateModel.getTemplateBaseInfo().getName());
            cell.setCellStyle(cellStyleCommon);

        }

        // Merges the name across the template's columns only when it spans more than one; e.g.
        // start 0 and five columns merge A1:E1.
        if (beginDataValidCol < (beginDataValidCol + dimColSize - 1)) {
            CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, beginDataValidCol,
                    beginDataValidCol +dimColSize - 1);
            dataValidSourceSheet.addMergedRegion(cellAddresses);
        }
        // Next template's block starts right after this one's counted columns.
        beginDataValidCol = beginDataValidCol + dimColSize;
    }

    /**
     * Re-keys each cell group by its bounding box "firstRow:firstCol:lastRow:lastCol"; e.g. cells
     * at (3,1), (4,1) and (5,2) give "3:1:5:2".
     */
    public Map<String, List<ECell>> getFloatAreaScopeMap(Map<String, List<ECell>> floatAreaCellsList) {
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        for( Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet() ){
            List<ECell> cells = entry.getValue();
            int firstRow = -1;
            int firstCol = -1;
            int lastRow = -1;
            int lastCol = -1;
            // Minimum and maximum over every cell; the -1 start is safe because rows and columns
            // stamped by getFloatAreaCellsList are never negative.
            for( ECell cell : cells ){
                int row = cell.getRow();
                int col = cell.getCol();
                if( firstRow == -1 ){
                    firstRow = row;
                }
                if( firstCol == -1 ){
                    firstCol = col;
                }
                if( firstRow > row ){
                    firstRow = row;
                }
                if( firstCol > col ){
                    firstCol = col;
                }
                if( lastCol < col ){
                    lastCol = col;
                }
                if( lastRow < row ){
                    lastRow = row;
                }
            }
            // Two groups with the same box share one key, and the later group replaces the
            // earlier.
            String str = firstRow + ":" + firstCol + ":" + lastRow+ ":" + lastCol;
            result.put(str, cells);
        }

        return result;
    }

    /**
     * Maps each float cell's column to a dimension number, taken from the cell's scope when
     * present, otherwise from its "dimnumber" user object.
     */
    public Map<Integer, String> getFloatColDimMap(MultiAreaManager multiAreaManager) {
        Map<Integer, String> result = new HashMap<>(16);
        Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            for (ECell cell : cells) {
                if (cell == null) {
                    continue;
                }
                // When several cells in one column carry a dimension, the last one visited wins.
                Object scope = cell.getUserObject("scope");
                Object dimnumber=cell.getUserObject("dimnumber");
                if (scope instanceof DefaultRowColDimensionEntry) {
                    DefaultRowColDimensionEntry rowColDimEntry = (DefaultRowColDimensionEntry) scope;
                    result.put(cell.getCol(), rowColDimEntry.getDimension().getNumber());
                }else if (dimnumber!=null)
                    result.put(cell.getCol(), dimnumber.toString());

            }
        }

        return result;
    }


    /**
     * Groups the area's data cells into float groups keyed "row:col" of the cell that opens each
     * group; row and column stamped on each cell are its indexes in the data sheet table.
     */
    public Map<String, List<ECell>> getFloatAreaCellsList(MultiAreaManager multiAreaManager){
        ISheet dataSheet = multiAreaManager.getData().getDataSheet();

        //先获取所有的table
        List<List<ECell>> table = dataSheet.getTable();
        //明细浮动区域
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        //<col,List< ECell >>
        Map<Integer, List<ECell>> tableColListMap = new LinkedHashMap<>(16);
        // Counts every table row, empty ones included, so stamped rows match table positions.
        int rowIndex = -1;
        for (List<ECell> cells : table) {
            rowIndex++;
            if (CollectionUtils.isEmpty(cells)){
                continue;
            }
            // Counts null cells too, so stamped columns match table positions.
            int colIndex = -1;

            for(ECell cell : cells){
                colIndex++;

                if(cell == null){
                    continue;
                }
                // Cells flagged as properties with "1" belong to no group.
                Object isproperty = cell.getUserObject("isproperty");
                if ( isproperty != null && "1".equals(isproperty.toString())){
                    continue;
                }

                // Cells are collected per column in first-seen order, and groups are formed column
                // by column.
                List<ECell> eCellList = tableColListMap.computeIfAbsent(colIndex, t -> new ArrayList<>(16));

                // Overwrites the cell's own coordinates; later callers treat these as relative to
                // the value area.
                cell.setRow(rowIndex);
                cell.setCol(colIndex);
                eCellList.add(cell);
            }
        }

        // Declared outside the column loop, so a float cell in a later column with no opening cell
        // of its own joins the last group opened in an earlier column.
        List<ECell> eCellList = new ArrayList<>(16);
        for (Map.Entry<Integer, List<ECell>> entry : tableColListMap.entrySet()) {

            List<ECell> value = entry.getValue();
            boolean firstFixMember = false;
            for (ECell cell : value) {
                // Any cell with a scope opens, or reopens, the group keyed by its position.
                Object scope = cell.getUserObject("scope");
                if (scope != null) {
                    eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(), t -> new ArrayList<>(16));

                    eCellList.add(cell);
                    continue;
                }
                //对于浮动成员数据，即使浮动成员没有单元格也可能会填充数据，因此浮动成员右侧单元格也需要在行范围内
                if ( cell.isFloatCell() && CollectionUtils.isNotEmpty(eCellList)){
                    // A float cell joins the current group only when one is already open.
                    eCellList.add(cell);
                    continue;
                }

                Object fixMember = cell.getUserObject("fixMember");
                if ( fixMember != null && Boolean.parseBoolean(fixMember.toString() )){
                    if ( ! firstFixMember ){
                        eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(), t -> new ArrayList<>(16));

                        eCellList.add(cell);
                        firstFixMember = true;
                    } else {
                        eCellList.add(cell);
                    }
                    continue;
                }
                firstFixMember = false;
            }
        }
        return result;
    }

    /**
     * False for a manager with no areas, even when its float flag is set.
     */
    public boolean templateIsNeedSetFloatAreaFlag(IEbSpreadManager spreadManager){
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        if (CollectionUtils.isEmpty(multiAreaManager)){
            return false;
        }
        return spreadManager.isHasFloat();
    }

    /**
     * 设置浮动模板标识信息
     * @param abstractReportPlugin
     * @param noRefreshDataSpreadManager
     * @param sheetAt
     * @param rowMoveCount
     */
    private void setFloatTemplateAreaFlag(AbstractReportPlugin abstractReportPlugin,IEbSpreadManager noRefreshDataSpreadManager
            ,Sheet sheetAt,int rowMoveCount) {
        // Writes hidden markers into column A: each area's range on its first row, and each float
        // group's first and last cell positions on that group's first and last rows.
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        boolean flag = templateIsNeedSetFloatAreaFlag(spreadManager);
        if (flag == false) {
            return;
        }
        //获取浮动区域行号
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        // Areas are paired by index between the unrefreshed and refreshed managers, and the loop
        // runs over the unrefreshed count.
        List<MultiAreaManager> noRefreshDataSpreadManagerMultiAreaManager = noRefreshDataSpreadManager.getMultiAreaManager();
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREY_50_PERCENT.index);
        cellStyle.setFont(font);
        // Marker text comes from the unrefreshed layout, while the marker row comes from the
        // refreshed sheet.
        for (int i = 0; i < noRefreshDataSpreadManagerMultiAreaManager.size(); i++) {
            MultiAreaManager noRefreshAreaManager = noRefreshDataSpreadManagerMultiAreaManager.get(i);
            MultiAreaManager refreshDataAreaManager = multiAreaManager.get(i);
            RangeModel refreshAreaRange = refreshDataAreaManager.getAreaRange();
            RangeModel areaRange = noRefreshAreaManager.getAreaRange();
            // Area top row in the refreshed sheet plus the header offset gives the row in the
            // shifted export sheet.
            int  y_start = refreshAreaRange.getY_start();
            Row row = getOrCreateRow(sheetAt, y_start + rowMoveCount);
            Cell cell = getOrCreateCell(row,0);
            // Markers from earlier areas on the same row are kept and combined with this one.
            String  value = cell.getStringCellValue();
            // Joining through a HashSet drops a repeated range, but the order of the joined parts
            // is not fixed.
            if (StringUtils.isNotBlank(value)){
                Set<String> temp = new HashSet<>(16);
                temp.add(value);
                temp.add(areaRange.toString());
                cell.setCellValue(String.join(";",temp));
            }else {
                cell.setCellValue(areaRange.toString());
            }
            cell.setCellStyle(cellStyle);
            // 浮动位置
            if (noRefreshAreaManager.getFloatonWhere() == -1) {
                // An area whose float position is -1 gets only its range marker.
                continue;
            }
            // Refreshed groups give the sheet rows, and unrefreshed groups give the template
            // positions written into the markers.
            Map<String, List<ECell>> floatAreaMapCells = getFloatAreaCellsList(refreshDataAreaManager);
            Map<String, List<ECell>> noRefreshDataFloatAreaMapCells = getFloatAreaCellsList(noRefreshAreaManager);
            //按顺序对应刷新前后的浮动区域
            int areaIndex = 0;
            // Groups are matched by iteration order: the areaIndex-th refreshed group pairs with
            // the areaIndex-th unrefreshed group.
            for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                List<ECell> eCellList = entry.getValue();
                List<ECell> noRefreshDataCellList = null;
                int noRefreshIndex = 0;
                // Steps through the unrefreshed groups to the one at the same position; none is
                // found when the refreshed side has more groups.
                for (Map.Entry<String, List<ECell>> stringListEntry : noRefreshDataFloatAreaMapCells.entrySet()) {
                    if (areaIndex == noRefreshIndex) {
                        noRefreshDataCellList = stringListEntry.getValue();
                        break;
                    }
                    noRefreshIndex++;
                }
                // areaIndex advances only after a pair is written, so after a skip the next
                // refreshed group pairs with the same unrefreshed index.
                if (CollectionUtils.isEmpty(noRefreshDataCellList)) {
                    continue;
                }
                // Rows are relative to the value area; value-area start row and header offset are
                // added when writing.
                Integer floatAreaFirstPosRow = getFloatAreaFirstPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());
                String floatAreaFirstPos = getFloatAreaFirstPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());
                Integer floatAreaLastPosRow = getFloatAreaLastPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());
                String floatAreaLastPos = getFloatAreaLastPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());
                // The first cell's rangeType decides the check below, where "0" is the free mode
                // named in the existing note.
                ECell eCell = eCellList.get(0);
                // 浮动区域行模式  0：自由；1：固定；2：重复
                Object rangeType = eCell.getUserObject("rangeType",0);
                //不能为空 并且float类型为自由模式 并且首行与尾行为同一个
                if ( rangeType != null
                        && StringUtils.equals(rangeType.toString()  , "0" )
                        && StringUtils.equals(floatAreaFirstPos,floatAreaLastPos) ) {
                    // A free-mode group whose first and last positions are equal has one row and
                    // stops the export; two empty position strings also compare equal.
                    throw new KDBizException(  ResManager.loadResFormat("浮动模板“%1”的每个明细浮动区域范围至少有两行才允许导出，请修改模板后导出。", "ExportTemplateHelper_001",  "epm-eb-formplugin", new Object[] {sheetAt.getSheetName()}));

                }
                // 浮动区域首行写入隐藏标识信息
                row = getOrCreateRow(sheetAt, floatAreaFirstPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                // Sheet row = group row + header offset + value-area start row; e.g. 2 + 4 + 5 =
                // 11.
                cell = getOrCreateCell(row,0);
                value = cell.getStringCellValue();
                // Joined through a List here, so order is kept and repeats stay.
                if (StringUtils.isNotBlank(value)){
                    List<String> temp = new ArrayList<>(16);
                    temp.add(value);
                    temp.add(floatAreaFirstPos);
                    cell.setCellValue(String.join(";",temp));
                }else {
                    cell.setCellValue(floatAreaFirstPos);
                }

                cell.setCellStyle(cellStyle);

                // Last-row marker written the same way; for a one-row group it lands in the same
                // cell as the first-row marker.
                row = getOrCreateRow(sheetAt, floatAreaLastPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                cell = getOrCreateCell(row,0);
                value = cell.getStringCellValue();
                if (StringUtils.isNotBlank(value)){
                    List<String> temp = new ArrayList<>(16);
                    temp.add(value);
                    temp.add(floatAreaLastPos);
                    cell.setCellValue(String.join(";",temp));
                }else {
                    cell.setCellValue(floatAreaLastPos);
                }
                cell.setCellStyle(cellStyle);

                // Counts only pairs that were written.
                areaIndex++;

            }

        }

    }

    /**
     * Row stamped on the group's first cell by getFloatAreaCellsList, still relative to the value
     * area.
     */
    public Integer  getFloatAreaFirstPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea){
        ECell firstFloatRow = eCellList.get(0);
        return firstFloatRow.getRow();
    }

    /**
     * Same for the last cell in list order, which is the last cell appended to the group.
     */
    public Integer  getFloatAreaLastPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea){
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        return lastFloatRow.getRow();
    }

    /**
     * Adds the value-area start to the relative column and row before formatting the position with
     * ExcelUtils.xy2Pos, column first.
     */
    public String  getFloatAreaFirstPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea){
        ECell firstFloatRow = eCellList.get(0);
        int x = firstFloatRow.getCol() + valueArea.getCol_start();
        int y = firstFloatRow.getRow() + valueArea.getRow_start();
        // A negative coordinate is logged and yields an empty string instead of a position.
        if (x<0 || y<0){
            log.info("x = "+x+";y = "+y);
            return "";
        }
        return ExcelUtils.xy2Pos(x,y);
    }

    /**
     * Same conversion for the last cell of the group.
     */
    public String  getFloatAreaLastPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea){
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        int x = lastFloatRow.getCol() + valueArea.getCol_start();
        int y = lastFloatRow.getRow() + valueArea.getRow_start();
        if (x<0 || y<0){
            log.info("x = "+x+";y = "+y);
            return "";
        }
        return ExcelUtils.xy2Pos(x,y);
    }


    /**
     * 获取浮动区域位置
     * @param floatAreaCellsList
     * @param valueArea
     * @return
     */
    public Map<String, String> getFloatAreaPos(Map<String, List<ECell>> floatAreaCellsList,MultiAreaManager.ValueArea valueArea) {
        // Maps each group's first position to its last; groups sharing a first position keep the
        // last group's end.
        Map<String, String> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> eCellList = entry.getValue();
            result.put(getFloatAreaFirstPos(eCellList,valueArea),getFloatAreaLastPos(eCellList,valueArea));
        }
        return result;
    }


    /**
     * 创建维度单元格样式 灰色隐藏信息
     *
     * @param sheetAt
     * @return
     */
    private CellStyle createPageDimMemberCellStyle(Sheet sheetAt) {
        // 获取 Workbook 对象
        Workbook workbook = sheetAt.getWorkbook();
        // 创建单元格样式
        CellStyle cellStyle = workbook.createCellStyle();
        // A new grey font and style are created on every call, so each call adds one style to the
        // workbook.
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREY_50_PERCENT.index);
        cellStyle.setFont(font);// 应用字体
        return cellStyle;
    }

    /**
     * 创建夹页维度名称单元格样式 加粗、浅黄底色、细边框
     *
     * @param sheetAt
     * @return
     */
    private CellStyle createPageDimCellStyle(Sheet sheetAt) {
        // 获取 Workbook 对象
        Workbook workbook = sheetAt.getWorkbook();
        // 创建单元格样式
        CellStyle cellStyle = workbook.createCellStyle();
        // New style per call, with the same border handling as the marker cell.
        Font font = workbook.createFont();
        font.setBold(true);
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFont(font);// 应用字体
        // A border setter that throws is logged, and the style keeps any borders set so far.
        try {
            cellStyle.setBorderTop(BorderStyle.THIN);// 上边框
            cellStyle.setBorderBottom(BorderStyle.THIN);// 下边框
            cellStyle.setBorderLeft(BorderStyle.THIN);// 左边框
            cellStyle.setBorderRight(BorderStyle.THIN);// 右边框
        } catch (Exception e) {
            log.error(e);
        }
        return cellStyle;
    }


    /**
     * 获取或者创建行
     *
     * @param sheet
     * @param rowIndex
     * @return
     */
    private Row getOrCreateRow(Sheet sheet, int rowIndex) {
        // Reuses an existing row when present, so callers can overwrite cells without losing
        // others.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        // Every row touched, new or existing, is set to 300 twips (15 points).
        row.setHeight((short) 300);
        return row;
    }

    /**
     * 获取或者创建单元格
     *
     * @param row
     * @param col
     * @return
     */
    private Cell getOrCreateCell(Row row, int col) {
        // Reuses the existing cell, so earlier values can be read and joined by callers.
        Cell cell = row.getCell(col);
        if (cell == null) {
            cell = row.createCell(col);
        }
        // Alignment is set on the style object the cell already references, so every cell sharing
        // that style object becomes left-aligned too.
        CellStyle cellStyle = cell.getCellStyle();
        //水平左对齐
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        return cell;
    }

    /**
     * <h2>将指定范围内的单元格向后移动 moveCount(> 0) 列</h2>
     *
     * @param sheet          移动的 Sheet
     * @param startCol       - 起始列
     * @param endCol         - 终止列
     * @param moveCount      - 移动列数
     */
    public void moveRightCol(Sheet sheet, int startCol, int endCol, int moveCount) {
        // Merged regions, column widths, hidden flags, freeze panes, pictures and data validations
        // are each shifted by hand around POI's column shift.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions(); // 获取合并单元格集合
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16); // 合并单元素操作集合
        Set<Integer> deleteIndex = new HashSet<>(16); // 需要删除的单元格集合
        // 处理合并的单元格
        for (int i = 0; i < mergedRegions.size(); i++) {
            // Every region index is marked for removal, but only regions spanning more than one
            // cell are shifted and added back.
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // Regions are shifted whatever their position, not only those within startCol to
            // endCol.
            if (cellAddresses.getFirstColumn() != cellAddresses.getLastColumn() || cellAddresses.getFirstRow() != cellAddresses.getLastRow()) {
                cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + moveCount);
                cellAddresses.setLastColumn(cellAddresses.getLastColumn() + moveCount);
                newMergedRegions.add(cellAddresses);
            }
        }
        // Removed before shifting so no merge overlaps the moved cells.
        sheet.removeMergedRegions(deleteIndex); // 删除原有单元格合并

        // Moves cell contents only; widths and hidden flags are handled below.
        sheet.shiftColumns(startCol, endCol, moveCount);

        // 更新合并单元格
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }
        // 更新新列的宽度和隐藏状态
        int lastFilledColumn = POIHelper.getLastFilledColumn(sheet);
        // From the last filled column down, each column takes the width of its left neighbour, or
        // the hidden flag moves moveCount columns right; the width copy moves by one column
        // whatever moveCount is, and the only call here passes 1.
        for (int i = lastFilledColumn; i > 0; i--) {
            if (sheet.isColumnHidden(i-1)){
                sheet.setColumnHidden(i-1,false);
                sheet.setColumnHidden(i-1+moveCount,true);
            }else {
                sheet.setColumnWidth(i, sheet.getColumnWidth(i-1));
            }
        }
        // Column A is set to 25784 units, about 100 characters, the width of the marker column.
        sheet.setColumnWidth(0, 25784);
        // 更新冻结窗格
        PaneInformation paneInformation = sheet.getPaneInformation();
        // Only a frozen pane is moved; a split pane is left as it was.
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            // Both the split column and the left visible column move right.
            if (freezePane) {
                sheet.createFreezePane(verticalSplitPosition + moveCount,
                        horizontalSplitPosition,
                        paneInformation.getVerticalSplitLeftColumn() +moveCount,
                        paneInformation.getHorizontalSplitTopRow());
            }

        }


        // 更新图片位置
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
        // Only XSSF pictures are moved; other shapes keep their anchors.
        if (pictureDrawing != null) {
            for (Shape shape : pictureDrawing) {
                if (shape instanceof XSSFPicture) {
                    XSSFPicture xssfPicture = (XSSFPicture) shape;
                    XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
                    clientAnchor.setCol1(clientAnchor.getCol1() + moveCount);
                    clientAnchor.setCol2(clientAnchor.getCol2() + moveCount);
                }
            }

        }


        // 更新数据有效性
        List<? extends DataValidation> dataValidations = sheet.getDataValidations();
        // The sheet must be an XSSFSheet, since all validations are cleared through its underlying
        // worksheet before being added back.
        if (CollectionUtils.isNotEmpty(dataValidations)) {
            ((XSSFSheet)sheet).getCTWorksheet().unsetDataValidations();
            // The list read before clearing still holds every validation, each re-added with its
            // regions moved right.
            for (DataValidation dataValidation : dataValidations) {
                CellRangeAddressList regions = dataValidation.getRegions();
                if (regions != null){
                    CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                    if (cellRangeAddresses != null ){
                        for (CellRangeAddress cellRangeAddress:cellRangeAddresses){
                            cellRangeAddress.setFirstColumn(cellRangeAddress.getFirstColumn() + moveCount);
                            cellRangeAddress.setLastColumn(cellRangeAddress.getLastColumn()+ moveCount);
                        }
                    }
                }
                // Same constraint is reused with the moved regions.
                DataValidation validation = sheet.getDataValidationHelper().createValidation(dataValidation.getValidationConstraint(), regions);
                sheet.addValidationData(validation);
            }
        }



    }



    /**
     * <h2>将指定范围内的单元格向下移动 moveCount 行</h2>
     *
     * @param sheet          移动的 Sheet
     * @param startRow       - 起始行
     * @param endRow         - 终止行
     * @param moveCount      移动行数
     */
    public void moveDownRow(Sheet sheet,  int startRow, int endRow, int moveCount) {
        // Row version of moveRightCol: merged regions, freeze panes, picture anchors and data
        // validations are moved down by moveCount rows.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions(); // 获取合并单元格集合
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16); // 合并单元素操作集合
        Set<Integer> deleteIndex = new HashSet<>(16); // 需要删除的单元格集合

        // 处理合并的单元格
        for (int i = 0; i < mergedRegions.size(); i++) {
            // As with columns, every region is removed and only those spanning more than one cell
            // return, shifted whatever their rows.
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // Regions whose first and last row and column match are single cells and are dropped.
            if (cellAddresses.getFirstColumn() != cellAddresses.getLastColumn() || cellAddresses.getFirstRow() != cellAddresses.getLastRow()) {
                cellAddresses.setFirstRow(cellAddresses.getFirstRow() + moveCount);
                cellAddresses.setLastRow(cellAddresses.getLastRow() + moveCount);
                newMergedRegions.add(cellAddresses);
            }
        }
        // Regions are cleared before POIHelper.shiftRows moves the cell rows, and are added back
        // afterwards.
        sheet.removeMergedRegions(deleteIndex); // 删除原有单元格合并

        // 将单元数据下移 moveCount 行
        POIHelper.shiftRows(startRow, endRow, moveCount, sheet,poiSpreadContainer,false);

        // 更新合并单元格
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            // Adding the shifted regions after the row move keeps them from overlapping cells
            // still in their old rows.
            sheet.addMergedRegion(mergedRegion);
        }



        // 更新冻结窗格
        PaneInformation paneInformation = sheet.getPaneInformation();
        // A frozen pane's split row and top row move down; columns stay.
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            // Pane positions are read before the pane is rebuilt.
            if (freezePane) {
                sheet.createFreezePane(verticalSplitPosition,
                        horizontalSplitPosition + moveCount ,
                        paneInformation.getVerticalSplitLeftColumn(),
                        paneInformation.getHorizontalSplitTopRow()+moveCount);
            }

        }


        // 更新图片位置
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
        // Both anchor rows of every XSSF picture move down.
        if (pictureDrawing != null) {
            for (Shape shape : pictureDrawing) {
                if (shape instanceof XSSFPicture) {
                    XSSFPicture xssfPicture = (XSSFPicture) shape;
                    XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
                    clientAnchor.setRow1(clientAnchor.getRow1()  + moveCount);
                    clientAnchor.setRow2(clientAnchor.getRow2()  + moveCount);
                }
            }

        }


        // 更新数据有效性
        List<? extends DataValidation> dataValidations = sheet.getDataValidations();
        // Validations are cleared and re-added with shifted rows, so enum dropdowns added earlier
        // follow their cells.
        if (CollectionUtils.isNotEmpty(dataValidations)) {
            ((XSSFSheet) sheet).getCTWorksheet().unsetDataValidations();
            // Each validation's regions are moved before it is rebuilt.
            for (DataValidation dataValidation : dataValidations) {
                CellRangeAddressList regions = dataValidation.getRegions();
                if (regions != null){
                    CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                    if (cellRangeAddresses != null ){
                        for (CellRangeAddress cellRangeAddress:cellRangeAddresses){
                            cellRangeAddress.setFirstRow(cellRangeAddress.getFirstRow() + moveCount);
                            cellRangeAddress.setLastRow(cellRangeAddress.getLastRow()+ moveCount);
                        }
                    }
                }
                // Constraint is kept and only the regions change.
                DataValidation validation = sheet.getDataValidationHelper().createValidation(dataValidation.getValidationConstraint(), regions);
                sheet.addValidationData(validation);
            }
        }

    }



    /**
     * 添加隐藏的数据有效性源数据sheet
     *
     * @param sheetNumber
     * @return
     */
    private Sheet addHiddenDataValidDataSourceSheet(String sheetNumber) {
        // Returns the hidden list sheet for a template, creating it on first use; e.g. templates
        // T1, T2, T1 map to suffixes _0, _1 and _0.
        Workbook workbook = getOtherSheetWorkBook();
        int index = 0;
        // The map size before the put is the new index, so indexes follow the order templates
        // first appear.
        if (dataValidSheetIndexMap.get(sheetNumber) == null) {
            index = dataValidSheetIndexMap.size();
            dataValidSheetIndexMap.put(sheetNumber, dataValidSheetIndexMap.size());
        } else {
            index = dataValidSheetIndexMap.get(sheetNumber);
        }
        // Looked up by name first so later calls for the same template reuse the sheet.
        Sheet sheet = getOtherWorkBookSheet(hiddenDataValidDataSourceSheetName + "_" + index);
        if (sheet == null) {
            sheet = workbook.createSheet(hiddenDataValidDataSourceSheetName + "_" + index);
            // Hidden so the dropdown lists stay out of view while validations still point at them.
            workbook.setSheetHidden(workbook.getSheetIndex(sheet), true);
        }
        return sheet;
    }
    /**
     * 获取sheet中的浮动行坐标
     *
     */
    public Map<Integer, String> getFloatAreaRow(List<MultiAreaManager> areaManagers) {
        // Builds an index to "start~end" map of float group rows, 1-based in the sheet, skipping
        // groups with no values and ranges already seen.
        AtomicInteger floatAreaIndexObj = new AtomicInteger(0);
        Map<Integer, String> floatRowRange = new HashMap<>(16);
        Set<String> floatRowRangeSet = new HashSet<>(16);
        // Fresh helper without a container; only getFloatAreaCellsList is called on it.
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        for (MultiAreaManager areaManager : areaManagers) {
            // 获取浮动区域单元格
            Map<String, List<ECell>> floatAreaCellsList = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            // Areas without float groups are skipped.
            if (MapUtils.isEmpty(floatAreaCellsList)) {
                continue;
            }
            // Areas whose range text is blank are skipped.
            String areaRange = areaManager.getAreaRange().toString();
            if (StringUtils.isBlank(areaRange)) {
                continue;
            }
            MultiAreaManager.ValueArea valueArea = areaManager.getValueAreaStart();
            // The counter runs over all areas, so indexes keep increasing across areas.
            floatAreaCellsList.forEach((k, v) -> {
                int floatAreaIndex=floatAreaIndexObj.getAndIncrement();
                // A group with no non-null values still uses up an index before returning.
                int dataSize = (int)v.stream().filter(eCell -> Objects.nonNull(eCell.getValue())).count();
                if (dataSize == 0) {
                    return;
                }
                ECell firstFloatRow = v.get(0);
                // Relative row plus value-area start plus 1 gives the 1-based row; e.g. 2 + 3 + 1
                // = 6.
                int floatRowStart = firstFloatRow.getRow() + valueArea.getRow_start()+1;
                ECell lastFloatRow = v.get(v.size() - 1);
                int floatRowEnd = lastFloatRow.getRow() + valueArea.getRow_start()+1;
                String floatRange = floatRowStart + "~" + floatRowEnd;
                // Only the first group with a given range is kept.
                if(floatRowRangeSet.add(floatRange)){
                    floatRowRange.put(floatAreaIndex, floatRange);
                }else{
                    // A duplicate gives its index back, so the next group reuses it; e.g. groups
                    // with data, no data, duplicate, data get indexes 0, none, none, 2.
                    floatAreaIndexObj.decrementAndGet();
                }

            });
        }

        // Keys are not always consecutive, because groups with no values still use up an index.
        return floatRowRange;
    }
}
