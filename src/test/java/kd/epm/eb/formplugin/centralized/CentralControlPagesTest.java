/*
 * Opens the control-range scheme list for model 101 and replays events on it, opening the edit
 * page as a child wherever EDIT appears in the events. The back event returns to the list, which
 * refreshes its rows. The run helper clears Store before loading centralcontrol.txt, so every test
 * starts with the three schemes CC01, CC02 and CC03. scheme and accounts read what was saved, and
 * the later tests export schemes and feed the download key back into the import page.
 */
package kd.epm.eb.formplugin.centralized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Central control: the control-range pages (the scheme list and its edit page), run through the runner as the host opens them. */
class CentralControlPagesTest {

    /**
     * Fixed leading arguments: the list plugin, its form and app, the shared data and the model
     * parameter.
     */
    static final String[] LIST = {CentralControlListPlugin.class.getName(), "eb_centralized_entity", "bgmd",
            "data:src/test/resources/runner/tasks/centralcontrol.txt", "model=101L"};
    /**
     * Any event after this one goes to the edit page, until a back event.
     */
    static final String EDIT = "child:" + CentralControlAddVersion2.class.getName();

    static List<String> run(String... events) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(LIST));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    /**
     * get(0) throws when no scheme has that number, so a missing save fails the test here.
     */
    static DynamicObject scheme(String number) {
        return Store.find("eb_centralized_entity", new QFilter("number", "=", number), null, 0).get(0);
    }

    static List<Long> accounts(DynamicObject scheme) {
        // Reads the ids of the account entries in their stored order.
        return scheme.getDynamicObjectCollection("accounts").stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    void theListShowsTheModelsSchemesWhoseRangesResolve() throws Exception {
        List<String> shown = run();
        // CC01 and CC02 have a business model and ranges of the model's members; CC03 has no business model
        assertTrue(shown.contains("[list filter] [id in [2101, 2102]] order by id"), shown.toString());
        assertFalse(shown.stream().anyMatch(s -> s.contains("CC03")), shown.toString());
    }

    @Test
    void aNewSchemeIsSavedWithItsRangeAndListed() throws Exception {
        // The first save has no range and raises a tip; a row is then added with target entity
        // 1001 and source members 1002 and 1003 before the second save.
        List<String> shown = run("item:btn_add", EDIT, "basedata:accounts=epm_accountmembertree", "change:number=CC04",
                "change:description=ml:Meals of the shops", "change:enable=true", "change:bussmodel=@eb_businessmodel:111",
                "change:dimension=@epm_dimension:202", "change:accounts=[@epm_accountmembertree:1102]", "click:btn_save",
                "click:btn_addrow", "change:entryentity[0].targetentity=@epm_entitymembertree:1001", "click:sourcerange",
                "closed:sourcerangeselect=records:epm_entitymembertree:1002,1003", "click:btn_save", "back:");
        assertTrue(shown.contains("[tip] 归口管控范围不允许为空。") && shown.contains("[success] 保存成功。"), shown.toString());
        DynamicObject saved = scheme("CC04");
        assertEquals(202L, saved.getLong("dimension"));
        assertEquals(111L, saved.getLong("bussmodel"));
        assertEquals(List.of(1102L), accounts(saved));
        DynamicObject range = saved.getDynamicObjectCollection("orgrange").get(0);
        assertEquals(1001L, range.getLong("entity"));
        // The selected members are stored by number, so 1002 and 1003 become E02,E03.
        assertEquals("E02,E03", range.getString("dimensionrange"));
        assertTrue(saved.getBoolean("status"));
        // After back, the last line is the refreshed list row of the new scheme.
        assertTrue(shown.get(shown.size() - 1).startsWith("[list row] billlistap {number=CC04"), shown.toString());
    }

    @Test
    void anEditedSchemeKeepsItsAccountsAndTakesTheNewOrganisations() throws Exception {
        // Editing CC02: members picked in orgSelect go to its entity range, while its dimension
        // range is left as it was.
        List<String> shown = run("select:2102", "item:btn_modify", EDIT, "basedata:accounts=epm_accountmembertree",
                "change:description=ml:Projects of the shops", "click:orgrange", "closed:orgSelect=records:epm_entitymembertree:1002,1003",
                "click:btn_save", "back:");
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        DynamicObject saved = scheme("CC02");
        assertEquals("Projects of the shops", saved.getString("description"));
        assertEquals(List.of(1101L, 1102L), accounts(saved));
        DynamicObject range = saved.getDynamicObjectCollection("orgrange").get(0);
        assertEquals("P01", range.getString("dimensionrange"));
        assertEquals("E02,E03", range.getString("entityrange"));
        assertEquals(1L, saved.getLong("modifier"));
        // Still three schemes, so the edit updated CC02 in place.
        assertEquals(3, Store.find("eb_centralized_entity", null, null, 0).size());
    }
    @Test
    void aProjectRangeIsPickedInTheMemberF7AndPropertyValuesAreFoundOnReopen() throws Exception {
        // Three edits in one run: a project range picked in the member picker for CC02, property
        // values chosen for CC01, then CC01 reopened and saved with no change.
        List<String> shown = run("data:src/test/resources/runner/tasks/centralprops.txt", "select:2102", "item:btn_modify", EDIT,
                "basedata:accounts=epm_accountmembertree", "click:sourcerange", "child:kd.epm.eb.formplugin.memberf7.newf7.MemberListF7+"
                + "kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7", "basedata:basemembers=epm_userdefinedmembertree",
                "listrow:basemembers=1201,1202", "click:btn_sure", "back:", "click:btn_save", "back:",
                "select:2101", "item:btn_modify", EDIT, "basedata:accounts=epm_accountmembertree", "click:sourcerange",
                "closed:sourcerangeselect=records:eb_custompropertyvalue:2211,2212", "click:btn_save", "back:",
                "select:2101", "item:btn_modify", EDIT, "basedata:accounts=epm_accountmembertree", "click:btn_save", "back:");
        assertFalse(shown.stream().anyMatch(s -> s.startsWith("[failed]")), shown.toString());
        // Picker rows 1201 and 1202 are saved as P01,P02.
        assertEquals("P01,P02", scheme("CC02").getDynamicObjectCollection("orgrange").get(0).getString("dimensionrange"));
        // the property values North and South, saved by their numbers, are read back on reopen and saved again
        assertEquals("North,South", scheme("CC01").getDynamicObjectCollection("orgrange").get(0).getString("dimensionrange"));
        assertTrue(shown.get(shown.size() - 2).startsWith("[list row] billlistap {id=2101"), shown.toString());
    }

    @Test
    void aRefreshWithASelectedSchemeAsksNoDeleteAndKeepsIt() throws Exception {
        // A refresh with a scheme selected asks for no confirmation, so the Yes answer finds
        // nothing to answer.
        List<String> shown = run("select:2101", "op:refresh", "confirm:Yes");
        assertFalse(shown.stream().anyMatch(s -> s.startsWith("[confirm]")), shown.toString());
        assertEquals(2101L, scheme("CC01").getLong("id"));
    }

    @Test
    void aNewSchemeSavedWithoutADimensionAsksForItAndIsNotSaved() throws Exception {
        // Saving with no dimension only raises a tip; the count stays at the three loaded schemes.
        List<String> shown = run("item:btn_add", EDIT, "change:number=CC09", "click:btn_save");
        assertTrue(shown.contains("[tip] 请选择归口管理范围。") && shown.stream().noneMatch(s -> s.startsWith("[failed]")), shown.toString());
        assertEquals(3, Store.find("eb_centralized_entity", null, null, 0).size());
    }

    @Test
    void exportedSchemesAreImportedFromTheirDownloadUrlAfterTheirDelete() throws Exception {
        // Exports the two schemes and takes the temp file key that follows the download prefix.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("download (\\S+)").matcher(String.join("\n", run("select:2101,2102", "item:btn_export")));
        assertTrue(url.find());
        String[] importing = {"item:btn_import", "child:" + CentralControlImportPlugin.class.getName(), "upload:attachmentpanelap=" + url.group(1), "click:btnok", "back:"};
        // The first import meets the existing CC01 and is refused with a tip; after both schemes
        // are deleted the same workbook is imported again.
        List<String> shown = run(importing[0], importing[1], importing[2], importing[3], importing[4], "select:2101,2102", "op:delete/donothing", "confirm:Yes",
                importing[0], importing[1], importing[2], importing[3], importing[4]);
        assertTrue(shown.contains("[tip] 编码“CC01”的方案已存在，请修改后重新导入。") && shown.contains("[return data] success"), shown.toString());
        DynamicObject cc01 = scheme("CC01"), cc02 = scheme("CC02");
        // The imported schemes are new records, so their ids differ from the deleted ones.
        assertTrue(cc01.getLong("id") != 2101L && cc02.getLong("id") != 2102L);
        assertEquals("Project one", cc02.getString("description"));
        assertEquals(111L, cc02.getLong("bussmodel"));
        assertEquals(203L, cc02.getLong("dimension"));
        assertEquals(List.of(1101L, 1102L), accounts(cc02));
        DynamicObject range = cc02.getDynamicObjectCollection("orgrange").get(0);
        assertEquals(1001L, range.getLong("entity"));
        assertEquals("P01", range.getString("dimensionrange"));
        assertEquals("E02", range.getString("entityrange"));
        assertEquals("E02,E03", cc01.getDynamicObjectCollection("orgrange").get(0).getString("dimensionrange"));
    }

    @Test
    void schemesAreImportedIntoAnotherModelWithItsMembersAndAWorkbookWithABrokenSchemeImportsNone() throws Exception {
        // Two exports: the first workbook holds CC01 and CC02, the second holds only CC01.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("download (\\S+)").matcher(String.join("\n",
                run("select:2101,2102", "item:btn_export", "select:2101", "item:btn_export")));
        assertTrue(url.find());
        String both = url.group(1);
        assertTrue(url.find());
        String[] importing = {"item:btn_import", "child:" + CentralControlImportPlugin.class.getName(), "upload:attachmentpanelap=", "click:btnok", "back:"};
        // centralinto.txt adds model 102 and the list is switched to it before both workbooks are
        // imported.
        List<String> shown = run("data:src/test/resources/runner/tasks/centralinto.txt", "change:model=102", importing[0], importing[1], importing[2] + both,
                importing[3], importing[4], importing[0], importing[1], importing[2] + url.group(1), importing[3], importing[4]);
        // M02 has no dimension Project of CC02: nothing of that workbook is imported
        assertTrue(shown.contains("[tip] 体系中没有方案“CC02”的业务模型“BM01”或维度“Project”。"), shown.toString());
        List<DynamicObject> imported = Store.find("eb_centralized_entity", new QFilter("model", "=", 102L), null, 0);
        // Only CC01 was imported, from the second workbook.
        assertEquals(1, imported.size());
        DynamicObject cc01 = imported.get(0);
        assertEquals("CC01", cc01.getString("number"));
        // The business model, dimension, accounts and entity of CC01 all point to model 102's own
        // members.
        assertEquals(112L, cc01.getLong("bussmodel"));
        assertEquals(212L, cc01.getLong("dimension"));
        assertEquals(List.of(1111L), accounts(cc01));
        assertEquals(1011L, cc01.getDynamicObjectCollection("orgrange").get(0).getLong("entity"));
    }
}
