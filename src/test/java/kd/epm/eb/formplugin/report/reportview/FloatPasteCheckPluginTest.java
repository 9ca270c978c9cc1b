package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 28: the paste check of a report's floating area, without the pasted rows it needs. */
class FloatPasteCheckPluginTest {

    @Test
    void confirmingWithoutPastedRowsIsABusinessError() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(FloatPasteCheckPlugin.class.getName(), "eb_floatpastecheck", "bgm", "modelid=1", "click:btn_ok", "click:btn_cancel");
        assertTrue(shown.get(shown.size() - 3).startsWith("[exception] click:"), shown.toString());
        assertEquals("[close] eb_floatpastecheck", shown.get(shown.size() - 1));
    }
}
