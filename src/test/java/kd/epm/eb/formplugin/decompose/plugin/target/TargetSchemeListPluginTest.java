package kd.epm.eb.formplugin.decompose.plugin.target;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The target scheme list, opened through the runner with a chosen model: only a target-setting business model is taken. */
class TargetSchemeListPluginTest {

    private static List<String> open(String... data) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(TargetSchemeListPlugin.class.getName(), "bgm_targetscheme", "eb", "model=1L"));
        for (String d : data) {
            args.add("data:src/test/resources/runner/" + d);
        }
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void takesTheTargetBusinessModel() throws Exception {
        List<String> shown = open("pS/rulemodel.txt", "p5/targetmodel.txt");
        assertTrue(shown.contains("[value] bizctrl = 6"), shown.toString());
    }

    @Test
    void noTargetBusinessModel() throws Exception {
        List<String> shown = open("pS/rulemodel.txt");
        assertTrue(shown.contains("[value] bizctrl = 0") && !shown.contains("[value] bizctrl = 5"), shown.toString());
    }
}
