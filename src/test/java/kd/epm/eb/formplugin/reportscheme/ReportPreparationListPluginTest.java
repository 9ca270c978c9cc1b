package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import org.junit.jupiter.api.Test;

/** Job 27: the report-filling workbench is opened behind the licence check, which the stand-in refuses. */
class ReportPreparationListPluginTest {

    @Test
    void theWorkbenchIsRefusedWithoutALicence() throws Exception {
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(ReportPreparationListPlugin.class.getName(), "bgm_rptpreparation", "bgm");
        assertTrue(shown.get(shown.size() - 1).startsWith("[refused] No licence"), shown.toString());
    }
}
