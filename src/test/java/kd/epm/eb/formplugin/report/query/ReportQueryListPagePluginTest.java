package kd.epm.eb.formplugin.report.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import org.junit.jupiter.api.Test;

/** Job 29: the report query page opens with every report status selected in its filter. */
class ReportQueryListPagePluginTest {

    @Test
    void theQueryPageOpensWithAllStatuses() throws Exception {
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(ReportQueryListPagePlugin.class.getName(), "eb_reportquerylist", "bgm");
        assertTrue(shown.contains("[value] all = true") && shown.contains("[value] notprepared = true"), shown.toString());
        assertTrue(shown.contains("[opened] eb_reportquerylist"));
    }
}
