/*
 * Builds a single-sheet .xlsx workbook in memory and hands it to the browser as a download. A
 * caller gets an instance, which already holds the workbook and seven bordered cell styles, and
 * then calls createSheet. It then calls createRow and setCellValue repeatedly, queuing merges with
 * mergeRegion. initMergeRegion applies the queued merges, and downloadExcel serialises the
 * workbook into the temporary file cache and sends the returned URL to the client. The sheet, the
 * row cursor and the merge queue are shared by these calls, so createSheet must come before any
 * row or cell work, and merges take effect only once initMergeRegion runs.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 分析画板Excel导出帮助类
 *
 */
public class AnalysisCanvasExcelHelper {

    private XSSFWorkbook wb;
    private XSSFSheet sheet;

    /**
     * Zero-based index of the next row createRow will create; it moves forward only when a new row
     * is actually created.
     */
    private int curRow = 0;

    private XSSFCellStyle titleStyle;
    private XSSFCellStyle unitStyle;
    private XSSFCellStyle rowStyle;
    private XSSFCellStyle colStyle;
    private XSSFCellStyle blackStyle;
    private XSSFCellStyle redStyle;
    private XSSFCellStyle greenStyle;
    
    /**
     * Height in points applied to every row returned by createRow.
     */
    private static final float ROW_HEIGHT = 13.5f;
    
    /**
     * Lighter grey fill, used by the row and column header styles.
     */
    private static final Color GREY_5_PERCENT = new Color(0xf4,0xf4,0xf4);
    /**
     * Darker grey fill, used by the title and unit styles.
     */
    private static final Color GREY_8_PERCENT = new Color(0xd4,0xd4,0xd4);

    /**
     * Merges queued by mergeRegion and applied to the sheet only in initMergeRegion.
     */
    private final List<CellRangeAddress> cellRangeAddressList = new ArrayList<>(16);

    /**
     * Private, so instances come only from getInstance; the workbook and its styles exist before
     * any sheet is created.
     */
    private AnalysisCanvasExcelHelper() {
        createWorkBook();
    }

    public static AnalysisCanvasExcelHelper getInstance() {
        return new AnalysisCanvasExcelHelper();
    }

    private void createWorkBook() {
        wb = new XSSFWorkbook();
        initCellStyle();
    }

    /**
     * Each style is created once per workbook and shared by every cell that uses it, so changing
     * one (as setCellValue does with the number format) affects all cells already carrying it.
     * Title and unit styles differ only in alignment, and the three colour styles have no fill and
     * differ only in font colour.
     */
    private void initCellStyle() {
        titleStyle = wb.createCellStyle();
        titleStyle.setAlignment(HorizontalAlignment.LEFT);
        titleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleStyle.setFillForegroundColor(new XSSFColor(GREY_8_PERCENT, new DefaultIndexedColorMap()));
        titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setCellBorder(titleStyle);

        unitStyle = wb.createCellStyle();
        unitStyle.setAlignment(HorizontalAlignment.RIGHT);
        unitStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        unitStyle.setFillForegroundColor(new XSSFColor(GREY_8_PERCENT, new DefaultIndexedColorMap()));
        unitStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setCellBorder(unitStyle);

        rowStyle = wb.createCellStyle();
        rowStyle.setAlignment(HorizontalAlignment.GENERAL);
        rowStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        rowStyle.setFillForegroundColor(new XSSFColor(GREY_5_PERCENT, new DefaultIndexedColorMap()));
        rowStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setCellBorder(rowStyle);
        
        colStyle = wb.createCellStyle();
        colStyle.setAlignment(HorizontalAlignment.CENTER);
        colStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        colStyle.setFillForegroundColor(new XSSFColor(GREY_5_PERCENT, new DefaultIndexedColorMap()));
        colStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setCellBorder(colStyle);

        blackStyle = wb.createCellStyle();
        blackStyle.setAlignment(HorizontalAlignment.CENTER);
        blackStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        Font black = wb.createFont();
        black.setColor(IndexedColors.BLACK.getIndex());
        blackStyle.setFont(black);
        setCellBorder(blackStyle);

        redStyle = wb.createCellStyle();
        redStyle.setAlignment(HorizontalAlignment.CENTER);
        redStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        Font red = wb.createFont();
        red.setColor(IndexedColors.RED.getIndex());
        redStyle.setFont(red);
        setCellBorder(redStyle);

        greenStyle = wb.createCellStyle();
        greenStyle.setAlignment(HorizontalAlignment.CENTER);
        greenStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        Font green = wb.createFont();
        green.setColor(IndexedColors.GREEN.getIndex());
        greenStyle.setFont(green);
        setCellBorder(greenStyle);
    }

    private void setCellBorder(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    public void createSheet(String sheetName) {
        // setSheetName targets index 0, the first sheet of the workbook, so only on the first call
        // is the name given to the sheet just created.
        this.sheet = wb.createSheet();
        wb.setSheetName(0, sheetName);
    }

    /**
     * Returns the row at curRow, creating it and advancing the cursor when it is absent; a row
     * already present there is returned without advancing. On a fresh sheet, for example, two
     * calls give rows 0 and 1 and leave curRow at 2.
     */
    public Row createRow() {
        XSSFRow row = sheet.getRow(curRow);
        if (row == null) {
            row = sheet.createRow(curRow);
            curRow += 1;
        }
        row.setHeightInPoints(ROW_HEIGHT);
        return row;
    }

    /**
     * Reuses an existing cell at colIndex, so repeated writes to the same position overwrite its
     * value instead of creating a second cell.
     */
    public Cell creatCell(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        return cell;
    }

    /**
     * Writes the value first, then applies the style only when one is given; a null style leaves
     * the cell's current style as it is.
     */
    public void setCellValue(Row row, Integer colIndex, CellStyle cellStyle, Object value) {
        Cell cell = creatCell(row, colIndex);
        setCellValue(cell, value);
        if (cellStyle != null) {
            // For numeric values the pattern "#,##0.00_ " is set on the shared style itself, so
            // 1234.5 shows as "1,234.50" followed by a space-wide pad, and every cell already
            // using that style gets the same format.
            if (value instanceof java.lang.Number) {
                cellStyle.setDataFormat(wb.createDataFormat().getFormat("#,##0.00_ "));
            }
            cell.setCellStyle(cellStyle);
        }
        // 调整列宽
        sheet.autoSizeColumn(colIndex, true);
    }

    /**
     * 按值的类型设置单元格值
     *
     * @param c cell
     * @param value value
     */
    private void setCellValue(Cell c, Object value) {
        // The checks run in this order, so a RichTextString is written as rich text and any Number
        // becomes a double (Integer 7 is stored as 7.0). Null becomes an empty string and any
        // other type falls back to toString.
        if (value == null) {
            c.setCellValue("");
        } else if (value instanceof String) {
            c.setCellValue(value.toString());
        } else if (value instanceof Calendar) {
            c.setCellValue((Calendar)value);
        } else if (value instanceof Boolean) {
            c.setCellValue(((Boolean)value).booleanValue());
        } else if (value instanceof RichTextString) {
            c.setCellValue((RichTextString)value);
        } else if (value instanceof Number) {
            c.setCellValue(((Number)value).doubleValue());
        } else {
            c.setCellValue(value.toString());
        }
    }

    /**
     * Single-cell ranges are dropped because there is nothing to merge; row and column indexes are
     * zero-based and inclusive.
     */
    public void mergeRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        if (firstRow == lastRow && firstCol == lastCol) {
            return;
        }
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        this.cellRangeAddressList.add(region);
    }

    /**
     * The queue is not cleared here, so each call adds every queued region to the sheet again.
     * RegionUtil draws thin borders around the whole merged range to match the borders of the cell
     * styles.
     */
    public void initMergeRegion() {
        this.cellRangeAddressList.forEach(region -> {
            sheet.addMergedRegion(region);
            RegionUtil.setBorderTop(BorderStyle.THIN, region, sheet);
            RegionUtil.setBorderBottom(BorderStyle.THIN, region, sheet);
            RegionUtil.setBorderLeft(BorderStyle.THIN, region, sheet);
            RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet);
        });
    }

    public void downloadExcel(String fileName, IFormView formView) throws IOException {
        String url = writeFile(fileName);
        // The client download action is sent only when the cache returned a non-empty URL;
        // otherwise the call does nothing visible.
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
        }
    }

    /**
     * Serialises the whole workbook into memory, stores the bytes in the temporary file cache
     * under fileName plus ".xlsx" and returns the URL the cache gives back. Both streams are
     * closed in finally, even when writing or saving fails.
     */
    private String writeFile(String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Number of rows created so far, which is also the index the next new row will get.
     */
    public int getCurRow() {
        return curRow;
    }

    public CellStyle getTitleStyle() {
        return titleStyle;
    }

    public CellStyle getUnitStyle() {
        return unitStyle;
    }

    public CellStyle getRowStyle() {
        return rowStyle;
    }

    public CellStyle getColStyle() {
        return colStyle;
    }

    /**
     * Maps "red" and "green" to the matching font style; any other value, including null or "Red",
     * gives the black style.
     */
    public CellStyle getColorStyle(String color) {
        if ("red".equals(color)) {
            return redStyle;
        } else if ("green".equals(color)) {
            return greenStyle;
        } else {
            return blackStyle;
        }
    }
}
