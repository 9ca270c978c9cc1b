package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The control rule list, opened through the runner. */
class RuleControlListPluginTest {

    @Test
    void editingOrDeletingNeedsASelectedRule() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                RuleControlListPlugin.class.getName(), "eb_rulecontrol", "eb", "model=1001", "item:baredit", "item:bardelete");
        assertTrue(shown.contains("[value] model = 1001"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: 请选择一行记录进行修改。"), shown.toString());
        assertTrue(shown.contains("[tip] 请先选择行"), shown.toString());
    }
}
