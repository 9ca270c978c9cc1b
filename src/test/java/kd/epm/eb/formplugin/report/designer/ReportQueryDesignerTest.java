/*
 * Drives the report query designer through HostRunner with a fixed preamble: the designer plug-in
 * and form, app "bgm", the excel query fixture, model 9 and the cache tab. Tests append their own
 * events and pick a dataset. They then check which dimension controls get values, which member F7
 * opens, and whether OK builds the query or stops with a tip. Store is cleared on every run, so
 * runs share nothing stored.
 */
package kd.epm.eb.formplugin.report.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The query designer lays out the dimensions of the chosen dataset, each with its member control. */
class ReportQueryDesignerTest {

    /**
     * The first six arguments are fixed, and the events follow from index 6 in the order given.
     */
    static List<String> run(String... events) throws Exception {
        Store.clear();
        String[] args = new String[events.length + 6];
        args[0] = ReportQueryDesigner.class.getName();
        args[1] = "eb_reportquerydesigner";
        args[2] = "bgm";
        args[3] = "data:src/test/resources/runner/reports/excelquery.txt";
        args[4] = "model=9L";
        // Later events can pass another cache_tab, as the tests on the dimension tab do.
        args[5] = "cache_tab=tab1";
        System.arraycopy(events, 0, args, 6, events.length);
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void laysOutTheDatasetsDimensions() throws Exception {
        // Dataset 91 gives the Version page control a value and creates no Account page control.
        List<String> shown = run("dataset=91L");
        assertTrue(shown.contains("[value] dataset = 91"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[value] ebf7_version_page = ")), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.contains("ebf7_account_page")), shown.toString());

        shown = run("dataset=92L");
        // Dataset 92 makes afterCreateNewData fail with the request to check that the dataset's
        // dimensions are not empty.
        assertTrue(shown.contains("[exception] afterCreateNewData: 请检查数据集维度是否为空。"), shown.toString());
    }

    @Test
    void dimensionControlsOpenTheMemberF7AndTheQueryNeedsEveryMember() throws Exception {
        // Account on the rows (two members picked in its F7), Version dragged into the columns; the metric starts at Money
        // (Account is laid out), OK builds the query; with the metric emptied OK is refused, with it picked again it builds
        List<String> shown = run("data:src/test/resources/runner/reports/querydesign.txt", "dataset=91L", "cache_tab=tab_dimset", "click:ebf7_account_row",
                "closed:ebf7_account_row=records:eb_rangef7row:9501,9502", "custom:coldimpanel1/drop=[\"coldimpanel1\",\"ebf7_version_page\"]",
                "closed:ebf7_version_col=records:eb_rangef7row:9504", "click:btn_ok", "closed:ebf7_metric_col=records:eb_rangef7row:", "click:btn_ok",
                "closed:ebf7_metric_col=records:eb_rangef7row:9503", "click:btn_ok");
        // The metric column already shows Amount before the designer reports opened.
        assertTrue(shown.indexOf("[value] ebf7_metric_col = Amount") < shown.indexOf("[opened] eb_reportquerydesigner")
                && shown.indexOf("[value] ebf7_metric_col = Amount") >= 0, shown.toString());
        // The Account row control opens epm_memberf7list for model 9 with multiple selection.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] FormShowParameter{formId=epm_memberf7list")
                && l.contains("\"modelId\":9,\"dimensionNumber\":\"Account\",\"multiSelect\":true")), shown.toString());
        assertTrue(shown.contains("[value] ebf7_account_row = Revenue,Cost") && shown.contains("[value] ebf7_version_col = Version 1"), shown.toString());
        // The line right after the first OK is the next event, so that OK showed no tip or error.
        int firstOk = shown.indexOf("[event] click:btn_ok");
        assertEquals("[event] closed:ebf7_metric_col=records:eb_rangef7row:", shown.get(firstOk + 1), shown.toString());
        // With the metric emptied, OK shows the tip asking for a Metric member in the column area.
        assertEquals(List.of("[value] ebf7_metric_col = ", "[event] click:btn_ok", "[tip] 请选择[列区]的[Metric]成员。"),
                shown.subList(firstOk + 2, firstOk + 5), shown.toString());
        // The last line is the final OK itself and no failure appears anywhere, so the query was
        // built.
        assertTrue(shown.get(shown.size() - 1).equals("[event] click:btn_ok") && shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());

        // Version (a system dimension) dragged with no pick carries the page's default member (VNone) into the columns
        shown = run("data:src/test/resources/runner/reports/querydesign.txt", "dataset=91L", "cache_tab=tab_dimset", "click:ebf7_account_row",
                "closed:ebf7_account_row=records:eb_rangef7row:9501,9502", "custom:coldimpanel1/drop=[\"coldimpanel1\",\"ebf7_version_page\"]", "click:btn_ok");
        // The Version page value 942 moves into the columns and shows as No version.
        assertTrue(shown.contains("[value] ebf7_version_page = 942") && shown.contains("[value] ebf7_version_col = No version"), shown.toString());
        assertTrue(shown.get(shown.size() - 1).equals("[event] click:btn_ok") && shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }

    @Test
    void aDimensionDraggedFromTheRowsIntoTheColumnsTakesItsMembersThere() throws Exception {
        // Version dragged onto the rows (two members picked), then Account from the rows into the columns: OK builds the query
        List<String> shown = run("data:src/test/resources/runner/reports/querydesign.txt", "data:src/test/resources/runner/reports/querydesign2.txt", "dataset=91L",
                "cache_tab=tab_dimset", "closed:ebf7_account_row=records:eb_rangef7row:9502", "custom:rowdimpanel1/drop=[\"rowdimpanel1\",\"ebf7_version_page\"]",
                "closed:ebf7_version_row=records:eb_rangef7row:9505,9506", "custom:coldimpanel1/drop=[\"coldimpanel1\",\"ebf7_account_row\"]", "click:btn_ok");
        // Only the lines after Account is dropped into the columns are checked.
        List<String> afterDrop = shown.subList(shown.indexOf("[event] custom:coldimpanel1/drop=[\"coldimpanel1\",\"ebf7_account_row\"]"), shown.size());
        // Account's picked member Cost now shows on the column control and is not set again on the
        // row control.
        assertTrue(afterDrop.contains("[value] ebf7_account_col = Cost") && !afterDrop.contains("[value] ebf7_account_row = Cost"), shown.toString());
        assertEquals("[event] click:btn_ok", shown.get(shown.size() - 1), shown.toString());
    }
}
