package kd.epm.eb.formplugin.datadelete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class DataDeletePluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void queryNeedsAModel() throws Exception {
        List<String> shown = run(DataDeletePlugin.class.getName(), "eb_datadelete", "eb", DATA, "item:btnquerydata");
        assertEquals("[tip] 请选择体系", shown.get(shown.size() - 1));
    }
}
