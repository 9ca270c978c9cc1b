package kd.epm.eb.formplugin.decompose.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The decomposition task form, opened through the runner without a chosen model. */
class DecomposeTaskPluginTest {

    @Test
    void needsAModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeTaskPlugin.class.getName(), "eb_decomposetask", "eb");
        assertTrue(shown.contains("[tip] 请先选择体系"), shown.toString());
    }
}
