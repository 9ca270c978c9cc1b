package kd.epm.eb.formplugin.decomposescheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The split scheme import, confirmed through the runner before a file is uploaded. */
class SplitSchemeImportTest {

    @Test
    void importNeedsAFile() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                SplitSchemeImport.class.getName(), "eb_splitschemeimport", "eb", "click:btnok");
        assertTrue(shown.contains("[exception] click: 请导入数据。"), shown.toString());
    }
}
