package kd.epm.eb.formplugin.ruleexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Updating a rule case's rule list: an updated case is left alone, an unsaved one is only staged. */
class RuleExecCaseEditPluginTest {

    @Test
    void anUpdatedCaseIsNotUpdatedAgainAndAnUnsavedOneIsStaged() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(RuleExecCaseEditPlugin.class.getName(), "eb_ruleexeccase", "eb",
                        "change:updatestatus=E", "item:updaterule", "change:updatestatus=F", "item:updaterule");
        assertTrue(shown.contains("[tip] 当前更新状态为已更新，无需再次更新。"), shown.toString());
        assertEquals("[value] updatestatus = B", shown.get(shown.size() - 1));
    }
}
