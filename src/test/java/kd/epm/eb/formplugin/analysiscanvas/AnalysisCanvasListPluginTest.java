package kd.epm.eb.formplugin.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 84: analysis canvases, run through the runner as the host opens them. */
class AnalysisCanvasListPluginTest {

    static final String DATA = "data:src/test/resources/runner/p9/canvas.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theListShowsTheUsersCanvasesAndDeletesOnlyASelection() throws Exception {
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA,
                "item:btn_del");
        assertTrue(shown.contains("[value] name[0] = Canvas 1"));
        assertTrue(shown.contains("[value] name[1] = Canvas 2"));
        assertEquals("[exception] itemClick: 请选择数据。", shown.get(shown.size() - 1));
    }

    @Test
    void theTreeNodesSplitOwnAndOthersCanvases() throws Exception {
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA,
                "tree:p_share", "tree:c_private");
        List<String> others = shown.subList(shown.indexOf("[event] tree:p_share"), shown.indexOf("[event] tree:c_private"));
        List<String> ownPrivate = shown.subList(shown.indexOf("[event] tree:c_private"), shown.size());
        assertTrue(others.contains("[value] name[0] = Canvas 2"));
        assertFalse(others.contains("[value] name[1] = Canvas 1"));
        assertTrue(ownPrivate.contains("[value] name[0] = Canvas 1"));
        assertFalse(ownPrivate.contains("[value] name[1] = Canvas 2"));
    }

    @Test
    void theDesignPageSendsTheCanvasAndTheSaveEventToTheFrontEnd() throws Exception {
        List<String> shown = run(AnalysisCanvasDesignPlugin.class.getName(), "eb_analysiscanvas_design", "eb", DATA,
                "id=31L", "item:btn_save");
        assertTrue(shown.contains("[value] btn_sandbox = 41"));
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[control data] customcontrolap") && s.contains("\"dataType\":\"DATA_INIT\"")
                && s.contains("\"designMode\":true")));
        assertEquals("[control data] customcontrolap {\"data\":{\"eventName\":\"save\"},\"dataType\":\"EVENT\"}", shown.get(shown.size() - 1));
    }
}
