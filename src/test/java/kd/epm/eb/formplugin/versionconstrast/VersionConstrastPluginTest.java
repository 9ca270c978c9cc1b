package kd.epm.eb.formplugin.versionconstrast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class VersionConstrastPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theCommentaryNeedsALicence() throws Exception {
        List<String> shown = run(VersionConstrastPlugin.class.getName(), "eb_versionconstrast", "eb", DATA, "click:btnstartgpt");
        assertTrue(shown.get(shown.size() - 1).startsWith("[tip] No licence"), shown.toString());
    }
}
