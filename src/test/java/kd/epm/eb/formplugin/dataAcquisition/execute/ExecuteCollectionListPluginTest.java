package kd.epm.eb.formplugin.dataAcquisition.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class ExecuteCollectionListPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void executeNeedsOneRowAndTheLogOpensForTheModel() throws Exception {
        List<String> shown = run(ExecuteCollectionListPlugin.class.getName(), "eb_collectionexecute", "eb", DATA,
                "change:model=@epm_model:1", "item:execute", "item:executelog");
        assertTrue(shown.contains("[error] 请选择一行记录。"), shown.toString());
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[show form]") && last.contains("billFormId=eb_datagatherdata") && last.contains("modelId=1"), last);
    }
}
