package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule function dialog lists the functions it offers; finance functions are not among them. */
class RuleFunctionEditPluginTest {

    @Test
    void theDialogListsTheRelationAndStringFunctionsOnly() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(RuleFunctionEditPlugin.class.getName(), "eb_rulefunction", "eb");
        assertTrue(shown.contains("[value] functionname[0] = Member"), shown.toString());
        assertTrue(shown.stream().anyMatch(line -> line.endsWith("= GetAttribute")), shown.toString());
        assertFalse(shown.stream().anyMatch(line -> line.endsWith("= YearValue")), shown.toString());
    }
}
