/*
 * Tests that drive the audit bill, the collect audit bill and the reject-user list through
 * HostRunner. HostRunner takes the plugin class, form id and app, then data files to load,
 * key=value page parameters and a scripted list of events, and returns the lines the page showed.
 * Each test clears the shared Store first, runs one script, then checks the shown lines, the
 * records left in the Store and, for the reject, the message centre's sent list. The runner's own
 * printing goes to a null stream, so only the returned list is checked.
 */
package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * The audit bill opened with the approval info its flow passes (the reported bills and their templates) shows the
 * reported bills' rows from the template's entry table; a reject with no row selected is refused. The collect audit bill
 * sums them by account.
 */
class BgApplyAuditBillPluginTest {

    @Test
    void showsTheReportedBillsRows() throws Exception {
        // The Store is shared static state, so it is cleared first; otherwise records saved by
        // another test would appear in later Store.find results.
        Store.clear();
        // page:tabap selects the tab that holds entryentity1; op:rejectrow is the last event and
        // runs with no row selected.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplyAuditBillPlugin.class.getName(), "eb_bgapplyauditbill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt", "data:src/test/resources/runner/applybills/collect.txt",
                "modelId=1L", "orgId=101L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L",
                "applyAuditParam={\"reportBillNos\":[\"APB-001\",\"APB-002\"],\"templates\":[701]}", "page:tabap=tabentryentity1", "op:rejectrow");
        // The whole shown list is the failure message, so a failing run shows every step.
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // Head office's Revenue 100 and Cost 40, Branch's Revenue 50, each with its stored row id
        List<String> rows = shown.subList(0, shown.indexOf("[opened] eb_bgapplyauditbill")).stream()
                .filter(l -> l.startsWith("[grid row] entryentity1")).distinct().collect(Collectors.toList());
        // Rows follow bill order, APB-001's two rows and then APB-002's one, and amounts show ten
        // decimal places.
        assertEquals(List.of("[grid row] entryentity1[0] {h_acc=202, h_amt=100.0000000000, id=4801}", "[grid row] entryentity1[1] {h_acc=203, h_amt=40.0000000000, id=4802}",
                "[grid row] entryentity1[2] {h_acc=202, h_amt=50.0000000000, id=4901}"), rows);
        // The refusal tip is the last line because the reject is the last event and nothing else
        // follows it.
        assertEquals("[tip] 请选择需要驳回的记录。", shown.get(shown.size() - 1));
    }

    /**
     * Rows selected on the audit bill that the approval bill SP-001 opens (its page holds the bill number) are rejected to the
     * reporter picked in the user dialog, which lists the proposers of the bills SP-001 reports: a reject bill and a log per row.
     */
    @Test
    void rejectsSelectedRowsToTheChosenReporter() throws Exception {
        // Cleared again so the reject bill and its logs are the only ones the Store lookups below
        // can find.
        Store.clear();
        // rows:entryentity1=0,2 selects ids 4801 and 4901, both Revenue rows. The closed: event
        // answers the user dialog with rejectUser[1]. init:id and parent: give the page the
        // approval bill's id 47.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplyAuditBillPlugin.class.getName(), "eb_bgapplyauditbill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt", "data:src/test/resources/runner/applybills/collect.txt",
                "data:src/test/resources/runner/applybills/reject.txt", "modelId=1L", "orgId=101L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L",
                "bill_type=APPLYAUDIT", "billnumber=SP-001", "init:id=47", "applyAuditParam={\"reportBillNos\":[\"APB-001\",\"APB-002\"],\"templates\":[701]}", "parent:eb_centralappbill=47", "page:tabap=tabentryentity1",
                "rows:entryentity1=0,2", "op:rejectrow", "closed:eb_billrejectuserlist=shown:rejectUser[1]");
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // The success tip is the last line, after the dialog's close event has been handled.
        assertEquals("[success] 驳回成功。", shown.get(shown.size() - 1));
        // SENT keeps every message sent during the run; its last entry belongs to this reject.
        kd.bos.workflow.engine.msg.info.MessageInfo sent = kd.bos.servicehelper.workflow.MessageCenterServiceHelper.SENT.get(kd.bos.servicehelper.workflow.MessageCenterServiceHelper.SENT.size() - 1);
        // User 12 is the reporter picked in the dialog. The reject bill's number is the source
        // number SP-001 with -BH1 appended.
        assertEquals(List.of(12L, "单据SP-001数据被驳回，驳回单号为：SP-001-BH1"), List.of(sent.getUserIds().get(0), sent.getContent()));
        DynamicObject bill = Store.find("eb_bgapplybill", new QFilter("billnumber", "=", "SP-001-BH1"), null, 0).get(0);
        assertEquals(List.of("SP-001", "APPLYREJECT", 12L, 701L, 101L), List.of(bill.get("srcbillnumber"), bill.get("billtype"), bill.get("proposer"), bill.get("templateid"),
                bill.get("org")));
        // The audit path names APB-002, the bill that selected row 2 (4901) comes from.
        assertTrue(bill.getString("auditpath").contains("APB-002"), bill.getString("auditpath"));
        List<DynamicObject> logs = Store.find("eb_billrejectlog", null, null, 0);
        // With two rows selected there are two logs, each pointing to SP-001-BH1 and user 12 with
        // status 1.
        assertEquals(List.of("SP-001-BH1:12:1", "SP-001-BH1:12:1"), logs.stream().map(l -> l.get("bhbillnumber") + ":" + l.get("rejectuser") + ":" + l.get("rejectstatus"))
                .collect(Collectors.toList()));
        // The first log's data starts with row id 4801, the bill type and the source number; the
        // second log's data carries row 4901 and its amount 50.
        assertTrue(logs.get(0).getString("datajson").startsWith("[4801,\"APPLYAUDIT\",\"SP-001\"")
                && logs.get(1).getString("datajson").contains("4901") && logs.get(1).getString("datajson").contains("50.0000000000"), logs.toString());
        // the rejected rows are locked
        assertTrue(shown.contains("[enable] false: h_acc, h_amt, busplandetail1, subtotalstatus1 (row 2)"), shown.toString());
    }

    /** The collect audit bill of All entities sums the reported bills' rows by account. */
    @Test
    void theCollectAuditBillSumsTheReportedBillsRows() throws Exception {
        Store.clear();
        // bill_type COLLECY opens the collect form; parent: is given without an id, unlike the
        // reject test.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgCollectAuditBillPlugin.class.getName(), "eb_bgcollectauditbill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt", "data:src/test/resources/runner/applybills/collect.txt",
                "modelId=1L", "orgId=101L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L", "bill_type=COLLECY", "parent:eb_centralappbill",
                "applyAuditParam={\"reportBillNos\":[\"APB-001\",\"APB-002\"],\"templates\":[701]}", "page:tabap=tabentryentity1");
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // Revenue is 100 + 50 = 150 from Head office and Branch, while Cost stays 40 from Head
        // office alone. Each summed row keeps the id of the first row with that account (4801,
        // 4802).
        assertEquals(List.of("[grid row] entryentity1[0] {h_acc_text=Revenue, h_acc=202, h_amt=150.0000000000, id=4801, h_level_1_text=1}",
                "[grid row] entryentity1[1] {h_acc_text=Cost, h_acc=203, h_amt=40.0000000000, id=4802, h_level_1_text=1}"),
                shown.stream().filter(l -> l.startsWith("[grid row]")).distinct().collect(Collectors.toList()));
    }

    /** The reject-user list exports the selected configurations: a row each with its members (number and range), texts and user. */
    @Test
    void theSelectedRejectConfigurationsAreExported() throws Exception {
        Store.clear();
        // The export item fires twice: first with nothing selected, then after select:81,82.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RejectUserListPlugin.class.getName(), "eb_billrejectconfig", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/rejectconfig.txt", "item:export", "select:81,82", "item:export");
        // The first export, with nothing selected, gives only this tip.
        assertTrue(shown.contains("[tip] 请选择要导出的数据。"), shown.toString());
        // After the prefix, the download line holds the temp-file cache key of the workbook.
        String url = shown.get(shown.size() - 1).substring("[client action] download ".length());
        try (org.apache.poi.ss.usermodel.Workbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            List<String> rows = new java.util.ArrayList<>();
            // Reading starts at row index 2 and runs through the sheet's last row.
            for (int r = 2; r <= book.getSheetAt(0).getLastRowNum(); r++) {
                List<String> cells = new java.util.ArrayList<>();
                // Each cell's text is joined with "|", so one string stands for one exported
                // configuration.
                book.getSheetAt(0).getRow(r).forEach(c -> cells.add(c.toString()));
                rows.add(String.join("|", cells));
            }
            // Members are written as number[range], several members are separated by commas, and
            // member texts by semicolons.
            assertEquals(List.of("E01[ONLY]|Head office|A01[ONLY]|Revenue|anna|Anna", "E02[ONLY]|Branch|A01[ONLY],A02[DIRECTSUB]|Revenue;Cost|ben|Ben"), rows);
        }
    }
}
