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

/** Job 24: a fixed template (two page members, an area of two accounts by two quarters) opens, is saved from the sheet JSON the browser returns and is published. */
class FixTemplateProcessTest {

    private static final String DIR = "src/test/resources/runner/p2/";

    @Test
    void savesTheTemplateWithTheSheetFromTheBrowser() throws Exception {
        Store.clear();
        String sheet = Files.readString(Path.of(DIR + "fixtemplate-sheet.json")).trim();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FixTemplateProcess.class.getName(),
                "eb_fixtemplateprocess", "bgmd", "data:" + DIR + "fixtemplate.txt", "KEY_MODEL_ID=101L",
                "bgtemplate_info=" + Files.readString(Path.of(DIR + "fixtemplate.params")).trim(),
                "TemplateModel=" + Files.readString(Path.of(DIR + "fixtemplate.json")).trim(),
                "item:btn_save", "custom:spread/saveSpreadJson=" + sheet, "item:btn_publish", "custom:spread/saveSpreadJson=" + sheet);
        assertTrue(shown.contains("[success] 保存成功。") && shown.contains("[success] 发布成功。"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        DynamicObject template = Store.byId("eb_templateentity", "811");
        assertEquals(sheet, template.getString("spreadserial"));
        assertEquals("1", template.getString("templatestatus"));
        String data = template.getString("data");
        assertTrue(data.contains("\"range\":\"A1:C3\"") && data.contains("\"number\":\"A02\"") && data.contains("\"number\":\"E02\""), data);
    }

    /** The preview hides the form's toolbar items but close and grouping; the upgrade item only while a published template awaits its upgrade. */
    @Test
    void previewHidesTheEditItemsAndKeepsUpgradeOnlyWhenPending() throws Exception {
        List<String> open = List.of(FixTemplatePreview.class.getName(), "eb_fixtemplatepreview", "bgmd", "data:" + DIR + "fixtemplate.txt",
                "data:" + DIR + "previewitems.txt", "KEY_MODEL_ID=101L", "bgtemplate_info=" + Files.readString(Path.of(DIR + "fixtemplate.params")).trim(),
                "TemplateModel=" + Files.readString(Path.of(DIR + "fixtemplate.json")).trim());
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(open.toArray(new String[0]));
        assertTrue(shown.contains("[visible] false: btn_save, btn_publish, updatetemplate"), shown.toString());
        Store.clear();
        List<String> pending = new java.util.ArrayList<>(open);
        pending.add("data:" + DIR + "previewupgrade.txt");
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(pending.toArray(new String[0]));
        assertTrue(shown.contains("[visible] true: updatetemplate") && shown.contains("[visible] false: btn_save, btn_publish"), shown.toString());
    }
}
