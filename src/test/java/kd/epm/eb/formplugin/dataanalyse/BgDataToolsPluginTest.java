package kd.epm.eb.formplugin.dataanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class BgDataToolsPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void backupAndLogNeedAModel() throws Exception {
        List<String> shown = run(BgDataToolsPlugin.class.getName(), "eb_datatools", "eb", DATA, "item:btnbackup", "item:btnquerylog");
        assertEquals(2, shown.stream().filter("[tip] 请选择体系"::equals).count(), shown.toString());
    }
}
