package kd.epm.eb.formplugin.taskflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 37: task flows, through the runner. */
class TaskFlowListPluginTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void flowActionsNeedASelectedFlow() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.taskflow.TaskFlowListPlugin", "eb_taskflowlist", "bgmd", "item:btn_copy", "item:btn_del");
        assertTrue(shown.contains("[list filter] [model = 0]"), shown.toString());
        assertTrue(shown.stream().filter("[tip] 请选择需要操作的数据。"::equals).count() == 2, shown.toString());
    }
}
