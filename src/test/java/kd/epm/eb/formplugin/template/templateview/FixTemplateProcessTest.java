/*
 * Runs the fixed-template page and its preview through HostRunner with template fixtures,
 * parameters and model JSON read from DIR. The browser's spread answers, such as the sheet JSON or
 * a cell selection, are replayed as "custom:spread/…" events after the toolbar clicks that ask for
 * them. The checks read the saved template record, the last cell values the page pushes to the
 * spread, and which toolbar items are shown or hidden. Every run starts from a cleared Store.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** A fixed template (two page members, an area of two accounts by two quarters) opens, is saved from the sheet JSON the browser returns and is published. */
class FixTemplateProcessTest {

    private static final String DIR = "src/test/resources/runner/templates/";

    @Test
    void savesTheTemplateWithTheSheetFromTheBrowser() throws Exception {
        Store.clear();
        // The same sheet text is sent for both save and publish, so the stored spreadserial must
        // equal it exactly.
        String sheet = Files.readString(Path.of(DIR + "fixtemplate-sheet.json")).trim();
        // Each toolbar click is followed by the sheet answer it waits for. The save and publish
        // messages only appear once that answer arrives.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FixTemplateProcess.class.getName(),
                "eb_fixtemplateprocess", "bgmd", "data:" + DIR + "fixtemplate.txt", "KEY_MODEL_ID=101L",
                "bgtemplate_info=" + Files.readString(Path.of(DIR + "fixtemplate.params")).trim(),
                "TemplateModel=" + Files.readString(Path.of(DIR + "fixtemplate.json")).trim(),
                "item:btn_save", "custom:spread/saveSpreadJson=" + sheet, "item:btn_publish", "custom:spread/saveSpreadJson=" + sheet);
        assertTrue(shown.contains("[success] 保存成功。") && shown.contains("[success] 发布成功。"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // The template is looked up by the id given as the string "811".
        DynamicObject template = Store.byId("eb_templateentity", "811");
        assertEquals(sheet, template.getString("spreadserial"));
        assertEquals("1", template.getString("templatestatus"));
        String data = template.getString("data");
        // The saved data must hold the area range A1:C3 along with account A02 and page member
        // E02.
        assertTrue(data.contains("\"range\":\"A1:C3\"") && data.contains("\"number\":\"A02\"") && data.contains("\"number\":\"E02\""), data);
    }

    /**
     * Members set in an area's Account cells bring their stored Region values (A01 East from its member page, A02 West from a paste
     * check) into the property column: picked for a cell, in the batch member setting and in the float setting (A01, A02 fixed per
     * float block, Version floating).
     */
    @Test
    void membersSetInTheAreaBringTheirPropertyValues() throws Exception {
        // Shared start of each page run. Each call to last() adds its own events and runs on a
        // fresh Store.
        List<String> open = List.of(FixTemplateProcess.class.getName(), "eb_fixtemplateprocess", "bgmd", "data:" + DIR + "fixtemplate.txt",
                "data:" + DIR + "memberprops.txt", "KEY_MODEL_ID=101L", "bgtemplate_info=" + Files.readString(Path.of(DIR + "fixtemplate.params")).trim(),
                "TemplateModel=" + Files.readString(Path.of(DIR + "fixtemplate-props.json")).trim());
        // Selecting A2 and closing the cell picker with members 1301 and 1302 writes the Region
        // values into column 1 of rows 1 and 2.
        assertEquals("[control data] template_spread updateCellValue [{r=1, c=1, v=East}, {r=2, c=1, v=West}]",
                last(open, "custom:spread/select=A2", "closed:cellF7=rows:1301,1302"));
        // The batch setting on A1:E5 puts A01, A02 and V1 on a row partition. Each of the two rows
        // gets its member name, Region and version in columns 0 to 2.
        assertEquals("[control data] template_spread updateCellValue [{r=1, c=0, v=Revenue}, {r=1, c=1, v=East}, {r=1, c=2, v=Version 1}, "
                + "{r=2, c=0, v=Cost}, {r=2, c=1, v=West}, {r=2, c=2, v=Version 1}]", last(open, "custom:spread/select=A1:E5", "item:btn_batchdimemsetting",
                "child:kd.epm.eb.formplugin.template.BgBatchDimemSettingPlugin", "change:partition=row", "op:addrowpartition/newentry=entryentity4row",
                "cell:entryentity4row=rowdim0,0", "closed:memberselect=range:101:Account:A01,A02", "cell:entryentity4row=rowdim1,0",
                "closed:memberselect=range:101:Version:V1", "click:btn_confirm", "back:"));
        List<String> floating = new java.util.ArrayList<>(List.of("custom:spread/select=A1:E5", "item:btn_floatsetting", "child:kd.epm.eb.formplugin.template.BgFloatSettingPlugin"));
        // Builds two float blocks. Block 0 has A01 on A2:C3 and block 1 has A02 on A4:C5, from
        // rows 2·row+2 to 2·row+3. Version is marked "/float", so its column stays empty (v=) in
        // all four rows.
        for (int row = 0; row < 2; row++) {
            floating.addAll(List.of("op:addfloatpartition/newentry=entryentity", "cell:entryentity=dim0," + row, "click:dim0", "closed:memberselect=range:101:Account:A0" + (row + 1),
                    "cell:entryentity=dim1," + row, "click:dim1", "closed:memberselect=range:101:Version:V1/float", "change:entryentity[" + row + "].floatrange=A" + (2 * row + 2) + ":C" + (2 * row + 3)));
        }
        floating.addAll(List.of("click:btn_confirm", "back:"));
        assertEquals("[control data] template_spread updateCellValue [{r=1, c=0, v=Revenue}, {r=1, c=1, v=East}, {r=1, c=2, v=}, {r=2, c=0, v=Revenue}, "
                + "{r=2, c=1, v=East}, {r=2, c=2, v=}, {r=3, c=0, v=Cost}, {r=3, c=1, v=West}, {r=3, c=2, v=}, {r=4, c=0, v=Cost}, {r=4, c=1, v=West}, "
                + "{r=4, c=2, v=}]", last(open, floating.toArray(new String[0])));
    }

    /** What the page shows last, run on a new store. */
    private static String last(List<String> open, String... events) throws Exception {
        // Clears the Store before each run, so one call's results never carry over to the next.
        Store.clear();
        List<String> args = new java.util.ArrayList<>(open);
        args.addAll(List.of(events));
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        // Only the final shown line is returned, which is the last spread update.
        return shown.get(shown.size() - 1);
    }

    /** The preview hides the form's toolbar items but close and grouping; the upgrade item only while a published template awaits its upgrade. */
    @Test
    void previewHidesTheEditItemsAndKeepsUpgradeOnlyWhenPending() throws Exception {
        // The preview opens without previewupgrade.txt first, and save, publish and updatetemplate
        // are all hidden.
        List<String> open = List.of(FixTemplatePreview.class.getName(), "eb_fixtemplatepreview", "bgmd", "data:" + DIR + "fixtemplate.txt",
                "data:" + DIR + "previewitems.txt", "KEY_MODEL_ID=101L", "bgtemplate_info=" + Files.readString(Path.of(DIR + "fixtemplate.params")).trim(),
                "TemplateModel=" + Files.readString(Path.of(DIR + "fixtemplate.json")).trim());
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(open.toArray(new String[0]));
        assertTrue(shown.contains("[visible] false: btn_save, btn_publish, updatetemplate"), shown.toString());
        Store.clear();
        List<String> pending = new java.util.ArrayList<>(open);
        // Adding previewupgrade.txt gives a template awaiting its upgrade, so updatetemplate
        // becomes visible while save and publish stay hidden.
        pending.add("data:" + DIR + "previewupgrade.txt");
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(pending.toArray(new String[0]));
        assertTrue(shown.contains("[visible] true: updatetemplate") && shown.contains("[visible] false: btn_save, btn_publish"), shown.toString());
    }
}
