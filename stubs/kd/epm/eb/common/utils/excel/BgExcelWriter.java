// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a writer
// of a workbook (a new one, or a template read from the class path): createSheet starts a sheet, setStarPosition the row
// and column of the next row, createRow writes a row of values (as text; a Pair as its style and value) there, getDownloadUrl puts the workbook into the
// temp-file cache and gives its url.
package kd.epm.eb.common.utils.excel;

import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

public class BgExcelWriter {

    private Workbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
    private org.apache.poi.ss.usermodel.Sheet sheet;
    private int rowIndex;
    private int colIndex;

    public static BgExcelWriter getInstance() {
        return new BgExcelWriter();
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public String getDownloadUrl(String fileName) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            workbook.write(out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new java.io.ByteArrayInputStream(out.toByteArray()), 7200);
    }

    public void setStarPosition(int startRow, int startCol) {
        rowIndex = startRow;
        colIndex = startCol;
    }

    /** Writes the values into the next row of the current sheet (the first sheet, or a new one), from the start column. */
    private void writeRow(CellStyle style, Iterable<?> values) {
        if (sheet == null) {
            sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : workbook.createSheet();
        }
        org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex) != null ? sheet.getRow(rowIndex) : sheet.createRow(rowIndex);
        rowIndex++;
        int col = colIndex;
        for (Object value : values) {
            org.apache.poi.ss.usermodel.Cell cell = row.createCell(col++);
            CellStyle cellStyle = style;
            if (value instanceof kd.epm.eb.common.ebcommon.common.Pair) { // a cell given as (style, value)
                cellStyle = (CellStyle) ((kd.epm.eb.common.ebcommon.common.Pair<?, ?>) value).p1;
                value = ((kd.epm.eb.common.ebcommon.common.Pair<?, ?>) value).p2;
            }
            cell.setCellValue(value == null ? "" : String.valueOf(value));
            if (cellStyle != null) {
                cell.setCellStyle(cellStyle);
            }
        }
    }

    public void setStyles(Object styles) {
    }

    public void createRow(List newHeadLine) {
        writeRow(null, newHeadLine);
    }

    public void autoSetColumnWidth(int colSize) {
    }

    public void setComment(int row, int col, Object comment) {
    }

    public void createRow(CellStyle style, Object[] values) {
        writeRow(style, java.util.Arrays.asList(values));
    }

    public void createRow(Object[] values) {
        writeRow(null, java.util.Arrays.asList(values));
    }

    public void setDropDownBox(String[] statusOpt, int firstRow, int lastRow, int firstCol, int lastCol) {
    }

    public void createRow() {
        writeRow(null, java.util.Collections.emptyList());
    }

    public void createRow(String firstValue, Object secondValue, Object thirdValue, Object fourthValue, Object fifthValue, Object sixthValue) {
        writeRow(null, java.util.Arrays.asList(firstValue, secondValue, thirdValue, fourthValue, fifthValue, sixthValue));
    }

    public void createRow(Iterable values) {
        writeRow(null, values);
    }

    public void createRow(CellStyle cellStyle, List dataLine) {
        writeRow(cellStyle, dataLine);
    }

    public void createRow(Object firstValue, Object secondValue, Object thirdValue) {
        writeRow(null, java.util.Arrays.asList(firstValue, secondValue, thirdValue));
    }

    public void createRow(Object firstValue, String secondValue, String thirdValue, String fourthValue, String fifthValue, String sixthValue, Object seventhValue) {
        writeRow(null, java.util.Arrays.asList(firstValue, secondValue, thirdValue, fourthValue, fifthValue, sixthValue, seventhValue));
    }

    public void replaceFinalData(Map finalDataMap) {
    }

    public void createSheet(Object sheetName) {
        sheet = workbook.createSheet(String.valueOf(sheetName));
        rowIndex = 0;
        colIndex = 0;
    }

    public BgExcelWriter readTemplate(Workbook workbook) {
        this.workbook = workbook;
        sheet = null;
        return this;
    }

    /** Reads the template workbook at this class-path location. */
    public BgExcelWriter readTemplateByClasspath(Object templatePath) {
        try (java.io.InputStream in = BgExcelWriter.class.getClassLoader().getResourceAsStream(String.valueOf(templatePath))) {
            if (in == null) {
                throw new IllegalStateException("No template " + templatePath + " on the class path");
            }
            return readTemplate(org.apache.poi.ss.usermodel.WorkbookFactory.create(in));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public Object createRow(String... orgNumbers) {
        writeRow(null, java.util.Arrays.asList(orgNumbers));
        return null;
    }
}
