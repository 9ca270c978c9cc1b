package kd.epm.eb.formplugin.dimension.view;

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

/** A new view of a dimension opens on that dimension, showing its name. */
class OrganizationViewEditPluginTest {

    @Test
    void aNewViewShowsItsDimension() throws Exception {
        // The Store is shared by every test in the run and JUnit sets no order, so each test
        // clears it before loading its own data files.
        Store.clear();
        // The runner's own printing goes to a null stream. The assertions read only the returned
        // transcript, and each message prints it in full on failure.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OrganizationViewEditPlugin.class.getName(),
                "eb_orgview", "eb", "model=1L", "dimensionId=13L", "viewId=0L", "data:src/test/resources/runner/platform/model.txt");
        assertTrue(shown.contains("[value] dimension = 13"), shown.toString());
        assertTrue(shown.contains("[value] dimname = Product"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }

    /** An application scenario's number takes only half-width letters and digits, except the preset target-measure code. */
    @Test
    void aScenarioNumberFollowsTheRuleOrIsThePresetOne() throws Exception {
        Store.clear();
        // A-1 breaks the rule with its hyphen, so the first save is refused. Target_sys holds an
        // underscore, which the rule would also refuse, and is saved only because it is the preset
        // code.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AppScenarioEditPlugin.class.getName(),
                "eb_applicationscenario", "eb", "model=1", "data:src/test/resources/runner/platform/model.txt", "change:number=A-1", "change:name=ml:Plan",
                "op:save", "change:number=Target_sys", "op:save");
        assertTrue(shown.contains("[tip] 请修改编码，只能使用半角数字和半角字母。"), shown.toString());
        assertTrue(shown.get(shown.size() - 1).startsWith("[saved] eb_applicationscenario"), shown.toString());
        // Exactly one record, because the refused first save stored nothing.
        assertEquals(1, Store.find("eb_applicationscenario", new QFilter("number", "=", "Target_sys"), null, -1).size());
    }

    /** A new business model starts with the model's preset dimensions; each needs its view group and the number must be free. */
    @Test
    void aNewBusinessModelIsSavedWithItsDimensions() throws Exception {
        Store.clear();
        // BM00 clashes with a model in the data files, and BM01 is free but its first row lacks a
        // view group. Only the third confirm saves.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BusinessModelEditPlugin.class.getName(),
                "eb_businessmodel", "eb", "model=1", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/bizmodel.txt",
                "change:number=BM00", "change:name=ml:Sales", "item:btn_confirm", "change:number=BM01", "item:btn_confirm",
                "change:entryentity[0].viewgroup=@eb_dimensionview_group:45", "item:btn_confirm");
        assertTrue(shown.contains("[tip] 已存在此编码的业务模型，请修改后重试。"), shown.toString());
        assertTrue(shown.contains("[tip] “Entity”维度视图组未填写完整。") && shown.contains("[enable] false: viewgroup (row 1)"), shown.toString());
        DynamicObject saved = Store.find("eb_businessmodel", new QFilter("number", "=", "BM01"), null, -1).get(0);
        // The two rows are the model's preset dimensions.
        assertEquals(2, saved.getDynamicObjectCollection("viewentry").size());
    }

    /** An existing business model opens with its rows and is saved with its new name (the sync status of its rows kept). */
    @Test
    void anExistingBusinessModelIsSavedWithItsChanges() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BusinessModelEditPlugin.class.getName(),
                "eb_businessmodel", "eb", "model=1", "id=82", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/bizmodel.txt",
                "data:src/test/resources/runner/platform/bizmodeledit.txt", "change:name=ml:New plan", "item:btn_confirm");
        assertTrue(shown.contains("[grid row] entryentity[1] {dimension=12, viewgroup=46}"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        // The model is read back under id 82, so the confirm updated the opened model and did not
        // add a new one.
        DynamicObject saved = Store.byId("eb_businessmodel", 82L);
        assertEquals("New plan", saved.getString("name"));
        assertEquals(2, saved.getDynamicObjectCollection("viewentry").size());
    }

    /** A dimension picked for a business model comes with its view group; a preset dimension is not removed; the model is saved with it. */
    @Test
    void aPickedDimensionIsAddedWithItsViewGroup() throws Exception {
        Store.clear();
        // rows:entryentity=0 selects a preset row, so btn_deldim is refused and all three rows
        // remain.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BusinessModelEditPlugin.class.getName(),
                "eb_businessmodel", "eb", "model=1", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/bizmodel.txt",
                "data:src/test/resources/runner/platform/bizmodeladd.txt", "change:number=BM01", "change:name=ml:Sales",
                "change:entryentity[0].viewgroup=@eb_dimensionview_group:45", "item:btn_adddim", "closed:select_dim=[13L]", "rows:entryentity=0",
                "item:btn_deldim", "item:btn_confirm");
        assertTrue(shown.contains("[grid row] entryentity[2] {dimension=13, viewgroup=47}"), shown.toString());
        assertTrue(shown.contains("[tip] 预置维度不可删除。"), shown.toString());
        DynamicObject saved = Store.find("eb_businessmodel", new QFilter("number", "=", "BM01"), null, -1).get(0);
        // Row 2 is the picked dimension 13, after the two preset rows. Its view group 47 was
        // filled in by the pick.
        assertEquals(47L, saved.getDynamicObjectCollection("viewentry").get(2).getDynamicObject("viewgroup").getLong("id"));
    }
}
