package kd.epm.eb.formplugin.sonmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 3: sub models of a selected main model, and their control policy. */
class BgmdMainSubModelListTest {

    private static final String D = "data:src/test/resources/runner/p1/";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void newSubModelOpensForTheSelectedModel() throws Exception {
        List<String> shown = run(BgmdMainSubModelList.class.getName(), "bgmd_mainsubmodel_list", "bgmd", D + "model.txt", D + "managers.txt",
                D + "mainsub.txt", "item:tblnewsub", "rows:treeentryentity=0", "item:tblnewsub");
        assertTrue(shown.contains("[tip] 请选择一条执行数据。"), shown.toString());
        assertTrue(shown.get(shown.size() - 1).startsWith("[show form] ") && shown.get(shown.size() - 1).contains("formId=eb_mainsubmodel")
                && shown.get(shown.size() - 1).endsWith("customParams={isSave=true, modelId=1}"), shown.toString());
    }

    @Test
    void controlPolicyIsSavedForTheSubModel() throws Exception {
        List<String> shown = run(BgmdMainSubDimControlPlugin.class.getName(), "eb_mainsub_dimcontrol", "bgmd", "subModelId=3L", "subModelNumber=S01",
                D + "model.txt", D + "managers.txt", D + "mainsub.txt", "change:controldim=true", "change:controlrange=str:part_dim", "click:btnok",
                "change:controltype=str:,Entity,Account,", "click:btnok");
        assertTrue(shown.contains("[exception] click: 请填写必填项。"), shown.toString());
        assertEquals("[close] eb_mainsub_dimcontrol", shown.get(shown.size() - 1), shown.toString());
        DynamicObject saved = Store.byId("eb_mainsubmodel_base", 51L);
        assertTrue(saved.getBoolean("controldim"), saved.toString());
        assertEquals("part_dim", saved.getString("controlrange"));
        assertEquals(",Entity,Account,", saved.getString("controltype"));
        // the other scheme's saved policy is shown when its page opens
        shown = run(BgmdMainSubDimControlPlugin.class.getName(), "eb_mainsub_dimcontrol", "bgmd", "subModelId=3L", "subModelNumber=S02",
                D + "model.txt", D + "managers.txt", D + "mainsub.txt");
        assertTrue(shown.contains("[value] controltype = ,Entity,"), shown.toString());
        assertFalse(shown.contains("[enable] false: controltype"), shown.toString());
    }

    /** The sub-model scheme being created is kept (stashed) with its control policy; without an administrator it is refused. */
    @Test
    void newSubModelSchemeIsStashedWithItsControlPolicy() throws Exception {
        List<String> shown = run(MainSubModel.class.getName(), "eb_mainsubmodel", "bgmd", "isSave=true", "modelId=1", D + "model.txt", D + "managers.txt",
                D + "datasource.txt", D + "mainsub.txt", "change:number=S03", "change:name=str:Sub3", "item:btn_save", "change:admin=@bos_user:1",
                "change:controldim=true", "change:controlrange=str:part_dim", "change:controltype=str:,Account,", "item:btn_save");
        assertTrue(shown.contains("[failed] itemClick: kd.bos.exception.KDBizException: 请填写必填项。") || shown.contains("[exception] itemClick: 请填写必填项。"),
                shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        DynamicObject saved = Store.find("eb_mainsubmodel_base", new kd.bos.orm.query.QFilter("number", "=", "S03"), null, 0).get(0);
        assertEquals(1L, saved.getLong("mainmodel"));
        assertTrue(saved.getBoolean("controldim"));
        assertEquals(",Account,", saved.getString("controltype"));
        assertEquals("1", saved.getString("page"));
    }

    /** The sub-model is created from the whole main model (model transport): its model record under M01 and a copy of each dimension. */
    @Test
    void subModelIsCreatedWithTheMainModelsDimensions() throws Exception {
        // an export broken off for invalid data (job 63's test) leaves the tables it queried cached on this thread
        kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelGlobalVar.clear();
        List<String> shown = run(MainSubModel.class.getName(), "eb_mainsubmodel", "bgmd", "isSave=true", "modelId=1", D + "model.txt", D + "managers.txt",
                D + "datasource.txt", D + "mainsub.txt", "change:number=S03", "change:name=str:Sub3", "change:admin=@bos_user:1",
                "change:foundway=str:1", "item:btn_edit", "confirm:Yes");
        assertEquals("[confirm] 创建成功。", shown.get(shown.size() - 1), shown.toString());
        DynamicObject sub = Store.find("epm_model", new kd.bos.orm.query.QFilter("number", "=", "S03"), null, 0).get(0);
        assertEquals("M01", sub.getString("parentnumber"));
        assertEquals(2, sub.getInt("level"));
        assertEquals("4", sub.getString("reporttype"));
        assertEquals(List.of("Entity", "Account", "Product"), Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", sub.getPkValue()), "dseq", 0)
                .stream().map(d -> d.getString("number")).collect(java.util.stream.Collectors.toList()));
    }
}
