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
        // There are four fixed arguments (plugin, form, app, data file), then the events in the
        // order given.
        String[] args = new String[4 + events.length];
        args[0] = ControlProcessAddPlugin.class.getName();
        args[1] = "eb_bgcontrolprocess";
        args[2] = "eb";
        args[3] = "data:src/test/resources/runner/applybills/controlprocess.txt";
        System.arraycopy(events, 0, args, 4, events.length);
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void newSettingListsEachRegisteredBillAndNeedsAName() throws Exception {
        // With no name set, the name tip is the last message, so the name is checked before the
        // operations.
        List<String> shown = run("click:save");
        // one row per registered bill: both reimbursement bills may set write-offs
        assertTrue(shown.contains("[enable] true: writeoffs (row 1)"), shown.toString());
        assertEquals("[tip] 名称不能为空", shown.get(shown.size() - 1));
    }

    /**
     * This is the field selection child page, used as an event to attach to it.
     */
    private static final String FIELDS = "child:kd.epm.eb.formplugin.fieldselect.FileldSelectPlugin";

    /**
     * The run operation and its value field of the first bill chosen in the field selection page (a child page that writes the
     * choice into this page's cached info) and the process saved with them; an operation without its value field is refused.
     */
    @Test
    void savesTheOperationsChosenInTheFieldSelection() throws Exception {
        // The run operation is picked in the child page and returned with back:. The save is then
        // refused because the run value is empty.
        List<String> shown = run("change:name=ml:流程一", "change:number=P01", "rows:entryentity=0", "click:runoperation", FIELDS,
                "rows:entryentity=0", "click:button_ok", "back:", "click:save");
        // Picking the run operation 审核 also filled the clear operation 删除 in the grid.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] entryentity[0]") && l.contains("runoperation=审核, clearoperation=删除")), shown.toString());
        assertEquals("[tip] 第1行“日常报销单”执行取值不能为空。", shown.get(shown.size() - 1));
        // A refused save stores nothing.
        assertTrue(Store.find("eb_bgcontrolprocess", null, null, 0).isEmpty());

        // This repeats the first run and also picks the run value through the same child page.
        shown = run("change:name=ml:流程一", "change:number=P01", "rows:entryentity=0", "click:runoperation", FIELDS,
                "rows:entryentity=0", "click:button_ok", "back:", "rows:entryentity=0", "click:runvalue", FIELDS, "rows:entryentity=0",
                "click:button_ok", "back:", "click:save");
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> saved = Store.find("eb_bgcontrolprocess", null, null, 0);
        assertEquals(1, saved.size());
        assertEquals("P01", saved.get(0).getString("number"));
        kd.bos.dataentity.entity.DynamicObjectCollection rows = saved.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size(), rows.toString());
        // The stored values are numbers (audit, amount, delete), while the grid shows names.
        assertEquals("audit", rows.get(0).getString("runoperation"), rows.get(0).getValues().toString());
        assertEquals("amount", rows.get(0).getString("runvalue"));
        assertEquals("delete", rows.get(0).getString("clearoperation"));
    }

    /** A saved process opened for editing (settingid, as its list passes it) shows its rows and saves into the same record. */
    @Test
    void anEditedProcessIsSavedIntoItsRecord() throws Exception {
        // settingid 70L names the record in savedprocess.txt. The L suffix passes it as a long.
        List<String> shown = run("data:src/test/resources/runner/control/savedprocess.txt", "settingid=70L", "change:name=ml:流程二", "click:save");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] entryentity[0]") && l.contains("runoperation=审核, runvalue=金额")), shown.toString());
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> saved = Store.find("eb_bgcontrolprocess", null, null, 0);
        // There is still one record: the edit updated record 70 instead of adding one.
        assertEquals(1, saved.size());
        assertEquals("流程二", saved.get(0).getString("name"));
        assertEquals("audit", saved.get(0).getDynamicObjectCollection("entryentity").get(0).getString("runoperation"));
    }

    /**
     * The write-off page opened from a row preselects the row's scheme (W02) and shows its rows; a referenced scheme is not
     * deleted; W01 clicked in its list and confirmed goes into the row, saved with the process.
     */
    @Test
    void theWriteoffPagePreselectsTheRowsSchemeAndReturnsTheChosenOne() throws Exception {
        // delscheme is tried on the preselected scheme and refused because a process uses it. List
        // row 801 is then chosen and confirmed back into the row.
        List<String> shown = run("data:src/test/resources/runner/control/writeoff.txt", "settingid=72L", "rows:entryentity=0", "click:writeoffschemecn",
                "child:" + WriteoffSchemePlugin.class.getName(), "basedata:billlistap=eb_writeoffscheme_pro", "click:delscheme",
                "listrow:billlistap=801", "click:confirm", "back:", "click:save");
        List<String> writeoffRows = shown.stream().filter(l -> l.startsWith("[grid row] entryentity[0] {writeoffbill=")).toList();
        // The row's scheme shows two rows, one per write-off type: execute first, then occupation.
        assertTrue(writeoffRows.size() == 2 && writeoffRows.get(0).contains("writeofftype=executewriteoff")
                && writeoffRows.get(1).contains("writeofftype=occupationwriteoff"), shown.toString());
        assertTrue(shown.contains("[error] 已有控制过程方案引用此冲销方案，不允许删除。") && shown.contains("[success] 保存成功"), shown.toString());
        assertEquals(801L, Store.byId("eb_bgcontrolprocess", 72L).getDynamicObjectCollection("entryentity").get(0).getLong("writeoffscheme"));
    }

    @Test
    void aSettingWithoutAnyChosenOperationIsNotSaved() throws Exception {
        List<String> shown = run("change:name=ml:流程一", "change:number=P01", "click:save");
        assertEquals("[tip] 请至少填写一个表单的内容。", shown.get(shown.size() - 1));
    }

    /** The list deletes the process whose only row is selected; one a dimension match rule uses is kept, with the reason. */
    @Test
    void theListDeletesAProcessNoRuleUses() throws Exception {
        // The argument array is reused by both runs. The second run only adds a data file.
        String[] delete = {ControlProcessListPlugin.class.getName(), "eb_bgcontrolprocess", "eb", "data:src/test/resources/runner/applybills/controlprocess.txt",
                "data:src/test/resources/runner/control/savedprocess.txt", "select:70/701", "item:bardelete", "confirm:Yes"};
        Store.clear();
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(delete);
        assertTrue(Store.byId("eb_bgcontrolprocess", 70L) == null);
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(delete));
        // Index 5 puts processref.txt after the other data files and before the events, so it
        // loads before the delete.
        args.add(5, "data:src/test/resources/runner/control/processref.txt");
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        // Once a dimension match rule refers to process 70, the delete is refused and the record
        // stays.
        assertTrue(shown.contains("[tip] 编码为“P01”的控制过程方案删除失败，原因:该控制过程方案已被维度匹配规则引用。") && Store.byId("eb_bgcontrolprocess", 70L) != null, shown.toString());
    }

    /** The process list over the saved process and the org structure of the control data, with the given events. */
    private static List<String> runList(String... events) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(ControlProcessListPlugin.class.getName(), "eb_bgcontrolprocess", "eb",
                "data:src/test/resources/runner/applybills/controlprocess.txt", "data:src/test/resources/runner/control/savedprocess.txt",
                "data:src/test/resources/runner/control/assignorg.txt"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    /** The org link of a clicked list row shows the orgs that process holds. */
    @Test
    void theListsOrgLinkShowsTheOrgsOfTheClickedProcess() throws Exception {
        List<String> shown = runList("listrow:billlistap=73", "link:orgrange");
        // Process 73 holds org 1003.
        assertTrue(shown.contains("[show form] FormShowParameter{formId=eb_ruleallotorginfo, openStyle=showType=Modal} customParams={orgIds=[1003]}"),
                shown.toString());
    }

    /** An org the process holds, moved left and right again on its allocation page, stays the process's. */
    @Test
    void anOrgMovedBackToTheRightStaysWithItsProcess() throws Exception {
        // The org is moved right, back left, then right again before confirming. The order
        // matters: the result must equal a single move.
        runList("select:73", "item:barallocation", "child:" + ControlProcessAssignOrgPlugin.class.getName(), "check:treeright=1003",
                "click:btnback", "check:treeleft=1003", "click:btngo", "click:baritemconfirm", "back:");
        assertEquals(List.of(1003L), Store.find("eb_bgcontrolprocessorg", new kd.bos.orm.query.QFilter("controlprocess", "=", 73L), "org", 0).stream()
                .map(o -> o.get("org")).toList());
    }

    /**
     * The list's allocation page builds its org tree from the org structure; an org another process holds is not checked
     * (its reason shown), the two checked branches moved right are saved as the selected process's orgs.
     */
    @Test
    void theListAllocatesTheCheckedOrgsToTheSelectedProcess() throws Exception {
        // 1003 is held by process 73, so checking it is refused with a tip. Only 1002 and 1004 are
        // moved right.
        List<String> shown = runList("select:70/701", "item:barallocation", "child:" + ControlProcessAssignOrgPlugin.class.getName(),
                "check:treeleft=1003", "check:treeleft=1002,1004", "click:btngo", "click:baritemconfirm", "back:");
        // Confirming closes the allocation page, eb_import_bgorg.
        assertTrue(shown.contains("[tip] 该组织已分配方案，请先取消分配。") && shown.contains("[close] eb_import_bgorg"), shown.toString());
        List<Object> orgs = Store.find("eb_bgcontrolprocessorg", new kd.bos.orm.query.QFilter("controlprocess", "=", 70L), "org", 0).stream()
                .map(o -> o.get("org")).toList();
        assertEquals(List.of(1002L, 1004L), orgs);
    }
}
