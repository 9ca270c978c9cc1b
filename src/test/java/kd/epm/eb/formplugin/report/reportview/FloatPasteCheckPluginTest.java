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

/** Job 28: the paste check of a report's floating area: the pasted account rows are matched to existing members. */
class FloatPasteCheckPluginTest {

    static List<String> run(Long... selected) throws Exception {
        List<FloatPasteInfo> rows = new ArrayList<>();
        String[] numbers = {"A01", "A02"};
        for (int i = 0; i < numbers.length; i++) {
            FloatPasteInfo row = new FloatPasteInfo();
            row.setDimNumber("Account");
            row.setPosition("B" + (3 + i));
            row.setPasteValue(numbers[i]);
            row.setDeal(2); // select an existing member
            row.setSelectedId(selected[i]);
            row.setNumber(numbers[i]);
            rows.add(row);
        }
        HashMap<String, List<FloatPasteInfo>> pasted = new HashMap<>();
        pasted.put("Account", rows);
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm",
                "data:src/test/resources/runner/p3/excelquery.txt", "modelid=9L", "floatPasteInfoMap=" + ObjectSerialUtil.toByteSerialized(pasted), "click:btn_ok");
    }

    @Test
    void pastedRowsMatchedToMembersGoBackToTheReport() throws Exception {
        List<String> shown = run(931L, 932L);
        String returned = shown.stream().filter(l -> l.startsWith("[return data] ")).findFirst().orElseThrow().substring(14);
        List<FloatPasteInfo> rows = ObjectSerialUtil.deSerializedBytes(returned);
        assertEquals(List.of("B3", "B4"), List.of(rows.get(0).getPosition(), rows.get(1).getPosition()));
        assertEquals(List.of(931L, 932L), List.of(rows.get(0).getSelectedId(), rows.get(1).getSelectedId()));
        assertEquals("[close] eb_floatpastecheck", shown.get(shown.size() - 1));
    }

    @Test
    void aRowToAddGetsANewMemberUnderItsParent() throws Exception {
        FloatPasteInfo row = new FloatPasteInfo();
        row.setDimNumber("Product");
        row.setPosition("D5");
        row.setPasteValue("Lamp");
        row.setDeal(1); // add a new member
        row.setParentNumber("Product");
        row.setViewId(0L);
        HashMap<String, List<FloatPasteInfo>> pasted = new HashMap<>();
        pasted.put("Product", new ArrayList<>(List.of(row)));
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm",
                "data:src/test/resources/runner/p3/excelquery.txt", "data:src/test/resources/runner/p3/pastenew.txt", "modelid=9L",
                "floatPasteInfoMap=" + ObjectSerialUtil.toByteSerialized(pasted), "click:btn_ok");
        String returned = shown.stream().filter(l -> l.startsWith("[return data] ")).findFirst().orElseThrow(() -> new AssertionError(shown)).substring(14);
        List<FloatPasteInfo> rows = ObjectSerialUtil.deSerializedBytes(returned);
        assertEquals("P000008", rows.get(0).getNumber());
        kd.bos.dataentity.entity.DynamicObject added = Store.find("epm_userdefinedmembertree", null, null, -1).stream()
                .filter(m -> "P000008".equals(m.getString("number"))).findFirst().orElseThrow();
        assertEquals(List.of("Lamp", "Product"), List.of(added.getString("name"), added.getDynamicObject("parent").getString("number")));
    }

    @Test
    void aRowWithoutItsMemberKeepsThePageOpen() throws Exception {
        List<String> shown = run(931L, null);
        assertTrue(shown.get(shown.size() - 1).startsWith("[message]") && shown.get(shown.size() - 1).contains("Account"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[close]")), shown.toString());
    }

    @Test
    void confirmingWithoutPastedRowsIsABusinessError() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm", "modelid=1", "click:btn_ok", "click:btn_cancel");
        assertTrue(shown.get(shown.size() - 3).startsWith("[exception] click:"), shown.toString());
        assertEquals("[close] eb_floatpastecheck", shown.get(shown.size() - 1));
    }
}
