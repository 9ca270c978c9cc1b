package kd.epm.eb.formplugin.dimension.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 15: a new view of a dimension opens on that dimension, showing its name. */
class OrganizationViewEditPluginTest {

    @Test
    void aNewViewShowsItsDimension() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OrganizationViewEditPlugin.class.getName(),
                "eb_orgview", "eb", "model=1L", "dimensionId=13L", "viewId=0L", "data:src/test/resources/runner/p1/model.txt");
        assertTrue(shown.contains("[value] dimension = 13"), shown.toString());
        assertTrue(shown.contains("[value] dimname = Product"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }
}
