package kd.epm.eb.formplugin.centralapproval;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 40: central approval records, through the runner. */
class ApproveRecordListFormPluginTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theRecordListNeedsItsQueryConditions() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.centralapproval.ApproveRecordListFormPlugin", "eb_approverecord", "bgmd");
        assertTrue(shown.contains("[exception] afterCreateNewData: 未获取到查询审批记录的条件。"), shown.toString());
    }

    @Test
    void aBillWithoutApprovalRecordsOpens() throws Exception {
        // the host's loadCustomControlMetas builds the template info from the query conditions
        List<String> shown = run("kd.epm.eb.formplugin.centralapproval.ApproveRecordListFormPlugin", "eb_approverecord", "bgmd",
                "data:src/test/resources/runner/p2/centralappbill.txt", "recordSearchEntry={\"type\":\"ApproveAdjust\",\"billNo\":\"CA001\",\"model\":1,\"template\":0}");
        assertTrue(shown.contains("[visible] false: splitcentral") && shown.contains("[opened] eb_approverecord"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }
}
