package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The adjustment bill list (behind the licence, tried from behind it) exports the selected bills with the
 * columns of their import handler.
 */
class AdjustBillListPluginTest {

    @Test
    void theSelectedBillsAreExportedWithTheImportColumns() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // This run is refused at preOpenForm, but it loads the data files into the store that the
        // plugin uses below.
        List<String> shown = runner.run(AdjustBillListPlugin.class.getName(), "bgm_adjustbill", "bgm", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/adjustbill.txt",
                "data:src/test/resources/runner/applybills/adjustexport.txt");
        assertTrue(shown.get(shown.size() - 1).startsWith("[refused] No licence for app bgm"), shown.toString());
        // the handlers past preOpenForm, on a list view of the runner with the model and business model chosen and two bills selected
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("bgm_adjustbill");
        p.setAppId("bgm");
        // Any page id will do; this view is not opened by the host.
        p.setPageId("behind-the-licence");
        RunnerView view = new RunnerView(runner, p, "bgm_adjustbill");
        AdjustBillListPlugin plugin = new AdjustBillListPlugin();
        plugin.setView(view);
        // setView, initialize and then registerListener, in the order the host calls them before
        // any event reaches the plugin.
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        // The page cache holds strings, so the model id 1 and business model id 5 are put as text.
        view.getPageCache().put("KEY_MODEL_ID", "1");
        view.getPageCache().put("KEY_BUSMODEL_ID", "5");
        // Bills 75 and 76 are selected, as the list would pass them to the export.
        for (long id : new long[] {75L, 76L}) {
            ListSelectedRow row = new ListSelectedRow(id);
            view.getSelectedRows().add(row);
        }
        Toolbar toolbar = new Toolbar();
        // The item click is raised from a toolbar with the key "toolbarap".
        toolbar.setKey("toolbarap");
        plugin.itemClick(new ItemClickEvent(toolbar, "btn_export", "btn_export"));
        shown = runner.shown();
        assertTrue(shown.contains("[success] 成功导出2行数据。"), shown.toString());
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[client action] download "), shown.toString());
        List<String> keys = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last.substring("[client action] download ".length()));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 2 of the template holds the field keys, which name the columns read below.
            sheet.getRow(2).forEach(c -> keys.add(c.getStringCellValue()));
            // Data starts at row 4. getLastRowNum is the 0-based index of the last row, hence <=.
            for (int i = 4; i <= sheet.getLastRowNum(); i++) {
                Row r = sheet.getRow(i);
                List<String> values = new ArrayList<>();
                // A missing cell reads as "", so each row keeps the width of the key row.
                keys.forEach(k -> values.add(r.getCell(keys.indexOf(k)) == null ? "" : r.getCell(keys.indexOf(k)).toString()));
                rows.add(values);
            }
        }
        // the import's columns (base data by number and name): no billno, applier, model, status or internal entry; two
        // user-defined dimensions; an adjust bill (form type 1) without the group number; a row per detail, the head on each
        // bill's first row; the row without a channel takes the Channel dimension's "none" member and keeps its amount
        assertEquals(List.of("bizmodel.number", "bizmodel.name", "description", "entity.number", "entity.name", "account.number", "account.name",
                "metric.number", "metric.name", "budgetperiod.number", "budgetperiod.name", "customdim1.number", "customdim1.name",
                "customdim2.number", "customdim2.name", "adjustdata"), keys);
        // Two bills give three rows: the first bill has one detail; the second has two, with its
        // head filled only on its first row.
        assertEquals(List.of(List.of("BM01", "Business model 1", "Sample", "E01", "Head office", "A01", "Revenue", "Money", "Money", "FY2026", "FY2026", "P01", "Bikes", "C01", "Online", "10.00"),
                List.of("BM01", "Business model 1", "Second", "E01", "Head office", "A01", "Revenue", "Money", "Money", "FY2026", "FY2026", "P01", "Bikes", "C01", "Online", "-20.00"),
                List.of("", "", "", "E02", "Branch", "A01", "Revenue", "Money", "Money", "FY2026", "FY2026", "P01", "Bikes", "ChannelNone", "No channel", "20.00")), rows);
    }
}
