package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class GLDataIntegrationPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void addingAFilterNeedsAMapScheme() throws Exception {
        List<String> shown = run(GLDataIntegrationPlugin.class.getName(), "eb_glintegration", "eb", DATA, "model=1", "op:addfilter");
        assertTrue(shown.contains("[opened] eb_glintegration"), shown.toString());
        assertTrue(shown.contains("[tip] 请先选择维度映射方案。"), shown.toString());
        assertEquals("[operation cancelled] addfilter", shown.get(shown.size() - 1));
    }
}
