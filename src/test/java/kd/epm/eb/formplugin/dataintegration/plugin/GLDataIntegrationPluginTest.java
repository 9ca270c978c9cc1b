package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-ins through the runner, as the host would, and checks what its view shows. */
class GLDataIntegrationPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    /** The GL scheme DI02 moves the ledger's balances (debit - credit) mapped to its dimensions into its data set, old cells deleted. */
    @Test
    void theTwoSelectedSchemesRunFromTheList() throws Exception {
        java.io.ByteArrayOutputStream tasks = new java.io.ByteArrayOutputStream(); // the scheduler prints the dispatched task
        PrintStream out = System.out;
        System.setOut(new PrintStream(tasks, true, "UTF-8"));
        List<String> shown;
        try {
            shown = run(DataIntegrationListPlugin.class.getName(), "eb_integration", "bgm", DATA,
                    "data:src/test/resources/runner/p7/integration.txt", "data:src/test/resources/runner/p7/gather.txt", "select:611,612", "item:bar_execute",
                    "child:" + DataIntegrationFilterEditPlugin.class.getName(), "change:isdeletedata=true", "item:bar_sync", "back:");
        } finally {
            System.setOut(out);
        }
        String actionId = shown.stream().filter(s -> s.startsWith("[return data] ")).findFirst().orElseThrow().substring(14);
        String task = tasks.toString("UTF-8");
        assertTrue(task.contains("[task dispatched] kd.epm.eb.formplugin.dataintegration.task.IntegrationBackRunTask {actionId=" + actionId + "}"), task);
        assertTrue(task.contains("[task done] kd.epm.eb.formplugin.dataintegration.task.IntegrationBackRunTask"), task);
        Set<Long> run = Store.find("eb_integration_log", null, null, 0).stream()
                .filter(l -> actionId.equals(l.getString("actionid"))).map(l -> l.getLong("integration")).collect(Collectors.toSet());
        assertEquals(Set.of(611L, 612L), run);
        List<String> cells = Store.find("shrek_cell", null, null, 0).stream().map(c -> c.getLong("dataset") + ":" + c.getString("Entity") + ","
                + c.getString("Account") + "," + c.getString("BudgetPeriod") + "," + c.getString("Version") + "=" + c.getBigDecimal("FMONEY").toPlainString()).sorted().collect(Collectors.toList());
        assertEquals(List.of("691:E01,A01,FY2026,ACTUAL=80.00", "691:E02,A01,FY2026,ACTUAL=50.00"), cells);
        kd.bos.dataentity.entity.DynamicObject log = Store.find("eb_integration_log", new kd.bos.orm.query.QFilter("integration", "=", 612L), null, 0).get(0);
        assertEquals(List.of(2, 2), List.of(log.getInt("srccount"), log.getInt("count")));
    }

    @Test
    void addingAFilterNeedsAMapScheme() throws Exception {
        List<String> shown = run(GLDataIntegrationPlugin.class.getName(), "eb_glintegration", "eb", DATA, "model=1", "op:addfilter");
        assertTrue(shown.contains("[tip] 请先选择维度映射方案。"), shown.toString());
        assertEquals("[operation cancelled] addfilter", shown.get(shown.size() - 1));
    }

    /** A new scheme's base info, entered on the list, opens the scheme form of its type with it; the scheme is saved under the focused category. */
    @Test
    void aNewSchemeOpensWithItsBaseInfo() throws Exception {
        List<String> shown = run(DataIntegrationListPlugin.class.getName(), "eb_integration", "bgm", DATA, "data:src/test/resources/runner/p7/integration.txt",
                "item:bar_new", "child:" + DataIntegrationBaseInfoFormPlugin.class.getName(), "change:number=DI03", "change:name=ml:GL_scheme",
                "change:schemetype=str:2", "change:status=true", "click:btnok", "back:", "child:" + GLDataIntegrationPlugin.class.getName(), "op:save", "back:");
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        kd.bos.dataentity.entity.DynamicObject scheme = Store.find("eb_integration", new kd.bos.orm.query.QFilter("number", "=", "DI03"), null, 0).get(0);
        assertEquals(List.of("input", "2", "603", "81"), List.of(scheme.getString("type"), scheme.getString("schemetype"), scheme.getString("executescheme"), scheme.getString("bizmodel")));
    }
}
