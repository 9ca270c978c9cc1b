package kd.epm.eb.formplugin.adjustrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The adjustment history panel lists the adjust records of the clicked page members; without its cell it says so. */
class AdjustRecordPluginTest {

    /**
     * Run with none of the panel's page parameters: its afterCreateNewData fails, and the runner
     * reports the failure as an exception line naming that handler.
     */
    @Test
    void needsThePageParameters() throws Exception {
        // Store is shared by every run in the JVM, so each test empties it first to keep out
        // records another test saved.
        Store.clear();
        // The runner's own printing is discarded; only the returned lines are checked.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                AdjustRecordPlugin.class.getName(), "eb_adjustrecord", "eb");
        assertTrue(shown.contains("[exception] afterCreateNewData: 获取页面配置参数失败，请退出面板重试。"), shown.toString());
    }

    @Test
    void listsTheRecordsOfThePageMembers() throws Exception {
        Store.clear();
        // Each dimMembers entry is one member combination given as a JSON string, and memberPos
        // holds its cell at the same index. The steps pick record 0, then its step 0, then click
        // download.
        List<String> shown = panel(List.of(),
                "adjustRecordParam={\"dimMembers\":[\"{\\\"Entity\\\":\\\"E01\\\",\\\"Account\\\":\\\"A01\\\",\\\"Metric\\\":\\\"Money\\\"}\"],\"memberPos\":[\"B3\"]}", "rows:entryentity=0",
                "rows:adjdetaiilentry=0", "click:download");
        // the two records of E01, the clicked one at its cell; E02's record is not listed
        assertTrue(shown.contains("[value] id[0] = 61") && shown.contains("[value] celllog[0] = B3") && shown.contains("[value] adjdimension[0] = Head office;Revenue"), shown.toString());
        // The later amount is the amount before plus the adjustment: 100 + 20 = 120.
        assertTrue(shown.contains("[value] data[0] = 100") && shown.contains("[value] adjamount[0] = 20") && shown.contains("[value] lateramount[0] = 120"), shown.toString());
        assertTrue(shown.contains("[value] id[1] = 62") && shown.contains("[value] lateramount[1] = 45"), shown.toString());
        // Record 63 belongs to E02, and the page member is E01, so only two rows are listed.
        assertTrue(shown.stream().noneMatch(l -> l.equals("[value] id[2] = 63") || l.startsWith("[failed]")), shown.toString());
        // the first record clicked: its adjustment steps below
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] adjdetaiilentry[0] {adjago=100, adjvalue=20, adjlater=120, entryid=611,")), shown.toString());
        // the step's row stays selected (the grid's hyperlink listener gets no row click): its steps' workbook, then a zip of its attachments
        // (not those of record 62's step) is downloaded
        String last = shown.get(shown.size() - 1);
        // The workbook download comes first and the zip last, so the zip is always read from the
        // final line.
        assertTrue(shown.get(shown.size() - 2).startsWith("[client action] download ") && last.startsWith("[client action] download "), shown.toString());
        Map<String, String> files = new LinkedHashMap<>();
        // The text after the download prefix is the key of the file in the temp file cache.
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last.substring("[client action] download ".length())))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // On a ZipInputStream, readAllBytes reads only the current entry.
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Map.equals ignores order, so this checks the files' names and contents, not their order
        // in the zip.
        assertEquals(Map.of("Basis.csv", "account,amount\nA01,20\n", "Quote.csv", "supplier,price\nS01,120\n"), files);
    }

    /** A record of a rate metric shows its amounts as percentages of the stored rates. */
    @Test
    void showsTheRatesOfARateMetricAsPercentages() throws Exception {
        Store.clear();
        List<String> shown = panel(List.of("data:src/test/resources/runner/applybills/adjustrate.txt"),
                "adjustRecordParam={\"dimMembers\":[\"{\\\"Entity\\\":\\\"E01\\\",\\\"Account\\\":\\\"A01\\\",\\\"Metric\\\":\\\"Rate\\\"}\"],\"memberPos\":[\"B4\"]}");
        // the stored rates 0.1234 before and 0.1334 after
        assertTrue(shown.contains("[value] data[2] = 12.34%") && shown.contains("[value] lateramount[2] = 13.34%"), shown.toString());
    }

    /** The panel on the records of adjustrecord.txt and the data files given, for page member E01, then the steps. */
    private static List<String> panel(List<String> data, String... steps) throws Exception {
        // The plugin, its form and app come first, then data files that are loaded in the order
        // given. The records file comes after the model files it refers to.
        List<String> args = new ArrayList<>(List.of(AdjustRecordPlugin.class.getName(), "eb_adjustrecord", "eb", "data:src/test/resources/runner/shared/rulemodel.txt",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/adjustrecord.txt"));
        // Extra data files come after the shared ones.
        args.addAll(data);
        // pageDimMember fixes the page member E01. adjDimensions gives the order of the
        // adjdimension column, so Entity;Account shows as "Head office;Revenue".
        args.addAll(List.of("basePageJson={\"modelId\":\"1\",\"businessModelId\":\"5\",\"dataset\":\"7\",\"processId\":\"90\",\"pageModel\":\"02\"}",
                "pageDimMember={Entity=E01}", "adjDimensions=[Entity,Account]"));
        // The steps go last, so they run on a form that already holds these parameters.
        args.addAll(List.of(steps));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }
}
