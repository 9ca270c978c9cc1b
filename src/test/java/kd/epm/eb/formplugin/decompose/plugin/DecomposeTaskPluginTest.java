package kd.epm.eb.formplugin.decompose.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 45: a saved decomposition scheme is started from the scheme list (its tasks wait, the scheme is started); the task
 * form then lists the started scheme; the task form with a chosen model takes its business model.
 */
class DecomposeTaskPluginTest {

    @Test
    void takesTheModelsBusinessModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeTaskPlugin.class.getName(), "eb_decomposetask", "eb", "data:src/test/resources/runner/pS/rulemodel.txt", "model=1L");
        assertTrue(shown.contains("[value] bizmodel = 5"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
    }

    @Test
    void startsTheSchemeAndListsItsTasks() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        List<String> shown = runner.run(DecomposeSchemeListPlugin.class.getName(), "eb_decompose_scheme", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/pS/rulemodel.txt",
                "data:src/test/resources/runner/p5/decompose.txt", "select:90", "item:decompose_start", "select:90", "item:decompose_start");
        assertTrue(shown.contains("[success] 方案执行成功。") && shown.contains("[tip] 仅暂存状态的分解方案允许执行分解。"), shown.toString());
        // started: status 1 (START), the tasks wait (0)
        assertTrue("1".equals(Store.byId("eb_decompose_scheme", 90L).getString("status")), shown.toString());
        assertTrue(Store.byId("eb_decompose_task", 91L).getInt("status") == 0 && Store.byId("eb_decompose_task", 92L).getInt("status") == 0);
        List<String> task = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeTaskPlugin.class.getName(), "eb_decomposetask", "eb", "model=1L");
        assertTrue(task.contains("[value] scheme = 90"), task.toString());
    }
}
