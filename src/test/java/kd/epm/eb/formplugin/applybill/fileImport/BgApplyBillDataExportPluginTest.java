package kd.epm.eb.formplugin.applybill.fileImport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew;
import kd.epm.eb.formplugin.applybill.BgCollectBillPlugin;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * An apply bill's export: a sheet per template with its hidden dimension, the column dimensions of its amount and
 * a row per entry row with the row's account and the amount read back from the cube; a collect bill's export has a row per
 * row of the apply bills it collects.
 */
class BgApplyBillDataExportPluginTest {

    /** A new apply bill saved with two rows (A01 100, A02 40) and exported: the workbook's temp-file key. */
    static String exportedBill() throws Exception {
        // Each run starts from an empty store. This helper is also called from the import test, so
        // it must not rely on anything an earlier test left behind.
        Store.clear();
        // The save comes before the export. The export reads the amounts back from the cube, which
        // holds the bill's 100 and 40 only after the save.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplyBillPluginNew.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt", "data:src/test/resources/runner/applybills/applyexport.txt",
                "modelId=1L", "orgId=102L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L", "page:tabap=tabentryentity1",
                "default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false", "change:entryentity1[0].h_acc=@epm_accountmembertree:202", "change:entryentity1[0].h_amt=100",
                "change:entryentity1[1].h_acc=@epm_accountmembertree:203", "change:entryentity1[1].h_amt=40", "op:save", "op:export");
        // The download is the last thing shown. The text after the prefix is the key of the
        // workbook in the temp-file cache.
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[client action] download "), shown.toString());
        return last.substring("[client action] download ".length());
    }

    @Test
    void theBillsRowsAreExportedWithTheirAmounts() throws Exception {
        // The try closes both the cached stream and the workbook.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(exportedBill());
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("Travel", sheet.getSheetName());
            // the hidden Entity E01, the amount's column dimension Metric Money, then the column keys and a row per entry row
            assertEquals(List.of("#隐藏维度", "Entity#Entity"), texts(sheet.getRow(3)));
            // Row.forEach visits only the cells that exist, so this index counts present cells,
            // not columns. Only the member cell is compared.
            assertEquals(List.of("Head office#E01"), texts(sheet.getRow(4)).subList(1, 2));
            assertEquals(List.of("Metric#Metric", "Money#Money"), texts(sheet.getRow(6)));
            assertEquals(List.of("Account.number", "Account.name", "h_amt"), texts(sheet.getRow(7)));
            // Row 8, between the column keys and the first entry row, is not compared.
            assertEquals(List.of("A01", "Revenue", "100"), texts(sheet.getRow(9)));
            assertEquals(List.of("A02", "Cost", "40"), texts(sheet.getRow(10)));
            // The last row is 10: exactly the two entry rows, with no total or blank row after
            // them.
            assertEquals(10, sheet.getLastRowNum());
        }
    }

    /** The collect bill of All entities exports the rows of the apply bills it collects. */
    @Test
    void theCollectBillExportsTheCollectedRows() throws Exception {
        // The store is emptied again, because exportedBill's records would otherwise add bills to
        // the collect.
        Store.clear();
        // The collect organisation is set before the save, since a collect bill saved without one
        // is refused.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgCollectBillPlugin.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt", "data:src/test/resources/runner/applybills/collect.txt",
                "data:src/test/resources/runner/applybills/applyexport.txt", "data:src/test/resources/runner/applybills/collectexport.txt", "modelId=1L", "orgId=101L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L",
                "bill_type=COLLECY", "page:tabap=tabentryentity1", "default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false", "change:collectorg=@epm_entitymembertree:101", "op:save", "op:export");
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[client action] download "), shown.toString());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last.substring("[client action] download ".length()));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // a row per row of the collected bills APB-001 (A01, A02) and APB-002 (A01), each amount read from the cube at the
            // template's hidden Entity E01
            assertEquals(List.of("Account.number", "Account.name", "h_amt"), texts(sheet.getRow(7)));
            // The rows are not merged by account, so A01 appears once per collected bill. They
            // come in the order of the collected bills.
            assertEquals(List.of(List.of("A01", "Revenue", "100"), List.of("A02", "Cost", "40"), List.of("A01", "Revenue", "100")),
                    List.of(texts(sheet.getRow(9)), texts(sheet.getRow(10)), texts(sheet.getRow(11))));
            // The last row is 11: rows 9 to 11 and nothing after them.
            assertEquals(11, sheet.getLastRowNum());
        }
    }

    /**
     * The cells are compared as their toString texts, so "100" here means the cell holds that
     * text. Missing cells are skipped, not given as blanks.
     */
    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        row.forEach(c -> texts.add(c.toString()));
        return texts;
    }
}
