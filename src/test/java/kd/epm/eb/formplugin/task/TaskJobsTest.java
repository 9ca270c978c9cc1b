package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** Jobs 33-36: task packages, my tasks, reminders and transfers, through the runner. */
class TaskJobsTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void taskPackageActionsNeedASelectedTask() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", "eb_tasklist", "bgmd",
                "data:src/test/resources/runner/p2/tasks.txt", "item:task_dispatch", "item:task_delete");
        assertTrue(shown.contains("[error] 请选中一条任务进行下达。"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: 请选择要删除的任务。"), shown.toString());
    }

    @Test
    void myTasksWorkbenchOpens() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskExecutePlugin", "eb_executetask", "bgmd",
                "data:src/test/resources/runner/p2/tasks.txt");
        assertTrue(shown.contains("[opened] eb_executetask"), shown.toString());
    }

    @Test
    void supervisionReminderTaskSendsToEveryReceiver() throws Exception {
        MessageCenterServiceHelper.SENT.clear();
        List<String> shown = run("kd.epm.eb.formplugin.task.MessageCalTask", "schedule", "bgmd", "executorid=[\"1001\",\"1002\"]",
                "plugin=BgTaskSupervisionSetPlugin", "message=Please submit", "type=sms");
        assertTrue(shown.contains("[task] done"), shown.toString());
        assertEquals(1, MessageCenterServiceHelper.SENT.size());
        assertEquals(List.of(1001L, 1002L), MessageCenterServiceHelper.SENT.get(0).getUserIds());
        assertEquals("sms", MessageCenterServiceHelper.SENT.get(0).getNotifyType());
    }

    @Test
    void transferSettingOpens() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin", "eb_tasktransfer", "bgmd");
        assertTrue(shown.contains("[visible] false: transfer_users"), shown.toString());
    }
}
