/*
 * Drives the rule case list and the progress page through the host runner. Each run clears the
 * store, loads released.txt, sets model 1 and business model 5, then replays the test's own
 * events. The tests check the log written for each executed case and its detail rows in execution
 * order, the refusal of an unfit selection or of none, the failure shown on the progress page, and
 * the deletion of selected cases.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule case list runs the selected cases of the business model: a task log per case, each rule of it run in order. */
class RuleExecCaseListPluginTest {

    static List<String> run(String... events) throws Exception {
        // Clearing first means each call sees only released.txt, even when one test calls run
        // twice.
        Store.clear();
        List<String> args = new ArrayList<>(List.of(RuleExecCaseListPlugin.class.getName(), "eb_ruleexeccase", "eb",
                "data:src/test/resources/runner/rules/released.txt", "change:model=1", "change:bizmodel=5"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void theSelectedCasesAreRun() throws Exception {
        run("select:901,902", "item:bar_exec");
        // The logs are sorted by their case text, so RC01 comes before RC02.
        List<DynamicObject> logs = Store.find("eb_ruleexeccaselog", null, "case", 0);
        assertEquals(List.of("RC01-Revenue case", "RC02-All rules"), logs.stream().map(l -> l.getString("case")).collect(Collectors.toList()));
        assertTrue(logs.stream().allMatch(l -> "EXEC_END".equals(l.getString("status"))));
        // Reads the detail rows of the second log (RC02) in execseq order: rule A01 must run
        // before A02.
        List<DynamicObject> details = Store.find("eb_rulecaselogdetaill", new QFilter("mainlog", "=", logs.get(1).getLong("id")), "execseq", 0);
        assertEquals(List.of("Account:A01:1", "Account:A02:2"), details.stream().map(d -> d.getString("bizrule")).collect(Collectors.toList()));
    }

    @Test
    void aStagedCaseOrNoCaseIsNotRun() throws Exception {
        // Selecting case 903 is refused with a tip, and no log is written for it.
        List<String> shown = run("select:903", "item:bar_exec");
        assertEquals("[tip] 您选择的行中有暂存/更新中/更新失败状态的方案，请检查。", shown.get(shown.size() - 1));
        assertTrue(Store.find("eb_ruleexeccaselog", null, null, 0).isEmpty());
        // With nothing selected, a different tip is shown.
        shown = run("item:bar_exec");
        assertEquals("[tip] 请至少选择一条方案。", shown.get(shown.size() - 1));
    }

    /** The progress page of a failed run shows the failure at 100%, though the run's record stopped at 50%. */
    @Test
    void aFailedRunShowsItsFailure() throws Exception {
        Store.clear();
        DynamicObject record = Store.newObject("eb_executecaserecord");
        record.set("id", 803L);
        record.set("executeprogress", "50%");
        record.set("executeruleamount", 2);
        record.set("executestatus", "2");
        Store.save(record);
        // executelogid points the page at record 803, saved above with executestatus "2" and
        // progress 50%.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ExecuteRuleProcessPlugin.class.getName(),
                "eb_executeruleprocess", "eb", "executelogid=803L", "ruleAmount=4", "progress:progressbarap");
        List<String> msgs = shown.stream().filter(l -> l.startsWith("[value] msg = ")).collect(Collectors.toList());
        assertEquals("[value] msg = 执行失败，请查看详细日志。", msgs.get(msgs.size() - 1), shown.toString());
        assertEquals("[progress] progressbarap 100", shown.get(shown.size() - 1));
    }

    @Test
    void theSelectedCasesAreDeleted() throws Exception {
        // Cases 901 and 903 are deleted, while 902, which was not selected, stays.
        List<String> shown = run("select:901,903", "op:delete");
        assertEquals("[deleted] eb_ruleexeccase 903", shown.get(shown.size() - 1));
        assertTrue(Store.byId("eb_ruleexeccase", 901L) == null && Store.byId("eb_ruleexeccase", 903L) == null && Store.byId("eb_ruleexeccase", 902L) != null);
    }
}
