// Stand-in, not the real class: only what this project calls, with plain defaults; downFile sends the workbook as a
// download (temp-file cache url); getOrCreateRow gives a sheet's row, created where there is none.
package kd.epm.eb.common.utils.excel;

import java.util.List;
import kd.bos.form.IFormView;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WriteExcelUtil {

    public static void moveColumns(Sheet sheet, int startColumn, int offset) {
    }

    public static void writeExcel(IFormView formView, List data, String fileName) {
    }

    public static void downFile(IFormView formView, Workbook fileBook, Object fileName) {
        // the workbook put into the temp-file cache and its url sent to the client as a download
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            fileBook.write(out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(String.valueOf(fileName), new java.io.ByteArrayInputStream(out.toByteArray()), 7200);
        formView.getService(kd.bos.form.IClientViewProxy.class).addAction("download", url);
    }

    public static Row getOrCreateRow(int rowIndex, Sheet sheet) {
        Row row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }
}
