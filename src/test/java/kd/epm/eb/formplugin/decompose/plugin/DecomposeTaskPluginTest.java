package kd.epm.eb.formplugin.decompose.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.runner.BehindTheLicence;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeIssuedConfirmPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeRecordAddPlugin;
import org.junit.jupiter.api.Test;

/**
 * A saved decomposition scheme is started from the scheme list (its tasks wait, the scheme is started); the task
 * form then lists the started scheme and decomposes a task's target down to the organisations, whose cells it writes;
 * the task form with a chosen model takes its business model. From target schemes: an issued target scheme is started.
 */
class DecomposeTaskPluginTest {

    @Test
    void takesTheModelsBusinessModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeTaskPlugin.class.getName(), "eb_decomposetask", "eb", "data:src/test/resources/runner/shared/rulemodel.txt", "model=1L");
        // bizmodel 5 comes from model 1 in rulemodel.txt.
        assertTrue(shown.contains("[value] bizmodel = 5"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
    }

    @Test
    void startsTheSchemeAndDecomposesATask() throws Exception {
        Store.clear();
        // The scheme is started twice. The second start finds it no longer in its temporary
        // (unstarted) status, hence both the success message and the tip in one run.
        List<String> shown = start("90", 2, "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt",
                "data:src/test/resources/runner/applybills/decompose.txt");
        assertTrue(shown.contains("[success] 方案执行成功。") && shown.contains("[tip] 仅暂存状态的分解方案允许执行分解。"), shown.toString());
        // started: status 1 (START), the tasks wait (0)
        assertTrue("1".equals(Store.byId("eb_decompose_scheme", 90L).getString("status")), shown.toString());
        assertTrue(Store.byId("eb_decompose_task", 91L).getInt("status") == 0 && Store.byId("eb_decompose_task", 92L).getInt("status") == 0);
        List<String> task = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeTaskPlugin.class.getName(), "eb_decomposetask", "eb", "model=1L");
        assertTrue(task.contains("[value] scheme = 90"), task.toString());

        // the task of all entities (100, split evenly by its Entity step): its organisations' rows, submitted into the cells
        String[] decompose = {DecomposeTaskPlugin.class.getName(), "eb_decomposetask", "eb", "model=1L", "tree:90!101", "rows:task_entryentity=0", "item:btn_start",
                "cell:target_entryentity=target_status,0", "tab:tabap=dimenpage1", "item:dec_submit"};
        List<String> done = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(decompose);
        assertTrue(done.stream().anyMatch(l -> l.startsWith("[grid row] tree_entryentity[1] {") && l.contains("tab_decdim1=Head office")
                && l.contains("tab_change=50.0")) && done.contains("[success] 提交成功。"), done.toString());
        // The two cells of model 1's data set 7 for A01/Money each end at 50, which is 100 split
        // across two organisations.
        List<DynamicObject> cells = ShrekOlapServiceHelper.cells(1L, 7L, Map.of("Account", "A01", "Metric", "Money"));
        assertTrue(cells.size() == 2, cells.toString());
        for (DynamicObject cell : cells) { // E01's 30 replaced
            assertTrue(new BigDecimal("50").compareTo(new BigDecimal(String.valueOf(cell.get("FMONEY")))) == 0, cell.toString());
        }
        assertTrue(Store.byId("eb_decompose_task", 91L).getInt("status") == 1
                && Store.byId("eb_decompose_task", 91L).getString("decdimensionjson").contains("\"status\":2"));
        assertTrue(Store.find("eb_decompose_log", null, null, 0).size() == 3);
        // the decomposed step again → the code's message, nothing written
        List<String> again = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(decompose);
        assertTrue(again.contains("[tip] 已分解数据不允许再次提交或保存。"), again.toString());
    }

    /** From target schemes: the scheme of a target issue (TargetSchemeListPluginTest) started from the list; the task form reads it. */
    @Test
    void anIssuedTargetSchemeIsStarted() throws Exception {
        Store.clear();
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(TargetSchemeRecordAddPlugin.class.getName(), "bgm_targetschemerecord", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/targetmodel.txt",
                "data:src/test/resources/runner/applybills/targetrecord.txt", "data:src/test/resources/runner/applybills/targetissue.txt", "model=1", "businessmodel=6",
                "targetschemeid=80L", "change:bizctrl=5", "change:audittrail=901", "tree:102", "click:btngo", "tree:103", "click:btngo", "click:issued",
                "child:" + TargetSchemeIssuedConfirmPlugin.class.getName(), "click:btnok", "back:");
        // The issue run saved exactly one decomposition scheme, and its id is generated, so it is
        // read back from Store.
        String id = String.valueOf(Store.find("eb_decompose_scheme", null, null, 0).get(0).getPkValue());
        List<String> shown = start(id, 1);
        assertTrue(shown.contains("[success] 方案执行成功。") && "1".equals(Store.byId("eb_decompose_scheme", id).getString("status")), shown.toString());
        assertTrue(Store.find("eb_decompose_task", null, null, 0).stream().allMatch(t -> t.getInt("status") == 0));
        List<String> task = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeTaskPlugin.class.getName(), "eb_decomposetask", "eb", "model=1L", "tree:" + id + "!102");
        assertTrue(task.contains("[value] scheme = " + id) && task.contains("[value] task_currency = Yuan"), task.toString());
    }

    /** The scheme list on the data (behind the licence of its app bgmd: tried from behind it): the scheme selected and started, times over. */
    private static List<String> start(String id, int times, String... data) throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // The list is first run under app bgmd, which has no licence. That run must end refused
        // before the list is opened directly.
        List<String> args = new java.util.ArrayList<>(List.of(DecomposeSchemeListPlugin.class.getName(), "eb_decompose_scheme", "bgmd"));
        args.addAll(List.of(data));
        List<String> shown = runner.run(args.toArray(new String[0]));
        assertTrue(shown.get(shown.size() - 1).startsWith("[refused] No licence for app bgmd"), shown.toString());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("eb_decompose_scheme");
        p.setAppId("bgmd");
        p.setPageId("behind-the-licence");
        DecomposeSchemeListPlugin list = new DecomposeSchemeListPlugin();
        // This uses the same runner, so runner.shown() holds the refused run's lines followed by
        // the start's.
        RunnerView view = BehindTheLicence.open(new RunnerView(runner, p, "eb_decompose_scheme"), null, list);
        // The row is selected again before each click, so every repeat acts on the same scheme.
        for (int i = 0; i < times; i++) {
            BehindTheLicence.select(view, id);
            BehindTheLicence.item(list, "decompose_start");
        }
        return runner.shown();
    }
}
