/*
 * Drives the forecast sidebar and the parameter page through HostRunner scripts and checks the
 * data the sidebar hands to its custom control. The custom: steps send events from that control. A
 * startPredict event writes an eb_predictrecord and reports it running, or refuses when sample
 * periods are missing. A setCellSample event opens the configuration page as a child, and the
 * member chosen there comes back as an updated row.
 */
package kd.epm.eb.formplugin.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The forecast sidebar, run through the runner. */
class PredictSidebarPluginTest {

    @Test
    void aRunningForecastIsHandedToTheSidebarControl() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                PredictSidebarPlugin.class.getName(), "eb_predict_sidebar", "eb", "modelId=1L", "dataSetId=3L",
                "predictData={\"showFloating\":\"true\"}");
        // The predictData parameter is handed to customcontrolap unchanged, wrapped with dataType
        // DATA_SWITCH.
        assertTrue(shown.contains("[control data] customcontrolap {\"data\":{\"showFloating\":\"true\"},\"dataType\":\"DATA_SWITCH\"}"));
    }

    /** The model's forecast parameters saved from the parameter page, which shows them when opened again. */
    @Test
    void savedParametersAreShownAgain() throws Exception {
        Store.clear();
        // The same page arguments open the parameter page twice. The first run adds the edits and
        // the save. The second opens the page again without clearing the Store, so it shows what
        // was saved.
        String[] page = {PredictParamPlugin.class.getName(), "eb_predict_param", "eb", "data:src/test/resources/runner/analysis/forecast.txt",
                "data:src/test/resources/runner/analysis/predictparam.txt"};
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(java.util.stream.Stream.concat(
                java.util.Arrays.stream(page), java.util.stream.Stream.of("change:samplelen=int:24", "change:version=@epm_versionmembertree:92", "item:btn_save"))
                .toArray(String[]::new));
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 1), shown.toString());
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(page);
        assertTrue(shown.contains("[value] version = 92") && shown.contains("[value] samplelen = 24"), shown.toString());
    }

    /**
     * bpNum is filled in by String.format through %d. The forecast covers FY2026.M05 to
     * FY2026.M06. One of the two targets has an empty hashId.
     */
    static final String GUIDE = "{\"targets\":[{\"hashId\":\"h1\"},{\"hashId\":\"\"}],\"bpStart\":{\"number\":\"FY2026.M05\"},"
            + "\"bpEnd\":{\"number\":\"FY2026.M06\"},\"bpNum\":%d,\"useModel\":\"arima\",\"autoWrite\":true,\"factors\":[]}";

    /**
     * The helper clears the Store and sends startPredict with the guide built for the given number
     * of sample periods.
     */
    static List<String> start(int samplePeriods) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                PredictSidebarPlugin.class.getName(), "eb_predict_sidebar", "eb", "data:src/test/resources/runner/analysis/forecast.txt", "modelId=1L",
                "dataSetId=3L", "predictData={\"showFloating\":\"true\"}", "custom:customcontrolap/startPredict=" + String.format(GUIDE, samplePeriods));
    }

    @Test
    void startingAForecastRecordsItAndShowsItRunning() throws Exception {
        List<String> shown = start(3);
        List<kd.bos.dataentity.entity.DynamicObject> records = Store.find("eb_predictrecord", null, null, 0);
        assertEquals(1, records.size());
        assertEquals(1L, records.get(0).getLong("model"));
        assertEquals(3L, records.get(0).getLong("dataset"));
        // The record's id is sent to the control as a string, with componentName ing and dataType
        // DOING_PREDICT.
        assertEquals("[control data] customcontrolap {\"data\":{\"recordId\":\"" + records.get(0).getLong("id")
                + "\",\"componentName\":\"ing\"},\"dataType\":\"DOING_PREDICT\"}", shown.get(shown.size() - 1));
    }

    @Test
    void samplePeriodsBeforeTheFirstPeriodAreRefused() throws Exception {
        // With five sample periods the tip is shown, and no forecast record is written.
        List<String> shown = start(5);
        assertTrue(shown.contains("[tip] 样本期间成员不存在，请调整样本数据期数。"), shown.toString());
        assertTrue(Store.find("eb_predictrecord", null, null, 0).isEmpty());
    }

    /** A target's sample members set on the configuration page (its child): the row is updated with them and their names. */
    @Test
    void theSampleMembersSetForATargetUpdateItsRow() throws Exception {
        Store.clear();
        // setCellSample names target h1 with Entity and Account samples. The child steps unlock
        // the entity, pick member 52 and press OK. "back:" returns to the sidebar.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                PredictSidebarPlugin.class.getName(), "eb_predict_sidebar", "eb", "data:src/test/resources/runner/analysis/forecast.txt",
                "data:src/test/resources/runner/analysis/forecastentity.txt", "modelId=1L", "dataSetId=3L", "predictData={\"showFloating\":\"true\"}",
                "custom:customcontrolap/setCellSample={\"rowIndex\":0,\"target\":{\"hashId\":\"h1\",\"sampleNumber\":\"{\\\"Entity\\\":\\\"Entity\\\",\\\"Account\\\":\\\"Account\\\"}\",\"dimView\":\"{}\"}}",
                "child:" + ForecastConfigPlugin.class.getName(), "click:vector_entity", "confirm:Yes", "change:cus_item_entity=@epm_entitymembertree:52", "click:btn_ok", "back:");
        // The row comes back with the Entity sample changed to E01 and sampleName Head office,
        // under dataType DATA_UPDATE_ROW.
        assertEquals("[control data] customcontrolap {\"data\":{\"rowIndex\":0,\"target\":{\"dimView\":\"{}\",\"hashId\":\"h1\",\"sampleName\":\"Head office\","
                + "\"sampleNumber\":\"{\\\"Entity\\\":\\\"E01\\\",\\\"Account\\\":\\\"Account\\\"}\"}},\"dataType\":\"DATA_UPDATE_ROW\"}", shown.get(shown.size() - 1));
    }
}
