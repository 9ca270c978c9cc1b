/*
 * Copies every sheet of one workbook into a streaming (SXSSF) workbook. For each sheet it copies
 * the sheet defaults, pictures, merged regions, freeze pane and list validations, then goes row by
 * row copying row styles, heights, cell values and styles, column widths and hidden flags,
 * comments and outline levels. mergeWorkBook drives the copy, and each private helper copies one
 * sheet-level feature, logging its own failures so the rest of the sheet is still copied. Styles
 * created in the target are cached in the caller's styleMap under "styleHash#fontHash", so equal
 * source styles share one target style. Cancellation is checked before each sheet and every 1000
 * rows.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFPicture;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;

public class POISheetMergeHelper {

    private static final Log log = LogFactory.getLog(POISheetMergeHelper.class);

    /**
     * Writes fromCell's value into cell, which must be an SXSSFCell or the cast fails. The type is
     * set before the value so the target holds the same kind of value. FORMULA is left out because
     * setCellType rejects it in POI; formula cells get their type from setCellFormula instead.
     */
    public static void copyCellValue(Cell cell, Cell fromCell) {
        CellType cellType = fromCell.getCellType();
        SXSSFCell toCell = (SXSSFCell) cell;
        if (cellType != CellType.FORMULA) {
            toCell.setCellType(cellType);
        }

        switch (cellType) {
            case STRING:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case FORMULA:
                copyCtCellFormulaValue(fromCell, toCell);
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
                toCell.setBlank();
                break;
            default:
                break;
        }

    }

    private static void copyCtCellFormulaValue(Cell fromCell, Cell toCell) {
        updateCtCellFormulaValue(toCell, fromCell.getCellFormula());
    }

    /**
     * A null formula leaves the cell untouched. Any existing formula is removed before the new one
     * is set. Any failure from either call is swallowed, so one formula POI cannot parse does not
     * stop the sheet copy.
     */
    private static void updateCtCellFormulaValue(Cell cell, String shiftedFormula) {
        if (shiftedFormula != null) {
            try {
                cell.removeFormula();
                cell.setCellFormula(shiftedFormula);
            } catch (Exception e) {
                //公式无法设置时忽略
            }
        }
    }


    /**
     * Cells keep their source row and column indexes; colOffset and rowOffset shift only comment
     * anchors. styleMap is read and extended in place, so it carries reused styles across calls
     * only if the caller passes the same map. With needFlush, rows are flushed to temporary
     * storage once past row 98 to bound memory.
     */
    public static void mergeWorkBook(boolean needFlush, Workbook baseWorkBook,
                                     Workbook fromWorkBook, String workbookType,
                                     Map<String, Short> styleMap, Long exportLogId,
                                     int colOffset, int rowOffset) {
        if (baseWorkBook == null) {
            return;
        }
        for (Sheet fromSheet : fromWorkBook) {
            int lastRowNum = fromSheet.getLastRowNum();
            SXSSFSheet sheet =
                    (SXSSFSheet) baseWorkBook.createSheet(fromSheet.getSheetName());
            SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
            // Sheets whose name starts with this prefix are hidden in the target, as in the
            // template.
            if (StringUtils.isNotEmpty(fromSheet.getSheetName())
                    && fromSheet.getSheetName().startsWith(
                    ExportTemplateHelper.hiddenDataValidDataSourceSheetName)) {
                baseWorkBook.setSheetHidden(baseWorkBook.getSheetIndex(sheet), true);
            }
            try {
                // A cancelled export surfaces as KDEpmExportCancelException, handled by the catch
                // at the end of the loop.
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);

                setDefaultSheetStyle(sheet, fromSheet); //获取默认的统一行高和列宽

                copySheetPicture(baseWorkBook, sheet, fromSheet, drawingPatriarch);

                copyMergedRegions(sheet, fromSheet);

                copyPaneInformation(sheet, fromSheet);

                copyDataValid(sheet, fromSheet);

                Map<Integer, Set<Integer>> colGroupLevelMap = new HashMap<>(16);
                Map<Integer, Set<Integer>> rowGroupLevelMap = new HashMap<>(16);
                // i counts every iterated row, skipped ones included, so the cancel check runs at
                // rows 0, 1000, 2000 and so on of the iteration.
                int i = 0;
                for (Row fromRow : fromSheet) {
                    if (i++ % 1000 == 0) {
                        ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                    }

                    // Rows with no cells (getLastCellNum is -1) are skipped entirely, so their
                    // height and row style are not copied.
                    if (fromRow == null || fromRow.getLastCellNum() < 1) {
                        continue;
                    }
                    int rowIndex = fromRow.getRowNum();
                    Row row = sheet.createRow(rowIndex);

                    // 样式按“样式哈希#字体哈希”缓存，复用已创建的样式
                    CellStyle fromRowStyle = fromRow.getRowStyle();
                    // A cache miss clones the style into baseWorkBook and records its index. A hit
                    // reuses the style already created, which keeps the target below the
                    // workbook's style limit.
                    if (fromRowStyle != null) {
                        int fromHashCode = fromRowStyle.hashCode();
                        XSSFFont fromFont = ((XSSFCellStyle) fromRowStyle).getFont();
                        int fromFontHashCode = fromFont.hashCode();

                        Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                        if (index == null) {
                            CellStyle rowStyle = baseWorkBook.createCellStyle();
                            rowStyle.cloneStyleFrom(fromRowStyle);
                            row.setRowStyle(rowStyle);
                            styleMap.put(fromHashCode + "#" + fromFontHashCode, rowStyle.getIndex());
                        } else {
                            CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                            row.setRowStyle(cellStyleAt);
                        }
                    }

                    short height = fromRow.getHeight();
                    row.setHeight(height);
                    int outlineLevel = fromRow.getOutlineLevel();
                    // Row indexes are gathered per outline level. Rows arrive in ascending order,
                    // so each set's first and last entries are its lowest and highest row. The
                    // null check is needed because the map is set to null once its groups are
                    // applied at the flush threshold.
                    if (outlineLevel > 0 && rowGroupLevelMap != null) {
                        Set<Integer> integers = rowGroupLevelMap.computeIfAbsent(outlineLevel, t -> new LinkedHashSet<>(16));
                        integers.add(rowIndex);
                    }

                    int j = 0;
                    for (Cell fromCell : fromRow) {
                        if (fromCell == null) {
                            continue;
                        }
                        int colIndex = fromCell.getColumnIndex();
                        // The column's default style is looked up for every cell and reapplied
                        // each time, through the same cache as the row styles.
                        CellStyle fromColumnStyle = fromSheet.getColumnStyle(colIndex);
                        if (fromColumnStyle != null) {
                            Integer fromHashCode = fromColumnStyle.hashCode();
                            XSSFFont fromFont = ((XSSFCellStyle) fromColumnStyle).getFont();
                            int fromFontHashCode = fromFont.hashCode();

                            Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                            if (index == null) {
                                CellStyle cellStyle = baseWorkBook.createCellStyle();
                                cellStyle.cloneStyleFrom(fromColumnStyle);
                                sheet.setDefaultColumnStyle(colIndex, cellStyle);
                                styleMap.put(fromHashCode + "#" + fromFontHashCode, cellStyle.getIndex());
                            } else {
                                CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                                sheet.setDefaultColumnStyle(colIndex, cellStyleAt);
                            }
                        }
                        Cell cell = row.createCell(colIndex);
                        copyCellValue(cell, fromCell);

                        CellStyle fromCellStyle = fromCell.getCellStyle();
                        if (fromCellStyle != null) {
                            int fromHashCode = fromCellStyle.hashCode();
                            XSSFFont fromFont = ((XSSFCellStyle) fromCellStyle).getFont();
                            int fromFontHashCode = fromFont.hashCode();

                            Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                            // Only newly created styles get the "dynamic" thin borders. A style
                            // found in the cache is reused as it was first created. If cloning
                            // fails, the error is logged, the cell keeps the default style and
                            // nothing is cached, so the next cell with that source style tries
                            // again.
                            if (index == null) {
                                CellStyle cellStyle = baseWorkBook.createCellStyle();
                                try {
                                    cellStyle.cloneStyleFrom(fromCellStyle);
                                    if ("dynamic".equalsIgnoreCase(workbookType)) {
                                        cellStyle.setBorderRight(BorderStyle.THIN);
                                        cellStyle.setBorderLeft(BorderStyle.THIN);
                                        cellStyle.setBorderTop(BorderStyle.THIN);
                                        cellStyle.setBorderBottom(BorderStyle.THIN);
                                    }
                                    cell.setCellStyle(cellStyle);
                                    styleMap.put(fromHashCode + "#" + fromFontHashCode, cellStyle.getIndex());
                                } catch (Exception e) {
                                    log.error(e);
                                }
                            } else {
                                CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                                cell.setCellStyle(cellStyleAt);
                            }
                        }
                        // Column hidden flag and width are copied once per cell, so a column is
                        // set again for each row that has a cell in it.
                        sheet.setColumnHidden(colIndex, fromSheet.isColumnHidden(colIndex));
                        sheet.setColumnWidth(colIndex, fromSheet.getColumnWidth(colIndex));

                        Comment fromCellComment = fromCell.getCellComment();
                        if (fromCellComment != null) {
                            ClientAnchor clientAnchor = fromCellComment.getClientAnchor();

                            // 批注锚点按行列偏移量平移
                            XSSFClientAnchor xssfClientAnchor = new XSSFClientAnchor();
                            xssfClientAnchor.setDx1(clientAnchor.getDx1());
                            xssfClientAnchor.setDx2(clientAnchor.getDx2());
                            xssfClientAnchor.setDy1(clientAnchor.getDy1());
                            xssfClientAnchor.setDy2(clientAnchor.getDy2());
                            xssfClientAnchor.setCol1(clientAnchor.getCol1() + colOffset);
                            xssfClientAnchor.setCol2(clientAnchor.getCol2() + colOffset);
                            xssfClientAnchor.setRow1(clientAnchor.getRow1() + rowOffset);
                            xssfClientAnchor.setRow2(clientAnchor.getRow2() + rowOffset);

                            RichTextString text = fromCellComment.getString();
                            Comment cellComment = drawingPatriarch.createCellComment(xssfClientAnchor);
                            cellComment.setString(text);

                            cell.setCellComment(cellComment);
                        }

                        // Column outline levels are gathered like row levels. Columns within a row
                        // arrive in ascending order, so each set's first entry is its lowest
                        // column. Later rows only add columns not seen before.
                        int columnOutlineLevel = fromSheet.getColumnOutlineLevel(colIndex);
                        if (columnOutlineLevel > 0 && colGroupLevelMap != null) {
                            Set<Integer> integers1 = colGroupLevelMap.computeIfAbsent(columnOutlineLevel, t -> new LinkedHashSet<>(16));
                            integers1.add(colIndex);
                        }

                    }

                    // 刷新行之前先建立已收集的行列分组，之后不再收集
                    if (rowIndex > 98 && needFlush) {
                        // The first row to pass this check is row 99, which is also the first row
                        // that can be flushed. The groups are therefore applied while rows 0 to 99
                        // are still in memory. Each level becomes one range from its first to last
                        // index. For example, level-1 rows 5, 6 and 9 give groupRow(5, 9),
                        // collapsed at 5.
                        if (colGroupLevelMap != null && colGroupLevelMap.size() > 0) {
                            for (Map.Entry<Integer, Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                                List<Integer> value = new ArrayList<>(entry.getValue());
                                sheet.groupColumn(value.get(0), value.get(value.size() - 1));
                                sheet.setColumnGroupCollapsed(value.get(0), true);
                            }
                            colGroupLevelMap = null;
                        }
                        if (rowGroupLevelMap != null && rowGroupLevelMap.size() > 0) {
                            for (Map.Entry<Integer, Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                                List<Integer> value = new ArrayList<>(entry.getValue());
                                sheet.groupRow(value.get(0), value.get(value.size() - 1));
                                sheet.setRowGroupCollapsed(value.get(0), true);
                            }
                            rowGroupLevelMap = null;
                        }
                    }

                    // For a sheet whose lastRowNum is 50, the bound is 50 and no row index exceeds
                    // it, so nothing is flushed. For lastRowNum 500, every row from 99 on triggers
                    // flushRows(), which writes all rows held in memory. IOException from the
                    // flush is ignored.
                    if (needFlush && rowIndex > Math.min(lastRowNum, 98)) {
                        try {
                            sheet.flushRows();
                        } catch (IOException e) {
                        }
                    }
                }
                // Applies the groups still held: those of sheets that never reached the flush
                // threshold, or of every sheet when needFlush is false.
                if (colGroupLevelMap != null && colGroupLevelMap.size() > 0) {
                    for (Map.Entry<Integer, Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                        List<Integer> value = new ArrayList<>(entry.getValue());
                        sheet.groupColumn(value.get(0), value.get(value.size() - 1));
                        sheet.setColumnGroupCollapsed(value.get(0), true);
                    }
                }
                if (rowGroupLevelMap != null && rowGroupLevelMap.size() > 0) {
                    for (Map.Entry<Integer, Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                        List<Integer> value = new ArrayList<>(entry.getValue());
                        sheet.groupRow(value.get(0), value.get(value.size() - 1));
                        sheet.setRowGroupCollapsed(value.get(0), true);
                    }
                }
            } catch (KDEpmExportCancelException kd) {
                log.error(kd);
                int sheetIndex = baseWorkBook.getSheetIndex(fromSheet.getSheetName());
                baseWorkBook.removeSheetAt(sheetIndex);
                throw kd;
            }
        }
    }

    /**
     * Rebuilds each source validation as a list constraint: its explicit values when it has any,
     * otherwise its formula1 as a formula list. Every copied validation therefore becomes a list
     * validation over a copy of the source regions. An exception stops the remaining validations
     * and is only logged.
     */
    private static void copyDataValid(SXSSFSheet sheet, Sheet fromSheet) {
        try {
            List<? extends DataValidation> dataValidations = fromSheet.getDataValidations();
            if (CollectionUtils.isNotEmpty(dataValidations)) {
                DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();
                for (DataValidation dataValidation : dataValidations) {

                    DataValidationConstraint validationConstraint = dataValidation.getValidationConstraint();
                    String[] explicitListValues = validationConstraint.getExplicitListValues();
                    DataValidationConstraint explicitListConstraint = null;
                    if (explicitListValues != null && explicitListValues.length > 0) {
                        explicitListConstraint =
                                dataValidationHelper.createExplicitListConstraint(explicitListValues);
                    } else {
                        String formula1 = validationConstraint.getFormula1();
                        explicitListConstraint =
                                dataValidationHelper.createFormulaListConstraint(formula1);
                    }

                    if (explicitListConstraint != null) {
                        DataValidation validation = dataValidationHelper.createValidation(explicitListConstraint,
                                dataValidation.getRegions().copy());
                        sheet.addValidationData(validation);
                    }

                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy dataValidations has exception.");
        }
    }

    /**
     * Only XSSFPicture shapes are copied; other shapes are skipped. Each picture's bytes are added
     * to baseWorkBook, and a new picture is created with the source anchor unshifted, unlike
     * comment anchors. An exception stops the remaining pictures and is only logged.
     */
    private static void copySheetPicture(Workbook baseWorkBook, SXSSFSheet sheet, Sheet fromSheet, SXSSFDrawing drawingPatriarch) {
        try {
            Drawing<?> fromSheetDrawingPatriarch = fromSheet.getDrawingPatriarch();
            if (fromSheetDrawingPatriarch != null) {
                for (Iterator iterator = fromSheetDrawingPatriarch.iterator(); iterator.hasNext(); ) {
                    Shape shape = (Shape) iterator.next();
                    ClientAnchor anchor = (ClientAnchor) shape.getAnchor();
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture xssfPicture = (XSSFPicture) shape;
                        XSSFPictureData pictureData = xssfPicture.getPictureData();
                        int pictureType = xssfPicture.getPictureData().getPictureType();
                        int pictureIndex = baseWorkBook.addPicture(pictureData.getData(), pictureType);
                        SXSSFPicture picture = drawingPatriarch.createPicture(anchor, pictureIndex);
                        picture.setNoFill(xssfPicture.isNoFill());
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy fromSheetDrawingPatriarch has exception.");
        }
    }

    /**
     * Copies the default column width and default row height. The height is given both in
     * twentieths of a point and in points; both calls set the same default, and the later one
     * wins.
     */
    private static void setDefaultSheetStyle(SXSSFSheet sheet, Sheet fromSheet) {
        int defaultColumnWidth = fromSheet.getDefaultColumnWidth();
        short defaultRowHeight = fromSheet.getDefaultRowHeight();
        float defaultRowHeightInPoints = fromSheet.getDefaultRowHeightInPoints();

        sheet.setDefaultColumnWidth(defaultColumnWidth);
        sheet.setDefaultRowHeight(defaultRowHeight);
        sheet.setDefaultRowHeightInPoints(defaultRowHeightInPoints);
    }

    /**
     * Each region is added on its own, so a region the target rejects, such as an overlapping one,
     * is logged and the rest are still added.
     */
    private static void copyMergedRegions(SXSSFSheet sheet, Sheet fromSheet) {
        List<CellRangeAddress> mergedRegions = fromSheet.getMergedRegions();
        for (CellRangeAddress mergedRegion : mergedRegions) {
            try {
                sheet.addMergedRegion(mergedRegion);
            } catch (Exception exception) {
                log.error(exception);
            }
        }
    }

    /**
     * Only freeze panes are copied; split panes and sheets without pane information are left as
     * they are. createFreezePane takes the column split, row split, left column and top row, in
     * that order.
     */
    private static void copyPaneInformation(SXSSFSheet sheet, Sheet fromSheet) {
        try {
            PaneInformation paneInformation = fromSheet.getPaneInformation();
            if (paneInformation != null) {
                boolean freezePane = paneInformation.isFreezePane();
                if (freezePane) {
                    short horizontalSplitPosition =
                            paneInformation.getHorizontalSplitPosition();
                    short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                    short horizontalSplitTopRow =
                            paneInformation.getHorizontalSplitTopRow();
                    short verticalSplitLeftColumn =
                            paneInformation.getVerticalSplitLeftColumn();
                    sheet.createFreezePane(verticalSplitPosition,
                            horizontalSplitPosition, verticalSplitLeftColumn, horizontalSplitTopRow);
                }

            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy paneInformation has exception.");
        }
    }
}
