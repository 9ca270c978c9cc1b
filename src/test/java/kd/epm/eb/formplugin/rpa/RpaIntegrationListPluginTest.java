package kd.epm.eb.formplugin.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class RpaIntegrationListPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void copyAndDeleteNeedASelectedRow() throws Exception {
        List<String> shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "item:btn_copy", "item:btn_delete");
        assertTrue(shown.contains("[tip] 请选择一行要复制的数据。"), shown.toString());
        assertEquals("[exception] itemClick: 请选择数据。", shown.get(shown.size() - 1));
    }

    /** The selected integration is copied; an enabled one is not deleted; a disabled one is, after the confirm. */
    @Test
    void copiesAndDeletesTheSelectedIntegration() throws Exception {
        List<String> shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "data:src/test/resources/runner/p7/rpa.txt",
                "select:751", "item:btn_copy", "select:752", "item:btn_delete", "select:751", "item:btn_delete", "confirm:Yes");
        assertTrue(shown.contains("[success] 复制成功。"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: RPA集成方案已启用，无法删除。"));
        assertTrue(shown.contains("[success] 删除成功。"));
        List<String> left = Store.find("eb_rpa_integration", null, "id", 0).stream().map(o -> o.getString("number") + "/" + o.getString("status"))
                .collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("RPA02/1", "RPA01_copy/0"), left);
    }
}
