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

    static final String DATA = "data:src/test/resources/runner/pS/rulemodel.txt";

    /** Revenue (A01) = A01 * 2 for the metric Money, Account set per rule of the batch. */
    static final String TEMPLATE = "{\"ruleManageRowPojoList\":[{\"idString\":\"0\",\"modelIdLongString\":\"1\",\"businessModelIdLongString\":\"5\","
            + "\"dimensionNumberString\":\"Account\",\"mainDimViewIdString\":\"1\",\"nameString\":\"Revenue rule\",\"executerangeString\":\"LEAF\","
            + "\"formulaPojoList\":[{\"typeString\":\"member\",\"numberString\":\"A01\",\"viewIdString\":\"1\"},{\"typeString\":\"text\",\"valueString\":\"=\"},"
            + "{\"typeString\":\"member\",\"numberString\":\"A01\",\"viewIdString\":\"1\",\"individualDimensionNumberStringList\":[\"Account\"]},"
            + "{\"typeString\":\"text\",\"valueString\":\"*2\"}],\"individualRuleRangePojoList\":[{\"numberString\":\"Account\"}],"
            + "\"ruleRangePojoList\":[{\"numberString\":\"Metric\",\"ruleRangMemberPojoList\":[{\"idString\":\"302\",\"numberString\":\"Money\","
            + "\"rangEnumNumberString\":\"10\",\"viewIdString\":\"3\"}]}]}]}";

    @Test
    void aNewBatchPlanOfTheModelIsSaved() throws Exception {
        Store.clear();
        List<String> list = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleBatchListPlugin.class.getName(),
                "eb_rulebatch", "eb", RuleBatchListPageContextPojo.class.getName() + "={\"modelIdLong\":1}", "item:btn_add");
        assertTrue(list.contains("[list filter] [model = 1] order by id desc"), list.toString());
        String open = list.get(list.size() - 1);
        assertTrue(open.startsWith("[show form] FormShowParameter{formId=eb_rule_batch_plan"), open);
        String openParam = open.substring(open.indexOf(OpenRuleBatchPojo.class.getName()), open.length() - 1);

        Store.clear();
        List<String> plan = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleBatchPlugin.class.getName(),
                "eb_rule_batch_plan", "eb", DATA, openParam, "change:name=ml:Batch 1", "custom:customcontrolap/saveModelPojo=" + TEMPLATE,
                "custom:rulebatch_customcontrolap/ruleBatchCustomControlSaveModelPojo");
        assertTrue(plan.contains("[value] leftdataset = DS01") && plan.contains("[value] bizmodel = Business model 1"), plan.toString());
        assertEquals("[success] 保存成功", plan.get(plan.size() - 1));
        DynamicObject batch = Store.find("eb_rulebatch", null, "id", 0).get(0);
        assertEquals("Batch 1", batch.getString("name"));
        assertEquals(1L, batch.getLong("model"));

        // the table of the batch: one rule row numbered from the template, not released
        String focused = "{\"focusIdString\":\"0\"," + TEMPLATE.substring(1);
        plan = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleBatchPlugin.class.getName(),
                "eb_rule_batch_plan", "eb", DATA, openParam, "change:name=ml:Batch 1", "custom:customcontrolap/saveModelPojo=" + TEMPLATE,
                "custom:rulebatch_customcontrolap/ruleBatchCustomControlSaveModelPojo", "item:build_table", "custom:customcontrolap/build_table=" + focused);
        String table = plan.stream().filter(l -> l.startsWith("[control data] rulebatch_customcontrolap") && l.contains("<table")).findFirst().orElse(plan.toString());
        assertTrue(table.matches(".*>Account:A01:\\d+</div>.*未发布.*"), table);
    }
}
