/*
 * Drives VersionConstrastPlugin, its detail plugin and ListFieldsControlPlugin through HostRunner,
 * and checks the lines each run reports, the records it leaves in the Store and the workbook it
 * exports. Every test goes through run, which clears the Store first. Most tests load the
 * comparison data plus JSON parameters read from a .params file, naming bgm_rptpreparation as the
 * parent form. The steps after the parameters replay user actions in order: picking the target
 * version and data type, starting the comparison, exporting, or opening a difference's detail.
 */
package kd.epm.eb.formplugin.versionconstrast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class VersionConstrastPluginTest {

    /**
     * The model data the licence check runs on; the other tests load CMP instead.
     */
    static final String DATA = "data:src/test/resources/runner/data/model.txt";
    static final String CMP = "data:src/test/resources/runner/data/versionconstrast.txt";

    /**
     * Clears the Store on each call, so a test that runs the host twice would lose its first run's
     * records.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theCommentaryNeedsALicence() throws Exception {
        // Only the commentary button is clicked, with no comparison parameters given.
        List<String> shown = run(VersionConstrastPlugin.class.getName(), "eb_versionconstrast", "eb", DATA, "click:btnstartgpt");
        // The tip must be the last line, so nothing else runs after the licence is refused.
        assertTrue(shown.get(shown.size() - 1).startsWith("[tip] No licence"), shown.toString());
    }

    /** Against its own version nothing differs: the page's own message, the pager's page 1 set once (its clamp to no page looped). */
    @Test
    void aComparisonWithoutDifferencesSaysSo() throws Exception {
        // The parameter file's text is passed whole as the JSON value of versionconstrastparam;
        // trimming drops a trailing newline.
        String param = "versionconstrastparam=json:" + Files.readString(Path.of("src/test/resources/runner/data/versionconstrast.params")).trim();
        List<String> shown = run(VersionConstrastPlugin.class.getName(), "eb_versionconstrast", "eb", CMP, "parent:bgm_rptpreparation", "processId=1790L",
                param, "change:targetversion=@epm_versionmembertree:1731", "change:targetdatatype=@epm_datatypemembertree:1741", "click:btnstart");
        assertTrue(shown.contains("[control metadata] billlist [两个版本数据完全一致，无差异。]"), shown.toString());
        assertEquals(1, shown.stream().filter(l -> l.startsWith("[value] textpage")).count(), shown.toString());
    }

    /** The report's Actual cells against Budget: only the cells that differ, with both values and the difference, exported to a workbook. */
    @Test
    void comparesTheReportWithTheTargetVersion() throws Exception {
        String param = "versionconstrastparam=json:" + Files.readString(Path.of("src/test/resources/runner/data/versionconstrast.params")).trim();
        // btnstart is clicked once before any target is chosen, which gives the two tips checked
        // next, then again after version 1732 and data type 1741 are picked.
        List<String> shown = run(VersionConstrastPlugin.class.getName(), "eb_versionconstrast", "eb", CMP, "parent:bgm_rptpreparation",
                "processId=1790L", param, "click:btnstart", "change:targetversion=@epm_versionmembertree:1732",
                "change:targetdatatype=@epm_datatypemembertree:1741", "click:btnstart", "click:btn_export");
        assertTrue(shown.contains("[tip] 请选择对比版本。") && shown.contains("[tip] 请选择对比数据类型。"), shown.toString());
        // Each row is the member, the current value, the target value and their difference: 100 -
        // 120 = -20 for Head office and 70 - 50 = 20 for Branch.
        assertTrue(shown.contains("[control metadata] billlist [Head office,Revenue, 100.00, 120.00, -20.00, Branch,Revenue, 70.00, 50.00, 20.00]"),
                shown.toString());
        // The saved comparison rows are read back from the Store and joined into one string each,
        // so they compare with the shown grid.
        List<String> rows = Store.find("bgm_versioncontrastreport", null, "rowseq", 0).stream()
                .map(r -> r.getString("member") + " " + r.getString("curvalue") + " " + r.getString("targetvalue") + " " + r.getString("diffvalue"))
                .collect(Collectors.toList());
        assertEquals(List.of("Head office,Revenue 100.00 120.00 -20.00", "Branch,Revenue 70.00 50.00 20.00"), rows);
        // Export is enabled only after a comparison that gave rows.
        assertTrue(shown.contains("[enable] true: btn_export"), shown.toString());
        // The 25 characters cut off are "[client action] download " (15 + 1 + 8 + 1), which leaves
        // the temp-file cache key of the exported file.
        String url = shown.stream().filter(l -> l.startsWith("[client action] download ")).findFirst().orElseThrow().substring(25);
        // The workbook is read straight from the temp-file cache and closed by the try block.
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            List<String> cells = new java.util.ArrayList<>();
            // DataFormatter gives each cell as its displayed text, row by row, so the numbers
            // compare as the strings the sheet shows.
            book.getSheetAt(0).forEach(r -> r.forEach(c -> cells.add(new org.apache.poi.ss.usermodel.DataFormatter().formatCellValue(c))));
            // Starting at "Head office" skips the header. Each row then holds the member's two
            // parts, the Amount member, then the current value, the target value and the
            // difference.
            assertEquals(List.of("Head office", "Revenue", "Amount", "100.00", "120.00", "-20.00", "Branch", "Revenue", "Amount", "70.00", "50.00", "20.00"),
                    cells.subList(cells.indexOf("Head office"), cells.size()), cells.toString());
        }
    }

    /** The difference of all entities' revenue, opened in detail: the entities below it, each with both values and its difference. */
    @Test
    void aDifferenceOfAParentOpensItsDetailPerChild() throws Exception {
        String param = "versionconstrastparam=json:" + Files.readString(Path.of("src/test/resources/runner/data/versiondetail.params")).trim();
        long row = Store.newId() + 3; // the saved row of the difference: the run's third new record (ids run on from here)
        // The detail link's key is viewdetailcurvalue followed by the saved row's id, so it names
        // the row computed just above. The detail form then runs under
        // VersionConstrastViewDetailPlugin, and back returns to the comparison.
        List<String> shown = run(VersionConstrastPlugin.class.getName(), "eb_versionconstrast", "eb", CMP, "data:src/test/resources/runner/data/versiondetail.txt",
                "parent:bgm_rptpreparation", "processId=1790L", param, "change:targetversion=@epm_versionmembertree:1732",
                "change:targetdatatype=@epm_datatypemembertree:1741", "click:btnstart", "click:viewdetailcurvalue" + row,
                "child:" + VersionConstrastViewDetailPlugin.class.getName(), "back:");
        // Each child row keeps its own difference: 100 - 120 = -20 for Head office and 70 - 40 =
        // 30 for Branch.
        assertEquals(List.of("[grid row] entryentity[0] {curvalue=100, targetvalue=120, diffvalue=-20, col_entity=Head office}",
                "[grid row] entryentity[1] {curvalue=70, targetvalue=40, diffvalue=30, col_entity=Branch}"),
                shown.stream().filter(l -> l.startsWith("[grid row] entryentity")).collect(Collectors.toList()), shown.toString());
    }

    /** In the column settings, with a column hidden, a width typed into the first frozen column unfreezes that row only. */
    @Test
    void aWidthChangeKeepsTheFollowingRowsFrozen() throws Exception {
        // The column-setting form runs for the comparison list's columns. Row 3 is made visible
        // and row 2 frozen, then a width is typed into row 0.
        List<String> shown = run(ListFieldsControlPlugin.class.getName(), "bos_listcolumnsetting", "eb", "entityId=bgm_versionconstrast_list",
                "change:entryentity[3].fvisible=true", "change:entryentity[2].ffixed=true", "change:entryentity[0].fwidth=100");
        List<String> after = shown.subList(shown.indexOf("[event] change:entryentity[0].fwidth=100"), shown.size());
        // After the width change, the only freeze change reported is row 0 set to false; no ffixed
        // line appears for rows 1 or 2, so they stay frozen.
        assertEquals(List.of("[value] ffixed[0] = false"), after.stream().filter(l -> l.startsWith("[value] ffixed")).collect(Collectors.toList()),
                shown.toString());
    }
}
