package kd.epm.eb.formplugin.report.submission.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import org.junit.jupiter.api.Test;

/** The submit range of reports picked in the workbench, opened with the parameter the workbench passes. */
class ReportSubmitRangePluginTest {

    @Test
    void pickedReportsFillTheRangeAndNeedAPermittedOrg() throws Exception {
        // The same period 402 appears below as the page's period value.
        ReportSubmitRangeViewParam param = new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_report_commit, 9L, 0L, 0L, 402L, 502L, 602L);
        // A LinkedHashMap keeps organisation 102 before 103, so Branch (103) lands in row 1 of the
        // submit organisation column.
        Map<Long, Set<Long>> picked = new LinkedHashMap<>();
        picked.put(102L, Set.of(701L));
        picked.put(103L, Set.of(702L));
        param.setSelectEntityReportProcessMap(picked);
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                ReportSubmitRangePlugin.class.getName(), "eb_reportsubmitrange", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                "params=" + SerializationUtils.serializeToBase64(param), "click:btn_ok");
        assertTrue(shown.contains("[value] submitorgname[1] = Branch") && shown.contains("[value] period = 402"), shown.toString());
        // With no scheme, this user has no organisation to submit, so OK stops with a tip as its
        // last line.
        assertEquals("[tip] 当前用户没有可提交的组织。", shown.get(shown.size() - 1));

        // scheme 31 assigns the template to E01 only: the batch with E02 is refused
        param = new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_report_commit, 9L, 91L, 0L, 402L, 502L, 602L);
        param.setSchemeId(31L);
        // The same picked map is reused; only the model argument and the scheme change.
        param.setSelectEntityReportProcessMap(picked);
        Store.clear();
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                ReportSubmitRangePlugin.class.getName(), "eb_reportsubmitrange", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                "params=" + SerializationUtils.serializeToBase64(param), "click:btn_ok");
        // The refusal names organisation 103, which scheme 31 does not assign.
        assertEquals("[tip] 当前用户没有组织“[103]”的权限，请重新选择提交范围。", shown.get(shown.size() - 1));

        // with both organisations in the scheme: an approval bill per organisation, saved and submitted
        Store.clear();
        // submitrange-both.txt adds the second organisation to the scheme, so the same parameter
        // now passes.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                ReportSubmitRangePlugin.class.getName(), "eb_reportsubmitrange", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                "data:src/test/resources/runner/reports/submitrange-both.txt", "params=" + SerializationUtils.serializeToBase64(param), "click:btn_ok");
        assertEquals("[close] eb_reportsubmitrange", shown.get(shown.size() - 1), shown.toString());
        List<DynamicObject> bills = Store.find("eb_approvebill", null, null, -1);
        // One bill per organisation: two organisations give two bills.
        assertEquals(2, bills.size());
        Set<Long> reports = new HashSet<>();
        for (DynamicObject bill : bills) {
            assertEquals("B", bill.getString("billstatus"));
            bill.getDynamicObjectCollection("entryentity").forEach(row -> reports.add(row.getDynamicObject("reportprocess").getLong("id")));
        }
        // Taken together, the bills hold exactly the two picked reports.
        assertEquals(Set.of(701L, 702L), reports);
    }

    /**
     * The workbench, which the licence refuses at preOpenForm: the handlers that follow, on the runner's view, each request a new
     * instance of the plug-in as the host serves it, list the reports of the scheme's first organisation (E01, first in the entity
     * tree: its two reports in the scheme's template order); a click on E02 in the organisation tree (the tree read back from the
     * page cache) lists its report; with the reports of all entities listed, the batch submit of the three opens the submit range,
     * whose OK submits an approval bill per organisation and returns to the workbench.
     */
    @Test
    void behindTheLicenceTheWorkbenchListsTheSchemesReportsPerOrganisationAndSubmitsThem() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin plugin = workbench(runner);
        kd.bos.runner.RunnerView view = (kd.bos.runner.RunnerView) plugin.getView();
        List<String> shown = runner.shown();
        assertTrue(shown.contains("[value] schemecondition = 31") && shown.contains("[value] year = 402"), shown.toString());
        // Marks the end of the opening output, so the slice below holds only what later requests
        // print.
        int bound = shown.size();
        assertEquals(List.of("[grid row] billlist_entity[0] {scheme=31, process=701, reportnumber=T01, reportname=Revenue plan, entityname=Head office, "
                + "status=TEMPSAVE, approvebill=0, versionconstrast=false}", "[grid row] billlist_entity[1] {scheme=31, process=703, reportnumber=T02, "
                + "reportname=Cost plan, entityname=Head office, status=TEMPSAVE, approvebill=0, versionconstrast=false}"), gridRows(shown), shown.toString());

        // Each handler runs on a fresh plug-in instance from request, as the host serves one per
        // request. Anything carried between steps must therefore come from the view or its page
        // cache.
        plugin = kd.bos.runner.BehindTheLicence.request(view, plugin);
        // The node id joins scheme 31 and organisation 103 with "#".
        kd.bos.runner.BehindTheLicence.tree(view, "31#103");
        kd.bos.runner.BehindTheLicence.item(plugin = kd.bos.runner.BehindTheLicence.request(view, plugin), "btn_batchcommit");
        shown = runner.shown().subList(bound, runner.shown().size());
        assertEquals(List.of("[grid row] billlist_entity[0] {scheme=31, process=702, reportnumber=T01, reportname=Revenue plan, entityname=Branch, "
                + "status=审核未通过, approvebill=0, versionconstrast=false}"), gridRows(shown), shown.toString());
        // Batch commit with no row selected gives the tip as its last line.
        assertEquals("[tip] 请选择要提交的报表。", shown.get(shown.size() - 1));
        // one organisation's report: its organisation's range dialog
        plugin = kd.bos.runner.BehindTheLicence.request(view, plugin);
        kd.bos.runner.BehindTheLicence.rows(view, "billlist_entity", 0);
        kd.bos.runner.BehindTheLicence.item(plugin = kd.bos.runner.BehindTheLicence.request(view, plugin), "btn_batchcommit");
        // With one organisation's report selected, batch commit opens the dimension range dialog
        // instead of the submit range.
        assertEquals("bgm_dimrangeselect", kd.bos.runner.BehindTheLicence.shown(view).getFormId(), runner.shown().toString());

        plugin = kd.bos.runner.BehindTheLicence.request(view, plugin);
        // Including all children and clicking node 101 lists the reports of every entity, so rows
        // 0, 1 and 2 are the three reports.
        view.getModel().setValue("orgallchilden", true);
        kd.bos.runner.BehindTheLicence.tree(view, "101");
        plugin = kd.bos.runner.BehindTheLicence.request(view, plugin);
        kd.bos.runner.BehindTheLicence.rows(view, "billlist_entity", 0, 1, 2);
        kd.bos.runner.BehindTheLicence.item(plugin = kd.bos.runner.BehindTheLicence.request(view, plugin), "btn_batchcommit");
        kd.bos.runner.RunnerView range = kd.bos.runner.BehindTheLicence.child(runner, view);
        assertEquals("bgm_reportsubmitrange", range.getFormShowParameter().getFormId());
        // The child page gets its own plug-in, opened on the range view without a data record.
        ReportSubmitRangePlugin rangePlugin = new ReportSubmitRangePlugin();
        kd.bos.runner.BehindTheLicence.open(range, null, rangePlugin);
        kd.bos.runner.BehindTheLicence.click(rangePlugin, "btn_ok");
        // The range's close goes back to a freshly requested workbench plug-in, which reports the
        // operation result.
        kd.bos.runner.BehindTheLicence.closed(range, rangePlugin, view, kd.bos.runner.BehindTheLicence.request(view, plugin));
        assertTrue(runner.shown().contains("[operation result] success=true"), runner.shown().toString());
        Set<Long> reports = new HashSet<>();
        for (DynamicObject bill : Store.find("eb_approvebill", null, null, -1)) {
            assertEquals("B", bill.getString("billstatus"));
            bill.getDynamicObjectCollection("entryentity").forEach(row -> reports.add(row.getDynamicObject("reportprocess").getLong("id")));
        }
        assertEquals(Set.of(701L, 702L, 703L), reports);
        // Submission moves report 702 to underway in the store.
        assertEquals("underway", Store.byId("eb_reportprocess", 702L).getString("status"));
    }

    /**
     * The organisation commit of the workbench (behind the licence): the focused organisation E01 and its reports (701 T01, 703 T02,
     * from the store) go to the submit dialog, whose OK builds their approval bill; the bill's form submits it (billstatus B) and
     * the result comes back to the workbench.
     */
    @Test
    void theOrganisationCommitSubmitsTheFocusedOrganisationsReports() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin plugin = workbench(runner);
        kd.bos.runner.RunnerView view = (kd.bos.runner.RunnerView) plugin.getView();
        kd.bos.runner.BehindTheLicence.click(plugin = kd.bos.runner.BehindTheLicence.request(view, plugin), "orgcommit");
        // The confirmation covers Head office and every organisation below it.
        assertTrue(runner.shown().get(runner.shown().size() - 1).startsWith("[confirm] 确定批量提交组织“Head office”及下级组织所有未提交的预算表？"), runner.shown().toString());
        kd.bos.runner.BehindTheLicence.confirm(plugin = kd.bos.runner.BehindTheLicence.request(view, plugin), kd.bos.form.MessageBoxResult.Yes);
        kd.bos.runner.RunnerView dialog = kd.bos.runner.BehindTheLicence.child(runner, view);
        kd.epm.eb.formplugin.approveBill.DimRangeSelect range = new kd.epm.eb.formplugin.approveBill.DimRangeSelect();
        kd.bos.runner.BehindTheLicence.open(dialog, null, range);
        kd.bos.runner.BehindTheLicence.click(range, "btnok");
        assertTrue(runner.shown().containsAll(List.of("[grid row] tempentry[0] {tempnumber=801, temporg=102, status=TEMPSAVE}",
                "[grid row] tempentry[1] {tempnumber=803, temporg=102, status=TEMPSAVE}")), runner.shown().toString());
        // the dialog's bill (one) opened in its container: its form submits it and returns the result
        kd.bos.runner.RunnerView billView = kd.bos.runner.BehindTheLicence.child(runner, dialog);
        kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin edit = new kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin();
        // The bill view is opened on the stored record whose id the bill show parameter carries.
        kd.bos.runner.BehindTheLicence.open(billView, Store.recordOfId(((kd.bos.bill.BillShowParameter) billView.getFormShowParameter()).getPkId()), edit);
        kd.bos.runner.BehindTheLicence.operate(edit, "submit");
        // Closing passes each result up one level: the bill to the dialog, then the dialog to the
        // workbench, each time to a freshly requested plug-in.
        kd.bos.runner.BehindTheLicence.closed(billView, edit, dialog, range = kd.bos.runner.BehindTheLicence.request(dialog, range));
        kd.bos.runner.BehindTheLicence.closed(dialog, range, view, kd.bos.runner.BehindTheLicence.request(view, plugin));
        assertEquals("[success] 提交成功。", runner.shown().get(runner.shown().size() - 1), runner.shown().toString());
        List<DynamicObject> bills = Store.find("eb_approvebill", null, null, -1);
        assertEquals(1, bills.size());
        // The single bill is for organisation 102, and its entries keep the order 701, 703.
        assertEquals(List.of("B", 102L), List.of(bills.get(0).getString("billstatus"), bills.get(0).getDynamicObject("eborgid").getLong("id")));
        assertEquals(List.of(701L, 703L), bills.get(0).getDynamicObjectCollection("entryentity").stream().map(r -> r.getDynamicObject("reportprocess").getLong("id")).toList());
    }

    /**
     * A report opened from its name in the workbench (behind the licence): Head office's 701, submitted (underway, as the workbench's
     * submit leaves it), gets its toolbar from that status; examine_check, a later request, stores the results of its checks.
     */
    @Test
    void aReportOpenedFromItsNameGetsItsStatusToolbarAndItsChecksResults() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin plugin = workbench(runner, "data:src/test/resources/runner/rules/examinequery.txt");
        kd.bos.runner.RunnerView view = (kd.bos.runner.RunnerView) plugin.getView();
        DynamicObject report = Store.byId("eb_reportprocess", 701L);
        // The status is changed in the store before the report is opened, because the toolbar is
        // built from it.
        report.set("status", "underway");
        Store.save(report);
        int opened = runner.shown().size();
        kd.bos.runner.BehindTheLicence.request(view, plugin).hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(view.getControl("billlist_entity"), "reportname", 0));
        List<String> shown = runner.shown().subList(opened, runner.shown().size());
        // An underway report has editing disabled and shows cancel-commit and the approval
        // opinion.
        assertTrue(shown.containsAll(List.of("[enable] false: save, delattachement, btn_import_data", "[visible] true: cancelcommit", "[visible] true: btn_approveopinion")), shown.toString());
        kd.bos.runner.BehindTheLicence.item(kd.bos.runner.BehindTheLicence.request(view, plugin), "examine_check");
        // The failed-check tip is followed by one more line, hence size - 2.
        assertEquals("[tip] 勾稽检查未通过。", runner.shown().get(runner.shown().size() - 2), runner.shown().toString());
        // Results are ordered by id so the two checks come in a fixed order, each shown with its
        // status.
        assertEquals(List.of("Q1 1", "Q2 4"), Store.find("eb_examine_result_report", new kd.bos.orm.query.QFilter("reportprocess", "=", 701L), "id", 0).stream()
                .map(r -> r.getString("examine.number") + " " + r.getInt("status")).toList());
    }

    /** A user who manages no model sees only what the template permissions let the user hold (T01 for all organisations, T02 for E02): E01's T01 report, not its T02 one. */
    @Test
    void behindTheLicenceTheWorkbenchListsOnlyTheTemplatesTheUserHolds() throws Exception {
        // Lists as user 7; the finally block restores user 1 for the tests that follow.
        kd.bos.context.RequestContext.get().userId = 7L;
        try {
            HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
            workbench(runner, "data:src/test/resources/runner/reports/templaterights.txt");
            assertEquals(List.of("[grid row] billlist_entity[0] {scheme=31, process=701, reportnumber=T01, reportname=Revenue plan, entityname=Head office, "
                    + "status=TEMPSAVE, approvebill=0, versionconstrast=false}"), gridRows(runner.shown()), runner.shown().toString());
        } finally {
            kd.bos.context.RequestContext.get().userId = 1L;
        }
    }

    /** T01 held through a group for all organisations but E02 (a range and an exclusion): E01 lists its T01 report, E02 (clicked) none. */
    @Test
    void behindTheLicenceTheWorkbenchListsWhatTheUsersGroupHolds() throws Exception {
        kd.bos.context.RequestContext.get().userId = 7L;
        try {
            HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
            kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin plugin = workbench(runner, "data:src/test/resources/runner/reports/grouprights.txt");
            kd.bos.runner.RunnerView view = (kd.bos.runner.RunnerView) plugin.getView();
            kd.bos.runner.BehindTheLicence.request(view, plugin);
            kd.bos.runner.BehindTheLicence.tree(view, "31#103");
            // Reduces each row to process, template and organisation; distinct drops repeats.
            // Clicking E02 adds no row, so only 701 remains.
            assertEquals(List.of("701 T01 Head office"), gridRows(runner.shown()).stream()
                    .map(l -> l.replaceAll(".*process=(\\d+), reportnumber=(\\w+), .*entityname=([\\w ]+), .*", "$1 $2 $3")).distinct().toList(), runner.shown().toString());
        } finally {
            kd.bos.context.RequestContext.get().userId = 1L;
        }
    }

    /** The workbench's grid rows shown (each once), the scheme record of a row as its id. */
    private static List<String> gridRows(List<String> shown) {
        // Replaces the scheme's printed record with its id so the rows compare as plain text;
        // distinct drops rows printed more than once.
        return shown.stream().filter(l -> l.startsWith("[grid row]")).map(l -> l.replaceFirst("scheme=eb_rptscheme\\{id=(\\d+), .*?, process=", "scheme=$1, process="))
                .distinct().toList();
    }

    /** The workbench past preOpenForm, which the licence refuses (asserted), on the runner's view of the refused page. */
    private static kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin workbench(HostRunner runner, String... more) throws Exception {
        Store.clear();
        String workbench = kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin.class.getName();
        // The fixed data files come first and the test's extra files after them, so the extras
        // load last.
        List<String> shown = runner.run(java.util.stream.Stream.concat(java.util.stream.Stream.of(workbench, "bgm_rptpreparation", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                "data:src/test/resources/runner/reports/submitrange-both.txt", "data:src/test/resources/runner/reports/workbench.txt",
                "data:src/test/resources/runner/reports/tworeports.txt", "page:lefttab=orgtab"), java.util.stream.Stream.of(more)).toArray(String[]::new));
        // The page is refused at preOpenForm, so the test binds the plug-in to the refused page's
        // view itself.
        assertTrue(shown.contains("[refused] No licence for app bgm, object eb_reportqueryprocess (licence stand-in: every check is refused)."), shown.toString());
        kd.bos.runner.RunnerView view = kd.bos.runner.BehindTheLicence.page(runner, "bgm_rptpreparation");
        kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin plugin = new kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin();
        // what the host's view holds: its plug-ins, and the organisation tab as the left tab's page (page:)
        view.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().add(plugin);
        // Runs the plug-in's opening handlers on that view without a data record.
        kd.bos.runner.BehindTheLicence.open(view, null, plugin);
        return plugin;
    }
}
