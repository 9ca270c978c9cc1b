/*
 * These tests drive the member mapping form plugins through HostRunner. It takes a plugin class
 * name, a form id and an app id, then a script of arguments: data files to load, page parameters,
 * field changes, clicks, row selections and confirm answers. It returns every line the page
 * printed. Each test empties the in-memory Store first, runs a script, and checks the printed
 * lines (most often the last one) and the rows Store holds afterward. saveMapping is shared by the
 * first two tests.
 */
package kd.epm.eb.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** A member mapping saved on its form, and the mapping list's toolbar (new, modify, delete), through the runner. */
class DimMemberMappingListPluginTest {

    /**
     * Both rows share range 10 and an empty extension number. Passing "ORG01" therefore makes the
     * two rows' business number plus range equal, while "ORG02" keeps them distinct. The runner's
     * own output stream is discarded, and only the returned lines are checked.
     */
    static List<String> saveMapping(String secondNumber) throws Exception {
        // Clearing first lets the callers' Store.find see only what this save wrote.
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMemberMappingPlugin.class.getName(),
                "eb_dimmembermapping", "eb", "data:src/test/resources/runner/shared/model.txt", "KEY_MODEL_ID=1L", "pkId=0L",
                "change:number=MP01", "change:name=ml:Orgs", "change:businessbasedata=bos_org",
                "change:entryentity[0].showbizmember=Org A", "change:entryentity[0].biznumber=ORG01", "change:entryentity[0].range=10",
                "change:entryentity[0].showdimmember=Head office", "change:entryentity[0].biznumberext=str:",
                "change:entryentity[1].showbizmember=Org B", "change:entryentity[1].biznumber=" + secondNumber, "change:entryentity[1].range=10",
                "change:entryentity[1].biznumberext=str:", "op:save");
    }

    @Test
    void aMappingIsSavedWithItsRows() throws Exception {
        List<String> shown = saveMapping("ORG02");
        // The check matches by prefix because the saved line carries more after the form id; the
        // full output is the failure message, so a failure shows what the page printed.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_dimmembermapping")), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> saved = Store.find("eb_dimmembermapping", null, null, 0);
        assertEquals(1, saved.size());
        // The model is never set by a change; it comes from the KEY_MODEL_ID=1L parameter, so this
        // checks the form fills it in on save.
        assertEquals(1L, saved.get(0).getLong("model"));
        assertEquals("bos_org", saved.get(0).getString("businessbasedata"));
        // The order is checked too: rows keep the entryentity index they were entered at.
        assertEquals(List.of("ORG01", "ORG02"), saved.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("biznumber")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void twoRowsOfOneBusinessNumberAndRangeAreRefused() throws Exception {
        List<String> shown = saveMapping("ORG01");
        // Rows are reported one-based, so entryentity[1] is row "2" and entryentity[0] is row "1".
        assertTrue(shown.contains("[error] 第“2”行与第“1”行的业务基础资料编码+范围重复，同一业务基础资料编码+范围不允许映射多个维度成员。"), shown.toString());
        // A refused save stores no mapping at all.
        assertTrue(Store.find("eb_dimmembermapping", null, null, 0).isEmpty());
    }

    @Test
    void toolbar() throws Exception {
        Store.clear();
        // The script runs new, modify and delete with nothing selected, then selects row 1 and
        // deletes again, which only asks for confirmation.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMemberMappingListPlugin.class.getName(),
                "eb_dimmembermapping", "eb", "data:src/test/resources/runner/shared/model.txt", "model=1L", "item:tblnew", "item:tblmod", "item:tbldel",
                "select:1", "item:tbldel");
        // New opens the edit form and passes the list's model=1L on as KEY_MODEL_ID.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] ") && l.contains("formId=eb_dimmembermapping") && l.contains("KEY_MODEL_ID=1")),
                shown.toString());
        // Modify without a selection throws inside itemClick, which the runner prints as an
        // exception line, unlike delete's tip.
        assertTrue(shown.contains("[exception] itemClick: 请选择一行记录进行修改。"), shown.toString());
        assertTrue(shown.contains("[tip] 请选择要删除的数据。"), shown.toString());
        // The confirm is the last line because the script ends without answering it.
        assertEquals("[confirm] 是否删除选择的数据？", shown.get(shown.size() - 1));
    }

    /** The selected mapping deleted after the confirm by a manager of its model; without that permission refused. */
    @Test
    void theSelectedMappingIsDeleted() throws Exception {
        Store.clear();
        // mapping.txt supplies two mappings, and managers.txt makes the current user a manager of
        // model 1.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMemberMappingListPlugin.class.getName(),
                "eb_dimmembermapping", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/control/mapping.txt", "model=1L", "select:1", "item:tbldel", "confirm:Yes");
        assertEquals("[success] 删除成功", shown.get(shown.size() - 1), shown.toString());
        // Only the selected mapping 1 is gone; ordering by id keeps the list stable.
        assertEquals(List.of(2L), Store.find("eb_dimmembermapping", null, "id", 0).stream().map(r -> r.getLong("id"))
                .collect(java.util.stream.Collectors.toList()));

        Store.clear(); // an EB model (platform/model.txt): only a BGMD model's mappings are deleted without the model permission
        // The same delete is run here without managers.txt.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMemberMappingListPlugin.class.getName(),
                "eb_dimmembermapping", "eb", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/control/mapping.txt",
                "model=1L", "select:1", "item:tbldel", "confirm:Yes");
        assertTrue(shown.contains("[tip] 编码为“MP01”的数据删除失败，原因:没有该数据的体系权限。"), shown.toString());
        // Both mappings are still stored after the refusal.
        assertEquals(2, Store.find("eb_dimmembermapping", null, null, 0).size());
    }

    /** A base data entity registered from the registration list is stored by its number, so registering it again is refused. */
    @Test
    void aRegisteredBaseDataIsStoredByItsNumber() throws Exception {
        Store.clear();
        // Both adds close the picker with row 872, so the second add tries to store the same
        // entity again.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MappingReigstListPlugin.class.getName(),
                "eb_registmappingbill", "eb", "data:src/test/resources/runner/control/regist.txt", "item:btn_add", "closed:MappingReigs=rows:872",
                "item:btn_add", "closed:MappingReigs=rows:872");
        assertEquals("[exception] closedCallBack: 该单据已存在", shown.get(shown.size() - 1), shown.toString());
        // One registration row remains, and it holds the entity's number rather than the picked
        // row id.
        assertEquals(List.of("bd_customer"), Store.find("eb_registmappingbill", null, null, 0).stream().map(r -> r.getString("basedatafield"))
                .collect(java.util.stream.Collectors.toList()));
    }

    /** With a mapped row, an assist base data picked where none was set and then declined is left empty, not given the main one's old value. */
    @Test
    void aDeclinedAssistBaseDataIsLeftEmpty() throws Exception {
        Store.clear();
        // A row is mapped to member 101 under bos_org. Switching the main base data to bd_supplier
        // then asks for confirmation, answered No; setting the assist base data asks again, also
        // answered No.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMemberMappingPlugin.class.getName(),
                "eb_dimmembermapping", "eb", "data:src/test/resources/runner/shared/model.txt", "KEY_MODEL_ID=1L", "pkId=0L", "change:dimnumber=Entity",
                "change:businessbasedata=bos_org", "change:entryentity[0].dimmember=[@epm_entitymembertree:101]", "change:businessbasedata=bd_supplier",
                "confirm:No", "change:businessbasedataext=bd_supplier", "confirm:No");
        // The last printed line is the value written back to the assist field after the second
        // decline.
        assertEquals("[value] businessbasedataext = null", shown.get(shown.size() - 1), shown.toString());
    }

    /** A base data registered after an import is known to the next import: customers, refused before their registration, are imported after it. */
    @Test
    void aBaseDataRegisteredSinceTheLastImportIsImported() throws Exception {
        // The same arguments serve both runs, so only the registration differs. select:3 picks a
        // mapping, child attaches the import plugin to the form import opens, and back returns to
        // the list.
        String[] args = {DimMemberMappingListPlugin.class.getName(), "eb_dimmembermapping", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/control/mappingimport.txt", "model=1L", "select:3", "item:import", "child:" + DimMappingImportPlugin.class.getName(),
                "upload:attachmentpanelap=src/test/resources/runner/control/mappingimport.xlsx", "click:btnok", "back:"};
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
        // In the first run bd_customer is not yet registered, so the file is rejected.
        assertEquals("[error] 文件mappingimport.xlsx导入失败，请查看失败详情。", shown.get(shown.size() - 1), shown.toString());
        Store.clear();
        // The registration is stored after the clear and before the second run, so it sits beside
        // the rows that run's data files load again.
        kd.bos.dataentity.entity.DynamicObject regist = Store.newObject("eb_registmappingbill");
        regist.set("id", 873L);
        regist.set("basedatafield", "bd_customer");
        Store.save(regist);
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
        assertEquals("[success] 导入成功", shown.get(shown.size() - 1), shown.toString());
    }
}
