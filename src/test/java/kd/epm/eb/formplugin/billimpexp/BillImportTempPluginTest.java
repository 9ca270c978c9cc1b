package kd.epm.eb.formplugin.billimpexp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The bill import form, opened through the runner without the entity to import. */
class BillImportTempPluginTest {

    @Test
    void needsTheEntityToImport() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BillImportTempPlugin.class.getName(), "eb_billimport", "eb");
        assertTrue(shown.contains("[tip] 未能获取要导入的基础资料标识。"), shown.toString());
    }
}
