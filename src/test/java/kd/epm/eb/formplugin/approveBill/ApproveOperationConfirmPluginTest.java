/*
 * Approval bills are driven through the host runner, either page by page from argument lists or by
 * opening a page under the app bgm, which the runner refuses at its licence check, and then
 * calling the list, edit and dialog plug-ins on that page's view by hand. The Store is shared by
 * every runner in the process and holds what each test checks. So `run` and `behindTheLicence`
 * clear it first, while a second runner started without a clear keeps working on the records the
 * first one loaded and changed.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.form.MessageBoxResult;
import kd.bos.runner.BehindTheLicence;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Submitting approval bills and approving them, through the runner. */
class ApproveOperationConfirmPluginTest {

    /**
     * The data file loaded for every page here; the reject, examine and export tests add their own
     * files after it.
     */
    static final String DATA = "data:src/test/resources/runner/tasks/approve.txt";

    /**
     * Clearing first means each call starts from the data files in its own arguments only, so a
     * test that calls this twice sees freshly loaded records, not the first call's changes.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    /** The page opened under bgm, one of the bill's apps (refused by the licence); its view, for the handlers past preOpenForm. */
    static RunnerView behindTheLicence(HostRunner runner, String className, String... args) throws Exception {
        // The page's arguments are the plug-in class, form eb_approvebill, app bgm and DATA, then
        // the caller's extra data files or parameters such as pkId.
        Store.clear();
        List<String> open = new java.util.ArrayList<>(List.of(className, "eb_approvebill", "bgm", DATA));
        open.addAll(List.of(args));
        List<String> shown = runner.run(open.toArray(new String[0]));
        // The run must end in the refusal for bgm. Only then is the page left where
        // `BehindTheLicence.page` can hand it to the test.
        assertEquals("[refused] No licence for app bgm, object eb_reportqueryprocess (licence stand-in: every check is refused).", shown.get(shown.size() - 1));
        // The refused page's view, on which the test opens plug-ins itself.
        return BehindTheLicence.page(runner, "eb_approvebill");
    }

    @Test
    void submitSendsTheBillIntoApprovalUnlessAReportIsAlreadyInAnother() throws Exception {
        // One runner for the refused open and every later step, so `runner.shown()` holds the
        // lines of all of them in order.
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        ApproveBillListPlugin list = new ApproveBillListPlugin();
        // the list as the host opens it: its filter container's model column, the list's main organisation field
        RunnerView view = BehindTheLicence.openList(runner, behindTheLicence(runner, list.getClass().getName()), "modelid.name", "modelid", list);
        // AB01 and AB02 are picked. The first submit raises the duplicate-report confirm, answered
        // Yes, and the same pair is then submitted again.
        BehindTheLicence.select(view, "100000000001,100000000002");
        BehindTheLicence.operate(list, "submit");
        BehindTheLicence.confirm(list, MessageBoxResult.Yes);
        BehindTheLicence.operate(list, "submit");
        // AB01, submitted alone after the pair, has no assertion of its own here.
        BehindTheLicence.select(view, "100000000001");
        BehindTheLicence.operate(list, "submit");
        // AB05 is refused because of its rejected report, so its status stays D.
        BehindTheLicence.select(view, "100000000005");
        BehindTheLicence.operate(list, "submit");
        List<String> shown = runner.shown();
        // The filter column takes model 101, and the tip asking for a model is not shown.
        assertTrue(shown.contains("[filter column] modelid.name = 101") && !shown.contains("[tip] 请选择体系"), shown.toString());
        // The list keeps to model 101 and four bill ids and leaves out bills in status E.
        assertTrue(shown.contains("[list filter] [modelid in [101], id in [100000000001, 100000000002, 100000000004, 100000000005], billstatus != E]"),
                shown.toString());
        // AB02's Branch income statement is already in approval in AB04: taken out of AB02, which then has nothing to submit
        assertTrue(shown.contains("[confirm] 当前选择审批单包含的Income statement，本次提交将不再重复提交，请知悉"), shown.toString());
        // AB02 loses its only entry to AB04's approval. It is refused, its entry collection is
        // empty and it stays in A, while AB01 moves to B.
        assertTrue(shown.contains("[tip] 审批单AB02中不存在未提交的报表，不允许提交"), shown.toString());
        assertEquals(0, Store.byId("eb_approvebill", 100000000002L).getDynamicObjectCollection("entryentity").size());
        assertEquals("A", Store.byId("eb_approvebill", 100000000002L).getString("billstatus"));
        assertEquals("B", Store.byId("eb_approvebill", 100000000001L).getString("billstatus"));
        // the refreshed list: the model's bills (not AB09 of model 102)
        assertTrue(shown.contains("[list row] billlistap {id=100000000001, billno=AB01, model=101, modelid=101, billstatus=B}")
                && shown.stream().noneMatch(l -> l.contains("billno=AB09")), shown.toString());
        // AB05's rejected cost sheet is not filled again yet
        assertTrue(shown.contains("[tip] 提交失败，当前单据存在如下未处理完成的驳回报表：Cost sheet。"), shown.toString());
        assertEquals("D", Store.byId("eb_approvebill", 100000000005L).getString("billstatus"));
    }

    @Test
    void theBillItselfIsSubmittedFromItsForm() throws Exception {
        // AB01 is opened in its own edit form and submitted from there.
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        ApproveBillEditPlugin bill = new ApproveBillEditPlugin();
        RunnerView view = behindTheLicence(runner, bill.getClass().getName(), "pkId=100000000001");
        // the bill opened for its record, as the host opens it with a pkId
        ((kd.bos.bill.BillShowParameter) view.getFormShowParameter()).setPkId("100000000001");
        view.getFormShowParameter().setStatus(kd.bos.bill.OperationStatus.VIEW);
        BehindTheLicence.open(view, Store.recordOfId("100000000001"), bill);
        // A non-null result of the operation counts as done; the status check follows.
        assertTrue(BehindTheLicence.operate(bill, "submit") != null, runner.shown().toString());
        assertEquals("B", Store.byId("eb_approvebill", 100000000001L).getString("billstatus"));
    }

    @Test
    void approvalAuditsTheBillAndItsReportsAndNeedsAnOpinion() throws Exception {
        // The confirm dialog runs under bgmd, which is not refused, with AB04 as the related bill
        // and a filled opinion.
        List<String> shown = run("kd.epm.eb.formplugin.approveBill.ApproveOperationConfirmPlugin", "eb_approveconfirm", "bgmd", DATA,
                "relateApproveBills=[100000000004]", "change:opinion=str:Agreed", "click:btn_confirm");
        // `approveDecision` 0 marks this approve path, and 2 marks the reject path below.
        assertTrue(shown.contains("[return data] {result=success, approveDecision=0}"), shown.toString());
        // AB04 goes to C, its report 903 becomes readonly and report 901 completed.
        assertEquals("C", Store.byId("eb_approvebill", 100000000004L).getString("billstatus"));
        assertEquals("readonly", Store.byId("eb_reportprocess", 903L).getString("status"));
        assertEquals("completed", Store.byId("eb_reportprocess", 901L).getString("status"));

        // Because `run` reloads the store, AB04 is back in B. With an empty opinion the approval
        // is refused and the bill stays in B.
        shown = run("kd.epm.eb.formplugin.approveBill.ApproveOperationConfirmPlugin", "eb_approveconfirm", "bgmd", DATA,
                "relateApproveBills=[100000000004]", "change:opinion=", "click:btn_confirm");
        assertTrue(shown.contains("[tip] 审批失败，审批意见不能为空"), shown.toString());
        assertEquals("B", Store.byId("eb_approvebill", 100000000004L).getString("billstatus"));
    }

    @Test
    void rejectListsTheBillsReportsAndSendsTheBillBack() throws Exception {
        // The array is reused. Index 9 is the reject-node change (0 class, 1 form, 2 app, 3 DATA,
        // 4 reject.txt, 5 bills, 6 model, 7 default alternative, 8 opinion, 9 node).
        String[] reject = {"kd.epm.eb.formplugin.approveBill.ApproveOperationConfirmPlugin", "eb_approveconfirm", "bgmd", DATA,
                "data:src/test/resources/runner/tasks/reject.txt", "relateApproveBills=[100000000006]", "modelId=101L", "defaultAlternative=2",
                "change:opinion=str:Redo the costs", "change:rejectnode=str:Submit#1", "click:btn_confirm"};
        List<String> shown = run(reject);
        // the reject entry: AB06's two reports with their templates
        assertTrue(shown.contains("[value] reportprocess[0] = 901") && shown.contains("[value] reportnumber[0] = 801")
                && shown.contains("[value] reportprocess[1] = 902") && shown.contains("[value] reportnumber[1] = 802"), shown.toString());
        assertTrue(shown.contains("[return data] {result=success, approveDecision=2}"), shown.toString());
        // The rejected AB06 goes to D and leaves exactly one approval record, of type reject with
        // the opinion as its message.
        assertEquals("D", Store.byId("eb_approvebill", 100000000006L).getString("billstatus"));
        assertEquals(List.of("reject/Redo the costs"), Store.find("wf_approvalrecord", null, null, 0).stream()
                .map(r -> r.getString("decisiontype") + "/" + r.getString("message")).collect(java.util.stream.Collectors.toList()));

        // without a reject node nothing is sent back
        reject[9] = "change:rejectnode=";
        // Store reloaded: with no reject node the click throws, and AB06 stays in B.
        shown = run(reject);
        assertTrue(shown.contains("[exception] click: 驳回节点不允许为空"), shown.toString());
        assertEquals("B", Store.byId("eb_approvebill", 100000000006L).getString("billstatus"));
    }

    @Test
    void aMustRejectReportIsRefusedOnSubmitUntilItIsFilledAgain() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        ApproveBillListPlugin list = new ApproveBillListPlugin();
        // The list is opened with reject.txt loaded as well.
        RunnerView view = BehindTheLicence.openList(runner, behindTheLicence(runner, list.getClass().getName(),
                "data:src/test/resources/runner/tasks/reject.txt"), "modelid.name", "modelid", list);
        // AB06 rejected with its cost sheet (row 1) to be redone
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.approveBill.ApproveOperationConfirmPlugin",
                "eb_approveconfirm", "bgmd", "relateApproveBills=[100000000006]", "modelId=101L", "defaultAlternative=2", "change:opinion=str:Redo the costs",
                "change:rejectnode=str:Submit#1", "change:entryentity[1].mustreject=true", "click:btn_confirm");
        assertTrue(shown.contains("[return data] {result=success, approveDecision=2}"), shown.toString());
        // A null reject status reads as "0". Only row 1, the one marked `mustreject`, carries "1".
        assertEquals(List.of("0", "1"), Store.byId("eb_approvebill", 100000000006L).getDynamicObjectCollection("entryentity").stream()
                .map(row -> String.valueOf(row.get("rejectstatus") == null ? "0" : row.get("rejectstatus"))).collect(java.util.stream.Collectors.toList()));
        BehindTheLicence.select(view, "100000000006");
        BehindTheLicence.operate(list, "submit");
        // The submit is refused while report 902 is not completed, and AB06 stays in D.
        assertTrue(runner.shown().contains("[tip] 提交失败，当前单据存在如下未处理完成的驳回报表：Cost sheet。"), runner.shown().toString());
        assertEquals("D", Store.byId("eb_approvebill", 100000000006L).getString("billstatus"));
        // the cost sheet filled again: AB06 goes into approval
        Store.byId("eb_reportprocess", 902L).set("status", "completed");
        BehindTheLicence.operate(list, "submit");
        assertEquals("B", Store.byId("eb_approvebill", 100000000006L).getString("billstatus"));
    }

    @Test
    void batchAuditFromTheListWorksInTheListsModel() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        ApproveBillListPlugin list = new ApproveBillListPlugin();
        RunnerView view = BehindTheLicence.openList(runner, behindTheLicence(runner, list.getClass().getName()), "modelid.name", "modelid", list);
        BehindTheLicence.select(view, "100000000004");
        // The audit button opens a dialog instead of auditing at once; the last shown line is that
        // dialog's show-form line.
        BehindTheLicence.item(list, "btn_audit");
        // the list's main organisation (model 101) is the audit's model: AB04 goes to the approval dialog
        String shown = runner.shown().get(runner.shown().size() - 1);
        assertTrue(shown.startsWith("[show form] FormShowParameter{formId=eb_approveopconfirm") && shown.contains("relateApproveBills=[100000000004], modelId=101,"), shown);
        // approved there: the dialog's return goes back to the list's plug-in (the callback names it), which shows the success and refreshes
        RunnerView dialog = BehindTheLicence.child(runner, view);
        ApproveOperationConfirmPlugin confirm = new ApproveOperationConfirmPlugin();
        // The dialog has no record; its opinion is set on its model before the confirm is clicked.
        BehindTheLicence.open(dialog, null, confirm);
        dialog.getModel().setValue("opinion", "Agreed");
        BehindTheLicence.click(confirm, "btn_confirm");
        // The dialog's return goes to the list's plug-in through the list's callback request.
        BehindTheLicence.closed(dialog, confirm, view, BehindTheLicence.request(view, list));
        // The refreshed list's last row is AB05, and AB04 now shows C.
        assertTrue(runner.shown().contains("[success] 审核成功") && runner.shown().get(runner.shown().size() - 1).contains("billno=AB05")
                && runner.shown().contains("[list row] billlistap {id=100000000004, billno=AB04, model=101, modelid=101, billstatus=C}"), runner.shown().toString());
    }

    @Test
    void examineCheckFromTheListRefusesABillWhoseReportBreaksAnEnabledCheck() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        ApproveBillListPlugin list = new ApproveBillListPlugin();
        RunnerView view = BehindTheLicence.openList(runner, behindTheLicence(runner, list.getClass().getName(),
                "data:src/test/resources/runner/tasks/approveexamine.txt"), "modelid.name", "modelid", list);
        // AB01's Head office income statement: Revenue 120 >= 100
        BehindTheLicence.select(view, "100000000001");
        BehindTheLicence.item(list, "examinecheck");
        // AB01 passes its check and AB02 fails it.
        assertEquals("[success] 勾稽检查已通过。", runner.shown().get(runner.shown().size() - 1));
        // AB02's Branch income statement: Revenue 40
        BehindTheLicence.select(view, "100000000002");
        BehindTheLicence.item(list, "examinecheck");
        assertTrue(runner.shown().contains("[tip] 勾稽检查未通过。"), runner.shown().toString());
        // After that failure, the result record for report 903 has status "3".
        assertEquals("3", Store.find("eb_examine_result_report", new kd.bos.orm.query.QFilter("reportprocess", "=", 903L), "id", 0).get(0).getString("status"));
        // the results page the failed check opens, and its cross table: AB02's result (Branch), not AB01's (Head office)
        RunnerView result = BehindTheLicence.open(BehindTheLicence.child(runner, view), null, new kd.epm.eb.formplugin.examine.ExamineResultPlugin());
        BehindTheLicence.open(BehindTheLicence.child(runner, result), null, new kd.epm.eb.formplugin.examine.ExamineCrossPlugin());
        String rows = runner.shown().get(runner.shown().size() - 1);
        assertTrue(rows.contains("\"dimRange\":\"Entity:E02\"") && !rows.contains("Entity:E01"), runner.shown().toString());
        // AB05's cost sheet is bound to no check
        BehindTheLicence.select(view, "100000000005");
        BehindTheLicence.item(list, "examinecheck");
        // AB05's report has no check bound to it, which gives the "no relation" tip.
        assertEquals("[tip] 没有关联上勾稽关系", runner.shown().get(runner.shown().size() - 1));
    }

    @Test
    void exportFromTheListOffersTheBillsReportsAndSubmitsTheirExport() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        ApproveBillListPlugin list = new ApproveBillListPlugin();
        RunnerView view = BehindTheLicence.openList(runner, behindTheLicence(runner, list.getClass().getName(),
                "data:src/test/resources/runner/tasks/approveexport.txt"), "modelid.name", "modelid", list);
        // With two bills picked, export asks for a single row, so the second try picks AB10 alone.
        BehindTheLicence.select(view, "100000000001,100000000010");
        BehindTheLicence.item(list, "btn_exportdata");
        assertTrue(runner.shown().contains("[tip] 请选择一行数据。"), runner.shown().toString());
        BehindTheLicence.select(view, "100000000010");
        BehindTheLicence.item(list, "btn_exportdata");
        // the export page offers AB10's two reports of its period, data type and version, both picked
        assertTrue(runner.shown().get(runner.shown().size() - 1).contains("allReportProcessId=[3000000911,3000000912], reportProcessIdSet=[3000000911,3000000912]"),
                runner.shown().toString());
        RunnerView dialog = BehindTheLicence.child(runner, view);
        kd.epm.eb.formplugin.report.excel.BgmReportExportAddPlugin add = new kd.epm.eb.formplugin.report.excel.BgmReportExportAddPlugin();
        BehindTheLicence.open(dialog, null, add);
        dialog.getModel().setValue("exporttimout", 300); // the form field's default (as the runner's init:exporttimout=300)
        BehindTheLicence.click(add, "btn_export");
        // The export dialog's return reaches the list through its callback, which shows the
        // submitted message.
        BehindTheLicence.closed(dialog, add, view, BehindTheLicence.request(view, list));
        assertTrue(runner.shown().contains("[return data] {success=报表导出任务已成功提交，请注意下载列表中的导出进度。}"), runner.shown().toString());
        // The first export-list record by id holds the export requests as JSON, one per report
        // process.
        String requests = Store.find("eb_exportfilelist", null, "id", 0).get(0).getString("message");
        assertTrue(requests.contains("\"processId\":3000000911") && requests.contains("\"processId\":3000000912"), requests);
    }
}
