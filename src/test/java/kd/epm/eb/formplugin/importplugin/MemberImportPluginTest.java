package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 17: member import between views: the first view is the target, the source is another view, and copying the whole
 * source tree under the target root needs the right to add members there.
 */
class MemberImportPluginTest {

    @Test
    void importsFromAnotherViewOnlyWithTheAddRight() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MemberImportPlugin.class.getName(),
                "epm_memberimport", "eb", "model=1L", "dimensionId=13L", "data:src/test/resources/runner/p1/model.txt", "tree:4101",
                "click:btnallgo");
        assertTrue(shown.contains("[value] target = 41"), shown.toString());
        assertTrue(shown.contains("[value] combofield = 42"), shown.toString());
        assertTrue(shown.contains("[tip] 您没有Product All products的新增权限。"), shown.toString());
    }
}
