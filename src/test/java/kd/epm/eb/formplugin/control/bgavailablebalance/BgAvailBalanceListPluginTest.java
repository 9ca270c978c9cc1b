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

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theBillsBalancesFillTheGrid() throws Exception {
        List<String> shown = run(BgAvailBalanceListPlugin.class.getName(), "eb_bgavailbalance", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/p6/balance.txt",
                "bizId=int:77", "entityNumber=er_dailyreimbursebill");
        List<String> rows = shown.stream().filter(l -> l.startsWith("[grid row] upperentity")).collect(Collectors.toList());
        // only the balance the bill occupies (E01/A01), not the Branch's
        assertEquals(1, rows.size(), shown.toString());
        assertTrue(rows.get(0).contains("rorgunit=Head office(E01), account=Revenue(A01)"), rows.get(0));
        assertTrue(rows.get(0).contains("budget=1000.00") && rows.get(0).contains("occupation=100.00, execute=0.00, balane=900.00"), rows.get(0));
    }

    @Test
    void theCalculationDetailOfTheSelectedBalance() throws Exception {
        List<String> shown = run(BgAvailBalanceListPlugin.class.getName(), "eb_bgavailbalance", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/p6/balance.txt",
                "bizId=int:77", "entityNumber=er_dailyreimbursebill", "rows:upperentity=0", "item:caldetail",
                "child:" + BalanceCalDetailPlugin.class.getName());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
        // the balance's period row (budget, coefficient, occupation, execution) and the calculation of what is left
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[control metadata] gridflex")
                && l.contains("Revenue(A01), , May 2026, 1,000.00, 1.00, 100.00, 0.00")), shown.toString());
        assertTrue(shown.contains("[control metadata] disciptionflex [可用预算余额：900.00。, Revenue(A01) 本期预算数：,  1,000.00 * 1.00 - (100.00) = 900.00]"), shown.toString());
    }

    @Test
    void aBillWithoutBalancesSaysSo() throws Exception {
        List<String> shown = run(BgAvailBalanceListPlugin.class.getName(), "eb_bgavailbalance", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/p6/balance.txt",
                "bizId=int:78", "entityNumber=er_dailyreimbursebill");
        assertTrue(shown.contains("[tip] 本单据无可用预算余额或者科目在白名单内，请检查。"), shown.toString());
    }
}
