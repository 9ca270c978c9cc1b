package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 38: approving or rejecting reports, through the runner. */
class ApproveOperationConfirmPluginTest {

    @Test
    void anApprovalNeedsAnOpinion() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                "kd.epm.eb.formplugin.approveBill.ApproveOperationConfirmPlugin", "eb_approveconfirm", "bgmd", "change:opinion=", "click:btnok");
        assertTrue(shown.contains("[value] opinion = 驳回"), shown.toString());
        assertTrue(shown.contains("[tip] 审批失败，审批意见不能为空"), shown.toString());
    }
}
