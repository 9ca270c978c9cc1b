package kd.epm.eb.formplugin.applyschedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 43: the apply progress query lists, for the chosen year, version and data type, each assigned scheme with its
 * organisations and their bills; a row without dealers can't be urged.
 */
class BgApplyScheduleQueryListPluginTest {

    @Test
    void listsTheSchemesOrgsAndBills() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplyScheduleQueryListPlugin.class.getName(), "eb_bgapplyschedule", "eb", "data:src/test/resources/runner/pS/model.txt",
                "data:src/test/resources/runner/p5/applylist.txt", "change:year=501", "change:version=502", "change:datatype=503", "item:btn_taskurge");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[0] {applyinfo=Scheme 1, id=40,") && l.contains("isgroupnode=true")), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[1] {applyinfo=Head office,") && l.contains("applynumber=APB-001")), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[2] {applyinfo=Scheme 2, id=42,")), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[3] {applyinfo=Branch,") && !l.contains("applynumber")), shown.toString());
        assertTrue(shown.indexOf("[tip] 暂无待催办任务。") > shown.indexOf("[event] item:btn_taskurge"), shown.toString());
    }
}
