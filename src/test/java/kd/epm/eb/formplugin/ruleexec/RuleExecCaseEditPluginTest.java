/*
 * Tests of the rule case plug-ins, each driven by HostRunner with a plug-in class, a form id, an
 * app and a list of event strings, and judged by the lines the run returns and by the records left
 * in Store. Every test clears Store first, so the data files it loads are its only records. Where
 * a test makes a second run without clearing, that run sees what the first one stored, such as a
 * log id read between the two runs. The runner's own printing goes to a null stream, so only the
 * returned lines are checked.
 */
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
        // Store is shared by every test, so it is emptied before the run.
        Store.clear();
        // Two update clicks in one run: the first is made with status E and the second with status
        // F.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(RuleExecCaseEditPlugin.class.getName(), "eb_ruleexeccase", "eb",
                        "change:updatestatus=E", "item:updaterule", "change:updatestatus=F", "item:updaterule");
        // The first click, under status E, only gives this tip.
        assertTrue(shown.contains("[tip] 当前更新状态为已更新，无需再次更新。"), shown.toString());
        // The second click, under status F, leaves status B as the very last shown line, so
        // nothing is shown after it.
        assertEquals("[value] updatestatus = B", shown.get(shown.size() - 1));
    }

    /** A new case of the business model takes the released rules picked from the rule list and is saved with them; a number in use is refused. */
    @Test
    void aNewCaseIsSavedWithThePickedRules() throws Exception {
        Store.clear();
        // The rule pick comes back as rows 801 and 802 of the rule list from released.txt, before
        // the save.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(RuleExecCaseEditPlugin.class.getName(), "eb_ruleexeccase", "eb", "data:src/test/resources/runner/rules/released.txt",
                        "modelId=1L", "bizmodelid=5L", "init:type=1", "init:allowdisable=false", "change:number=RC09", "change:name=ml:New case",
                        "item:select_rule", "closed:select_rule=rows:801,802", "op:save");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_ruleexeccase")), shown.toString());
        kd.bos.dataentity.entity.DynamicObject saved = Store.find("eb_ruleexeccase", new kd.bos.orm.query.QFilter("number", "=", "RC09"), null, 0).get(0);
        // The entry keeps the picked order: rows 801 then 802 give rule numbers Account:A01:1 then
        // Account:A02:2.
        assertEquals(List.of("Account:A01:1", "Account:A02:2"), saved.getDynamicObjectCollection("selectruleentity").stream()
                .map(r -> r.getString("rulenumber")).collect(java.util.stream.Collectors.toList()));
        // The business model comes from the bizmodelid parameter of the run, 5.
        assertEquals(5L, saved.getLong("bizmodel"));

        // No clear comes before this run, so RC09 from the first run is still stored; this time
        // the number is RC01, expected to be in use.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(RuleExecCaseEditPlugin.class.getName(), "eb_ruleexeccase", "eb", "data:src/test/resources/runner/rules/released.txt",
                        "modelId=1L", "bizmodelid=5L", "init:type=1", "init:allowdisable=false", "change:number=RC01", "change:name=ml:New case",
                        "item:select_rule", "closed:select_rule=rows:801", "op:save");
        assertTrue(shown.contains("[tip] 编码已存在，请重新输入。"), shown.toString());
        // The refused save ends the run, so no [saved] line follows the tip.
        assertEquals("[operation cancelled] save", shown.get(shown.size() - 1));
    }

    /** A case built from member ranges: the picked members of each dimension give the rules writing into them, in order; a dimension without members is refused. */
    @Test
    void aCaseFromMemberRangesGetsTheRulesWritingIntoThem() throws Exception {
        Store.clear();
        // Type 2 makes the case from member ranges; the list is extended below with one group of
        // events per range row.
        List<String> events = new java.util.ArrayList<>(List.of(RuleExecCaseEditPlugin.class.getName(), "eb_ruleexeccase", "eb", "data:src/test/resources/runner/rules/released.txt", "data:src/test/resources/runner/rules/rangecase.txt",
                "modelId=1L", "bizmodelid=5L", "init:type=2", "change:number=RC09", "change:name=ml:Range case", "item:btn_down"));
        // Eight picks, one per range row 0 to 7; row 0 takes two members, 871 and 872, and each
        // other row takes one.
        String[] picks = {"871,872", "873", "874", "875", "876", "877", "878", "879"};
        for (int i = 0; i < picks.length; i++) {
            // For row i the run selects that row of rangeentity, clicks members and closes the
            // picker with the eb_rangef7row records of picks[i].
            events.addAll(List.of("rows:rangeentity=" + i, "click:members", "closed:clickMembers=records:eb_rangef7row:" + picks[i]));
            if (i == 0) {
                // After row 0 only, one more btn_down is sent.
                events.add("item:btn_down");
            }
        }
        // A final btn_down, then updaterule, which fills the case's rules.
        events.addAll(List.of("item:btn_down", "item:updaterule"));
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(events.toArray(new String[0]));
        // The refusal is a tip starting with 请选择 and naming the 度量 dimension.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[tip] 请选择") && l.contains("度量")), shown.toString());
        kd.bos.dataentity.entity.DynamicObject saved = Store.find("eb_ruleexeccase", new kd.bos.orm.query.QFilter("number", "=", "RC09"), null, 0).get(0);
        // E is the status the first test treats as already updated.
        assertEquals("E", saved.getString("updatestatus"));
        // The rules are read through each entry row's rulename reference, in entry order: 801,
        // then 802.
        assertEquals(List.of(801L, 802L), saved.getDynamicObjectCollection("selectruleentity").stream()
                .map(r -> r.getDynamicObject("rulename").getLong("id")).collect(java.util.stream.Collectors.toList()));
    }

    /** Running the rules of a report's members: the rules writing into them run in order and each one's run is recorded. */
    @Test
    void theRulesOfAReportRunInOrderAndAreRecorded() throws Exception {
        Store.clear();
        // allMembers maps the Account dimension to its member Account, under organisation 102.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(ReportRuleCaseExecPlugin.class.getName(), "eb_ruleexeccaselog", "eb", "data:src/test/resources/runner/rules/reportexec.txt",
                        "modelId=1L", "bizModelId=5L", "entityId=102L", "allMembers={\"Account\":[\"Account\"]}", "item:execute");
        kd.bos.dataentity.entity.DynamicObject log = Store.find("eb_ruleexeccaselog", null, null, 0).get(0);
        // The main log names organisation E01, ends with EXEC_END and records a success message.
        assertEquals(List.of("E01-Head office", "EXEC_END", "执行成功"), List.of(log.getString("execentity"), log.getString("status"), log.getString("log")));
        // Details are sorted by execseq, so this list is the run order; each line is rule number,
        // range JSON and status. For example, the first rule ran on A01 for E01 and Money.
        assertEquals(List.of("Account:A01:1 {\"Account\":[\"A01\"],\"Entity\":[\"E01\"],\"Metric\":[\"Money\"]} EXEC_END",
                        "Account:A02:2 {\"Account\":[\"A02\"],\"Entity\":[\"E01\"],\"Metric\":[\"Money\"]} EXEC_END"),
                Store.find("eb_rulecaselogdetaill", new kd.bos.orm.query.QFilter("mainlog", "=", log.getLong("id")), "execseq", 0).stream()
                        .map(d -> d.getString("bizrule") + " " + d.getString("execrange") + " " + d.getString("status")).collect(java.util.stream.Collectors.toList()));
    }

    /** Continuing a run from the classic case list: its log names the case, which is run again under a new log. */
    @Test
    void aLoggedRunIsContinuedUnderANewLog() throws Exception {
        Store.clear();
        // The class is named by a string; its run of case 902 under model 1 and business model 5
        // leaves the first log.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.rulemanage.ruleexecute.RuleExecCaseListPlugin",
                "eb_ruleexeccase", "eb", "data:src/test/resources/runner/rules/released.txt", "change:model=1", "change:bizmodel=5", "select:902", "item:bar_exec");
        // That run leaves one log only, so index 0 is its id.
        long first = Store.find("eb_ruleexeccaselog", null, null, 0).get(0).getLong("id");
        // This run loads no data file and relies on the records the first run left in Store.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(ReportRuleCaseExecPlugin.class.getName(), "eb_ruleexeccaselog", "eb", "modelId=1L", "select:" + first, "item:btn_continue");
        // The continued run's log is the one whose id differs from the first.
        kd.bos.dataentity.entity.DynamicObject log = Store.find("eb_ruleexeccaselog", new kd.bos.orm.query.QFilter("id", "!=", first), null, 0).get(0);
        assertEquals(List.of("RC02-All rules", "EXEC_END"), List.of(log.getString("case"), log.getString("status")));
        // The rerun executes the same two rules in the same execseq order.
        assertEquals(List.of("Account:A01:1", "Account:A02:2"), Store.find("eb_rulecaselogdetaill", new kd.bos.orm.query.QFilter("mainlog", "=", log.getLong("id")), "execseq", 0)
                .stream().map(d -> d.getString("bizrule")).collect(java.util.stream.Collectors.toList()));
    }
    /** Deleting a logged run from the log list, once confirmed, removes the log and its detail rows. */
    @Test
    void aConfirmedDeleteRemovesTheLogAndItsDetails() throws Exception {
        Store.clear();
        new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(ReportRuleCaseExecPlugin.class.getName(), "eb_ruleexeccaselog", "eb", "data:src/test/resources/runner/rules/reportexec.txt",
                        "modelId=1L", "bizModelId=5L", "entityId=102L", "allMembers={\"Account\":[\"Account\"]}", "item:execute");
        // The execute run leaves a single log; its id is selected below.
        long log = Store.find("eb_ruleexeccaselog", null, null, 0).get(0).getLong("id");
        // confirm:OK answers the delete confirmation; without it nothing would be removed.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(ReportRuleCaseExecPlugin.class.getName(), "eb_ruleexeccaselog", "eb", "modelId=1L", "select:" + log, "item:delete", "confirm:OK");
        assertTrue(Store.find("eb_ruleexeccaselog", null, null, 0).isEmpty());
        // Detail rows are checked too, so the delete must reach both tables.
        assertTrue(Store.find("eb_rulecaselogdetaill", null, null, 0).isEmpty());
    }
    /** Resetting a picked rule's range lists the rule's range per dimension other than its main one, from the rule's members. */
    @Test
    void aResetRuleRangeListsTheRulesDimensions() throws Exception {
        Store.clear();
        // Rules are picked as 802 then 801, and entry row 1 is selected before reset.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(RuleExecCaseEditPlugin.class.getName(), "eb_ruleexeccase", "eb", "data:src/test/resources/runner/rules/released.txt",
                        "modelId=1L", "bizmodelid=5L", "init:type=1", "init:allowdisable=false", "item:select_rule", "closed:select_rule=rows:802,801",
                        "rows:selectruleentity=1", "item:reset");
        // The last line is range row 0 of the reset: dimension Metric, with one member.
        assertEquals("[grid row] rulerangeentity[0] {ruledimname=Metric, ruledimnumber=Metric, rulemembercount=1}", shown.get(shown.size() - 1));
    }
}
