package kd.epm.eb.formplugin.applybill.fileImport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** Job 44: an uploaded workbook whose sheet names a template the bill doesn't use fails the import with the error file. */
class BgApplyBillDataImportPluginTest {

    @Test
    void sheetOfAnUnknownTemplateFailsTheImport() throws Exception {
        Store.clear();
        Path file = Files.createTempFile("applybill", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFRow row = book.createSheet("Travel").createRow(0);
            row.createCell(0).setCellValue("#kingdee#");
            row.createCell(1).setCellValue("#AT99#");
            book.write(out);
        }
        Map<String, Long> templates = new HashMap<>();
        templates.put("entryentity1", 701L);
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplyBillDataImportPlugin.class.getName(), "eb_bgapplybillimport", "eb",
                "data:src/test/resources/runner/p5/applytemplate.txt", "model=1L", "templates=" + ObjectSerialUtil.toByteSerialized(templates),
                "upload:attachmentpanelap=" + file, "click:btnok");
        assertTrue(shown.contains("[tip] 导入失败，请查看错误日志。"), shown.toString());
        assertTrue(shown.stream().noneMatch(s -> s.startsWith("[return data]") || s.startsWith("[failed]")), shown.toString());
    }
}
