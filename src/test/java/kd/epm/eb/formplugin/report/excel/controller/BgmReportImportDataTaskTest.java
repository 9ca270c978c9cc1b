package kd.epm.eb.formplugin.report.excel.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** Job 30: importing report workbooks as the background task the host starts. */
class BgmReportImportDataTaskTest {

    /** Runs the task on one uploaded workbook with the given sheets and returns the data it reports. */
    static String importWorkbook(String maxSheets, String... sheetNames) throws Exception {
        Store.clear();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (String name : sheetNames) {
                workbook.createSheet(name).createRow(0).createCell(0).setCellValue("not a template");
            }
            workbook.write(bytes);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("budget.xlsx", new ByteArrayInputStream(bytes.toByteArray()), 3600);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmReportImportDataTask.class.getName(),
                    "bgm_reportimport", "bgm", "fileUrl=[\"" + url + "\"]", "maxsheet=" + maxSheets);
        } finally {
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aSheetThatIsNoTemplateFailsTheImport() throws Exception {
        String data = importWorkbook("10", "Sheet1");
        assertTrue(data.contains("success=false") && data.contains("导入失败，详情查看错误日志。"), data);
        // the import log row (saved through the ORM, updated by the task's SQL) ends failed, with the error
        kd.bos.dataentity.entity.DynamicObject log = Store.find("eb_exportfilelist", null, null, 0).get(0);
        org.junit.jupiter.api.Assertions.assertEquals(kd.epm.eb.common.enums.status.ExportFileStatusEnum.IMPORT_FAIL.getIndex(), log.getString("status"));
        org.junit.jupiter.api.Assertions.assertEquals("导入失败，详情查看错误日志。", log.getString("errormsg"));
    }

    @Test
    void aWorkbookWithTooManySheetsIsRefused() throws Exception {
        String data = importWorkbook("2", "A", "B", "C");
        assertTrue(data.contains("每个Excel最大允许导入2个Sheet页签，budget.xlsx存在3个Sheet页签。"), data);
    }
}
