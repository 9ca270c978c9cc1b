package kd.epm.eb.formplugin.billimpexp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** Job 51: an uploaded bill file is read by the import engine, which rejects a sheet without its column title rows. */
class BillImportTempPluginTest {

    @Test
    void uploadedFileWithoutTitleRowsIsRejected() throws Exception {
        Store.clear();
        Path file = Files.createTempFile("bill", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            book.createSheet("Bills").createRow(0).createCell(0).setCellValue("eb_adjustbill");
            book.write(out);
        }
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BillImportTempPlugin.class.getName(), "eb_billimport", "eb", "IMPENTITYKEY=eb_adjustbill",
                "upload:attachmentpanelap=" + file, "click:import");
        assertTrue(shown.contains("[exception] click: 缺少列标题行"), shown.toString());
        assertTrue(shown.stream().noneMatch(s -> s.startsWith("[close]")), shown.toString());
    }
}
