package kd.epm.eb.formplugin.bgadjust.impexp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 50: the bill import page creates the adjustment import handler from its class name and initialises it with the
 * model's custom dimensions; the template download then reaches the handler's columns step, where it stops (the column
 * layout of bgm_adjustbill is entity metadata that the stand-in does not hold).
 */
class OverallBudgetAdjustImportPluginTest {

    @Test
    void theDownloadReachesTheHandlersColumns() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                "kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin", "eb_billimport", "eb", "data:src/test/resources/runner/pS/rulemodel.txt",
                "IMPENTITYKEY=bgm_adjustbill", "IMPORTHANDLERCLASSNAME=" + OverallBudgetAdjustImportPlugin.class.getName(),
                "IMPPARAMSKEY={model=1L,bizmodel=5L,billtype=1}", "click:btndownload");
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[failed] click:") && last.contains("at " + OverallBudgetAdjustImportPlugin.class.getName() + ".addBillColsInfo"),
                shown.toString());
    }
}
