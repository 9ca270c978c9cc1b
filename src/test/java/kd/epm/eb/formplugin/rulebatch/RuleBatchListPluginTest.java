package kd.epm.eb.formplugin.rulebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule batch list shows the batches of the model it was opened for; copying needs one batch. */
class RuleBatchListPluginTest {

    @Test
    void listShowsTheModelsBatchesAndCopyNeedsOneRow() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(RuleBatchListPlugin.class.getName(), "eb_rulebatch", "eb",
                        RuleBatchListPageContextPojo.class.getName() + "={\"modelIdLong\":7}", "item:btn_copy");
        assertTrue(shown.contains("[list filter] [model = 7] order by id desc"), shown.toString());
        assertEquals("[tip] 请选择一条", shown.get(shown.size() - 1));
    }
}
