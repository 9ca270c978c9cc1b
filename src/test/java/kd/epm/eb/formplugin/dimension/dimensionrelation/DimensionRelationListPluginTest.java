package kd.epm.eb.formplugin.dimension.dimensionrelation;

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

    /** Confirmed, the picked scheme is deleted from the store. */
    @Test
    void aConfirmedDeleteRemovesTheScheme() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(),
                "eb_dimensionrelation", "eb", "modelId=1L", "data:src/test/resources/runner/p1/model.txt", "tree:61", "click:btn_deldimrelat", "confirm:Yes");
        assertTrue(shown.contains("[success] 删除成功"), shown.toString());
        assertEquals(null, Store.byId("epm_dimensionrelation", 61L));
    }

    /** A new scheme needs two dimensions, each with a view, and a free number; then it is saved after the caller's dseq. */
    @Test
    void aNewSchemeIsCheckedAndSaved() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationPlugin.class.getName(),
                "epm_dimensionrelation", "eb", "modelId=1L", "dseq=1", "data:src/test/resources/runner/p1/model.txt",
                "data:src/test/resources/runner/p1/bailorg.txt", "init:affectrange=1", "init:enable=true", "change:number=R01",
                "change:name=ml:Entity-Product", "change:entryentity[0].dimension=11", "op:save", "change:entryentity[1].dimension=13",
                "change:entryentity[0].dimviews=[@eb_dimensionview:43]", "op:save", "change:entryentity[1].dimviews=[@eb_dimensionview:41]",
                "op:save", "change:number=R02", "op:save");
        assertTrue(shown.contains("[error] 请选择至少2个维度。"), shown.toString());
        assertTrue(shown.contains("[error] 请填写维度视图。"), shown.toString());
        assertTrue(shown.contains("[error] 编码已经存在。"), shown.toString());
        DynamicObject saved = Store.find("epm_dimensionrelation", new QFilter("number", "=", "R02"), null, -1).get(0);
        assertEquals(2, saved.getInt("dseq"));
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
    }
}
