package kd.epm.eb.formplugin.dataset;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 19: the dataset page needs a model before it shows anything. */
class DataSetListPluginTest {

    @Test
    void asksForAModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataSetListPlugin.class.getName(), "eb_dataset", "eb");
        assertTrue(shown.contains("[visible] false: billlistap"), shown.toString());
        assertTrue(shown.contains("[tip] 请先选择体系"), shown.toString());
    }
}
