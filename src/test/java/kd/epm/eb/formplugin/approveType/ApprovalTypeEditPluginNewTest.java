package kd.epm.eb.formplugin.approveType;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 39: approval types, through the runner. */
class ApprovalTypeEditPluginNewTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void anApprovalTypeNeedsAModel() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeEditPluginNew", "eb_approvaltype", "bgmd");
        assertTrue(shown.contains("[tip] 体系为空，请联系管理员"), shown.toString());
    }
}
