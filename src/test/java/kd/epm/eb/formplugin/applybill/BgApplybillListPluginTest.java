package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 42: the apply-bill list filters on the first scheme group of the model's assigned schemes and their organisations. */
class BgApplybillListPluginTest {

    @Test
    void listsTheBillsOfTheAssignedSchemesOrgs() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplybillListPlugin.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/p5/applylist.txt");
        assertTrue(shown.contains("[list filter] [model = 1, datatype = 503, year = 501, version = 502, org in [102, 103], billtype in [apply, collect]]"), shown.toString());
    }
}
