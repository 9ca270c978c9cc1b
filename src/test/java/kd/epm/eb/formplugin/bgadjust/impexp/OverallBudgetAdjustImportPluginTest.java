/*
 * Drives the bill import page through HostRunner with the budget adjustment handlers and checks
 * both what they download and what they save. Each run gets the plugin class, form and app, then
 * data files, then page parameters that name the bill entity, the handler class and its model
 * parameters, and then the events to replay. Its output is one line per thing the page showed.
 * Template tests read the downloaded workbook back from the temp file cache with POI. Import tests
 * look the saved bills up in Store, whose shared static state each helper clears before its run,
 * so no test sees another's bills.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The bill import page creates the adjustment import handler from its class name; the template it downloads has
 * the bill's columns less the hidden ones, with a column for each of the model's user-defined dimensions, titled by it.
 */
class OverallBudgetAdjustImportPluginTest {

    @Test
    void theTemplateHasTheModelsCustomDimensions() throws Exception {
        Store.clear();
        // Output goes to a null stream; the list that run returns is what the test checks. Model
        // data is loaded before the parameters and the download click that use it.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                "kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin", "eb_billimport", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/adjustbill.txt", "IMPENTITYKEY=bgm_adjustbill",
                "IMPORTHANDLERCLASSNAME=" + OverallBudgetAdjustImportPlugin.class.getName(), "IMPPARAMSKEY={model=1L,bizmodel=5L,billtype=2}",
                "click:btndownload");
        // The download is the last thing shown, and the text after its prefix is the temp file
        // cache key of the template.
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[client action] download "), shown.toString());
        List<String> keys = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last.substring("[client action] download ".length()));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // Rows are zero-based: the third row holds the field keys and the fourth their titles.
            Row keyRow = book.getSheetAt(0).getRow(2);
            Row titleRow = book.getSheetAt(0).getRow(3);
            // The key row sets which columns are read; each title comes from the same column index
            // in the title row.
            for (Cell cell : keyRow) {
                keys.add(cell.getStringCellValue());
                titles.add(titleRow.getCell(cell.getColumnIndex()).getStringCellValue());
            }
        }
        // billno, applier, model, billstatus, billtype hidden; the details without budgetdata and customdim3 (two custom
        // dimensions), the group number kept for bill type 2; no entryentity
        assertEquals(List.of("bizmodel.number", "bizmodel.name", "description", "entity.number", "entity.name", "account.number", "account.name",
                "metric.number", "metric.name", "budgetperiod.number", "budgetperiod.name", "customdim1.number", "customdim1.name",
                "customdim2.number", "customdim2.name", "groupnum", "adjustdata"), keys);
        // Index 11 is customdim1.number, 13 is customdim2.number and 15 is groupnum, so each
        // dimension's number column carries its dimension's title.
        assertEquals("Product", titles.get(11));
        assertEquals("Channel", titles.get(13));
        assertEquals("调剂组号", titles.get(15));
    }

    /**
     * A filled template imported: its two bills (three detail rows) pass the handler's checks and are saved; without the
     * business model's views of the user-defined dimensions (rulemodel.txt loaded last) the rows are refused.
     */
    @Test
    void aFilledTemplateIsImportedIntoBills() throws Exception {
        // Loading order matters: the second import below passes the same files with rulemodel.txt
        // last.
        String[] data = {"data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt",
                "data:src/test/resources/runner/applybills/adjustbill.txt"};
        List<String> shown = importWorkbook(data);
        // The last three lines are the success tip, the data returned to the caller and the page
        // closing; the count in the tip is of bills, here two.
        assertEquals(List.of("[success] 成功导入2行数据。", "[return data] IMPORTSUSS", "[close] eb_billimport"), shown.subList(shown.size() - 3, shown.size()));
        List<kd.bos.dataentity.entity.DynamicObject> bills = Store.find("bgm_adjustbill", null, null, 0);
        kd.bos.dataentity.entity.DynamicObject moved = bills.stream().filter(b -> "Move budget".equals(b.getString("description"))).findFirst().orElse(null);
        assertTrue(moved != null && bills.stream().anyMatch(b -> "Second".equals(b.getString("description"))), bills.toString());
        // Move budget holds two of the three detail rows, so the bill Second holds one.
        assertEquals(2, moved.getDynamicObjectCollection("adjdetailentity").size());

        // importWorkbook clears Store first, so the bills saved above are gone before this run.
        shown = importWorkbook(data[0], data[2], data[1]);
        assertEquals("[tip] 成功导入0行数据，存在因错误而未能导入的数据。", shown.get(shown.size() - 2));
        // The one bill left comes from the loaded data; none was imported.
        assertEquals(1, Store.find("bgm_adjustbill", null, null, 0).size());
    }

    /** An adjust bill (bill type 1, the list's default) has no group number column (`applybills/adjustimport1.xlsx`): its two bills are saved. */
    @Test
    void anAdjustBillWithoutGroupNumbersIsImported() throws Exception {
        Store.clear();
        // Bill type 1 in the parameters selects the workbook layout without a group number column.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin",
                "eb_billimport", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt",
                "data:src/test/resources/runner/applybills/adjustbill.txt", "IMPENTITYKEY=bgm_adjustbill", "IMPORTHANDLERCLASSNAME=" + OverallBudgetAdjustImportPlugin.class.getName(),
                "IMPPARAMSKEY={model=1L,bizmodel=5L,billtype=1}", "upload:attachmentpanelap=src/test/resources/runner/applybills/adjustimport1.xlsx", "click:import");
        // Third line from the end, because the return-data and close lines follow the success tip.
        assertEquals("[success] 成功导入2行数据。", shown.get(shown.size() - 3), shown.toString());
        List<String> rows = new ArrayList<>();
        // The filter keeps only type 1 bills, so only the imported bills are listed.
        for (kd.bos.dataentity.entity.DynamicObject bill : Store.find("bgm_adjustbill", new kd.bos.orm.query.QFilter("billtype", "=", "1"), null, 0)) {
            for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection("adjdetailentity")) {
                rows.add(bill.getString("description") + " " + row.getDynamicObject("entity").getString("number") + " "
                        + row.getBigDecimal("adjustdata").stripTrailingZeros().toPlainString());
            }
        }
        // stripTrailingZeros and toPlainString give plain text whatever the stored scale: a stored
        // 12.50 reads 12.5 and -8.00 reads -8.
        assertEquals(List.of("Raise Jan E01 30", "Raise Jan E02 12.5", "Cut E01 -8"), rows);
    }

    /**
     * The expense handler (eb_adjustbill): its template has the bill's columns with a column per user-defined dimension; a
     * filled one is imported into two bills whose rows are the workbook's; an unknown entity in one row is refused by name.
     */
    @Test
    void theExpenseHandlerImportsItsBills() throws Exception {
        // The expense handler's template is downloaded with no workbook uploaded.
        List<String> shown = runExpense("click:btndownload");
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[client action] download "), shown.toString());
        // Row index 3 holds the titles; each member dimension shows its title twice, over its
        // number column and its name column, so thirteen titles cover the thirteen columns.
        assertEquals(List.of("description", "entity", "entity", "account", "account", "period", "period", "Product", "Product",
                "Channel", "Channel", "调剂组号", "adjustdata"), rowOf(last, 3));

        shown = runExpense("upload:attachmentpanelap=src/test/resources/runner/applybills/expenseimport.xlsx", "click:import");
        assertEquals("[success] 成功导入2行数据。", shown.get(shown.size() - 3), shown.toString());
        List<String> rows = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject bill : Store.find("eb_adjustbill", null, null, 0)) {
            for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection("adjdetailentity")) {
                rows.add(bill.getString("description") + " " + row.getDynamicObject("entity").getString("number") + " "
                        + row.getDynamicObject("period").getString("number") + " " + row.getString("groupnum") + " "
                        + row.getBigDecimal("adjustdata").stripTrailingZeros().toPlainString());
            }
        }
        // The first two rows belong to Sample, which comes from the loaded data; the other four
        // are the two imported bills, each pairing a minus and a plus amount under one group
        // number.
        assertEquals(List.of("Sample E01 M01 G1 -10", "Sample E01 M02 G1 10", "Move Jan E01 M01 H1 -20", "Move Jan E02 M01 H1 20",
                "Move Feb E01 M02 H2 -4.5", "Move Feb E02 M02 H2 4.5"), rows);

        // runExpense clears Store again, so this import starts from the loaded data alone.
        shown = runExpense("upload:attachmentpanelap=src/test/resources/runner/applybills/expenseimportbad.xlsx", "click:import");
        assertEquals("[tip] 成功导入1行数据，存在因错误而未能导入的数据。", shown.get(shown.size() - 2), shown.toString());
        // The last line is the download of the error workbook, and its eighth row holds the
        // message naming the unknown entity E09.
        assertTrue(String.join("|", rowOf(shown.get(shown.size() - 1), 7)).contains("E09不存在"), rowOf(shown.get(shown.size() - 1), 7).toString());
        // One bill is loaded and one is imported; the bill with the bad row is not saved.
        assertEquals(2, Store.find("eb_adjustbill", null, null, 0).size());
    }

    /** The expense handler checks the member permission of every bill: with the entity under control and no permission, neither bill is imported. */
    @Test
    void theExpenseHandlerChecksTheMemberPermissionOfEveryBill() throws Exception {
        // The permission data file goes after the shared data and before the upload, so it is in
        // place when the import runs.
        List<String> shown = runExpense("data:src/test/resources/runner/applybills/expenseperm.txt",
                "upload:attachmentpanelap=src/test/resources/runner/applybills/expenseimport.xlsx", "click:import");
        assertEquals("[tip] 成功导入0行数据，存在因错误而未能导入的数据。", shown.get(shown.size() - 2), shown.toString());
        assertEquals(1, Store.find("eb_adjustbill", null, null, 0).size());
    }

    /**
     * Opens the import page for eb_adjustbill with ExpenseBudgetAdjustImportPlugin and no business
     * model in its parameters, then appends the caller's events, which may also be extra data
     * files, after the fixed arguments.
     */
    private static List<String> runExpense(String... events) throws Exception {
        Store.clear();
        List<String> args = new ArrayList<>(List.of("kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin", "eb_billimport", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/adjustbill.txt",
                "data:src/test/resources/runner/applybills/expenseadjust.txt", "data:src/test/resources/runner/applybills/expenseimport.txt", "IMPENTITYKEY=eb_adjustbill",
                "IMPORTHANDLERCLASSNAME=" + ExpenseBudgetAdjustImportPlugin.class.getName(), "IMPPARAMSKEY={model=1L,billtype=2}"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    /**
     * Reads one zero-based row of a downloaded workbook; cell.toString also renders numeric cells,
     * so rows of any cell type come back as text.
     */
    private static List<String> rowOf(String download, int index) throws Exception {
        List<String> cells = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download.substring("[client action] download ".length()));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            for (Cell cell : book.getSheetAt(0).getRow(index)) {
                cells.add(cell.toString());
            }
        }
        return cells;
    }

    /**
     * Imports adjustimport.xlsx with the overall handler and bill type 2, loading the data files
     * in the order the caller gives.
     */
    private static List<String> importWorkbook(String... data) throws Exception {
        Store.clear();
        List<String> args = new ArrayList<>(List.of("kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin", "eb_billimport", "eb"));
        args.addAll(List.of(data));
        args.addAll(List.of("IMPENTITYKEY=bgm_adjustbill", "IMPORTHANDLERCLASSNAME=" + OverallBudgetAdjustImportPlugin.class.getName(),
                "IMPPARAMSKEY={model=1L,bizmodel=5L,billtype=2}", "upload:attachmentpanelap=src/test/resources/runner/applybills/adjustimport.xlsx", "click:import"));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }
}
