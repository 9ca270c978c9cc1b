package kd.epm.eb.formplugin.approveType;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
    void enablingATypeIsRefusedWhileAnEnabledTypeHasItsTemplates() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", "eb_approvaltype", "bgmd",
                "data:src/test/resources/runner/p4/approvetypes.txt", "select:3002", "item:btn_enable");
        // AT02 allocates the cost sheet that the enabled AT03 allocates already
        assertTrue(shown.contains("[error] 启用失败，待启用的记录与审批类型“Cost review”中的已分配记录冲突。"), shown.toString());
        shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", "eb_approvaltype", "bgmd",
                "data:src/test/resources/runner/p4/approvetypes.txt", "select:3001", "item:btn_enable");
        assertTrue(shown.contains("[success] 启用成功。"), shown.toString());
        assertEquals("1", Store.byId("eb_approvaltypeentity", 3001L).get("status"));
    }

    @Test
    void anApprovalTypeNeedsAModel() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeEditPluginNew", "eb_approvaltype", "bgmd");
        assertTrue(shown.contains("[tip] 体系为空，请联系管理员"), shown.toString());
    }
}
