package kd.epm.eb.formplugin.bailorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * The entrusted organisation page opens only for users with its view permission or the model's root permission (its
 * managers), on the first organisation view of the model's Entity dimension with that view's members.
 */
class BailOrgFormPluginTest {

    @Test
    void refusedWithoutViewPermission() throws Exception {
        Store.clear();
        // Without a model or any data the page is refused on opening. The refusal is the second
        // shown line.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BailOrgFormPlugin.class.getName(), "eb_bailorg_modify", "eb");
        assertEquals("[refused] 您没有委托组织维护的查看权限！", shown.get(1));
    }

    @Test
    void opensForAManagerOfTheModel() throws Exception {
        Store.clear();
        // managers.txt gives the user the model's root permission. The search steps run in the
        // query child: "Branch", then a next match, then "Nowhere".
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BailOrgFormPlugin.class.getName(), "eb_bailorg_modify", "eb",
                "model=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/entities.txt",
                "data:src/test/resources/runner/platform/managers.txt", "data:src/test/resources/runner/platform/bailorg.txt",
                "data:src/test/resources/runner/platform/bailorgrel.txt", "item:btn_query", "child:" + BailOrgQueryFromPlugin.class.getName(),
                "searchenter:searchap=Branch", "click:searchnext", "searchenter:searchap=Nowhere", "back:");
        // The model field takes its value from the "model=1L" parameter.
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // the query opens on the organisation view the page focused in its view tree and lists each member's admin orgs
        assertTrue(shown.stream().anyMatch(l -> l.contains("formId=eb_bailorg_query") && l.contains("orgview=43")), shown.toString());
        assertTrue(shown.contains("[grid row] treeentryentity[2] {entityid=4303, entitynumber=E02, entityname=Branch east, orgnumber=ORG2, orgname=Finance dept}"),
                shown.toString());
        // the search finds E02 alone (a next match is refused), an unknown name nothing; the root's children, open already, are not loaded again
        assertTrue(shown.contains("[tip] 已经是最后一条。") && shown.contains("[tip] 没有找到匹配项。"), shown.toString());
        // No fourth grid row: a second search does not append the root's children again.
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[grid row] treeentryentity[3]")), shown.toString());
    }

    /**
     * E01 is entrusted by number to the admin org of the same number, then a second admin org is picked for it by hand (the first
     * stays the default); the save keeps both; without a budget org row selected the pick is refused.
     */
    @Test
    void entrustsByNumberAndByHandAndSaves() throws Exception {
        Store.clear();
        // The first btn_addrow comes with no budget org row selected and is refused.
        // btn_bailbynumber entrusts E01 by number. After row 1 is selected, the pick returns 961
        // and 962.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BailOrgFormPlugin.class.getName(),
                "eb_bailorg_modify", "eb", "model=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/platform/bailorg.txt", "item:btn_addrow", "item:btn_bailbynumber", "rows:entity_entry=1", "item:btn_addrow",
                "closed:bail_org_call_back=rows:961,962", "item:btn_save");
        assertTrue(shown.contains("[tip] 请选择委托预算组织。"), shown.toString());
        assertTrue(shown.contains("[message] 按编码自动委托组织成功，已按编码自动委托“1”个预算组织“[\"E01\"]”。"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        // No filter: one saved record in all, E01's.
        List<DynamicObject> saved = Store.find("eb_bailorg_entity", null, null, 0);
        assertEquals(1, saved.size());
        assertEquals("E01", saved.get(0).getString("entitynumber"));
        assertEquals(102L, saved.get(0).getLong("entity"));
        DynamicObjectCollection orgs = saved.get(0).getDynamicObjectCollection("entryentity");
        // Only two org rows although the pick returned 961 and 962: 961, already entrusted by
        // number, is not added a second time.
        assertEquals(2, orgs.size());
        assertEquals(961L, orgs.get(0).getDynamicObject("bailorg").getLong("id"));
        assertTrue(orgs.get(0).getBoolean("default"));
        assertEquals(962L, orgs.get(1).getDynamicObject("bailorg").getLong("id"));
    }

    /**
     * The export writes each member of the view with its entrusted admin orgs below the template's title row; a workbook filled
     * from it is imported (add and update: E01 gets both orgs, the first the default) and saved; without a file the import refuses.
     */
    @Test
    void exportsTheRelationsAndImportsAWorkbookBack() throws Exception {
        Store.clear();
        // Both runs open the page with the same parameters and data files.
        String[] page = {BailOrgFormPlugin.class.getName(), "eb_bailorg_modify", "eb", "model=1L", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/entities.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/platform/bailorg.txt", "data:src/test/resources/runner/platform/bailorgrel.txt"};
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(page, "item:btn_export"));
        // substring(25) skips "[client action] download ", which is 25 characters long, leaving
        // the temp file key.
        String url = shown.stream().filter(l -> l.startsWith("[client action] download ")).findFirst().orElseThrow().substring(25);
        org.apache.poi.ss.usermodel.Sheet sheet = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
        // model 1 is an EB model: the EB template, without the view's columns
        assertEquals("预算组织编码*", sheet.getRow(3).getCell(0).getStringCellValue());
        assertEquals(List.of("E01", "Head office", "E01", "Head office admin"), texts(sheet.getRow(4)));
        assertEquals(List.of("E02", "Branch east", "ORG2", "Finance dept"), texts(sheet.getRow(5)));

        // Clears what the export run left, so the import run starts from the page's data files
        // alone.
        Store.clear();
        // btnok is clicked once before the upload, giving the exception checked below. It is
        // clicked again after the upload and the choice of mode 3.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(page, "item:btn_import",
                "child:kd.epm.eb.formplugin.bailorg.BailOrgImportFormPlugin", "click:btnok",
                "upload:attachmentpanelap=src/test/resources/runner/platform/bailorg.xlsx", "change:radiogroupfield=str:3", "click:btnok", "back:",
                "item:btn_save"));
        assertTrue(shown.contains("[exception] click: 请先上传附件。"), shown.toString());
        // The import only fills the page; the save is what writes the records.
        assertTrue(shown.contains("[success] 导入成功，请查看并保存。"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        DynamicObject e01 = Store.find("eb_bailorg_entity", new kd.bos.orm.query.QFilter("entitynumber", "=", "E01"), null, 0).get(0);
        assertEquals(102L, e01.getLong("entity"));
        DynamicObjectCollection orgs = e01.getDynamicObjectCollection("entryentity");
        assertEquals(List.of(961L, 962L), orgs.stream().map(r -> r.getDynamicObject("bailorg").getLong("id")).collect(java.util.stream.Collectors.toList()));
        assertTrue(orgs.get(0).getBoolean("default"));
        // Two saved entity records: E01 from the workbook and E02.
        assertEquals(2, Store.find("eb_bailorg_entity", null, null, 0).size());
    }

    /**
     * The page's arguments first, then the extra events, in that order.
     */
    private static String[] concat(String[] a, String... b) {
        return java.util.stream.Stream.concat(java.util.Arrays.stream(a), java.util.Arrays.stream(b)).toArray(String[]::new);
    }

    /**
     * Iterates only the cells the row defines, so blank cells are left out. Every cell must be a
     * string cell, since POI's getStringCellValue throws on numeric cells.
     */
    private static List<String> texts(org.apache.poi.ss.usermodel.Row row) {
        List<String> texts = new java.util.ArrayList<>();
        row.forEach(c -> texts.add(c.getStringCellValue()));
        return texts;
    }
}
