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
 * under it needs the manager permission of the member.
 */
class DimensionManagerListTest {

    @Test
    void memberToolbarActsOnTheRootRow() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionManagerList.class.getName(),
                "epm_dimensionmanager", "eb", "model=1L", "data:src/test/resources/runner/p1/model.txt", "item:btn_delmember", "item:btn_addmember");
        assertTrue(shown.contains("[tip] 不允许删除维度成员的根节点。"), shown.toString());
        assertTrue(shown.contains("[tip] 无该成员的管理权限，不可新增"), shown.toString());
    }
}
