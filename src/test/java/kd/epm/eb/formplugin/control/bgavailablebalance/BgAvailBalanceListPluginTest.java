package kd.epm.eb.formplugin.control.bgavailablebalance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The available balance list, opened through the runner with no control rule in place. */
class BgAvailBalanceListPluginTest {

    @Test
    void aBillWithoutBalancesSaysSo() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgAvailBalanceListPlugin.class.getName(), "eb_bgavailbalance", "eb");
        assertTrue(shown.contains("[tip] 本单据无可用预算余额或者科目在白名单内，请检查。"), shown.toString());
    }
}
