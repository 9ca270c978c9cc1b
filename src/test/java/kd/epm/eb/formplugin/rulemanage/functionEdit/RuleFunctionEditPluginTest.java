/*
 * Drives RuleFunctionEditPlugin through HostRunner on the eb_rulefunction form and checks the
 * lines the run reports: field values, visibility, tips, the forms it shows and the data it
 * returns. Each test clears the Store, loads rulemodel.txt, passes the model, dataset, business
 * model, main dimension and function type as name=value parameters, then replays its user steps in
 * the order given. A returned function is decoded from Base64 back into a RuleFunction so that its
 * name, display text and values can be checked.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule function dialog opened for the string functions: the selected one's editor shows its items and its result. */
class RuleFunctionEditPluginTest {

    /**
     * With no row chosen, the first function of type 3 is the one whose editor opens, so this test
     * checks GetName's editor without clicking any row.
     */
    @Test
    void theGetNameEditorShowsItsItemsAndTheChosenDimension() throws Exception {
        // The Store is emptied before the data file loads, so records left by an earlier test
        // cannot reach this run.
        Store.clear();
        // The runner's own log goes to a null stream and is discarded; only the lines it returns
        // are asserted.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleFunctionEditPlugin.class.getName(),
                "eb_rulefunction", "eb", "data:src/test/resources/runner/shared/rulemodel.txt", "MODELID=1L", "dataset=7L", "bizModelId=5L",
                "mainDimNumber=Metric", "functionType=3", "change:dimensionlist=str:Account");
        assertTrue(shown.contains("[value] functionname[0] = GetName"), shown.toString());
        // No line may end in "= YearValue", so no function outside type 3's list is shown.
        assertFalse(shown.stream().anyMatch(line -> line.endsWith("= YearValue")), shown.toString());
        assertTrue(shown.contains("[visible] true: dimmember") && shown.contains("[visible] true: dimensionlist"), shown.toString());
        assertFalse(shown.contains("[visible] true: attribute"), shown.toString());
        // Only the dimension is set, so the member argument stays empty and leaves the trailing
        // comma.
        assertTrue(shown.contains("[value] functionresult = GetName(Account,)"), shown.toString());
    }

    /** The second function chosen, its member picked through the member chooser and the member picker, and the function returned on OK. */
    @Test
    void aSecondFunctionTakesAMemberFromThePickerAndIsReturned() throws Exception {
        Store.clear();
        // The member chooser (eb_rulechoce2) closes with 1 before the member picker returns member
        // A01 of Account in model 1.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleFunctionEditPlugin.class.getName(),
                "eb_rulefunction", "eb", "data:src/test/resources/runner/shared/rulemodel.txt", "MODELID=1L", "dataset=7L", "bizModelId=5L",
                "mainDimNumber=Metric", "functionType=3", "rows:entryentity=1", "change:dimensionlist=str:Account", "click:dimmember",
                "closed:eb_rulechoce2=1", "closed:dimmember=members:1:Account:A01", "click:btnok");
        assertTrue(shown.contains("[value] functionexplain = GetNumber"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] FormShowParameter{formId=epm_memberf7list")), shown.toString());
        // The picked A01 appears by its name, Revenue, both in the field and as the function's
        // second argument.
        assertTrue(shown.contains("[value] dimmember = Revenue") && shown.contains("[value] functionresult = GetNumber(Account,Revenue)"), shown.toString());
        // The 14 characters cut off are the "[return data] " prefix, 13 plus the space; with no
        // such line, the whole transcript is decoded instead.
        String returned = shown.stream().filter(l -> l.startsWith("[return data] ")).findFirst().orElse(shown.toString()).substring(14);
        kd.epm.eb.common.rule.ruleFunction.RuleFunction function =
                (kd.epm.eb.common.rule.ruleFunction.RuleFunction) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(returned);
        // The returned object must match what the editor showed: the name GetNumber and the text
        // with Revenue filled in.
        assertTrue("GetNumber".equals(function.getFunctionName()) && "GetNumber(Account,Revenue)".equals(function.getFunctionShowStr()), function.getFunctionShowStr());
        assertTrue(shown.contains("[close] eb_rulefunction"), shown.toString());
    }

    /** Searching the functions by name: each match, then the next and the previous one, opens its editor; the last match has no next. */
    @Test
    void aSearchOpensTheMatchingFunctionsInTurn() throws Exception {
        // The search runs from the first function, so its matches come in list order.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleFunctionEditPlugin.class.getName(),
                "eb_rulefunction", "eb", "data:src/test/resources/runner/shared/rulemodel.txt", "MODELID=1L", "dataset=7L", "bizModelId=5L",
                "mainDimNumber=Metric", "functionType=3", "searchenter:searchap=Get", "click:searchnext", "click:searchnext", "click:searchnext", "click:searchbefore");
        // Only lines from the search event onward are kept, so the editor opened at form load is
        // not counted as a match.
        List<String> results = shown.subList(shown.indexOf("[event] searchenter:searchap=Get"), shown.size()).stream()
                .filter(l -> l.startsWith("[value] functionexplain") || l.startsWith("[tip]")).collect(java.util.stream.Collectors.toList());
        // "Get" matches three functions, in turn GetName, GetNumber and GetAttribute. The third
        // searchnext has no further match and gives only the tip. searchbefore then steps back
        // from GetAttribute to GetNumber.
        assertTrue(List.of("[value] functionexplain = GetName", "[value] functionexplain = GetNumber", "[value] functionexplain = GetAttribute",
                "[tip] 已是匹配的最后一行数据。", "[value] functionexplain = GetNumber").equals(results), results.toString());
    }

    /** IsChild's member picked, then the dimension switched: the function returned on OK holds no member of the old dimension. */
    @Test
    void anIsChildSwitchedToAnotherDimensionReturnsNoMemberOfTheOldOne() throws Exception {
        Store.clear();
        // Type 2's row 10 is IsChild. After A01 of Account is picked, the dimension switches to
        // Metric before OK.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleFunctionEditPlugin.class.getName(),
                "eb_rulefunction", "eb", "data:src/test/resources/runner/shared/rulemodel.txt", "MODELID=1L", "dataset=7L", "bizModelId=5L",
                "mainDimNumber=Metric", "functionType=2", "rows:entryentity=10", "change:dimensionlist=str:Account", "click:dimmember",
                "closed:dimmember=members:1:Account:A01", "change:dimensionlist=str:Metric", "click:btnok");
        String returned = shown.stream().filter(l -> l.startsWith("[return data] ")).findFirst().orElse(shown.toString()).substring(14);
        kd.epm.eb.common.rule.ruleFunction.RuleFunction function =
                (kd.epm.eb.common.rule.ruleFunction.RuleFunction) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(returned);
        // The dimension argument follows the switch to Metric, and the member argument is empty,
        // so A01 is not carried over.
        assertTrue("IsChild(Metric,)".equals(function.getFunctionShowStr()), function.getFunctionShowStr());
        // The stored values hold no dimmember at all, not just an empty display.
        assertTrue(function.getAllValues().get("dimmember") == null, function.getAllValues().toString());
    }
}
