package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.runner.BehindTheLicence;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerModel;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * The dimension manager opens on the first dimension of the model with its member rows (the user may see
 * the root member), and the member toolbar acts on the selected root row: it may not be deleted, and adding a member
 * under it needs the manager permission of the member, which a manager of the model has: then, the root not being
 * quoted by data, the member form opens for a child of it.
 */
public class DimensionManagerListTest {

    @Test
    void memberToolbarActsOnTheRootRow() throws Exception {
        // No row is selected, so both items act on the root row. With no managers file, the add is
        // refused for want of permission.
        List<String> shown = behindTheLicence("data:src/test/resources/runner/platform/model.txt", "item:btn_delmember", "item:btn_addmember");
        assertTrue(shown.contains("[tip] 不允许删除维度成员的根节点。"), shown.toString());
        assertTrue(shown.contains("[tip] \u65e0\u8be5\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u65b0\u589e"), shown.toString());
    }

    @Test
    void aModelManagerPassesTheMemberPermission() throws Exception {
        List<String> shown = behindTheLicence("data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "item:btn_addmember");
        // With the managers file loaded, no permission message may appear at all.
        assertTrue(shown.stream().noneMatch(l -> l.contains("管理权限")), shown.toString());
        // The trailing comma keeps parentId=101 from matching a longer id.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form]") && l.contains("formId=epm_entitymembertree")
                && l.contains("parentId=101,")), shown.toString());
    }

    /**
     * The manager is behind the licence (the eb app opens it as eb_dimensionmanagerlist, bgmd as epm_dimensionmanager: both
     * checked): the open is refused; its handlers past preOpenForm are then called on a view of the runner, and the events: rows:<entry>=<row> (the
     * rows selected, the first the entry's current row), item:<key> (beforeItemClick, itemClick), confirm:<callback id> (Yes).
     */
    public static List<String> behindTheLicence(String... args) throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // Only data: arguments reach the runner; every other argument is played as an event after
        // the handlers are opened.
        List<String> open = new java.util.ArrayList<>(List.of(DimensionManagerList.class.getName(), "eb_dimensionmanagerlist", "eb", "model=1L"));
        java.util.Arrays.stream(args).filter(a -> a.startsWith("data:")).forEach(open::add);
        List<String> shown = runner.run(open.toArray(new String[0]));
        assertTrue(shown.get(shown.size() - 1).startsWith("[refused] No licence for app eb"), shown.toString());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eb_dimensionmanagerlist");
        p.setAppId("eb");
        p.setPageId("behind-the-licence");
        p.setCustomParam("model", 1L);
        RunnerView view = new RunnerView(runner, p, "eb_dimensionmanagerlist");
        DimensionManagerList plugin = new DimensionManagerList();
        BehindTheLicence.open(view, null, plugin);
        Toolbar toolbar = new Toolbar();
        toolbar.setKey("toolbarap");
        toolbar.setView(view);
        // Events are played in order. data: arguments match no branch and are skipped.
        for (String event : args) {
            // Everything after the first colon; for confirm: this is the callback id.
            String arg = event.substring(event.indexOf(':') + 1);
            if (event.startsWith("rows:")) {
                String key = arg.substring(0, arg.indexOf('='));
                int row = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
                ((EntryGrid) view.getControl(key)).selectRows(new int[] {row}, row);
                // setEntryCurrentRowIndex is reached by reflection, so a rename on RunnerModel
                // fails only at run time.
                java.lang.reflect.Method current = RunnerModel.class.getDeclaredMethod("setEntryCurrentRowIndex", String.class, int.class);
                current.setAccessible(true); // what the host does with the selected row
                current.invoke(view.getModel(), key, row);
            } else if (event.startsWith("item:")) {
                BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, arg);
                plugin.beforeItemClick(before);
                // As on the host, itemClick runs only if beforeItemClick did not cancel.
                if (!before.isCancel()) {
                    plugin.itemClick(new ItemClickEvent(toolbar, arg, arg));
                }
            } else if (event.startsWith("confirm:")) {
                // A confirm is always answered Yes.
                plugin.confirmCallBack(new MessageBoxClosedEvent(plugin, arg, MessageBoxResult.Yes, null));
            } else if (event.startsWith("expand:")) { // the user expands a row of the member tree (as the runner's expand:)
                String key = arg.substring(0, arg.indexOf('='));
                int row = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
                // The expanded node is named by the row's id value, and its row index is set as
                // the row key.
                kd.bos.form.control.events.TreeNodeEvent expand = new kd.bos.form.control.events.TreeNodeEvent(view.getControl(key), null,
                        view.getModel().getEntryEntity(key).get(row).get("id"));
                expand.setRowKey(row);
                plugin.queryTreeNodeChildren(expand);
            } else if (event.startsWith("search:")) { // the user searches the members (the member search box)
                plugin.search(new kd.bos.form.control.events.SearchEnterEvent(view.getControl("searchmember"), arg));
            }
        }
        return runner.shown();
    }

    private static final String D = "data:src/test/resources/runner/platform/";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    static List<String> manager(String... events) throws Exception {
        // Model, managers and entities are always loaded, ahead of any extra data file and the
        // events.
        List<String> args = new java.util.ArrayList<>(List.of(D + "model.txt", D + "managers.txt", D + "entities.txt"));
        args.addAll(List.of(events));
        return behindTheLicence(args.toArray(new String[0]));
    }

    /** Member actions: deleting a member deletes its subtree from the store, unless a member of it is quoted. */
    @Test
    void deletedMemberGoesWithItsChildren() throws Exception {
        // Row 2 is E02 (103). Deleting it also removes its child 104, while its parent 102 stays.
        List<String> shown = manager("rows:treeentryentity=2", "item:btn_delmember", "confirm:" + DimensionManagerList.CONFIRM_DELMEMBER);
        assertTrue(shown.contains("[confirm] 确认删除当前成员及其所有下级成员？"), shown.toString());
        assertEquals("[success] 删除成功。", shown.get(shown.size() - 1), shown.toString());
        assertNull(Store.byId("epm_entitymembertree", 103L));
        assertNull(Store.byId("epm_entitymembertree", 104L));
        assertTrue(Store.byId("epm_entitymembertree", 102L) != null);
        // a member whose child is quoted stays, with the quote check's message
        shown = manager(D + "memberquote.txt", "rows:treeentryentity=2", "item:btn_delmember");
        assertEquals("[message] 维度成员已被引用，不允许删除 。 | [104]", shown.get(shown.size() - 1), shown.toString());
        assertTrue(Store.byId("epm_entitymembertree", 103L) != null);
    }

    /** Member actions: the entity adjustment opens for a model outside main/sub work and holds the dimension's lock while open. */
    @Test
    void entityAdjustOpensOnceForTheDimension() throws Exception {
        // The second click finds the dimension's lock still held by the adjustment opened by the
        // first.
        List<String> shown = manager("item:btn_adjustorg", "item:btn_adjustorg");
        assertTrue(shown.get(shown.size() - 2).startsWith("[show form] FormShowParameter{formId=epm_entityadjust"), shown.toString());
        assertEquals("[tip] 其他用户正在执行该操作，请等待。", shown.get(shown.size() - 1), shown.toString());
    }

    /** Member actions: a row's expansion lists its children below it, once; a member so shown (level 3) can be chosen and deleted, its parent a leaf again. */
    @Test
    void expandedRowListsItsChildren() throws Exception {
        // Expanding row 2 twice must add its children once, so row 3 is E021 (104).
        List<String> shown = manager("expand:treeentryentity=2", "expand:treeentryentity=2", "rows:treeentryentity=3", "item:btn_delmember",
                "confirm:" + DimensionManagerList.CONFIRM_DELMEMBER);
        assertEquals("[success] 删除成功。", shown.get(shown.size() - 1), shown.toString());
        assertNull(Store.byId("epm_entitymembertree", 104L));
        assertTrue(Store.byId("epm_entitymembertree", 103L).getBoolean("isleaf"), "E02 has no child left");
    }

    /**
     * Member actions: a member found by the member search (below level 2) is loaded with its parents opened and selected: the delete takes it,
     * and the grid reloads with its parent still open.
     */
    @Test
    void searchedMemberIsSelected() throws Exception {
        // The search text is lower case yet finds E021. After the delete, the grid's last row is
        // E022 (105) under 103, showing the parent stayed open.
        List<String> shown = manager(D + "shopwest.txt", "search:e021", "item:btn_delmember", "confirm:" + DimensionManagerList.CONFIRM_DELMEMBER);
        assertEquals("[success] 删除成功。", shown.get(shown.size() - 1), shown.toString());
        assertEquals("[grid row] treeentryentity[3] {id=105, pid=103, number=E022, name=Shop west, isleaf=true}", shown.get(shown.size() - 2), shown.toString());
        assertNull(Store.byId("epm_entitymembertree", 104L));
        assertTrue(Store.byId("epm_entitymembertree", 103L) != null);
    }

    /**
     * Member actions: a cut member is pasted with its subtree under the selected member, which is no leaf any more; the new parent takes per
     * lock key the lock row of the old parent or its nearest ancestor that has one, none where it holds its own.
     */
    @Test
    void cutMemberIsPastedUnderTheSelectedOne() throws Exception {
        // The first paste has nothing cut. Then E02 (row 2) is cut and pasted under E01 (row 1),
        // with its subtree following.
        List<String> shown = manager("item:btn_paste", "rows:treeentryentity=2", "item:btn_cut", "rows:treeentryentity=1", "item:btn_paste", "confirm:" + DimensionManagerList.CONFIRM_PASTEMEMBER);
        assertTrue(shown.contains("[success] 粘贴成功。"), shown.toString());
        assertEquals("Entity!E01!E02", Store.byId("epm_entitymembertree", 103L).getString("longnumber"));
        assertEquals("Entity!E01!E02!E021", Store.byId("epm_entitymembertree", 104L).getString("longnumber"));
        // E021 moves one level down, from 3 to 4.
        assertEquals(4, Store.byId("epm_entitymembertree", 104L).getInt("level"));
        assertEquals(false, Store.byId("epm_entitymembertree", 102L).getBoolean("isleaf"));
        // E021 cut from E02 (lock rows on E02 and the root) and pasted under E01 (its own row for year 9003)
        manager(D + "pastelock.txt", "expand:treeentryentity=2", "rows:treeentryentity=3", "item:btn_cut", "rows:treeentryentity=1", "item:btn_paste",
                "confirm:" + DimensionManagerList.CONFIRM_PASTEMEMBER);
        // Ordered by year: 9001 and 9002 come from E02's and the root's lock rows, and 9003 keeps
        // E01's own value 2.
        assertEquals(List.of("9001=3", "9002=7", "9003=2"), Store.find("bgmd_datalock", new kd.bos.orm.query.QFilter("entity", "=", "E01"), "year", 0)
                .stream().map(r -> r.getLong("year") + "=" + r.getInt("periodinteger")).collect(java.util.stream.Collectors.toList()));
    }

    /** Member actions: the members are exported to a workbook in the temp-file cache; enabling and disabling open the member F7 for it. */
    @Test
    void membersAreExportedAndTheDisableF7Opens() throws Exception {
        List<String> shown = manager("item:btn_fileexport", "item:btn_disable");
        // 25 is the length of "[client action] download ", so what remains is the cache key.
        String url = shown.stream().filter(l -> l.startsWith("[client action] download ")).findFirst().orElseThrow().substring(25);
        try (org.apache.poi.ss.usermodel.Workbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheet("Entity");
            // getLastRowNum is zero-based: a header row plus the four members of entities.txt.
            assertEquals(4, sheet.getLastRowNum());
            assertEquals("E021", sheet.getRow(4).getCell(0).getStringCellValue());
            // Column 0 holds the member number and column 2 its parent's number.
            assertEquals("E02", sheet.getRow(4).getCell(2).getStringCellValue());
        }
        String f7 = shown.get(shown.size() - 1);
        assertTrue(f7.startsWith("[show form] FormShowParameter{formId=epm_memberf7list") && f7.contains("\"forDisable\":true")
                && f7.contains("\"dimensionNumber\":\"Entity\""), f7);
    }

    /** Dimension manager: a user-defined dimension is added with the next mapped field and seq of the model. */
    @Test
    void userDefinedDimensionIsAdded() throws Exception {
        // The dimension is saved by op:save only after the confirm click; the form then closes.
        List<String> shown = run(AddDimemsionPlugin.class.getName(), "epm_dimension", "eb", "model=1L", D + "model.txt", D + "managers.txt",
                "change:number=Channel", "change:name=ml:Channel", "change:shortnumber=CH", "click:bar_confirm", "op:save");
        assertEquals("[close] epm_dimension", shown.get(shown.size() - 1), shown.toString());
        DynamicObject dim = Store.find("epm_dimension", new kd.bos.orm.query.QFilter("number", "=", "Channel"), null, 0).get(0);
        assertEquals("dim1", dim.getString("fieldmapped"));
        // dim1 and seq 4 are the next free mapped field and sequence of model 1 in model.txt.
        assertEquals(4, dim.getInt("dseq"));
        assertEquals("epm_userdefinedmembertree", dim.getString("membermodel"));
    }

    /** Dimension manager: the OLAP data of the model is queried by dimension (members picked filter it) and the selected cells are cleared. */
    @Test
    void selectedCubeCellsAreCleared() throws Exception {
        // Filter row 2 gets member 302 from the F7 and is queried, then 302 and 301 and queried
        // again. The first clear has no result row selected, and then the name is blanked.
        List<String> shown = run(OlapDataClear.class.getName(), "epm_olapdataclear", "eb", "model=1L", D + "model.txt", D + "managers.txt", D + "cube.txt",
                "default:filterentity.memnumber=str:", "default:filterentity.memname=str:", "rows:filterentity=2", "click:memname", "closed:2=rows:302",
                "item:btn_query", "closed:2=rows:302,301", "item:btn_query", "item:btn_clear", "rows:resultentity=1", "item:btn_clear",
                "change:filterentity[2].memname=str:");
        // P01 picked: only its cell; P01 and the root picked: both cells
        assertEquals(List.of("[value] memname[2] = Bikes", "[event] item:btn_query"), shown.subList(shown.indexOf("[value] memnumber[2] = P01") + 1,
                shown.indexOf("[value] memnumber[2] = P01") + 3), shown.toString());
        // With only P01 picked, the first result row is its cell of 100.00.
        assertTrue(shown.get(shown.indexOf("[value] memnumber[2] = P01") + 3).startsWith("[grid row] resultentity[0] {data=100.00"), shown.toString());
        assertEquals("[event] closed:2=rows:302,301", shown.get(shown.indexOf("[value] memnumber[2] = P01") + 4), shown.toString());
        assertTrue(shown.contains("[tip] 请选择至少一条数据。"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] resultentity[1] {data=250.00")), shown.toString());
        // The unselected cell 951 keeps its value; the cleared cell 952 is either removed or has
        // no FMONEY.
        assertEquals(0, new java.math.BigDecimal("100.00").compareTo(Store.byId("shrek_cell", 951L).getBigDecimal("FMONEY")));
        DynamicObject cleared = Store.byId("shrek_cell", 952L);
        assertTrue(cleared == null || cleared.get("FMONEY") == null, String.valueOf(cleared));
        // the names cleared (beforeFieldPostBack): the row's member numbers go too, so it no longer filters
        assertEquals("[value] memnumber[2] = ", shown.get(shown.size() - 1), shown.toString());
    }

    /** Dimension manager, entity adjust: a checked entity moves under the focused target of the other tree (view 44) on submit. */
    @Test
    void entityAdjustMovesTheCheckedMemberUnderTheTarget() throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        // The first move has nothing checked. The Yes that follows has no confirm open. Then 104
        // is checked, 101 focused, moved and submitted.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EntityAdjustPlugin.class.getName(), "epm_entityadjust",
                "eb", "model=1L", "dimensionId=11L", "viewId=44L", d + "model.txt", d + "managers.txt", d + "entities.txt", d + "entityadjust.txt",
                "click:btnmove", "confirm:Yes", "check:lefttree=104", "tree:101", "click:btnmove", "click:btnsubmit", "confirm:Yes");
        assertTrue(shown.contains("[tip] 请选择左树上需要移动的组织成员。"), shown.toString());
        // a Yes with no confirm shown answers nothing
        assertEquals("[event] check:lefttree=104", shown.get(shown.indexOf("[event] confirm:Yes") + 1), shown.toString());
        assertEquals("[close] epm_entityadjust", shown.get(shown.size() - 1), shown.toString());
        DynamicObject moved = Store.byId("eb_viewmember", 4404L);
        assertEquals(4401L, moved.getLong("parent"));
        // Moved under the root, E021 is at level 2 with a long number directly under Entity.
        assertEquals("Entity!E021", moved.getString("longnumber"));
        assertEquals(2, moved.getInt("level"));
        // Its old parent E02 (4403) becomes a leaf once its only member has left.
        assertTrue(Store.byId("eb_viewmember", 4403L).getBoolean("isleaf"), "E02 has no member left");
    }

    /** A leaf target may not become a parent while an apply template of a data set of the view's business model is assigned to it. */
    @Test
    void entityAdjustRefusesATargetInUse() throws Exception {
        String d = "data:src/test/resources/runner/platform/";
        // Each pass starts from an empty store; only the first loads entityuse.txt.
        for (boolean used : new boolean[]{true, false}) {
            Store.clear();
            List<String> args = new java.util.ArrayList<>(List.of(EntityAdjustPlugin.class.getName(), "epm_entityadjust", "eb", "model=1L",
                    "dimensionId=11L", "viewId=44L", d + "model.txt", d + "managers.txt", d + "entities.txt", d + "entityadjust.txt"));
            if (used) {
                args.add(d + "entityuse.txt");
            }
            args.addAll(List.of("check:lefttree=104", "tree:102", "click:btnmove"));
            List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
            // Target 102 is refused either way: with the use data for its records, and without it
            // because it is a leaf in another view.
            assertEquals(used ? "[tip] 目标成员已经有数据或者控制记录、控制映射、调整记录、申报数据，不能调整成非明细成员。"
                    : "[tip] 目标成员在其它视图也是明细成员，不能调整成非明细成员。", shown.get(shown.size() - 1), shown.toString());
        }
    }
}
