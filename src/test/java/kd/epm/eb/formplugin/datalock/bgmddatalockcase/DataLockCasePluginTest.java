package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityPlugin3;
import org.junit.jupiter.api.Test;

/** The lock case page (its entity lock grid and its case plug-in, as the form lists them) saving a case's locks. */
class DataLockCasePluginTest {

    /**
     * The page is behind the licence (app bgmd); tried from behind it: both plug-ins on a view of the runner get the handlers
     * past preOpenForm, then the save of the toolbar.
     */
    static List<String> run(String... data) throws Exception {
        return run(List.of(), data);
    }

    /** As above, with hyperlink clicks on lock cells (`<column>=<row>`) before the save, each a new request. */
    static List<String> run(List<String> clicks, String... data) throws Exception {
        Store.clear();
        // The two plug-ins are joined with "+" so both are on the page, the grid plug-in first.
        List<String> args = new ArrayList<>(List.of(DataLockEntityPlugin3.class.getName() + "+" + DataLockCasePlugin.class.getName(),
                "bgmd_datalockcaselist", "bgmd", "model=1L", "data:src/test/resources/runner/data/model.txt"));
        args.addAll(List.of(data));
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        List<String> shown = runner.run(args.toArray(new String[0]));
        // The open must end at the licence refusal before the handlers are driven by hand.
        assertTrue(shown.get(shown.size() - 1).startsWith("[refused] No licence for app bgmd"), shown.toString());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bgmd_datalockcaselist");
        p.setAppId("bgmd");
        p.setPageId("behind-the-licence");
        p.setCustomParam("model", 1L);
        RunnerView view = new RunnerView(runner, p, "bgmd_datalockcaselist");
        DataLockEntityPlugin3 grid = new DataLockEntityPlugin3();
        DataLockCasePlugin cases = new DataLockCasePlugin();
        List<AbstractFormPlugin> plugins = List.of(grid, cases);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(view);
            // Each plug-in gets the view and is added to the view's plug-in proxy, in the same
            // order.
            view.getService(FormViewPluginProxy.class).getPlugIns().add(plugin);
        }
        // Every plug-in finishes a lifecycle step before any starts the next.
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(view)));
        plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(view.getModel())));
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(view)));
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(view)));
        for (String click : clicks) {
            String[] cell = click.split("=");
            // "<column>=<row>": the column key, then the row index. Each click goes to a new grid
            // plug-in, so only what the page holds carries over.
            request(view).hyperLinkClick(new HyperLinkClickEvent(view.getControl("entryentity"), cell[0], Integer.parseInt(cell[1])));
        }
        Toolbar toolbar = new Toolbar();
        toolbar.setKey("toolbarap");
        toolbar.setView(view);
        // The save is also a new request.
        request(view).itemClick(new ItemClickEvent(toolbar, "barsave", "barsave"));
        return runner.shown();
    }

    /** The grid's plug-in of a new request on the page. */
    private static DataLockEntityPlugin3 request(RunnerView view) {
        DataLockEntityPlugin3 grid = new DataLockEntityPlugin3();
        grid.setView(view);
        grid.initialize();
        return grid;
    }

    /** The default case opens with its stored lock (group G01 for FY2026); saving it locks the case's range. */
    @Test
    void aSavedCaseLocksItsRange() throws Exception {
        List<String> shown = run("data:src/test/resources/runner/data/lockcase.txt");
        assertTrue(shown.contains("[value] casename = Case 1"), shown.toString());
        List<Map<String, Object>> rules = new ArrayList<>();
        Store.find("bgmd_datalockrule", null, null, 0).forEach(r -> {
            Map<String, Object> rule = new TreeMap<>(r.getValues());
            // The id is left out of the comparison; only the rule's contents are compared.
            rule.remove("id");
            rules.add(rule);
        });
        // The stored lock on G01 for FY2026 widens to the group with its entities and the year
        // with its months.
        assertEquals(List.of(Map.of("case", 651L, "bizmodel", 81L, "period", "FY2026", "BudgetPeriod", "FY2026,FY2026.M01,FY2026.M02", "Version", "BUDGET",
                "DataType", "Budget", "AuditTrail", "EntityInput", "Entity", "E01,E02,G01")), rules);
    }

    /** The grid of case 651: a row per entity of the view, a column per period; clicked cells lock and unlock. */
    @Test
    void clickedCellsLockAndUnlock() throws Exception {
        // Unlocks January on row 2 (E01) and locks February on row 0 (the root).
        List<String> shown = run(List.of("fy2026_m01=2", "fy2026_m02=0"), "data:src/test/resources/runner/data/lockcase.txt");
        assertTrue(shown.contains("[grid row] entryentity[3] {id=304, pid=302, number=E02, name=Branch, fy2026=true, fy2026_m01=true, fy2026_m02=true}"),
                shown.toString());
        // E01's January unlocked takes the lock off E01's year and off the group above it; February locked on the root
        List<String> changes = shown.subList(shown.indexOf("[grid row] entryentity[3] {id=304, pid=302, number=E02, name=Branch, fy2026=true, fy2026_m01=true, fy2026_m02=true}") + 1, shown.size())
                .stream().filter(line -> line.startsWith("[value]")).sorted().collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("[value] fy2026[1] = false", "[value] fy2026[2] = false", "[value] fy2026_m01[1] = false",
                "[value] fy2026_m01[2] = false", "[value] fy2026_m02[0] = true"), changes);
        List<String> details = new ArrayList<>();
        Store.find("bgmd_datalockcasedetail", null, null, 0).forEach(r -> details.add(r.getString("entity") + "/" + r.getString("period")));
        // The details are the root's February and E02's year, the cells left locked.
        assertEquals(List.of("Entity/FY2026.M02", "E02/FY2026"), details);
        Map<String, String> entitiesOfPeriod = new TreeMap<>();
        Store.find("bgmd_datalockrule", null, null, 0).forEach(r -> entitiesOfPeriod.put(r.getString("BudgetPeriod"), r.getString("Entity")));
        // Rules are grouped by period set: February for every entity, and the full year for E02
        // alone.
        assertEquals(Map.of("FY2026.M02", "E01,E02,Entity,G01", "FY2026,FY2026.M01,FY2026.M02", "E02"), entitiesOfPeriod);
    }

    @Test
    void withoutASavedCaseNothingIsLocked() throws Exception {
        // Without the lock case data no case is saved, so the save shows the tip and stores no
        // rule.
        List<String> shown = run();
        assertTrue(shown.contains("[tip] 请先保存数据锁定方案再点击查询。"), shown.toString());
        assertTrue(Store.find("bgmd_datalockrule", null, null, 0).isEmpty());
    }
}
