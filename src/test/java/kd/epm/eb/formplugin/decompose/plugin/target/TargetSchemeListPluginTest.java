package kd.epm.eb.formplugin.decompose.plugin.target;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The target scheme list, opened through the runner without a chosen model. */
class TargetSchemeListPluginTest {

    @Test
    void needsAModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                TargetSchemeListPlugin.class.getName(), "bgm_targetscheme", "eb");
        assertTrue(shown.contains("[error] 请选择体系。"), shown.toString());
    }
}
