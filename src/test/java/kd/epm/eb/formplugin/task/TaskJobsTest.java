package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

/** Jobs 33-36: task packages, my tasks, reminders and transfers, through the runner. */
class TaskJobsTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void taskPackageFilterTakesTheModelAndActionsNeedASelectedTask() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", "eb_tasklist", "bgmd",
                "data:src/test/resources/runner/p2/taskfilter.txt", "filter:model.name,bizmodel.name,year.name,creater.name",
                "item:task_dispatch", "item:task_delete");
        assertTrue(shown.contains("[filter column] model.name = 101") && shown.contains("[filter column] bizmodel.name = 111")
                && shown.contains("[filter column] creater.name = 103"), shown.toString());
        assertTrue(shown.stream().noneMatch(s -> s.startsWith("[exception] beforeItemClick") || s.startsWith("[failed]")), shown.toString());
        assertTrue(shown.contains("[error] 请选中一条任务进行下达。"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: 请选择要删除的任务。"), shown.toString());
    }

    @Test
    void myTasksListsTheReportsOfTheClickedOrganisation() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskExecutePlugin", "eb_executetask", "bgmd",
                "data:src/test/resources/runner/p2/mytasks.txt", "tree:501_1001_2");
        List<String> rows = shown.subList(shown.indexOf("[event] tree:501_1001_2"), shown.size()).stream()
                .filter(s -> s.startsWith("[entry row] entryentity")).collect(Collectors.toList());
        assertEquals(2, rows.size(), shown.toString());
        assertTrue(rows.get(0).contains("ls_reportname=Income statement") && rows.get(0).contains("ls_taskstate=underway"), rows.toString());
        assertTrue(rows.get(1).contains("ls_reportname=Cost sheet") && rows.get(1).contains("ls_taskstate=completed"), rows.toString());
        assertTrue(rows.stream().allMatch(r -> r.contains("ls_orgname=Head office") && r.contains("ls_year=FY2026")), rows.toString());
    }

    @Test
    void reminderTaskSendsToEveryReceiver() throws Exception {
        MessageCenterServiceHelper.SENT.clear();
        String executors = SerializationUtils.serializeToBase64(new java.util.LinkedHashSet<>(List.of("1001", "1002")));
        List<String> shown = run(MessageCalTaskNew.class.getName(), "schedule", "bgmd", "executorid=" + executors, "message=Please submit");
        assertTrue(shown.contains("[task] done"), shown.toString());
        assertEquals(List.of(1001L, 1002L), MessageCenterServiceHelper.SENT.get(0).getUserIds());
        assertEquals("Please submit", MessageCenterServiceHelper.SENT.get(0).getContent());
    }

    @Test
    void transferHandsTheSelectedTasksToTheReceiver() throws Exception {
        List<TaskTransferDto> tasks = new ArrayList<>();
        for (long[] t : new long[][] {{601L, 1001L}, {602L, 1002L}}) {
            TaskTransferDto dto = new TaskTransferDto();
            dto.setTaskId(t[0]);
            dto.setOrgId(t[1]);
            dto.setTaskPackageName("Annual budget");
            dto.setExecutorIds(t[0] == 601L ? "1,8" : "1");
            tasks.add(dto);
        }
        String taskParam = "taskParam=" + SerializationUtils.serializeToBase64(tasks);
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin", "eb_task_transfer_setting", "bgmd",
                "data:src/test/resources/runner/p2/transfer.txt", taskParam, "change:receiver=9", "change:transfer_reason=ml:On leave",
                "click:btnok");
        assertTrue(shown.contains("[return data] success"), shown.toString());
        for (long process : new long[] {701L, 703L}) {
            DynamicObjectCollection executors = Store.byId("eb_taskprocess", process).getDynamicObjectCollection("executors");
            assertEquals(List.of(9L), executors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
        }
        shown = run("kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin", "eb_task_transfer_setting", "bgmd",
                "data:src/test/resources/runner/p2/transfer.txt", taskParam, "source=taskDecompose", "change:receiver=9", "click:btnok");
        assertTrue(shown.contains("[exception] click: 请先选择执行人"), shown.toString());
    }
}
