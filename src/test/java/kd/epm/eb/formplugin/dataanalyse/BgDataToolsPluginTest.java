/*
 * Drives the data tools and data analysis form plug-ins through HostRunner, replaying a scripted
 * list of host events and checking both the lines the run shows and what Store holds afterwards.
 * run clears Store before each run, so every test starts from the cube file alone, and puts the
 * plug-in class, the form id and app "eb" in front of the events. with puts the shared model,
 * business model, data set and first member selection in front of a test's own events. Log and
 * recover, query and export, and zero then delete are each checked against particular cells and
 * log records by id.
 */
package kd.epm.eb.formplugin.dataanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-ins through the runner on the cube cells and change log of the OLAP stand-in. */
class BgDataToolsPluginTest {

    static final String DATA = "data:src/test/resources/runner/data/cube.txt";
    /**
     * The runner plays these events in order: the three change events choose the model, business
     * model and data set by id, then the first dimensions row is picked and its member selection
     * closes with record 512.
     */
    static final String[] RANGE = {DATA, "change:model=@epm_model:5", "change:busmodel=@eb_businessmodel:61", "change:dataset=@eb_dataset:51",
            "rows:dimensions=0", "closed:selectmembers=rows:512"};

    /**
     * Store.clear runs first so that cells and logs written by an earlier test do not leak in. The
     * runner's printed output goes to a null stream, and only the returned list of shown lines is
     * used.
     */
    static List<String> run(String plugin, String form, String... args) throws Exception {
        Store.clear();
        List<String> all = new java.util.ArrayList<>(List.of(plugin, form, "eb"));
        all.addAll(List.of(args));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(all.toArray(new String[0]));
    }

    /**
     * Returns RANGE followed by the extra events, so the range selection is always replayed before
     * any click in more.
     */
    static String[] with(String... more) {
        List<String> args = new java.util.ArrayList<>(List.of(RANGE));
        args.addAll(List.of(more));
        return args.toArray(new String[0]);
    }

    @Test
    void backupAndLogNeedAModel() throws Exception {
        // DATA is loaded but no model is changed, so both buttons are pressed without one. A count
        // of 2 means each button showed the tip once and neither skipped it.
        List<String> shown = run(BgDataToolsPlugin.class.getName(), "eb_datatools", DATA, "item:btnbackup", "item:btnquerylog");
        assertEquals(2, shown.stream().filter("[tip] 请选择体系"::equals).count(), shown.toString());
    }

    /** The change log of the picked entity lists newest first; restoring the older row writes its value back and logs it. */
    @Test
    void logListsChangesAndRecoverWritesTheValueBack() throws Exception {
        // rows:logs=1 picks the second listed log row. With newest first, that is the older 90.00
        // change, which is then restored once the confirm is answered.
        List<String> shown = run(BgDataToolsPlugin.class.getName(), "eb_datatools", with("init:logsize=int:10", "item:btnquerylog",
                "rows:logs=1", "item:btnrecoverdata", "confirm:Yes"));
        List<String> logs = shown.stream().filter(s -> s.startsWith("[grid row] logs")).collect(Collectors.toList());
        assertEquals(2, logs.size(), shown.toString());
        assertTrue(logs.get(0).contains("value=100.00") && logs.get(0).contains("member=E01,A01,ACTUAL,Money"));
        assertTrue(logs.get(1).contains("value=90.00") && logs.get(1).contains("traceid=a1"));
        assertTrue(shown.contains("[success] 数据恢复操作完成。"));
        // Cell 551 held 100.00 before the recovery. compareTo is used so that the value matches
        // whatever its scale.
        assertEquals(0, new BigDecimal("90.00").compareTo((BigDecimal) Store.byId("shrek_cell", 551L).get("FMONEY")));
        assertEquals(4, Store.find("shrek_log", null, null, 0).size());
    }

    /** The analysis query lists the cells of the picked entity; the export writes them into a workbook. */
    @Test
    void analysisListsAndExportsTheCells() throws Exception {
        List<String> shown = run(BgDataAnalysePlugin.class.getName(), "eb_dataanalyse", with("item:btnquerydata", "item:btnexportfile"));
        List<String> rows = shown.stream().filter(s -> s.startsWith("[grid row] entryentity")).collect(Collectors.toList());
        assertEquals(3, rows.size(), shown.toString());
        assertTrue(rows.get(2).contains("value=120.00") && rows.get(2).contains("BUDGET"));
        // The export's download action must be the last shown line. The text after its prefix is
        // the temp file cache key that is read back below.
        String url = shown.get(shown.size() - 1).substring("[client action] download ".length());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so rows 0 to 3 exist. Row 3, column 2 holds the value
            // of the 120.00 BUDGET cell, written as a string.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("120.00", sheet.getRow(3).getCell(2).getStringCellValue());
        }
    }

    /** Zeroing sets the cells of the picked entity and version to 0; deleting removes them; other cells stay; no version: its tip. */
    @Test
    void zeroThenDeleteTheCellsOfTheRange() throws Exception {
        // Clear data is clicked while only the first dimension row is picked, which gives the
        // version tip. The second dimension row is then picked with 531, and set-to-zero is
        // confirmed.
        List<String> shown = run(BgDataAnalysePlugin.class.getName(), "eb_dataanalyse", with("item:btncleardata", "rows:dimensions=2",
                "closed:selectmembers=rows:531", "item:btnsetzero", "confirm:Yes"));
        assertTrue(shown.contains("[tip] 请选择需要处理的版本。"), shown.toString());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Store.byId("shrek_cell", 551L).get("FMONEY")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Store.byId("shrek_cell", 552L).get("FMONEY")));
        // Cell 554 lies outside the picked entity and version, so it keeps 120.00.
        assertEquals(0, new BigDecimal("120.00").compareTo((BigDecimal) Store.byId("shrek_cell", 554L).get("FMONEY")));
        // This second run uses a fresh HostRunner without Store.clear, so it sees the zeroed
        // cells. It repeats the range events by hand, with both selections set, before clear data
        // is confirmed.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(new String[] {BgDataAnalysePlugin.class.getName(),
                "eb_dataanalyse", "eb", "change:model=@epm_model:5", "change:busmodel=@eb_businessmodel:61", "change:dataset=@eb_dataset:51",
                "rows:dimensions=0", "closed:selectmembers=rows:512", "rows:dimensions=2", "closed:selectmembers=rows:531", "item:btncleardata", "confirm:Yes"});
        assertTrue(Store.byId("shrek_cell", 551L) == null && Store.byId("shrek_cell", 552L) == null, shown.toString());
        // Two cells remain in the store once 551 and 552 are deleted.
        assertEquals(2, Store.find("shrek_cell", null, null, 0).size());
    }
}
