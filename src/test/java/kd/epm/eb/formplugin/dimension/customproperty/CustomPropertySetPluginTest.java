package kd.epm.eb.formplugin.dimension.customproperty;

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

/** The custom property page of a dimension lists the values of its first property. */
class CustomPropertySetPluginTest {

    /**
     * Clears the store before each run so records loaded or saved by one test never reach the
     * next. The runner's printed output is discarded; the returned list holds what the page
     * showed, one entry per line.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aMissingDimensionIsReported() throws Exception {
        // Without a dimensionId the page has no dimension to load. The tip is the second shown
        // line, at index 1.
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L");
        assertEquals("[tip] 体系或维度不存在，请返回后重试。", shown.get(1));
    }

    /** The page opens on the values of the first property; a click on a property of the tree (the page's own tree listener) shows that property's values. */
    @Test
    void aClickOnAnotherPropertyShowsItsValues() throws Exception {
        List<String> shown = run(CustomPropertySetPlugin.class.getName(),
                "eb_customproperty", "eb", "model=1L", "dimensionId=11L", "data:src/test/resources/runner/platform/model.txt", "tree:22", "tree:21");
        // Only the lines before the first tree click count as what the page showed on opening.
        List<String> opened = shown.subList(0, shown.indexOf("[event] tree:22"));
        assertTrue(opened.contains("[value] number[0] = East") && opened.contains("[value] number[1] = West"), opened.toString());
        List<String> events = shown.subList(shown.indexOf("[event] tree:22"), shown.size());
        // Channel has no values: its grid is empty, and the unchanged values of Region ask for no save
        assertEquals("[event] tree:21", events.get(1));
        // After the click back on 21, Region's values are listed again with East first.
        assertEquals("[value] number[0] = East", events.get(2));
    }

    /** A new value row is checked (name missing, number repeated) and then saved under the property. */
    @Test
    void aNewValueIsCheckedAndSaved() throws Exception {
        // Row index 2 is the third row, and the tips count rows from 1. The first confirm fails on
        // the missing name, the second on the number East already used by row 1, and the third
        // saves North.
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L", "dimensionId=11L",
                "data:src/test/resources/runner/platform/model.txt", "click:addvalue", "change:entryentity[2].number=East", "item:btnconfirm",
                "change:entryentity[2].name=North", "item:btnconfirm", "change:entryentity[2].number=North", "item:btnconfirm");
        assertTrue(shown.contains("[tip] 请填写第3行名称。"), shown.toString());
        assertTrue(shown.contains("[tip] 第1行与3行编码重复，请修改后重试。"), shown.toString());
        List<DynamicObject> saved = Store.find("eb_custompropertyvalue", new QFilter("number", "=", "North"), null, -1);
        assertEquals(1, saved.size());
        // 21 is Region, the property whose values the page opened on.
        assertEquals(21L, saved.get(0).getDynamicObject("property").getLong("id"));
        // dseq 3 places North after Region's two values, East and West.
        assertEquals(3, saved.get(0).getInt("dseq"));
    }

    /** Edits saved from the prompt of a guarded button: later edits are asked about again before that button runs. */
    @Test
    void laterEditsAreAskedAboutAgainAfterASavedPrompt() throws Exception {
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L", "dimensionId=11L",
                "data:src/test/resources/runner/platform/model.txt", "change:entryentity[0].name=Eastern", "click:refresh", "confirm:Yes",
                "change:entryentity[0].name=Far East", "click:refresh");
        // One prompt comes before each refresh. The second shows that saving from the first prompt
        // does not silence questions about later edits.
        assertEquals(2, shown.stream().filter("[confirm] 检测到有修改属性值，是否保存。"::equals).count(), shown.toString());
        // No confirm follows the second prompt, so the run ends at the question.
        assertEquals("[confirm] 检测到有修改属性值，是否保存。", shown.get(shown.size() - 1), shown.toString());
    }

    /** A property with values (Region) is not deleted; one without (Channel) is, once confirmed. */
    @Test
    void onlyAPropertyWithoutValuesIsDeleted() throws Exception {
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L", "dimensionId=11L",
                "data:src/test/resources/runner/platform/model.txt", "tree:21", "click:delproperty", "tree:22", "click:delproperty", "confirm:Yes");
        assertTrue(shown.contains("[tip] 选中的自定义属性含有属性值，无法删除。"), shown.toString());
        assertEquals("[success] 删除成功", shown.get(shown.size() - 1), shown.toString());
        // Channel (22) is gone, and Region (21) is kept along with its two values.
        assertEquals(List.of("Region"), Store.find("eb_customproperty", null, null, -1).stream().map(p -> p.getString("number")).collect(java.util.stream.Collectors.toList()));
        assertEquals(2, Store.find("eb_custompropertyvalue", new QFilter("property", "=", 21L), null, -1).size());
    }

    /** The property form saves a new property; a number or name the dimension already has is refused. */
    @Test
    void aNewPropertyIsSavedOnceItsNumberAndNameAreFree() throws Exception {
        // The first save fails because the number Region is taken, and the second because the name
        // Channel is taken. The third, with both Area, is saved.
        List<String> shown = run(CustomPropertyEditPlugin.class.getName(), "eb_customproperty", "eb", "model=1", "dimensionId=11",
                "data:src/test/resources/runner/platform/model.txt", "change:number=Region", "change:name=ml:Area", "op:save",
                "change:number=Area", "change:name=ml:Channel", "op:save", "change:name=ml:Area", "op:save");
        assertTrue(shown.contains("[tip] Entity维度已存在相同编码的自定义属性。"), shown.toString());
        assertTrue(shown.contains("[tip] “Entity”维度下已存在相同名称的自定义属性。"), shown.toString());
        DynamicObject saved = Store.find("eb_customproperty", new QFilter("number", "=", "Area"), null, -1).get(0);
        // dseq 3 follows the dimension's two properties.
        assertEquals(3, saved.getInt("dseq"));
        assertEquals(11L, saved.getDynamicObject("dimension").getLong("id"));
    }

    /** Channel moved up swaps its dseq with Region's; moved again it is first, and Region now last. */
    @Test
    void aPropertyMovedUpTradesPlacesWithTheOneAbove() throws Exception {
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L", "dimensionId=11L",
                "data:src/test/resources/runner/platform/model.txt", "tree:22", "click:moveup", "tree:22", "click:moveup", "tree:21", "click:movedown");
        // The second move up finds Channel already first, and the move down finds Region already
        // last. Neither refused move changes any dseq.
        assertTrue(shown.contains("[tip] 当前自定义属性位置已经是第一行。") && shown.contains("[tip] 当前自定义属性位置已经是最后一行。"), shown.toString());
        // One swap gives Channel 1 and Region 2.
        assertEquals(1, Store.find("eb_customproperty", new QFilter("number", "=", "Channel"), null, -1).get(0).getInt("dseq"));
        assertEquals(2, Store.find("eb_customproperty", new QFilter("number", "=", "Region"), null, -1).get(0).getInt("dseq"));
    }

    /** The export lists a row per property value (Region's East and West; Channel has none). */
    @Test
    void theExportListsEachValueUnderItsProperty() throws Exception {
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L", "dimensionId=11L",
                "data:src/test/resources/runner/platform/model.txt", "click:export");
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[client action] download "), shown.toString());
        List<String> rows = new java.util.ArrayList<>();
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last.substring("[client action] download ".length()));
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            // Rows 0 to 2 are skipped as head rows. Each later row joins its cells' text with
            // commas.
            book.getSheetAt(0).forEach(r -> { if (r.getRowNum() > 2) { List<String> v = new java.util.ArrayList<>(); r.forEach(c -> v.add(c.toString())); rows.add(String.join(",", v)); } });
        }
        // Each row repeats Region before the value. Channel has no values, so it gives no row.
        assertEquals(List.of("Region,Region,East,East", "Region,Region,West,West"), rows);
    }

    /** The import (update) adds North under Region; South without a name is refused in the error file. */
    @Test
    void theImportAddsTheGoodValueAndReportsTheBadRow() throws Exception {
        // The default import type is used. The good row is stored even though the bad row sends
        // the run to the error tip.
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L", "dimensionId=11L",
                "data:src/test/resources/runner/platform/model.txt", "click:import", "child:kd.epm.eb.formplugin.importplugin.CustomPropertyImport",
                "upload:attachmentpanelap=src/test/resources/runner/platform/customprops.xlsx", "click:btnok", "back:");
        assertTrue(shown.contains("[tip] 数据导入错误，请查看详情。"), shown.toString());
        List<DynamicObject> north = Store.find("eb_custompropertyvalue", new QFilter("number", "=", "North"), null, -1);
        assertEquals(1, north.size(), shown.toString());
        assertEquals(21L, north.get(0).getDynamicObject("property").getLong("id"));
        assertEquals(0, Store.find("eb_custompropertyvalue", new QFilter("number", "=", "South"), null, -1).size());
    }

    /** A new-type import of two files stores each value once: the first file's values are not saved again with the second. */
    @Test
    void aNewImportOfTwoFilesStoresEachValueOnce() throws Exception {
        // The same workbook is uploaded twice. North must still be stored only once.
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L", "dimensionId=11L",
                "data:src/test/resources/runner/platform/model.txt", "click:import", "child:kd.epm.eb.formplugin.importplugin.CustomPropertyImport",
                "change:radiogroupfield=str:1", "upload:attachmentpanelap=src/test/resources/runner/platform/customprops.xlsx",
                "upload:attachmentpanelap=src/test/resources/runner/platform/customprops.xlsx", "click:btnok", "back:");
        assertEquals(1, Store.find("eb_custompropertyvalue", new QFilter("number", "=", "North"), null, -1).size(), shown.toString());
    }
}
