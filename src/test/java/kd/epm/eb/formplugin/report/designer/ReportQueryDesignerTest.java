package kd.epm.eb.formplugin.report.designer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 29: the query designer lays out the dimensions of the chosen dataset, each with its member control. */
class ReportQueryDesignerTest {

    static List<String> run(String... events) throws Exception {
        Store.clear();
        String[] args = new String[events.length + 6];
        args[0] = ReportQueryDesigner.class.getName();
        args[1] = "eb_reportquerydesigner";
        args[2] = "bgm";
        args[3] = "data:src/test/resources/runner/p3/excelquery.txt";
        args[4] = "model=9L";
        args[5] = "cache_tab=tab1";
        System.arraycopy(events, 0, args, 6, events.length);
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void laysOutTheDatasetsDimensions() throws Exception {
        List<String> shown = run("dataset=91L");
        assertTrue(shown.contains("[value] dataset = 91"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[value] ebf7_version_page = ")), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.contains("ebf7_account_page")), shown.toString());

        shown = run("dataset=92L");
        assertTrue(shown.contains("[exception] afterCreateNewData: 请检查数据集维度是否为空。"), shown.toString());
    }
}
