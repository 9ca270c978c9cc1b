package kd.epm.eb.formplugin.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class RpaIntegrationListPluginTest {

    /**
     * Model data every run loads first; each test adds the files its events need after it.
     */
    static final String DATA = "data:src/test/resources/runner/data/model.txt";

    /**
     * Clears the shared store before every run, so nothing a previous call saved survives into the
     * next one. Output goes to a null stream; only the returned lines are checked.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void copyAndDeleteNeedASelectedRow() throws Exception {
        // Neither button has a row selected. Copy answers with a tip and the run goes on; delete
        // ends in an exception.
        List<String> shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "item:btn_copy", "item:btn_delete");
        assertTrue(shown.contains("[tip] 请选择一行要复制的数据。"), shown.toString());
        // The delete's exception is the last line shown.
        assertEquals("[exception] itemClick: 请选择数据。", shown.get(shown.size() - 1));
    }

    /** The selected integration is copied; an enabled one is not deleted; a disabled one is, after the confirm; the org map list opens on it. */
    @Test
    void copiesAndDeletesTheSelectedIntegration() throws Exception {
        // Order matters: 751 is copied, enabled 752 is refused, then 751 is deleted once the
        // confirm answers Yes.
        List<String> shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "select:751", "item:btn_copy", "select:752", "item:btn_delete", "select:751", "item:btn_delete", "confirm:Yes");
        assertTrue(shown.contains("[success] 复制成功。"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: RPA集成方案已启用，无法删除。"));
        assertTrue(shown.contains("[success] 删除成功。"));
        // Ordered by id, so the copy, taking a new id, comes after the integration that was kept.
        List<String> left = Store.find("eb_rpa_integration", null, "id", 0).stream().map(o -> o.getString("number") + "/" + o.getString("status"))
                .collect(java.util.stream.Collectors.toList());
        // RPA01 is gone and its copy is disabled (0); enabled RPA02 (1) is untouched.
        assertEquals(List.of("RPA02/1", "RPA01_copy/0"), left);
        // A new run clears the store, so 751 is back here. The L suffix passes the page parameters
        // as longs.
        shown = run(RpaEntityRefListPlugin.class.getName(), "eb_rpa_entity_ref_list", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "KEY_MODEL_ID=1L", "bizmodel=81L", "integrationId=752L", "filter:rpainte.name", "select:781", "item:btn_del", "select:782", "item:btn_del", "confirm:Yes");
        assertTrue(shown.contains("[filter column] rpainte.name = 752"), shown.toString()); // the org map list on the model's integration
        assertTrue(shown.contains("[list filter] [rpainte = 752]"), shown.toString()); // its list's filter listener: that integration's rows
        // E01's map is used by scheme RS01, the other is deleted
        assertTrue(shown.contains("[exception] itemClick: 组织成员被RPA机器人引用，不允许删除。") && shown.contains("[success] 删除成功。"), shown.toString());
        // 782 is deleted after the confirm; 781 stays because a scheme uses it.
        assertEquals(List.of(781L), Store.find("eb_rpa_entity_ref", null, "id", 0).stream().map(o -> o.getLong("id")).toList());
    }

    /** Opened on an integration that is gone, the org map list falls back to the model's first one: its rows are listed and added to. */
    @Test
    void theOrgMapListOfAGoneIntegrationShowsTheFirstOne() throws Exception {
        // 759 is not in rpa.txt, so the list has to fall back to 751.
        List<String> shown = run(RpaEntityRefListPlugin.class.getName(), "eb_rpa_entity_ref_list", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "KEY_MODEL_ID=1L", "bizmodel=81L", "integrationId=759L", "filter:rpainte.name", "item:btn_add");
        assertTrue(shown.containsAll(List.of("[filter column] rpainte.name = 751", "[list filter] [rpainte = 751]")), shown.toString());
        // The add's form is the last line and is opened on the fallback integration 751, not on
        // 759.
        assertTrue(shown.get(shown.size() - 1).startsWith("[show form] BaseShowParameter{formId=eb_rpa_entity_ref")
                && shown.get(shown.size() - 1).contains("integrationId=751"), shown.toString());
    }

    /** A new org map of RPA02: E01 is mapped already, U01/A too; E02 as U03 is saved. */
    @Test
    void anOrgMapIsUniqueInItsIntegration() throws Exception {
        // Three saves: entity 102 duplicates an existing org, number U01 with type A duplicates an
        // existing pair, and only number U03 is saved. init sets reporttype without a change
        // event.
        List<String> shown = run(RpaEntityRefEditPlugin.class.getName(), "eb_rpa_entity_ref", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "KEY_MODEL_ID=1L", "integrationId=752L", "change:number=U01", "change:name=ml:Unit_3", "change:entity=@epm_entitymembertree:102",
                "init:reporttype=str:A", "op:save", "change:entity=@epm_entitymembertree:103", "op:save", "change:number=U03", "op:save");
        assertTrue(shown.containsAll(List.of("[tip] 组织重复，请修改。", "[tip] 企业代码和报表类型不能重复，请修改。")), shown.toString());
        // The two stored maps are unchanged and exactly one row is added.
        assertEquals(List.of("U01/102", "U02/103", "U03/103"), Store.find("eb_rpa_entity_ref", null, "id", 0).stream()
                .map(o -> o.getString("number") + "/" + o.getLong("entity")).toList());
    }

    /** Sheet mappings: none changes while RPA02 is enabled; RPA01's BS, without cells, is not made effective, and is deleted. */
    @Test
    void sheetMappingsChangeOnlyUnderADisabledIntegration() throws Exception {
        // 752 is enabled, so any delete is refused before the selection is looked at.
        List<String> shown = run(RpaSheetMappingListPlugin.class.getName(), "eb_rpa_sheetmapping", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "KEY_MODEL_ID=1L", "integrationId=752L", "select:791", "item:btn_delete");
        assertEquals("[exception] itemClick: 方案已启用，请禁用后重试。", shown.get(shown.size() - 1));
        // 751 is disabled. 792 has no cells, so enabling it gives a tip while deleting it is
        // allowed.
        shown = run(RpaSheetMappingListPlugin.class.getName(), "eb_rpa_sheetmapping", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "KEY_MODEL_ID=1L", "integrationId=751L", "select:792", "item:btn_enable", "item:btn_delete", "confirm:Yes");
        assertTrue(shown.contains("[tip] 未映射的数据不允许修改为生效状态。") && shown.contains("[success] 删除成功。"), shown.toString());
        // Only 791, under enabled 752, is left.
        assertEquals(List.of(791L), Store.find("eb_rpa_sheetmapping", null, "id", 0).stream().map(o -> o.getLong("id")).toList());
    }

    /** A category added under the root takes the next sequence and a number of its own; the empty category is deleted from the list's tree. */
    @Test
    void categoriesAreAddedAndDeleted() throws Exception {
        // The first save, with C07, is refused as a duplicate number; the second, with C01, is
        // stored under root 741.
        List<String> shown = run(RpaIntegrationCateEditPlugin.class.getName(), "eb_rpa_integration_cate", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "model=1L", "parent=741L", "change:number=C07", "change:name=ml:Sales", "op:save", "change:number=C01", "op:save");
        // Sequence 5 is shown before either save.
        assertTrue(shown.contains("[value] sequence = 5") && shown.contains("[error] 目录编码不能重复。"), shown.toString());
        // Index 2: the two categories in rpa.txt (741, 742) sort before the new id.
        kd.bos.dataentity.entity.DynamicObject added = Store.find("eb_rpa_integration_cate", null, "id", 0).get(2);
        assertEquals(List.of("C01", "741", "5"), List.of(added.getString("number"), added.getString("parent"), added.getString("sequence")));
        // Store cleared again, so the category added above is gone. Root 741 is refused; 742 is
        // deleted after the confirm.
        shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "tree:741", "click:btn_deletecate", "tree:742", "click:btn_deletecate", "confirm:Yes");
        assertTrue(shown.contains("[tip] 根节点不允许删除。") && shown.contains("[success] 删除成功。"), shown.toString());
        assertEquals(List.of(741L), Store.find("eb_rpa_integration_cate", null, "id", 0).stream().map(o -> o.getLong("id")).toList());
    }

    /** The scheme list: RS01, another user's, is refused; RS02 (user 1's) is copied disabled, once enabled not deleted, once disabled deleted. */
    @Test
    void theSchemeListCopiesEnablesAndDeletesTheUsersSchemes() throws Exception {
        // RS01 (761) belongs to another user, so its disable is refused. The events after btn_copy
        // still act on RS02 (762), not on its copy.
        List<String> shown = run(RpaSchemeListPlugin.class.getName(), "eb_rpa_scheme", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt", "select:761",
                "item:btn_disable", "select:762", "item:btn_copy", "item:btn_enable", "item:btn_del", "item:btn_disable", "item:btn_del", "confirm:Yes");
        assertTrue(shown.containsAll(List.of("[exception] itemClick: 非体系管理员只能操作自己创建的RPA机器人方案。", "[success] 复制成功。",
                "[exception] itemClick: 已启用的方案不可删除。", "[success] 删除成功。")), shown.toString());
        List<String> left = Store.find("eb_rpa_scheme", null, "id", 0).stream().map(o -> o.getString("number") + "/" + o.getString("status"))
                .collect(java.util.stream.Collectors.toList());
        // Scheme status is a boolean, unlike the 0/1 status of integrations.
        assertEquals(List.of("RS01/true", "RS02_copy/false"), left);
    }

    /** The export of scheme RS01 finds the report process of FT01 for E01 and E02 and its quote, and hands the two reports to the
     *  report export (an export log of their requests); the report engine that fills them is not played, so their cells are empty. */
    @Test
    void theSchemeExportReachesTheReports() throws Exception {
        // The same as run(), written out.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RpaSchemeListPlugin.class.getName(), "eb_rpa_scheme",
                "eb", "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/data/rpa.txt", "select:761", "item:btn_export");
        assertTrue(shown.get(shown.size() - 1).startsWith("[client action] download "), shown.toString());
        // One export request per organisation, E01's first.
        List<String> requests = Store.find("eb_exportfilelist", null, null, 0).stream().map(o -> o.getString("message")).toList();
        assertEquals(2, requests.size(), requests.toString());
        // E01 is entity 102 and reaches process 767 through report process 766.
        assertTrue(requests.get(0).contains("\"entityId\":102") && requests.get(0).contains("\"processId\":767")
                && requests.get(0).contains("\"reportProcessId\":766") && requests.get(0).contains("\"sheetName\":\"Income statement\""), requests.get(0));
        assertTrue(requests.get(1).contains("\"entityId\":103") && requests.get(1).contains("\"processId\":768"), requests.get(1));
        // FT01's page members for the scheme's organisation, version, data type and period
        assertTrue(requests.get(0).contains("\"Entity\":\"E01\"") && requests.get(0).contains("\"BudgetPeriod\":\"FY2026\""), requests.get(0));
    }

    /** A new integration is saved with its workbook uploaded (a bos_attachment record, once though saved twice), whose sheets its sheet
     *  mapping list then offers (a second run of the same store); two workbooks are refused with the page's message. */
    @Test
    void anIntegrationSavedWithAnUploadedWorkbookOffersItsSheets() throws Exception {
        // Shared event prefix: the add opens the edit page, which receives the events after
        // child:.
        List<String> page = List.of(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt",
                "tree:741", "item:btn_add", "child:" + RpaIntegrationEditPlugin.class.getName(), "change:number=RPA06", "change:name=ml:Cells",
                "change:bizmodel=@eb_businessmodel:81", "change:type=excel", "upload:attachmentpanelap=src/test/resources/runner/data/rpacells.xlsx");
        // Uploading a second workbook makes the save fail.
        List<String> shown = run(java.util.stream.Stream.concat(page.stream(), java.util.stream.Stream.of("upload:attachmentpanelap=src/test/resources/runner/data/rpacells.xls",
                "op:save")).toArray(String[]::new));
        // The refusal is the line before last, not the last.
        assertEquals("[tip] 导出方式为“导出excel”时，必须上传一个后缀为“.xls”或者“.xlsx”格式的附件。", shown.get(shown.size() - 2));
        // A fresh store, so the refused run leaves nothing. Saving twice must still store one
        // attachment.
        run(java.util.stream.Stream.concat(page.stream(), java.util.stream.Stream.of("op:save", "op:save", "back:")).toArray(String[]::new));
        // Pk of the integration just saved, used to find its attachment and open its sheet list.
        Object id = Store.find("eb_rpa_integration", new kd.bos.orm.query.QFilter("number", "=", "RPA06"), null, 0).get(0).getPkValue();
        assertEquals(1, Store.find("bos_attachment", new kd.bos.orm.query.QFilter("finterid", "=", id), null, 0).size());
        // No Store.clear and no data files: this run reads the store left by the previous run.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RpaSheetMappingListPlugin.class.getName(), "eb_rpa_sheetmapping", "eb",
                "KEY_MODEL_ID=1L", "integrationId=" + id + "L", "item:btn_mapping");
        // IS and BS are the sheets of rpacells.xlsx.
        assertTrue(shown.get(shown.size() - 1).contains("sheetNames=[IS, BS], isZipExport=false"), shown.toString());
    }

    /** RPA03 opened for editing keeps its stored workbook: renamed, it is saved (the workbook not stored again); made zip, its page refuses. */
    @Test
    void anExistingIntegrationIsSavedWithItsStoredWorkbook() throws Exception {
        // CELLS supplies RPA03's stored workbook. Type zip needs a .xls, .xlsx or .xml attachment,
        // so the first save is refused; back on excel, the rename saves.
        List<String> shown = run(RpaIntegrationEditPlugin.class.getName(), "eb_rpa_integration", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt", CELLS,
                "pkId=753L", "status=EDIT", "change:type=zip", "op:save", "change:type=excel", "change:name=ml:Cashflow", "op:save");
        assertTrue(shown.contains("[tip] 导出方式为“接口”时，必须上传一个后缀为“.xls”、“.xlsx”或者“.xml”格式的附件。"), shown.toString());
        assertTrue(shown.contains("[saved] eb_rpa_integration 753"), shown.toString());
        assertEquals("Cashflow", Store.byId("eb_rpa_integration", 753L).getString("name"));
        // Still one attachment: the stored workbook is not added again on save.
        assertEquals(1, Store.find("bos_attachment", new kd.bos.orm.query.QFilter("finterid", "=", 753L), null, 0).size());
    }

    /** RPA03 opened for editing from the list by its hyperlink (user 1 holds the list's modify item in rpacells.txt); without it, refused. */
    @Test
    void anIntegrationOpensForEditingFromItsListLink() throws Exception {
        // The link on the selected row opens the edit page; CELLS grants user 1 the list's modify
        // item.
        List<String> shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt", CELLS,
                "select:753", "link:number", "child:" + RpaIntegrationEditPlugin.class.getName(), "change:name=ml:Cashflow", "op:save", "back:");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] BaseShowParameter{formId=eb_rpa_integration") && l.contains("pkId=753, status=EDIT")), shown.toString());
        assertEquals("Cashflow", Store.byId("eb_rpa_integration", 753L).getString("name"));
        // Without CELLS the same link is refused.
        shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt", "select:752", "link:number");
        assertEquals("[exception] hyperLinkClick: 你没有此操作权限。", shown.get(shown.size() - 1));
    }

    /**
     * Holds RPA03's stored workbook and user 1's permission.
     */
    static final String CELLS = "data:src/test/resources/runner/data/rpacells.txt";
    /**
     * A child: event with a form id after @ opens that page as a child of the current one. Here it
     * is the sheet page of the cell page.
     */
    static final String SHEET = "child:" + kd.epm.eb.formplugin.rpa.report.JqReportTemplatePlugin.class.getName() + "@eb_rpa_template_jq";
    /**
     * The report page of the cell page.
     */
    static final String REPORT = "child:" + kd.epm.eb.formplugin.rpa.report.FixTemplatePlugin.class.getName() + "@eb_rpa_template_eb";

    /** The cell page of a sheet mapping of RPA03 opened from the sheet list, with its sheet and report pages, and these events to it. */
    static List<String> cellPage(long sheetMapping, String... events) throws Exception {
        // Opens the sheet list of RPA03 (753) and the sheet dialog, selects the mapping and opens
        // its cell page. The events given then go to that page.
        List<String> args = new java.util.ArrayList<>(List.of(RpaSheetMappingListPlugin.class.getName(), "eb_rpa_sheetmapping", "eb", DATA,
                "data:src/test/resources/runner/data/rpa.txt", CELLS, "KEY_MODEL_ID=1L", "integrationId=753L", "item:btn_mapping", "select:" + sheetMapping,
                "item:btn_cellmapping", "child:" + RpaIntegrationCellEditPlugin.class.getName()));
        args.addAll(List.of(events));
        // Closes the cell page before the run ends.
        args.add("back:");
        return run(args.toArray(new String[0]));
    }

    /**
     * The refdata JSON of the mapping's first cell mapping row; fails if the mapping has none.
     */
    static String refdata(long sheetMapping) {
        return Store.find("eb_rpa_cellmapping", new kd.bos.orm.query.QFilter("sheetmapping", "=", sheetMapping), null, 0).get(0).getString("refdata");
    }

    /** The workbook's sheets are offered; IS's cell B2 ([1,3]) is mapped to the report's B2 and saved (each control's first selection
     *  only marks); BS's stored cell shows as its page opens and is deleted. */
    @Test
    void aReportCellIsMappedToASheetCellSavedShownAndDeleted() throws Exception {
        // A1 is selected first on each control because the first selection only marks. B2 on both
        // is then mapped and saved.
        List<String> shown = cellPage(793, SHEET, "custom:jqreport/select=A1", "custom:jqreport/select=B2", "back:",
                REPORT, "custom:ebreport/select=A1", "custom:ebreport/select=B2", "back:", "item:btn_mapping", "item:btn_save");
        assertTrue(shown.stream().anyMatch(s -> s.contains("sheetNames=[IS, BS], isZipExport=false")), shown.toString());
        // Rows and columns are counted from 0, so r=1, c=1 is B2.
        assertTrue(shown.contains("[control data] ebreport updateCellValue [{r=1, c=1, v=[B,2]}]") && shown.contains("[success] 保存成功。"), shown.toString());
        // Mappings are kept per sheet, IS then BS. "1#1" is row#column from 0, here B2 on both
        // sides.
        assertEquals("{\"data\":[{\"mappings\":[{\"cellValue\":\"[1,3]\",\"ebCell\":\"1#1\",\"jqCell\":\"1#1\"}]},{\"mappings\":[]}]}", refdata(793));
        // BS (794) already has a mapping. It shows as the report page opens, is deleted, and the
        // empty list is saved.
        shown = cellPage(794, SHEET, "back:", REPORT, "custom:ebreport/select=A1", "custom:ebreport/select=B2", "back:", "item:btn_delete", "item:btn_save");
        assertTrue(shown.contains("[control data] ebreport updateCellValue [{r=1, c=1, v=[B,2]}]"), shown.toString());
        assertTrue(shown.contains("[control data] ebreport updateCellValue [{r=1, c=1, v=null}]"), shown.toString());
        assertEquals("{\"data\":[{\"mappings\":[]},{\"mappings\":[]}]}", refdata(794));
    }

    /** A report cell outside FT01's areas and a later float row (B7) are refused; the first float row (B6) takes the sheet's C3 ([2,4]). */
    @Test
    void onlyADataCellOrAFloatAreasFirstRowIsMapped() throws Exception {
        // Three tries at the report cell against sheet cell C3: E2, outside FT01's areas; B7, a
        // later float row; then B6.
        List<String> shown = cellPage(793, SHEET, "custom:jqreport/select=A1", "custom:jqreport/select=C3", "back:",
                REPORT, "custom:ebreport/select=A1", "custom:ebreport/select=E2", "back:", "item:btn_mapping",
                REPORT, "custom:ebreport/select=A1", "custom:ebreport/select=B7", "back:", "item:btn_mapping",
                REPORT, "custom:ebreport/select=A1", "custom:ebreport/select=B6", "back:", "item:btn_mapping");
        assertTrue(shown.containsAll(List.of("[tip] 只能映射在数据区域内。", "[tip] 浮动区域只能映射在第一行。")), shown.toString());
        // B6 is r=5, c=1 counting from 0; only this try is shown on the report.
        assertEquals("[control data] ebreport updateCellValue [{r=5, c=1, v=[C,3]}]", shown.get(shown.size() - 1));
    }

    /** RPA04's sheets are mapped in the dialog (PL to FT03, CF to FT01); in PL of its .xls workbook D2, without a JQ code, is refused and
     *  two cells are mapped in one go and saved; the dialog then shows PL mapped, its template locked. */
    @Test
    void sheetsMappedInTheDialogTakeCellsOfAnXlsWorkbook() throws Exception {
        // Page arguments without data files, so the second run reuses the store of the first.
        String[] list = {RpaSheetMappingListPlugin.class.getName(), "eb_rpa_sheetmapping", "eb", "KEY_MODEL_ID=1L", "integrationId=755L"};
        String dialog = "child:" + RpaIntegrationSheetEditPlugin.class.getName();
        // The dialog rows follow the workbook's sheets: row 0 (PL) gets template 773, row 1 (CF)
        // gets 771.
        run(list[0], list[1], list[2], DATA, "data:src/test/resources/runner/data/rpa.txt", CELLS, list[3], list[4], "item:btn_mapping", dialog,
                "change:sheetmapping[0].template=773", "change:sheetmapping[1].template=771", "click:btnok", "back:");
        // PL's sheet mapping, created by the dialog's OK.
        Object pl = Store.find("eb_rpa_sheetmapping", new kd.bos.orm.query.QFilter("sheetname", "=", "PL"), null, 0).get(0).getPkValue();
        // D2 alone is refused. Then the range B2:C2 is paired with C3:D3 cell by cell and saved,
        // and the dialog is opened again.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(list[0], list[1], list[2], list[3], list[4],
                "select:" + pl, "item:btn_cellmapping", "child:" + RpaIntegrationCellEditPlugin.class.getName(), SHEET, "custom:jqreport/select=A1",
                "custom:jqreport/select=D2", "back:", REPORT, "custom:ebreport/select=A1", "custom:ebreport/select=C3", "back:", "item:btn_mapping",
                SHEET, "custom:jqreport/select=A1", "custom:jqreport/select=B2:C2", "back:", REPORT, "custom:ebreport/select=A1",
                "custom:ebreport/select=C3:D3", "back:", "item:btn_mapping", "item:btn_save", "back:", "item:btn_mapping", dialog, "back:");
        assertTrue(shown.contains("[tip] 久其单元格需为：[,]、[]；例如：[36,1]、[MX4]。"), shown.toString());
        // Ranges pair in order: B2 with C3 ("1#1" to "2#2"), C2 with D3.
        assertTrue(refdata((Long) pl).contains("{\"mappings\":[{\"cellValue\":\"[3,5]\",\"ebCell\":\"2#2\",\"jqCell\":\"1#1\"},"
                + "{\"cellValue\":\"[3,6]\",\"ebCell\":\"2#3\",\"jqCell\":\"1#2\"}]}"), refdata((Long) pl));
        // Only PL's row is disabled, since PL now has cells.
        assertTrue(shown.contains("[enable] false: template (row 0)") && !shown.contains("[enable] false: template (row 1)"), shown.toString());
    }

    /** Both integrations moved to the category picked on the move page: the list shows that category, which now may not be deleted. */
    @Test
    void selectedIntegrationsMoveToThePickedCategory() throws Exception {
        // Both integrations are selected. The move page returns 742, the list then shows 742, and
        // the delete acts on that category.
        List<String> shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "data:src/test/resources/runner/data/rpa.txt", "select:751,752",
                "item:btn_move", "child:kd.epm.eb.formplugin.rpa.RpaIntegrationMovePlugin", "tree:742", "click:btn_save", "back:", "click:btn_deletecate");
        assertTrue(shown.containsAll(List.of("[return data] 742", "[control data] billlistap filter model = 1 and (cateid = 742)",
                "[exception] click: 该目录及子目录存在RPA集成方案，不能被删除。")), shown.toString());
        // The second selected integration moved as well.
        assertEquals(742L, Store.byId("eb_rpa_integration", 752L).getLong("cateid"));
    }
}
