package kd.epm.eb.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The member mapping list, opened through the runner with a chosen model: new, modify and delete from the toolbar. */
class DimMemberMappingListPluginTest {

    @Test
    void toolbar() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMemberMappingListPlugin.class.getName(),
                "eb_dimmembermapping", "eb", "data:src/test/resources/runner/pS/model.txt", "model=1L", "item:tblnew", "item:tblmod", "item:tbldel",
                "select:1", "item:tbldel");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] ") && l.contains("formId=eb_dimmembermapping") && l.contains("KEY_MODEL_ID=1")),
                shown.toString());
        assertTrue(shown.contains("[exception] itemClick: 请选择一行记录进行修改。"), shown.toString());
        assertTrue(shown.contains("[tip] 请选择要删除的数据。"), shown.toString());
        assertEquals("[confirm] 是否删除选择的数据？", shown.get(shown.size() - 1));
    }
}
