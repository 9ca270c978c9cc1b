package kd.epm.eb.formplugin.dataAcquisition.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class ExecuteCollectionTaskTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theScheduledRunIsStartedByClassName() throws Exception {
        List<String> shown = run(ExecuteCollectionTask.class.getName(), "eb_collectionexecute", "eb",
                "executeId=32", "modelId=1", "remind=true");
        assertEquals(List.of("[task] " + ExecuteCollectionTask.class.getName(), "[task] done"), shown);
    }
}
