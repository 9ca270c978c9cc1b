package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The adjustment bill: the host opens it only with a licence, which the stand-in never grants. */
class OverallBudgetAdjustPluginTest {

    @Test
    void isBehindTheLicence() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                OverallBudgetAdjustPlugin.class.getName(), "bgm_adjustbill", "bgm");
        assertTrue(shown.contains("[refused] No licence for app bgm, object eb_reportqueryprocess (licence stand-in: every check is refused)."), shown.toString());
    }
}
