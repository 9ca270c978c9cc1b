/*
 * Tests the data integration list and its scheme forms. Opening the list under app eb through
 * HostRunner is refused by the licence check. behindTheLicence asserts that refusal and then uses
 * BehindTheLicence to open the list page directly with a DataIntegrationListPlugin. Child pages
 * are opened the same way with their own plug-ins, and items, clicks, operations and close
 * callbacks are called by hand. The tests run two selected schemes through the filter page and a
 * dispatched background task, and refuse a filter without a map scheme. They also create GL and
 * BCM schemes from the base-info page and check what save stores.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.runner.BehindTheLicence;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-ins through the runner, as the host would, and checks what its view shows. */
class GLDataIntegrationPluginTest {

    static final String DATA = "data:src/test/resources/runner/data/model.txt";

    /**
     * Clears Store, then runs the given arguments on a fresh runner whose printed output is
     * discarded.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    /** The scheme list opened under its app eb (refused by the licence), then its handlers past preOpenForm on the runner's view of it. */
    static RunnerView behindTheLicence(HostRunner runner, DataIntegrationListPlugin list, String... data) throws Exception {
        Store.clear();
        List<String> open = new java.util.ArrayList<>(List.of(DataIntegrationListPlugin.class.getName(), "eb_integration", "eb", DATA,
                "data:src/test/resources/runner/data/integration.txt"));
        open.addAll(List.of(data));
        List<String> shown = runner.run(open.toArray(new String[0]));
        // The refusal must be the last shown line, so nothing of the list ran after it. The page
        // the runner kept for eb_integration is then reused by BehindTheLicence.
        assertEquals("[refused] No licence for app eb, object eb_executeanalyze (licence stand-in: every check is refused).", shown.get(shown.size() - 1));
        return BehindTheLicence.open(BehindTheLicence.page(runner, "eb_integration"), null, list);
    }

    /** The GL scheme DI02 moves the ledger's balances (debit - credit) mapped to its dimensions into its data set, old cells deleted. */
    @Test
    void theTwoSelectedSchemesRunFromTheList() throws Exception {
        // System.out is restored in the finally block, so a failing step does not leave later
        // tests printing into this buffer.
        java.io.ByteArrayOutputStream tasks = new java.io.ByteArrayOutputStream(); // the scheduler prints the dispatched task
        PrintStream out = System.out;
        System.setOut(new PrintStream(tasks, true, "UTF-8"));
        List<String> shown;
        try {
            HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
            DataIntegrationListPlugin list = new DataIntegrationListPlugin();
            RunnerView view = behindTheLicence(runner, list, "data:src/test/resources/runner/data/gather.txt");
            // Schemes 611 and 612 are both selected before execute, so both run under one action
            // id.
            BehindTheLicence.select(view, "611,612");
            BehindTheLicence.item(list, "bar_execute");
            // the filter page (no licence check guards it), the list's child page
            RunnerView filter = BehindTheLicence.child(runner, view);
            DataIntegrationFilterEditPlugin edit = new DataIntegrationFilterEditPlugin();
            BehindTheLicence.open(filter, null, edit);
            filter.getModel().setValue("isdeletedata", true);
            BehindTheLicence.item(edit, "bar_sync");
            // closed hands the filter page's result back to the list, and the task dispatch is
            // printed after that.
            BehindTheLicence.closed(filter, edit, view, list);
            shown = runner.shown();
        } finally {
            System.setOut(out);
        }
        // substring(14) drops the "[return data] " prefix, which is 14 characters long, leaving
        // the action id.
        String actionId = shown.stream().filter(s -> s.startsWith("[return data] ")).findFirst().orElseThrow().substring(14);
        String task = tasks.toString("UTF-8");
        assertTrue(task.contains("[task dispatched] kd.epm.eb.formplugin.dataintegration.task.IntegrationBackRunTask {actionId=" + actionId + "}"), task);
        assertTrue(task.contains("[task done] kd.epm.eb.formplugin.dataintegration.task.IntegrationBackRunTask"), task);
        // Logs are matched on the action id, so only runs from this dispatch count, and both
        // scheme ids must appear.
        Set<Long> run = Store.find("eb_integration_log", null, null, 0).stream()
                .filter(l -> actionId.equals(l.getString("actionid"))).map(l -> l.getLong("integration")).collect(Collectors.toSet());
        assertEquals(Set.of(611L, 612L), run);
        // Each cell becomes dataset:entity,account,period,version=amount. Sorting makes the
        // comparison independent of store order.
        List<String> cells = Store.find("shrek_cell", null, null, 0).stream().map(c -> c.getLong("dataset") + ":" + c.getString("Entity") + ","
                + c.getString("Account") + "," + c.getString("BudgetPeriod") + "," + c.getString("Version") + "=" + c.getBigDecimal("FMONEY").toPlainString()).sorted().collect(Collectors.toList());
        // The whole cell store equals these two cells of data set 691, so no earlier cell survived
        // the run.
        assertEquals(List.of("691:E01,A01,FY2026,ACTUAL=80.00", "691:E02,A01,FY2026,ACTUAL=50.00"), cells);
        kd.bos.dataentity.entity.DynamicObject log = Store.find("eb_integration_log", new kd.bos.orm.query.QFilter("integration", "=", 612L), null, 0).get(0);
        // The log of scheme 612 has both srccount and count equal to 2.
        assertEquals(List.of(2, 2), List.of(log.getInt("srccount"), log.getInt("count")));
    }

    @Test
    void addingAFilterNeedsAMapScheme() throws Exception {
        // model=1 opens the GL scheme form with no map scheme chosen. addfilter shows the tip and
        // is cancelled, and the cancel is the last shown line.
        List<String> shown = run(GLDataIntegrationPlugin.class.getName(), "eb_glintegration", "eb", DATA, "model=1", "op:addfilter");
        assertTrue(shown.contains("[tip] 请先选择维度映射方案。"), shown.toString());
        assertEquals("[operation cancelled] addfilter", shown.get(shown.size() - 1));
    }

    /** A new scheme's base info, entered on the list, opens the scheme form of its type with it; the scheme is saved under the focused category. */
    @Test
    void aNewSchemeOpensWithItsBaseInfo() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        DataIntegrationListPlugin list = new DataIntegrationListPlugin();
        // No extra data file is loaded here, unlike in the run test.
        RunnerView view = behindTheLicence(runner, list);
        BehindTheLicence.item(list, "bar_new");
        // the base-info page and then the scheme form (no licence check guards them), the list's child pages
        RunnerView info = BehindTheLicence.child(runner, view);
        DataIntegrationBaseInfoFormPlugin base = new DataIntegrationBaseInfoFormPlugin();
        BehindTheLicence.open(info, null, base);
        info.getModel().setValue("number", "DI03");
        info.getModel().setValue("name", Store.parseValue("ml:GL_scheme"));
        // With schemetype 2, the form opened after btnok is driven by GLDataIntegrationPlugin.
        info.getModel().setValue("schemetype", "2");
        info.getModel().setValue("status", true);
        BehindTheLicence.click(base, "btnok");
        BehindTheLicence.closed(info, base, view, list);
        RunnerView form = BehindTheLicence.child(runner, view);
        GLDataIntegrationPlugin gl = new GLDataIntegrationPlugin();
        BehindTheLicence.open(form, null, gl);
        // save runs with no further input, so the stored values come from the base info and from
        // what the list passed on.
        BehindTheLicence.operate(gl, "save");
        List<String> shown = runner.shown();
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        kd.bos.dataentity.entity.DynamicObject scheme = Store.find("eb_integration", new kd.bos.orm.query.QFilter("number", "=", "DI03"), null, 0).get(0);
        // Type input, execute scheme 603 and business model 81 were not entered on the base-info
        // page; only number, name, type and status were set there.
        assertEquals(List.of("input", "2", "603", "81"), List.of(scheme.getString("type"), scheme.getString("schemetype"), scheme.getString("executescheme"), scheme.getString("bizmodel")));
    }

    /** A BCM scheme: its source model's dimensions mapped onto the data set's; a target without source nor fixed member is refused, then saved. */
    @Test
    void aBcmSchemeMapsItsSourceModelsDimensions() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        DataIntegrationListPlugin list = new DataIntegrationListPlugin();
        RunnerView view = behindTheLicence(runner, list, "data:src/test/resources/runner/data/bcm.txt");
        BehindTheLicence.item(list, "bar_new");
        RunnerView info = BehindTheLicence.child(runner, view);
        DataIntegrationBaseInfoFormPlugin base = new DataIntegrationBaseInfoFormPlugin();
        BehindTheLicence.open(info, null, base);
        info.getModel().setValue("number", "DI05");
        info.getModel().setValue("name", Store.parseValue("ml:BCM_scheme"));
        // schemetype 3 leads to the form driven by BCMDataIntegrationPlugin; status is left unset
        // here.
        info.getModel().setValue("schemetype", "3");
        BehindTheLicence.click(base, "btnok");
        BehindTheLicence.closed(info, base, view, list);
        RunnerView form = BehindTheLicence.child(runner, view);
        BCMDataIntegrationPlugin bcm = new BCMDataIntegrationPlugin();
        BehindTheLicence.open(form, null, bcm);
        // Source model 701 comes from bcm.txt, and its dimensions fill the dimension map entries.
        form.getModel().setValue("srcmodel", Store.byId("bcm_model", 701L));
        BehindTheLicence.operate(bcm, "save");
        // The first save must stop with a tip that begins by naming a target dimension, so only
        // the start of the shown line is checked.
        assertTrue(runner.shown().get(runner.shown().size() - 1).startsWith("[tip] 请配置目标维度“"), runner.shown().toString());
        // Each pair gives an entry row index and a fixed target member: rows 2, 5 and 7 get
        // Budget, ICNone and Money.
        for (Object[] fixed : new Object[][] {{2, "Budget"}, {5, "ICNone"}, {7, "Money"}}) {
            form.getModel().setValue("bcmpointtarmem", fixed[1], (Integer) fixed[0]);
        }
        BehindTheLicence.operate(bcm, "save");
        kd.bos.dataentity.entity.DynamicObject scheme = Store.find("eb_integration", new kd.bos.orm.query.QFilter("number", "=", "DI05"), null, 0).get(0);
        // Only rows with a source number are kept. Three target dimensions map from source
        // dimensions, with BudgetPeriod taken from Year-Period.
        assertEquals(List.of("Entity>Entity", "BudgetPeriod>Year-Period", "Account>Account"), scheme.getDynamicObjectCollection("bcmdimmapentity").stream()
                .filter(r -> r.getString("bcmdimsourcenumber") != null).map(r -> r.getString("bcmdimtarnumber") + ">" + r.getString("bcmdimsourcenumber")).toList());
    }
}
