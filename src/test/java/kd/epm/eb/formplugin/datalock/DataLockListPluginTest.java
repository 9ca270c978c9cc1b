package kd.epm.eb.formplugin.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;

import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerModel;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.datalock.bgmdDataLock.BgmdDataLockListPlugin;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class DataLockListPluginTest {

    @Test
    void savingLocksNeedsTheModelAndEverySelection() throws Exception {
        Store.clear();
        // The same save runs four times, each after more fields are filled. "@entity:id" names a
        // stored object for the change. The first save lacks the model, the second the view, and
        // the third the audit trail.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmdDataLockListPlugin.class.getName(),
                "bgmd_datalock", "bgmd", "data:src/test/resources/runner/data/model.txt", "item:bar_save", "change:model=@epm_model:1",
                "change:businessmodel=@eb_businessmodel:81", "item:bar_save", "change:dimensionview=@epm_dimensionview:85",
                "change:period=@epm_budgetperiodmembertree:82", "change:version=@epm_versionmembertree:72",
                "change:datatype=@epm_datatypemembertree:83", "item:bar_save", "change:audittrail=@epm_audittrialmembertree:84", "item:bar_save");
        // Only tips and successes are kept, so each save must show exactly one, in order.
        List<String> tips = shown.stream().filter(l -> l.startsWith("[tip]") || l.startsWith("[success]")).toList();
        // The last save succeeds with nothing to change, since no lock cell was clicked.
        assertEquals(List.of("[tip] 请先选择体系", "[tip] 请选择视图。", "[tip] 请选择线索。", "[success] 保存成功，数据无变化。"), tips, shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }

    /** Locking January of Head office locks only that row; saved, a refresh shows it again from the stored locks. */
    @Test
    void aLockedPeriodIsSavedAndShownAgain() throws Exception {
        Store.clear();
        // "model=1L" and "businessmodel=81L" are set as page values without a change event.
        // "link:m_m01=2" clicks January on grid row 2.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmdDataLockListPlugin.class.getName(),
                "bgmd_datalock", "bgmd", "data:src/test/resources/runner/data/model.txt", "model=1L", "businessmodel=81L",
                "change:dimensionview=@epm_dimensionview:85", "change:period=@epm_budgetperiodmembertree:82", "change:version=@epm_versionmembertree:72",
                "change:datatype=@epm_datatypemembertree:83", "change:audittrail=@epm_audittrialmembertree:84", "link:m_m01=2", "item:bar_save", "item:bar_refresh");
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        // Only rows shown after the refresh count, so the rows shown before the save do not mix
        // in. Each row is cut down to "number=January value".
        List<String> january = shown.subList(shown.indexOf("[event] item:bar_refresh"), shown.size()).stream()
                .filter(l -> l.startsWith("[grid row]")).map(l -> l.replaceAll(".*number=(\\w+).*m_m01=(\\w+).*", "$1=$2")).toList();
        // Row 2 is E01. The click locks only that row, not the group above or the rows beside it.
        assertEquals(List.of("Entity=false", "G01=false", "E01=true", "E02=false"), january);
        // One stored lock: entity E01, year 82, period integer 1.
        assertEquals(List.of("E01|82|1"), Store.find("bgmd_datalock", null, null, 0).stream().map(l -> l.getString("entity") + "|" + l.getLong("year") + "|" + l.getInt("periodinteger")).toList());
    }

    /** A lock edited and not saved; closing the page and answering Yes to "save and exit" saves it before the page closes. */
    @Test
    void closingWithYesSavesTheEditedLock() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        runner.run(BgmdDataLockListPlugin.class.getName(), "bgmd_datalock", "bgmd", "data:src/test/resources/runner/data/model.txt", "model=1L",
                "businessmodel=81L", "change:dimensionview=@epm_dimensionview:85", "change:period=@epm_budgetperiodmembertree:82",
                "change:version=@epm_versionmembertree:72", "change:datatype=@epm_datatypemembertree:83",
                "change:audittrail=@epm_audittrialmembertree:84", "link:m_m01=2");
        // A new plug-in on the same page, as a new request would get. The edited lock must be held
        // by the page, not by the plug-in that made it.
        BgmdDataLockListPlugin plugin = kd.bos.runner.BehindTheLicence.request(kd.bos.runner.BehindTheLicence.page(runner, "bgmd_datalock"),
                new BgmdDataLockListPlugin());
        plugin.beforeClosed(new kd.bos.form.events.BeforeClosedEvent());
        // Answering Yes to the close confirmation saves first; the page then closes.
        kd.bos.runner.BehindTheLicence.confirm(plugin, kd.bos.form.MessageBoxResult.Yes);
        assertEquals(List.of("E01|82|1"), Store.find("bgmd_datalock", null, null, 0).stream().map(l -> l.getString("entity") + "|" + l.getLong("year") + "|" + l.getInt("periodinteger")).toList());
        assertTrue(runner.shown().stream().anyMatch(l -> l.startsWith("[close]")), runner.shown().toString());
    }

    /**
     * The EB lock list is behind the licence (app eb); tried from behind it, locking January and February of Head office, and Q1
     * of Branch (its three months with it), is saved and shown again; unlocking Q1 removes those.
     */
    @Test
    void dataLockListLocksAndUnlocksPeriods() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // The open ends at the licence refusal, so the lifecycle below is called directly.
        List<String> shown = runner.run(DataLockListPlugin.class.getName(), "eb_datalocklist", "eb", "data:src/test/resources/runner/data/datalock.txt", "model=6L");
        assertTrue(shown.get(shown.size() - 1).startsWith("[refused] No licence for app eb"), shown.toString());
        // the handlers past preOpenForm, on a view of the runner
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eb_datalocklist");
        p.setAppId("eb");
        p.setPageId("behind-the-licence");
        p.setCustomParam("model", 6L);
        RunnerView view = new RunnerView(runner, p, "eb_datalocklist");
        DataLockListPlugin plugin = new DataLockListPlugin();
        // Handlers are called in the host's order: view, initialize, listeners, new data, bind.
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view.getModel()));
        plugin.afterBindData(new EventObject(view));
        item(plugin, view, "bar_save");
        // Without a fiscal year the save stops at this tip and stores nothing.
        assertEquals("[tip] 请选择财年。", runner.shown().get(runner.shown().size() - 1));
        change(plugin, view, "year", Store.byId("epm_yearmembertree", 631L));
        change(plugin, view, "currency", Store.byId("epm_currencymembertree", 632L));
        change(plugin, view, "version", Store.byId("epm_versionmembertree", 633L));
        link(plugin, view, "m_m01", 0);
        link(plugin, view, "m_m02", 0);
        // Clicking Q1 on E02 locks its three months with it, so six locks are stored.
        link(plugin, view, "m_q1", 1);
        item(plugin, view, "bar_save");
        item(plugin, view, "bar_refresh");
        assertEquals(List.of("E01|FY2026|CNY|BUDGET|m_m01", "E01|FY2026|CNY|BUDGET|m_m02", "E02|FY2026|CNY|BUDGET|m_m01", "E02|FY2026|CNY|BUDGET|m_m02",
                "E02|FY2026|CNY|BUDGET|m_m03", "E02|FY2026|CNY|BUDGET|m_q1"), locks());
        List<String> rows = view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number") + " " + r.getBoolean("m_q1") + " "
                + r.getBoolean("m_m01") + " " + r.getBoolean("m_m02") + " " + r.getBoolean("m_m03")).toList();
        assertEquals(List.of("E01 false true true false", "E02 true true true true"), rows);
        // A second click on Q1 unlocks the quarter and its months, while E01's two months stay
        // locked.
        link(plugin, view, "m_q1", 1);
        item(plugin, view, "bar_save");
        assertEquals(List.of("E01|FY2026|CNY|BUDGET|m_m01", "E01|FY2026|CNY|BUDGET|m_m02"), locks());
    }

    /**
     * beforeItemClick runs before itemClick, as the host raises them.
     */
    private static void item(DataLockListPlugin plugin, RunnerView view, String key) {
        Toolbar toolbar = new Toolbar();
        toolbar.setKey("toolbar_main");
        toolbar.setView(view);
        plugin.beforeItemClick(new BeforeItemClickEvent(toolbar, key));
        plugin.itemClick(new ItemClickEvent(toolbar, key, key));
    }

    /** The user's value, and the model's propertyChanged as the host raises it. */
    private static void change(DataLockListPlugin plugin, RunnerView view, String field, Object value) {
        Object old = view.getModel().getValue(field);
        view.getModel().setValue(field, value);
        // Header fields change on row 0 of the page's data entity.
        plugin.propertyChanged(new PropertyChangedArgs(RunnerModel.property(field, "eb_datalocklist"),
                new ChangeData[] {new ChangeData(view.getModel().getDataEntity(), 0, old, value)}));
    }

    /** A click on a lock cell: the row becomes current, the grid's hyperlink listener flips it, the host raises propertyChanged. */
    private static void link(DataLockListPlugin plugin, RunnerView view, String field, int row) throws Exception {
        EntryGrid grid = view.getControl("entryentity");
        // setEntryCurrentRowIndex is not public, so it is reached by reflection.
        java.lang.reflect.Method current = RunnerModel.class.getDeclaredMethod("setEntryCurrentRowIndex", String.class, int.class);
        current.setAccessible(true); // what the host does with the clicked cell's row
        current.invoke(view.getModel(), "entryentity", row);
        DynamicObject holder = view.getModel().getEntryRowEntity("entryentity", row);
        // Read before the click, because hyperLinkClick flips the cell in place. Afterwards
        // holder.get gives the new value.
        Object old = holder.get(field);
        plugin.hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
        plugin.propertyChanged(new PropertyChangedArgs(RunnerModel.property(field, "entryentity"),
                new ChangeData[] {new ChangeData(holder, row, old, holder.get(field))}));
    }

    static List<String> locks() {
        // Sorted, so the comparisons do not depend on store order.
        return Store.find("eb_datalock", null, null, 0).stream().map(l -> String.join("|", l.getString("entity"), l.getString("year"), l.getString("currency"),
                l.getString("version"), l.getString("period"))).sorted().toList();
    }
}
