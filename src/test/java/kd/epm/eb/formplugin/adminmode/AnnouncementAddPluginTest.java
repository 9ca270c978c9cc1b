package kd.epm.eb.formplugin.adminmode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 7: a maintenance scheme with a number already in use is refused; a new number is returned to the list and the dialog closes. */
class AnnouncementAddPluginTest {

    @Test
    void duplicateNumberRefusedNewOneReturned() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AnnouncementAddPlugin.class.getName(),
                "eb_announcementadd", "eb", "data:src/test/resources/runner/mntscheme.txt", "change:number=A01", "change:name=ml:Plan2027",
                "click:btnok", "change:number=C01", "click:btnok");
        int error = shown.indexOf("[error] 编码与已有方案重复，请修改后保存");
        assertTrue(error > 0, shown.toString());
        assertTrue(shown.get(shown.size() - 2).startsWith("[return data]"));
        assertTrue(shown.get(shown.size() - 1).equals("[close] eb_announcementadd"));
    }

    @Test
    void executingNeedsASelectedPlan() throws Exception {
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MntExecutePlanListPlugin.class.getName(),
                "eb_mntexecuteplan", "eb", "item:btn_execute");
        assertTrue(shown.get(shown.size() - 1).equals("[tip] 请选择需要操作的数据"));
    }
}
