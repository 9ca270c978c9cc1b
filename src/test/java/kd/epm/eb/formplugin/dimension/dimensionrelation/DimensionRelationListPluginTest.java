package kd.epm.eb.formplugin.dimension.dimensionrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Dimension relations: relation schemes (deleted after a pick and a confirm, added with two dimensions, checked with a template's) and their member relations. */
class DimensionRelationListPluginTest {

    /** Deleting needs one scheme picked; the picked scheme is deleted from the store once the question is confirmed. */
    @Test
    void aConfirmedDeleteRemovesTheScheme() throws Exception {
        // Cleared so that only the files loaded below make up the store.
        Store.clear();
        // The first delete click has no scheme picked and gets the tip. tree:61 picks the scheme,
        // and the second click asks before deleting.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(),
                "eb_dimensionrelation", "eb", "modelId=1L", "data:src/test/resources/runner/platform/model.txt", "click:btn_deldimrelat", "tree:61",
                "click:btn_deldimrelat", "confirm:Yes");
        assertTrue(shown.contains("[tip] 请选择需要删除的维度关系方案。"), shown.toString());
        assertTrue(shown.contains("[confirm] 删除方案将同时删除所有成员关系，是否确认删除？"), shown.toString());
        assertTrue(shown.contains("[success] 删除成功"), shown.toString());
        // byId gives null once the record has been deleted.
        assertEquals(null, Store.byId("epm_dimensionrelation", 61L));
    }

    /** A scheme's member relations are listed; a new row is saved once both members are picked (with the view the member F7 picked in), a repeat is skipped. */
    @Test
    void memberRelationsAreListedAddedAndSaved() throws Exception {
        Store.clear();
        // The first save finds dimension2 of row index 1 empty, and the message counts rows from
        // 1. After the F7 pick, the second save stores 103-302. The third row, 102-302, repeats
        // the stored E01 relation, so it is skipped and counted once.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(),
                "eb_dimensionrelation", "eb", "modelId=1L", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/entities.txt", "data:src/test/resources/runner/platform/dimrelation.txt", "tree:62",
                "click:btn_addmember", "rows:treeentryentity=1", "click:dimension1", "closed:dimension_callback=rows:103", "item:btn_savemember",
                "click:dimension2", "child:kd.epm.eb.formplugin.memberf7.newf7.MemberListF7+kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7",
                "listrow:basemembers=302/double", "back:", "item:btn_savemember",
                "click:btn_addmember", "rows:treeentryentity=2", "click:dimension1", "closed:dimension_callback=rows:102",
                "click:dimension2", "closed:dimension_callback=rows:302", "item:btn_savemember");
        assertTrue(shown.contains("[value] dimension1[0] = E01"), shown.toString());
        assertTrue(shown.contains("[value] dimension2vnumber[0] = V01"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: 当前页，第2行数据未填写完整。"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功，已跳过重复数据。"), shown.toString());
        // Ordered by dseq, so index 1 is the row added after the listed one.
        List<DynamicObject> saved = Store.find("epm_dimmemberrelation", new QFilter("relationid", "=", 62L), "dseq", -1);
        assertEquals(2, saved.size(), saved.toString());
        assertEquals(103L, saved.get(1).getLong("dimension1"));
        assertEquals(302L, saved.get(1).getLong("dimension2"));
        // 41 is the view the member F7 picked in, kept with the member.
        assertEquals(41L, saved.get(1).getLong("dimension2view"));
        assertEquals(2, saved.get(1).getInt("dseq"));
    }

    /** A selected member relation is deleted on confirm; the deleted row is no longer selected, so a second delete asks for a row. */
    @Test
    void aDeletedMemberRelationIsSelectedNoMore() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(),
                "eb_dimensionrelation", "eb", "modelId=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/entities.txt",
                "data:src/test/resources/runner/platform/dimrelation.txt", "tree:62", "rows:treeentryentity=0", "click:btn_delmember", "confirm:Yes", "click:btn_delmember");
        assertTrue(shown.contains("[success] 删除成功。"), shown.toString());
        // The last shown line is the tip, so the deleted row no longer counts as selected.
        assertEquals("[tip] 请选择需要删除的行。", shown.get(shown.size() - 1), shown.toString());
        // 6221 is the relation that was row 0 of scheme 62.
        assertEquals(null, Store.byId("epm_dimmemberrelation", 6221L));
    }

    /** A scheme found by the search box is shown as if clicked: the grid lists its member relations, not those of the scheme shown before. */
    @Test
    void aSearchedSchemeListsItsOwnMemberRelations() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(),
                "eb_dimensionrelation", "eb", "modelId=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/entities.txt",
                "data:src/test/resources/runner/platform/dimrelation.txt", "tree:61", "searchenter:searchdimrelat=and product");
        // Lines before the search event belong to scheme 61 and are left out.
        List<String> searched = shown.subList(shown.indexOf("[event] searchenter:searchdimrelat=and product"), shown.size());
        assertTrue(searched.contains("[value] id[0] = 6221") && searched.contains("[value] dimension1[0] = E01"), searched.toString());
    }

    /** A new scheme needs two dimensions, each with a view, and a free number; then it is saved after the caller's dseq. */
    @Test
    void aNewSchemeIsCheckedAndSaved() throws Exception {
        Store.clear();
        // Saves in order: one dimension only (fails), both dimensions but no view on the second
        // (fails), R01 already stored (fails), then R02, which is saved.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationPlugin.class.getName(),
                "epm_dimensionrelation", "eb", "modelId=1L", "dseq=1", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/bailorg.txt", "init:affectrange=1", "init:enable=true", "change:number=R01",
                "change:name=ml:Entity-Product", "change:entryentity[0].dimension=11", "op:save", "change:entryentity[1].dimension=13",
                "change:entryentity[0].dimviews=[@eb_dimensionview:43]", "op:save", "change:entryentity[1].dimviews=[@eb_dimensionview:41]",
                "op:save", "change:number=R02", "op:save");
        assertTrue(shown.contains("[error] 请选择至少2个维度。"), shown.toString());
        assertTrue(shown.contains("[error] 请填写维度视图。"), shown.toString());
        assertTrue(shown.contains("[error] 编码已经存在。"), shown.toString());
        DynamicObject saved = Store.find("epm_dimensionrelation", new QFilter("number", "=", "R02"), null, -1).get(0);
        // The caller passed dseq=1, so the new scheme gets 2.
        assertEquals(2, saved.getInt("dseq"));
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
    }

    /**
     * A scheme's member relations are exported (the head row, then each relation) and the workbook imported again: a relation deleted
     * meanwhile is stored anew after the highest dseq; imported into a scheme without those views, the file is refused.
     */
    @Test
    void memberRelationsAreExportedAndImported() throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(),
                "eb_dimensionrelation", "eb", "modelId=1L", d + "model.txt", d + "entities.txt", d + "bailorg.txt", d + "dimrelation.txt",
                d + "dimrelexport.txt", "tree:63", "click:btn_export");
        String url = shown.get(shown.size() - 1).replace("[client action] download ", "");
        org.apache.poi.ss.usermodel.Sheet sheet = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
        // Row 2 is the head row, and row 3 is the first relation.
        assertEquals("*成员编码(Entity)", sheet.getRow(2).getCell(0).getStringCellValue());
        // Per dimension: member number, member name, ONLY, view number and view name. Then come
        // the status and two empty cells.
        assertEquals(List.of("E01", "Head office", "ONLY", "E001", "Org view", "P01", "Bikes", "ONLY", "V01", "Sales view", "启用", "", ""),
                java.util.stream.IntStream.range(0, 13).mapToObj(c -> sheet.getRow(3).getCell(c).getStringCellValue()).collect(java.util.stream.Collectors.toList()));
        // the same store: E01-P01 deleted, then the exported workbook uploaded into R03 and into R02
        String upload = "child:" + DimensionRelationUploadPlugin.class.getName();
        // The store is not cleared here. This run works on the first run's data and uploads the
        // exported file into 63 after its row 0 is deleted, and then into 62.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(), "eb_dimensionrelation",
                "eb", "modelId=1L", "tree:63", "rows:treeentryentity=0", "click:btn_delmember", "confirm:Yes", "click:btn_import", upload,
                "upload:attachmentpanelap=" + url, "click:btnok", "back:", "tree:62", "click:btn_import", upload, "upload:attachmentpanelap=" + url,
                "click:btnok", "back:");
        assertTrue(shown.contains("[success] 导入成功。"), shown.toString());
        assertTrue(shown.contains("[error] 导入文件数据有误，请检查。"), shown.toString());
        List<DynamicObject> saved = Store.find("epm_dimmemberrelation", new QFilter("relationid", "=", 63L), "dseq", -1);
        // 103 keeps its place; 102 is stored anew after it.
        assertEquals(List.of(103L, 102L), saved.stream().map(r -> r.getLong("dimension1")).collect(java.util.stream.Collectors.toList()));
        // The highest dseq left after the delete is 2, so the re-imported relation gets 3.
        assertEquals(3, saved.get(1).getInt("dseq"));
        // The file is refused for 62, so its one relation is unchanged.
        assertEquals(1, Store.find("epm_dimmemberrelation", new QFilter("relationid", "=", 62L), null, -1).size());
    }

    /**
     * The same round trip for a scheme with Entity by property (R74: a property value and its range, no view) and one with Account, a
     * dimension with no view (R04: no view columns): the second relation, deleted meanwhile, is stored anew.
     */
    @Test
    void propertyAndNoViewRelationsAreExportedAndImported() throws Exception {
        // Each entry holds the scheme id, its data file and the expected text of export row 3.
        for (String[] scheme : new String[][] {{"74", "dimrelcheck.txt", "[East, East, PROP_DETAIL, P01, Bikes, ONLY, V01, Sales view, 启用]"},
                {"64", "dimrelexport.txt", "[E01, Head office, ONLY, E001, Org view, A01, Revenue, ONLY, 启用, , ]"}}) {
            Store.clear();
            String d = "data:src/test/resources/runner/platform/";
            List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(),
                    "eb_dimensionrelation", "eb", "modelId=1L", d + "model.txt", d + "entities.txt", d + "bailorg.txt", d + scheme[1], "tree:" + scheme[0],
                    "click:btn_export");
            String url = shown.get(shown.size() - 1).replace("[client action] download ", "");
            org.apache.poi.ss.usermodel.Row row = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                    kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0).getRow(3);
            // getLastCellNum bounds the row, so R74's nine cells and R04's eleven are both read
            // whole.
            assertEquals(scheme[2], java.util.stream.IntStream.range(0, row.getLastCellNum()).mapToObj(c -> row.getCell(c).getStringCellValue())
                    .collect(java.util.stream.Collectors.toList()).toString());
            shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationListPlugin.class.getName(), "eb_dimensionrelation",
                    "eb", "modelId=1L", "tree:" + scheme[0], "rows:treeentryentity=1", "click:btn_delmember", "confirm:Yes", "click:btn_import",
                    "child:" + DimensionRelationUploadPlugin.class.getName(), "upload:attachmentpanelap=" + url, "click:btnok", "back:");
            assertTrue(shown.contains("[success] 导入成功。"), shown.toString());
            // Back to 2: the deleted second relation came in again from the file.
            assertEquals(2, Store.find("epm_dimmemberrelation", new QFilter("relationid", "=", Long.valueOf(scheme[0])), null, -1).size());
        }
    }

    /**
     * A saved scheme of a business model is checked with the schemes of the model's relation template: dimensions in a circle, a dimension
     * by property here and by member there, two dimensions with their views in both schemes each refuse the save; a scheme with none is saved.
     */
    @Test
    void aSchemeIsCheckedWithTheTemplateSchemes() throws Exception {
        // Map.of has no fixed iteration order. Each scheme runs on a freshly cleared store, so the
        // order does not matter.
        Map<String, String> shownOnSave = Map.of("71", "[error] 新增后将形成维度循环依赖，保存失败。",
                "74", "[error] 已选多个维度关系中，同一个维度不能同时存在按属性和按成员，请重新选择。",
                "75", "[error] 多个方案间维度及维度视图不允许出现两个以上的重复。", "76", "[saved] epm_dimensionrelation 76");
        for (Map.Entry<String, String> scheme : shownOnSave.entrySet()) {
            Store.clear();
            List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationPlugin.class.getName(),
                    "epm_dimensionrelation", "eb", "modelId=1L", "pkId=" + scheme.getKey() + "L", "kind:base", "data:src/test/resources/runner/platform/model.txt",
                    "data:src/test/resources/runner/platform/bailorg.txt", "data:src/test/resources/runner/platform/dimrelcheck.txt", "op:save");
            // Only scheme 76 passes the template checks and is saved.
            assertTrue(shown.contains(scheme.getValue()), shown.toString());
        }
    }

    /**
     * A business model no template uses: a saved scheme is checked with the model's other enabled schemes of that business model only. R81,
     * enabled, reverses R80: a circle, refused (still disabled); R83 is saved (R81 disabled, BM79's R73 another business model's).
     */
    @Test
    void aSchemeIsCheckedWithItsBusinessModelsOtherSchemes() throws Exception {
        // Each run string is spliced into the arguments below. 81 is enabled before its save, and
        // 83 is saved as stored.
        for (String run : new String[] {"pkId=81L change:enable=true", "pkId=83L"}) {
            Store.clear();
            String d = "data:src/test/resources/runner/platform/";
            List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run((DimensionRelationPlugin.class.getName()
                    + " epm_dimensionrelation eb modelId=1L " + run + " kind:base " + d + "model.txt " + d + "bailorg.txt " + d + "dimrelcheck.txt "
                    + d + "dimrelcircle.txt op:save").split(" "));
            boolean circle = run.startsWith("pkId=81L");
            assertTrue(shown.contains(circle ? "[error] 新增后将形成维度循环依赖，保存失败。" : "[saved] epm_dimensionrelation 83"), shown.toString());
            // The refused save leaves 81 disabled; 83 is stored enabled.
            assertEquals(!circle, Store.byId("epm_dimensionrelation", circle ? 81L : 83L).getBoolean("enable"));
        }
    }

    /**
     * A new scheme of business model BM82: each dimension takes the business model's view (Product: V01) or the dimension's base view
     * (Entity: EV01); saved, it is checked with BM82's other schemes when saved again: with R80 a circle.
     */
    @Test
    void aNewBusinessModelSchemeTakesItsViewsAndIsCheckedOnceSaved() throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        String[] data = {"modelId=1L", d + "model.txt", d + "bailorg.txt", d + "dimrelcheck.txt", d + "dimrelcircle.txt", d + "dimrelbizview.txt"};
        // Also split on spaces. Row 0 is dimension 13 and row 1 is dimension 11.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run((DimensionRelationPlugin.class.getName() + " epm_dimensionrelation eb "
                + String.join(" ", data) + " dseq=9 init:affectrange=str:2 init:enable=true change:number=R85 change:name=ml:Back change:businessmodel=[@eb_businessmodel:82]"
                + " change:entryentity[0].dimension=13 change:entryentity[1].dimension=11 op:save").split(" "));
        DynamicObject saved = Store.find("epm_dimensionrelation", new QFilter("number", "=", "R85"), null, -1).get(0);
        // 41 is the business model's Product view V01, and 48 is Entity's base view EV01, in row
        // order.
        assertEquals(List.of(41L, 48L), saved.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getDynamicObjectCollection("dimviews").get(0).getLong("fbasedataid_id")).collect(java.util.stream.Collectors.toList()), shown.toString());
        // Same store, not cleared: the saved R85 is loaded by id and saved again, which now runs
        // the check against BM82's R80.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionRelationPlugin.class.getName(), "epm_dimensionrelation", "eb",
                "modelId=1L", "pkId=" + saved.getPkValue() + "L", "kind:base", "op:save");
        assertTrue(shown.contains("[error] 新增后将形成维度循环依赖，保存失败。"), shown.toString());
    }

    /** A three-dimension scheme's member relations are exported (the head row, then each relation's members and status) and imported. */
    @Test
    void multiDimensionMemberRelationsAreExported() throws Exception {
        String d = "data:src/test/resources/runner/platform/";
        List<String> shown = exportMultiDimensionRelations("multidimexport.txt");
        String url = shown.get(shown.size() - 1).replace("[client action] download ", "");
        org.apache.poi.ss.usermodel.Sheet sheet = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
        assertEquals("*成员编码（Entity）", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals(List.of("E01", "Head office", "P01", "Bikes", "A01", "Revenue", "启用"), java.util.stream.IntStream.range(0, 7)
                .mapToObj(c -> sheet.getRow(3).getCell(c).getStringCellValue()).collect(java.util.stream.Collectors.toList()));
        // a workbook of that layout imported: E01-P01-A01 (stored) disabled, E02-P01-A01 added
        Store.clear();
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MultiDimensionRelationListPlugin.class.getName(),
                "epm_multidimrelationlist", "eb", "modelId=1L", d + "model.txt", d + "entities.txt", d + "multidimexport.txt", "default:treeentryentity.id=str:",
                "click:btn_import", "child:" + MultiDimensionRelationUploadPlugin.class.getName(),
                "upload:attachmentpanelap=src/test/resources/runner/platform/multidimimport.xlsx", "click:btnok", "back:");
        // Two rows: the stored relation disabled and the new one added.
        assertTrue(shown.contains("[success] 成功导入 2 条数据。"), shown.toString());
        // 6721 is the stored E01-P01-A01 relation.
        assertEquals(false, Store.byId("epm_multidimmemrelation", 6721L).getBoolean("status"));
        // The added relation follows the stored one, taking dseq 2.
        List<DynamicObject> added = Store.find("epm_multidimmemrelation", new QFilter("dseq", "=", 2), null, -1);
        assertEquals(java.util.Set.of(103L, 302L, 202L), added.get(0).getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("memberid"))
                .collect(java.util.stream.Collectors.toSet()));
    }

    /**
     * A multi-dimension scheme's member relations: a repeat of a stored one is refused, other members are saved (a custom dimension in a
     * customize column); the scheme shown again lists the saved one with its modifier, the user.
     */
    @Test
    void multiDimensionMemberRelationsAreCheckedAndSaved() throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        // The first save repeats a stored relation with entity 102 and customize1 302 and is
        // refused. Entity 103 then saves, and tree:66 shows the scheme again.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MultiDimensionRelationListPlugin.class.getName(),
                "epm_multidimrelationlist", "eb", "modelId=1L", d + "model.txt", d + "entities.txt", d + "multidimrelation.txt", d + "managers.txt",
                "default:treeentryentity.id=str:", "click:btn_addmember", "rows:treeentryentity=1", "f7:entity", "closed:entity=rows:102",
                "f7:customize1", "closed:customize1=rows:302", "item:btn_savemember", "f7:entity", "closed:entity=rows:103", "item:btn_savemember", "tree:66");
        assertTrue(shown.contains("[error] 第2行数据未填写完整或与已保存的数据冲突，保存失败。"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        // The final shown line is the reloaded grid row at index 1: disabled, modified by user 1,
        // entity 103, customize1 302.
        assertTrue(shown.get(shown.size() - 1).matches("\\[grid row] treeentryentity\\[1] \\{id=\\d+, status=false, modifier=bos_user\\{id=1, number=admin.*entity=103, customize1=302}"), shown.toString());
        DynamicObject saved = Store.find("epm_multidimmemrelation", new QFilter("dseq", "=", 2), null, -1).get(0);
        assertEquals(java.util.Set.of(103L, 302L), saved.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("memberid"))
                .collect(java.util.stream.Collectors.toSet()));
    }

    /** A two-dimension scheme's member relations are exported too: MR01's relation, its third columns blank. */
    @Test
    void twoDimensionMemberRelationsAreExported() throws Exception {
        List<String> shown = exportMultiDimensionRelations("multidimrelation.txt");
        assertTrue(shown.get(shown.size() - 1).startsWith("[client action] download "), shown.toString());
        String url = shown.get(shown.size() - 1).replace("[client action] download ", "");
        org.apache.poi.ss.usermodel.Sheet sheet = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
        // This scheme has no third dimension, so its two cells are blank before the status.
        assertEquals(List.of("E01", "Head office", "P01", "Bikes", "", "", "启用"), java.util.stream.IntStream.range(0, 7)
                .mapToObj(c -> sheet.getRow(3).getCell(c).getStringCellValue()).collect(java.util.stream.Collectors.toList()));
    }

    /** The multi-dimension relation list on a fresh store with the platform model, its entities and the given scheme file, export clicked. */
    private static List<String> exportMultiDimensionRelations(String schemeFile) throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MultiDimensionRelationListPlugin.class.getName(),
                "epm_multidimrelationlist", "eb", "modelId=1L", d + "model.txt", d + "entities.txt", d + schemeFile,
                "default:treeentryentity.id=str:", "click:btn_export");
    }

    /** A relation moved up swaps its stored order with the one above it: MR01's three relations keep dseq 1, 2 and 3, none shared. */
    @Test
    void aMovedMultiDimensionRelationSwapsItsOrder() throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(MultiDimensionRelationListPlugin.class.getName(),
                "epm_multidimrelationlist", "eb", "modelId=1L", d + "model.txt", d + "entities.txt", d + "multidimrelation.txt",
                "default:treeentryentity.id=str:", "click:btn_addmember", "rows:treeentryentity=1", "f7:entity", "closed:entity=rows:103",
                "f7:customize1", "closed:customize1=rows:302", "item:btn_savemember", "click:btn_addmember", "rows:treeentryentity=2", "f7:entity",
                "closed:entity=rows:104", "f7:customize1", "closed:customize1=rows:302", "item:btn_savemember", "rows:treeentryentity=2", "click:btn_upmove");
        // The two adds take dseq 2 and 3. Moving row 2 up only swaps values, so 1, 2 and 3 stay
        // unique.
        assertEquals(List.of(1, 2, 3), Store.find("epm_multidimmemrelation", new QFilter("relationid", "=", 66L), null, -1).stream()
                .map(r -> r.getInt("dseq")).sorted().collect(java.util.stream.Collectors.toList()));
        // 104, added last, now holds the moved-up place, dseq 2.
        assertTrue(Store.find("epm_multidimmemrelation", new QFilter("dseq", "=", 2), null, -1).get(0).getDynamicObjectCollection("entryentity")
                .stream().anyMatch(r -> r.getLong("memberid") == 104L));
    }
}
