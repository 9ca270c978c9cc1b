package kd.epm.eb.formplugin.applyschedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 43: the apply progress query opens on the user's model; without year, version and data type no row can be urged. */
class BgApplyScheduleQueryListPluginTest {

    @Test
    void opensOnTheModelAndHasNothingToUrge() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplyScheduleQueryListPlugin.class.getName(), "eb_bgapplyschedule", "eb",
                "data:src/test/resources/runner/pS/rulemodel.txt", "item:btn_taskurge");
        assertTrue(shown.contains("[value] model = 1") && shown.contains("[value] year = null"), shown.toString());
        assertTrue(shown.indexOf("[tip] 暂无待催办任务。") > shown.indexOf("[event] item:btn_taskurge"), shown.toString());
    }
}
