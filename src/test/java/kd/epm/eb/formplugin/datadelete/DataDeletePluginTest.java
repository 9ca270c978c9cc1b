/*
 * Runs the data delete request plug-in through HostRunner with scripted events over the cube file,
 * then checks the shown lines and the stored requests, cells and logs. The tests cover the model
 * check, and a four-dimension member range query followed by a submit that first needs a reason.
 * They also cover a range that matches no cells, and approval of the stored request 571, which
 * removes its cells and writes delete log entries. Each run starts from an empty Store that is
 * loaded only from DATA.
 */
package kd.epm.eb.formplugin.datadelete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, on the cube cells of the OLAP stand-in. */
class DataDeletePluginTest {

    static final String DATA = "data:src/test/resources/runner/data/cube.txt";

    /**
     * args go to the runner as given: plug-in class, form id and app first, then data files and
     * events.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void queryNeedsAModel() throws Exception {
        List<String> shown = run(DataDeletePlugin.class.getName(), "eb_datadelete", "eb", DATA, "item:btnquerydata");
        // Only the last shown line is checked, so the tip must be the final thing the query shows.
        assertEquals("[tip] 请选择体系", shown.get(shown.size() - 1));
    }

    /** The member ranges picked row by row filter the cells listed; the request is submitted with them. */
    @Test
    void queryListsTheRangeAndSubmitsTheRequest() throws Exception {
        // Each of the four dimension rows gets its own range record, 561 to 564. The first
        // clear-data click has no reason yet and shows a tip; the reason is then entered and the
        // second click is confirmed.
        List<String> shown = run(DataDeletePlugin.class.getName(), "eb_datadelete", "eb", DATA, "change:model=@epm_model:5",
                "change:busmodel=@eb_businessmodel:61", "change:dataset=@eb_dataset:51",
                "rows:dimensions=0", "closed:selectmembers=records:eb_rangef7row:561", "rows:dimensions=1", "closed:selectmembers=records:eb_rangef7row:562",
                "rows:dimensions=2", "closed:selectmembers=records:eb_rangef7row:563", "rows:dimensions=3", "closed:selectmembers=records:eb_rangef7row:564",
                "item:btnquerydata", "item:btncleardata", "change:reasion=ml:Wrong import", "item:btncleardata", "confirm:Yes");
        List<String> rows = shown.stream().filter(s -> s.startsWith("[grid row] entryentity")).collect(Collectors.toList());
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).contains("value=100.00, orgunit=Head office E01, account=Revenue A01, version=Actual ACTUAL"));
        assertTrue(rows.get(1).contains("value=40.00, orgunit=Head office E01, account=Cost A02"));
        assertTrue(shown.contains("[tip] 请填写删除原因。"));
        assertEquals("[success] 提交成功。", shown.get(shown.size() - 1));
        // Request 571 comes from the data file, so the newest request with any other id is the one
        // the submit saved.
        DynamicObject request = Store.find("eb_datadelete", null, "id desc", 0).stream().filter(r -> r.getLong("id") != 571L).findFirst().get();
        assertEquals(4, request.getDynamicObjectCollection("dimensions").size());
        // The first dimension's members are saved as a JSON array of member numbers, here only
        // E01.
        assertEquals("[\"E01\"]", request.getDynamicObjectCollection("dimensions").get(0).getString("membersjson"));
    }

    /** A range without members stops the query with a tip; the page still reacts: choosing the business model again reloads its dimension rows. */
    @Test
    void aRangeWithoutMembersLeavesThePageWorking() throws Exception {
        List<String> shown = run(DataDeletePlugin.class.getName(), "eb_datadelete", "eb", DATA, "change:model=@epm_model:5",
                "change:busmodel=@eb_businessmodel:61", "change:dataset=@eb_dataset:51", "rows:dimensions=1",
                "closed:selectmembers=records:eb_rangef7row:561", "item:btnquerydata", "change:busmodel=@eb_businessmodel:61");
        // Only the lines from the tip onward are checked. The dimension row must therefore be
        // shown again after the failed query, through the second busmodel change.
        List<String> after = shown.subList(shown.indexOf("[tip] 当前所选维度成员范围无数据。"), shown.size());
        assertTrue(after.contains("[grid row] dimensions[1] {dimid=502, dimname=Account, dimnumber=Account}"), after.toString());
    }

    /** The approver's approval deletes the request's cells from the cube (the others stay) and logs the change. */
    @Test
    void approvalDeletesTheCells() throws Exception {
        // pkId=571 opens the stored request itself, and approve runs on it with no other events.
        List<String> shown = run(DataDeletePlugin.class.getName(), "eb_datadelete", "eb", DATA, "pkId=571", "item:approve");
        assertTrue(shown.contains("[success] 操作成功。"));
        List<Object> left = Store.find("shrek_cell", null, "id", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Ordered by id, only cells 553 and 554 are left.
        assertEquals(List.of(553L, 554L), left);
        assertEquals(2, Store.find("shrek_log", null, null, 0).stream().filter(l -> "delete".equals(l.getString("command"))).count());
        // The approved request's deletestatus reads "1" after the run.
        assertEquals("1", Store.byId("eb_datadelete", 571L).getString("deletestatus"));
    }
}
