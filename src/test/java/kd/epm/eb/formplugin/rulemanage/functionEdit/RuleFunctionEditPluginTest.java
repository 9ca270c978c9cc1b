package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule function dialog opened for the string functions: the first one's editor shows its items and its result. */
class RuleFunctionEditPluginTest {

    @Test
    void theGetNameEditorShowsItsItemsAndTheChosenDimension() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleFunctionEditPlugin.class.getName(),
                "eb_rulefunction", "eb", "data:src/test/resources/runner/pS/rulemodel.txt", "MODELID=1L", "dataset=7L", "bizModelId=5L",
                "mainDimNumber=Metric", "functionType=3", "change:dimensionlist=str:Account");
        assertTrue(shown.contains("[value] functionname[0] = GetName"), shown.toString());
        assertFalse(shown.stream().anyMatch(line -> line.endsWith("= YearValue")), shown.toString());
        assertTrue(shown.contains("[visible] true: dimmember") && shown.contains("[visible] true: dimensionlist"), shown.toString());
        assertFalse(shown.contains("[visible] true: attribute"), shown.toString());
        assertTrue(shown.contains("[value] functionresult = GetName(Account,)"), shown.toString());
    }
}
