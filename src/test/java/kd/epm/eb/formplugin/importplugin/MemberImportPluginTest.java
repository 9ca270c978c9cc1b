package kd.epm.eb.formplugin.importplugin;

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

/**
 * Member import between views: the first view is the target, the source is another view, and copying the whole
 * source tree under the target root needs the right to add members there.
 */
class MemberImportPluginTest {

    @Test
    void importsFromAnotherViewOnlyWithTheAddRight() throws Exception {
        Store.clear();
        // managers.txt is not loaded here, unlike the runs that import. Moving the whole source
        // tree under root 4101 therefore meets the missing add right.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MemberImportPlugin.class.getName(),
                "epm_memberimport", "eb", "model=1L", "dimensionId=13L", "data:src/test/resources/runner/platform/model.txt", "tree:4101",
                "click:btnallgo");
        // View 41, the first view, is shown as the target and view 42 as the source.
        assertTrue(shown.contains("[value] target = 41"), shown.toString());
        assertTrue(shown.contains("[value] combofield = 42"), shown.toString());
        assertTrue(shown.contains("[tip] 您没有Product All products的新增权限。"), shown.toString());
    }

    /**
     * Between views: Bikes (P01) of view 42, with Mountain bikes under it, goes under the root of view 41 and is saved there as
     * two view members that keep their members (no new member); a second move of P01 is refused with the code's message.
     */
    @Test
    void importsAMemberWithItsChildFromAnotherView() throws Exception {
        Store.clear();
        // tree:4101 picks the target root and tree:4202 picks P01. Moving P01 a second time raises
        // the "already exists" tip, and the confirm saves and closes.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MemberImportPlugin.class.getName(),
                "epm_memberimport", "eb", "model=1L", "dimensionId=13L", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/managers.txt", "data:src/test/resources/runner/platform/viewimport.txt", "tree:4101", "tree:4202",
                "click:btngo", "tree:4202", "click:btngo", "click:baritemconfirm");
        assertTrue(shown.contains("[tip] 右侧内码:P01已存在。"), shown.toString());
        assertTrue(shown.contains("[close] epm_memberimport"), shown.toString());
        // Ordered by level, so index 0 is the root (level 1), 1 is P01 (level 2) and 2 is P011.
        List<DynamicObject> imported = Store.find("eb_viewmember", new QFilter("view", "=", 41L), "level", 0);
        assertEquals(3, imported.size());
        DynamicObject bikes = imported.get(1);
        DynamicObject mountainBikes = imported.get(2);
        // P01 keeps member 302 and gets the target root 4101 as parent. Its longnumber is rebuilt
        // as dimension number, then member number.
        assertEquals(List.of("P01", 302L, 4101L, "Product!P01", 2), List.of(bikes.getString("number"), bikes.getLong("memberid"),
                bikes.getLong("parent"), bikes.getString("longnumber"), bikes.getInt("level")));
        // P011's parent is P01's new view member id in view 41, not its id in view 42.
        assertEquals(List.of("P011", 303L, bikes.getLong("id"), "Product!P01!P011", true), List.of(mountainBikes.getString("number"),
                mountainBikes.getLong("memberid"), mountainBikes.getLong("parent"), mountainBikes.getString("longnumber"), mountainBikes.getBoolean("isleaf")));
        // Taking a child makes the target root a non-leaf.
        assertEquals(false, Store.byId("eb_viewmember", 4101L).getBoolean("isleaf"));
        // Still three member rows: both view members reuse existing members rather than adding new
        // ones.
        assertEquals(3, Store.find("epm_userdefinedmembertree", null, null, 0).size());
        // P011 alone, picked from P01 opened in the left tree (its children loaded then), goes straight under the root
        Store.clear();
        // Expanding 4202 first loads its children, which lets 4203 (P011) be picked alone. Its
        // longnumber then skips P01.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MemberImportPlugin.class.getName(), "epm_memberimport", "eb",
                "model=1L", "dimensionId=13L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/platform/viewimport.txt", "expand:treeleft=4202", "tree:4101", "tree:4203", "click:btngo", "click:baritemconfirm");
        DynamicObject alone = Store.find("eb_viewmember", new QFilter("view", "=", 41L), "level", 0).get(1);
        assertEquals(List.of(303L, 4101L, "Product!P011", 2), List.of(alone.getLong("memberid"), alone.getLong("parent"), alone.getString("longnumber"),
                alone.getInt("level")));
    }

    /**
     * System import of the Entity dimension from cost centres: All cost centres (CC), then Sales centre (CC01) go under the
     * root as two new members (with the page's default currency); moving CC01 a second time is refused with the code's message.
     */
    @Test
    void importsCostCentresAsEntityMembers() throws Exception {
        Store.clear();
        // tree:101 picks the root before each move. CC01 is moved twice, and the second move is
        // refused with the message whose parts are joined by " | ".
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EntitySysImport.class.getName(),
                "epm_sysimport", "eb", "model=1L", "dimensionId=11L", "dimensionNumber=Entity", "memberKey=epm_entitymembertree", "viewId=0",
                "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/platform/sysimport.txt", "change:combofield=02", "tree:101", "tree:7001", "click:btngo", "tree:101",
                "tree:7002", "click:btngo", "tree:101", "tree:7002", "click:btngo", "click:baritemconfirm");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[message] 以下情况的左侧内容将不会被选择到右侧： | 1、右侧编码已存在")), shown.toString());
        assertTrue(shown.contains("[close] epm_sysimport"), shown.toString());
        List<String> imported = new java.util.ArrayList<>();
        // Only the two imported members match membersource 4, read in dseq order.
        for (DynamicObject member : Store.find("epm_entitymembertree", new QFilter("membersource", "=", 4), "dseq", 0)) {
            imported.add(member.getString("number") + " " + member.getString("longnumber") + " " + member.getLong("parent") + " "
                    + member.getInt("level") + " " + member.getLong("currency"));
        }
        // Both land directly under root 101 at level 2 with the page's default currency 1701, even
        // though CC01 was picked second.
        assertEquals(List.of("CC Entity!CC 101 2 1701", "CC01 Entity!CC01 101 2 1701"), imported);
    }

    /**
     * Excel import of a custom dimension's members (a file filled from the page's own template): Scooters under the root and
     * E-scooters under it are saved; Bikes (P01 exists, import type "new") and a member under an unknown parent are left and
     * the error file is sent.
     */
    @Test
    void importsTheMembersOfAnExcelFileUnderTheirParents() throws Exception {
        Store.clear();
        // The first btnok comes before the upload and must fail. The second, after the upload with
        // import type "1", imports the file.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(UserDefineMemberImport.class.getName(),
                "epm_userdefinedimport", "eb", "model=1L", "dimensionId=13L", "dimensionNumber=Product", "dimensionName=Product", "viewId=41L",
                "data:src/test/resources/runner/platform/model.txt", "click:btnok", "upload:attachmentpanelap=src/test/resources/runner/platform/members.xlsx",
                "change:radiogroupfield=str:1", "click:btnok");
        assertTrue(shown.contains("[exception] click: 请上传要导入的数据文件。"), shown.toString());
        assertTrue(shown.contains("[tip] 导入数据存在错误，请查看详情。"), shown.toString());
        DynamicObject scooters = Store.find("epm_userdefinedmembertree", new QFilter("number", "=", "P03"), null, 0).get(0);
        assertEquals(301L, scooters.getLong("parent"));
        assertEquals("Product!P03", scooters.getString("longnumber"));
        DynamicObject eScooters = Store.find("epm_userdefinedmembertree", new QFilter("number", "=", "P031"), null, 0).get(0);
        assertEquals(scooters.getLong("id"), eScooters.getLong("parent"));
        // P03 sits at level 2 under the root, so its child P031 is at level 3.
        assertEquals(3, eScooters.getInt("level"));
        assertEquals(false, scooters.getBoolean("isleaf"));
        // P01 already exists, and with the "new" import type its name stays Bikes.
        assertEquals("Bikes", Store.byId("epm_userdefinedmembertree", 302L).getString("name"));
        // P04's parent is unknown, so the member is left out and goes only to the error file.
        assertEquals(0, Store.find("epm_userdefinedmembertree", new QFilter("number", "=", "P04"), null, 0).size());
    }
}
