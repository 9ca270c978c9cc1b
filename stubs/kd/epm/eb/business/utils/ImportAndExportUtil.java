// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipOutputStream;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.fileservice.FileService;
import kd.bos.form.IFormView;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportAndExportUtil {

    public static String downloadJsonFile(Object jsonData, String fileName) {
        return null;
    }

    public static void exportEntryData(Object formName, String currentEntryKey, List refRows, Object view, HashSet hashSet, Object object) {
    }

    public static void exportEntryData(Object formName, String entryKey, Object view, HashSet hashSet, Object object) {
    }

    public static String export(Object object, ThreeTuple[] threeTuples) {
        return null;
    }

    public static void zipFileByUrl(ZipOutputStream zipOutputStream, String atturl, String name, FileService fs) {
    }

    public static String writeFile(Workbook workbook, String fileName, int value) throws java.io.IOException {
        return null;
    }

    public static void addTempFileCheck(Object url, Object object, Object appnum, int value) {
    }

    public static void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
    }

    public static String writeFile(SXSSFWorkbook workBook, String fileName) throws java.io.IOException {
        return null;
    }

    public static void downFile(IFormView formView, Workbook sheets, Object object) {
    }

    public static String writeFile(XSSFWorkbook workBook, Object object) throws java.io.IOException {
        return null;
    }
}
