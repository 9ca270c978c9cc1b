package kd.epm.eb.formplugin.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The licence check of the open: a listed form is refused for its own app only. */
class EBLicenseTest {

    static List<String> open(String formId, String appId) throws Exception {
        Store.clear();
        // The plug-in class stays the same; only the form id and app id decide the refusal.
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run("kd.epm.eb.formplugin.model.EbModelList", formId, appId);
    }

    static boolean refused(List<String> shown) {
        // Only the "[refused] " prefix is matched, so a change of the refusal text does not break
        // these tests.
        return shown.stream().anyMatch(l -> l.startsWith("[refused] "));
    }

    @Test
    void listedFormIsRefusedForItsAppOnly() throws Exception {
        List<String> shown = open("eb_model_list", "eb");
        assertTrue(refused(shown), shown.toString());
        assertFalse(shown.contains("[opened] eb_model_list"), shown.toString());
        assertTrue(open("eb_model_other", "eb").contains("[opened] eb_model_other"));
        // The same listed form opens under another app.
        assertTrue(open("eb_model_list", "bgmd").contains("[opened] eb_model_list"));
    }

    @Test
    void bgcFormIsRefusedByTheVersionedGroupCheck() throws Exception {
        assertTrue(refused(open("eb_controldimlist", "bgc")));
    }
}
