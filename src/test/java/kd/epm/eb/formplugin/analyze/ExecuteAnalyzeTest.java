package kd.epm.eb.formplugin.analyze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 86: the execution (variance) analysis page, run through the runner. */
class ExecuteAnalyzeTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void thePageOpensOnTheFirstSchemeTheUserMaySeeWithinItsRanges() throws Exception {
        List<String> shown = run(ExecuteAnalyze.class.getName(), "eb_executeanalyze", "eb");
        assertTrue(shown.contains("[tip] 请选择体系。"));
        shown = run(ExecuteAnalyze.class.getName(), "eb_executeanalyze", "eb", "data:src/test/resources/runner/p9/analyze.txt");
        assertTrue(shown.contains("[value] model = 1"));
        // scheme 72 is private to another user
        assertTrue(shown.contains("[value] costtypetext = 71"));
        // the first member of each range of scheme 71 (the period range below the root), its accounts without the root
        assertTrue(shown.containsAll(List.of("[value] entity = 102", "[value] Period = 402", "[value] subject = [202]")));
        // a month period ticks the month detail
        assertTrue(shown.contains("[value] mon = true"));
        // the grid: the account's balance of the budget-control stand-in (budget 1000, occupied 150, executed 250)
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[0] {id=202, accountname=Revenue")
                && l.contains("budget=1000.00, occupy=150.00, execute=250.00, balance=600.00, decimalfield=40.00%")), String.join("\n", shown));
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[tip] Cannot")), String.join("\n", shown));
    }
}
