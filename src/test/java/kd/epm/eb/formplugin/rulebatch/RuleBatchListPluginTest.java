package kd.epm.eb.formplugin.rulebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** A new rule batch is asked for from the model's batch list; its plan page takes the model's data set and saves the
 * plan with the rule template the page's control sends. */
class RuleBatchListPluginTest {

    /**
     * Model data every plan run loads.
     */
    static final String DATA = "data:src/test/resources/runner/shared/rulemodel.txt";

    /** Revenue (A01) = A01 * 2 for the metric Money, Account set per rule of the batch. */
    static final String TEMPLATE = "{\"ruleManageRowPojoList\":[{\"idString\":\"0\",\"modelIdLongString\":\"1\",\"businessModelIdLongString\":\"5\","
            + "\"dimensionNumberString\":\"Account\",\"mainDimViewIdString\":\"1\",\"nameString\":\"Revenue rule\",\"executerangeString\":\"LEAF\","
            + "\"formulaPojoList\":[{\"typeString\":\"member\",\"numberString\":\"A01\",\"viewIdString\":\"1\"},{\"typeString\":\"text\",\"valueString\":\"=\"},"
            + "{\"typeString\":\"member\",\"numberString\":\"A01\",\"viewIdString\":\"1\",\"individualDimensionNumberStringList\":[\"Account\"]},"
            + "{\"typeString\":\"text\",\"valueString\":\"*2\"}],\"individualRuleRangePojoList\":[{\"numberString\":\"Account\"}],"
            + "\"ruleRangePojoList\":[{\"numberString\":\"Metric\",\"ruleRangMemberPojoList\":[{\"idString\":\"302\",\"numberString\":\"Money\","
            + "\"rangEnumNumberString\":\"10\",\"scopeString\":\"10\",\"viewIdString\":\"3\"}]}]}]}";

    @Test
    void aNewBatchPlanOfTheModelIsSaved() throws Exception {
        // The list run needs no data; the model comes from the page context pojo.
        Store.clear();
        List<String> list = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleBatchListPlugin.class.getName(),
                "eb_rulebatch", "eb", RuleBatchListPageContextPojo.class.getName() + "={\"modelIdLong\":1}", "item:btn_add");
        // The list keeps to the context's model, newest first.
        assertTrue(list.contains("[list filter] [model = 1] order by id desc"), list.toString());
        String open = list.get(list.size() - 1);
        assertTrue(open.startsWith("[show form] FormShowParameter{formId=eb_rule_batch_plan"), open);
        // The open parameter as class name=JSON, cut from the shown form parameter; the -1 drops
        // its closing brace. This relies on the pojo being the parameter's last item.
        String openParam = open.substring(open.indexOf(OpenRuleBatchPojo.class.getName()), open.length() - 1);

        // A fresh store, so only the plan page's own saves are checked.
        Store.clear();
        // The template is sent first; the second custom event is what saves the plan.
        List<String> plan = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleBatchPlugin.class.getName(),
                "eb_rule_batch_plan", "eb", DATA, openParam, "change:name=ml:Batch 1", "custom:customcontrolap/saveModelPojo=" + TEMPLATE,
                "custom:rulebatch_customcontrolap/ruleBatchCustomControlSaveModelPojo");
        assertTrue(plan.contains("[value] leftdataset = DS01") && plan.contains("[value] bizmodel = Business model 1"), plan.toString());
        assertEquals("[success] 保存成功", plan.get(plan.size() - 1));
        DynamicObject batch = Store.find("eb_rulebatch", null, "id", 0).get(0);
        assertEquals("Batch 1", batch.getString("name"));
        assertEquals(1L, batch.getLong("model"));

        // the table of the batch: one rule row numbered from the template, not released; a second row is added, a third
        // passes the model's maximum of cells (its parameter BG023 in rulebatch.txt: 12, two rows of 6)
        String focused = "{\"focusIdString\":\"0\"," + TEMPLATE.substring(1);
        // Adds a row with no row selected.
        String add = "custom:rulebatch_customcontrolap/btn_rule_batch_add_rule={\"select_row_array\":[]}";
        // rulebatch.txt sets BG023 to 12 cells. Each row has 6, so the first add fits and the
        // second passes the maximum.
        plan = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleBatchPlugin.class.getName(),
                "eb_rule_batch_plan", "eb", DATA, "data:src/test/resources/runner/rules/rulebatch.txt", openParam, "change:name=ml:Batch 1", "custom:customcontrolap/saveModelPojo=" + TEMPLATE,
                "custom:rulebatch_customcontrolap/ruleBatchCustomControlSaveModelPojo", "item:build_table", "custom:customcontrolap/build_table=" + focused, add, add);
        // The first table sent after build_table; orElse makes a failure show the whole output.
        String table = plan.stream().filter(l -> l.startsWith("[control data] rulebatch_customcontrolap") && l.contains("<table")).findFirst().orElse(plan.toString());
        assertTrue(table.matches(".*>Account:A01:\\d+</div>.*未发布.*"), table);
        // Third from last: the table after the first add, with rows 1 and 2.
        table = plan.get(plan.size() - 3);
        assertTrue(table.matches(".*<td>1</td>.*>Account:A01:\\d+</div>.*<td>2</td>.*>Account:A01:\\d+</div>.*"), table);
        assertEquals("[tip] 不允许超过最大支持的单元格数：12。", plan.get(plan.size() - 1));
    }

    /** A row of the batch's table gets its scope and name through its cells' editors (the ids of the cells are those of the
     * table the page sent: select-all, number, name, note, left scope, right scope), then the row's rule is released. */
    @Test
    void aRowWithItsScopeAndNameIsReleasedAsARule() throws Exception {
        Store.clear();
        // The template with focus on rule 0, as build_table and the release expect it.
        String focused = "{\"focusIdString\":\"0\"," + TEMPLATE.substring(1);
        long shift = Store.newId() - 1000000; // the ids the run gives are those of a first run (README), shifted by the ids given before
        // 1000004 is taken as the id of the table's row. 1000008 and 1000016 below are the name
        // cell and a scope cell, as their closed events show.
        String row = "{\"select_row_array\":[\"" + (1000004 + shift) + "\"]}";
        // The first release comes before any scope is set and is refused; the second follows the
        // name and scope edits.
        List<String> plan = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleBatchPlugin.class.getName(),
                "eb_rule_batch_plan", "eb", DATA, "data:src/test/resources/runner/rules/rulebatch.txt",
                OpenRuleBatchPojo.class.getName() + "={\"modelIdLong\":1,\"ruleBatchIdLong\":null,\"typeString\":\"NEW\"}",
                "change:name=ml:Batch 1", "custom:customcontrolap/saveModelPojo=" + TEMPLATE, "custom:rulebatch_customcontrolap/ruleBatchCustomControlSaveModelPojo",
                "item:build_table", "custom:customcontrolap/build_table=" + focused,
                "custom:rulebatch_customcontrolap/btn_rule_batch_release=" + row,
                "custom:rulebatch_customcontrolap/edit_rule_batch_cell={\"eventExtraPojo\":{\"idString\":\"" + (1000008 + shift) + "\"}}",
                "closed:edit_rule_batch_cell={\"typeString\":\"btnok\",\"paramString\":\"{\\\"paramString\\\":\\\"rule_batch_rule_info_name\\\",\\\"messageString\\\":\\\"Revenue A01\\\"}\"}",
                "custom:rulebatch_customcontrolap/edit_rule_batch_cell={\"eventExtraPojo\":{\"idString\":\"" + (1000016 + shift) + "\"}}",
                "closed:edit_rule_batch_cell=records:eb_rangef7row:861", "custom:rulebatch_customcontrolap/btn_rule_batch_release=" + row,
                "custom:customcontrolap/btn_rule_batch_release_rule_template=" + focused,
                "child:" + kd.epm.eb.formplugin.rulemanage.RuleReleasePlugin.class.getName(), "item:btn_release", "closed:btn_release={\"typeString\":\"btn_release\"}", "back:");
        // The refusal of the first release, taken before the scope was set.
        assertTrue(plan.contains("[tip] Account:A01:1左等式适用范围至少需要一个维度有成员。"), plan.toString());
        assertTrue(plan.contains("[success] 批量规则方案保存成功。") && plan.contains("[success] 发布成功"), plan.toString());
        DynamicObject rule = Store.find("eb_bizruleset", null, "id", 0).get(0);
        // Status 1 once released.
        assertEquals(List.of("Account:A01:1", "Revenue A01", "1"), List.of(rule.getString("number"), rule.getString("name"), rule.getString("status")));
        assertEquals(Store.find("eb_rulebatch", null, "id", 0).get(0).getLong("id"), rule.getLong("rulebatch"));
        assertTrue(rule.getString("usescope").contains("\"longnumber\":\"Account!A01\""), rule.getString("usescope"));
        // The last line is the table sent after the release: the row shows its name and is no
        // longer marked 未发布.
        String table = plan.get(plan.size() - 1);
        assertTrue(table.startsWith("[control data] rulebatch_customcontrolap") && table.contains("Revenue A01") && table.contains("发布") && !table.contains("未发布"), table);
    }

    /** A batch with a released rule is not deleted; another is deleted once its alert page returns OK. */
    @Test
    void aBatchIsDeletedAfterItsAlertUnlessARuleIsReleased() throws Exception {
        Store.clear();
        // 881 has a released rule and is refused with a tip. 882 is deleted only after the alert
        // child returns btnok.
        List<String> list = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleBatchListPlugin.class.getName(), "eb_rulebatch", "eb",
                "data:src/test/resources/runner/rules/rulebatches.txt", RuleBatchListPageContextPojo.class.getName() + "={\"modelIdLong\":1}", "select:881", "item:btn_delete",
                "select:882", "item:btn_delete", "child:kd.epm.eb.formplugin.rulemanage.dynamic.DynamicAlertPlugin", "click:btnok", "back:");
        assertTrue(list.containsAll(List.of("[tip] 批量规则方案“Revenue batch(RB01)”存在已发布的规则，不允许删除。", "[value] title = 确定是否删除？", "[success] 删除成功")), list.toString());
        // 882 is deleted; 881 is kept.
        assertEquals(List.of(881L), Store.find("eb_rulebatch", null, "id", 0).stream().map(b -> b.getLong("id")).toList());
    }
}
