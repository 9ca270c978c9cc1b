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

/** Importing report workbooks as the background task the host starts. */
class BgmReportImportDataTaskTest {

    /** Runs the task on one uploaded workbook with the given sheets and returns the data it reports. */
    static String importWorkbook(String maxSheets, String... sheetNames) throws Exception {
        // Each sheet holds only "not a template" in its first cell, so no sheet matches a
        // template.
        Store.clear();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (String name : sheetNames) {
                workbook.createSheet(name).createRow(0).createCell(0).setCellValue("not a template");
            }
            workbook.write(bytes);
        }
        // The workbook is kept for 3600 seconds and passed to the task as a JSON array of one URL.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("budget.xlsx", new ByteArrayInputStream(bytes.toByteArray()), 3600);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The task reports its data on System.out. The finally restores System.out even when the
        // run throws, so later tests are not left writing into this buffer.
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
        // The log status is stored as the enum's index in text form.
        org.junit.jupiter.api.Assertions.assertEquals(kd.epm.eb.common.enums.status.ExportFileStatusEnum.IMPORT_FAIL.getIndex(), log.getString("status"));
        org.junit.jupiter.api.Assertions.assertEquals("导入失败，详情查看错误日志。", log.getString("errormsg"));
    }

    /** A sheet of the user's named like the error workbook's own sheet: the error workbook is still built, with the import's message. */
    @Test
    void aSheetNamedErrorsStillGetsTheErrorWorkbook() throws Exception {
        String data = importWorkbook("10", "errors");
        assertTrue(data.contains("success=false") && data.contains("导入失败，详情查看错误日志。"), data);
    }

    @Test
    void aWorkbookWithTooManySheetsIsRefused() throws Exception {
        // Three sheets against a limit of 2 are refused; the message names the file, the limit and
        // the count.
        String data = importWorkbook("2", "A", "B", "C");
        assertTrue(data.contains("每个Excel最大允许导入2个Sheet页签，budget.xlsx存在3个Sheet页签。"), data);
    }

    /** Exports the two reports of template FT01 from the export form (with the given data files) and returns its log row. */
    static kd.bos.dataentity.entity.DynamicObject exportTwoReports(String... data) throws Exception {
        Store.clear();
        // A mutable list, because the data files are inserted into it below.
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of(
                kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin.class.getName(), "bgm_exportreportdata", "bgm", "model=9L", "period=402L", "dataType=602L",
                "version=502L", "reportProcessIdSet=[3000000701,3000000702]", "exportType=EXPORT_DATA",
                "processtype=" + kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(kd.epm.eb.common.enums.ProcessTypeEnum.REPORT),
                "init:isexportdata=true", "init:exporttimout=300", "item:btn_export"));
        // The data files go in from index 3, after the plug-in, form id and app, in the order
        // given.
        for (int i = 0; i < data.length; i++) {
            args.add(3 + i, "data:src/test/resources/runner/reports/" + data[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The runner's output is kept here because the submit message is checked.
        new HostRunner(new PrintStream(out, true, StandardCharsets.UTF_8)).run(args.toArray(new String[0]));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[success] 报表导出任务已成功提交，请注意下载列表中的导出进度。"), out.toString(StandardCharsets.UTF_8));
        return Store.find("eb_exportfilelist", null, null, 0).get(0);
    }

    /**
     * The export task is queued with a request per report and run at once: both reports get their report plug-in built
     * from the template model; the spread module's POI rendering (not stood in) gives no workbook, so the task fails: nothing to export.
     */
    @Test
    void exportingTwoReportsQueuesAndRunsTheTask() throws Exception {
        kd.bos.dataentity.entity.DynamicObject log = exportTwoReports("export.txt", "export-preview.txt");
        String message = log.getString("message");
        assertTrue(message.contains("\"processId\":3000000701") && message.contains("\"processId\":3000000702")
                && message.contains("Head office") && message.contains("Branch"), message);
        org.junit.jupiter.api.Assertions.assertEquals("0", log.getString("filetype"));
        org.junit.jupiter.api.Assertions.assertEquals(kd.epm.eb.common.enums.status.ExportFileStatusEnum.EXPORT_FAIL.getIndex(), log.getString("status"));
        assertTrue(log.getString("errormsg").contains("暂无可导出报表。"), log.getString("errormsg"));
    }

    /** A template never previewed: the task fails and its log row keeps the code's own message. */
    @Test
    void exportingAnUnpreviewedTemplateFails() throws Exception {
        kd.bos.dataentity.entity.DynamicObject log = exportTwoReports("export.txt");
        org.junit.jupiter.api.Assertions.assertEquals(kd.epm.eb.common.enums.status.ExportFileStatusEnum.EXPORT_FAIL.getIndex(), log.getString("status"));
        assertTrue(log.getString("errormsg").contains("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。"), log.getString("errormsg"));
    }

    /** The last two of five queued exports cancelled from the export list: the three still queued keep their places, one order each (1, 2, 3). */
    @Test
    void cancellingQueuedExportsLeavesTheOthersOneOrderEach() throws Exception {
        Store.clear();
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(kd.epm.eb.formplugin.report.excel.ExportFileListPlugin.class.getName(),
                "eb_exportfilelist", "bgm", "data:src/test/resources/runner/reports/exportqueue.txt", "select:8805,8806", "item:btn_cancelexport");
        // Only rows still in status 6 are read, ordered by id. 8805 and 8806 were cancelled, so
        // 8802 to 8804 are left with orders 1, 2 and 3 and no gap.
        java.util.List<String> orders = Store.find("eb_exportfilelist", new kd.bos.orm.query.QFilter("status", "=", "6"), "id", 0).stream()
                .map(o -> o.getPkValue() + ":" + o.getInt("order")).toList();
        org.junit.jupiter.api.Assertions.assertEquals(java.util.List.of("8802:1", "8803:2", "8804:3"), orders);
    }
}
