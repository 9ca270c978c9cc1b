/*
 * Runs the bill import page with only an entity key and no handler class, so the import engine
 * alone reads the uploaded workbook into eb_adjustbill bills with their detail entries. Each
 * import clears Store, loads the shared model and the bill data, then uploads and clicks import.
 * The tests cover a full import, a bad member number that keeps one bill out while the other is
 * saved, and a file whose missing title rows make the click fail with the page left open.
 */
package kd.epm.eb.formplugin.billimpexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** An uploaded bill file is read by the import engine into bills with their entries and saved; bad input is reported. */
class BillImportTempPluginTest {

    /**
     * Loading the data before the upload is what lets the numbers in the workbook find their
     * members.
     */
    private static List<String> importFile(Path file) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BillImportTempPlugin.class.getName(), "eb_billimport", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/applybills/billimport.txt", "IMPENTITYKEY=eb_adjustbill", "upload:attachmentpanelap=" + file, "click:import");
    }

    @Test
    void importsTheBillsWithTheirEntries() throws Exception {
        List<String> shown = importFile(Path.of("src/test/resources/runner/applybills/billimport.xlsx"));
        assertTrue(shown.contains("[success] 成功导入2行数据。") && shown.contains("[return data] IMPORTSUSS"), shown.toString());
        // Bills are looked up by bill number, so the test does not depend on the order of the
        // saved records.
        DynamicObject bill = Store.find("eb_adjustbill", new QFilter("billno", "=", "AB10"), null, 0).get(0);
        assertEquals("Travel", bill.getString("description"));
        assertEquals(1L, bill.getDynamicObject("model").getLong("id"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("adjdetailentity");
        assertEquals(2, rows.size());
        assertEquals(202L, rows.get(0).getDynamicObject("account").getLong("id"));
        // compareTo ignores scale, so a stored 120.50 still equals 120.5.
        assertEquals(0, new BigDecimal("120.5").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals(201L, rows.get(1).getDynamicObject("account").getLong("id"));
        assertEquals(1, Store.find("eb_adjustbill", new QFilter("billno", "=", "AB11"), null, 0).size());
    }

    @Test
    void anUnknownNumberKeepsItsBillOut() throws Exception {
        // Copies the sample workbook to a temp file and puts A99 in the fourth column of its
        // seventh row, a row of bill AB11.
        Path file = Files.createTempFile("bill", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Path.of("src/test/resources/runner/applybills/billimport.xlsx"))); OutputStream out = Files.newOutputStream(file)) {
            book.getSheetAt(0).getRow(6).getCell(3).setCellValue("A99");
            book.write(out);
        }
        List<String> shown = importFile(file);
        assertTrue(shown.contains("[tip] 成功导入1行数据，存在因错误而未能导入的数据。"), shown.toString());
        // The rows that were not imported come back as a workbook offered for download.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[client action] download ")), shown.toString());
        assertEquals(1, Store.find("eb_adjustbill", new QFilter("billno", "=", "AB10"), null, 0).size());
        assertTrue(Store.find("eb_adjustbill", new QFilter("billno", "=", "AB11"), null, 0).isEmpty());
    }

    @Test
    void uploadedFileWithoutTitleRowsIsRejected() throws Exception {
        Store.clear();
        Path file = Files.createTempFile("bill", ".xlsx");
        // The only cell is the entity key in the first row, so the sheet has none of the title
        // rows that the engine reads next.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            book.createSheet("Bills").createRow(0).createCell(0).setCellValue("eb_adjustbill");
            book.write(out);
        }
        // No data files are needed, because the check fails before any member lookup.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BillImportTempPlugin.class.getName(), "eb_billimport", "eb", "IMPENTITYKEY=eb_adjustbill",
                "upload:attachmentpanelap=" + file, "click:import");
        assertTrue(shown.contains("[exception] click: 缺少列标题行"), shown.toString());
        // The failure leaves the page open rather than closing it with partial data.
        assertTrue(shown.stream().noneMatch(s -> s.startsWith("[close]")), shown.toString());
    }
}
