/*
 * Runs the central approval pages and the lock record list through HostRunner and checks what they
 * show and what ends up in Store. The shared run helper clears Store, so every test starts from
 * only the data files it names. The record page reads its query conditions from the
 * recordSearchEntry parameter and lays the workflow nodes alongside the bill's adjust records. The
 * plan edit page is driven through failed saves before the one that succeeds.
 */
package kd.epm.eb.formplugin.centralapproval;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Central approval records, through the runner. */
class ApproveRecordListFormPluginTest {

    /**
     * Arguments are passed through unchanged: the plugin class, form, app, data files, parameters
     * and events.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theRecordListNeedsItsQueryConditions() throws Exception {
        // With no recordSearchEntry parameter the page fails while creating its data.
        List<String> shown = run("kd.epm.eb.formplugin.centralapproval.ApproveRecordListFormPlugin", "eb_approverecord", "bgmd");
        assertTrue(shown.contains("[exception] afterCreateNewData: 未获取到查询审批记录的条件。"), shown.toString());
    }

    /** The lock records: an audit lock and a bill's lock selected and deleted, each from its own table. */
    @Test
    void theSelectedLockRecordsAreDeleted() throws Exception {
        // The first delete has no row selected and only raises a tip; the second deletes rows 0
        // and 2 after confirmation.
        List<String> shown = run("kd.epm.eb.formplugin.Mutex.MutexRecordListPlugin", "eb_mutexrecordlist", "bgmd", "data:src/test/resources/runner/tasks/mutex.txt",
                "item:delete", "rows:entryentity=0,2", "item:delete", "confirm:Yes");
        assertTrue(shown.contains("[tip] 请选择要操作的行。") && shown.contains("[confirm] 是否要删除选中的2条记录？"), shown.toString());
        assertTrue(Store.find("eb_centralappmutex", null, null, 0).isEmpty(), shown.toString());
        // Of the lock records only 3811 is left, and the audit lock table is empty.
        assertTrue(List.of(3811L).equals(Store.find("eb_mutexrecord", null, null, 0).stream().map(r -> r.getLong("id")).toList()), shown.toString());
        // The grid is reloaded after the delete, so the remaining record moves up to row 0.
        assertTrue(shown.get(shown.size() - 1).startsWith("[grid row] entryentity[0] {id=3811, billtype=eb_applybill, billnumber=AB12"), shown.toString());
    }

    @Test
    void aPlanIsSavedWithAFreeWellFormedNumberAndItsTemplates() throws Exception {
        // Three saves in turn: a number with a space is refused, AP01 is refused because it
        // already exists, and AP02 with two templates is saved.
        List<String> shown = run("kd.epm.eb.formplugin.centralapproval.ApprovePlanEditPlugin", "eb_centralappplanentity", "bgmd",
                "data:src/test/resources/runner/tasks/approveplans.txt", "change:number=AP 02", "change:name=ml:Plan two", "op:save",
                "change:number=AP01", "op:save", "change:number=AP02", "change:entryentity[0].billtemplate=@eb_applytemplate:1501",
                "change:entryentity[1].billtemplate=@eb_applytemplate:1502", "op:save");
        assertTrue(shown.contains("[tip] 编码只能由半角数字和半角字母组成，请修改后重试。"), shown.toString());
        assertTrue(shown.contains("[tip] 方案编码已经存在。"), shown.toString());
        String saved = shown.stream().filter(l -> l.startsWith("[saved] eb_centralappplanentity ")).findFirst().orElse(null);
        // Exactly one save line, so neither refused attempt saved anything.
        assertTrue(saved != null && shown.stream().filter(l -> l.startsWith("[saved]")).count() == 1, shown.toString());
        // The saved record's id is the last space-separated token of its save line.
        kd.bos.dataentity.entity.DynamicObject plan = Store.byId("eb_centralappplanentity", saved.substring(saved.lastIndexOf(' ') + 1));
        // apptemplate holds the template names joined by commas in entry order.
        assertTrue("AP02".equals(plan.getString("number")) && "Travel apply,Purchase apply".equals(plan.getString("apptemplate")), plan.toString());
    }

    @Test
    void aBillsRecordsPageListsItsWorkflowNodesAndTheAdjustmentsMadeOnThem() throws Exception {
        // the host's loadCustomControlMetas builds a grid per template of the bill's adjust records
        List<String> shown = run("kd.epm.eb.formplugin.centralapproval.ApproveRecordListFormPlugin", "eb_approverecord", "bgmd",
                "data:src/test/resources/runner/templates/centralappbill.txt", "recordSearchEntry={\"type\":\"ApproveAdjust\",\"billNo\":\"CA001\",\"model\":1,\"template\":0}");
        // The page opens without any failed lines.
        assertTrue(shown.contains("[opened] eb_approverecord") && shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // the workflow's two nodes; the adjustments at 10:00 and 11:00 fall between the submit and the review
        assertTrue(shown.containsAll(List.of("[value] order[0] = Submit", "[value] processstatus[0] = submit", "[value] approvedate[0] = 2026-03-01 09:00:00",
                "[value] order[1] = Review", "[value] approvers[1] = [2]", "[value] suggestion[1] = Agreed", "[value] approvaladjustmen[1] = ✔")), shown.toString());
        // The Submit node has no adjustment mark, because no adjustment happened before it.
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[value] approvaladjustmen[0]")), shown.toString());
        // the two adjust records of template Travel, each with its account and its amount before and after
        assertTrue(shown.containsAll(List.of("[value] h_acc[0] = 202", "[value] h_amt_pre[0] = 100.00", "[value] h_amt_after[0] = 130.00",
                "[value] approvedate1[0] = 2026-03-01 10:00:00", "[value] approve_adjustentity1[0] = Head office", "[value] nodename1[0] = Review",
                "[value] h_acc[1] = 203", "[value] h_amt_pre[1] = 80.00", "[value] h_amt_after[1] = 60.00", "[value] approvedate1[1] = 2026-03-01 11:00:00")), shown.toString());
        // Only two adjust records exist, so there is no third row.
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[value] h_acc[2]")), shown.toString());
    }

    @Test
    void aSubBillsAdjustmentMarksItsRowAndTheCallActivityRowAboveWhichItIsInserted() throws Exception {
        // The split bill data is loaded after the parent bill's data.
        List<String> shown = run("kd.epm.eb.formplugin.centralapproval.ApproveRecordListFormPlugin", "eb_approverecord", "bgmd",
                "data:src/test/resources/runner/templates/centralappbill.txt", "data:src/test/resources/runner/templates/centralsplitbill.txt",
                "recordSearchEntry={\"type\":\"ApproveAdjust\",\"billNo\":\"CA010\",\"model\":1,\"template\":0}");
        // the sub bill's row CA010-01 goes in at row 1, so the call-activity row Split moves to row 2
        assertTrue(shown.containsAll(List.of("[value] billno[1] = CA010-01", "[value] approvaladjustmen[1] = ✔", "[value] approvaladjustmen[2] = ✔")), shown.toString());
    }
}
