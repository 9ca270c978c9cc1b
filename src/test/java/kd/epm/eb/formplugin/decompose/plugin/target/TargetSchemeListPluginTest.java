package kd.epm.eb.formplugin.decompose.plugin.target;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 46: the target scheme list, opened through the runner with a chosen model, takes only a target-setting business model;
 * a scheme's issue record is saved with the organisations moved to it.
 */
class TargetSchemeListPluginTest {

    private static List<String> open(String... data) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(TargetSchemeListPlugin.class.getName(), "bgm_targetscheme", "eb", "model=1L"));
        for (String d : data) {
            args.add("data:src/test/resources/runner/" + d);
        }
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void takesTheTargetBusinessModel() throws Exception {
        List<String> shown = open("pS/rulemodel.txt", "p5/targetmodel.txt");
        assertTrue(shown.contains("[value] bizctrl = 6"), shown.toString());
    }

    @Test
    void noTargetBusinessModel() throws Exception {
        List<String> shown = open("pS/rulemodel.txt");
        assertTrue(shown.contains("[value] bizctrl = 0") && !shown.contains("[value] bizctrl = 5"), shown.toString());
    }

    private static List<String> issue(String... events) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(TargetSchemeRecordAddPlugin.class.getName(), "bgm_targetschemerecord", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/p5/targetmodel.txt",
                "data:src/test/resources/runner/p5/targetrecord.txt", "model=1", "businessmodel=6", "targetschemeid=80L"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void savesTheRecordWithItsOrganisations() throws Exception {
        List<String> shown = issue("change:bizctrl=6", "change:audittrail=901", "tree:102", "click:btngo", "tree:103", "click:btngo", "click:save");
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> saved = Store.find("bgm_targetschemerecord", null, null, 0);
        assertTrue(saved.size() == 1, saved.toString());
        kd.bos.dataentity.entity.DynamicObject record = saved.get(0);
        assertTrue("E02,E01".equals(record.getString("entity")) && record.getString("number").startsWith("bgm_targetschemerecord-"), record.toString());
        assertTrue(record.getDynamicObject("targetscheme").getLong("id") == 80L && record.getDynamicObject("bizctrl").getLong("id") == 6L, record.toString());
    }

    @Test
    void organisationsNeedTheTargetSettings() throws Exception {
        List<String> shown = issue("tree:102", "click:btngo", "click:save");
        assertTrue(shown.contains("[tip] 请先填写目标承接设置，再进行操作。") && shown.contains("[tip] 请先选择组织后再进行操作。"), shown.toString());
        assertTrue(Store.find("bgm_targetschemerecord", null, null, 0).isEmpty());
    }
}
