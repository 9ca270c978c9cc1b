package kd.epm.eb.formplugin.analyze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The execution (variance) analysis page, run through the runner. */
class ExecuteAnalyzeTest {

    /**
     * Clearing the store first makes each run see only the data files passed to it; the runner's
     * printed output is discarded and only the returned lines are checked.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void thePageOpensOnTheFirstSchemeTheUserMaySeeWithinItsRanges() throws Exception {
        // With no data file there is no scheme to open, so the page only asks for one.
        List<String> shown = run(ExecuteAnalyze.class.getName(), "eb_executeanalyze", "eb");
        assertTrue(shown.contains("[tip] 请选择体系。"));
        shown = run(ExecuteAnalyze.class.getName(), "eb_executeanalyze", "eb", "data:src/test/resources/runner/analysis/analyze.txt");
        assertTrue(shown.contains("[value] model = 1"));
        // scheme 72 is private to another user
        assertTrue(shown.contains("[value] costtypetext = 71"));
        // the first member of each range of scheme 71 (the period range below the root), its accounts without the root
        assertTrue(shown.containsAll(List.of("[value] entity = 102", "[value] period = 402", "[value] subject = [202]")));
        // a month period ticks the month detail
        assertTrue(shown.contains("[value] mon = true"));
        // the grid: the account's balance of the budget-control stand-in (budget 1000, occupied 150, executed 250)
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[0] {id=202, accountname=Revenue")
                && l.contains("budget=1000.00, occupy=150.00, execute=250.00, balance=600.00, decimalfield=40.00%")), String.join("\n", shown));
        // The assertions above would still hold if the page opened with a tip or a failure, so
        // this rules those out.
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[tip] Cannot")), String.join("\n", shown));
    }

    /** A scheme account with no budget-control balance (A02) gets its row after Revenue's, and the page opens. */
    @Test
    void anAccountWithoutABalanceStillGetsItsRow() throws Exception {
        // The second data file is loaded on top of the first and adds the account 203 that has no
        // balance.
        List<String> shown = run(ExecuteAnalyze.class.getName(), "eb_executeanalyze", "eb", "data:src/test/resources/runner/analysis/analyze.txt",
                "data:src/test/resources/runner/analysis/analyzenobalance.txt");
        assertTrue(shown.contains("[value] subject = [202, 203]")
                && shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[0] {id=202, accountname=Revenue, pid=0, budget=1000.00"))
                && shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[1] {id=203,")), String.join("\n", shown));
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), String.join("\n", shown));
    }

    /**
     * The variance analysis (DiffAnalyzePlugin) on scheme 81 of the data file: accounts on the rows, the budget period's
     * year on the columns, the budget (V01) and actual (V02) columns read from the cube's cells (OLAP stand-in) and their
     * variance A2-A1 computed, for each of the two accounts; a refresh reads them again; without a scheme the page says so.
     */
    @Test
    void theVarianceAnalysisReadsTheCellsAndComputesTheVariances() throws Exception {
        // The page opens on scheme 81 and then the refresh button is pressed, so the cells are
        // read twice.
        List<String> shown = run(DiffAnalyzePlugin.class.getName(), "eb_diffanalyze", "eb", "data:src/test/resources/runner/analysis/diffanalyze.txt",
                "KEY_MODEL_ID=1", "eb_dataset=3", "eb_diffanalyzescheme=81", "item:btn_refresh");
        // Column 3 is column 2 minus column 1: 1200 - 1000 = 200 and 450 - 500 = -50.
        String cells = "[control data] report updateCellValue [{r=2, v=1000, c=1}, {r=2, v=1200, c=2}, {r=2, v=200, c=3}, "
                + "{r=3, v=500, c=1}, {r=3, v=450, c=2}, {r=3, v=-50, c=3}]";
        // Exactly two identical updates, one when the page opens and one on refresh. A refresh
        // that read nothing, or read twice, would change the count.
        assertTrue(shown.stream().filter(cells::equals).count() == 2, String.join("\n", shown));
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[error]")), String.join("\n", shown));

        // Without the scheme parameter the page raises its message while creating data, rather
        // than showing a tip.
        shown = run(DiffAnalyzePlugin.class.getName(), "eb_diffanalyze", "eb", "data:src/test/resources/runner/analysis/diffanalyze.txt", "KEY_MODEL_ID=1");
        assertTrue(shown.contains("[exception] afterCreateNewData: 请选择分析方案。"), String.join("\n", shown));
    }

    /** The drill-down: a budget cell of the grid, the analysis way (entity, detail), then the detail rows of the balance behind it; a leaf can't be analysed by level. */
    @Test
    void aBudgetCellDrillsDownToTheBalancesBehindIt() throws Exception {
        String way = AnalyzeWayPlugin.class.getName();
        // The steps link the budget cell of row 0, open the analysis-way child page, tick entity
        // and detail, confirm, go back, then open the way page once more and leave it.
        List<String> shown = run(ExecuteAnalyze.class.getName(), "eb_executeanalyze", "eb", "data:src/test/resources/runner/analysis/analyze.txt", "link:budget=0",
                "child:" + way, "change:entity=true", "change:exedetail=true", "click:bnt_conform", "back:", "child:" + way, "back:");
        // budgetcount is occupied plus executed (150 + 250 = 400), and balance is 1000 - 400 =
        // 600.
        assertTrue(shown.contains("[grid row] entryentity[0] {account=Revenue, budget=1000.00, occupy=150.00, execute=250.00, budgetcount=400.00, "
                + "balance=600.00, decimalfield=25.00%, entity=Head office, period=January}"), String.join("\n", shown));
        // Same drill-down, but by hierarchy. The entity ticked here is a leaf, so confirming is
        // refused.
        shown = run(ExecuteAnalyze.class.getName(), "eb_executeanalyze", "eb", "data:src/test/resources/runner/analysis/analyze.txt", "link:budget=0",
                "child:" + way, "change:entity=true", "change:exehierarchy=true", "click:bnt_conform", "back:");
        assertTrue(shown.contains("[exception] beforeClick: 维度是明细节点，无法按层级分析。"), String.join("\n", shown));
    }

    /** The version comparison saves a scheme (base, target, their difference and ratio) and the analysis it opens computes it. */
    @Test
    void theVersionComparisonSavesASchemeThatTheAnalysisComputes() throws Exception {
        // The first btnok has no dimension chosen. The second has base and target both titled
        // Budget. Only the third, with the target retitled Actual and diff and ratio on, saves the
        // scheme the child page opens.
        List<String> shown = run(DiffVersionComparePlugin.class.getName(), "eb_diffversioncompare", "eb", "data:src/test/resources/runner/analysis/diffanalyze.txt",
                "KEY_MODEL_ID=1", "DATASETID=3", "click:btnok", "change:dimselect=Version", "change:base_version=@epm_versionmembertree:402",
                "change:title_base=Budget", "change:entryentity[0].title_target=Budget", "change:entryentity[0].target_version=@epm_versionmembertree:403",
                "click:btnok", "change:entryentity[0].title_target=Actual", "change:showdiff=true", "change:list_diff=1", "change:showratio=true",
                "change:list_ratio=1", "click:btnok", "child:" + DiffAnalyzePlugin.class.getName());
        assertTrue(shown.containsAll(List.of("[tip] 请选择要对比的维度。", "[tip] 标题不允许重复：Budget。")), String.join("\n", shown));
        // Column 4 is the ratio of the difference to the base: 200 / 1000 = 0.2 and -50 / 500 =
        // -0.1.
        assertTrue(shown.contains("[control data] report updateCellValue [{r=2, v=1000, c=1}, {r=2, v=1200, c=2}, {r=2, v=200, c=3}, {r=2, v=0.2, c=4}, "
                + "{r=3, v=500, c=1}, {r=3, v=450, c=2}, {r=3, v=-50, c=3}, {r=3, v=-0.1, c=4}]"), String.join("\n", shown));
    }

    /** The export writes the page's model and the account rows of the grid, with their amounts, into a workbook for download. */
    @Test
    void theExportWritesTheAnalysedAccounts() throws Exception {
        List<String> shown = run(ExecuteAnalyze.class.getName(), "eb_executeanalyze", "eb", "data:src/test/resources/runner/analysis/analyze.txt", "item:btn_export");
        // The download action is the last line printed, and its text after the prefix is the
        // temp-file cache key.
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[client action] download "), shown.toString());
        // Try-with-resources closes both the cache stream and the workbook, even when an assertion
        // fails.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last.substring("[client action] download ".length()));
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            // Row 2 holds the model label and row 10 the first account. Moving the header block of
            // the export shifts both.
            org.apache.poi.ss.usermodel.Row model = book.getSheetAt(0).getRow(2), account = book.getSheetAt(0).getRow(10);
            assertTrue("体系".equals(model.getCell(0).getStringCellValue()) && "Revenue".equals(account.getCell(3).getStringCellValue()), account.getCell(3).toString());
            // Amounts are written as formatted strings, not numbers. The ratio is (150 + 250) /
            // 1000 = 40.00%.
            assertTrue("1000.00".equals(account.getCell(4).getStringCellValue()) && "40.00%".equals(account.getCell(9).getStringCellValue()), account.toString());
        }
    }
}
