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
 * Job 17: member import between views: the first view is the target, the source is another view, and copying the whole
 * source tree under the target root needs the right to add members there.
 */
class MemberImportPluginTest {

    @Test
    void importsFromAnotherViewOnlyWithTheAddRight() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MemberImportPlugin.class.getName(),
                "epm_memberimport", "eb", "model=1L", "dimensionId=13L", "data:src/test/resources/runner/p1/model.txt", "tree:4101",
                "click:btnallgo");
        assertTrue(shown.contains("[value] target = 41"), shown.toString());
        assertTrue(shown.contains("[value] combofield = 42"), shown.toString());
        assertTrue(shown.contains("[tip] 您没有Product All products的新增权限。"), shown.toString());
    }

    /**
     * Excel import of a custom dimension's members (a file filled from the page's own template): Scooters under the root and
     * E-scooters under it are saved; Bikes (P01 exists, import type "new") and a member under an unknown parent are left and
     * the error file is sent.
     */
    @Test
    void importsTheMembersOfAnExcelFileUnderTheirParents() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(UserDefineMemberImport.class.getName(),
                "epm_userdefinedimport", "eb", "model=1L", "dimensionId=13L", "dimensionNumber=Product", "dimensionName=Product", "viewId=41L",
                "data:src/test/resources/runner/p1/model.txt", "click:btnok", "upload:attachmentpanelap=src/test/resources/runner/p1/members.xlsx",
                "change:radiogroupfield=str:1", "click:btnok");
        assertTrue(shown.contains("[exception] click: 请上传要导入的数据文件。"), shown.toString());
        assertTrue(shown.contains("[tip] 导入数据存在错误，请查看详情。"), shown.toString());
        DynamicObject scooters = Store.find("epm_userdefinedmembertree", new QFilter("number", "=", "P03"), null, 0).get(0);
        assertEquals(301L, scooters.getLong("parent"));
        assertEquals("Product!P03", scooters.getString("longnumber"));
        DynamicObject eScooters = Store.find("epm_userdefinedmembertree", new QFilter("number", "=", "P031"), null, 0).get(0);
        assertEquals(scooters.getLong("id"), eScooters.getLong("parent"));
        assertEquals(3, eScooters.getInt("level"));
        assertEquals(false, scooters.getBoolean("isleaf"));
        assertEquals("Bikes", Store.byId("epm_userdefinedmembertree", 302L).getString("name"));
        assertEquals(0, Store.find("epm_userdefinedmembertree", new QFilter("number", "=", "P04"), null, 0).size());
    }
}
