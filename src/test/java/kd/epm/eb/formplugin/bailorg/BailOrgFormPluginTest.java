package kd.epm.eb.formplugin.bailorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 20: the entrusted organisation page opens only for users with its view permission. */
class BailOrgFormPluginTest {

    @Test
    void refusedWithoutViewPermission() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BailOrgFormPlugin.class.getName(), "eb_bailorg_modify", "eb");
        assertEquals("[refused] 您没有委托组织维护的查看权限！", shown.get(1));
    }
}
