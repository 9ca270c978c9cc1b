// Stand-in, not the real class: only what this project calls, with plain defaults; writeFile and downloadFile(File) put
// the workbook or file into the temp-file cache and give its URL, downloadFile(view, url) sends it (or a workbook, put
// there first) to the client; getCell gets or creates a cell, getStringValue is a cell's text as shown (null without a cell), isExistValueRow whether a cell of the row has text, copySheet copies the cells shifted by the sheet config's
// first column (copyBook each sheet so, into the error book's sheet of that index or a new one), getErrorStyle is a new style of the workbook.
package kd.epm.eb.common.utils.excelImport;

import java.io.File;
import java.util.List;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POIUtils {

    public static POIUtils get() {
        return new POIUtils();
    }

    public static void setCellStyleOfRed(XSSFCell errorCell) {
    }

    public static void setCellStyleOfRed(Cell errorCell) {
    }

    public static String getStringValue(Cell cell) {
        return cell == null ? null : new org.apache.poi.ss.usermodel.DataFormatter().formatCellValue(cell);
    }

    public static boolean isExistValueRow(Row row) {
        for (Cell cell : row) {
            if (!getStringValue(cell).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static Cell getCell(Sheet errorSheet, Integer rowIndex, int value) {
        return getCell(errorSheet, rowIndex.intValue(), value);
    }

    public static Cell getCell(Sheet errorSheet, int rowIndex, int value) {
        Row row = errorSheet.getRow(rowIndex) != null ? errorSheet.getRow(rowIndex) : errorSheet.createRow(rowIndex);
        return row.getCell(value) != null ? row.getCell(value) : row.createCell(value);
    }

    public static String writeFile(XSSFWorkbook book, String object) {
        return writeFile((Workbook) book, object);
    }

    public static Object downloadFile(File file) {
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(file.toPath())) {
            return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 7200);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static CellStyle getErrorStyle(Object workbook) {
        return ((Workbook) workbook).createCellStyle();
    }

    public static void downloadFile(Object view, Object url) {
        ((kd.bos.form.IFormView) view).getService(kd.bos.form.IClientViewProxy.class).addAction("download",
                url instanceof Workbook ? writeFile((Workbook) url, "download") : url);
    }

    public static void safeClose(List inputStreams) {
    }

    public void copySheet(Sheet sheet, Sheet errorSheet, Object sheetConfig) {
        int shift = sheetConfig == null ? 0 : ((SheetConfig) sheetConfig).COPY_ColBeginIndex;
        for (Row row : sheet) {
            for (Cell cell : row) {
                Cell target = getCell(errorSheet, row.getRowNum(), cell.getColumnIndex() + shift);
                target.setCellValue(cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC ? String.valueOf(cell.getNumericCellValue())
                        : cell.getCellType() == org.apache.poi.ss.usermodel.CellType.STRING ? cell.getStringCellValue() : "");
            }
        }
    }

    public static String writeFile(Workbook wb, String fileName) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            wb.write(out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", new java.io.ByteArrayInputStream(out.toByteArray()), 7200);
    }

    public CellStyle getTextCellStyle(XSSFWorkbook workbook) {
        return null;
    }

    public CellStyle getTextCellStyle(Workbook sheets) {
        return null;
    }

    public void copyBook(Object workbook, Workbook errorBook, POIUtils.POIConfig config) {
        Workbook book = (Workbook) workbook;
        for (int i = 0; i < book.getNumberOfSheets(); i++) {
            Sheet sheet = book.getSheetAt(i);
            copySheet(sheet, i < errorBook.getNumberOfSheets() ? errorBook.getSheetAt(i) : errorBook.createSheet(sheet.getSheetName()), config.getSheetConfig(i));
        }
    }

    public static class POIConfig {

        public POIConfig() {
        }

        private final java.util.Map<Integer, SheetConfig> sheetConfigs = new java.util.HashMap<>();

        public SheetConfig getSheetConfig(int value) {
            return sheetConfigs.computeIfAbsent(value, k -> new SheetConfig());
        }
    }

    public static class SheetConfig {

        public int COPY_ColBeginIndex;
    }
}
