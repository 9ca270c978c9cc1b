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

    public void setStarPosition(int value, int value2) {
        rowIndex = value;
        colIndex = value2;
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

    public void setStyles(Object object) {
    }

    public void createRow(List newHeadLine) {
        writeRow(null, newHeadLine);
    }

    public void autoSetColumnWidth(int colSize) {
    }

    public void setComment(int value, int value2, Object object) {
    }

    public void createRow(CellStyle style, Object[] objects) {
        writeRow(style, java.util.Arrays.asList(objects));
    }

    public void createRow(Object[] objects) {
        writeRow(null, java.util.Arrays.asList(objects));
    }

    public void setDropDownBox(String[] statusOpt, int value, int value2, int value3, int value4) {
    }

    public void createRow() {
        writeRow(null, java.util.Collections.emptyList());
    }

    public void createRow(String string, Object object, Object object2, Object object3, Object object4, Object object5) {
        writeRow(null, java.util.Arrays.asList(string, object, object2, object3, object4, object5));
    }

    public void createRow(Iterable iterable) {
        writeRow(null, iterable);
    }

    public void createRow(CellStyle cellStyle, List dataLine) {
        writeRow(cellStyle, dataLine);
    }

    public void createRow(Object object, Object string, Object string2) {
        writeRow(null, java.util.Arrays.asList(object, string, string2));
    }

    public void createRow(Object string, String string2, String string3, String string4, String string5, String string6, Object object) {
        writeRow(null, java.util.Arrays.asList(string, string2, string3, string4, string5, string6, object));
    }

    public void replaceFinalData(Map finalDataMap) {
    }

    public void createSheet(Object object) {
        sheet = workbook.createSheet(String.valueOf(object));
        rowIndex = 0;
        colIndex = 0;
    }

    public BgExcelWriter readTemplate(Workbook workbook) {
        this.workbook = workbook;
        sheet = null;
        return this;
    }

    /** Reads the template workbook at this class-path location. */
    public BgExcelWriter readTemplateByClasspath(Object object) {
        try (java.io.InputStream in = BgExcelWriter.class.getClassLoader().getResourceAsStream(String.valueOf(object))) {
            if (in == null) {
                throw new IllegalStateException("No template " + object + " on the class path");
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
