package kd.epm.eb.formplugin.decomposescheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The split scheme form, opened through the runner without any model. */
class DecomposeSchemeEditPluginTest {

    @Test
    void needsAModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeSchemeEditPlugin.class.getName(), "eb_decomposescheme", "eb");
        assertTrue(shown.contains("[tip] 不存在任何体系，请新增体系。"), shown.toString());
    }
}
