package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Analysis reports: a report made from a Word report template, run through the runner. */
class AnalyseReportEditPluginTest {

    /**
     * The same report data serves every test here.
     */
    static final String DATA = "data:src/test/resources/runner/analysis/report.txt";

    /**
     * Every call empties the store first, so a second run in one test starts afresh.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aNewReportNeedsAValidNumberNotUsedInItsTemplate() throws Exception {
        // The first click has no number, R01 is already used by template 51, and "R.02." ends with
        // a dot.
        List<String> shown = run(AnalyseReportEditPlugin.class.getName(), "eb_analysereport", "eb", DATA, "tempid=51",
                "item:btn_ok", "change:number=R01", "item:btn_ok", "change:number=R.02.", "item:btn_ok");
        assertTrue(shown.contains("[tip] 报告编码在该模板下已存在。"));
        // This is counted, not just found, because more than one click raises the same pattern
        // tip.
        assertEquals(2, shown.stream().filter(s -> s.startsWith("[tip] 编码仅允许包含字母、数字和小数点")).count());
        shown = run(AnalyseReportEditPlugin.class.getName(), "eb_analysereport", "eb", DATA, "tempid=51",
                "change:number=R02", "change:name=ml:Report Feb", "item:btn_ok");
        // The returned data carries the name, the number and the template id to the caller.
        assertTrue(shown.contains("[return data] {rptname=Report Feb, rptnumber=R02, tempid=51}"));
        assertEquals("[close] eb_analysereport", shown.get(shown.size() - 1));
    }

    /**
     * The report generated on the WebOffice page of template 51 for the dimension values passed to it: the document's
     * bookmarks are asked for (the runner answers them), the document is saved (its upload) and the report record lands in
     * the store with its number, name, template and dimension values, its document as an attachment named from its number and name; a dimension without a value stops the generation.
     */
    @Test
    void aReportIsGeneratedFromItsTemplate() throws Exception {
        String page = kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptGenWebOfficePlugin.class.getName();
        // rptname is a language-to-text JSON object, so the stored name is "Rpt".
        List<String> shown = run(page, "eb_analysereport_gen", "eb", DATA, "tempid=51", "rptnumber=RP1", "rptname={\"GLang\":\"Rpt\"}",
                "isnew=true", "json={\"BudgetPeriod\":\"FY2026.M01\"}", "item:btn_gen", "bookmarks:webofficeap=v1,v2", "bookmarks:webofficeap=v1,v2");
        assertEquals("[success] 报告生成成功", shown.get(shown.size() - 1), String.join("\n", shown));
        List<kd.bos.dataentity.entity.DynamicObject> reports = Store.find("eb_analysereport", new kd.bos.orm.query.QFilter("number", "=", "RP1"), null, 0);
        assertEquals(1, reports.size());
        assertEquals("{\"BudgetPeriod\":\"FY2026.M01\"}", reports.get(0).getString("dimsjson"));
        assertEquals(51L, reports.get(0).getLong("rpttemp"));
        assertEquals("Rpt", reports.get(0).getString("name"));
        // The attachment's name and file id are both "number(name)_RPT.docx". finterid holds the
        // report's primary key as a string.
        assertEquals(List.of("RP1(Rpt)_RPT.docx RP1(Rpt)_RPT.docx"), Store.find("bos_attachment", new kd.bos.orm.query.QFilter("finterid", "=",
                String.valueOf(reports.get(0).getPkValue())), null, 0).stream().map(a -> a.getString("name") + " " + a.getString("ffileid")).collect(java.util.stream.Collectors.toList()));

        // The run empties the store again, so the check below proves that nothing was saved, not
        // that RP1 was kept from before.
        shown = run(page, "eb_analysereport_gen", "eb", DATA, "tempid=51", "rptnumber=RP1", "rptname={\"GLang\":\"Rpt\"}", "isnew=true",
                "json={\"BudgetPeriod\":\"\"}", "item:btn_gen");
        assertEquals("[tip] 存在未设置值的维度，不允许生成报告。", shown.get(shown.size() - 1));
        assertTrue(Store.find("eb_analysereport", new kd.bos.orm.query.QFilter("number", "=", "RP1"), null, 0).isEmpty());
    }
}
