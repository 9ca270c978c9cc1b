package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Jobs 11 and 12: the dimension manager opens on the first dimension of the model with its member rows (the user may see
 * the root member), and the member toolbar acts on the selected root row: it may not be deleted, and adding a member
 * under it needs the manager permission of the member, which a manager of the model has: then, the root not being
 * quoted by data, the member form opens for a child of it.
 */
class DimensionManagerListTest {

    @Test
    void memberToolbarActsOnTheRootRow() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionManagerList.class.getName(),
                "epm_dimensionmanager", "eb", "model=1L", "data:src/test/resources/runner/p1/model.txt", "item:btn_delmember", "item:btn_addmember");
        assertTrue(shown.contains("[tip] 不允许删除维度成员的根节点。"), shown.toString());
        assertTrue(shown.contains("[tip] \u65e0\u8be5\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u65b0\u589e"), shown.toString());
    }

    @Test
    void aModelManagerPassesTheMemberPermission() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionManagerList.class.getName(),
                "epm_dimensionmanager", "eb", "model=1L", "data:src/test/resources/runner/p1/model.txt",
                "data:src/test/resources/runner/p1/managers.txt", "item:btn_addmember");
        assertTrue(shown.stream().noneMatch(l -> l.contains("管理权限")), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form]") && l.contains("formId=epm_entitymembertree")
                && l.contains("parentId=101,")), shown.toString());
    }
}
