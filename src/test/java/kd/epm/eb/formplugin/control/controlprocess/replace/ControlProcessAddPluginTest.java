package kd.epm.eb.formplugin.control.controlprocess.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The control process form, opened through the runner on two registered bills. */
class ControlProcessAddPluginTest {

    static List<String> run(String... events) throws Exception {
        Store.clear();
        String[] args = new String[4 + events.length];
        args[0] = ControlProcessAddPlugin.class.getName();
        args[1] = "eb_bgcontrolprocess";
        args[2] = "eb";
        args[3] = "data:src/test/resources/runner/p5/controlprocess.txt";
        System.arraycopy(events, 0, args, 4, events.length);
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void newSettingListsEachRegisteredBillAndNeedsAName() throws Exception {
        List<String> shown = run("click:save");
        // one row per registered bill: both reimbursement bills may set write-offs
        assertTrue(shown.contains("[enable] true: writeoffs (row 1)"), shown.toString());
        assertEquals("[tip] 名称不能为空", shown.get(shown.size() - 1));
    }

    @Test
    void aSettingWithoutAnyChosenOperationIsNotSaved() throws Exception {
        List<String> shown = run("change:name=ml:流程一", "change:number=P01", "click:save");
        assertEquals("[tip] 请至少填写一个表单的内容。", shown.get(shown.size() - 1));
    }
}
