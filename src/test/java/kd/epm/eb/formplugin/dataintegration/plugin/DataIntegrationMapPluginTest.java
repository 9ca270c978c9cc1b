/*
 * Exercises Excel import and export of member map entry rows through HostRunner. For the
 * integration map page, run opens map 631, clicks import and opens BillImportTempPlugin as a child
 * page. It then uploads a workbook, clicks import and returns before the caller's events run. The
 * export is read back from the temp file cache, and the saved rows are checked. Two more tests
 * drive the dimension member mapper with DimMemberUploadPlugin as its upload child page. In one, a
 * workbook naming an unknown target member yields a downloadable error workbook before a good
 * workbook is imported. In the other, a second import after a row is edited updates that row
 * instead of adding it again.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/** The member map page's Excel import and export of its entry rows, through the import page as the host opens it. */
class DataIntegrationMapPluginTest {

    /**
     * file names a workbook under the runner data folder. events run after the import page has
     * been closed with back:.
     */
    static List<String> run(String file, String... events) throws Exception {
        Store.clear();
        List<String> args = new ArrayList<>(List.of(DataIntegrationMapPlugin.class.getName(), "eb_integration_map", "bgm",
                "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/integration.txt", "pkId=631L",
                "item:btn_import", "child:kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin",
                "upload:attachmentpanelap=src/test/resources/runner/data/" + file, "click:import", "back:"));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void importsAndExportsTheMapRows() throws Exception {
        // The export comes after the import, so its four rows are the imported ones; save then
        // stores them on map 631.
        List<String> shown = run("membermap.xlsx", "item:btn_export", "item:btn_save");
        assertTrue(shown.contains("[success] 成功导出4行数据。") && shown.contains("[success] 保存成功"), shown.toString());
        // reduce keeps the last download line, because the export's file is the latest download of
        // the run.
        String url = shown.stream().filter(l -> l.startsWith("[client action] download ")).reduce((a, b) -> b).get()
                .substring("[client action] download ".length());
        List<String> exported = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Sheet sheet = WorkbookFactory.create(in).getSheetAt(0);
            List<String> keys = new ArrayList<>();
            // Row 2 holds the field keys of the exported columns, one key per cell.
            sheet.getRow(2).forEach(c -> keys.add(c.getStringCellValue()));
            // the map's hidden id column (sourceid) is left out by MemberMapExportHandler
            assertEquals(List.of("sourcenumber", "targetnumber"), keys);
            // Rows 0 to 3 are skipped as header rows. Each later row gives a source number and a
            // target number, joined with >.
            for (Row row : sheet) {
                if (row.getRowNum() > 3) {
                    exported.add(row.getCell(0).getStringCellValue() + ">" + row.getCell(1).getStringCellValue());
                }
            }
        }
        // All four imported periods map to FY2026, in workbook order.
        assertEquals(List.of("202601>FY2026", "202602>FY2026", "202603>FY2026", "202604>FY2026"), exported);
        // The saved map keeps its entries in the same order as the export.
        assertEquals(List.of("202601", "202602", "202603", "202604"), Store.byId("eb_integration_map", 631L)
                .getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("sourcenumber")).collect(Collectors.toList()));
    }

    /** A workbook without the target number column (required by the map's import handler) adds no row. */
    @Test
    void aWorkbookWithoutTheTargetColumnIsRefused() throws Exception {
        // The import fails with a tip, and the export still counts only two rows, so the refused
        // workbook added none.
        List<String> shown = run("membermap_bad.xlsx", "item:btn_export");
        assertTrue(shown.contains("[tip] 导入失败，请查看失败详情。") && shown.contains("[success] 成功导出2行数据。"), shown.toString());
    }

    /** The map between models (DimMemberMapperPlugin): a row with an unknown target member refuses the workbook, with the error
     *  workbook (the template's rows shifted right of the message) as a download; the good workbook's rows fill the map. */
    @Test
    void importsTheMemberMapBetweenModels() throws Exception {
        // This test builds its own runner call, so it clears Store itself rather than going
        // through run.
        Store.clear();
        // open names the upload child page and dir is the upload event prefix; both are reused for
        // the two uploads.
        String open = "child:" + DimMemberUploadPlugin.class.getName(), dir = "upload:attachmentpanelap=src/test/resources/runner/data/";
        // The target model, the source and target dimensions and their views, and the number and
        // name are all set before importing. The bad workbook is uploaded first, then the good
        // one, and then the map is saved.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMemberMapperPlugin.class.getName(),
                "eb_dimmembermapper", "eb", "data:src/test/resources/runner/data/model.txt", "modelId=1L", "change:tarmodel=@epm_model:1",
                "change:srcdim=@epm_dimension:10", "change:srcdimview=@epm_dimensionview:85", "change:tardim=@epm_dimension:10",
                "change:tardimview=@epm_dimensionview:85", "change:number=MM01", "change:name=ml:Map1", "item:btn_import", open,
                dir + "modelmembermap_bad.xlsx", "click:btnok", "back:", "item:btn_import", open, dir + "modelmembermap.xlsx", "click:btnok", "back:", "op:save");
        // findFirst takes the first download, which is the error workbook from the refused import.
        String url = shown.stream().filter(l -> l.startsWith("[client action] download ")).findFirst().get().substring("[client action] download ".length());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Sheet sheet = WorkbookFactory.create(in).getSheetAt(0);
            // In the error workbook, the template's header sits at column 1 of row 2. Column 0 of
            // row 3 holds the message for the unknown target E09.
            assertEquals("*源成员编码", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("目标成员编码不存在“E09”。", sheet.getRow(3).getCell(0).getStringCellValue());
        }
        assertTrue(shown.contains("[tip] 导入失败，请查看错误详情。") && shown.contains("[success] 导入成功。"), shown.toString());
        // Only the good workbook's two rows are saved, each with the state flag shown.
        assertEquals(List.of("E01>E02:true", "E02>E01:false"), Store.find("eb_dimmembermapper", null, null, 0).get(0).getDynamicObjectCollection("membermapentity")
                .stream().map(r -> r.getString("srcmembernumber") + ">" + r.getString("tarmembernumber") + ":" + r.getBoolean("state")).collect(Collectors.toList()));
    }

    /** The map between models: a source member given another target, then the workbook imported again; its row is updated, not added twice, and the map is saved. */
    @Test
    void aReimportUpdatesTheRowOfItsSourceMember() throws Exception {
        Store.clear();
        // The same workbook is uploaded twice; between the uploads, the first entry's target is
        // changed to E01.
        String open = "child:" + DimMemberUploadPlugin.class.getName(), file = "upload:attachmentpanelap=src/test/resources/runner/data/modelmembermap.xlsx";
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMemberMapperPlugin.class.getName(),
                "eb_dimmembermapper", "eb", "data:src/test/resources/runner/data/model.txt", "modelId=1L", "change:tarmodel=@epm_model:1",
                "change:srcdim=@epm_dimension:10", "change:srcdimview=@epm_dimensionview:85", "change:tardim=@epm_dimension:10",
                "change:tardimview=@epm_dimensionview:85", "change:number=MM01", "change:name=ml:Map1", "item:btn_import", open, file, "click:btnok",
                "back:", "change:membermapentity[0].tarmembernumber=str:E01", "change:membermapentity[0].tarmembername=str:Head_office",
                "item:btn_import", open, file, "click:btnok", "back:", "op:save");
        // A saved line for the mapper shows that op:save went through after the second import.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_dimmembermapper")), shown.toString());
        // The first row holds E02 again, so the reimport overwrote the edited target of the row
        // with the same source member. There are two entries rather than four, so no row was added
        // twice.
        assertEquals(List.of("E01>E02", "E02>E01"), Store.find("eb_dimmembermapper", null, null, 0).get(0).getDynamicObjectCollection("membermapentity")
                .stream().map(r -> r.getString("srcmembernumber") + ">" + r.getString("tarmembernumber")).collect(Collectors.toList()));
    }
}
