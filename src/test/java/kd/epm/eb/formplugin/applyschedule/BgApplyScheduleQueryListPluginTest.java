package kd.epm.eb.formplugin.applyschedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The apply progress query, opened through the runner when no model exists. */
class BgApplyScheduleQueryListPluginTest {

    @Test
    void needsAModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplyScheduleQueryListPlugin.class.getName(), "eb_bgapplyschedule", "eb");
        assertTrue(shown.contains("[tip] 请新增体系。"), shown.toString());
    }
}
