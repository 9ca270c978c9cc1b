package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 43: the audit bill opened with the approval info its flow passes (the reported bills and their templates) shows the
 * reported bills' rows from the template's entry table; a reject with no row selected is refused. The collect audit bill
 * sums them by account.
 */
class BgApplyAuditBillPluginTest {

    @Test
    void showsTheReportedBillsRows() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplyAuditBillPlugin.class.getName(), "eb_bgapplyauditbill", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/pS/rulemodel.txt", "data:src/test/resources/runner/p5/applybill.txt",
                "data:src/test/resources/runner/p5/applylist.txt", "data:src/test/resources/runner/p5/applyentry.txt", "data:src/test/resources/runner/p5/collect.txt",
                "modelId=1L", "orgId=101L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L",
                "applyAuditParam={\"reportBillNos\":[\"APB-001\",\"APB-002\"],\"templates\":[701]}", "page:tabap=tabentryentity1", "op:rejectrow");
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // Head office's Revenue 100 and Cost 40, Branch's Revenue 50, each with its stored row id
        List<String> rows = shown.subList(0, shown.indexOf("[opened] eb_bgapplyauditbill")).stream()
                .filter(l -> l.startsWith("[grid row] entryentity1")).distinct().collect(Collectors.toList());
        assertEquals(List.of("[grid row] entryentity1[0] {h_acc=202, h_amt=100.0000000000, id=4801}", "[grid row] entryentity1[1] {h_acc=203, h_amt=40.0000000000, id=4802}",
                "[grid row] entryentity1[2] {h_acc=202, h_amt=50.0000000000, id=4901}"), rows);
        assertEquals("[tip] 请选择需要驳回的记录。", shown.get(shown.size() - 1));
    }

    /** The collect audit bill of All entities sums the reported bills' rows by account. */
    @Test
    void theCollectAuditBillSumsTheReportedBillsRows() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgCollectAuditBillPlugin.class.getName(), "eb_bgcollectauditbill", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/pS/rulemodel.txt", "data:src/test/resources/runner/p5/applybill.txt",
                "data:src/test/resources/runner/p5/applylist.txt", "data:src/test/resources/runner/p5/applyentry.txt", "data:src/test/resources/runner/p5/collect.txt",
                "modelId=1L", "orgId=101L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L", "bill_type=COLLECY", "parent:eb_centralappbill",
                "applyAuditParam={\"reportBillNos\":[\"APB-001\",\"APB-002\"],\"templates\":[701]}", "page:tabap=tabentryentity1");
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        assertEquals(List.of("[grid row] entryentity1[0] {h_acc_text=Revenue, h_acc=202, h_amt=150.0000000000, id=4801, h_level_1_text=1}",
                "[grid row] entryentity1[1] {h_acc_text=Cost, h_acc=203, h_amt=40.0000000000, id=4802, h_level_1_text=1}"),
                shown.stream().filter(l -> l.startsWith("[grid row]")).distinct().collect(Collectors.toList()));
    }
}
