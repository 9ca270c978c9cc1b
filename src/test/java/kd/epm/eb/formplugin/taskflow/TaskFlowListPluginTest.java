package kd.epm.eb.formplugin.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Task flows, through the runner. */
class TaskFlowListPluginTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void copyGivesTheSelectedFlowsFreeNumbersAndEnableSwitchesTheDisabledOnes() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.taskflow.TaskFlowListPlugin", "eb_taskflowlist", "bgmd",
                "data:src/test/resources/runner/tasks/taskflows.txt", "model=101L", "select:1101,1102", "item:btn_copy", "item:btn_enable");
        assertTrue(shown.contains("[list filter] [model = 101]"), shown.toString());
        assertTrue(shown.contains("[success] 复制成功。") && shown.contains("[success] 启用成功。"), shown.toString());
        Map<String, DynamicObject> flows = Store.find("eb_bgmtaskflow", null, null, 0).stream()
                .collect(Collectors.toMap(f -> f.getString("number"), f -> f));
        assertEquals(6, flows.size(), flows.keySet().toString());
        // TF01copy is taken, so the copy of TF01 is numbered TF01copy1; copies start disabled in the source's model
        assertEquals("Fill then reviewcopy", flows.get("TF01copy1").getString("name"));
        assertEquals("0", flows.get("TF01copy1").getString("status"));
        assertEquals(101L, flows.get("TF02copy").getDynamicObject("model").getLong("id"));
        assertEquals("1", Store.byId("eb_bgmtaskflow", 1102L).getString("status"));
    }

    @Test
    void editShowsEachNodesTasksAndOrganisationsAndLinksTwoNodes() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.taskflow.TaskFlowEditPlugin", "eb_bgmtaskflow", "bgmd",
                "data:src/test/resources/runner/tasks/taskflows.txt", "model=101L", "pkId=1101", "rows:nodeentry=0,1", "item:btn_taskflowline", "closed:setTaskTransRelation=1201L", "op:save");
        assertTrue(shown.stream().anyMatch(r -> r.startsWith("[grid row] nodeentry[0]") && r.contains("subtasknameshow=Fill report, tasklistname=Annual budget, executeorg=Head office}")), shown.toString());
        // T02 is executed by Head office and dispatched to Branch
        assertTrue(shown.stream().anyMatch(r -> r.startsWith("[grid row] nodeentry[1]") && r.contains("subtasknameshow=Review report, tasklistname=Annual budget, executeorg=Head office;Branch}")), shown.toString());
        assertTrue(shown.stream().anyMatch(r -> r.startsWith("[show form] BaseShowParameter{formId=eb_tasktransrel") && r.contains("status=ADDNEW")), shown.toString());
        // the relation the dialog returns links the two nodes (Fill to Review), saved with the flow
        assertTrue(shown.stream().anyMatch(r -> r.startsWith("[grid row] nodeentry[1]") && r.endsWith("prerelation=Fill to review}")), shown.toString());
        DynamicObject line = Store.byId("eb_bgmtaskflow", 1101L).getDynamicObjectCollection("lineentry").get(0);
        assertEquals("N1>N2 Fill to review 1201", line.getString("sourcenodenum") + ">" + line.getString("targetnodenum") + " "
                + line.getString("linename") + " " + line.getLong("transrelation_id"));
    }

    @Test
    void flowActionsNeedASelectedFlow() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.taskflow.TaskFlowListPlugin", "eb_taskflowlist", "bgmd", "item:btn_copy", "item:btn_del");
        assertTrue(shown.contains("[list filter] [model = 0]"), shown.toString());
        assertTrue(shown.stream().filter("[tip] 请选择需要操作的数据。"::equals).count() == 2, shown.toString());
    }
}
