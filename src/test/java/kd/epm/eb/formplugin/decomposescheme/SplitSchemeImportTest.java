/*
 * Runs the split scheme import form through HostRunner. The arguments give the plugin class, the
 * form id, the app, data files, an upload of a workbook, and the click on btnok that reads the
 * upload and saves. Results are checked in Store: the saved scheme's fields, and its rowsdata JSON
 * turned back into a DecpStepManager. The template test reuses one runner across three runs, and
 * Store is not cleared between them, so records loaded in the first run still serve the later
 * ones.
 */
package kd.epm.eb.formplugin.decomposescheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepManager;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** Split schemes: an uploaded scheme file is read on confirm and saved with its steps; a scheme of an unknown model is reported per file and nothing is saved. */
class SplitSchemeImportTest {

    @Test
    void importsTheSchemeWithItsSteps() throws Exception {
        Store.clear();
        // The events run in order: the data loads, the workbook is attached to attachmentpanelap,
        // and btnok confirms the import.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                SplitSchemeImport.class.getName(), "eb_splitschemeimport", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/applybills/splitscheme.txt", "upload:attachmentpanelap=src/test/resources/runner/applybills/splitscheme.xlsx", "click:btnok");
        assertTrue(shown.contains("[return data] ok"), shown.toString());
        List<DynamicObject> saved = Store.find("eb_decomposescheme", null, null, 0);
        assertEquals(1, saved.size());
        DynamicObject scheme = saved.get(0);
        assertEquals("DS01", scheme.getString("number"));
        assertEquals(1L, scheme.getLong("model"));
        assertEquals(5L, scheme.getLong("bizctrlrange"));
        assertEquals(102L, scheme.getLong("releaseorg"));
        DecpStepManager steps = SerializationUtils.fromJsonString(scheme.getString("rowsdata"), DecpStepManager.class);
        assertEquals(List.of("step1", "step2"), steps.getStepKeys());
        // Index 0 is step1. Its second row ends the split there, with decompose org 103 and two
        // charge persons.
        DecpRowData second = steps.getStepDataByIndex(0).getRowDataList().get(1);
        assertEquals(103L, second.getDecpOrgId());
        assertEquals(List.of(1L, 2L), second.getChargePersonsId());
        assertFalse(second.isHasNextStep());
    }

    @Test
    void theDownloadedTemplateIsFilledInAndImported() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        List<String> shown = runner.run(SplitSchemeImport.class.getName(), "eb_splitschemeimport", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/applybills/splitscheme.txt", "click:btndwntemp");
        // The last shown line is the download action, and the text after its prefix is the temp
        // file cache key of the template.
        String url = shown.get(shown.size() - 1).substring("[client action] download ".length());
        // the template as it is: its head row is empty
        shown = runner.run(SplitSchemeImport.class.getName(), "eb_splitschemeimport", "eb", "upload:attachmentpanelap=" + url, "click:btnok");
        // The empty template fails on its missing number, and the message names the template's
        // file together with the reason.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[message] 导入已完成，但存在导入失败的文件。 | 分解方案导入模板.xlsx : 编码不能为空")), shown.toString());
        Path file = Files.createTempFile("splitscheme", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
                OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = book.getSheet("Sheet1");
            // Row 2, cell 0 holds the number caption, so the head values go in row 3.
            assertEquals("编码", sheet.getRow(2).getCell(0).getStringCellValue());
            // In each array the first entry is a zero-based sheet row, and the others are cell
            // values from column 0 onward. For example, row 7 gets E01 in column 0, E02 in column
            // 2, "admin,u2" in column 4 and "true" in column 6. These rows have to exist in the
            // template already, because getRow is used and not createRow.
            String[][] rows = {{"3", "DS02", "Split 2", "M01", "", "1", "", "BM01"}, {"5", "step1", "First"}, {"7", "E01", "", "E02", "", "admin,u2", "", "true"},
                    {"9", "step2", "Second"}, {"11", "E02", "", "E01", "", "u2", "", "false"}};
            for (String[] row : rows) {
                for (int c = 1; c < row.length; c++) {
                    sheet.getRow(Integer.parseInt(row[0])).createCell(c - 1).setCellValue(row[c]);
                }
            }
            book.write(out);
        }
        shown = runner.run(SplitSchemeImport.class.getName(), "eb_splitschemeimport", "eb", "upload:attachmentpanelap=" + file, "click:btnok");
        assertTrue(shown.contains("[return data] ok"), shown.toString());
        DynamicObject scheme = Store.find("eb_decomposescheme", new kd.bos.orm.query.QFilter("number", "=", "DS02"), null, 0).get(0);
        DecpStepManager steps = SerializationUtils.fromJsonString(scheme.getString("rowsdata"), DecpStepManager.class);
        assertEquals(List.of("step1", "step2"), steps.getStepKeys());
        // The persons cell "admin,u2" resolves to the user ids 1 and 2, kept in that order.
        assertEquals(List.of(1L, 2L), steps.getStepDataByIndex(0).getRowDataList().get(0).getChargePersonsId());
        assertEquals(102L, scheme.getLong("releaseorg"));
        Files.delete(file);
    }

    @Test
    void uploadedSchemeOfAnUnknownModelIsReported() throws Exception {
        Store.clear();
        Path file = Files.createTempFile("splitscheme", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = book.createSheet("Sheet1");
            // The minimal sheet has a marker row, a caption row, and a value row with number S01,
            // a name and model code M99. No model with that code is in Store, because it was
            // cleared and no data was loaded.
            sheet.createRow(0).createCell(0).setCellValue("SCHEME_HEAD");
            sheet.createRow(1).createCell(0).setCellValue("number");
            sheet.createRow(2).createCell(0).setCellValue("S01");
            sheet.getRow(2).createCell(1).setCellValue("Split 1");
            sheet.getRow(2).createCell(2).setCellValue("M99");
            book.write(out);
        }
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                SplitSchemeImport.class.getName(), "eb_splitschemeimport", "eb", "upload:attachmentpanelap=" + file, "click:btnok");
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[message] 导入已完成，但存在导入失败的文件。") && s.contains(file.getFileName() + " : 编码为M99 的体系不存在。")), shown.toString());
        // The failed file leaves Store without any scheme.
        assertTrue(Store.find("eb_decomposescheme", null, null, 0).isEmpty());
    }
}
