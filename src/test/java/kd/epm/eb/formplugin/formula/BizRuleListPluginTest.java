package kd.epm.eb.formplugin.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule list opened for a model lists the rules of the model's root catalog, then those of the catalog clicked. */
class BizRuleListPluginTest {

    @Test
    void theListFollowsTheCatalogTreeOfTheModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleListPlugin.class.getName(),
                "epm_bizrule", "eb", "data:src/test/resources/runner/rules/bizrule.txt", "KEY_MODEL_ID=1L", "init:treecheckbox=false", "tree:41");
        // Before the tree click the list is filtered on catalog 40, the model's root; the click on
        // 41 then replaces that filter.
        assertTrue(shown.contains("[list filter] [catalog = 40]"), shown.toString());
        assertEquals("[control data] billlistap filter catalog = 41", shown.get(shown.size() - 1));
    }

    /** The rules selected in the catalog's list are disabled, and a rule is deleted once confirmed. */
    @Test
    void theSelectedRulesAreDisabledAndDeleted() throws Exception {
        Store.clear();
        // Both rules are disabled, but only 52 is selected for the delete, so 51 stays with enable
        // "0".
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleListPlugin.class.getName(),
                "epm_bizrule", "eb", "data:src/test/resources/runner/rules/bizrule.txt", "KEY_MODEL_ID=1L", "init:treecheckbox=false", "tree:41",
                "select:51,52", "item:bar_disable", "select:52", "item:bar_delete", "confirm:Yes");
        assertTrue(shown.contains("[success] 修改成功") && shown.contains("[confirm] 确认删除？"), shown.toString());
        assertEquals("0", Store.byId("eb_bizruleentity", 51L).getString("enable"));
        assertNull(Store.byId("eb_bizruleentity", 52L));
    }

    /** The rule edit page saves an edited rule with its script; a rule whose number ends with an underscore is not saved; a generated rule is locked. */
    @Test
    void theRuleEditPageSavesAValidNumberOnly() throws Exception {
        Store.clear();
        // Only the name is edited; the content must come through the save unchanged.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleEditPlugin.class.getName(), "eb_bizruleentity", "eb",
                "data:src/test/resources/runner/rules/bizrule.txt", "pkId=51L", "status=EDIT", "change:name=ml:Rent", "op:save");
        assertEquals(List.of("Rent", "Rent = Area * 10"), List.of(Store.byId("eb_bizruleentity", 51L).getString("name"),
                Store.byId("eb_bizruleentity", 51L).getString("content")));
        // The Store is not cleared and no data file is given, so rule 54 is the one loaded by the
        // previous run.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleEditPlugin.class.getName(), "eb_bizruleentity", "eb",
                "pkId=54L", "status=EDIT", "op:save");
        // The tip and the cancelled save must be the last two lines, in this order.
        assertEquals(List.of("[tip] 校验编码仅允许包含字母数字和下划线，且不允许以下划线开头和结尾。", "[operation cancelled] save"), shown.subList(shown.size() - 2, shown.size()));
        // Rule 53 is also read from the previous runs' Store; opening it alone is enough to raise
        // the lock tip.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleEditPlugin.class.getName(), "eb_bizruleentity", "eb", "pkId=53L", "status=EDIT");
        assertTrue(shown.contains("[tip] 本业务规则为自动生成，请到业务规则列表选中修改。"), shown.toString());
    }

    /** A new rule, added from the list under a catalog, whose number starts with an underscore is not saved. */
    @Test
    void aNewRuleWithAnInvalidNumberIsNotSaved() throws Exception {
        Store.clear();
        // The edit page opens as the list's child after bar_add under catalog 41. Its number
        // starts with an underscore, which the save refuses.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleListPlugin.class.getName(), "epm_bizrule", "eb",
                "data:src/test/resources/runner/rules/bizrule.txt", "KEY_MODEL_ID=1L", "init:treecheckbox=false", "tree:41", "item:bar_add",
                "child:" + BizRuleEditPlugin.class.getName(), "change:number=_R1", "change:name=ml:R", "op:save");
        assertTrue(shown.contains("[operation cancelled] save"), shown.toString());
        assertTrue(Store.find("eb_bizruleentity", new kd.bos.orm.query.QFilter("number", "=", "_R1"), null, 0).isEmpty());
    }
}
