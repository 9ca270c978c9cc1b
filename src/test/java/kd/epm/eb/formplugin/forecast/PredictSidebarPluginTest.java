package kd.epm.eb.formplugin.forecast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 88: the forecast sidebar, run through the runner. */
class PredictSidebarPluginTest {

    @Test
    void aRunningForecastIsHandedToTheSidebarControl() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                PredictSidebarPlugin.class.getName(), "eb_predict_sidebar", "eb", "modelId=1L", "dataSetId=3L",
                "predictData={\"showFloating\":\"true\"}");
        assertTrue(shown.contains("[control data] customcontrolap {\"data\":{\"showFloating\":\"true\"},\"dataType\":\"DATA_SWITCH\"}"));
    }
}
