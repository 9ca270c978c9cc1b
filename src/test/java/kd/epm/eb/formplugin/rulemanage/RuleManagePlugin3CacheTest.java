package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.runner.HostRunner;
import kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Opens the rule page as the host would; the model's dimensions and members come from the model cache, and a
 * rule written on the page is saved; saved rules are released and shown in the relation graph of the business model. */
class RuleManagePlugin3CacheTest {

    /**
     * The runner loads this shared model fixture into the store through its "data:" argument.
     */
    static final String DATA = "data:src/test/resources/runner/shared/rulemodel.txt";

    /**
     * Each call clears the store, so a rule saved by one call is gone in the next. The release
     * step therefore sends the rule again and saves it again.
     */
    static List<String> open(long businessModelId, String... events) throws Exception {
        Store.clear();
        // NEW opens a blank rule on model 1. Only the business model varies: 5 has data sets and 6
        // has none.
        List<String> args = new ArrayList<>(List.of(RuleManagePlugin3.class.getName(), "eb_rulemanage", "bgbd", DATA,
                "kd.epm.eb.common.rule.edit.OpenRulePojo={\"typeString\":\"NEW\",\"modelIdLong\":1,\"businessModelIdLong\":" + businessModelId + "}"));
        args.addAll(List.of(events));
        // Runner output is discarded; the tests assert only on the returned list of shown lines.
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    /** The rule the custom control sends on save (with the id the page gave its new row): Revenue (A01) = 100 for the metric Money. */
    static final String RULE = "{\"ruleManageRowPojoList\":[{\"idString\":\"1000001\",\"modelIdLongString\":\"1\",\"businessModelIdLongString\":\"5\","
            + "\"dimensionNumberString\":\"Account\",\"mainDimViewIdString\":\"1\",\"nameString\":\"Revenue rule\",\"enableBoolean\":false,\"executerangeString\":\"ALL\","
            + "\"formulaPojoList\":[{\"typeString\":\"member\",\"numberString\":\"A01\",\"viewIdString\":\"1\"},"
            + "{\"typeString\":\"text\",\"valueString\":\"=\"},{\"typeString\":\"text\",\"valueString\":\"100\"}],"
            + "\"ruleRangePojoList\":[{\"numberString\":\"Metric\",\"ruleRangMemberPojoList\":[{\"idString\":\"302\",\"numberString\":\"Money\","
            + "\"rangEnumNumberString\":\"10\",\"scopeString\":\"10\",\"viewIdString\":\"3\"}]}]}]}";

    @Test
    void aNewRuleForAModelOfTheCacheIsSaved() throws Exception {
        List<String> shown = open(5, "custom:customcontrolap/saveModelPojo=" + RULE);
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        // The store was cleared by open, so the only eb_bizruleset row is the one this save wrote.
        DynamicObject rule = Store.find("eb_bizruleset", null, "id", 0).get(0);
        assertEquals("Revenue rule", rule.getString("name"));
        // The number is dimension, member and a sequence number, as in Account:A01:1.
        assertTrue(rule.getString("number").matches("Account:A01:\\d+"), rule.getString("number"));
        assertEquals(20L, rule.getLong("maindimension"));
        // the page's release button (the focused rule): saved, released on the release page (its child), the page reopened on it
        shown = open(5, "custom:customcontrolap/btn_release={\"focusIdString\":\"1000001\"," + RULE.substring(1),
                "child:" + RuleReleasePlugin.class.getName(), "item:btn_release", "closed:btn_release={\"typeString\":\"btn_release\"}", "back:");
        // The release button saves before it releases, so both messages must appear.
        assertTrue(shown.contains("[success] 保存成功") && shown.contains("[success] 发布成功"), shown.toString());
        // Status "1" marks a released rule, as in the release test below.
        assertEquals("1", Store.find("eb_bizruleset", null, "id", 0).get(0).getString("status"));
        // The reopened page is the second-to-last shown line, not the last. It must open in EDIT
        // status.
        assertTrue(shown.get(shown.size() - 2).startsWith("[show form] FormShowParameter{formId=eb_rulemanage5") && shown.get(shown.size() - 2).contains("status=EDIT"),
                shown.toString());
    }

    @Test
    void accountsOutsideTheBusinessModelsDataSetsAreRefused() throws Exception {
        // No event is sent. Business model 6 has no data set, so opening alone gives the tip.
        List<String> shown = open(6);
        assertTrue(shown.contains("[tip] 选择的业务模型无数据集。"), shown.toString());
        // a formula that assigns nothing (A01 + 100) is refused with the check's own message and not saved
        shown = open(5, "custom:customcontrolap/saveModelPojo=" + RULE.replace("\"valueString\":\"=\"", "\"valueString\":\"+\""));
        // The check's message is the last shown line, and rows are counted from 1.
        assertTrue(shown.get(shown.size() - 1).endsWith("第1行规则解析错误：非赋值表达式。请重新设置。"), shown.toString());
        // A refused rule leaves no eb_bizruleset row behind.
        assertTrue(Store.find("eb_bizruleset", null, "id", 0).isEmpty());
    }

    /**
     * Rules 801 and 802 of model 1, business model 5; every fixture passed to release must hold
     * both.
     */
    static final String RELEASE = "kd.epm.eb.common.pojo.RuleReleasePojo={\"ruleReleaseRowPojoList\":[{\"idLong\":801},{\"idLong\":802}],"
            + "\"modelIdLong\":1,\"businessModelIdLong\":5}";

    static List<String> release(String data) throws Exception {
        Store.clear();
        // The closed event stands for the release dialog returning with the btn_release type.
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleReleasePlugin.class.getName(), "eb_rule_release", "eb",
                data, RELEASE, "item:btn_release", "closed:btn_release={\"typeString\":\"btn_release\"}");
    }

    @Test
    void savedRulesAreReleasedAndGraphedByWhatTheyReadAndWrite() throws Exception {
        List<String> shown = release("data:src/test/resources/runner/rules/rules.txt");
        assertTrue(shown.contains("[success] 发布成功"), shown.toString());
        // Both rules carry status "1" after the one release.
        assertEquals("1", Store.byId("eb_bizruleset", 801L).getString("status"));
        assertEquals("1", Store.byId("eb_bizruleset", 802L).getString("status"));
        // the cost rule reads the revenue the revenue rule writes: 801 -> 802
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleGroupListPlugin2.class.getName(), "eb_bizruleset", "eb",
                "MODELID=1L", "bizModelId=5", "select:802", "item:relation_graph");
        // orElse hands the whole output to the next assertion, so a missing graph form fails with
        // everything that was shown.
        String graph = shown.stream().filter(l -> l.startsWith("[show form]") && l.contains("formId=eb_relation_graph")).findFirst().orElse(shown.toString());
        // The edge runs from the writing rule (801) to the reading rule (802).
        assertTrue(graph.contains("{\"fromString\":\"801\",\"toString\":\"802\""), graph);
    }

    /** The influence of the focused rule to release: the accounts it writes and the entities of its view. */
    @Test
    void aRulesInfluenceListsTheAccountsAndEntitiesItWrites() throws Exception {
        Store.clear();
        // The rows event focuses a row before the influence button is clicked.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleReleasePlugin.class.getName(), "eb_rule_release", "eb",
                "data:src/test/resources/runner/rules/reportexec.txt", RELEASE, "rows:entryentity=1", "item:btn_rule_influence");
        // Only a prefix is matched: accounts come first, then entities starting with E01.
        assertTrue(shown.get(shown.size() - 1).contains("[{\"ruleInfluenceTypeEnum\":\"account\",\"ruleInfluenceRowPojoList\":[{\"numberString\":\"A02\""
                + ",\"nameString\":\"Cost\",\"leafString\":\"是\"}]},{\"ruleInfluenceTypeEnum\":\"entity\",\"ruleInfluenceRowPojoList\":[{\"numberString\":\"E01\""), shown.toString());
    }

    @Test
    void releasedRulesAreNotReleasedAgain() throws Exception {
        List<String> shown = release("data:src/test/resources/runner/rules/released.txt");
        // Both rules are already released in this fixture, so their numbers are listed, joined by
        // a comma, and nothing is released.
        assertTrue(shown.contains("[tip] 待发布的规则中Account:A01:1,Account:A02:2已是发布状态"), shown.toString());
    }

    @Test
    void theGraphsDataTrackingMatchesTheReportsOfAMemberCombination() throws Exception {
        Store.clear();
        // The JSON is escaped twice because it travels as a string value inside the customParamMap
        // JSON.
        String tracking = "{\\\"modelIdLong\\\":1,\\\"reportOrTaskPojo\\\":{\\\"modelIdLong\\\":1,\\\"typeString\\\":\\\"REPORT\\\",\\\"rptSchemaIdLong\\\":71}}";
        String e1 = "{\"Entity\":\"E1\",\"Version\":\"V1\",\"DataType\":\"D1\",\"BudgetPeriod\":\"FY2026\"}";
        // E2 differs from E1 only in its entity.
        String e2 = e1.replace("E1", "E2");
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RelationGraphPlugin.class.getName(), "eb_relation_graph", "eb",
                "data:src/test/resources/runner/rules/tracking.txt",
                "kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo={\"customParamMap\":{\"kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo\":\"" + tracking + "\"}}",
                "custom:customcontrolap/MATCH_REPORT={\"dimensionAndMemberNumberMap\":" + e1 + "}",
                "custom:customcontrolap/CLICK_CELL={\"dimensionAndMemberNumberMapList\":[" + e1 + "," + e2 + "]}",
                "closed:btnok={\"rowMapList\":[" + e1 + "," + e2 + "],\"outputSelectRowIndexIntegerList\":[1]}");
        // E1: both report processes hold it; the page gets them to choose from, the model's cache keeps them
        assertTrue(shown.stream().anyMatch(l -> l.contains("\"frontMethodNameString\":\"updateReportProcessPojoList\"")
                && l.contains("\\\"reportProcessIdLong\\\":61") && l.contains("\\\"reportProcessIdLong\\\":62")), shown.toString());
        // two combinations in a cell: the dialog to choose one; E2 is held by none
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form]") && l.contains("formId=eb_dynamic_entry_entity")), shown.toString());
        // The dialog returns row index 1, which is E2, and no report matches it.
        assertEquals("[tip] 未匹配报表实例。", shown.get(shown.size() - 1));
        // After the failed E2 match, the model's cache holds no report processes.
        assertTrue(RelationGraphService.getReportProcessPojoListFromCache(1L).isEmpty());
    }
}
