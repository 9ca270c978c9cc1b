package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule list of a model's business model: its rules are listed, deleted, and their release cancelled. */
class BizRuleGroupListPlugin2Test {

    static List<String> run(String data, String... events) throws Exception {
        // Each run starts from an empty store holding only the named rules file.
        Store.clear();
        List<String> args = new ArrayList<>(List.of(BizRuleGroupListPlugin2.class.getName(), "eb_bizruleset", "eb",
                "data:src/test/resources/runner/rules/" + data, "MODELID=1L"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    /** The model is of another app (bgmd), so the user has no model of this app and the list shows no rule. */
    @Test
    void aUserWithNoModelOfTheAppIsListedNoRule() throws Exception {
        // This file is loaded after rules.txt, so its model replaces the one in rules.txt.
        List<String> shown = run("rules.txt", "data:src/test/resources/runner/rules/bgmdmodel.txt");
        assertTrue(shown.contains("[opened] eb_bizruleset"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[list row]")), shown.toString());
    }

    @Test
    void theRulesAreListedAndAnUnreleasedOneIsDeleted() throws Exception {
        List<String> shown = run("rules.txt", "select:801", "item:bar_delete", "confirm:Yes");
        // both rules listed (at the open, again as its first tab is activated), then after the delete the cost rule only
        assertEquals(List.of("801", "802", "801", "802", "802"), shown.stream().filter(l -> l.startsWith("[list row] billlistap {id="))
                .map(l -> l.substring(26, 29)).collect(java.util.stream.Collectors.toList()), shown.toString());
        assertTrue(shown.contains("[success] 删除成功"), shown.toString());
        assertNull(Store.byId("eb_bizruleset", 801L));
        assertNotNull(Store.byId("eb_bizruleset", 802L));
        // The rule's account rows are deleted along with the rule.
        assertTrue(Store.find("eb_bizrulesetacc", new kd.bos.orm.query.QFilter("ruleid", "=", 801L), null, 0).isEmpty());
    }

    @Test
    void aReleasedRuleIsNotDeletedButItsReleaseIsCancelled() throws Exception {
        List<String> shown = run("released.txt", "select:802", "item:bar_delete", "item:btn_cancel_release");
        // The released rule is named by its number in the refusal.
        assertTrue(shown.contains("[tip] 发布状态的规则“Account:A02:2”无法直接删除。"), shown.toString());
        assertTrue(shown.contains("[tip] 取消发布成功"), shown.toString());
        // Cancelling the release sets the status to "0".
        assertEquals("0", Store.byId("eb_bizruleset", 802L).getString("status"));
        // Rule 801 was not selected, so its stored status is unchanged.
        assertEquals(Boolean.TRUE, Store.byId("eb_bizruleset", 801L).get("status"));
    }

    @Test
    void theReleasedRulesRunAfterTheRulesWhoseResultTheyRead() throws Exception {
        Store.clear();
        Store.load(java.nio.file.Path.of("src/test/resources/runner/rules/released.txt"));
        // the revenue rule (801) made to read the cost (A02) that the cost rule (802) writes, instead of the cost rule the revenue
        kd.bos.dataentity.entity.DynamicObject read = Store.byId("eb_bizrulesetacc", 813L);
        read.set("ruleid", 801L);
        // Both the fixed dimension text and the account are changed, so that the read points at
        // A02.
        read.set("dimenstionjsonfix", read.getString("dimenstionjsonfix").replace("202", "203").replace("A01", "A02"));
        // The change must be saved before the runner starts, because it reads from the store.
        Store.save(read);
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleManagePlatformPlugin.class.getName(),
                "eb_bizrulemanageplatform", "eb", "change:model=1", "change:bussmodel=5", "item:get_rule_exec_seq");
        // The cost rule now comes first, because the revenue rule reads what the cost rule writes.
        assertTrue(shown.contains("[grid row] entryentity[0] {rulenumber=Account:A02:2, rulename=Cost rule, ruleid=802}")
                && shown.contains("[grid row] entryentity[1] {rulenumber=Account:A01:1, rulename=Revenue rule, ruleid=801}"), shown.toString());
        assertTrue(shown.contains("[success] 获取规则执行顺序成功"), shown.toString());
    }

    @Test
    void withoutAnyModelTheListAsksForOne() throws Exception {
        // Without data there is no model, so the list asks for one to be added.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(BizRuleGroupListPlugin2.class.getName(), "eb_bizruleset", "eb");
        assertTrue(shown.contains("[tip] 不存在任何体系，请新增体系。"), shown.toString());
    }
}
