// Stand-in, not the real class: only what this project calls, with plain defaults; exportEntryData sends the given entry rows as a workbook download; writeFile puts the workbook into the
// temp-file cache and gives its URL, export so a workbook of a sheet per tuple (name, title row, rows), downFile sends a workbook as a download, downloadJsonFile so the content (bytes or text) as <name>.json,
// zipFileByUrl adds the file service's file of a url to a zip under the given name.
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
        byte[] bytes = jsonData instanceof byte[] ? (byte[]) jsonData : String.valueOf(jsonData).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".json", new java.io.ByteArrayInputStream(bytes), 7200);
    }

    public static void exportEntryData(Object formName, String currentEntryKey, List refRows, Object view, HashSet excludeFields, Object object) {
        // the given rows as a sheet (a title row of their fields, the excluded ones left out), sent as a download
        XSSFWorkbook workbook = new XSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet(String.valueOf(currentEntryKey));
        for (Object rowObject : refRows) {
            kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) rowObject;
            if (sheet.getPhysicalNumberOfRows() == 0) {
                org.apache.poi.ss.usermodel.Row title = sheet.createRow(0);
                for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                    if (!excludeFields.contains(property.getName())) {
                        title.createCell(Math.max(title.getLastCellNum(), 0)).setCellValue(property.getName());
                    }
                }
            }
            org.apache.poi.ss.usermodel.Row line = sheet.createRow(sheet.getPhysicalNumberOfRows());
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                if (!excludeFields.contains(property.getName())) {
                    Object value = row.get(property.getName());
                    line.createCell(Math.max(line.getLastCellNum(), 0)).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
        }
        kd.epm.eb.common.utils.excel.WriteExcelUtil.downFile((IFormView) view, workbook, formName + ".xlsx");
    }

    public static void exportEntryData(Object formName, String entryKey, Object view, HashSet excludeFields, Object object) {
    }

    public static String export(Object fileName, ThreeTuple[] threeTuples) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (ThreeTuple sheetData : threeTuples) {
            org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet(String.valueOf(sheetData.item1));
            List<Object[]> rows = new java.util.ArrayList<>();
            rows.add((Object[]) sheetData.item2);
            rows.addAll((List<Object[]>) sheetData.item3);
            for (Object[] values : rows) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                for (int i = 0; i < values.length; i++) {
                    row.createCell(i).setCellValue(values[i] == null ? "" : String.valueOf(values[i]));
                }
            }
        }
        try {
            return writeFile(workbook, String.valueOf(fileName) + ".xlsx", 7200);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static void zipFileByUrl(ZipOutputStream zipOutputStream, String atturl, String name, FileService fs) {
        try (java.io.InputStream in = fs.getInputStream(atturl)) { // the file service's file of the url, as an entry of that name
            zipOutputStream.putNextEntry(new java.util.zip.ZipEntry(name));
            in.transferTo(zipOutputStream);
            zipOutputStream.closeEntry();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static String writeFile(Workbook workbook, String fileName, int value) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        workbook.write(bytes);
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new java.io.ByteArrayInputStream(bytes.toByteArray()), value);
    }

    public static void addTempFileCheck(Object url, Object formId, Object appnum, int value) {
    }

    public static void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
    }

    public static String writeFile(SXSSFWorkbook workBook, String fileName) throws java.io.IOException {
        return writeFile(workBook, fileName, 7200);
    }

    public static void downFile(IFormView formView, Workbook sheets, Object fileName) {
        kd.epm.eb.common.utils.excel.WriteExcelUtil.downFile(formView, sheets, fileName); // sent as a download
    }

    public static String writeFile(XSSFWorkbook workBook, Object fileName) throws java.io.IOException {
        return writeFile(workBook, String.valueOf(fileName) + ".xlsx", 7200); // the name callers give, as an .xlsx file
    }
}
