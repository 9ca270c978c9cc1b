// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; read gives
// the rows of an uploaded workbook (a temp-file url, or the JSON list of them that the pages keep): those of the sheet from its
// start row, its columns from the start column as texts (blank rows left out); writeWithTemplate with head rows and data rows
// writes them into the template from the sheet's start row (a null cell blank).
package kd.epm.eb.common.utils.excel;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;

public class ExcelImExportUtils {

    public static ExcelImExportUtils getInstance() {
        return new ExcelImExportUtils();
    }

    /** The template (a resource of the project; else a blank workbook) with the head rows from the sheet's start row, then the data rows: its temp-file url. */
    public String writeWithTemplate(String tempPath, String filename, List headDataList, List dataList, ExcelImExportUtils.Sheet sheet) {
        java.io.InputStream template = getClass().getClassLoader().getResourceAsStream(tempPath);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = template == null ? new org.apache.poi.xssf.usermodel.XSSFWorkbook()
                : new org.apache.poi.xssf.usermodel.XSSFWorkbook(template)) {
            org.apache.poi.ss.usermodel.Sheet target = book.getNumberOfSheets() > sheet.sheetIndex ? book.getSheetAt(sheet.sheetIndex) : book.createSheet();
            int r = sheet.startRow;
            for (List<?> rows : List.of(headDataList, dataList)) {
                for (Object row : rows) {
                    org.apache.poi.ss.usermodel.Row line = target.getRow(r) == null ? target.createRow(r) : target.getRow(r);
                    r++;
                    for (int c = 0; c < ((Object[]) row).length; c++) {
                        line.createCell(sheet.startColumn + c).setCellValue(((Object[]) row)[c] == null ? "" : String.valueOf(((Object[]) row)[c]));
                    }
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            book.write(out);
            return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename + ".xlsx", new java.io.ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public List<String[]> read(String file_url, ExcelImExportUtils.Sheet sheet) {
        if (file_url == null || file_url.isEmpty()) {
            return null;
        }
        List<String> urls = file_url.trim().startsWith("[") ? com.alibaba.fastjson.JSON.parseArray(file_url, String.class) : List.of(file_url);
        List<String[]> rows = new ArrayList<>();
        org.apache.poi.ss.usermodel.DataFormatter text = new org.apache.poi.ss.usermodel.DataFormatter();
        for (String url : urls) {
            try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                    kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
                org.apache.poi.ss.usermodel.Sheet read = book.getSheetAt(sheet.sheetIndex);
                for (int r = sheet.startRow; r <= read.getLastRowNum(); r++) {
                    org.apache.poi.ss.usermodel.Row row = read.getRow(r);
                    String[] cells = new String[sheet.columns];
                    for (int c = 0; c < cells.length; c++) {
                        cells[c] = row == null ? "" : text.formatCellValue(row.getCell(sheet.startColumn + c));
                    }
                    if (java.util.Arrays.stream(cells).anyMatch(v -> !v.trim().isEmpty())) {
                        rows.add(cells);
                    }
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return rows;
    }

    public String writeWithTemplate(String tempPath, String filename, List dataList, ExcelImExportUtils.Sheet sheet) {
        return null;
    }

    public void download(IFormView view, String url) { // the browser is sent the file to download
        if (url != null && !url.isEmpty()) {
            view.getService(kd.bos.form.IClientViewProxy.class).addAction("download", url);
        }
    }

    public String writeWithTemplate(String tempPath, String filename, ArrayList dataList, ExcelImExportUtils.Sheet sheet) {
        return null;
    }

    public String writeWithTemplate(String tempPath, String filename, List headDataList, ArrayList dataList, ExcelImExportUtils.Sheet sheet) {
        return writeWithTemplate(tempPath, filename, headDataList, (List) dataList, sheet);
    }

    /** As writeWithTemplate with the head rows and data rows (the error marks and dropdowns are not written). */
    public String writeWithTemplateWithError(String tempPath, String filename, List left, List dataList, ExcelImExportUtils.Sheet sheet, List errorMarkList, List right) {
        return writeWithTemplate(tempPath, filename, left, dataList, sheet);
    }

    /** As writeWithTemplate with the head rows and data rows (the dropdowns are not written). */
    public String writeWithTemplate(String tempPath, String filename, List left, ArrayList dataList, ExcelImExportUtils.Sheet sheet, Object errorMarkList, List right) {
        return writeWithTemplate(tempPath, filename, left, (List) dataList, sheet);
    }

    /** As writeWithTemplate with the head rows and data rows (the dropdowns are not written). */
    public String writeWithTemplate(String tempPath, String filename, List left, List dataLists, ExcelImExportUtils.Sheet sheet, Object errorMarkList, List right) {
        return writeWithTemplate(tempPath, filename, left, dataLists, sheet);
    }

    public String writeWithError(String tempPath, String filename, List returnDatas, ExcelImExportUtils.Sheet sheet, List errorMarkList) {
        return null;
    }

    public static class Sheet {

        public Sheet() {
        }

        int sheetIndex;
        int startRow;
        int startColumn;
        int columns;

        /** The sheet's index, its first data row, first column and number of columns. */
        public Sheet(int sheetIndex, int startRow, int startColumn, int columns) {
            this.sheetIndex = sheetIndex;
            this.startRow = startRow;
            this.startColumn = startColumn;
            this.columns = columns;
        }

        /** As the four-value sheet (the last value is not kept). */
        public Sheet(int sheetIndex, int startRow, int startColumn, int columns, short value5) {
            this(sheetIndex, startRow, startColumn, columns);
        }

        public void setTitle(Object title) {
        }

        public void setTip(Object tip) {
        }

        public void setTitlePosition(int row, int col) {
        }

        public void setTipPosition(int row, int col) {
        }
    }

    public static class ErrorMark {

        public ErrorMark() {
        }

        public ErrorMark(int rowIndex, Object message) {
        }
    }
}
