package kd.epm.eb.formplugin.rollingbudget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class EbRollConfigPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void rollingNeedsTheSchemeSavedFirst() throws Exception {
        List<String> shown = run(EbRollConfigPlugin.class.getName(), "eb_rollconfig", "eb", DATA, "model=1", "item:barrollinit");
        assertEquals("[tip] 方案配置已改变请先保存。", shown.get(shown.size() - 1));
    }
}
