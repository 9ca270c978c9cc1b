package kd.epm.eb.formplugin.decompose.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The decomposition task form, opened through the runner with a chosen model: its business model is taken. */
class DecomposeTaskPluginTest {

    @Test
    void takesTheModelsBusinessModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeTaskPlugin.class.getName(), "eb_decomposetask", "eb", "data:src/test/resources/runner/pS/rulemodel.txt", "model=1L");
        assertTrue(shown.contains("[value] bizmodel = 5"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
    }
}
