/*
 * Approval types are handled through their list and edit pages: enabling, saving, creating,
 * exporting and importing. Each test checks the outcome in the runner's shared Store. `run` clears
 * the Store before each page. A second runner started without a clear, as in the export tests,
 * works on the same records, which is how an import can meet types that already exist.
 */
package kd.epm.eb.formplugin.approveType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Approval types, through the runner. */
class ApprovalTypeEditPluginNewTest {

    /**
     * Clearing first means each call starts only from the data files in its own arguments.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void enablingATypeIsRefusedWhileAnEnabledTypeHasItsTemplates() throws Exception {
        // AT02 (3002) is picked for enabling.
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", "eb_approvaltype", "bgmd",
                "data:src/test/resources/runner/tasks/approvetypes.txt", "select:3002", "item:btn_enable");
        // AT02 allocates the cost sheet that the enabled AT03 allocates already
        assertTrue(shown.contains("[error] 启用失败，待启用的记录与审批类型“Cost review”中的已分配记录冲突。"), shown.toString());
        // the refused type stays disabled in the store
        assertEquals("0", String.valueOf(Store.byId("eb_approvaltypeentity", 3002L).get("status")));
        // Store reloaded: AT01 (3001), which clashes with no enabled type, is enabled.
        shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", "eb_approvaltype", "bgmd",
                "data:src/test/resources/runner/tasks/approvetypes.txt", "select:3001", "item:btn_enable");
        assertTrue(shown.contains("[success] 启用成功。"), shown.toString());
        assertEquals("1", Store.byId("eb_approvaltypeentity", 3001L).get("status"));
    }

    /**
     * Gives each entry row of the type as template id / audit type, joined by commas. For example,
     * one row with template 802 and audit type 0 gives "802/0".
     */
    static String rows(long typeId) {
        return Store.byId("eb_approvaltypeentity", typeId).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("template") + "/" + r.get("audittype")).collect(java.util.stream.Collectors.joining(","));
    }

    @Test
    void anExistingTypeOpenedFromTheListKeepsItsTemplatesWhenSaved() throws Exception {
        // the list's link opens the type's form with its id (pkId) among the custom params (the list then opens the row's bill too: the type's form is taken by its id)
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", "eb_approvaltype", "bgmd",
                "data:src/test/resources/runner/tasks/approvetypes.txt", "data:src/test/resources/runner/tasks/managers.txt", "model=101L", "select:3002", "link:number",
                "child:kd.epm.eb.formplugin.approveType.ApprovalTypeEditPluginNew@eb_approvetype", "change:status=true", "item:btn_save", "change:status=false",
                "change:name=ml:Cost check", "item:btn_save", "back:");
        // The linked form shows AT02 and its template 802. Saving it enabled is refused, and
        // saving it disabled with a new name succeeds.
        assertTrue(shown.contains("[value] number = AT02") && shown.contains("[value] template[0] = 802"), shown.toString());
        // enabled, its cost sheet would clash with AT03's
        assertTrue(shown.contains("[error] 保存失败，已分配的记录与审批类型“Cost review”中的已分配记录冲突，请检查。"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        assertEquals("Cost check", Store.byId("eb_approvaltypeentity", 3002L).getString("name"));
        // The save keeps the template rows exactly as they were.
        assertEquals("802/0", rows(3002L));
    }

    @Test
    void aNewTypeTakesTheCheckedTemplatesThatNoEnabledTypeHas() throws Exception {
        // The new type starts with audit type 0 and is disabled. Templates 802 and 803 are checked
        // in the tree and added, then the type is enabled and saved.
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeEditPluginNew", "eb_approvetype", "bgmd",
                "data:src/test/resources/runner/tasks/approvetypes.txt", "model=101L", "init:audittype=str:0", "init:status=false", "change:number=AT04",
                "change:name=ml:Forecast approval", "change:bizmodel=111", "check:temp_tree=802,803", "click:btn_add", "change:status=true", "item:btn_save");
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject saved = Store.find("eb_approvaltypeentity", new kd.bos.orm.query.QFilter("number", "=", "AT04"), null, 0).get(0);
        // The saved type is enabled, with business model 111 and model 101 taken from the page
        // parameter.
        assertTrue(saved.getBoolean("status") && 111L == saved.getLong("bizmodel") && 101L == saved.getLong("model"), String.valueOf(saved));
        // the cost sheet is AT03's: only the forecast sheet is taken
        assertEquals("803/0", rows(saved.getLong("id")));
    }

    @Test
    void theSelectedTypesAreExportedAndImportedBack() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", "eb_approvaltype", "bgmd",
                "data:src/test/resources/runner/tasks/approvetypes.txt", "select:3001,3002", "item:btn_export");
        // The last shown line carries the temp-file key of the export, which is reused as the
        // upload for both imports.
        String file = "upload:attachmentpanelap=" + shown.get(shown.size() - 1).substring("[client action] download ".length());
        // the same store: imported while the types exist, then after their delete
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew",
                "eb_approvaltype", "bgmd", "select:3001,3002", "item:btn_import",
                "child:kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin", file, "click:btnok", "back:", "item:btn_delete", "confirm:OK",
                "item:btn_import", "child:kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin", file, "click:btnok", "back:");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(kd.bos.cache.CacheFactory.getCommonCacheFactory()
                .getTempFileCache().getInputStream(file.substring(file.indexOf('=') + 1)))) {
            // a row per type under the template's title row: number, name, business model, its templates, status
            assertEquals("*审批类型编码", wb.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
            assertEquals("AT02 Cost approval BM01 RPT02 禁用", java.util.stream.IntStream.of(0, 1, 2, 4, 6)
                    .mapToObj(c -> wb.getSheetAt(0).getRow(4).getCell(c).getStringCellValue()).collect(java.util.stream.Collectors.joining(" ")));
        }
        // imported while the types exist: the error file, nothing saved; after their delete: imported again
        assertTrue(shown.contains("[tip] 导入失败，请查看错误日志。") && shown.contains("[success] 导入成功。"), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> types = Store.find("eb_approvaltypeentity",
                new kd.bos.orm.query.QFilter("number", "in", List.of("AT01", "AT02")), "number", 0);
        assertEquals(2, types.size());
        // Sorted by number, the second type is AT02. It was imported as a new record, not id 3002,
        // and keeps its name and the row 802/0.
        assertTrue(types.get(1).getLong("id") != 3002L && "Cost approval".equals(types.get(1).getString("name")), String.valueOf(types.get(1)));
        assertEquals("802/0", rows(types.get(1).getLong("id")));
    }

    @Test
    void anAddAndUpdateImportKeepsTheTypesCentralSplitAndSchemes() throws Exception {
        String data = "data:src/test/resources/runner/tasks/approvetypes.txt";
        String schemes = "data:src/test/resources/runner/tasks/centralschemes.txt";
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", "eb_approvaltype", "bgmd", data, schemes,
                "select:3002", "item:btn_export");
        String exported = shown.get(shown.size() - 1).substring("[client action] download ".length());
        java.nio.file.Path file = java.nio.file.Files.createTempFile("approveType", ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(kd.bos.cache.CacheFactory
                .getCommonCacheFactory().getTempFileCache().getInputStream(exported))) {
            // AT02 with central split on and the relation scheme RS01
            wb.getSheetAt(0).getRow(3).getCell(7).setCellValue("是");
            wb.getSheetAt(0).getRow(3).getCell(8).setCellValue("RS01");
            try (java.io.OutputStream o = java.nio.file.Files.newOutputStream(file)) { wb.write(o); }
        }
        // No clear here, so AT02 and the schemes from the first run are still in the Store. Radio
        // option 3 is the import mode this test's name calls add-and-update.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew",
                "eb_approvaltype", "bgmd", "item:btn_import", "child:kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin",
                "change:radiogroupfield=3", "upload:attachmentpanelap=" + file, "click:btnok", "back:");
        assertTrue(shown.contains("[success] 导入成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject at02 = Store.byId("eb_approvaltypeentity", 3002L);
        assertTrue(at02.getBoolean("centralsplit"), String.valueOf(at02));
        // The updated AT02 has one relation row, for central scheme 1901.
        assertEquals(List.of(1901L), at02.getDynamicObjectCollection("entryentity_relation").stream().map(r -> r.getLong("centralschema.id"))
                .collect(java.util.stream.Collectors.toList()));
        java.nio.file.Files.delete(file);
    }

    @Test
    void anApprovalTypeNeedsAModel() throws Exception {
        // The edit page is opened without a model parameter.
        List<String> shown = run("kd.epm.eb.formplugin.approveType.ApprovalTypeEditPluginNew", "eb_approvaltype", "bgmd");
        assertTrue(shown.contains("[tip] 体系为空，请联系管理员"), shown.toString());
    }
}
