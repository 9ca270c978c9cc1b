package kd.epm.eb.formplugin.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The GPT platform asks for the cells of an action: each configured cell's value from the cube, keyed by its account and position. */
class GptCellDataPluginTest {

    @Test
    void answersTheValuesOfTheActionsCells() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(GptCellDataPlugin.class.getName(),
                "eb_gpt_action_test", "eb", "data:src/test/resources/runner/data/cube.txt", "data:src/test/resources/runner/analysis/gpt.txt",
                "gpt:revenue", "gpt:cost");
        // The revenue result is the line right after its event. The cost action's result, empty,
        // is the last line of the run.
        assertEquals("[gpt result] {A011=100.0, A012=70.0}", shown.get(shown.indexOf("[event] gpt:revenue") + 1));
        // an action without parameters has no cells to answer
        assertEquals("[gpt result] {}", shown.get(shown.size() - 1));
    }
}
