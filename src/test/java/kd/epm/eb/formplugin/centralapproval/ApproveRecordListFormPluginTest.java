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
}
