/*
 * Drives the float paste check page, plus the report's custom sort page and cell note page,
 * through HostRunner and checks what each shows, returns and stores. Pasted rows are
 * FloatPasteInfo objects grouped in a map by dimension number and handed to the page serialized as
 * floatPasteInfoMap; the page's answer is read back by deserializing the text after the "[return
 * data] " prefix. Each test clears the Store first, so only the data files it names are loaded. A
 * row's deal picks its handling: 2 matches an existing member by selected id, 1 adds a new member
 * under the parent number, and the new member's must-input properties need a value before OK
 * returns.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import org.junit.jupiter.api.Test;

/** The paste check of a report's floating area: the pasted account rows are matched to existing members. */
class FloatPasteCheckPluginTest {

    /**
     * Builds the two Account rows A01 and A02 with deal 2, taking each selected member id from the
     * arguments in order; exactly two ids are read, and a null id leaves that row unmatched.
     */
    static List<String> run(Long... selected) throws Exception {
        List<FloatPasteInfo> rows = new ArrayList<>();
        String[] numbers = {"A01", "A02"};
        for (int i = 0; i < numbers.length; i++) {
            FloatPasteInfo row = new FloatPasteInfo();
            row.setDimNumber("Account");
            // For i = 0 and 1 this gives positions B3 and B4, which the returned rows must keep.
            row.setPosition("B" + (3 + i));
            row.setPasteValue(numbers[i]);
            row.setDeal(2); // select an existing member
            row.setSelectedId(selected[i]);
            row.setNumber(numbers[i]);
            rows.add(row);
        }
        // The key matches the rows' dimension number, so the page groups them under Account.
        HashMap<String, List<FloatPasteInfo>> pasted = new HashMap<>();
        pasted.put("Account", rows);
        Store.clear();
        // OK is clicked once; the returned list is every line the host showed, in order.
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm",
                "data:src/test/resources/runner/reports/excelquery.txt", "modelid=9L", "floatPasteInfoMap=" + ObjectSerialUtil.toByteSerialized(pasted), "click:btn_ok");
    }

    @Test
    void pastedRowsMatchedToMembersGoBackToTheReport() throws Exception {
        List<String> shown = run(931L, 932L);
        // substring(14) drops the 14-character "[return data] " prefix, leaving the serialized
        // rows.
        String returned = shown.stream().filter(l -> l.startsWith("[return data] ")).findFirst().orElseThrow().substring(14);
        List<FloatPasteInfo> rows = ObjectSerialUtil.deSerializedBytes(returned);
        assertEquals(List.of("B3", "B4"), List.of(rows.get(0).getPosition(), rows.get(1).getPosition()));
        assertEquals(List.of(931L, 932L), List.of(rows.get(0).getSelectedId(), rows.get(1).getSelectedId()));
        // The close comes last, so returning the rows also closes the page.
        assertEquals("[close] eb_floatpastecheck", shown.get(shown.size() - 1));
    }

    @Test
    void aRowToAddGetsANewMemberUnderItsParent() throws Exception {
        FloatPasteInfo row = new FloatPasteInfo();
        row.setDimNumber("Product");
        row.setPosition("D5");
        row.setPasteValue("Lamp");
        row.setDeal(1); // add a new member
        // The parent is the dimension's own root number, so the new member is expected directly
        // under Product, as checked below.
        row.setParentNumber("Product");
        row.setViewId(0L);
        HashMap<String, List<FloatPasteInfo>> pasted = new HashMap<>();
        pasted.put("Product", new ArrayList<>(List.of(row)));
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm",
                "data:src/test/resources/runner/reports/excelquery.txt", "data:src/test/resources/runner/reports/pastenew.txt", "modelid=9L",
                "floatPasteInfoMap=" + ObjectSerialUtil.toByteSerialized(pasted), "click:btn_ok");
        String returned = shown.stream().filter(l -> l.startsWith("[return data] ")).findFirst().orElseThrow(() -> new AssertionError(shown)).substring(14);
        List<FloatPasteInfo> rows = ObjectSerialUtil.deSerializedBytes(returned);
        // The pasted value Lamp becomes the new member's name, while its number is the one the
        // page assigned, P000008; the stored member is then looked up by that number.
        assertEquals("P000008", rows.get(0).getNumber());
        kd.bos.dataentity.entity.DynamicObject added = Store.find("epm_userdefinedmembertree", null, null, -1).stream()
                .filter(m -> "P000008".equals(m.getString("number"))).findFirst().orElseThrow();
        assertEquals(List.of("Lamp", "Product"), List.of(added.getString("name"), added.getDynamicObject("parent").getString("number")));
    }

    /** A Product row to add (Lamp under Product) with Product's property Region, which a new member must have. */
    private static HashMap<String, List<FloatPasteInfo>> lampWithRegion() {
        FloatPasteInfo row = new FloatPasteInfo();
        row.setDimNumber("Product");
        row.setPosition("D5");
        row.setPasteValue("Lamp");
        row.setDeal(1);
        row.setParentNumber("Product");
        row.setViewId(0L);
        // Quick add with a property marked must-input on add, so OK has to check that Region has a
        // value.
        row.setQuickAddNew(true);
        kd.epm.eb.common.dimension.property.PropertyObj region = new kd.epm.eb.common.dimension.property.PropertyObj(971L, "Region", "Region");
        region.setAddMustInput(true);
        row.setDimPropertys(new ArrayList<>(List.of(region)));
        HashMap<String, List<FloatPasteInfo>> pasted = new HashMap<>();
        pasted.put("Product", new ArrayList<>(List.of(row)));
        return pasted;
    }

    /** A row to add with Product's property Region (a new member must have it): its column offers Region's values; West, picked, is the new member's. */
    @Test
    void aNewMembersPropertyValueIsOneOfThePropertysValues() throws Exception {
        HashMap<String, List<FloatPasteInfo>> pasted = lampWithRegion();
        // The first OK comes before any Region value and must raise the message; only after 982 is
        // picked in row 0 does the second OK return, so the order of these steps matters.
        List<String> page = List.of(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm", "data:src/test/resources/runner/reports/excelquery.txt",
                "data:src/test/resources/runner/reports/pastenew.txt", "data:src/test/resources/runner/reports/pasteprop.txt", "modelid=9L",
                "floatPasteInfoMap=" + ObjectSerialUtil.toByteSerialized(pasted), "tab:tabap=product", "click:btn_ok", "change:entryentity[0].attribute1=982", "click:btn_ok");
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(page.toArray(new String[0]));
        // The Region column's combo lists the property's values from the property data file, East
        // 981 and West 982.
        assertTrue(shown.contains("[control data] attribute1 comboitems [East 981, West 982]"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[message]") && l.contains("未设置“Region”成员")), shown.toString());
        String returned = shown.stream().filter(l -> l.startsWith("[return data] ")).findFirst().orElseThrow(() -> new AssertionError(shown)).substring(14);
        FloatPasteInfo added = ObjectSerialUtil.<List<FloatPasteInfo>>deSerializedBytes(returned).get(0);
        // The returned row carries the generated number and, as its first Region entry, the picked
        // value 982.
        assertEquals("P000008 982", added.getNumber() + " " + added.getDimPropertys().get(0).getPropertyValueEntries().get(0).getId());
        long lamp = Store.find("epm_userdefinedmembertree", null, null, -1).stream().filter(m -> "P000008".equals(m.getString("number"))).findFirst().orElseThrow().getLong("id");
        // Reads the stored property values straight from the table; exactly one pair is expected,
        // the new member's id with West's id 982.
        assertEquals(List.of(lamp + " 982"), kd.bos.db.DB.query(null, "select fid, fpropertyvalueid from t_eb_memberpropertyvalue", null, rs -> {
            List<String> values = new ArrayList<>(); // the new member's property values
            while (rs.next()) {
                values.add(rs.getLong(1) + " " + rs.getLong(2));
            }
            return values;
        }));
    }

    @Test
    void aRowWithoutItsMemberKeepsThePageOpen() throws Exception {
        // The second row gets no member id, so the deal-2 row is unmatched: the page ends on a
        // message naming Account and shows no close.
        List<String> shown = run(931L, null);
        assertTrue(shown.get(shown.size() - 1).startsWith("[message]") && shown.get(shown.size() - 1).contains("Account"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[close]")), shown.toString());
    }

    @Test
    void confirmingWithoutPastedRowsIsABusinessError() throws Exception {
        Store.clear();
        // Without pasted rows OK throws; the cancel click afterwards still closes the page, so the
        // exception line sits three lines from the end.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm", "modelid=1", "click:btn_ok", "click:btn_cancel");
        assertTrue(shown.get(shown.size() - 3).startsWith("[exception] click:"), shown.toString());
        assertEquals("[close] eb_floatpastecheck", shown.get(shown.size() - 1));
    }

    @Test
    void theSortPageReturnsItsRowsInOrderAndRefusesADimensionTwice() throws Exception {
        Store.clear();
        // The history seeds row 0 as Entity and row 1 as Version; setting row 1 to Entity
        // duplicates row 0 and the OK is refused. Row 1 then becomes Account with sort 0 and order
        // 1, and the second OK returns each row as dimension, sort order, order by and its 1-based
        // place: Entity 1 0 1, Account 0 1 2.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FixReportProcessCustomSortPlugin.class.getName(),
                "eb_fixreportsort", "bgm", "data:src/test/resources/runner/templates/templateimport.txt", "modelid=101L",
                "sortMap={\"areaIndex\":\"2\",\"dimList\":[\"Account\",\"Entity\"]}",
                "historyInfo=[{\"dimnumber\":\"Entity\",\"sortOrder\":\"1\",\"orderBy\":\"0\"},{\"dimnumber\":\"Version\",\"sortOrder\":\"0\",\"orderBy\":\"0\"}]",
                "change:entryentity[1].dim_combo=Entity", "click:btn_ok", "change:entryentity[1].dim_combo=Account", "change:entryentity[1].sort_combo=0",
                "change:entryentity[1].order_combo=1", "click:btn_ok");
        assertTrue(shown.contains("[error] 维度重复，请去除重复项，再重试。"), shown.toString());
        assertEquals("[return data] {areaIndex=2, dimList=[Entity 1 0 1, Account 0 1 2]}", shown.get(shown.size() - 2));
    }

    @Test
    void aCellNoteIsStoredForItsReportAndReturned() throws Exception {
        Store.clear();
        // The first save has neither remark nor attachment and is refused; after the remark is set
        // the second save stores the note and closes.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ReportAttachmentPlugin.class.getName(),
                "eb_reportattachment", "bgm", "data:src/test/resources/runner/reports/submitrange.txt", "modelId=9L", "templateId=801L", "reportprocess=702L",
                "arearange=C4", "memberskey=E02!A01", "type=1", "op:save", "change:remark=Checked", "op:save");
        assertTrue(shown.contains("[error] 附注和附件信息不允许同时为空。"), shown.toString());
        assertEquals("[close] eb_reportattachment", shown.get(shown.size() - 1));
        kd.bos.dataentity.entity.DynamicObject note = Store.find("eb_reportattachment", null, null, -1).get(0);
        // The note's number joins the report process 702 and the area C4 with an underscore.
        assertEquals(List.of("702_C4", "Checked", "E02!A01"), List.of(note.getString("number"), note.getString("remark"), note.getString("memberskey")));
    }

    /** A tab without properties: an Account row still to be matched (deal 2, no member) may pick an existing member. */
    @Test
    void aRowWithoutItsMemberMayPickOne() throws Exception {
        FloatPasteInfo row = new FloatPasteInfo();
        row.setDimNumber("Account");
        row.setPosition("B3");
        row.setPasteValue("A09");
        row.setDeal(2);
        HashMap<String, List<FloatPasteInfo>> pasted = new HashMap<>();
        pasted.put("Account", new ArrayList<>(List.of(row)));
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm",
                "data:src/test/resources/runner/reports/excelquery.txt", "modelid=9L", "floatPasteInfoMap=" + ObjectSerialUtil.toByteSerialized(pasted));
        // reduce((a, b) -> b) keeps the last enable line for row 0's selectexist, so the final
        // state is checked, not an earlier toggle.
        assertEquals("[enable] true: selectexist (row 0)", shown.stream().filter(l -> l.endsWith(": selectexist (row 0)")).reduce((a, b) -> b).orElseThrow());
    }

    /** West picked for a row to add, then its deal changed away and back: the value is gone, so OK asks for Region again. */
    @Test
    void aNewDealDropsThePickedPropertyValue() throws Exception {
        HashMap<String, List<FloatPasteInfo>> pasted = lampWithRegion();
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm",
                "data:src/test/resources/runner/reports/excelquery.txt", "data:src/test/resources/runner/reports/pastenew.txt", "data:src/test/resources/runner/reports/pasteprop.txt",
                "modelid=9L", "floatPasteInfoMap=" + ObjectSerialUtil.toByteSerialized(pasted), "tab:tabap=product", "change:entryentity[0].attribute1=982",
                "change:entryentity[0].deal=3", "change:entryentity[0].deal=1", "click:btn_ok");
        assertTrue(shown.get(shown.size() - 1).contains("未设置“Region”成员"), shown.toString());
    }

    /** A row matched to Chair with West pasted as its Region: the member cleared, then the deal set to add: West is gone, so OK asks for Region. */
    @Test
    void aClearedMemberDropsThePastedPropertyValue() throws Exception {
        HashMap<String, List<FloatPasteInfo>> pasted = lampWithRegion();
        FloatPasteInfo row = pasted.get("Product").get(0);
        row.setDeal(2);
        row.setSelectedId(961L);
        row.setNumber("P7");
        // West 982 is put on the row as its pasted Region value, while the row is matched to
        // member 961, P7.
        row.getDimPropertys().get(0).getPropertyValueEntries().add(new kd.epm.eb.common.dimension.property.PropertyMemObj(982L, "", "", 10));
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm",
                "data:src/test/resources/runner/reports/excelquery.txt", "data:src/test/resources/runner/reports/pastenew.txt", "data:src/test/resources/runner/reports/pasteprop.txt",
                "modelid=9L", "floatPasteInfoMap=" + ObjectSerialUtil.toByteSerialized(pasted), "tab:tabap=product", "change:entryentity[0].selectexist=",
                "change:entryentity[0].deal=1", "click:btn_ok");
        assertTrue(shown.get(shown.size() - 1).contains("未设置“Region”成员"), shown.toString());
    }

    /** A saved note with its text whose attachments are all removed: closing keeps the note. */
    @Test
    void aNoteWithTextOutlivesItsAttachments() throws Exception {
        Store.clear();
        // The first run saves a note with remark Checked and one attachment, leaving one stored
        // row.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ReportAttachmentPlugin.class.getName(), "eb_reportattachment", "bgm",
                "data:src/test/resources/runner/reports/submitrange.txt", "modelId=9L", "templateId=801L", "reportprocess=702L", "arearange=C4",
                "memberskey=E02!A01", "type=1", "change:remark=Checked", "change:attachmentcount=1", "op:save");
        Object note = Store.find("eb_reportattachment", null, null, -1).get(0).getPkValue();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // The second run opens that saved note by its id in edit mode and drops its attachment
        // count to 0.
        runner.run(ReportAttachmentPlugin.class.getName(), "eb_reportattachment", "bgm", "modelId=9L", "templateId=801L", "reportprocess=702L",
                "arearange=C4", "memberskey=E02!A01", "type=1", "pkId=" + note + "L", "status=EDIT", "change:attachmentcount=0");
        // The before-closed handler is run by hand on a fresh plugin bound to the runner's
        // eb_reportattachment page, so the closing path sees remark Checked with no attachments.
        kd.bos.runner.BehindTheLicence.request(kd.bos.runner.BehindTheLicence.page(runner, "eb_reportattachment"), new ReportAttachmentPlugin())
                .beforeClosed(new kd.bos.form.events.BeforeClosedEvent());
        kd.bos.dataentity.entity.DynamicObject kept = Store.find("eb_reportattachment", null, null, -1).get(0);
        // The remark keeps the note alive: it is still stored, holding the text with a count of 0.
        assertEquals(List.of("Checked", 0), List.of(kept.getString("remark"), kept.getInt("attachmentcount")));
    }
}
