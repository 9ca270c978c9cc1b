/*
 * Drives the budget available-balance list plugins through HostRunner and checks the lines their
 * views report. Each test clears Store, loads the shared model and one control data file, and
 * opens a form for a bill given by bizId and entityNumber. It then filters the returned lines by
 * prefix, such as "[grid row] upperentity", and checks their text. The desktop tests cover the
 * grid, a child calculation-detail page and a bill with no balances. The mobile test covers
 * currency formatting, the usage colour flag and the members of the user-defined dimensions.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The available balance list of a bill, opened through the runner over the balances of the budget-control stand-in. */
class BgAvailBalanceListPluginTest {

    /**
     * Store keeps its data between runs, so it is cleared first and each test loads only its own
     * data files. The runner's console goes to a null stream, and the caller gets back only the
     * list of shown lines.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theBillsBalancesFillTheGrid() throws Exception {
        // The arguments are the plugin class, the form number, the app, the data files to load,
        // and the page's custom parameters. The prefix in bizId=int:79 passes the bill id as an
        // int.
        List<String> shown = run(BgAvailBalanceListPlugin.class.getName(), "eb_bgavailbalance", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/flexbalance.txt",
                "bizId=int:79", "entityNumber=er_dailyreimbursebill");
        List<String> rows = shown.stream().filter(l -> l.startsWith("[grid row] upperentity")).collect(Collectors.toList());
        // only the two balances the bill occupies, what is left = budget × coefficient − occupation − execution
        assertEquals(2, rows.size(), shown.toString());
        assertTrue(rows.get(0).contains("rorgunit=Head office(E01), account=Revenue(A01)"), rows.get(0));
        // Worked row: budget 1000.00 × coefficient 0.9 gives realbudget 900.00, and 900.00 −
        // 100.00 occupation − 50.00 execution = 750.00. The next row gives 200.00 × 0.5 = 100.00,
        // then 100.00 − 20.00 − 0.00 = 80.00.
        assertTrue(rows.get(0).contains("budget=1000.00, realbudget=900.00") && rows.get(0).contains("occupation=100.00, execute=50.00, balane=750.00"), rows.get(0));
        assertTrue(rows.get(1).contains("rorgunit=Branch(E02)") && rows.get(1).contains("budget=200.00, realbudget=100.00")
                && rows.get(1).contains("occupation=20.00, execute=0.00, balane=80.00"), rows.get(1));
    }

    @Test
    void theCalculationDetailOfTheSelectedBalance() throws Exception {
        // rows:upperentity=1 selects the second grid row, the Branch balance, and item:caldetail
        // clicks the toolbar item. child: names the plugin that runs the detail page opened by
        // that click.
        List<String> shown = run(BgAvailBalanceListPlugin.class.getName(), "eb_bgavailbalance", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/flexbalance.txt",
                "bizId=int:79", "entityNumber=er_dailyreimbursebill", "rows:upperentity=1", "item:caldetail",
                "child:" + BalanceCalDetailPlugin.class.getName());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
        // the balance's period row (budget, coefficient, occupation, execution) and the calculation of what is left
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[control metadata] gridflex")
                && l.contains("Revenue(A01), , May 2026, 200.00, 0.50, 20.00, 0.00")), shown.toString());
        // The message reads roughly "available budget balance 80.00" and then spells out the sum:
        // 200.00 × 0.50 − (20.00) = 80.00, the same figures as the Branch row above.
        assertTrue(shown.contains("[control metadata] disciptionflex [可用预算余额：80.00。, Revenue(A01) 本期预算数：,  200.00 * 0.50 - (20.00) = 80.00]"), shown.toString());
    }

    /** The mobile list: a row per balance, its amounts in the currency's sign and format, 80 % used or more flagged orange,
     *  its used share and its members of the model's user-defined dimensions. */
    @Test
    void theMobileListShowsEachBalanceInItsCurrency() throws Exception {
        List<String> shown = run(BgAvailBalanceMobileListPlugin.class.getName(), "eb_bgavailbalance_mob", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/mobbalance.txt",
                "bizId=int:80", "entityNumber=er_dailyreimbursebill");
        List<String> rows = shown.stream().filter(l -> l.startsWith("[grid row] entryentity")).collect(Collectors.toList());
        assertEquals(2, rows.size(), shown.toString());
        assertTrue(rows.get(0).contains("colordatatag=0, balance=¥850.00, budget=¥1,000.00, execute=¥50.00"), rows.get(0));
        // This row reports 90 % used, which is at or above the 80 % mark, so colordatatag is 1.
        // Row 0's tag is 0.
        assertTrue(rows.get(1).contains("rorgunit=Branch(E02)") && rows.get(1).contains("usedratio=已使用90.0%, colordatatag=1, balance=¥20.00"), rows.get(1));
        assertTrue(rows.get(0).contains("allmember=Product_Bikes") && rows.get(1).contains("allmember=Product_Cars"), rows.toString());
    }

    @Test
    void aBillWithoutBalancesSaysSo() throws Exception {
        List<String> shown = run(BgAvailBalanceListPlugin.class.getName(), "eb_bgavailbalance", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/balance.txt",
                "bizId=int:78", "entityNumber=er_dailyreimbursebill");
        // Bill 78 in balance.txt occupies no balance, so the page shows only a tip. The tip says
        // the bill has no available budget balance or its account is on the whitelist.
        assertTrue(shown.contains("[tip] 本单据无可用预算余额或者科目在白名单内，请检查。"), shown.toString());
    }
}
