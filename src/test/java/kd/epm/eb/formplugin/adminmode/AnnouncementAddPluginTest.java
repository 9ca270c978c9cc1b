/*
 * Runs three admin-mode form plugins through HostRunner and checks the output lines it returns and
 * the records left in Store. Each run gets the plugin class, a form id, an app, then data files,
 * page parameters and a script of UI events. Store.clear() comes before every run, so records
 * saved by one test cannot reach the next. Output lines follow the order of events: assertions
 * find an event line and read the lines after it, or read the last lines for the result of the
 * final step.
 */
package kd.epm.eb.formplugin.adminmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Admin (maintenance) mode: maintenance schemes, announcements and execute plans. */
class AnnouncementAddPluginTest {

    /**
     * Prefix for data-file arguments, so D + "model.txt" names
     * src/test/resources/runner/platform/model.txt.
     */
    private static final String D = "data:src/test/resources/runner/platform/";

    /** A maintenance scheme with a number already in use, or against the number rule, is refused; a new number is returned to the list and the
     *  dialog closes. */
    @Test
    void duplicateNumberRefusedNewOneReturned() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AnnouncementAddPlugin.class.getName(),
                "eb_announcementadd", "eb", "data:src/test/resources/runner/mntscheme.txt", "change:number=A01", "change:name=ml:Plan2027",
                "click:btnok", "change:number=C..1", "click:btnok", "change:number=C01", "click:btnok");
        // indexOf gives -1 when the line is absent, so error > 0 proves the duplicate-number error
        // for A01 was shown and was not the first line.
        int error = shown.indexOf("[error] 编码与已有方案重复，请修改后保存");
        assertTrue(error > 0, shown.toString());
        // The offset + 2 steps past the C..1 change event and the btnok click event to the line
        // the click produced; an extra output line between them would move the number-rule error
        // off this index.
        assertTrue(shown.get(shown.indexOf("[event] change:number=C..1") + 2).startsWith("[error] “编码”应遵守以下规则："), shown.toString());
        // Only the C01 attempt succeeds, so the run must end with the return data and then the
        // dialog closing, in that order.
        assertTrue(shown.get(shown.size() - 2).startsWith("[return data]"));
        assertTrue(shown.get(shown.size() - 1).equals("[close] eb_announcementadd"));
    }

    @Test
    void executingNeedsASelectedCancelledPlanAndRestartsItsSchedule() throws Exception {
        Store.clear();
        // Scripted: execute with nothing selected, then plan 85 with a confirm, then plan 88,
        // which ends on the refusal.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MntExecutePlanListPlugin.class.getName(),
                "eb_mntexecuteplan", "bgmd", "model=1L", D + "model.txt", D + "announce.txt", "item:btn_execute", "select:85", "item:btn_execute",
                "confirm:Yes", "select:88", "item:btn_execute");
        assertTrue(shown.contains("[tip] 请选择需要操作的数据"), shown.toString());
        // The refusal for plan 88 is the last line, so that execute attempt changed nothing
        // further.
        assertEquals("[error] 仅已撤销的方案可执行", shown.get(shown.size() - 1), shown.toString());
        // Plan 85 still reads status "1" after its execute attempt.
        assertEquals("1", Store.byId("eb_mnt_executeplan", 85L).getString("status")); // waits for its start in 2099
        assertEquals("1", Store.byId("sch_schedule", 87L).getString("status"));
    }

    /** The announcement of a model is saved and scheduled at its start; a start within ten minutes is refused. */
    @Test
    void announcementIsSavedAndScheduled() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AnnouncementPlugin.class.getName(),
                "eb_announcement", "bgmd", "modelid=1L", D + "model.txt", D + "announce.txt", "change:instantpush=false", "change:starttime=2026-01-01",
                "click:btnok", "change:starttime=2099-01-01", "click:btnok");
        assertTrue(shown.contains("[error] 开始时间比当前时间少于10分钟，请重新设置。"), shown.toString());
        // The success message is second to last, so exactly one more line follows the save.
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 2), shown.toString());
        // Content 86 is left out, so the single remaining record is the one this save wrote.
        List<DynamicObject> contents = Store.find("eb_announcement_content", new QFilter("id", "!=", 86L), null, 0);
        assertEquals(1, contents.size());
        assertEquals("Model Budget 2026 is closed for maintenance.", contents.get(0).getLocaleString("content").getLocaleValue());
        List<DynamicObject> plans = Store.find("eb_mnt_executeplan", new QFilter("announcementcontent.id", "=", contents.get(0).getPkValue()), null, 0);
        assertEquals(1, plans.size());
        // The schedule is the plan of the first job_entry row of the new execute plan.
        DynamicObject schedule = plans.get(0).getDynamicObjectCollection("job_entry").get(0).getDynamicObject("plan");
        assertEquals("1", schedule.getString("status"));
        // Only the calendar day in the JVM's default zone is compared, so the time of day stored
        // in starttime does not matter.
        assertEquals(java.time.LocalDate.of(2099, 1, 1), schedule.getDate("starttime").toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
    }
}
