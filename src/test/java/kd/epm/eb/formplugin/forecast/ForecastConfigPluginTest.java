package kd.epm.eb.formplugin.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 88: the forecast configuration, run through the runner. */
class ForecastConfigPluginTest {

    static List<String> run(String members) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ForecastConfigPlugin.class.getName(),
                "eb_forecastconfig", "eb", "data:src/test/resources/runner/p9/forecast.txt", "model=1L", "bizmodel=2L",
                "dataset=3L", "dim_member=" + members, "dim_view={}", "click:btn_ok");
    }

    @Test
    void theCellMembersAreShownAndReturned() throws Exception {
        List<String> shown = run("{\"Entity\":\"Entity\",\"Account\":\"Account\"}");
        assertTrue(shown.contains("[value] dsdim_entity = 51"));
        assertTrue(shown.contains("[value] dsdim_account = 61"));
        assertTrue(shown.contains("[return data] {Entity=Entity, Account=Account}"));
        shown = run("{\"Account\":\"Account\"}");
        assertEquals("[exception] afterCreateNewData: 维度：Entity的成员null已经不存在。", shown.get(shown.indexOf("[opened] eb_forecastconfig") - 1));
    }
}
