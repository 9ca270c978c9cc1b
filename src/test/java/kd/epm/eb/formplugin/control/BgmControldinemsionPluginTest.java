package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** A new control dimension setting of a model, opened and saved through the runner: the model's dimensions are the control dimensions. */
class BgmControldinemsionPluginTest {

    @Test
    void savesTheModelsDimensions() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_controldimension", "eb", "data:src/test/resources/runner/pS/model.txt", "KEY_MODEL_ID=1L", "op:save");
        assertTrue(shown.contains("[value] controldim = Entity,Account"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_controldimension ")), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }

    /** Job 4: the shared tree search (TreeSearchUtil) of the page's trees steps only through the hits of a search. */
    @Test
    void searchStepsNeedASearchFirst() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmControldinemsionPlugin.class.getName(),
                "eb_controldimension", "eb", "data:src/test/resources/runner/pS/model.txt", "KEY_MODEL_ID=1L", "click:searchnext1");
        assertTrue(shown.get(shown.size() - 1).equals("[tip] 未找到匹配项。"), shown.toString());
    }
}
