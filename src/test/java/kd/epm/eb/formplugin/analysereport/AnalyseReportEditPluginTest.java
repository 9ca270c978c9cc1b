package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 85: a report made from a Word report template, run through the runner. */
class AnalyseReportEditPluginTest {

    static final String DATA = "data:src/test/resources/runner/p9/report.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aNewReportNeedsAValidNumberNotUsedInItsTemplate() throws Exception {
        List<String> shown = run(AnalyseReportEditPlugin.class.getName(), "eb_analysereport", "eb", DATA, "tempid=51",
                "item:btn_ok", "change:number=R01", "item:btn_ok", "change:number=R.02.", "item:btn_ok");
        assertTrue(shown.contains("[tip] 报告编码在该模板下已存在。"));
        assertEquals(2, shown.stream().filter(s -> s.startsWith("[tip] 编码仅允许包含字母、数字和小数点")).count());
        shown = run(AnalyseReportEditPlugin.class.getName(), "eb_analysereport", "eb", DATA, "tempid=51",
                "change:number=R02", "change:name=ml:Report Feb", "item:btn_ok");
        assertTrue(shown.contains("[return data] {rptname=Report Feb, rptnumber=R02, tempid=51}"));
        assertEquals("[close] eb_analysereport", shown.get(shown.size() - 1));
    }
}
