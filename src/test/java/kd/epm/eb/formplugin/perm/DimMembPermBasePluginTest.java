/*
 * Drives the budgeting permission form plug-ins end to end through HostRunner. The runner loads
 * fixture files, replays a scripted list of events against one form and returns every line the
 * view showed, in order. Each page test first calls Store.clear() so records stored by an earlier
 * test cannot leak in. It then asserts on the shown lines and on what Store holds afterwards. The
 * pages covered are member, manager and data permissions, the controlled-dimension setting,
 * workbook import and export, copying and the permission report, and the import utility is also
 * called directly.
 */
package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The member permission page opens on the user's model and its first dimension; users are added through a user list. */
class DimMembPermBasePluginTest {

    /**
     * The runner's console output goes to a null stream, so only the returned lines are checked,
     * and each assertion prints the whole list on failure.
     */
    @Test
    void opensOnTheUsersModelAndAddsUsersFromAList() throws Exception {
        Store.clear();
        // Arguments are the plug-in class, the form id and the app, then fixture files prefixed
        // "data:", then events; "item:adduser" clicks the add-user toolbar item.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMembPermBasePlugin.class.getName(),
                "eb_dimmembperm", "eb", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt", "item:adduser");
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
        assertTrue(shown.contains("[value] dimensioncombo = Entity"), shown.toString());
        // Only the start of the show-form line is matched, so extra parameters after billFormId do
        // not break the check.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] ListShowParameter{formId=bos_listf7, billFormId=bos_user")), shown.toString());
    }

    /**
     * The manager permission page shows the stored members of the picked user (model 1, Entity); an unchanged page saves nothing;
     * the first row removed, the save keeps only Head office with its manager permission.
     */
    @Test
    void removesARowOfTheUsersPermissionAndSaves() throws Exception {
        Store.clear();
        // Event script: add a new entry before any user is picked, pick user 971 in the user
        // dialog, and save the unchanged page. Then remove with no row selected, select row 0,
        // remove it after confirming, and save. Finally add a row, pick member 103 in the member
        // F7, tick its manage box and save.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimManagerPermPlugin.class.getName(),
                "eb_dimmanagerperm", "eb", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/platform/users.txt", "data:src/test/resources/runner/platform/memberperm.txt",
                "data:src/test/resources/runner/platform/entities.txt", "op:newentry=memberentry",
                "closed:addBaseUser=rows:971", "item:baritem_save", "item:delmember", "rows:memberentry=0", "item:delmember", "confirm:Yes", "item:baritem_save",
                "op:newentry=memberentry", "click:membernum0", "child:kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7", "listrow:basemembers=103/double",
                "back:", "change:memberentry[1].manage_box=true", "item:baritem_save");
        assertTrue(shown.contains("[tip] 请选择用户或用户组。"), shown.toString()); // a row added before a user is picked
        // The loaded permissions put Head office (member 102) in the second grid row with
        // manage_box set, which is why it survives deleting row 0.
        assertTrue(shown.contains("[grid row] memberentry[1] {ismember0=true, membernum0=E01, membername0=Head office, memberid0=102, viewid0=0, manage_box=true}"),
                shown.toString());
        // This tip asks for rows to remove; the first delmember runs before rows:memberentry=0
        // selects anything.
        assertTrue(shown.contains("[tip] 请选择要移除的行。"), shown.toString());
        // Three saves run but only two report success, because the first one sees no change.
        assertEquals(2, shown.stream().filter("[success] 保存成功"::equals).count(), shown.toString());
        // A null filter and null order with limit 0 return every stored permission record; exactly
        // one exists, and it belongs to user 971.
        List<DynamicObject> saved = Store.find("eb_membpermrecord", null, null, 0);
        assertEquals(1, saved.size());
        assertEquals(971L, saved.get(0).getLong("user"));
        // E01 kept, then E02 added in a new row (picked in the member F7) with the manager permission
        DynamicObjectCollection rows = saved.get(0).getDynamicObjectCollection("entryentity");
        // Row order follows the grid: the kept 102 first, then the newly added 103.
        assertEquals(List.of(102L, 103L), rows.stream().map(r -> r.getLong("memberid")).collect(java.util.stream.Collectors.toList()));
        // 16 is the value stored for the manager permission set through manage_box.
        assertEquals(16, rows.get(1).getInt("permval"));
    }

    /**
     * The permission-controlled dimensions saved on their setting page (Account added to the model's Entity) are kept on the model;
     * the data permission page (only controlled dimensions) opens, and the picked user's stored read permission on Head office gets
     * the write permission too.
     */
    @Test
    void dataPermissionsAreKeptOnTheControlledDimensions() throws Exception {
        Store.clear();
        // One runner serves both pages and Store is cleared only once, so the model change saved
        // by the first run is visible to the second.
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // "modelId=1L" passes the model as a page parameter; the change sets the second row's
        // controlled dimension to 12, which the assertions below read back as Account joining
        // Entity.
        List<String> shown = runner.run(EbPermDimSettingPlugin.class.getName(), "eb_permdimsetting", "eb", "modelId=1L",
                "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt", "change:entryentity[1].permcontroldim=12",
                "click:btn_sure");
        // The first grid row still holds dimension 11, Entity, after the change.
        assertTrue(shown.contains("[grid row] entryentity[0] {permcontroldim=11}"), shown.toString());
        // permcontroldim is stored as dimension numbers joined by '!' and is compared as a set, so
        // the join order does not matter.
        assertEquals(java.util.Set.of("Entity", "Account"), java.util.Set.of(Store.byId("epm_model", 1L).getString("permcontroldim").split("!")));
        // The data permission page loads user 971's stored permissions, then the write box of the
        // first row is ticked and the page is saved.
        shown = runner.run(DimMembDataPermPlugin.class.getName(), "eb_dimmembdataperm", "eb", "model=1L", "data:src/test/resources/runner/platform/users.txt",
                "data:src/test/resources/runner/platform/dataperm.txt", "closed:addBaseUser=rows:971", "change:memberentry[0].write_box=true", "item:baritem_save");
        // This row is the state as loaded, before the write box change.
        assertTrue(shown.contains("[grid row] memberentry[0] {ismember0=true, membernum0=E01, membername0=Head office, memberid0=102, viewid0=0, "
                + "extends_box=false, read_box=true, write_box=false, give_box=false}"), shown.toString());
        assertEquals("[success] 保存成功", shown.get(shown.size() - 1), shown.toString());
        // permval 3 combines the stored read with the added write and sits in the first entry of
        // record 991.
        assertEquals(3, Store.byId("eb_membpermrecord", 991L).getDynamicObjectCollection("entryentity").get(0).getInt("permval"));
    }

    /**
     * A controlled dimension is removed on the setting page: Entity never, Account (it has a data permission record) after a
     * confirm; the save drops Account's data permission records, Entity's stay.
     */
    @Test
    void aRemovedControlledDimensionLosesItsDataPermissions() throws Exception {
        Store.clear();
        // Prefix shared by all fixture paths in this test.
        String d = "data:src/test/resources/runner/platform/";
        // Row 0 (Entity) and then row 1 (Account) are selected and deleted in turn; only the
        // second delete asks for confirmation, answered Yes, and btn_sure closes the page.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbPermDimSettingPlugin.class.getName(),
                "eb_permdimsetting", "eb", "modelId=1L", d + "model.txt", d + "managers.txt", d + "users.txt", d + "dataperm.txt", d + "accountperm.txt",
                "rows:entryentity=0", "op:deleteentry/donothing", "rows:entryentity=1", "op:deleteentry/donothing", "confirm:Yes", "click:btn_sure");
        // The error says the organization dimension's permission check is the default and cannot
        // be deleted.
        assertTrue(shown.contains("[error] 组织维度验权为默认值，不可删除。"), shown.toString());
        // Matched by prefix, since the confirm text goes on after naming the dimension and stating
        // that data permission records exist.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[confirm] 当前维度“Account”已存在数据权限授权记录。")), shown.toString());
        // btn_sure returns the remaining controlled dimensions as a JSON array holding only
        // Entity.
        assertTrue(shown.contains("[return data] [\"Entity\"]"), shown.toString());
        // Record 993 is gone and 991 is kept.
        assertEquals(null, Store.byId("eb_membpermrecord", 993L));
        assertTrue(Store.byId("eb_membpermrecord", 991L) != null);
    }

    /**
     * The import's stored-row lookups: a stored row is found by the import's key ("memberId!type", with "!viewId" for the
     * manage import), its permission bits read and set back; a group template gets a dimension block per dimension.
     */
    @Test
    void theImportReadsAndSetsStoredPermissionsByItsKeys() throws Exception {
        // getInstance gives the shared import helper; these calls need no stored data, so Store is
        // not cleared here.
        DimPermImportUtil util = DimPermImportUtil.getInstance();
        // A data-group record for model 1 over the dimension combination "Entity#Product" and user
        // 971; its two detail rows are put under key 0.
        kd.epm.eb.common.permission.pojo.DimMembPermRecord record = new kd.epm.eb.common.permission.pojo.DimMembPermRecord(1L, Long.valueOf(1L), "Entity#Product", 971L, Long.valueOf(0L),
                kd.epm.eb.common.permission.enums.PermGroupEnum.DATA, Long.valueOf(1L), null);
        // Two detail records: member 102 with the true flag and member 31 with the false flag,
        // which also differ in their last argument.
        record.getAllDetailRecords().put(0, new kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord[] {
                new kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord(1L, 11L, 102L, 0L, (byte) 1, 0, true, 0),
                new kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord(1L, 12L, 31L, 0L, (byte) 1, 0, false, 1)});
        // With false the lookup uses the non-manage key, where both details join into one key:
        // each member id followed by its '!' part, separated by '#' in detail order.
        java.util.Map<String, kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord[]> stored = util.getRefDetailRecordMap(record, false);
        assertEquals(java.util.Set.of("102!1#31!2"), stored.keySet());
        // READ comes back TRUE and WRITE FALSE from the stored bits, while a key with no stored
        // row (103 in place of 102) gives null, distinct from FALSE.
        assertEquals(Boolean.TRUE, util.getPermFromDatabase("102!1#31!2", stored, kd.epm.eb.common.permission.enums.DimMembPermType.READ));
        assertEquals(Boolean.FALSE, util.getPermFromDatabase("102!1#31!2", stored, kd.epm.eb.common.permission.enums.DimMembPermType.WRITE));
        assertEquals(null, util.getPermFromDatabase("103!1#31!2", stored, kd.epm.eb.common.permission.enums.DimMembPermType.READ));
        // Setting WRITE on the stored detail array changes what later lookups read, so the next
        // call sees TRUE.
        util.setDetailRecord(stored.get("102!1#31!2"), kd.epm.eb.common.permission.enums.DimMembPermType.WRITE, true);
        assertEquals(Boolean.TRUE, util.getPermFromDatabase("102!1#31!2", stored, kd.epm.eb.common.permission.enums.DimMembPermType.WRITE));
        // With true the manage key appends the view id, so the first detail's part becomes
        // "102!1!0"; only the part before the first '#' is compared.
        assertEquals(java.util.Set.of("102!1!0"), util.getRefDetailRecordMap(record, true).keySet().stream()
                .map(k -> k.substring(0, k.indexOf('#'))).collect(java.util.stream.Collectors.toSet()));

        // connectLevelStr builds the combined level strings into the set it is given.
        java.util.Set<StringBuilder> levels = new java.util.HashSet<>();
        // The first call (true) seeds the set from "2!".
        util.connectLevelStr(levels, java.util.Set.of(new StringBuilder("2!")), true);
        // The second call (false) puts "1!" and "3!" in front of that entry, giving "1!2!" and
        // "3!2!".
        util.connectLevelStr(levels, java.util.Set.of(new StringBuilder("1!"), new StringBuilder("3!")), false);
        assertEquals(java.util.Set.of("1!2!", "3!2!"), levels.stream().map(StringBuilder::toString).collect(java.util.stream.Collectors.toSet()));

        // A blank sheet whose header is row index 4, with eleven titles starting at column 0.
        org.apache.poi.ss.usermodel.Sheet sheet = new org.apache.poi.xssf.usermodel.XSSFWorkbook().createSheet();
        org.apache.poi.ss.usermodel.Row head = sheet.createRow(4);
        String[] titles = {"type", "user", "name", "dim", "dimname", "member", "membername", "include", "read", "write", "give"};
        for (int i = 0; i < titles.length; i++) {
            head.createCell(i).setCellValue(titles[i]);
        }
        // For two dimensions the header from "dim" onward moves right by four columns: "dim" from
        // 3 to 7, "membername" from 6 to 10, "include" from 7 to 11 and "give" from 10 to 14.
        util.buildDimensionColumn("Entity#Product", sheet);
        assertEquals("dim", head.getCell(7).getStringCellValue());
        assertEquals("membername", head.getCell(10).getStringCellValue());
        assertEquals("include", head.getCell(11).getStringCellValue());
        assertEquals("give", head.getCell(14).getStringCellValue());
    }

    /**
     * The manager permissions shown (user 971's) are exported for both selected users below the template's title row; that
     * workbook imported back gives user 3 a stored record with the same members and the manager permission.
     */
    @Test
    void exportsThePermissionsOfTwoUsersAndImportsThemBack() throws Exception {
        Store.clear();
        // Shared page arguments load the manager permission page with model, managers, users and
        // stored member permissions; both the export run and the import run reuse them.
        String[] page = {DimManagerPermPlugin.class.getName(), "eb_dimmanagerperm", "eb", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/managers.txt", "data:src/test/resources/runner/platform/users.txt",
                "data:src/test/resources/runner/platform/memberperm.txt"};
        // Users 971 and 3 are added, both rows of the user grid are selected, and then the export
        // runs.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(page, "closed:addBaseUser=rows:971,3",
                "rows:userentry=0,1", "item:export"));
        // 25 is the length of "[client action] download ", so what remains is the temp file cache
        // URL of the workbook.
        String url = shown.stream().filter(l -> l.startsWith("[client action] download ")).findFirst().orElseThrow().substring(25);
        org.apache.poi.ss.usermodel.Sheet sheet = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
        // The first row's second cell carries "M01".
        assertEquals("M01", sheet.getRow(0).getCell(1).getStringCellValue());
        List<String> rows = new java.util.ArrayList<>();
        // Data rows start at index 5, below the header rows, and each is reduced to cells 1, 5 and
        // 7.
        for (int i = 5; i <= sheet.getLastRowNum(); i++) {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
            rows.add(row.getCell(1).getStringCellValue() + " " + row.getCell(5).getStringCellValue() + " " + row.getCell(7).getStringCellValue());
        }
        // Each user gets the dimension row and the E01 row, all flagged Y, in the order the users
        // were selected.
        assertEquals(List.of("u971 Entity Y", "u971 E01 Y", "u3 Entity Y", "u3 E01 Y"), rows);

        // Store is cleared again so that any record later found for user 3 comes from the import.
        Store.clear();
        // The import dialog opens and OK is pressed before any upload; then the fixture workbook
        // is uploaded and OK is pressed again.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(page, "item:import",
                "child:kd.epm.eb.formplugin.perm.DimMembPermImportPlugin", "click:btnok",
                "upload:attachmentpanelap=src/test/resources/runner/platform/memberperm.xlsx", "click:btnok", "back:"));
        // The first OK, with nothing uploaded, raises "please import data".
        assertTrue(shown.contains("[exception] click: 请导入数据。"), shown.toString());
        assertTrue(shown.contains("[success] 导入成功。"), shown.toString());
        // Records are filtered to user 3 with a QFilter; on failure the message lists every stored
        // record.
        List<DynamicObject> saved = Store.find("eb_membpermrecord", new kd.bos.orm.query.QFilter("user", "=", 3L), null, 0);
        assertEquals(1, saved.size(), Store.find("eb_membpermrecord", null, null, 0).toString());
        DynamicObjectCollection stored = saved.get(0).getDynamicObjectCollection("entryentity");
        // Member ids are sorted so the check does not depend on entry order.
        assertEquals(List.of(101L, 102L), stored.stream().map(r -> r.getLong("memberid")).sorted().collect(java.util.stream.Collectors.toList()));
        assertTrue(stored.stream().allMatch(r -> r.getInt("permval") == 16), stored.toString());
    }

    /**
     * Joins the shared page arguments with one run's events into a single argument array, page
     * arguments first.
     */
    private static String[] concat(String[] a, String... b) {
        return java.util.stream.Stream.concat(java.util.Arrays.stream(a), java.util.Arrays.stream(b)).toArray(String[]::new);
    }

    /** The picked user's manager permissions on the chosen dimension are copied to the target users the copy page picks. */
    @Test
    void copiesTheUsersPermissionsToOtherUsers() throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        // After user 971 is picked, the copy page opens as a child and takes Entity as the
        // dimension. btn_sure is clicked once before any target users are chosen and again after
        // users 3 and 2 are picked.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimManagerPermPlugin.class.getName(),
                "eb_dimmanagerperm", "eb", d + "model.txt", d + "managers.txt", d + "users.txt", d + "memberperm.txt", "closed:addBaseUser=rows:971",
                "item:btn_permcopy", "child:" + MembPermCopyPlugin.class.getName(), "change:dimlist=Entity", "click:btn_sure", "item:seluser",
                "closed:bos_user_selectUser=rows:3,2", "click:btn_sure", "back:");
        // This tip comes from the first btn_sure, when no target user or user group has been
        // picked yet.
        assertTrue(shown.contains("[tip] 请选择目标用户或用户组。"), shown.toString());
        // Each target user gets its own record with members 101 and 102 in the source's order.
        for (long user : new long[] {2L, 3L}) {
            DynamicObject copy = Store.find("eb_membpermrecord", new kd.bos.orm.query.QFilter("user", "=", user), null, 0).get(0);
            assertEquals(List.of(101L, 102L), copy.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("memberid"))
                    .collect(java.util.stream.Collectors.toList()));
        }
        // Record 981 still has its two entries after the copy.
        assertEquals(2, Store.byId("eb_membpermrecord", 981L).getDynamicObjectCollection("entryentity").size());
    }

    /** The permission report opened for the picked user lists the members the user manages. */
    @Test
    void theReportListsTheUsersManagedMembers() throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        // The query form opens from the manager page for user 971, and its list data plug-in is
        // run as a report.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimManagerPermPlugin.class.getName(),
                "eb_dimmanagerperm", "eb", d + "model.txt", d + "entities.txt", d + "managers.txt", d + "users.txt", d + "memberperm.txt",
                "closed:addBaseUser=rows:971", "item:btn_showpermsearch", "child:" + UserPermQueryFormPlugin.class.getName(),
                "query:" + UserPermListDataPlugin.class.getName(), "back:");
        // The dimension's own row (Entity) comes before E01, and both are listed with the manage
        // permission.
        assertEquals(List.of("[report row] [用户, Wang, u971, Budget 2026, Entity, Entity, All entities, manage, ]",
                "[report row] [用户, Wang, u971, Budget 2026, Entity, E01, Head office, manage, ]"),
                shown.stream().filter(l -> l.startsWith("[report row]")).collect(java.util.stream.Collectors.toList()));
    }

    /** A refresh with an unsaved change asks to save it first: Yes saves it (read and write, 3) and reloads; No reloads the stored one. */
    @Test
    void aRefreshSavesTheChangedPermissionsWhenAsked() throws Exception {
        Store.clear();
        // Write is ticked and the refresh answered Yes; then write is cleared and the refresh
        // answered No.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMembDataPermPlugin.class.getName(), "eb_dimmembdataperm", "eb",
                "model=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt", "data:src/test/resources/runner/platform/users.txt",
                "data:src/test/resources/runner/platform/dataperm.txt", "closed:addBaseUser=rows:971", "change:memberentry[0].write_box=true", "item:btn_reflesh", "confirm:Yes",
                "change:memberentry[0].write_box=false", "item:btn_reflesh", "confirm:No");
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        // After the No, the reload shows the stored state, so write_box is true again despite the
        // last change.
        assertTrue(shown.get(shown.size() - 1).endsWith("read_box=true, write_box=true, give_box=false}"), shown.toString());
        // The Yes save stored read plus write as 3, and the No left it unchanged.
        assertEquals(3, Store.byId("eb_membpermrecord", 991L).getDynamicObjectCollection("entryentity").get(0).getInt("permval"));
    }
}
