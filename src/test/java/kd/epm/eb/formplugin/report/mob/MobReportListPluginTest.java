package kd.epm.eb.formplugin.report.mob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The mobile report list of an approval bill; a selected report opens its detail form, whose table shows the settings' rows. */
class MobReportListPluginTest {

    @Test
    void aSelectedReportOpensItsDetail() throws Exception {
        Store.clear();
        // pkId and pkid differ only in case and are both passed; the detail form gets pkid.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                MobReportListPlugin.class.getName(), "eb_mobreportlist", "bgm", "data:src/test/resources/runner/reports/mobreport.txt",
                "pkId=41", "pkid=51L", "click:infobtn", "select:41", "click:cardflexpanelap");
        assertTrue(shown.contains("[confirm] 审批说明 | Please check the revenue."), shown.toString());
        // The detail form shown is the last line.
        String detail = shown.get(shown.size() - 1);
        assertTrue(detail.startsWith("[show form] MobileFormShowParameter{formId=eb_mobreportdetail")
                && detail.contains("KEY_MODEL_ID=9, pkid=51") && detail.contains("approveOrgId=102"), detail);

        // a second bill, with its entry row: the detail is captioned with the template of the entry
        Store.clear();
        // The child plug-in runs the detail form opened from the list, and "back:" returns to the
        // list.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                MobReportListPlugin.class.getName(), "eb_mobreportlist", "bgm", "data:src/test/resources/runner/reports/mobreport.txt",
                "data:src/test/resources/runner/reports/mobbills.txt", "data:src/test/resources/runner/reports/mobconfig.txt", "pkId=42", "pkid=52L", "select:42",
                "click:cardflexpanelap", "child:" + MobReportDetailPlugin.class.getName(), "back:");
        // The first show-form line, because the detail's own lines follow it.
        detail = shown.stream().filter(l -> l.startsWith("[show form] MobileFormShowParameter")).findFirst().orElse("");
        assertTrue(detail.contains("caption=Quarterly plan,") && detail.contains("pkid=52") && detail.contains("approveOrgId=103"), detail);
        // the detail opened so, with the bill's scheme, period, version and data type: E02's cells of the settings' rows
        assertTrue(shown.contains("[mob table row] mobtableap[0] {主要指标0=Revenue, Amount1=300}") && shown.contains("[mob table row] mobtableap[1] {主要指标0=Cost, Amount1=95}"),
                shown.toString());

        // the bill's second entry picked in the list (the row's entry key): its detail, captioned with that entry's template
        Store.clear();
        // "42/53" selects entry 53 of bill 42, so the detail gets pkid=53 and that entry's
        // template.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                MobReportListPlugin.class.getName(), "eb_mobreportlist", "bgm", "data:src/test/resources/runner/reports/mobreport.txt",
                "data:src/test/resources/runner/reports/mobbills.txt", "pkId=42", "pkid=52L", "select:42/53", "click:cardflexpanelap");
        detail = shown.get(shown.size() - 1);
        assertTrue(detail.contains("caption=Annual plan,") && detail.contains("pkid=53"), detail);
    }

    /** The detail with the template's mobile display settings: its table gets a row per row of the settings, with E01's cells from the OLAP query. */
    @Test
    void theDetailsTableHasARowPerRowOfTheMobileSettings() throws Exception {
        Store.clear();
        // The detail is opened directly with the parameters the list would pass.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                MobReportDetailPlugin.class.getName(), "eb_mobreportdetail", "bgm", "data:src/test/resources/runner/reports/mobreport.txt",
                "data:src/test/resources/runner/reports/mobconfig.txt", "data:src/test/resources/runner/reports/mobvalues.txt", "KEY_MODEL_ID=9L", "pkid=51L", "approveOrgId=102L", "approveBillId=41L",
                "rptProcessType=2", "sourceid=31L", "period=402L", "version=502L", "datatype=602L");
        // The table is filled and not hidden.
        assertTrue(shown.contains("[mob table row] mobtableap[0] {主要指标0=Revenue, Amount1=1200}") && shown.contains("[mob table row] mobtableap[1] {主要指标0=Cost, Amount1=450}")
                && !shown.contains("[visible] false: mobtableap"), shown.toString());
    }

    /**
     * The settings page, opened from the template's page on its stored settings: its sheet (rows Revenue, Cost; columns Q1,
     * Q2) goes back to the template, whose save stores the settings read from it; settings missing a dimension of the template
     * are refused.
     */
    @Test
    void theSettingsPageBuildsItsSheetAndTheTemplateSavesIt() throws Exception {
        String dir = "src/test/resources/runner/templates/";
        // Run twice, each time with a different settings data file appended.
        List<String> template = List.of(kd.epm.eb.formplugin.template.templateview.FixTemplateProcess.class.getName(), "eb_fixtemplateprocess", "bgmd",
                "data:" + dir + "fixtemplate.txt", "KEY_MODEL_ID=101L", "bgtemplate_info=" + java.nio.file.Files.readString(java.nio.file.Path.of(dir + "fixtemplate.params")).trim(),
                "TemplateModel=" + java.nio.file.Files.readString(java.nio.file.Path.of(dir + "fixtemplate.json")).trim(), "item:btn_mobrptsetting",
                "child:" + MobReportSettingPlugin.class.getName(), "click:btnok", "back:", "item:btn_save",
                "custom:spread/saveSpreadJson=" + java.nio.file.Files.readString(java.nio.file.Path.of(dir + "fixtemplate-sheet.json")).trim());
        Store.clear();
        // A copy, so the appended data file does not change the shared list.
        List<String> args = new java.util.ArrayList<>(template);
        args.add("data:" + dir + "mobsetting.txt");
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        assertTrue(shown.contains("[close] eb_mobreportsetting") && shown.contains("[success] 保存成功。"), shown.toString());
        // The stored settings are GZIP-compressed, then Base64-encoded; they are decoded in
        // reverse order.
        String saved = new String(kd.epm.eb.ebSpread.util.GZIPUtils.uncompress(java.util.Base64.getDecoder().decode(Store.byId("eb_mobreportconfig", 72L).getString("mobconfig"))));
        // Two rows by two columns: A01 and A02 each paired with Q1 and Q2.
        assertTrue(saved.contains("\"rowNames\":[\"Revenue\",\"Cost\"]") && saved.contains("[[[\"A01\",\"Q1\"],[\"A01\",\"Q2\"]],[[\"A02\",\"Q1\"],[\"A02\",\"Q2\"]]]"), saved);

        Store.clear();
        args = new java.util.ArrayList<>(template);
        args.add("data:src/test/resources/runner/reports/mobconfig.txt");
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        // These settings lack one of the template's dimensions, so they are refused and the
        // settings page stays open.
        assertTrue(shown.contains("[tip] 当前单元格对应的维度组合不完整，请重新选择。") && !shown.contains("[close] eb_mobreportsetting"), shown.toString());
    }
}
