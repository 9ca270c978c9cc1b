package kd.epm.eb.formplugin.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The formula editor: the members chosen for the data set's dimensions are returned as the formula, which reopens the editor with them. */
class BudFormulaEditPluginTest {

    /**
     * Every run starts from a cleared Store with cube.txt, and the given events are appended after
     * it.
     */
    static List<String> run(String... events) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(BudFormulaEditPlugin.class.getName(), "eb_budformulaedit", "eb",
                "data:src/test/resources/runner/data/cube.txt"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void aFormulaIsSavedAndReopened() throws Exception {
        // The first confirm, with only model and data set set, raises the tip. The second, after
        // the members are chosen, returns the formula.
        List<String> shown = run("change:model=5", "change:dataset=51", "click:confirm", "change:entity=512", "change:account=522",
                "change:version=532", "change:metricvar=true", "click:confirm");
        // the dimensions without a member are named, Entity may stay empty
        assertTrue(shown.contains("[tip] 请选择Metric成员。\n请选择Version成员。\n请选择Account成员。"), shown.toString());
        // substring(14) drops the 14-character "[return data] " prefix. Without a return line the
        // whole output is used, so the failure shows it.
        String formula = shown.stream().filter(l -> l.startsWith("[return data] ")).findFirst().orElse(shown.toString()).substring(14);
        // Passing the returned formula back in must reopen the editor with every member filled.
        shown = run("formula=" + formula, "click:confirm");
        assertTrue(shown.contains("[value] model = 5") && shown.contains("[value] dataset = 51") && shown.contains("[value] account = 522")
                && shown.contains("[value] version = 532") && shown.contains("[value] entity = 512") && shown.contains("[value] metricvar = true"), shown.toString());
        // One more line follows the return, so it is the second to last.
        assertEquals("[return data] " + formula, shown.get(shown.size() - 2));
    }
}
