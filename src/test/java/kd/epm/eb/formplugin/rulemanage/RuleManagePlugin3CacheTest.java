package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Opens the rule page as the host would; the model's dimensions and members come from the model cache, and a
 * rule written on the page is saved. */
class RuleManagePlugin3CacheTest {

    static final String DATA = "data:src/test/resources/runner/pS/rulemodel.txt";

    static List<String> open(long businessModelId, String... events) throws Exception {
        Store.clear();
        List<String> args = new ArrayList<>(List.of(RuleManagePlugin3.class.getName(), "eb_rulemanage", "bgbd", DATA,
                "kd.epm.eb.common.rule.edit.OpenRulePojo={\"typeString\":\"NEW\",\"modelIdLong\":1,\"businessModelIdLong\":" + businessModelId + "}"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    /** The rule the custom control sends on save: Revenue (A01) = 100 for the metric Money. */
    static final String RULE = "{\"ruleManageRowPojoList\":[{\"idString\":\"0\",\"modelIdLongString\":\"1\",\"businessModelIdLongString\":\"5\","
            + "\"dimensionNumberString\":\"Account\",\"mainDimViewIdString\":\"1\",\"nameString\":\"Revenue rule\",\"executerangeString\":\"ALL\","
            + "\"formulaPojoList\":[{\"typeString\":\"member\",\"numberString\":\"A01\",\"viewIdString\":\"1\"},"
            + "{\"typeString\":\"text\",\"valueString\":\"=\"},{\"typeString\":\"text\",\"valueString\":\"100\"}],"
            + "\"ruleRangePojoList\":[{\"numberString\":\"Metric\",\"ruleRangMemberPojoList\":[{\"idString\":\"302\",\"numberString\":\"Money\","
            + "\"rangEnumNumberString\":\"10\",\"viewIdString\":\"3\"}]}]}]}";

    @Test
    void aNewRuleForAModelOfTheCacheIsSaved() throws Exception {
        List<String> shown = open(5, "custom:customcontrolap/saveModelPojo=" + RULE);
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        DynamicObject rule = Store.find("eb_bizruleset", null, "id", 0).get(0);
        assertEquals("Revenue rule", rule.getString("name"));
        assertEquals("Account:A01:1", rule.getString("number"));
        assertEquals(20L, rule.getLong("maindimension"));
    }

    @Test
    void accountsOutsideTheBusinessModelsDataSetsAreRefused() throws Exception {
        List<String> shown = open(6);
        assertTrue(shown.contains("[tip] 选择的业务模型无数据集。"), shown.toString());
    }
}
