package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.runner.BehindTheLicence;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

/** Task packages, my tasks, reminders and transfers, through the runner. */
class TaskJobsTest {

    /**
     * Every call starts from an empty store. Steps that need earlier records use HostRunner
     * directly.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void taskPackageFilterTakesTheModelAndActionsNeedASelectedTask() throws Exception {
        // task_dispatch and task_delete are clicked with no task selected. Each must refuse with
        // its own message rather than fail.
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", "eb_tasklist", "bgmd",
                "data:src/test/resources/runner/templates/taskfilter.txt", "filter:model.name,bizmodel.name,year.name,creater.name",
                "item:task_dispatch", "item:task_delete");
        // The filter's default values are ids: model 101, business model 111, creator 103.
        assertTrue(shown.contains("[filter column] model.name = 101") && shown.contains("[filter column] bizmodel.name = 111")
                && shown.contains("[filter column] creater.name = 103"), shown.toString());
        // Neither click may fail or throw in beforeItemClick; the refusals come from itemClick or
        // as an error tip.
        assertTrue(shown.stream().noneMatch(s -> s.startsWith("[exception] beforeItemClick") || s.startsWith("[failed]")), shown.toString());
        assertTrue(shown.contains("[error] 请选中一条任务进行下达。"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: 请选择要删除的任务。"), shown.toString());
    }

    @Test
    void dispatchHandsThePackagesTasksToTheSelectedOrganisation() throws Exception {
        // The first dispatch has no row selected and gives a tip. The second dispatches row 0.
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskDispatchPlugin", "eb_taskdispatch", "bgmd",
                "data:src/test/resources/runner/tasks/dispatch.txt", "KEY_MODEL_ID=101", "bizmodel=111", "TASKPACK=501L", "item:dispatch",
                "rows:entryentity=0", "item:dispatch");
        assertTrue(shown.contains("[tip] 请选择任务执行数据行。"), shown.toString());
        assertTrue(shown.contains("[success] 任务下达成功。"), shown.toString());
        // row 0 is Branch (the rows are listed by org number, descending): both tasks of the package go to it, for user 8
        List<String> dispatched = Store.find("eb_taskorg", null, "taskid", 0).stream()
                .map(o -> o.getLong("taskid") + "/" + o.getLong("distorg") + "/" + o.getString("taskstatus") + "/"
                        + o.getDynamicObjectCollection("executors").get(0).getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        // Each record is "taskid/distorg/taskstatus/first executor". Both tasks go to org 1002
        // with status "1" and user 8.
        assertEquals(List.of("601/1002/1/8", "602/1002/1/8"), dispatched);
        assertTrue(shown.stream().anyMatch(r -> r.startsWith("[grid row] entryentity[0]") && r.contains("org=1002") && r.contains("taskstatus=1")), shown.toString());
        // The row not dispatched, org 1001, keeps status "0".
        assertTrue(shown.stream().anyMatch(r -> r.startsWith("[grid row] entryentity[1]") && r.contains("org=1001") && r.contains("taskstatus=0")), shown.toString());
        // 取消下达 of Branch: its dispatch records gone, its row back to saved
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.task.BgTaskDispatchPlugin", "eb_taskdispatch", "bgmd",
                "KEY_MODEL_ID=101", "bizmodel=111", "TASKPACK=501L", "rows:entryentity=0", "item:canceldispatch");
        assertTrue(shown.contains("[success] 取消“任务下达”成功。"), shown.toString());
        // The cancel removes every eb_taskorg record, not just some.
        assertEquals(List.of(), Store.find("eb_taskorg", null, null, 0));
        assertTrue(shown.stream().anyMatch(r -> r.startsWith("[grid row] entryentity[0]") && r.contains("org=1002") && r.contains("taskstatus=0")), shown.toString());
    }

    @Test
    void orgsPickedForADispatchRowTakeItsPlace() throws Exception {
        java.nio.file.Path orgs = java.nio.file.Files.createTempFile("orgs", ".txt");
        // Both picked orgs carry executor user 1 in their own records.
        java.nio.file.Files.writeString(orgs, "epm_entitymembertree|id=1003|model=@epm_model:101|number=E03|name=ml:Plant|executor=@bos_user:1\n"
                + "epm_entitymembertree|id=1004|model=@epm_model:101|number=E04|name=ml:Shop|executor=@bos_user:1\n");
        // Row 0 is selected, and the org picker's closing returns 1003 and 1004 to replace it.
        List<String> shown = run(BgTaskDispatchPlugin.class.getName(), "eb_taskdispatch", "bgmd", "data:src/test/resources/runner/tasks/dispatch.txt",
                "data:" + orgs, "KEY_MODEL_ID=101", "bizmodel=111", "TASKPACK=501L", "rows:entryentity=0", "closed:org=rows:1003,1004");
        // Branch's row (user 8) is replaced by Plant, which keeps its executor, and Shop; Head office follows; no blank rows
        List<String> rows = shown.subList(shown.indexOf("[event] closed:org=rows:1003,1004"), shown.size()).stream()
                .filter(r -> r.startsWith("[grid row] entryentity[")).collect(Collectors.toList());
        assertEquals(3, rows.size(), rows.toString());
        // Plant's row carries user 8, the replaced row's executor, not the user 1 of its own
        // record.
        assertTrue(rows.get(0).contains("name=Plant") && rows.get(0).contains("executors=[{fbasedataid=bos_user{id=8,"), rows.toString());
        assertTrue(rows.get(1).contains("name=Shop") && rows.get(2).contains("name=Head office"), rows.toString());
    }

    @Test
    void dispatchPageOpenedWithoutAPackageOpens() throws Exception {
        // No TASKPACK parameter: the page must still open, without any failed step.
        List<String> shown = run(BgTaskDispatchPlugin.class.getName(), "eb_taskdispatch", "bgmd", "data:src/test/resources/runner/tasks/dispatch.txt",
                "KEY_MODEL_ID=101", "bizmodel=111");
        assertTrue(shown.contains("[opened] eb_taskdispatch") && shown.stream().noneMatch(r -> r.startsWith("[failed]")), shown.toString());
    }

    @Test
    void aNewPackageNeedsAFreeWellFormedCatalog() throws Exception {
        // Three saves. "Plan-A" is refused for its hyphen. "Plan" is refused because a catalog of
        // that name exists for the same period, version and data type. "Forecast" is saved.
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskPackagePlugin", "eb_tasklist", "bgmd", "data:src/test/resources/runner/tasks/dispatch.txt",
                "kind:base", "MODEL=json:{\"id\":101}", "bizmodel=json:{\"id\":111}", "change:catalog=ml:Plan-A", "change:year=1201", "change:version=1401",
                "change:datatype=1301", "op:save", "change:catalog=ml:Plan", "op:save", "change:catalog=ml:Forecast", "op:save");
        // Each refusal appears once, in order; the third save gives no tip.
        assertEquals(List.of("[tip] 分类只允许为英文、中文、数字的组合", "[tip] 同一期间、版本、数据类型下已存在相同名称的任务分类。"),
                shown.stream().filter(l -> l.startsWith("[tip]")).collect(Collectors.toList()));
        // Package 501 comes from the data file and is left out; the one new package is what the
        // last save stored.
        assertEquals(List.of("Forecast Budget-Forecast-Version 1"), Store.find("eb_tasklist", new kd.bos.orm.query.QFilter("id", "!=", 501L), null, 0).stream()
                .map(p -> p.getString("catalog") + " " + p.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void aPackageCopiedUnderAFreeCatalogTakesItsSubTasks() throws Exception {
        // The copy first keeps the source's catalog and is refused as a duplicate. Renamed to
        // Forecast, it is saved, and back: returns to the list.
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", "eb_tasklist", "bgmd", "data:src/test/resources/runner/tasks/dispatch.txt",
                "data:src/test/resources/runner/tasks/taskcopy.txt", "filter:model.name,bizmodel.name,year.name,creater.name", "rows:task_list=0", "item:task_copy",
                "child:kd.epm.eb.formplugin.task.BgTaskPackagePlugin", "op:save", "change:catalog=ml:Forecast", "op:save", "back:");
        assertTrue(shown.contains("[tip] 同一期间、版本、数据类型下已存在相同名称的任务分类。") && shown.contains("[success] 复制成功"), shown.toString());
        assertTrue(shown.stream().noneMatch(s -> s.startsWith("[failed]")), shown.toString());
        long copy = Store.find("eb_tasklist", new kd.bos.orm.query.QFilter("catalog", "=", "Forecast"), null, 0).get(0).getLong("id");
        // The copy's sub-tasks are listed by taskseq: both of the source's, in its order.
        assertEquals(List.of("Fill report", "Review report"), Store.find("eb_task", new kd.bos.orm.query.QFilter("tasklist", "=", copy), "taskseq", 0).stream()
                .map(t -> t.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void subTasksOfAnExpandedPackageAreDeletedOrClosedOnlyWhenNothingHoldsThem() throws Exception {
        // the package's rows: T12 (T13 relies on it), T11 (dispatched), T13 (a task flow's node), T14
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", "eb_tasklist", "bgmd",
                "data:src/test/resources/runner/tasks/subtasks.txt", "filter:model.name,bizmodel.name,year.name,creater.name", "expand:task_list=0",
                "rows:task_list=1", "item:task_delete", "rows:task_list=2", "item:task_delete", "rows:task_list=3", "item:task_delete",
                "rows:task_list=4", "item:task_delete", "confirm:Yes", "rows:task_list=1", "item:task_close", "confirm:Yes");
        assertEquals(List.of("[tip] 当前选择的任务已被其他任务引用，不允许删除。", "[tip] 当前选择的任务已下达，不允许删除。",
                "[tip] 当前选择的任务已经被任务执行顺序引用，不允许删除。"), shown.stream().filter(s -> s.startsWith("[tip]")).collect(Collectors.toList()));
        assertTrue(shown.contains("[success] 删除成功") && shown.contains("[success] 任务关闭成功"), shown.toString());
        assertTrue(shown.contains("[confirm] 子任务“Cost input”是子任务“Sign off”的前置任务，确认关闭？"), shown.toString());
        // Afterwards only 712 is closed, and the deleted task no longer appears among the ids.
        assertEquals(List.of("711/0", "712/1", "713/0"), Store.find("eb_task", null, "id", 0).stream()
                .map(t -> t.getLong("id") + "/" + t.getString("isclosed")).collect(Collectors.toList()));
    }

    @Test
    void subTaskPageRefusesATakenNameAndSavesTheSubTaskWithItsTemplate() throws Exception {
        List<String> shown = run(BgSubTaskEditPlugin.class.getName(), "eb_taskcreate", "bgmd", "data:src/test/resources/runner/tasks/dispatch.txt",
                "data:src/test/resources/runner/tasks/subtaskedit.txt", "model=101", "busmodel=111", "taskPackageId=501L", "subTaskId=602L", "status=EDIT",
                "change:childname=ml:Fill report", "click:btn_save", "change:childname=ml:Check report", "click:btn_save", "tree:1702", "click:moveto", "click:btn_save",
                "click:addsubtask", "change:childname=ml:Sign off", "tree:1701", "click:moveto", "click:btn_save",
                "listbox:listbox=601", "change:childname=ml:Fill report 2", "listbox:listbox=602"); // a changed sub-task is checked before the switch
        // Switching to 601 shows its stored name. Editing it and switching to 602 checks the
        // edited sub-task first, giving the last template error.
        assertTrue(shown.subList(shown.indexOf("[event] listbox:listbox=601"), shown.size()).contains("[value] childname = Fill report"), shown.toString());
        assertEquals(List.of("[error] 当前任务包下已存在该子任务名称。", "[error] 请选择要关联的报表模板。", "[success] 保存成功", "[success] 保存成功", "[error] 请选择要关联的报表模板。"),
                shown.stream().filter(s -> s.startsWith("[error]") || s.startsWith("[success]") || s.startsWith("[failed]")).collect(Collectors.toList()));
        assertEquals(List.of("Fill report", "Check report", "Sign off"), Store.find("eb_task", null, "taskseq", 0).stream().map(t -> t.getString("name")).collect(Collectors.toList()));
        // The template link is read from its table: sub-task 602 links to exactly one template,
        // 1702.
        assertEquals(List.of(1702L), kd.bos.db.DB.query(null, "select ftemplateid from t_eb_taskreftemplate where fid = ?", new Object[] {602L}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        }));
    }

    /**
     * My tasks opened under bgm, the page's app (the licence refuses it: it is checked under bgm and bgrp), then the page's
     * handlers past preOpenForm on the runner's view of it.
     */
    static BgTaskExecutePlugin myTasks(HostRunner runner, String... data) throws Exception {
        // Opened under app bgm, the page is refused by the licence, so the runner's own run stops
        // before the page's handlers.
        List<String> args = new ArrayList<>(List.of(BgTaskExecutePlugin.class.getName(), "eb_executetask", "bgm"));
        args.addAll(List.of(data));
        List<String> shown = runner.run(args.toArray(new String[0]));
        // The refusal must be the last line. Only then is a page built and opened directly, past
        // preOpenForm.
        assertEquals("[refused] No licence for app bgm, object eb_reportqueryprocess (licence stand-in: every check is refused).", shown.get(shown.size() - 1));
        BgTaskExecutePlugin page = new BgTaskExecutePlugin();
        // No data entity is passed; the page loads what it needs from the store.
        BehindTheLicence.open(BehindTheLicence.page(runner, "eb_executetask"), null, page);
        return page;
    }

    @Test
    void myTasksListsTheReportsOfTheClickedOrganisation() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        BgTaskExecutePlugin page = myTasks(runner, "data:src/test/resources/runner/templates/mytasks.txt");
        // Output before the click is skipped; only lines after this index are checked.
        int clicked = runner.shown().size();
        BehindTheLicence.tree((RunnerView) page.getView(), "501_1001_2");
        List<String> shown = runner.shown();
        List<String> rows = shown.subList(clicked, shown.size()).stream()
                .filter(s -> s.startsWith("[entry row] entryentity")).collect(Collectors.toList());
        assertEquals(2, rows.size(), shown.toString());
        assertTrue(rows.get(0).contains("ls_reportname=Income statement") && rows.get(0).contains("ls_taskstate=underway"), rows.toString());
        assertTrue(rows.get(1).contains("ls_reportname=Cost sheet") && rows.get(1).contains("ls_taskstate=completed"), rows.toString());
        assertTrue(rows.stream().allMatch(r -> r.contains("ls_orgname=Head office") && r.contains("ls_year=FY2026")), rows.toString());
        // the status labels count the clicked organisation's rows by state: both under all; the cost sheet made incomplete, clicked again
        List<String> labels = shown.subList(clicked, shown.size()).stream().filter(s -> s.startsWith("[control data] lab_")).collect(Collectors.toList());
        // Each click shows eight status labels. Of the last eight, the first is lab_all and the
        // last lab_incomplete: 2 rows, none incomplete.
        assertEquals(List.of("[control data] lab_all text 2", "[control data] lab_incomplete text 0"), List.of(labels.get(labels.size() - 8), labels.get(labels.size() - 1)));
        kd.bos.dataentity.entity.DynamicObject costSheet = Store.byId("eb_reportprocess", 902L);
        costSheet.set("status", "incomplete");
        Store.save(costSheet);
        // Another node is clicked first, so the last click selects Head office anew and its counts
        // are rebuilt from the store, including the cost sheet's new status.
        BehindTheLicence.tree((RunnerView) page.getView(), "501_1002_2");
        BehindTheLicence.tree((RunnerView) page.getView(), "501_1001_2");
        shown = runner.shown();
        // Still 2 rows in all, now 1 incomplete, and 0 in each other state.
        assertEquals(List.of("[control data] lab_all text 2", "[control data] lab_notprepared text 0", "[control data] lab_prepared text 0",
                "[control data] lab_submitted text 0", "[control data] lab_checked text 0", "[control data] lab_overdue text 0",
                "[control data] lab_readonly text 0", "[control data] lab_incomplete text 1"), shown.subList(shown.size() - 8, shown.size()));
    }

    @Test
    void monitorExportsTheSelectedOrganisationWithItsSubtree() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskMonitoringNewPlugin", "eb_taskmonitor", "bgmd",
                "data:src/test/resources/runner/tasks/monitor.txt", "filter:model.name,task.name", "search:task.name",
                "rows:orgtreeentryentity=0", "item:export");
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[client action] download "), shown.toString());
        List<String> names = new ArrayList<>();
        // The download key follows the prefix. The file is read back from the temp file cache as
        // an xlsx workbook.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(last.substring("[client action] download ".length()));
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            book.getSheetAt(0).forEach(r -> names.add(r.getCell(0).getStringCellValue() + "/" + r.getCell(1).getStringCellValue()));
        }
        // Row 0 holds headers. The total, 3, is Head office's 2 plus Branch's 1.
        assertEquals(List.of("name/all", "All entities/3", "Head office/2", "Branch/1"), names);
    }

    @Test
    void monitorCountsTheProcessesOfEachOrganisationByState() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskMonitoringNewPlugin", "eb_taskmonitor", "bgmd",
                "data:src/test/resources/runner/tasks/monitor.txt", "filter:model.name,task.name", "search:task.name", "tab:tabap=tasktabpage");
        assertTrue(shown.contains("[filter column] task.name = [501]"), shown.toString());
        List<String> rows = shown.stream().filter(s -> s.startsWith("[grid row] orgtreeentryentity")).collect(Collectors.toList());
        assertEquals(3, rows.size(), shown.toString());
        // The top row sums its organisations, for example all 3 = 2 + 1, nostart 1 = 0 + 1,
        // overdue 1 = 0 + 1.
        assertTrue(rows.get(0).contains("name=All entities, all=3, nostart=1, startting=1, commited=1") && rows.get(0).contains("overdue=1"), rows.toString());
        assertTrue(rows.get(1).contains("name=Head office, all=2, nostart=0, startting=1, commited=1") && rows.get(1).contains("overdue=0"), rows.toString());
        assertTrue(rows.get(2).contains("name=Branch, all=1, nostart=1") && rows.get(2).contains("overdue=1, readonly=0, finishrate=0.00%, id=1002, pid=1000"), rows.toString());
        // the task tab: package, organisation, task
        List<String> tasks = shown.stream().filter(s -> s.startsWith("[grid row] tasktreeentryentity")).map(s -> s.replaceAll(", incomplete1.*", ""))
                .collect(Collectors.toList());
        // The tree is package, then each organisation, then its tasks. Head office's 2 is Fill
        // report's 1 plus Review report's 1.
        assertEquals(List.of("[grid row] tasktreeentryentity[0] {name1=Annual budget, all1=3, nostart1=1, startting1=1, commited1=1",
                "[grid row] tasktreeentryentity[1] {name1=Head office, all1=2, nostart1=0, startting1=1, commited1=1",
                "[grid row] tasktreeentryentity[2] {name1=Fill report, all1=1, nostart1=0, startting1=1, commited1=0",
                "[grid row] tasktreeentryentity[3] {name1=Review report, all1=1, nostart1=0, startting1=0, commited1=1",
                "[grid row] tasktreeentryentity[4] {name1=Branch, all1=1, nostart1=1, startting1=0, commited1=0",
                "[grid row] tasktreeentryentity[5] {name1=Review report, all1=1, nostart1=1, startting1=0, commited1=0"), tasks);
        // the detail list: the package's task processes, one row each
        List<String> processes = run("kd.epm.eb.formplugin.task.BgTaskMontorProcessPlugin", "eb_taskmonitorprocess", "bgmd", "data:src/test/resources/runner/tasks/monitor.txt",
                "taskProcessFilter={\"targetStatus\":\"ALL\",\"taskPackageIds\":[501],\"orgIds\":[],\"taskIds\":[]}").stream()
                .filter(s -> s.startsWith("[grid row] entryentity")).map(s -> s.replaceAll(", orgnumber.*", "")).collect(Collectors.toList());
        assertEquals(List.of("[grid row] entryentity[0] {tasklistname=Annual budget, taskname=Fill report, subtaskstatus=0, orgname=Head office, state=underway, taskid=601",
                "[grid row] entryentity[1] {tasklistname=Annual budget, taskname=Review report, subtaskstatus=0, orgname=Head office, state=completed, taskid=602",
                "[grid row] entryentity[2] {tasklistname=Annual budget, taskname=Review report, subtaskstatus=0, orgname=Branch, state=unstarted, taskid=602"), processes);
    }

    @Test
    void submitDetailListsTheSelectedReportsWithTheirReportStatus() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        BgTaskExecutePlugin page = myTasks(runner, "data:src/test/resources/runner/templates/mytasks.txt");
        RunnerView view = (RunnerView) page.getView();
        BehindTheLicence.tree(view, "501_1001_2");
        BehindTheLicence.item(page, "submits1");
        // Without a selected row the submit detail refuses with a tip.
        assertTrue(runner.shown().contains("[tip] 请选择一行数据。"), runner.shown().toString());
        // Both rows of Head office are selected before the second click.
        BehindTheLicence.rows(view, "entryentity", 0, 1);
        BehindTheLicence.item(page, "submits1");
        BgTaskSubmitDetailPlugin detail = new BgTaskSubmitDetailPlugin();
        RunnerView dialog = BehindTheLicence.child(runner, view);
        int opened = runner.shown().size();
        BehindTheLicence.open(dialog, null, detail);
        // the two task processes, each with the status of its report process
        List<String> rows = runner.shown().subList(opened, runner.shown().size()).stream().filter(s -> s.startsWith("[grid row] entryentity"))
                .map(s -> s.replaceAll(", taskid=.*", "")).collect(Collectors.toList());
        // Rows are compared up to ", taskid=". The cost sheet comes first here, though the task
        // list shows the income statement first.
        assertEquals(List.of("[grid row] entryentity[0] {reportname=Cost sheet, orgname=Head office, status=completed",
                "[grid row] entryentity[1] {reportname=Income statement, orgname=Head office, status=underway"), rows);
    }

    @Test
    void batchCommitHandsTheSelectedReportsToTheSubmitDialog() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        BgTaskExecutePlugin page = myTasks(runner, "data:src/test/resources/runner/templates/mytasks.txt");
        RunnerView view = (RunnerView) page.getView();
        BehindTheLicence.tree(view, "501_1001_2");
        // The first batch_commit has no row and gives a tip; row 0 is then selected.
        BehindTheLicence.item(page, "batch_commit");
        BehindTheLicence.rows(view, "entryentity", 0);
        BehindTheLicence.item(page, "batch_commit");
        List<String> shown = runner.shown();
        assertTrue(shown.contains("[tip] 请选择报表。"), shown.toString());
        String dialog = shown.stream().filter(l -> l.startsWith("[show form] FormShowParameter{formId=bgm_dimrangeselect")).findFirst().orElse("");
        // The dialog's rptinfo value is taken from the show-form line with a regex and
        // deserialized.
        String rptInfo = dialog.replaceAll(".*rptinfo=([A-Za-z0-9+/=]+).*", "$1");
        kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo info = kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(rptInfo);
        // row 0 of Head office in Annual budget: the income statement of task 601
        assertEquals(1, info.getRptTemps().size(), dialog);
        kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp temp = info.getRptTemps().get(0);
        // Report process 901, template 801, org 1001, sub-task 601.
        assertEquals(List.of(901L, 801L, 1001L, 601L), List.of(temp.getRptId(), temp.getTempId(), temp.getOrgId(), temp.getSubTaskId()));
        assertEquals(List.of(101L, 1201L, 1301L, 1401L), List.of(info.getSubmitDims().getModelId(), info.getSubmitDims().getYearPeriodId(),
                info.getSubmitDims().getDataTypeId(), info.getSubmitDims().getVersionId()));
    }

    @Test
    void submitDialogCreatesTheApprovalBillOfTheSelectedReportAndSubmitsIt() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        BgTaskExecutePlugin page = myTasks(runner, "data:src/test/resources/runner/templates/mytasks.txt");
        RunnerView view = (RunnerView) page.getView();
        // The report node is clicked before any bill exists, so btn_attachement is enabled at this
        // point, as checked further down.
        BehindTheLicence.tree(view, "702_801_4");
        BehindTheLicence.tree(view, "501_1001_2");
        BehindTheLicence.rows(view, "entryentity", 0);
        BehindTheLicence.item(page, "batch_commit");
        // the submit dialog (no licence check guards it), the page's child page
        RunnerView dialog = BehindTheLicence.child(runner, view);
        kd.epm.eb.formplugin.approveBill.DimRangeSelect range = new kd.epm.eb.formplugin.approveBill.DimRangeSelect();
        BehindTheLicence.open(dialog, null, range);
        BehindTheLicence.click(range, "btnok");
        List<String> shown = runner.shown();
        assertTrue(shown.contains("[value] orgtext = E01 (Head office)VALUE_50"), shown.toString());
        assertTrue(shown.contains("[grid row] tempentry[0] {tempnumber=801, taskname=Fill report, temporg=1001, status=UNDERWAY}"), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> bills = Store.find("eb_approvebill", null, null, 0);
        assertEquals(1, bills.size());
        kd.bos.dataentity.entity.DynamicObject bill = bills.get(0);
        // A new bill has status "A". After submit it must be "B".
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(List.of(901L), bill.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getDynamicObject("reportprocess").getLong("id")).collect(Collectors.toList()));
        String id = String.valueOf(bill.getPkValue());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] BillShowParameter{formId=eb_approvebill") && l.contains("pkId=" + id)
                && l.contains("from=dimrangeselect")), shown.toString());
        // the bill's form, opened so (behind the licence under bgm too), submits it and returns the result to the dialog
        HostRunner billRunner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        List<String> refused = billRunner.run("kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin", "eb_approvebill", "bgm", "pkId=" + id, "from=dimrangeselect");
        assertTrue(refused.get(refused.size() - 1).startsWith("[refused] No licence for app bgm"), refused.toString());
        RunnerView billView = BehindTheLicence.page(billRunner, "eb_approvebill");
        ((kd.bos.bill.BillShowParameter) billView.getFormShowParameter()).setPkId(id);
        billView.getFormShowParameter().setStatus(kd.bos.bill.OperationStatus.VIEW);
        kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin edit = new kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin();
        BehindTheLicence.open(billView, Store.recordOfId(id), edit);
        BehindTheLicence.operate(edit, "submit");
        List<String> submitted = billRunner.shown();
        // Submitting must return a submitResult to the dialog that opened the bill.
        assertTrue(submitted.contains("[operation] submit") && submitted.stream().anyMatch(l -> l.startsWith("[return data] {submitResult=")), submitted.toString());
        assertEquals("B", Store.byId("eb_approvebill", bill.getPkValue()).getString("billstatus"));
        // the report opened again: its bill is in approval, so its attachments can't be edited (they could before)
        assertTrue(shown.contains("[enable] true: btn_attachement"), shown.toString());
        HostRunner again = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // No data files and no clear: the reopened page sees the bill stored above, now in
        // approval.
        BgTaskExecutePlugin reopened = myTasks(again);
        BehindTheLicence.tree((RunnerView) reopened.getView(), "702_801_4");
        assertTrue(again.shown().contains("[enable] false: btn_attachement") && again.shown().stream().noneMatch(l -> l.startsWith("[exception]") || l.startsWith("[failed]")),
                again.shown().toString());
    }

    /**
     * Cross-checks from my tasks (behind the licence): examine_check, a later request on Head office's opened income statement, computes the
     * model's two checks bound to its template on the report's cells, stores their results of the report process and shows the outcome;
     * the results page then lists them.
     */
    @Test
    void examineCheckComputesTheTemplatesChecksOnTheReportsCellsAndStoresTheirResults() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // The rules file adds the model's two checks bound to the template, along with the cell
        // data they read.
        BgTaskExecutePlugin page = myTasks(runner, "data:src/test/resources/runner/templates/mytasks.txt", "data:src/test/resources/runner/rules/examinecheck.txt");
        RunnerView view = (RunnerView) page.getView();
        BehindTheLicence.tree(view, "702_801_4");
        int clicked = runner.shown().size();
        BehindTheLicence.item(BehindTheLicence.request(view, page), "examine_check");
        // First true, then a failure tip and false, in this order.
        assertEquals(List.of("[return data] true", "[tip] 勾稽检查未通过。", "[return data] false"), runner.shown().subList(clicked, runner.shown().size()));
        // Revenue 120 >= 100 passes; Revenue 120 >= Cost 150 fails, open to an annotation (Branch's Revenue 40 is not the report's)
        assertEquals(List.of("E11 1", "E12 4"), Store.find("eb_examine_result_report", new kd.bos.orm.query.QFilter("reportprocess", "=", 901L), "id", 0)
                .stream().map(r -> r.getString("examine.number") + " " + r.getInt("status")).collect(Collectors.toList()));
        // A separate runner opens the results page for report process 901; its cross-check child
        // is opened too.
        List<String> listed = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.examine.ExamineResultPlugin",
                "eb_examine_result", "eb", "model=101L", "examineCheckReport=[{\"reportProcessId\":901}]", "child:kd.epm.eb.formplugin.examine.ExamineCrossPlugin");
        assertTrue(listed.stream().anyMatch(l -> l.startsWith("[control data] customcontrolap") && l.matches(".*\"examineNumber\":\"E11\".*\"result\":1.*\"examineNumber\":\"E12\".*\"result\":4.*")),
                listed.toString());
        // examine_remark runs the checks again (their results replaced, not doubled) and shows them in the report's panel
        BehindTheLicence.item(BehindTheLicence.request(view, page), "examine_remark");
        List<String> remarked = runner.shown().subList(runner.shown().size() - 2, runner.shown().size());
        assertTrue(remarked.get(0).equals("[visible] true: showbizrulepanel") && remarked.get(1).contains("formId=eb_examine_cross")
                && remarked.get(1).contains("\"runnerText\":\"reportprocess in [901]\""), remarked.toString());
        assertEquals(2, Store.find("eb_examine_result_report", new kd.bos.orm.query.QFilter("reportprocess", "=", 901L), "id", 0).size());
    }

    /**
     * Report import, from the task page (behind the licence, tried from behind it): its import dialog returns the uploads (here none),
     * the page dispatches the import task, which succeeds; a click on the finished task opens the user's import and export log.
     */
    @Test
    void theImportDialogsUploadsRunTheImportTask() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        BgTaskExecutePlugin page = myTasks(runner, "data:src/test/resources/runner/templates/mytasks.txt");
        // The dialog's callback carries no uploaded files ("[]"), and the page still dispatches an
        // import task.
        page.closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(page, "importData",
                com.alibaba.fastjson.JSON.parse("{\"fileUrl\":\"[]\",\"customParams\":{}}")));
        // Clicking the last job form stands in for a click on the finished task, which opens the
        // import and export log.
        kd.bos.schedule.form.JobForm.clickLast(page.getView().getMainView()).click(new kd.bos.schedule.form.event.ClickEventArgs());
        List<String> shown = runner.shown();
        assertTrue(shown.contains("[success] 导入成功。"), shown.toString());
        // The log list is filtered to the current user, creater 1.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] ListShowParameter{billFormId=eb_exportfilelist") && l.contains("creater = 1")), shown.toString());
    }

    @Test
    void reminderDialogSendsTheFilledMessageToTheExecutors() throws Exception {
        // SENT is static and keeps messages across tests, so it is cleared first.
        MessageCenterServiceHelper.SENT.clear();
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskPersonRemindNewPlugin", "eb_taskmessage_send", "bgmd",
                "data:src/test/resources/runner/tasks/dispatch.txt", "parentParamsValues=[{\"receiver\":\"8\",\"modelId\":\"101\",\"catalog\":\"Plan\",\"taskname\":\"Fill\","
                        + "\"org.name\":\"Branch\",\"model.name\":\"Budget model\",\"id\":\"a1\"},{\"receiver\":\"1\",\"modelId\":\"101\",\"catalog\":\"Plan\","
                        + "\"taskname\":\"Review\",\"org.name\":\"Head office\",\"model.name\":\"Budget model\",\"id\":\"a2\"}]", "click:btnok");
        assertTrue(shown.contains("[return data] taskmessageremin"), shown.toString());
        assertEquals(2, MessageCenterServiceHelper.SENT.size());
        // The first message goes only to receiver 8, the second only to receiver 1: one message
        // per row.
        assertEquals(List.of(8L), MessageCenterServiceHelper.SENT.get(0).getUserIds());
        String content = String.valueOf(MessageCenterServiceHelper.SENT.get(0).getContent());
        assertTrue(content.startsWith("Budget model（") && content.contains("下的Branch（") && content.contains("-Plan-") && content.contains("的Fill任务"), content);
        // each organisation's message names its own organisation and task
        assertEquals(List.of(1L), MessageCenterServiceHelper.SENT.get(1).getUserIds());
        content = String.valueOf(MessageCenterServiceHelper.SENT.get(1).getContent());
        assertTrue(content.contains("下的Head office（") && content.contains("的Review任务"), content);
    }

    @Test
    void aTimedReminderPlansOneJobPerReceiverAndNeedsTenMinutes() throws Exception {
        MessageCenterServiceHelper.SENT.clear();
        String params = "parentParamsValues=[{\"receiver\":\"8\",\"modelId\":\"101\",\"catalog\":\"Plan\",\"taskname\":\"Fill\","
                + "\"org.name\":\"Branch\",\"model.name\":\"Budget model\",\"id\":\"a1\"},{\"receiver\":\"1\",\"modelId\":\"101\",\"catalog\":\"Plan\","
                + "\"taskname\":\"Review\",\"org.name\":\"Head office\",\"model.name\":\"Budget model\",\"id\":\"a2\"}]";
        // Taken before the run; the plan's start must come more than ten minutes after it.
        long now = System.currentTimeMillis();
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskPersonRemindNewPlugin", "eb_taskmessage_send", "bgmd",
                "data:src/test/resources/runner/tasks/dispatch.txt", params, "change:datetiming=true", "click:btnok");
        // A timed reminder sends nothing now.
        assertTrue(shown.contains("[return data] success") && MessageCenterServiceHelper.SENT.isEmpty(), shown.toString());
        // a plan per receiver, starting at the form's time (now + 11 minutes), of a job that sends that receiver's message
        List<String> planned = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject plan : Store.find("sch_schedule", null, null, 0)) {
            // Ten minutes is 10 * 60 * 1000 = 600000 ms.
            assertTrue(((java.util.Date) plan.get("starttime")).getTime() > now + 10 * 60 * 1000, String.valueOf(plan));
            // Job parameters hold the receiver ids and the message as base64 serialized values.
            java.util.Map<String, Object> job = (java.util.Map<String, Object>) plan.getDynamicObject("job").get("params");
            assertEquals(MessageCalTaskNew.class.getName(), plan.getDynamicObject("job").getString("taskclassname"));
            planned.add(SerializationUtils.deSerializeFromBase64((String) job.get("executorid")) + " "
                    + SerializationUtils.deSerializeFromBase64((String) job.get("message")));
        }
        assertEquals(2, planned.size(), planned.toString());
        assertTrue(planned.stream().anyMatch(p -> p.startsWith("[8] ") && p.contains("下的Branch（"))
                && planned.stream().anyMatch(p -> p.startsWith("[1] ") && p.contains("下的Head office（")), planned.toString());

        // A time already past is refused as less than ten minutes ahead. run cleared the store, so
        // an empty schedule means this run planned nothing.
        shown = run("kd.epm.eb.formplugin.task.BgTaskPersonRemindNewPlugin", "eb_taskmessage_send", "bgmd",
                "data:src/test/resources/runner/tasks/dispatch.txt", params, "change:datetiming=true", "change:datetimefield=2026-01-01", "click:btnok");
        assertTrue(shown.contains("[exception] click: 开始时间比当前时间少于10分钟，请重新设置。"), shown.toString());
        assertTrue(Store.find("sch_schedule", null, null, 0).isEmpty());
    }

    @Test
    void aReminderPlannedDaysAheadEndsAfterItStarts() throws Exception {
        run("kd.epm.eb.formplugin.task.BgTaskPersonRemindNewPlugin", "eb_taskmessage_send", "bgmd", "data:src/test/resources/runner/tasks/dispatch.txt",
                "parentParamsValues=[{\"receiver\":\"8\",\"modelId\":\"101\",\"catalog\":\"Plan\",\"taskname\":\"Fill\","
                        + "\"org.name\":\"Branch\",\"model.name\":\"Budget model\",\"id\":\"a1\"}]",
                "change:datetiming=true", "change:datetimefield=2099-01-01", "click:btnok");
        kd.bos.dataentity.entity.DynamicObject plan = Store.find("sch_schedule", null, null, 0).get(0);
        assertTrue(plan.getDate("endtime").after(plan.getDate("starttime")), String.valueOf(plan));
    }

    @Test
    void dashboardRemindsTheExecutorsOfTheSelectedOrganisations() throws Exception {
        MessageCenterServiceHelper.SENT.clear();
        List<String> shown = run(BgTaskMonitoringNewPlugin.class.getName(), "eb_taskmonitor", "bgmd", "data:src/test/resources/runner/tasks/monitor.txt",
                "data:src/test/resources/runner/tasks/remindentity.txt", "filter:model.name,task.name", "search:task.name", "item:message",
                "child:" + BgTaskSupervisionRemindPlugin.class.getName(), "click:btnok", "rows:entryentity=1", "click:btnok",
                "child:" + BgTaskSupervisionSetPlugin.class.getName(), "change:message=Hurry-up", "click:noteremind", "back:", "back:");
        assertTrue(shown.contains("[exception] click: 请选择任务编制主体。") && shown.contains("[success] 消息发送成功。"), shown.toString());
        // Branch's row selected: only its executor, user 8
        assertEquals(List.of(8L), MessageCenterServiceHelper.SENT.get(0).getUserIds());
        assertEquals("Hurry-up", MessageCenterServiceHelper.SENT.get(0).getContent());
    }

    @Test
    void reminderTaskSendsToEveryReceiver() throws Exception {
        MessageCenterServiceHelper.SENT.clear();
        // A LinkedHashSet keeps 1001 before 1002, so the receivers' order is fixed for the
        // assertion.
        String executors = SerializationUtils.serializeToBase64(new java.util.LinkedHashSet<>(List.of("1001", "1002")));
        List<String> shown = run(MessageCalTaskNew.class.getName(), "schedule", "bgmd", "executorid=" + executors, "message=Please submit");
        assertTrue(shown.contains("[task] done"), shown.toString());
        assertEquals(List.of(1001L, 1002L), MessageCenterServiceHelper.SENT.get(0).getUserIds());
        assertEquals("Please submit", MessageCenterServiceHelper.SENT.get(0).getContent());
    }

    @Test
    void timedReminderIsScheduledAsAJobWithItsPlan() throws Exception {
        List<String> shown = run(BgTaskSupervisionSetPlugin.class.getName(), "eb_supervisionredmind", "bgm", "receivers=[\"8\",\"9\"]",
                "change:datetiming=true", "change:message=Please", "change:datetimefield=2099-01-01", "click:noteremind");
        assertTrue(shown.contains("[success] 消息发送成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject job = Store.find("sch_job", null, null, 0).get(0);
        // This dialog schedules MessageCalTask, not MessageCalTaskNew, under app bgm with type
        // sms.
        assertEquals("kd.epm.eb.formplugin.task.MessageCalTask", job.getString("taskclassname"));
        assertEquals("bgm", job.getString("appid"));
        java.util.Map<?, ?> params = (java.util.Map<?, ?>) job.get("params");
        assertEquals("sms", params.get("type"));
        assertEquals("Please", String.valueOf(params.get("message")));
        kd.bos.dataentity.entity.DynamicObject plan = Store.find("sch_schedule", null, null, 0).get(0);
        assertEquals(job, plan.get("job"));
        // The start falls on the chosen day, read in the default time zone.
        assertEquals(java.time.LocalDate.of(2099, 1, 1), plan.getDate("starttime").toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        // the plan's window closes after the chosen time, and its cron fires at that time
        assertTrue(plan.getDate("endtime").after(plan.getDate("starttime")), String.valueOf(plan));
        // The cron fields are second 0, minute 0, hour 0, day-of-month 1, month 1, with
        // day-of-week unspecified: it fires at midnight of the chosen day.
        assertEquals("0 0 0 1 1 ?", plan.getString("cronexpression"));
        // a time already past → the code's message, nothing scheduled
        shown = run(BgTaskSupervisionSetPlugin.class.getName(), "eb_supervisionredmind", "bgm", "change:datetiming=true",
                "change:datetimefield=2020-01-01", "click:noteremind");
        assertTrue(shown.contains("[exception] click: 定时应晚于当前时间，请重新设置时间。"), shown.toString());
        assertTrue(Store.find("sch_job", null, null, 0).isEmpty());
    }

    @Test
    void remindDialogPlansItsTimedReminderAtTheChosenTime() throws Exception {
        List<String> shown = run(BgTaskMessageRemindPlugin.class.getName(), "eb_taskmessageremind", "bgmd", "change:datetiming=true",
                "change:datetimefield=2099-01-01", "click:btn_submt");
        assertTrue(shown.contains("[return data] success"), shown.toString());
        // the plan runs once, at 2099-01-01 00:00:00, within the day after it
        kd.bos.dataentity.entity.DynamicObject plan = Store.find("sch_schedule", null, null, 0).get(0);
        assertEquals("0 0 0 1 1 ?", plan.getString("cronexpression"));
        // The plan's window is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
        assertEquals(24L * 60 * 60 * 1000, plan.getDate("endtime").getTime() - plan.getDate("starttime").getTime(), String.valueOf(plan));
    }

    @Test
    void transferHandsTheSelectedTasksToTheReceiver() throws Exception {
        List<TaskTransferDto> tasks = new ArrayList<>();
        // Pairs of task and org: 601 at 1001 has executors 1 and 8; 602 at 1002 has executor 1.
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
                "data:src/test/resources/runner/templates/transfer.txt", taskParam, "change:receiver=9", "change:transfer_reason=ml:On leave",
                "click:btnok");
        assertTrue(shown.contains("[return data] success"), shown.toString());
        // Through the settings dialog, every executor of the transferred processes is replaced by
        // 9, user 8 included.
        for (long process : new long[] {701L, 703L}) {
            DynamicObjectCollection executors = Store.byId("eb_taskprocess", process).getDynamicObjectCollection("executors");
            assertEquals(List.of(9L), executors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
        }
        // From taskDecompose an executor must be chosen first, so OK is refused.
        shown = run("kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin", "eb_task_transfer_setting", "bgmd",
                "data:src/test/resources/runner/templates/transfer.txt", taskParam, "source=taskDecompose", "change:receiver=9", "click:btnok");
        assertTrue(shown.contains("[exception] click: 请先选择执行人"), shown.toString());
    }

    /** OK without a receiver is refused: the executors stay, none is replaced by an empty user. */
    @Test
    void transferWithoutAReceiverIsRefusedAndKeepsTheExecutors() throws Exception {
        TaskTransferDto dto = new TaskTransferDto();
        dto.setTaskId(601L);
        dto.setOrgId(1001L);
        dto.setTaskPackageName("Annual budget");
        dto.setExecutorIds("1,8");
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin", "eb_task_transfer_setting", "bgmd",
                "data:src/test/resources/runner/templates/transfer.txt", "taskParam=" + SerializationUtils.serializeToBase64(new ArrayList<>(List.of(dto))),
                "click:btnok");
        // The refusal must come without the success return data.
        assertTrue(shown.contains("[exception] click: 请先选择接收人") && !shown.contains("[return data] success"), shown.toString());
        assertEquals(List.of(1L, 8L), Store.byId("eb_taskprocess", 701L).getDynamicObjectCollection("executors").stream()
                .map(e -> e.getLong("fbasedataid_id")).sorted().collect(Collectors.toList()));
    }

    @Test
    void transferPageFindsTheExecutorsTasksAndHandsTheSelectedOnesOn() throws Exception {
        // User 1's tasks are queried, both rows selected, and handed to user 9 through the
        // settings dialog. back: returns to the transfer page.
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskTransferFormPlugin", "eb_tasktransfer", "bgmd",
                "data:src/test/resources/runner/tasks/dispatch.txt", "data:src/test/resources/runner/tasks/transferpacks.txt",
                "data:src/test/resources/runner/tasks/managers.txt", "model=101L", "change:executor=[@bos_user:1]", "query:", "rows:entryentity1=0,1",
                "item:btn_transfer", "child:kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin", "change:receiver=9", "change:transfer_reason=ml:On leave",
                "click:btnok", "back:");
        // user 1's tasks: Fill report at Head office (its report underway), Review report at Branch (its report completed)
        assertTrue(shown.contains("[value] taskid[0] = 601") && shown.contains("[value] org_name[0] = Head office")
                && shown.contains("[value] task_state_name[0] = UNDO") && shown.contains("[value] executorids[0] = 1"), shown.toString());
        assertTrue(shown.contains("[value] taskid[1] = 602") && shown.contains("[value] org_name[1] = Branch")
                && shown.contains("[value] task_state_name[1] = DONE"), shown.toString());
        assertTrue(shown.contains("[success] 转交成功。"), shown.toString());
        // user 1 is replaced by 9 in both processes; user 8 keeps the first
        assertEquals(List.of(8L, 9L), Store.byId("eb_taskprocess", 701L).getDynamicObjectCollection("executors").stream()
                .map(e -> e.getLong("fbasedataid_id")).sorted().collect(Collectors.toList()));
        assertEquals(List.of(9L), Store.byId("eb_taskprocess", 702L).getDynamicObjectCollection("executors").stream()
                .map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
    }

    @Test
    void transferPagesPackageListLeavesOutPackagesWithOnlyUnableTasksAndItsSearchNeedsAnExecutor() throws Exception {
        // f7 opens the package picker. A query with no executor only gives a tip.
        List<String> shown = run("kd.epm.eb.formplugin.task.BgTaskTransferFormPlugin", "eb_tasktransfer", "bgmd",
                "data:src/test/resources/runner/tasks/dispatch.txt", "data:src/test/resources/runner/tasks/transferpacks.txt",
                "data:src/test/resources/runner/tasks/managers.txt", "model=101L", "f7:task_package", "query:");
        // TP02 (502) has only an unable task; TP03's task is closed, not unable
        assertTrue(shown.stream().anyMatch(r -> r.startsWith("[show form] FormShowParameter{formId=bos_listf7")
                && r.contains("listFilterParameter=[model = 101, id in [501, 503]]")), shown.toString());
        // a search needs an executor
        assertTrue(shown.contains("[tip] 请选择执行人。"), shown.toString());
    }

    @Test
    void transferPageShowsEachOrganisationTheStateOfItsOwnReport() throws Exception {
        Store.clear();
        // The first run only loads the data files. The later runs use new HostRunners without a
        // clear, so the records stay.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.task.BgTaskTransferFormPlugin", "eb_tasktransfer", "bgmd",
                "data:src/test/resources/runner/tasks/dispatch.txt", "data:src/test/resources/runner/tasks/transferpacks.txt",
                "data:src/test/resources/runner/tasks/managers.txt");
        // both organisations on the income statement: Head office's report underway, Branch's completed
        for (Object[] r : new Object[][] {{"eb_taskprocess", 702L}, {"eb_reportprocess", 902L}}) {
            // Process 702 and report 902 are both put on template 801, so both organisations share
            // the income statement.
            kd.bos.dataentity.entity.DynamicObject o = Store.byId(r[0], r[1]);
            o.set("template", Store.byId("eb_templateentity", 801L));
            Store.save(o);
        }
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.task.BgTaskTransferFormPlugin",
                "eb_tasktransfer", "bgmd", "model=101L", "change:executor=[@bos_user:1]", "query:");
        assertTrue(shown.contains("[value] org_name[0] = Head office") && shown.contains("[value] task_state_name[0] = UNDO"), shown.toString());
        assertTrue(shown.contains("[value] org_name[1] = Branch") && shown.contains("[value] task_state_name[1] = DONE"), shown.toString());
    }

    @Test
    void approvingATransferBillHandsItsTasksToTheNewExecutor() throws Exception {
        // Run normally, the page is refused by the licence at preOpenForm.
        List<String> refused = run("kd.epm.eb.formplugin.task.BgMyTaskTransferRecordPlugin", "eb_task_transfer", "bgmd");
        assertTrue(refused.get(refused.size() - 1).startsWith("[refused] No licence for app bgmd"), refused.toString());
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // This run only loads the bill and its data into the store.
        runner.run("kd.epm.eb.formplugin.task.BgMyTaskTransferRecordPlugin", "eb_task_transfer", "bgmd", "data:src/test/resources/runner/templates/transfer.txt",
                "data:src/test/resources/runner/tasks/transferbill.txt");
        // the handlers past preOpenForm (where the licence refuses), on the bill of the data file (user 1 hands both tasks to user 9)
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("eb_task_transfer");
        p.setAppId("bgmd");
        p.setPageId("behind-the-licence");
        p.setPkId(2501L);
        kd.bos.runner.RunnerView view = new kd.bos.runner.RunnerView(runner, p, "eb_task_transfer");
        view.getModel().createNewData();
        Store.byId("eb_task_transfer", 2501L).getValues().forEach(view.getModel().getDataEntity()::set);
        BgMyTaskTransferRecordPlugin plugin = new BgMyTaskTransferRecordPlugin();
        plugin.setView(view);
        // The handlers are called in a page's order: listeners registered, then afterBindData.
        plugin.registerListener(new java.util.EventObject(view));
        plugin.afterBindData(new java.util.EventObject(view));
        // SENT is cleared just before the audit, so only the audit's message is counted.
        MessageCenterServiceHelper.SENT.clear();
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(plugin, "btn_audit", "btn_audit"));
        List<String> shown = runner.shown();
        assertTrue(shown.contains("[success] 同意成功。") && shown.contains("[visible] false: btn_audit, btn_unaudit"), shown.toString());
        assertEquals("B", Store.byId("eb_task_transfer", 2501L).getString("billstatus"));
        // user 1 is replaced by 9 in both processes; user 8 keeps the first
        assertEquals(List.of(8L, 9L), Store.byId("eb_taskprocess", 701L).getDynamicObjectCollection("executors").stream()
                .map(e -> e.getLong("fbasedataid_id")).sorted().collect(Collectors.toList()));
        assertEquals(List.of(9L), Store.byId("eb_taskprocess", 703L).getDynamicObjectCollection("executors").stream()
                .map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // The handing user 1 is told of the approval.
        assertEquals(List.of(1L), MessageCenterServiceHelper.SENT.get(0).getUserIds());
        // the crossed (task, org) pairs are not on the bill: their processes keep user 1
        for (long process : new long[] {704L, 705L}) {
            assertEquals(1L, Store.byId("eb_taskprocess", process).getDynamicObjectCollection("executors").get(0).getLong("fbasedataid_id"));
        }
    }
}
