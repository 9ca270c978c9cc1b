package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * A new control dimension setting of a model (a BGMD model), opened and saved through the runner: the chosen business model's
 * dimensions are the control dimensions; with no business model the save is refused.
 */
class BgmControldinemsionPluginTest {

    /**
     * Two runs: with business model 5 the save succeeds; without a business model it is refused in
     * beforeDoOperation.
     */
    @Test
    void savesTheBusinessModelsDimensions() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_controldimension", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/bizmodel.txt",
                "KEY_MODEL_ID=1L", "change:businessmodel=@eb_businessmodel:5", "op:save");
        assertTrue(shown.contains("[value] controldim = Entity,Account"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_controldimension ")), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        assertEquals(5L, Store.find("eb_controldimension", null, null, 0).get(0).getLong("businessmodel"));

        // Emptied so the isEmpty check sees only what the refused save would have written.
        Store.clear();
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_controldimension", "eb", "data:src/test/resources/runner/shared/model.txt", "KEY_MODEL_ID=1L", "op:save");
        assertEquals("[exception] beforeDoOperation: 请选择业务模型。", shown.get(shown.size() - 1));
        assertTrue(Store.find("eb_controldimension", null, null, 0).isEmpty());
    }

    /** A dimension the dimension picker returns (its ids) joins the business model's system dimensions as a control dimension. */
    @Test
    void addsThePickedDimension() throws Exception {
        // closed:select_dim stands for the picker closing with dimension id 5302, which adds
        // Product after the model's Entity, Account and Period.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_controldimension", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/bizmodel.txt",
                "data:src/test/resources/runner/control/ctrldimbm7.txt", "KEY_MODEL_ID=1L", "change:businessmodel=@eb_businessmodel:7",
                "closed:select_dim=[5302L]", "op:save");
        assertTrue(shown.contains("[value] controldim = Entity,Account,Period,Product"), shown.toString());
        assertEquals("Entity,Account,Period,Product", Store.find("eb_controldimension", null, null, 0).get(0).getString("controldim"));
    }

    /**
     * A saved setting opened for editing as its list opens it (the pkId as text) and saved: its org assignment is kept and
     * written again, and the head office is reported because its branch is assigned to model 2's setting.
     */
    @Test
    void savesAnEditedSettingWithItsOrgs() throws Exception {
        // "pkId=81" carries no L suffix, so the id arrives as text, the way the list passes it;
        // the edit page must still load record 81.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_bgmcontroldimension", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/bizmodel.txt",
                "data:src/test/resources/runner/control/controldim.txt", "KEY_MODEL_ID=1L", "pkId=81", "op:save");
        assertTrue(shown.contains("[saved] eb_bgmcontroldimension 81"), shown.toString());
        assertTrue(shown.contains("[return data] [1、组织“Head office”的下级组织“Branch”已分配体系“Model 2”下的预算控制维度。]"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // The one org row of setting 81 is written again with its orgrange 1001.
        List<kd.bos.dataentity.entity.DynamicObject> orgs = Store.find("eb_controlversionorg", new kd.bos.orm.query.QFilter("controlversionid", "=", 81L), null, 0);
        assertEquals(1, orgs.size());
        assertEquals(1001L, orgs.get(0).getLong("orgrange"));
    }

    /** A new setting with the head office moved to its org tab's right tree is reported against the others holding it, not against itself. */
    @Test
    void aNewSettingsOrgIsNotReportedAgainstItself() throws Exception {
        // Moving node 1001 to the right tree on the setorg tab assigns the head office to the new
        // setting before the save.
        Store.clear();
        String d = "data:src/test/resources/runner/control/";
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_bgmcontroldimension", "eb", "data:src/test/resources/runner/shared/model.txt", d + "bizmodel.txt", d + "controldim.txt", d + "recipient.txt",
                d + "orgview.txt", "KEY_MODEL_ID=1L", "change:businessmodel=@eb_businessmodel:6", "tab:dimset=setorg", "tree:1001", "click:btngo", "op:save");
        // Both items name other settings, model 1's business model 1 and model 2's branch, and
        // none names the new setting being saved.
        assertEquals("[return data] [1、组织“Head office”已分配体系“Model 1”下的业务模型“Business model 1”预算控制维度。, "
                + "2、组织“Head office”的下级组织“Branch”已分配体系“Model 2”下的预算控制维度。]", shown.get(shown.size() - 1));
    }

    /**
     * Bill field registration: the bill's fields (from its entity's metadata) are the left tree; two of them moved to the
     * ORG (7) and CONTROLVALUE (6) groups of the right tree and saved as registrations of bill 12.
     */
    /** A user-defined control dimension is not deleted once the business model has control records: the setting keeps it. */
    @Test
    void aDimensionOfABusinessModelWithControlRecordsIsKept() throws Exception {
        // Row 2 is selected and deldim is pressed. Because business model 1 has control records,
        // the error is shown and controldim keeps Product.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_bgmcontroldimension", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/bizmodel.txt",
                "data:src/test/resources/runner/control/ctrldimrecord.txt", "KEY_MODEL_ID=1L", "pkId=181", "rows:entryentity=2", "item:deldim", "op:save");
        assertTrue(shown.contains("[error] Business model 1业务模型中已存在控制记录，无法删除维度。"), shown.toString());
        assertEquals("Entity,Account,Product", Store.byId("eb_bgmcontroldimension", 181L).getString("controldim"));
    }

    /**
     * The left tree holds billno, org and amount at ids+1, ids+2 and ids+3. Org goes to group node
     * 7 (ORG) and amount to node 6 (CONTROLVALUE).
     */
    @Test
    void registersTwoFieldsOfABill() throws Exception {
        Store.clear();
        long ids = Store.newId(); // the left tree's nodes take the next ids: billno, org, amount
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BillFieldAddPlugin.class.getName(),
                "eb_billfieldadd", "eb", "data:src/test/resources/runner/control/billfields.txt", "formtype=field", "application=11L", "bill=12L",
                "tree:7", "check:treeleft=" + (ids + 2), "click:btngo", "tree:6", "check:treeleft=" + (ids + 3), "click:btngo", "click:baradd");
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        // Ordered by number, so amount comes before org.
        List<kd.bos.dataentity.entity.DynamicObject> regs = Store.find("eb_bgcontrolbizreg", null, "number", 0);
        assertEquals(2, regs.size(), regs.toString());
        assertEquals("amount", regs.get(0).getString("number"));
        assertEquals("CONTROLVALUE", regs.get(0).getString("type"));
        assertEquals("org", regs.get(1).getString("number"));
        assertEquals("ORG", regs.get(1).getString("type"));
        assertEquals(12L, regs.get(1).getLong("bizUnitId"));
        assertEquals("er_dailyreimbursebill", regs.get(1).getString("fieldtable"));
    }

    /** The shared tree search (TreeSearchUtil) of the page's trees steps only through the hits of a search. */
    @Test
    void searchStepsNeedASearchFirst() throws Exception {
        // Pressing search-next with no search made gives only the no-match tip.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_controldimension", "eb", "data:src/test/resources/runner/shared/model.txt", "KEY_MODEL_ID=1L", "click:searchnext1");
        assertTrue(shown.get(shown.size() - 1).equals("[tip] 未找到匹配项。"), shown.toString());
    }

    /** A control version of business model 5 from June: the setting in force since January ends the day before; the same start is refused. */
    @Test
    void savesAControlVersionAfterTheOneInForce() throws Exception {
        // Two runs on one store. The start equal to 601's is refused with nothing written. The
        // June start then closes 601 at the last second of the day before.
        Store.clear();
        String[] open = newVersionOf5();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(open, "change:effectivetime=2026-01-01", "click:button_ok"));
        // The count of 1 shows that the refused save left only the loaded version.
        assertTrue(shown.contains("[exception] click: 保存失败，相同体系的同一业务模型存在相同生效时段。") && Store.find("eb_controlversion", null, null, 0).size() == 1, shown.toString());
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(open, "change:effectivetime=2026-06-01",
                "change:invalidtime=2026-12-31", "click:button_ok"));
        assertTrue(shown.contains("[value] acversion = 505") && shown.contains("[return data] success"), shown.toString());
        // 2026-06-01 minus one second gives 2026-05-31 23:59:59 as 601's end.
        assertEquals("2026-05-31 23:59:59", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Store.recordOfId("601").getDate("invalidtime")));
        assertEquals(2, Store.find("eb_controlversion", null, null, 0).size());
    }

    /** A new version refused for overlapping a later one leaves the one in force since January open-ended. */
    @Test
    void aRefusedVersionLeavesTheOneInForceOpen() throws Exception {
        // The added later version overlaps June to December, so the save is refused.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(newVersionOf5(),
                "data:src/test/resources/runner/control/controlversionlater.txt", "change:effectivetime=2026-06-01", "change:invalidtime=2026-12-31", "click:button_ok"));
        assertTrue(shown.contains("[exception] click: 保存失败，相同体系的同一业务模型存在相同生效时段。"), shown.toString());
        // The version in force must not be closed by a save that fails.
        assertEquals(null, Store.byId("eb_controlversion", 601L).getDate("invalidtime"));
    }

    /** A saved control version edited from the version list: its edit page opens the record (the list's pkId) and saves its new end. */
    @Test
    void editsASavedVersionFromItsList() throws Exception {
        // The edit saves in place: the end becomes 23:59:59 of 2025-11-30, and the count stays at
        // 2.
        List<String> shown = editVersion602();
        assertTrue(shown.contains("[return data] success") && shown.contains("[close] eb_controlversion"), shown.toString());
        assertEquals("2025-11-30 23:59:59", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Store.byId("eb_controlversion", 602L).getDate("invalidtime")));
        assertEquals(2, Store.find("eb_controlversion", null, null, 0).size());
    }

    /** A saved version edited from the list keeps its creation time: only its modify time is stamped. */
    @Test
    void anEditedVersionKeepsItsCreationTime() throws Exception {
        // The createtime from the data file must survive the edit.
        editVersion602();
        assertEquals("2024-12-20", new java.text.SimpleDateFormat("yyyy-MM-dd").format(Store.byId("eb_controlversion", 602L).getDate("createtime")));
    }

    /** New settings started from their lists (app bgmd) take the model the user manages (model 1) and are saved; without it 请选择体系. */
    @Test
    void addsFromTheListsWithTheUsersModel() throws Exception {
        // Only the managers file gives the user a model. Without it the list's new refuses with
        // the model tip; with it the child page takes model 1.
        Store.clear();
        String d = "data:src/test/resources/runner/";
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlVersionListPlugin.class.getName(), "eb_controlversion",
                "bgmd", d + "shared/model.txt", d + "control/bizmodel.txt", d + "control/controlversion.txt", d + "platform/managers.txt", d + "control/controlversion2025.txt",
                "item:baritem_add", "child:" + ControlVersionEditPlugin.class.getName(), "init:createtime=2026-05-20", "change:bussmodel=@eb_businessmodel:5",
                "change:version=@epm_versionmembertree:502", "change:effectivetime=2026-06-01", "change:invalidtime=2026-12-31", "click:button_ok", "back:");
        assertTrue(shown.contains("[return data] success"), shown.toString());
        // The new version is counted with the versions already loaded for model 1.
        assertEquals(3, Store.find("eb_controlversion", new kd.bos.orm.query.QFilter("model", "=", 1L), null, 0).size());
        Store.clear();
        String[] dims = {BgmControldinemsionListPlugin.class.getName(), "eb_bgmcontroldimension", "bgmd", d + "shared/model.txt", d + "control/bizmodel.txt",
                d + "control/controldim.txt", d + "control/recipient.txt"};
        // This run has no managers file, so the last line is the tip.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(dims, "item:tblnew"));
        assertEquals("[tip] 请选择体系", shown.get(shown.size() - 1));
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(dims, d + "platform/managers.txt", "item:tblnew",
                "child:" + BgmControldinemsionPlugin.class.getName(), "change:businessmodel=@eb_businessmodel:6", "op:save", "back:"));
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_bgmcontroldimension ")), shown.toString());
        // The model is not picked on the page; it comes from the user's managed model.
        assertEquals(1L, Store.find("eb_bgmcontroldimension", new kd.bos.orm.query.QFilter("businessmodel", "=", 6L), null, 0).get(0).getLong("model"));
    }

    /**
     * The registered bills' list: of bill 12's two registered fields the unreferenced org is deleted, the referenced amount kept (the list
     * shows it only, the error page tells it); bill 12 (a field left) is not deleted, bill 13 is; two platform forms picked are registered under their app and cloud.
     */
    @Test
    void deletesAndRegistersBillsFromTheList() throws Exception {
        // Rows 401 and 402 are deleted: org goes, amount is kept and reported. Bill 12 still has a
        // field and is refused; bill 13 is deleted; rows 501 and 502 are then registered.
        Store.clear();
        String d = "data:src/test/resources/runner/control/";
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FieldRegisterList.class.getName(), "eb_bgcontrolbizreg",
                "eb", d + "billfields.txt", d + "controlmessage.txt", d + "fieldregister.txt", "basedata:billlistap=eb_conbizregdata",
                "basedata:billlistap1=eb_conbizregdata", "page:tabap=field", "select:401/411,402/412", "item:bardelete", "confirm:Yes",
                "child:kd.epm.eb.formplugin.ErrorInfoFormPlugin", "back:", "click:btndelete",
                "confirm:Yes", "tree:13", "click:btndelete", "confirm:Yes", "click:btnadd", "closed:addInsideBill=rows:501,502");
        // The list still shows the kept row 402 after the delete.
        assertTrue(shown.contains("[list row] billlistap {id=402, fielddimension=CONTROLVALUE, bill=12, fieldtable=er_dailyreimbursebill}"), shown.toString());
        assertTrue(shown.contains("[value] title = 部分字段或操作删除失败。") && shown.contains("[value] errortextarea = 1、[amount]\n"), shown.toString());
        assertTrue(shown.contains("[tip] 下级有字段的单据不能删除，请先删除字段。"), shown.toString());
        assertEquals(List.of("amount"), Store.find("eb_bgcontrolbizreg", null, null, 0).stream().map(r -> r.getString("number")).toList());
        assertEquals(null, Store.byId("eb_structofbill", 13L));
        kd.bos.dataentity.entity.DynamicObject paybill = Store.find("eb_structofbill", new kd.bos.orm.query.QFilter("number", "=", "ap_paybill"), null, 0).get(0);
        // The new paybill is registered under its app node.
        assertEquals("ap", Store.byId("eb_structofbill", paybill.get("parent")).getString("number"));
    }

    /** Control message settings: bill 13's message saved with a keyword picked from the tree, then applied to bills 12 and 14. */
    @Test
    void savesAControlMessageForTheBillAndOthers() throws Exception {
        // Bill 13's message is saved, then applied to bills 12 and 14. The final empty text is
        // refused with a tip and leaves all three unchanged.
        Store.clear();
        String d = "data:src/test/resources/runner/control/";
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlMessageSetPlugin.class.getName(),
                "bgc_controlmessage_set", "eb", d + "billfields.txt", d + "controlmessage.txt", "bill=13L", "change:messagetitle=ml:Overspent", "tree:4",
                "click:btnok", "click:applyotherbill", "closed:applyotherbill=rows:12,14", "change:text=ml:", "click:btnokback");
        assertEquals("[tip] 请按要求填写提示内容。", shown.get(shown.size() - 1));
        List<kd.bos.dataentity.entity.DynamicObject> messages = Store.find("bgc_controlmessage", null, null, 0);
        assertEquals(3, messages.size());
        for (kd.bos.dataentity.entity.DynamicObject message : messages) {
            // The keyword from tree node 4 is inserted into the content, so each copy holds the
            // same text.
            assertEquals("{entity.name} short{account.name}", message.getLocaleString("messagecontent").getLocaleValue());
            assertEquals("Overspent", message.getLocaleString("messagetitle").getLocaleValue());
        }
        assertEquals("{entity.name} short{account.name}", Store.byId("bgc_controlmessage", 301L).getLocaleString("messagecontent").getLocaleValue());
    }

    /** The member history of a mapping, opened from the mapping list: its model's history rows of its dimension and business data. */
    @Test
    void listsTheHistoryOfTheMappingFromTheMappingList() throws Exception {
        // Opened from mapping 1 in the list, the history page lists the model's rows for dimension
        // 10.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                kd.epm.eb.formplugin.mapping.DimMemberMappingListPlugin.class.getName(), "eb_dimmembermapping", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/mapping.txt", "data:src/test/resources/runner/control/mappinghistory.txt",
                "model=1L", "select:1", "item:tblhistory", "child:" + DimMemberHistoryPlugin.class.getName(), "basedata:members=epm_entitymembertree", "f7:members", "back:");
        assertTrue(shown.contains("[list filter] [model = 1 and (isfreetype = false)]"), shown.toString()); // the list (setFilter's source) of the model's mappings
        // Each row is cut at ", modify=" because its modify time is not fixed; rows are expected
        // in the order 712, then 711.
        assertEquals(List.of("[grid row] entryentity[0] {id=712, biznumber=ORG01, bizname=OrgA", "[grid row] entryentity[1] {id=711, biznumber=ORG02, bizname=OrgB"),
                shown.stream().filter(l -> l.startsWith("[grid row]")).map(l -> l.substring(0, l.indexOf(", modify="))).collect(java.util.stream.Collectors.toList()));
        assertTrue(shown.get(shown.size() - 1).endsWith("listFilterParameter=[model = 1, dimension = 10, number != RatePreset]}"), shown.toString());
    }

    /** A history row without a member is refused; with one picked into it, it goes into the mapping and out of the history, which is listed again. */
    @Test
    void importsTheSelectedHistoryRowIntoTheMapping() throws Exception {
        // The first import runs with no member in the row and is refused. After member 103 is
        // picked, the second import moves row 711 into mapping 1.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                kd.epm.eb.formplugin.mapping.DimMemberMappingListPlugin.class.getName(), "eb_dimmembermapping", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/mapping.txt", "data:src/test/resources/runner/control/mappinghistory.txt",
                "model=1L", "select:1", "item:tblhistory", "child:" + DimMemberHistoryPlugin.class.getName(), "basedata:members=epm_entitymembertree",
                "columns:entryentity=members", "rows:entryentity=1", "item:importhistory", "f7:members=103", "item:importhistory", "back:"); // the member picked into the row
        assertTrue(shown.contains("[tip] 请选择导入的维度成员。"), shown.toString());
        // After the import, the history is listed again with only row 712.
        assertTrue(shown.get(shown.size() - 1).startsWith("[grid row] entryentity[0] {id=712, biznumber=ORG01"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject row = Store.byId("eb_dimmembermapping", 1L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(List.of("ORG02", "OrgB", 103L, "10"), List.of(row.get("biznumber"), row.get("showbizmember"), row.get("dimmember"), row.get("range")));
        assertEquals(null, Store.byId("eb_mappinghistory", 711L));
    }

    /** The edit page of a new control version of business model 5 (model 1), its version chosen. */
    private static String[] newVersionOf5() {
        // The opening shared by the version tests: model 1, business model 5, version 502 and a
        // fixed createtime.
        return new String[] {ControlVersionEditPlugin.class.getName(), "eb_controlversion", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/control/bizmodel.txt", "data:src/test/resources/runner/control/controlversion.txt", "KEY_MODEL_ID=1L",
                "init:createtime=2026-05-20", "change:bussmodel=@eb_businessmodel:5", "change:version=@epm_versionmembertree:502"};
    }

    /** Version 602 edited from the version list: its end set to 2025-11-30 and saved. */
    private static List<String> editVersion602() throws Exception {
        // Starts from an empty store, so both version tests see the same two loaded versions.
        Store.clear();
        String d = "data:src/test/resources/runner/";
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlVersionListPlugin.class.getName(), "eb_controlversion",
                "eb", d + "shared/model.txt", d + "control/bizmodel.txt", d + "control/controlversion.txt", d + "platform/managers.txt", d + "control/controlversion2025.txt",
                "select:602", "item:baritem_alter", "child:" + ControlVersionEditPlugin.class.getName(), "change:invalidtime=2025-11-30", "click:button_ok", "back:");
    }

    /**
     * Same joining as in the offset tests: the opening first, then the events.
     */
    private static String[] concat(String[] open, String... events) {
        return java.util.stream.Stream.concat(java.util.Arrays.stream(open), java.util.Arrays.stream(events)).toArray(String[]::new);
    }
}
