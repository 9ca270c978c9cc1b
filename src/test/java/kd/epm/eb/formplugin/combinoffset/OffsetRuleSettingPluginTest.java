package kd.epm.eb.formplugin.combinoffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class OffsetRuleSettingPluginTest {

    @Test
    void aRuleWithAMergeOrgAndAccountsOnBothSidesIsSaved() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OffsetRuleSettingPlugin.class.getName(),
                "eb_offsetrule", "eb", "data:src/test/resources/runner/data/model.txt", "KEY_MODEL_ID=1", "KEY_BUSMODEL_ID=81", "operation=add",
                "item:btn_save", "change:entityview=@epm_dimensionview:85", "change:treeentryentity[0].enable=true", "change:varhandle=str:1",
                "change:checkunilateral=false", "change:entryentitysend[0].sendnumber=A01", "change:entryentitysend[0].sendaccountid=202",
                "item:btn_save", "change:entryentityrecv[0].acceptnumber=A01", "change:entryentityrecv[0].acceptaccountid=202", "item:btn_save");
        List<String> tips = shown.stream().filter(l -> l.startsWith("[tip]") || l.startsWith("[success]") || l.startsWith("[failed]")).toList();
        assertEquals(List.of("[tip] 未启用合并范围组织，请至少启用一个。", "[tip] 差异处理为取大或取小时，发送方科目和接收方科目不允许为空。",
                "[success] 保存成功。"), tips, shown.toString());
        List<DynamicObject> rules = Store.find("eb_offsetrule", null, null, 0);
        assertEquals(1, rules.size());
        // the merge range holds the ticked group row's organisation
        assertEquals(101L, rules.get(0).getDynamicObjectCollection("orgs").get(0).getLong("org"), rules.get(0).toString());
    }

    /**
     * The offset run over group G01 of view 85 for January to February: the rule's receivables of E01 on E02 (100) against
     * E02's payables on E01 (90) give one system entry eliminating the larger side on both accounts; E02's February
     * receivable without a counterpart is listed as not generated; March lies outside the dates. No range: the page's tip, the
     * execute buttons left enabled.
     */
    @Test
    void theRunEliminatesTheIntercompanyPairsOfTheRule() throws Exception {
        Store.clear();
        String[] page = {OffsetExecutePlugin.class.getName(), "eb_offsetexecute", "eb", "data:src/test/resources/runner/data/model.txt",
                "data:src/test/resources/runner/data/offsets.txt", "KEY_MODEL_ID=1", "KEY_BUSMODEL_ID=81", "change:datatype=@epm_datatypemembertree:83",
                "change:version=@epm_versionmembertree:72", "change:beginperiod=@epm_bperiodmembertree:91", "change:endperiod=@epm_bperiodmembertree:92"};
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(page, "item:barexecute"));
        assertEquals("[exception] itemClick: 请选择合并范围。", shown.get(shown.size() - 1), shown.toString());
        // the refused run leaves both execute buttons usable, so the range can be added and the run started
        assertFalse(shown.contains("[enable] false: barexecute, barbackgroundexe"), shown.toString());
        Store.clear();
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(page, "change:entryentity[0].org=@eb_viewmember:302",
                "change:entryentity[0].orgview=@epm_dimensionview:85", "change:entryentity[0].range=int:90", "item:barexecute", "progress:progressbar"));
        assertEquals(List.of("[success] 1 offset entries generated, 1 not generated.", "[progress] progressbar 100 执行完成"),
                shown.subList(shown.size() - 2, shown.size()), shown.toString());
        List<DynamicObject> entries = Store.find("eb_offsetentry", null, null, 0);
        assertEquals(1, entries.size(), entries.toString());
        DynamicObject entry = entries.get(0);
        assertEquals("G01", entry.getDynamicObject("cslorg").getString("number"));
        assertEquals("FY2026.M01", entry.getDynamicObject("period").getString("number"));
        assertEquals(List.of("A01 -100.00", "A02 -100.00"), entry.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getDynamicObject("account").getString("number") + " " + r.getBigDecimal("amount")).toList());
        List<DynamicObject> missed = Store.find("eb_offsetexelogentry", null, null, 0);
        assertEquals("FY2026.M02", missed.get(0).getDynamicObject("period").getString("number"), missed.toString());
        assertEquals(1, missed.size());
    }

    /** A manual entry of group G01: E01's receivable on E02 against its payable, 80.00 each, saved and posted to the offset member. */
    @Test
    void aManualEntryIsSavedAndPostedToTheGroupsOffsetMember() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OffsetEntryAddNewPluginV2.class.getName(),
                "eb_offsetentry", "eb", "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/offsets.txt",
                "data:src/test/resources/runner/data/offsetentry.txt", "model=1L", "KEY_MODEL_ID=1", "change:busmodel=@eb_businessmodel:81",
                "change:version=@epm_versionmembertree:72", "change:datatype=@epm_datatypemembertree:83", "change:audittrail=@epm_audittrialmembertree:84",
                "change:currency=@epm_currencymembertree:121", "change:changetype=@epm_changetypemembertree:131", "change:cslorg=@epm_entitymembertree:105",
                "change:metriclist=str:Money", "change:budgetperiod=[@epm_bperiodmembertree:91]", "change:send_entity[0].send_mycompany=@epm_entitymembertree:102",
                "change:send_entity[0].send_icompany=@epm_icmembertree:112", "change:send_entity[0].send_account=@epm_accountmembertree:202",
                "change:send_entity[0].send_mp01=80.00", "change:rec_entity[0].rec_icompany=@epm_entitymembertree:102",
                "change:rec_entity[0].rec_mycompany=@epm_icmembertree:112", "change:rec_entity[0].rec_account=@epm_accountmembertree:203",
                "change:rec_entity[0].rec_mp01=80.00", "change:send_entity[0].send_ap01=0.00", "change:rec_entity[0].rec_ap01=0.00", "item:btn_save");
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 1), shown.toString());
        List<DynamicObject> entries = Store.find("eb_offsetentry", null, null, 0);
        assertEquals(1, entries.size(), entries.toString());
        assertEquals(List.of("A01 80.00", "A02 80.00"), entries.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> Store.byId("epm_accountmembertree", r.get("account")).getString("number") + " " + r.getBigDecimal("amount")).toList());
        assertEquals(List.of("A01 -80.00", "A02 -80.00"), Store.find("shrek_cell", null, null, 0).stream()
                .filter(c -> "G01offsetentry".equals(c.getString("Entity"))).map(c -> c.getString("Account") + " " + c.getBigDecimal("FMONEY")).toList());
    }

    /** The rule's edit page hooks its F7 on the business model and catalog fields, so their pickers list the caller's model only. */
    @Test
    void theRuleEditPageFiltersItsPickersByModel() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("eb_offsetrule");
        kd.bos.runner.RunnerView view = new kd.bos.runner.RunnerView(new HostRunner(new PrintStream(OutputStream.nullOutputStream())), p, "eb_offsetrule");
        OffsetRuleEditPlugin plugin = new OffsetRuleEditPlugin();
        plugin.setView(view);
        plugin.registerListener(new java.util.EventObject(view));
        for (String key : List.of("busmodel", "offsetrulecatalog")) {
            assertTrue(((kd.bos.form.control.Control) view.getControl(key)).getRunnerListeners().contains(plugin), key);
        }
    }

    private static String[] concat(String[] a, String... b) {
        return java.util.stream.Stream.concat(java.util.Arrays.stream(a), java.util.Arrays.stream(b)).toArray(String[]::new);
    }

    /** The rule list builds its catalog tree (first open: the root it creates reads parent 0); catalogs are added under a preset offset node only, moved and deleted. */
    @Test
    void theRuleListAddsACatalogUnderAnOffsetNode() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OffsetRuleListPlugin.class.getName(),
                "eb_offsetrule", "eb", "data:src/test/resources/runner/data/model.txt", "KEY_MODEL_ID=1", "tree:1000003");
        assertEquals(List.of(), shown.stream().filter(l -> l.startsWith("[failed]")).toList());
        Store.clear();
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OffsetRuleListPlugin.class.getName(), "eb_offsetrule", "eb",
                "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/offsetcatalog.txt", "KEY_MODEL_ID=1",
                "tree:702", "click:btn_addnewcatalog", "tree:703", "click:btn_addnewcatalog",
                "child:" + OffsetRuleCatalogEditPlugin.class.getName(), "change:number=C7", "change:name=Cat7", "op:save", "back:", "tree:703",
                "click:btn_addnewcatalog", "child:" + OffsetRuleCatalogEditPlugin.class.getName(), "change:number=C8", "change:name=Cat8", "op:save",
                "back:", "click:btn_up", "click:btn_up", "click:btn_deletecatalog", "confirm:Yes");
        assertEquals(List.of("[tip] 节点不允许新增分类。", "[tip] 该规则目录已到达最顶层，不能继续上移。", "[success] 删除成功。"),
                shown.stream().filter(l -> l.startsWith("[tip]") || l.startsWith("[failed]") || l.startsWith("[success]")).toList());
        // C8 was moved above C7, then deleted: C7 is left under 703, second
        List<String> left = Store.find("eb_offsetrulecatalog", new kd.bos.orm.query.QFilter("parent", "=", 703L), null, 0).stream()
                .map(o -> o.getString("number") + "/" + o.get("sequence")).toList();
        assertEquals(List.of("C7/2"), left);
    }

    /** A catalog moves up past its nearest sibling only: the third of three goes second, then first, then stays with a tip. */
    @Test
    void aCatalogMovesUpOnePlaceAtATime() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OffsetRuleListPlugin.class.getName(), "eb_offsetrule", "eb",
                "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/offsetcatalogs.txt", "KEY_MODEL_ID=1", "KEY_BUSMODEL_ID=81",
                "tree:964", "click:btn_up");
        assertEquals(List.of(1, 3, 2), List.of(962L, 963L, 964L).stream().map(id -> Store.byId("eb_offsetrulecatalog", id).getInt("sequence")).toList());
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OffsetRuleListPlugin.class.getName(), "eb_offsetrule", "eb",
                "KEY_MODEL_ID=1", "KEY_BUSMODEL_ID=81", "tree:964", "click:btn_up", "click:btn_up");
        assertEquals("[tip] 该规则目录已到达最顶层，不能继续上移。", shown.get(shown.size() - 1));
        assertEquals(List.of(2, 3, 1), List.of(962L, 963L, 964L).stream().map(id -> Store.byId("eb_offsetrulecatalog", id).getInt("sequence")).toList());
    }
}
