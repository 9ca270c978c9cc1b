package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The apply bill list, opened through the runner when no model exists. */
class BgApplybillListPluginTest {

    @Test
    void needsAModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplybillListPlugin.class.getName(), "eb_bgapplybill", "eb");
        assertTrue(shown.contains("[exception] afterCreateNewData: 请新增体系。"), shown.toString());
    }
}
