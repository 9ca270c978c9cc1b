package kd.epm.eb.formplugin.dimension.dimensionrelation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 14: deleting a relation scheme needs a scheme picked in the tree, and then asks for confirmation. */
class DimensionRelationListPluginTest {

    @Test
    void deletingASchemeNeedsOnePickedAndAsks() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(),
                "eb_dimensionrelation", "eb", "modelId=1L", "data:src/test/resources/runner/p1/model.txt", "click:btn_deldimrelat", "tree:61",
                "click:btn_deldimrelat");
        assertTrue(shown.contains("[tip] 请选择需要删除的维度关系方案。"), shown.toString());
        assertTrue(shown.contains("[confirm] 删除方案将同时删除所有成员关系，是否确认删除？"), shown.toString());
    }
}
