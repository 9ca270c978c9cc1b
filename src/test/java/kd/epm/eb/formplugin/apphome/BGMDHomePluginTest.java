package kd.epm.eb.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 6: the budget home page opens; its model details take the model it was opened for. */
class BGMDHomePluginTest {

    @Test
    void showsTheModelItWasOpenedFor() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BGMDHomePlugin.class.getName(),
                "bgmd_home", "bgmd", "KEY_MODEL_ID=1L");
        assertTrue(shown.contains("[opened] bgmd_home"), shown.toString());
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
    }
}
