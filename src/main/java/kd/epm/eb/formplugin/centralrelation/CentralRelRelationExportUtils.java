/*
 * Builds an Apache POI XLSX workbook of central relation records, or an empty template of the same
 * layout, and checks whether an imported header row still matches that layout.
 * getExportDataExcelBook runs the steps in order: setSheetStyle writes the title row, the
 * required-field tip and the status drop-down; createColHeaderRow writes the header row;
 * createDataRows fills one row per record. Every step uses the same column arithmetic: each range
 * dimension takes two columns (number, then name) from startCol, followed by status, enable date
 * and disable date columns. checkTemplateFormat rebuilds the expected header texts with
 * getColHeaderList and compares them with an imported header.
 */
package kd.epm.eb.formplugin.centralrelation;

import com.google.common.collect.ImmutableMap;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds no state, so the methods depend only on their arguments and the workbook passed between
 * them.
 */
public class CentralRelRelationExportUtils {

    /**
     * Returns a new instance on every call; nothing is shared between instances.
     */
    public static CentralRelRelationExportUtils getInstance(){
        return new CentralRelRelationExportUtils();
    }

    /**
     * Rows are fixed: 0 is the merged title, 1 the required-field tip, 2 the header, and records
     * start at 3. The dimension list must keep the same order in every step, or headers and data
     * cells fall under different columns.
     */
    public XSSFWorkbook getExportDataExcelBook(int startCol, IModelCacheHelper modelCache, Set<String> centralRangeDim, List<CentralRelationRecord> records,Map<String, Long> centralRangeDimView) {

        // Copies the set into one list so the title, header and data steps all see the same
        // dimension order.
        List<String> centralRangeDimList = new ArrayList<>(centralRangeDim);

        // 1-创建工作簿
        XSSFWorkbook excelBook = new XSSFWorkbook();
        // 2-创建工作表
        XSSFSheet billSheet = excelBook.createSheet(ResManager.loadKDString("归口关系", "CentralRelRelationExportUtils_1", "epm-eb-formplugin", new Object[0]));
        // 3-设置单据sheet的属性
        setSheetStyle(startCol, excelBook, billSheet, centralRangeDimList);
        // 4-创建表头行
        createColHeaderRow(startCol, excelBook, billSheet, modelCache, centralRangeDimList);
        // With null or empty records, only the title and header rows are written and no date style
        // is created.
        if (CollectionUtils.isNotEmpty(records)) {
            // 5.1-创建单元格样式-日期格式
            CellStyle dateCellStyle = getDateCellStyle(excelBook);
            // 5.2-根据数据创建数据行
            createDataRows(startCol, dateCellStyle, billSheet, modelCache, centralRangeDimList, records, centralRangeDimView);
        }
        return excelBook;
    }

    /**
     * Template with no records that starts at column 0.
     */
    public XSSFWorkbook getImportTemplateExcelBook(IModelCacheHelper modelCache, Set<String> centralRangeDim) {
        return getExportDataExcelBook(0,modelCache, centralRangeDim, new ArrayList<CentralRelationRecord>(0),ImmutableMap.of());
    }

    /**
     * 导出归口关系模板excel
     */
    public XSSFWorkbook getExportRrrTemplateExcelBook(IModelCacheHelper modelCache, Set<String> centralRangeDim) {
        // Same empty template but shifted to start at column 1, so column 0 stays blank in every
        // row.
        return getExportDataExcelBook(1,modelCache, centralRangeDim, new ArrayList<CentralRelationRecord>(0),ImmutableMap.of());
    }


    /**
     * 标题单元格样式
     */
    public CellStyle getTitleCellStyle(XSSFWorkbook excelBook) {
        // Style for the merged title cell in row 0: a 20-point font, centred across the merged
        // range.
        XSSFCellStyle cellStyle = excelBook.createCellStyle();
        XSSFFont font = excelBook.createFont();
        font.setFontHeightInPoints((short) 20);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * 列头单元格样式
     * isMustInput是否必输,true-带红色字体	false-无红色字体
     */
    public CellStyle getColHeaderCellStyle(XSSFWorkbook excelBook, boolean isMustInput) {
        XSSFCellStyle cellStyle = excelBook.createCellStyle();
        if (isMustInput) {
            XSSFFont font = excelBook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cellStyle.setFont(font);
        }
        // Light grey solid fill for every header cell; the red font is added only for required
        // columns.
        cellStyle.setFillForegroundColor(new XSSFColor(new Color(240, 240, 240), new DefaultIndexedColorMap()));
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cellStyle;
    }


    /**
     * 日期单元格样式
     */
    public CellStyle getDateCellStyle(XSSFWorkbook excelBook) {
        // Creates a new style each time it is called, so callers should reuse the returned style
        // across rows rather than call this per cell.
        XSSFCellStyle styleDate = excelBook.createCellStyle();
        // 创建格式化对象
        DataFormat formatDate = excelBook.createDataFormat();
        // 设置自定义日期格式
        styleDate.setDataFormat(formatDate.getFormat("yyyy-MM-dd"));
        return styleDate;
    }

    /**
     * 设置单据sheet的属性
     */
    public void setSheetStyle(int startCol, XSSFWorkbook excelBook, XSSFSheet billSheet, List<String> centralRangeDim) {
        // Column positions: with 2 dimensions and startCol 1, dimensions use columns 1 to 4,
        // status is 5, enable date 6 and disable date 7. The title is merged from 1 to 7.
        billSheet.setDefaultColumnWidth(15);
        CellStyle titleCellStyle = getTitleCellStyle(excelBook);
        // 设置单元格类型为日期格式
        CellStyle styleDate = excelBook.createCellStyle();
        // 创建格式化对象
        DataFormat formatDate = excelBook.createDataFormat();
        // 设置自定义日期格式
        styleDate.setDataFormat(formatDate.getFormat("yyyy-MM-dd"));
        // 启用日期、禁用日期列指定默认单元格样式
        billSheet.setDefaultColumnStyle((short) (centralRangeDim.size() * 2 + 1 + startCol), styleDate);
        // This line and the one before give the enable and disable date columns a yyyy-MM-dd
        // default style, so cells users add later pick up that format.
        billSheet.setDefaultColumnStyle((short) (centralRangeDim.size() * 2 + 2 + startCol), styleDate);
        // (1)合并第1行单元格，并设置样式为居中/字号为20
        CellRangeAddress region = new CellRangeAddress(0, 0, startCol, (centralRangeDim.size() * 2 + 2+startCol));
        billSheet.addMergedRegion(region);
        XSSFRow titleRow = billSheet.createRow(0);
        titleRow.setHeight((short) 500);
        XSSFCell cell = titleRow.createCell(startCol, CellType.STRING);
        cell.setCellValue(ResManager.loadKDString("归口管理关系", "CentralRelRelationExportUtils_2", "epm-eb-formplugin", new Object[0]));
        cell.setCellStyle(titleCellStyle);
        // (2)第2行起始列设置红色必填提示
        XSSFCell cell1 = billSheet.createRow(1).createCell(startCol);
        // Only the tip cell gets the red font, matching the red required headers in row 2.
        XSSFCellStyle redMustInputTipStyle = excelBook.createCellStyle();
        XSSFFont font = excelBook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        redMustInputTipStyle.setFont(font);
        cell1.setCellStyle(redMustInputTipStyle);
        cell1.setCellValue(ResManager.loadKDString("红色*必填", "CentralRelRelationExportUtils_3", "epm-eb-formplugin", new Object[0]));
        //下拉框
        CellRangeAddressList addressList = new CellRangeAddressList(3, 5000, (centralRangeDim.size() * 2 + startCol), (centralRangeDim.size() * 2 + startCol));
        // Attaches a two-item drop-down to the status column (size * 2 + startCol) for rows 3 to
        // 5000, so imported files hold one of the same two texts that createDataRows writes.
        DataValidationHelper helper = billSheet.getDataValidationHelper();
        // These two strings must stay identical to the status texts in createDataRows, or exported
        // rows would fail the drop-down's validation.
        String[] comboItems = {ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin", new Object[0])};
        //加载下拉列表内容
        DataValidationConstraint constraint = helper.createExplicitListConstraint(comboItems);
        //定义数据有效性对象
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        //数据有效性对象绑定到工作表
        billSheet.addValidationData(dataValidation);
    }

    /**
     * （3）创建列头行-根据数据源动态创建
     */
    public void createColHeaderRow(int startCol, XSSFWorkbook excelBook, XSSFSheet billSheet, IModelCacheHelper modelCache, List<String> centralRangeDim) {
        // Builds the two header styles once and shares them across all header cells instead of
        // creating one per cell.
        CellStyle mustInputCellStyle = getColHeaderCellStyle(excelBook, true);
        CellStyle noMustInputCellStyle = getColHeaderCellStyle(excelBook, false);
        //创建列头行,第3行为列头
        XSSFRow row = billSheet.createRow(2);
        String dimNumber;
        Dimension dimension;
        XSSFCell cell1;
        XSSFCell cell2;
        // i advances by two per dimension and ends on the status column, so the columns after it
        // line up with the positions used in setSheetStyle.
        int i = startCol;
        // 动态创建
        for (Iterator<String> it = centralRangeDim.iterator(); it.hasNext(); ) {
            dimNumber = it.next();
            // Both cells are created before the dimension lookup. A dimension the cache does not
            // return still takes its two columns but stays blank, which keeps later columns in
            // place.
            cell1 = row.createCell(i++, CellType.STRING);
            cell2 = row.createCell(i++, CellType.STRING);
            // The Entity dimension is the only required pair: its number header is red and starts
            // with an asterisk.
            if ("Entity".equals(dimNumber)) {
                cell1.setCellStyle(mustInputCellStyle);
                cell2.setCellStyle(noMustInputCellStyle);
                cell1.setCellValue(ResManager.loadKDString("*归口组织编码", "CentralRelRelationExportUtils_6", "epm-eb-formplugin", new Object[0]));
                cell2.setCellValue(ResManager.loadKDString("归口组织名称", "CentralRelRelationExportUtils_7", "epm-eb-formplugin", new Object[0]));
            } else {
                // Header texts for other dimensions are built from the dimension's display name,
                // once for the number column and once for the name column.
                dimension = modelCache.getDimension(dimNumber);
                if (dimension != null) {
                    cell1.setCellStyle(noMustInputCellStyle);
                    cell2.setCellStyle(noMustInputCellStyle);
                    cell1.setCellValue(ResManager.loadResFormat("%1编码", "CentralRelRelationExportUtils_8", "epm-eb-formplugin", new Object[]{dimension.getName()}));
                    cell2.setCellValue(ResManager.loadResFormat("%1名称", "CentralRelRelationExportUtils_9", "epm-eb-formplugin", new Object[]{dimension.getName()}));
                }
            }
        }
        //状态
        XSSFCell cell3 = row.createCell(i++, CellType.STRING);
        // Status is never marked required, so it uses the grey style without the red font.
        cell3.setCellStyle(noMustInputCellStyle);
        cell3.setCellValue(ResManager.loadKDString("状态", "CentralRelRelationExportUtils_10", "epm-eb-formplugin", new Object[0]));
        //创建一个画布
        XSSFDrawing drawing = billSheet.createDrawingPatriarch();
        //启用日期
        XSSFCell cell4 = row.createCell(i, CellType.STRING);
        // The note on this header uses an anchor fixed to columns 3 to 5 and rows 3 to 6, whatever
        // i is; only the offset arguments use i.
        cell4.setCellStyle(noMustInputCellStyle);
        cell4.setCellValue(ResManager.loadKDString("启用日期", "CentralRelRelationExportUtils_11", "epm-eb-formplugin", new Object[0]));
        //创建xlsx的注释对象
        XSSFComment comment1 = drawing.createCellComment(new XSSFClientAnchor(2, 2, i, i, 3, 3, 5, 6));
        //注释对象设置要注释的内容
        comment1.setString(new XSSFRichTextString(ResManager.loadKDString("日期格式：YY-MM-DD。", "CentralRelRelationExportUtils_13", "epm-eb-formplugin", new Object[0])));
        //设置单元格注释
        cell4.setCellComment(comment1);
        //禁用日期
        XSSFCell cell5 = row.createCell(++i, CellType.STRING);
        // ++i moves one column past the enable date, so the disable date lands at size * 2 + 2 +
        // startCol, the last merged title column.
        cell5.setCellStyle(noMustInputCellStyle);
        cell5.setCellValue(ResManager.loadKDString("禁用日期", "CentralRelRelationExportUtils_12", "epm-eb-formplugin", new Object[0]));
        //创建xlsx的注释对象
        XSSFComment comment2 = drawing.createCellComment(new XSSFClientAnchor(2, 2, i, i, 3, 3, 5, 6));
        //注释对象设置要注释的内容
        comment2.setString(new XSSFRichTextString(ResManager.loadKDString("日期格式：YY-MM-DD。", "CentralRelRelationExportUtils_13", "epm-eb-formplugin", new Object[0])));
        //设置单元格注释
        cell5.setCellComment(comment2);
    }

    /**
     * 【导入】检查导入文件的模板格式版本，头信息是否变化
     *
     * @param headerList 导入Excel文件的头
     * @return true=模板格式版本有变化,必须重新下载模板
     */
    public boolean checkTemplateFormat(IModelCacheHelper modelCache, Set<String> centralRangeDim, List<String> headerList) {
        //导出列头
        List<String> colHeaderList = getColHeaderList(modelCache, centralRangeDim);
        //导入列头
        if (headerList.size() < colHeaderList.size())
            return true;
        // Compares position by position over the expected length only. Extra trailing columns in
        // the import are accepted, but a shorter header or any changed text marks the template as
        // outdated.
        for (int i = 0; i < colHeaderList.size(); ++i)
            if (!StringUtils.equals(colHeaderList.get(i), headerList.get(i)))
                return true;
        // For example, expected [A, B, status, enable, disable] against imported [A, B, status,
        // enable, disable, note] returns false.
        return false;
    }

    /**
     * 获取表头列集合
     */
    private List<String> getColHeaderList(IModelCacheHelper modelCache, Set<String> centralRangeDim) {
        // Builds the same header texts, in the same order, as createColHeaderRow, but has no
        // column offset. It iterates the set directly, so it matches only when the set iterates in
        // the same order used when the file was written.
        List<String> colHeaderList = new ArrayList<>(10);
        String dimNumber;
        Dimension dimension;
        String number;
        String name;
        for (Iterator<String> it = centralRangeDim.iterator(); it.hasNext(); ) {
            // Resets both values on each pass so a dimension from the previous pass does not leak
            // into this one.
            number = null;
            name = null;
            dimNumber = it.next();
            // Entity headers must match createColHeaderRow exactly, including the leading
            // asterisk, or checkTemplateFormat reports a changed template.
            if ("Entity".equals(dimNumber)) {
                number = ResManager.loadKDString("*归口组织编码", "CentralRelRelationExportUtils_6", "epm-eb-formplugin", new Object[0]);
                name = ResManager.loadKDString("归口组织名称", "CentralRelRelationExportUtils_7", "epm-eb-formplugin", new Object[0]);
            } else {
                dimension = modelCache.getDimension(dimNumber);
                // When the cache has no such dimension, both entries stay null, so the list still
                // holds two entries per dimension and later positions do not shift.
                if (dimension != null) {
                    number = ResManager.loadResFormat("%1编码", "CentralRelRelationExportUtils_8", "epm-eb-formplugin", new Object[]{dimension.getName(),dimension.getNumber()});
                    name = ResManager.loadResFormat("%1名称", "CentralRelRelationExportUtils_9", "epm-eb-formplugin", new Object[]{dimension.getName(),dimension.getNumber()});
                }
            }
            // Always two entries per dimension, followed by the three fixed columns, so the list
            // size is size * 2 + 3.
            colHeaderList.add(number);
            colHeaderList.add(name);
        }
        //状态
        colHeaderList.add(ResManager.loadKDString("状态", "CentralRelRelationExportUtils_10", "epm-eb-formplugin", new Object[0]));
        //启用日期
        colHeaderList.add(ResManager.loadKDString("启用日期", "CentralRelRelationExportUtils_11", "epm-eb-formplugin", new Object[0]));
        //禁用日期
        colHeaderList.add(ResManager.loadKDString("禁用日期", "CentralRelRelationExportUtils_12", "epm-eb-formplugin", new Object[0]));
        // Compared only in order, with no column offset, against the imported header row.
        return colHeaderList;
    }

    /**
     * 创建数据行
     */
    public void createDataRows(int startCol, CellStyle dateCellStyle, XSSFSheet billSheet, IModelCacheHelper modelCache,
                               List<String> centralRangeDim, List<CentralRelationRecord> records, Map<String, Long> centralRangeDimView) {
        //3.2-数据行样式
        //时间类型
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //3.3-循环生成数据行
        int rowIndex = 3;
        // Working variables are declared once and reassigned for each record and dimension.
        XSSFRow row;
        XSSFCell cell1;
        XSSFCell cell2;
        String dimNumber;
        Map<String/* 维度编码*/, MemberCondition/* 成员范围*/> centralDimMemberInfo;
        int i;
        // Record order sets row order; row indices count up from 3 with one row per record.
        for (CentralRelationRecord record : records) {
            //数据行
            row = billSheet.createRow(rowIndex++);
            // Each row restarts at startCol so its cells line up with the header columns.
            i = startCol;
            // Holds the member condition for each dimension number; it may be null, and then only
            // the Entity pair and the fixed columns are filled.
            centralDimMemberInfo = record.getCentralDimMemberInfo();
            for (Iterator<String> it = centralRangeDim.iterator(); it.hasNext(); ) {
                dimNumber = it.next();
                //各维度 列-编码，列+1-名称
                cell1 = row.createCell(i++, CellType.STRING);
                cell2 = row.createCell(i++, CellType.STRING);
                //核算组织
                if ("Entity".equals(dimNumber)) {
                    // The Entity member is found through the view id stored under "Entity" in the
                    // view map and the record's entity id. If the member is not found, both cells
                    // stay empty.
                    Member member = modelCache.getMember(dimNumber,centralRangeDimView.get("Entity"), record.getEntityId());
                    if (null != member) {
                        cell1.setCellValue(member.getNumber());
                        cell2.setCellValue(member.getName());
                    }
                } else {
                    // Non-Entity members come from the record's condition for that dimension,
                    // looked up with the condition's own view id and member number.
                    if (null != centralDimMemberInfo) {
                        MemberCondition condition = centralDimMemberInfo.get(dimNumber);
                        if (null != condition) {
                            // If the dimension has no condition or the member is not found, both
                            // cells stay empty but keep their columns.
                            Member member = modelCache.getMember(dimNumber,IDUtils.toLong(condition.getViewId()), condition.getNumber());
                            if (null != member) {
                                cell1.setCellValue(member.getNumber());
                                // The range suffix comes from the member: a leaf gets ONLY and any
                                // other member gets ALL. A leaf named X is written as X, an
                                // underscore, then the ONLY range name.
                                RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                                cell2.setCellValue(member.getName() + "_" + rangeEnum.getName());
                            }
                        }
                    }
                }
            }
            //状态
            XSSFCell cell3 = row.createCell(i++, CellType.STRING);
            // Writes the same two texts offered by the status drop-down, chosen from the record's
            // status flag.
            cell3.setCellValue(record.isStatus() ?
                    ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0]) :
                    ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin", new Object[0]));
            //启用日期
            XSSFCell cell4 = row.createCell(i++, CellType.STRING);
            // The date style is applied to both date cells even when the date is null, so blank
            // date cells keep the format.
            cell4.setCellStyle(dateCellStyle);
            // Dates are written as formatted strings (four-digit year, month and day joined by
            // hyphens), not as numeric date values.
            if (null != record.getEnableDate()) {
                cell4.setCellValue(sdf.format(record.getEnableDate()));
            }
            //禁用日期
            XSSFCell cell5 = row.createCell(i, CellType.STRING);
            // Uses i without incrementing because the disable date is the row's last cell.
            cell5.setCellStyle(dateCellStyle);
            if (null != record.getDisableDate()) {
                cell5.setCellValue(sdf.format(record.getDisableDate()));
            }
        }
    }
}
