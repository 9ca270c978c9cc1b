package kd.epm.eb.formplugin.rollingbudget;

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

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class EbRollConfigPluginTest {

    @Test
    void savingASchemeAddsTheRollDataTypeOfItsStartPeriod() throws Exception {
        // These tests build runners directly, so each clears the Store itself.
        Store.clear();
        // Initialising before saving gives the "save first" tip; the later save must not fail.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbRollConfigPlugin.class.getName(),
                "eb_rollconfig", "eb", "data:src/test/resources/runner/data/model.txt", "model=1", "item:barrollinit",
                "change:startdate=@epm_periodmembertree:88", "change:basistype=str:1", "op:save");
        assertTrue(shown.contains("[tip] 方案配置已改变请先保存。"), shown.toString());
        // The name is built from the start period, 88: "2026 March" followed by the suffix.
        assertTrue(shown.contains("[value] name = 2026 March滚动预算"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // Saving adds one data type member, FY2026.M03RollBudget, under DataType!RollBudget with
        // parent 86.
        List<DynamicObject> added = Store.find("epm_datatypemembertree", new QFilter[]{new QFilter("number", "=", "FY2026.M03RollBudget")}, null, 0);
        assertEquals(1, added.size());
        assertEquals("DataType!RollBudget!FY2026.M03RollBudget", added.get(0).getString("longnumber"));
        assertEquals(86L, added.get(0).getLong("parent"));
        // Parent 86 becomes a non-leaf ("0") once it has the new child.
        assertEquals("0", Store.byId("epm_datatypemembertree", 86L).getString("isLeaf"));
    }

    /** The rolling budget list with no model chosen: removing a rule asks for the model. */
    @Test
    void removingWithoutAModelAsksForTheModel() throws Exception {
        Store.clear();
        // With no model chosen, remove only answers with the tip.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbRollBudgetPlugin.class.getName(), "eb_rollbudget", "eb",
                "item:btn_remove");
        assertEquals("[tip] 请先选择体系", shown.get(shown.size() - 1), shown.toString());
    }

    /**
     * The saved scheme's roll, started from its initialisation page: the roll task copies the actuals before the start period
     * and the budget from it on into the scheme's roll data type and version.
     */
    @Test
    void theRollTaskRollsTheDataIntoTheRollDataType() throws Exception {
        Store.clear();
        // Scheme 781 is opened from the file; "child:" runs the execute on the initialisation
        // page, and "back:" returns.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbRollConfigPlugin.class.getName(), "eb_rollconfig", "eb",
                "data:src/test/resources/runner/data/rolling.txt", "model=7", "pkId=781L", "item:barrollinit", "child:" + EbRollInitV2Plugin.class.getName(),
                "item:barexecute", "back:");
        assertTrue(shown.contains("[success] 滚动预算初始化完成"), shown.toString());
        // Only cells written into version ROLL, sorted so the order is fixed.
        List<String> rolled = Store.find("shrek_cell", new QFilter[]{new QFilter("Version", "=", "ROLL")}, null, 0).stream()
                .map(c -> c.getString("DataType") + "/" + c.getString("BudgetPeriod") + "=" + c.get("FMONEY")).sorted().collect(java.util.stream.Collectors.toList());
        // All land in FY2026.M02RollBudget: M01 from actuals at 90.00, M02 and M03 from budget at
        // 200.00 and 300.00.
        assertEquals(List.of("FY2026.M02RollBudget/FY2026.M01=90.00", "FY2026.M02RollBudget/FY2026.M02=200.00", "FY2026.M02RollBudget/FY2026.M03=300.00"), rolled);
        // The run record ends with executestate "4".
        assertEquals("4", Store.find("eb_rollinitrecord", null, null, 0).get(0).getString("executestate"));
    }

    /**
     * A lock row as the lock page keeps it (FY2026, February's bit) in the roll's target version ROLL refuses the roll from February: its
     * run records why, nothing rolled; with that row's lock in the actuals version the roll runs.
     */
    @Test
    void theRollIntoALockedMonthIsRefused() throws Exception {
        // The first pass has the lock only in ROLL; the second adds the lock in the actuals
        // version, and the roll runs.
        for (boolean elsewhere : List.of(false, true)) {
            Store.clear();
            // Mutable, because the second pass appends a data file.
            List<String> args = new java.util.ArrayList<>(List.of(EbRollConfigPlugin.class.getName(), "eb_rollconfig", "eb",
                    "data:src/test/resources/runner/data/rolling.txt", "data:src/test/resources/runner/data/rolllock.txt"));
            if (elsewhere) {
                args.add("data:src/test/resources/runner/data/rolllockact.txt");
            }
            args.addAll(List.of("model=7", "pkId=781L", "item:barrollinit", "child:" + EbRollInitV2Plugin.class.getName(), "item:barexecute", "back:"));
            new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
            DynamicObject run = Store.find("eb_rollinitrecord", null, null, 0).get(0);
            // Refused: state "3" and the lock message, with no cells. Allowed: state "4" and 3
            // cells.
            assertEquals(elsewhere ? List.of("4", "复制成功") : List.of("3", "方案范围内数据已被锁定，不允许进行滚动初始化。"), List.of(run.getString("executestate"), run.getString("msg")));
            assertEquals(elsewhere ? 3 : 0, Store.find("shrek_cell", new QFilter[]{new QFilter("Version", "=", "ROLL")}, null, 0).size());
        }
    }

    /** A new scheme takes the data type, version and basis of the latest run of a scheme, picked as reference. */
    @Test
    void aReferenceRunFillsTheNewScheme() throws Exception {
        Store.clear();
        // The reference picker is closed with run 792 chosen.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbRollConfigPlugin.class.getName(), "eb_rollconfig", "eb",
                "data:src/test/resources/runner/data/rolling.txt", "data:src/test/resources/runner/data/rollrecords.txt", "model=7", "item:referencerecord",
                "closed:referencerecord=rows:792");
        // The picker is an F7 list of eb_rollinitrecord limited to id 792.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] ListShowParameter{formId=bos_listf7, billFormId=eb_rollinitrecord") && l.contains("[id in [792]]")), shown.toString());
        // The last three values the view sets come from run 792.
        assertEquals(List.of("[value] datatype = 744", "[value] version = 732", "[value] basistype = 1"), shown.subList(shown.size() - 3, shown.size()));
    }

    /** The roll runs list cancels the executing run only (the list then shows the model's schemes' runs); a finished one is refused. */
    @Test
    void theRunsListCancelsAnExecutingRun() throws Exception {
        Store.clear();
        // Cancel is pressed on run 792, then on run 791; the non-executing tip must appear.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbRollInitListPlugin.class.getName(), "eb_rollinitrecord", "eb",
                "data:src/test/resources/runner/data/rolling.txt", "data:src/test/resources/runner/data/rollrecords.txt", "model=7", "listrow:billlistap=792",
                "item:cancel", "listrow:billlistap=791", "item:cancel");
        assertTrue(shown.contains("[tip] 非执行中的滚动复制任务无法取消。") && shown.contains("[control data] billlistap filter rollconfig in [781]"), shown.toString());
        // End states: 791 is "2", 792 is "4".
        assertEquals(List.of("2", "4"), List.of(Store.byId("eb_rollinitrecord", 791L).getString("executestate"), Store.byId("eb_rollinitrecord", 792L).getString("executestate")));
    }

    /** A scheme opened for editing (status edit, as its list opens it) shows its runs with its model: only its own, newest first. */
    @Test
    void anEditedSchemeShowsItsRuns() throws Exception {
        Store.clear();
        // Opened with status edit; the history list is then refreshed inside the child page.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbRollConfigPlugin.class.getName(), "eb_rollconfig", "eb",
                "data:src/test/resources/runner/data/rolling.txt", "data:src/test/resources/runner/data/rollrecords.txt", "model=7", "pkId=781L", "status=edit",
                "item:historyrecord", "child:" + EbRollInitListPlugin.class.getName(), "basedata:billlistap=eb_rollinitrecord", "item:refresh", "back:");
        // The runs list is filtered to scheme 781 and receives the scheme and model as custom
        // params.
        assertTrue(shown.stream().anyMatch(l -> l.matches("\\[show form] ListShowParameter\\{formId=eb_rollinitrecordlist, .*rollconfig = 781.* customParams=\\{rollconfig=781, model=7, .*")), shown.toString());
        // Ids are pulled from the list row lines; 792 comes before 791.
        assertEquals(List.of("792", "791"), shown.stream().filter(l -> l.startsWith("[list row] billlistap")).map(l -> l.replaceAll(".*\\{id=(\\d+),.*", "$1")).toList());
    }
}
