/*
 * Opens ForecastConfigPlugin through HostRunner with a dim_member JSON that maps each dimension to
 * a member number. The tests check the member ids shown, the data returned on OK, the exception
 * raised when a dimension is missing, and an entity that is unlocked and changed.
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

/** The forecast configuration, run through the runner. */
class ForecastConfigPluginTest {

    /**
     * Every call clears the Store and runs the same script. Only dim_member varies, so the second
     * run in a test starts from fresh fixtures.
     */
    static List<String> run(String members) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ForecastConfigPlugin.class.getName(),
                "eb_forecastconfig", "eb", "data:src/test/resources/runner/analysis/forecast.txt", "model=1L", "bizmodel=2L",
                "dataset=3L", "dim_member=" + members, "dim_view={}", "click:btn_ok");
    }

    @Test
    void theCellMembersAreShownAndReturned() throws Exception {
        List<String> shown = run("{\"Entity\":\"Entity\",\"Account\":\"Account\"}");
        assertTrue(shown.contains("[value] cus_item_entity = 51"));
        assertTrue(shown.contains("[value] cus_item_account = 61"));
        assertTrue(shown.contains("[return data] {Entity=Entity, Account=Account}"));
        shown = run("{\"Account\":\"Account\"}");
        // With Entity absent from dim_member, its member is null and afterCreateNewData throws.
        // That exception is the line shown just before the form opens.
        assertEquals("[exception] afterCreateNewData: 维度：Entity的成员null已经不存在。", shown.get(shown.indexOf("[opened] eb_forecastconfig") - 1));
    }

    /** The entity unlocked (after the confirm) and another member chosen: OK returns it for the entity. */
    @Test
    void anUnlockedEntityTakesTheChosenMember() throws Exception {
        // The Store is cleared by hand because run() is not used. The entity fixture adds member
        // 52, which is chosen after the unlock.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ForecastConfigPlugin.class.getName(),
                "eb_forecastconfig", "eb", "data:src/test/resources/runner/analysis/forecast.txt", "data:src/test/resources/runner/analysis/forecastentity.txt",
                "model=1L", "bizmodel=2L", "dataset=3L", "dim_member={\"Entity\":\"Entity\",\"Account\":\"Account\"}", "dim_view={}",
                "click:vector_entity", "confirm:Yes", "change:cus_item_entity=@epm_entitymembertree:52", "click:btn_ok");
        assertTrue(shown.contains("[enable] true: cus_item_entity"), shown.toString());
        // Only Entity changes, to E01. Account keeps the member it was given.
        assertTrue(shown.contains("[return data] {Entity=E01, Account=Account}"), shown.toString());
    }
}
