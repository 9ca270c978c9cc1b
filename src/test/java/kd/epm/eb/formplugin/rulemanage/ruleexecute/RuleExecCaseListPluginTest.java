package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule case list runs nothing without a selected case. */
class RuleExecCaseListPluginTest {

    @Test
    void executingAsksForASelectedCase() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(RuleExecCaseListPlugin.class.getName(), "eb_ruleexeccase", "eb", "item:bar_exec");
        assertEquals("[tip] 请至少选择一条方案。", shown.get(shown.size() - 1));
    }
}
