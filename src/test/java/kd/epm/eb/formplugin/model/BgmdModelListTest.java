package kd.epm.eb.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.common.utils.EncryptUtils;
import org.junit.jupiter.api.Test;

/** Models and their data sources. */
class BgmdModelListTest {

    private static final String D = "data:src/test/resources/runner/platform/";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void clearingDataNeedsASelectedModel() throws Exception {
        List<String> shown = run(BgmdModelList.class.getName(), "bgmd_model_list", "bgmd", "item:btn_cleardata");
        assertEquals("[tip] 请选择一条执行数据。", shown.get(shown.size() - 1));
    }

    @Test
    void newModelIsSavedAndReturned() throws Exception {
        List<String> shown = run(BgmdModelEdit.class.getName(), "epm_model", "eb", D + "model.txt", "opplugin:kd.epm.eb.formplugin.saveop.NumberCheckSaveOp",
                "change:number=_M09", "change:name=ml:Plan 2027", "op:save", "change:number=M09", "op:save");
        // a number against the coding rules: the save's validation errors, no tip of its own
        assertTrue(shown.contains("[operation failed] save") && shown.stream().noneMatch(l -> l.startsWith("[tip]")), shown.toString());
        DynamicObject saved = Store.find("epm_model", new QFilter("number", "=", "M09"), null, 0).get(0);
        assertEquals("Plan 2027", saved.getLocaleString("name").getLocaleValue());
        assertEquals("[return data] " + saved.getPkValue(), shown.get(shown.size() - 2), shown.toString());
    }

    /** An existing model opens for edit; another model's name is refused, a new one is saved and the data source it uses is marked quoted. */
    @Test
    void existingModelIsEditedAndItsDataSourceMarkedInUse() throws Exception {
        List<String> shown = run(BgmdModelEdit.class.getName(), "epm_model", "eb", "pkId=1L", D + "model.txt", D + "datasource.txt",
                "change:name=ml:Forecast 2026", "click:btn_edit", "change:name=ml:Plan 2026", "click:btn_edit");
        assertTrue(shown.contains("[tip] 体系名称“Forecast 2026”已存在，请修改。"), shown.toString());
        assertEquals("[success] 修改成功", shown.get(shown.size() - 2), shown.toString());
        assertEquals("Plan 2026", Store.byId("epm_model", 1L).getLocaleString("name").getLocaleValue());
        assertTrue(Store.byId("epm_datasource", 601L).getBoolean("quote"));
        assertEquals(false, Store.byId("epm_datasource", 602L).getBoolean("quote"));
    }

    /** An earlier start year with another model's name is refused before its year is added: the save with a new name adds FY2025 once. */
    @Test
    void anEarlierStartYearRefusedForTheNameIsAddedOnceOnTheSave() throws Exception {
        List<String> shown = run(BgmdModelEdit.class.getName(), "epm_model", "eb", "pkId=1L", D + "model.txt", D + "datasource.txt", D + "modelyears.txt",
                "change:startfy=29", "change:name=ml:Forecast 2026", "click:btn_edit", "change:name=ml:Plan 2026", "click:btn_edit");
        assertTrue(shown.contains("[tip] 体系名称“Forecast 2026”已存在，请修改。"), shown.toString());
        assertEquals("[success] 修改成功", shown.get(shown.size() - 2), shown.toString());
        assertEquals(List.of("FY2025 1", "FY2026 2"), Store.find("epm_yearmembertree", new QFilter("parent.number", "=", "AllYear"), "dseq", 0).stream()
                .map(y -> y.getString("number") + " " + y.getInt("dseq")).collect(java.util.stream.Collectors.toList()));
    }

    /** Only a manager of the selected model assigns its managers: the model's permission record opens for edit. */
    @Test
    void managersAreAssignedByAManagerOfTheModel() throws Exception {
        List<String> shown = run(BgmdModelList.class.getName(), "bgmd_model_list", "bgmd", D + "model.txt", D + "managers.txt", "select:2",
                "item:distribute", "select:1", "item:distribute");
        assertTrue(shown.contains("[tip] 当前用户不是Forecast 2026的体系管理员，不允许指定该体系的管理员。"), shown.toString());
        assertTrue(shown.get(shown.size() - 1).startsWith("[show form] BaseShowParameter{formId=epm_modelperm, pkId=71, status=EDIT"), shown.toString());
    }

    /** A data source is tested on its address and saved with its credentials encrypted; a used number or a foreign one is refused. */
    @Test
    void dataSourceIsTestedAndSaved() throws Exception {
        List<String> shown = run(EpmDataSourceEditPlugin.class.getName(), "epm_datasource", "eb", D + "datasource.txt", "change:number=DS01",
                "change:serveraddress=olap.local", "change:port=str:8080", "change:username=u", "change:password=p", "op:save");
        assertTrue(shown.contains("[tip] 编码已存在。"), shown.toString());
        assertEquals("[operation cancelled] save", shown.get(shown.size() - 1), shown.toString());
        shown = run(EpmDataSourceEditPlugin.class.getName(), "epm_datasource", "eb", D + "datasource.txt", "change:number=DS03",
                "change:name=ml:OLAP", "change:serveraddress=olap.local", "change:port=str:80x", "item:baritemtest", "change:port=str:8080",
                "change:username=u", "change:password=p", "item:baritemtest", "op:save");
        assertTrue(shown.contains("[error] 连接失败。"), shown.toString());
        assertTrue(shown.contains("[success] 连接成功。"), shown.toString());
        DynamicObject saved = Store.find("epm_datasource", new QFilter("number", "=", "DS03"), null, 0).get(0);
        assertEquals("p", EncryptUtils.aesDecrypt(saved.getString("password")));
        assertEquals("http://olap.local:8080/bos-olap-webserver/services/httpolap", saved.getString("dataconnect"));
        shown = run(EpmDataSourceEditPlugin.class.getName(), "epm_datasource", "eb", "pkId=602L", D + "datasource.txt", "item:baritemtest");
        assertTrue(shown.contains("[tip] 当前数据源不是该数据中心创建，请重新创建数据源。"), shown.toString());
    }

    /** A save refused for a used number, then made with a free one, stores the password encrypted once. */
    @Test
    void aDataSourceRefusedForItsNumberIsSavedWithItsPasswordEncryptedOnce() throws Exception {
        List<String> shown = run(EpmDataSourceEditPlugin.class.getName(), "epm_datasource", "eb", D + "datasource.txt", "change:number=DS01",
                "change:name=ml:OLAP", "change:serveraddress=olap.local", "change:port=str:8080", "change:username=u", "change:password=p",
                "op:save", "change:number=DS03", "op:save");
        assertTrue(shown.contains("[tip] 编码已存在。"), shown.toString());
        DynamicObject saved = Store.find("epm_datasource", new QFilter("number", "=", "DS03"), null, 0).get(0);
        assertEquals("p", EncryptUtils.aesDecrypt(saved.getString("password")));
    }

    /** A model operation on the selected model: its id is the operation's success pk id, which the list returns. */
    @Test
    void aModelOperationReturnsTheSelectedModel() throws Exception {
        List<String> shown = run(BgmdModelList.class.getName(), "bgmd_model_list", "bgmd", D + "model.txt", D + "managers.txt", "select:1", "op:modeldel/donothing");
        assertEquals(List.of("[return data] 1", "[refresh] bgmd_model_list", "[success] 体系删除成功"), shown.subList(shown.size() - 3, shown.size()));
    }

    /** Admin mode: a model in it is not opened again and its close form opens; a model not in it is not closed. */
    @Test
    void adminModeIsOpenedOrClosedByTheModelsMode() throws Exception {
        List<String> shown = run(BgmdModelList.class.getName(), "bgmd_model_list", "bgmd", D + "model.txt", D + "managers.txt", D + "bgmdpick.txt",
                D + "adminmode.txt", "select:3", "item:btn_closeadmin", "item:btn_openadmin", "select:2", "item:btn_openadmin", "item:btn_closeadmin");
        assertTrue(shown.contains("[tip] 当前体系不是管理员模式状态"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.contains("formId=eb_announcement") && l.endsWith("customParams={modelid=3}")), shown.toString());
        assertTrue(shown.contains("[tip] 当前体系运维中，暂不可选。"), shown.toString());
        assertTrue(shown.get(shown.size() - 1).contains("formId=eb_closeadminmode") && shown.get(shown.size() - 1).endsWith("customParams={modelid=2}"), shown.toString());
    }
}
