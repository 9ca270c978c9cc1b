/*
 * Drives the control bill check list and rule pages through HostRunner, then asserts on the lines
 * the runner reports and on the records left in Store. The private run helper builds every run: it
 * clears Store and opens form bgc_controlbillcheck in app bgmd with the shared model and billcheck
 * data loaded. It takes the plugin class first and the page events after it. Since each run starts
 * from an empty store, a test that runs twice sees nothing the first run saved, and Store reads
 * after a run show that run alone.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * The control bill check (control/billcheck.txt): rule R01's bills dated from May (BO004, BO005) checked against their occupation logs and
 * control records (BO005 logged a day after its date); a disabled rule alone → the list's tip; the rule page saves R01's condition,
 * and refuses R02's, which has no time filter.
 */
class ControlBillCheckPluginTest {

    /**
     * args[0] must be the plugin class name, so a call with no arguments throws. For example,
     * run(X, "select:5372", "item:check") becomes X, "bgc_controlbillcheck", "bgmd", the two data
     * files, "select:5372", "item:check".
     */
    private static List<String> run(String... args) throws Exception {
        Store.clear();
        List<String> all = new java.util.ArrayList<>(List.of(args[0], "bgc_controlbillcheck", "bgmd", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/control/billcheck.txt"));
        // subList(1, ...) skips the class name already placed first; with only args[0] given, no
        // events are appended.
        all.addAll(List.of(args).subList(1, args.length));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(all.toArray(new String[0]));
    }

    @Test
    void checksTheRuleBillsAgainstTheirLogsAndRecords() throws Exception {
        // The last shown line after the confirm carries the whole check report, so the assertion
        // below matches its rows as one string.
        List<String> shown = run(ControlBillCheckListPlugin.class.getName(), "select:5371,5372", "item:check", "confirm:OK");
        String report = shown.get(shown.size() - 1);
        assertTrue(report.contains("[R01, May expenses, er_dailyreimbursebill, 74, BO004, 2026-05-03 00:00:00.000, occupation, 2026-05-03 00:00:00.000, 是, "
                + "Model 1, , occupation, 2026-05-03 00:00:00.000, 是, t_eb_bgcontrolrecord] [R01, May expenses, er_dailyreimbursebill, 75, BO005, "
                + "2026-05-05 00:00:00.000, occupation, 2026-05-06 00:00:00.000, 否, Model 1, , occupation, 2026-05-05 00:00:00.000, 是, t_eb_bgcontrolrecord]]}"), report);
        assertTrue(run(ControlBillCheckListPlugin.class.getName(), "select:5372", "item:check").contains("[tip] 请选择启用的记录进行检查操作。"));
        // A third run repeats the check and steps into the result's CommonShowListPlugin child;
        // the sixteen named columns make its grid rows print as text1..text16, and row 1 is BO005.
        assertTrue(run(ControlBillCheckListPlugin.class.getName(), "select:5371,5372", "item:check", "confirm:OK", "child:" + CommonShowListPlugin.class.getName(),
                "columns:entryentity=text1,text2,text3,text4,text5,text6,text7,text8,text9,text10,text11,text12,text13,text14,text15,text16", "back:")
                .stream().anyMatch(l -> l.contains("entryentity[1] {text1=R01, text2=May expenses, text3=er_dailyreimbursebill, text4=75, text5=BO005")));
    }

    @Test
    void savesARuleOnlyWithATimeFilter() throws Exception {
        // Store is read after run returns, which works because run clears only before it starts
        // the page.
        run(ControlBillCheckPlugin.class.getName(), "pkId=5371", "status=EDIT", "change:number=R01A", "op:save");
        assertEquals("R01A", Store.byId("bgc_controlbillcheck", 5371L).getString("number"));
        assertTrue(Store.byId("bgc_controlbillcheck", 5371L).getString("condition").contains("\"fieldName\":\"bizdate\""));
        // Rule 5372 is saved unchanged; the refusal surfaces as a beforeDoOperation exception
        // line, not a tip.
        assertTrue(run(ControlBillCheckPlugin.class.getName(), "pkId=5372", "status=EDIT", "op:save")
                .contains("[exception] beforeDoOperation: 规则条件必须包含时间过滤条件。"));
    }

    /** A new rule saved without a number is refused with the page's tip, not a failure. */
    @Test
    void aNewRuleWithoutANumberIsRefusedWithTheTip() throws Exception {
        List<String> shown = run(ControlBillCheckPlugin.class.getName(), "change:name=ml:Check", "op:save");
        // The tip comes second to last and the cancellation last, so both indexes depend on this
        // order.
        assertEquals("[tip] 请按要求填写“编码或名称”。", shown.get(shown.size() - 2), shown.toString());
        assertEquals("[operation cancelled] save", shown.get(shown.size() - 1), shown.toString());
    }
}
