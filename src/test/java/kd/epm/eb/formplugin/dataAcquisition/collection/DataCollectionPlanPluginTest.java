/*
 * Drives the data collection pages through HostRunner scripts and checks both the lines each run
 * records and the records left in Store. Each script loads data files, sets page parameters, then
 * replays changes, clicks, operations and confirms in order, so each step sees the state earlier
 * steps left. Tests that chain two runs rely on the store surviving between them, while run() and
 * the inline calls clear it first. Assertions pair the recorded lines with Store queries for
 * plans, schemes, gathered data, schedule jobs and member maps.
 */
package kd.epm.eb.formplugin.dataAcquisition.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class DataCollectionPlanPluginTest {

    /**
     * Clears the store, then runs one script on a new runner whose printed output is discarded;
     * the recorded lines come back for the assertions.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aNewPlanSavesOnlyWithAFreeNumberAndADetailOrg() throws Exception {
        Store.clear();
        // Three saves in a row: CP01 is refused as a number already in use, CP03 with the scope 10
        // range is refused for lacking a detail organisation, and the same number with the scope
        // 90 range goes through.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataCollectionPlanPlugin.class.getName(),
                "eb_collectionconfig", "eb", "data:src/test/resources/runner/data/model.txt", "modelId=1L", "recordId=41L",
                "change:number=CP01", "change:name=ml:Plan 3", "change:entitydimmap[0].fieldname=org", "change:entitydimmap[1].fieldname=account",
                "op:save", "change:number=CP03", "change:entityrang=[{\"number\":\"Entity\",\"name\":\"All\",\"scope\":\"10\"}]", "op:save",
                "change:entityrang=[{\"number\":\"Entity\",\"name\":\"All\",\"scope\":\"90\"}]", "op:save");
        // The apply field is filled from record 41, the recordId parameter.
        assertTrue(shown.contains("[value] apply = General ledger"), shown.toString());
        assertTrue(shown.contains("[exception] beforeDoOperation: 存在相同编码。"), shown.toString());
        assertTrue(shown.contains("[exception] beforeDoOperation: 未选择带明细的适用组织，请重新选择。"), shown.toString());
        // only the last save, with a range that has detail orgs, reaches the store
        assertEquals(1, shown.stream().filter(l -> l.startsWith("[saved] eb_collectionconfig")).count(), shown.toString());
        // The one stored plan is CP03, the number in force at the last save.
        assertEquals(1, Store.find("eb_collectionconfig", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "CP03")}, null, 0).size());
    }

    /** A new execute scheme takes the plan picked in the model's plan tree and saves only with a free number. */
    @Test
    void aNewExecuteSchemeTakesThePickedPlan() throws Exception {
        Store.clear();
        // Tree node 21 is picked before moveto; EX02 is then refused as taken and EX09 saves.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionEditPlugin.class.getName(), "eb_collectionexecute", "eb",
                "data:src/test/resources/runner/data/model.txt", "modelId=1L", "tree:21", "click:moveto", "change:number=EX02", "change:name=ml:Exec9",
                "change:startdate=2026-01-01", "change:enddate=2026-12-31", "op:save", "change:number=EX09", "op:save");
        assertTrue(shown.contains("[exception] beforeDoOperation: 存在相同编码。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject saved = Store.find("eb_collectionexecute", new kd.bos.orm.query.QFilter("number", "=", "EX09"), null, 0).get(0);
        // The saved scheme's first row holds the number of the plan picked in the tree.
        assertEquals("CP01", saved.getDynamicObjectCollection("entryentity").get(0).getString("pronumber"));
    }

    /** Executing a scheme from the list: a disabled one is refused; the enabled one opens its run with the detail orgs of its enabled plan, which gathers the ledger's balances of those orgs through the plan's map and reminds its supervisor. */
    @Test
    void anEnabledSchemeRunsForTheOrgsOfItsPlans() throws Exception {
        Store.clear();
        // One runner, two selections: scheme 31 gets the enable-first tip, while scheme 32 opens
        // its run form with its id as a parameter.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionListPlugin",
                "eb_collectionexecute", "eb", "data:src/test/resources/runner/data/model.txt", "change:model=@epm_model:1", "select:31", "item:execute", "select:32", "item:execute");
        org.junit.jupiter.api.Assertions.assertTrue(shown.contains("[tip] 请启用方案后执行。"), shown.toString());
        org.junit.jupiter.api.Assertions.assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form]") && l.contains("formId=eb_collectionexecutedata")
                && l.contains("executeId=32")), shown.toString());
        Store.clear();
        // A second run, on the bgm app with the gather data loaded, plays the run form for scheme
        // 32 with budget period 82 and saves.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteDataCollectionPlugin",
                "eb_collectionexecutedata", "bgm", "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/gather.txt",
                "executeId=32", "modelId=1", "change:budgetperiod=@epm_budgetperiodmembertree:82", "click:btn_save");
        // The run form lists organisations 102 and 103 as its entity value.
        org.junit.jupiter.api.Assertions.assertTrue(shown.contains("[value] entity = [102, 103]"), shown.toString());
        org.junit.jupiter.api.Assertions.assertTrue(shown.contains("[return data] 1"), shown.toString());
        // Saving closes the form as the very last recorded step.
        org.junit.jupiter.api.Assertions.assertEquals("[close] eb_collectionexecutedata", shown.get(shown.size() - 1));
        // Each gathered row is rendered as plan number, dimension text and debit/credit, in stored
        // order, e.g. CP01 Entity:E01,Account:A01 100.00/20.00.
        List<String> gathered = Store.find("eb_datagatherdata", null, null, 0).get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("collectscheme.number") + " " + r.getString("ebdim") + " " + r.getBigDecimal("debitfor") + "/" + r.getBigDecimal("creditfor")).toList();
        assertEquals(List.of("CP01 Entity:E01,Account:A01 100.00/20.00", "CP01 Entity:E02,Account:A01 50.00/0.00"), gathered);
    }

    /** Enabling a timer scheme in force today schedules its run: a job of the collection task and the plan of that job; the task gathers each enabled plan's orgs. */
    @Test
    void enablingATimerSchemeSchedulesItsRun() throws Exception {
        Store.clear();
        // Scheme 33 is selected and the invoke button enables it.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionListPlugin",
                "eb_collectionexecute", "eb", "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/gather.txt", "data:src/test/resources/runner/data/timerexec.txt",
                "change:model=@epm_model:1", "select:33", "item:btn_invoke");
        // Enabling reports success and sets the scheme's status.
        assertTrue(shown.contains("[success] 启用成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject scheme = Store.byId("eb_collectionexecute", 33L);
        assertTrue(scheme.getBoolean("status"), scheme.toString());
        // The job and the schedule are looked up by the ids the scheme stored on enabling; the
        // job's params carry the scheme id as a Long.
        kd.bos.dataentity.entity.DynamicObject job = Store.byId("sch_job", scheme.getString("jobid"));
        assertEquals("kd.epm.eb.formplugin.dataAcquisition.task.ExecuteCollectionTask", job.getString("taskclassname"));
        assertEquals(33L, ((java.util.Map<?, ?>) job.get("params")).get("executeId"));
        assertEquals(job, Store.byId("sch_schedule", scheme.getString("scheduleid")).get("job"));
        // Runs the task class directly, without clearing the store, so it reads the scheme, plans
        // and gather data left by the previous run.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(job.getString("taskclassname"), "eb_collectionexecute", "eb", "executeId=33L", "modelId=1L");
        List<String> gathered = Store.find("eb_datagatherdata", null, null, 0).get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("collectscheme.number") + " " + r.getString("glorg.number")).toList();
        // Plan CP01 yields two organisations and CP04 one, in this order.
        assertEquals(List.of("CP01 E01", "CP01 E02", "CP04 E01"), gathered);
    }

    /** The dimension member map: two entities mapped to suppliers; a supplier mapped twice is refused. */
    @Test
    void aMemberMapSavesEachSupplierMappedToOneEntity() throws Exception {
        Store.clear();
        // Rows 0 and 1 get entities 102 and 103 but the same supplier 551, so the first save fails
        // on the duplicate. Row 1, still selected, then takes supplier 552, and the second save
        // stores the map.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                kd.epm.eb.formplugin.dataAcquisition.memberMap.EbDimMemberMapPlugin.class.getName(), "eb_ebdimmembermap", "eb",
                "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/suppliers.txt", "KEY_MODEL_ID=1L", "kind:base",
                "init:usemorebussdata=false", "init:useassistdata=false", "default:entryentity.biznumberext=str:", "change:dimnumber=Entity",
                "change:businessbasedata=bd_supplier", "item:addentry", "item:addentry", "rows:entryentity=0", "click:showdimmember",
                "closed:showdimmember=rows:102", "click:showbizmember", "closed:showbizmember=rows:551", "rows:entryentity=1", "click:showdimmember",
                "closed:showdimmember=rows:103", "click:showbizmember", "closed:showbizmember=rows:551", "change:number=MM01", "change:name=Suppliers",
                "op:save", "click:showbizmember", "closed:showbizmember=rows:552", "op:save");
        // The error names row 2 as repeating row 1's business data number.
        assertTrue(shown.contains("[error] 第2行与第1行的业务基础资料编码重复，一个业务基础资料不允许映射多个维度成员。"), shown.toString());
        List<String> rows = Store.find("eb_ebdimmembermap", null, null, 0).get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("dimmemnumber") + ">" + r.getString("biznumber")).toList();
        assertEquals(List.of("E01>SUP01", "E02>SUP02"), rows);
    }

    /** The plan list deletes a disabled plan no scheme runs, after the confirm; an enabled plan and a plan a scheme runs are kept. */
    @Test
    void theListDeletesOnlyAFreeDisabledPlan() throws Exception {
        // Plan 21 is refused as enabled, plan 22 as referenced by a scheme, and plan 25 is deleted
        // after the confirm.
        List<String> shown = run(DataCollectionListPlugin.class.getName(),
                "eb_collectionconfig", "eb", "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/freeplan.txt",
                "change:model=@epm_model:1", "select:21", "item:bar_delete", "select:22", "item:bar_delete", "select:25", "item:bar_delete", "confirm:Yes");
        assertTrue(shown.contains("[exception] itemClick: 方案已启用，不允许删除，请停用方案后重试。")
                && shown.contains("[exception] itemClick: 方案已被引用，不允许删除，请删除引用后重试。") && shown.contains("[success] 删除成功。"), shown.toString());
        // Ordered by id, the plans left are CP01 and CP02.
        assertEquals(List.of("CP01", "CP02"), Store.find("eb_collectionconfig", null, "id", 0).stream().map(p -> p.getString("number")).toList());
    }

    /** Deleting an application deletes the one clicked in the tree, not the one focused when the list opened. */
    @Test
    void theListDeletesTheApplicationClickedInTheTree() throws Exception {
        // Application 42 is clicked in the tree before the delete button and the confirm.
        List<String> shown = run(DataCollectionListPlugin.class.getName(),
                "eb_collectionconfig", "eb", "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/collectapps.txt",
                "change:model=@epm_model:1", "tree:42", "click:btn_delcat", "confirm:Yes");
        assertTrue(shown.contains("[success] 删除成功。"), shown.toString());
        // Only the General ledger application is left.
        assertEquals(List.of("General ledger"), Store.find("eb_collectionrecord", null, "id", 0).stream().map(r -> r.getString("appname")).toList());
    }

    /** Saving a BGM plan as loaded keeps its period map row, whose BGM budget period the page filled from the stored one. */
    @Test
    void savingALoadedPlanKeepsItsPeriodRows() throws Exception {
        List<String> shown = run(DataCollectionPlanPlugin.class.getName(), "eb_collectionconfig", "bgm", "data:src/test/resources/runner/data/model.txt",
                "data:src/test/resources/runner/data/bgmplan.txt", "modelId=1L", "pkId=26L", "op:save");
        // The save reaches the store under the loaded id 26.
        assertTrue(shown.contains("[saved] eb_collectionconfig 26"), shown.toString());
        // The single period map row survives the save.
        assertEquals(1, Store.byId("eb_collectionconfig", 26L).getDynamicObjectCollection("entityperiodmap").size());
    }

    /** Clearing the budget year of the only mapped accounting year drops that year's period rows. */
    @Test
    void clearingTheOnlyBudgetYearDropsItsPeriodRows() throws Exception {
        List<String> shown = run(DataCollectionPlanPlugin.class.getName(), "eb_collectionconfig", "eb", "data:src/test/resources/runner/data/model.txt",
                "data:src/test/resources/runner/data/yearplan.txt", "modelId=1L", "pkId=27L", "rows:entityyearmap=0", "change:entityyearmap[0].budgetyear=");
        // Only lines recorded after the budget year change count, so rows shown while the plan
        // loaded don't match.
        List<String> after = shown.subList(shown.indexOf("[event] change:entityyearmap[0].budgetyear="), shown.size());
        // No period map row is shown after the change.
        assertTrue(after.stream().noneMatch(l -> l.startsWith("[grid row] entityperiodmap")), after.toString());
    }

    /** The list's delete operation keeps an enabled execute scheme; a disabled one is deleted through the confirm. */
    @Test
    void theDeleteOperationKeepsAnEnabledScheme() throws Exception {
        // Scheme 32 is refused with a tip; scheme 31 goes through the confirm and is deleted,
        // leaving EX02.
        List<String> shown = run("kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteCollectionListPlugin", "eb_collectionexecute", "eb",
                "data:src/test/resources/runner/data/model.txt", "change:model=@epm_model:1", "select:32", "op:delete", "select:31", "op:delete", "confirm:Yes");
        assertTrue(shown.contains("[tip] 方案已启用，不允许删除。") && shown.contains("[success] 删除成功。"), shown.toString());
        assertEquals(List.of("EX02"), Store.find("eb_collectionexecute", null, "id", 0).stream().map(s -> s.getString("number")).toList());
    }
}
