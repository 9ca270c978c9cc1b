package kd.epm.eb.formplugin.decompose.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Decomposition: the adjust form (what a report page opens for the cells selected in it) lists each cell with its value in the
 * cube less its waiting adjustment, that adjustment and the final figure; an entered adjustment gives the final figure; the
 * save, under the dimension locks the report page took, stores the adjustments and writes their changes to the cube; in
 * record mode it lists the stored adjustments.
 */
class DecomposeAdjustFormPluginTest {

    /**
     * open starts from an empty Store. run does not clear it, so a test can seed objects (a lock,
     * a user) and then load the same data on top of them.
     */
    private static List<String> open(String... events) throws Exception {
        Store.clear();
        return run(events);
    }

    private static List<String> run(String... events) throws Exception {
        List<String> args = new ArrayList<>(List.of(DecomposeAdjustFormPlugin.class.getName(), "eb_adjust_trial", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/adjustbill.txt",
                "data:src/test/resources/runner/applybills/adjusttrial.txt", "modelCollection={model=1L,bizmodel=5L,dataset=7L}",
                "selectedDimensions=json:[{\"Entity\":\"E01\",\"Account\":\"A01\",\"Metric\":\"Money\"},{\"Entity\":\"E02\",\"Account\":\"A01\",\"Metric\":\"Money\"}]",
                "dimViewMaps=json:[{\"Entity\":\"0\"},{\"Entity\":\"0\"}]", "rowAndCol={rows=[Entity],cols=[Account]}"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    private static List<String> gridRows(List<String> shown) {
        return shown.stream().filter(l -> l.startsWith("[grid row] entryentity")).collect(Collectors.toList());
    }

    @Test
    void listsTheCellsWithTheirAdjustments() throws Exception {
        List<String> shown = open("change:entryentity[0].adjusttrial=25", "item:savedatabtn");
        // Branch (E02) already has stored adjustment 641 of 10: pending 30 plus 10 gives final 40.
        // Head office has none, so its pending and final are both 100.
        assertEquals(List.of("[grid row] entryentity[0] {memberjson={\"Entity\":\"E01\",\"Account\":\"A01\",\"Metric\":\"Money\"}, viewjson={\"Entity\":\"0\"}, metrictype=1, "
                        + "entry_dim1=Head office, entry_dim2=Revenue, pendingtrial=100.00, fixtrial=100.00}",
                "[grid row] entryentity[1] {memberjson={\"Entity\":\"E02\",\"Account\":\"A01\",\"Metric\":\"Money\"}, viewjson={\"Entity\":\"0\"}, metrictype=1, "
                        + "entry_dim1=Branch, entry_dim2=Revenue, pendingtrial=30.00, fixtrial=40.00, detailid=641, adjusttrial=10.00, oldadjusttrial=10, "
                        + "adjustexplain=Moved, status=0}"), gridRows(shown));
        // Head office adjusted by 25: final 125; the save needs the dimension lock that the report page takes
        assertTrue(shown.contains("[value] fixtrial[0] = 125.00"), shown.toString());
        // The tip is the second-to-last line shown, not the last.
        assertEquals("[tip] 操作中止，当前调整操作未锁定维度或维度锁已超时，请重新进入调整界面。", shown.get(shown.size() - 2));
        // a cell locked by another user
        Store.clear();
        DynamicObject lock = Store.newObject("dlock");
        // The lock key is "eb_adjust:" plus the model id plus the cell's members. Its desc holds
        // the id of the user holding the lock.
        lock.set("key", "eb_adjust:1:{Account=A01, Entity=E01, Metric=Money}");
        lock.set("desc", "2");
        Store.save(lock);
        // User 2 gives the name "Ben" that the refusal tip shows for the lock's holder.
        DynamicObject user = Store.newObject("bos_user");
        user.set("id", 2L);
        user.set("name", "Ben");
        Store.save(user);
        shown = run("change:entryentity[0].adjusttrial=25", "item:savedatabtn");
        assertEquals("[tip] 操作中止，当前调整界面被用户Ben占用，请在该用户操作完成后重新进入调整界面。", shown.get(shown.size() - 2));
        // E02's cell keeps the 40 loaded from the data, so a refused save writes nothing to the
        // cube.
        assertEquals("40", Store.find("shrek_cell", new QFilter("Entity", "=", "E02"), null, 0).get(0).getString("FMONEY"));
    }

    /** Under the locks that the report page took (applybills/adjustlock.txt) the save writes the adjustments and their changes to the cube. */
    @Test
    void savesTheAdjustmentsUnderTheReportPagesLocks() throws Exception {
        // adjustlock.txt stands in for the locks the report page would have taken.
        List<String> shown = open("data:src/test/resources/runner/applybills/adjustlock.txt", "change:entryentity[0].adjusttrial=25", "change:entryentity[1].adjusttrial=-5",
                "item:savedatabtn");
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        // Head office 100 + 25, Branch 40 - 10 + (-5)
        assertEquals(List.of("E01=125", "E02=25"), Store.find("shrek_cell", null, "Entity", 0).stream().map(c -> c.get("Entity") + "=" + c.get("FMONEY"))
                .collect(Collectors.toList()));
        List<String> rows = gridRows(shown);
        // The grid is reloaded after the save, so the last two rows show the stored state. Head
        // office's new adjustment gets a detailid of its own.
        assertTrue(rows.get(rows.size() - 2).contains("pendingtrial=100.00, fixtrial=125.00, detailid=") && rows.get(rows.size() - 2).contains("adjusttrial=25.00"), rows.toString());
        assertTrue(rows.get(rows.size() - 1).contains("pendingtrial=30.00, fixtrial=25.00, detailid=641, adjusttrial=-5.00"), rows.toString());
        // Two adjustments are stored: Branch's 641 is updated in place rather than added as a
        // third.
        assertEquals(2, Store.find("eb_decomposeadjust", null, null, 0).size());
    }

    @Test
    void recordModeListsTheStoredAdjustments() throws Exception {
        // Record mode lists only cells with a stored adjustment, so Head office is left out.
        List<String> rows = gridRows(open("isRecord=true"));
        assertEquals(1, rows.size(), rows.toString());
        assertTrue(rows.get(0).contains("entry_dim1=Branch") && rows.get(0).contains("pendingtrial=30.00, adjusttrial=10.00, fixtrial=40.00"), rows.toString());
    }
}
