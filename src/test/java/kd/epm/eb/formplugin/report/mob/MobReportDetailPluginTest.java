package kd.epm.eb.formplugin.report.mob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import org.junit.jupiter.api.Test;

/** Job 31: a mobile report opened without a report shows neither its table nor its attachments. */
class MobReportDetailPluginTest {

    @Test
    void withoutAReportTheTableIsHidden() throws Exception {
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(MobReportDetailPlugin.class.getName(), "eb_mobreportdetail", "bgm");
        assertTrue(shown.contains("[visible] false: mobtableap, attachmentfp"), shown.toString());
    }
}
