package kd.epm.eb.formplugin.applybill.fileImport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The apply bill data import, confirmed through the runner before a file is uploaded. */
class BgApplyBillDataImportPluginTest {

    @Test
    void importNeedsOneFile() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplyBillDataImportPlugin.class.getName(), "eb_bgapplybillimport", "eb", "click:btnok");
        assertTrue(shown.contains("[tip] 请上传一个导入文件。"), shown.toString());
    }
}
