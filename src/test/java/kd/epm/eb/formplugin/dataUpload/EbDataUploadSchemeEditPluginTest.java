package kd.epm.eb.formplugin.dataUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.runner.BehindTheLicence;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Runs the job's plug-ins through the runner, as the host would, and checks what its view shows. The upload schemes (list and
 * form) are behind the licence of their app bgm: their open is refused, and they are tried from behind it (the handlers past
 * preOpenForm on the runner's view of the refused page).
 */
class EbDataUploadSchemeEditPluginTest {

    /**
     * Runner argument whose "data:" prefix names a file of records; the tests read those records
     * back through Store.
     */
    static final String DATA = "data:src/test/resources/runner/data/model.txt";

    /**
     * Store is cleared first so records from an earlier test never leak in. The output stream is
     * discarded; only the returned lines are checked.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    /** The page opened under bgm (refused), then its plug-in past preOpenForm on the runner's view of it. */
    static RunnerView behindTheLicence(HostRunner runner, AbstractFormPlugin plugin, String... args) throws Exception {
        // Each open starts from an empty Store, so only the data files passed in args exist.
        Store.clear();
        // The first three arguments are the plug-in class, the form number and the app; the
        // caller's data files and parameters follow.
        List<String> open = new java.util.ArrayList<>(List.of(plugin.getClass().getName(), "eb_datauploadscheme", "bgm"));
        open.addAll(List.of(args));
        List<String> shown = runner.run(open.toArray(new String[0]));
        // The host open must end in the licence refusal. The plug-in's handlers past preOpenForm
        // are then driven only through BehindTheLicence, never through the host.
        assertEquals("[refused] No licence for app bgm, object eb_reportqueryprocess (licence stand-in: every check is refused).", shown.get(shown.size() - 1));
        // Later steps act on the returned view of the refused page, not on a page the host opened.
        return BehindTheLicence.open(BehindTheLicence.page(runner, "eb_datauploadscheme"), null, plugin);
    }

    @Test
    void aSchemeNeedsATargetBusinessModel() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        EbDataUploadSchemeEditPlugin plugin = new EbDataUploadSchemeEditPlugin();
        behindTheLicence(runner, plugin, DATA, "model=1");
        // No target business model is set, so OK must end with this error as the last shown line.
        BehindTheLicence.click(plugin, "btn_ok");
        assertEquals("[error] 请先选择目标业务模型。", runner.shown().get(runner.shown().size() - 1));
    }

    /** The list's upload of scheme UP01 maps the source cells of A01 to B01 in the target data set; a second upload asks before overwriting. */
    @Test
    void theSchemeUploadsTheSourceCells() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        EbDataUploadSchemeListPlugin list = new EbDataUploadSchemeListPlugin();
        RunnerView view = behindTheLicence(runner, list, "data:src/test/resources/runner/data/upload.txt", "model=9L");
        // The first upload writes the target cells and the second finds them. The last line must
        // therefore be the confirm, and the target still holds only the two cells of the first
        // upload.
        for (int i = 0; i < 2; i++) {
            upload(runner, list, view, "95");
        }
        List<String> shown = runner.shown();
        // Only cells of data set 92 are the upload's target. They are sorted so the check does not
        // depend on Store order.
        List<String> target = Store.find("shrek_cell", null, null, 0).stream().filter(c -> c.getLong("dataset") == 92L)
                .map(c -> c.getString("Entity") + "/" + c.getString("Account") + "/" + c.getString("BudgetPeriod") + "=" + c.get("FMONEY")).sorted().collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("E01/B01/FY2026.M01=100.00", "E01/B01/FY2026.M02=50.00"), target);
        // The first log row counts the two mapped cells, FY2026.M01 and FY2026.M02.
        assertEquals("2", Store.find("eb_datauploadlog", null, null, 0).get(0).getString("totalmapping"));
        assertEquals("[confirm] 目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。", shown.get(shown.size() - 1));
    }

    /** Scheme UP03 writes into two target data sets: the first has no cells, the second one of E01 in FY2026.M01, so the upload asks before overwriting. */
    @Test
    void theUploadAsksWhenALaterTargetDataSetHoldsData() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        EbDataUploadSchemeListPlugin list = new EbDataUploadSchemeListPlugin();
        // Both files are loaded; the cell already held by the second target data set comes from
        // them.
        RunnerView view = behindTheLicence(runner, list, "data:src/test/resources/runner/data/upload.txt", "data:src/test/resources/runner/data/upload2.txt", "model=9L");
        // A single upload is enough. The confirm appears although the first target data set is
        // empty, so every target data set must be checked, not just the first.
        upload(runner, list, view, "98");
        assertEquals("[confirm] 目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。", runner.shown().get(runner.shown().size() - 1));
    }

    /** The list's upload of the selected scheme: the upload form (no licence check guards it) as the list's child page: its entry row, then OK. */
    static void upload(HostRunner runner, EbDataUploadSchemeListPlugin list, RunnerView view, String scheme) throws Exception {
        BehindTheLicence.select(view, scheme);
        BehindTheLicence.item(list, "btn_dataupload");
        RunnerView upload = BehindTheLicence.child(runner, view);
        // The upload form gets one entry row before the record plug-in opens on it, so its OK has
        // a row to act on.
        upload.getModel().getDataEntity().getDynamicObjectCollection("entryentity").addNew().set("number", "");
        EbDataUploadRecordPlugin record = new EbDataUploadRecordPlugin();
        BehindTheLicence.open(upload, null, record);
        BehindTheLicence.item(record, "btn_ok");
    }

    /** The account map of a scheme is imported from a workbook and saved with it; a workbook naming an unknown account imports nothing. */
    @Test
    void theAccountMapIsImportedFromAWorkbook() throws Exception {
        // The good workbook is imported and then saved, so the entry can be read back from Store
        // as scheme UP02.
        List<String> shown = importAccounts(java.nio.file.Path.of("src/test/resources/runner/data/accountmap.xlsx"), true);
        assertTrue(shown.contains("[success] 导入成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject scheme = Store.find("eb_datauploadscheme", new kd.bos.orm.query.QFilter("number", "=", "UP02"), null, 0).get(0);
        // The A02 row has no end date, and string concatenation renders it as "null".
        assertEquals(List.of("A01>B01 FY2026.M01-FY2026.M02", "A02>B01 FY2026.M01-null"), scheme.getDynamicObjectCollection("accountentryentity").stream()
                .map(r -> r.getString("srcaccount.number") + ">" + r.getString("trgaccount.number") + " " + r.getString("startdate.number") + "-" + r.getString("enddate.number")).toList());

        // The bad workbook is a copy of the good one whose fifth row (index 4) names account A09.
        // That one unknown account must refuse the whole import.
        java.nio.file.Path bad = java.nio.file.Files.createTempFile("accountmap", ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(java.nio.file.Path.of("src/test/resources/runner/data/accountmap.xlsx")))) {
            book.getSheetAt(0).getRow(4).getCell(0).setCellValue("A09");
            try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(bad)) {
                book.write(out);
            }
        }
        // Nothing is saved after a refused import; only the tip is checked.
        shown = importAccounts(bad, false);
        assertEquals("[tip] 导入失败，请查看错误详情。", shown.get(shown.size() - 1));
    }

    /** The imported account map exported as a workbook (the template's rows from row 3), which imports again into a new scheme. */
    @Test
    void theAccountMapIsExportedAndImportsAgain() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        EbDataUploadSchemeEditPlugin plugin = new EbDataUploadSchemeEditPlugin();
        RunnerView view = behindTheLicence(runner, plugin, "data:src/test/resources/runner/data/upload.txt", "model=9");
        // These are the same business models importAccounts sets, so the imported account numbers
        // resolve.
        view.getModel().setValue("srcbusinessmodel", Store.byId("eb_businessmodel", 93L));
        view.getModel().setValue("trgbusinessmodel", Store.byId("eb_businessmodel", 94L));
        BehindTheLicence.item(plugin, "btn_importentry");
        RunnerView importPage = BehindTheLicence.child(runner, view);
        kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin accounts = new kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin();
        BehindTheLicence.open(importPage, null, accounts);
        BehindTheLicence.upload(importPage, "attachmentpanelap", java.nio.file.Path.of("src/test/resources/runner/data/accountmap.xlsx"));
        BehindTheLicence.click(accounts, "btnok");
        BehindTheLicence.closed(importPage, accounts, view, plugin);
        BehindTheLicence.item(plugin, "btn_exportentry");
        // The export's last shown line is a download; the text after the prefix is the temp file
        // cache key.
        String download = runner.shown().get(runner.shown().size() - 1);
        assertTrue(download.startsWith("[client action] download "), runner.shown().toString());
        java.nio.file.Path exported = java.nio.file.Files.createTempFile("accountmap", ".xlsx");
        // The downloaded bytes are copied to a file so importAccounts can upload them like any
        // workbook.
        java.nio.file.Files.write(exported, kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(download.substring("[client action] download ".length())).readAllBytes());
        // Round trip: the exported workbook imported into a new scheme must give the same rows as
        // the source workbook, including the missing end date.
        List<String> shown = importAccounts(exported, true);
        assertTrue(shown.contains("[success] 导入成功。"), shown.toString());
        assertEquals(List.of("A01>B01 FY2026.M01-FY2026.M02", "A02>B01 FY2026.M01-null"), Store.find("eb_datauploadscheme", new kd.bos.orm.query.QFilter("number", "=", "UP02"),
                null, 0).get(0).getDynamicObjectCollection("accountentryentity").stream().map(r -> r.getString("srcaccount.number") + ">" + r.getString("trgaccount.number")
                + " " + r.getString("startdate.number") + "-" + r.getString("enddate.number")).toList());
    }

    /** Scheme UP02 filled in behind the licence, its account map imported on the import page (its child) from the workbook, then (save) saved. */
    static List<String> importAccounts(java.nio.file.Path workbook, boolean save) throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        EbDataUploadSchemeEditPlugin plugin = new EbDataUploadSchemeEditPlugin();
        RunnerView view = behindTheLicence(runner, plugin, "data:src/test/resources/runner/data/upload.txt", "model=9");
        // The tests look the saved scheme up by this number.
        view.getModel().setValue("number", "UP02");
        view.getModel().setValue("name", Store.parseValue("ml:Upload_2"));
        view.getModel().setValue("srcbusinessmodel", Store.byId("eb_businessmodel", 93L));
        view.getModel().setValue("trgbusinessmodel", Store.byId("eb_businessmodel", 94L));
        BehindTheLicence.item(plugin, "btn_importentry");
        // the import page (no licence check guards it), the scheme's child page
        RunnerView importPage = BehindTheLicence.child(runner, view);
        kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin accounts = new kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin();
        BehindTheLicence.open(importPage, null, accounts);
        BehindTheLicence.upload(importPage, "attachmentpanelap", workbook);
        BehindTheLicence.click(accounts, "btnok");
        // Closing the import page is relayed to the scheme's plug-in; the account entry rows reach
        // the scheme through this step.
        BehindTheLicence.closed(importPage, accounts, view, plugin);
        if (save) {
            BehindTheLicence.operate(plugin, "save");
        }
        // All shown lines are returned so callers can check a tip anywhere, not just the last one.
        return runner.shown();
    }

    /** The upload between models copies the Actual cells of E01 into the target model's data set as Budget; the progress page
     *  then closes both pages; the same upload again asks before it overwrites. */
    @Test
    void theMissionPageUploadsBetweenModels() throws Exception {
        // Steps run in order: the fields are set before item:run. The chosen entity, periods and
        // versions are what the copied cells below show (E01, FY2026.M01 and M02, written as
        // BUDGET). Then the progress page is opened, driven and left with back:.
        String[] args = {EbDataTransMissionPlugin.class.getName(), "eb_datatransmission", "bgm", "data:src/test/resources/runner/data/upload.txt",
                "data:src/test/resources/runner/data/modelupload.txt", "schemeid=99", "init:entryentity[0].uploadscheme=str:",
                "change:entryentity[0].entity=[@epm_entitymembertree:1061]", "change:period=[@epm_bperiodmembertree:971,@epm_bperiodmembertree:972]",
                "change:srcversion=@epm_versionmembertree:951", "change:tarversion=@epm_versionmembertree:1051", "init:islock=false", "item:run",
                "child:" + TransExecuteProgessPlugin.class.getName(), "progress:progressbarap", "back:"};
        List<String> shown = run(args);
        // The progress page must return executesuccess and close the mission page, which is the
        // last line.
        assertTrue(shown.contains("[return data] executesuccess") && shown.get(shown.size() - 1).equals("[close] eb_datatransmission"), shown.toString());
        // Only cells of target model 10 are read, so the source cells are never counted.
        List<String> cells = Store.find("shrek_cell", new kd.bos.orm.query.QFilter("model", "=", 10L), null, 0).stream()
                .map(c -> c.getLong("dataset") + ":" + c.getString("Entity") + "," + c.getString("Account") + "," + c.getString("BudgetPeriod") + ","
                        + c.getString("Version") + "=" + c.get("FMONEY")).sorted().toList();
        assertEquals(List.of("102:E01,A01,FY2026.M01,BUDGET=100.00", "102:E01,A01,FY2026.M02,BUDGET=50.00"), cells);
        // The first 13 arguments end at item:run. This runner does not clear Store, so the cells
        // copied above are still there and the upload stops at the confirm.
        List<String> again = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(java.util.Arrays.copyOfRange(args, 0, 13));
        assertTrue(again.get(again.size() - 1).startsWith("[confirm] 目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。"), again.toString());
    }

    /** A new scheme between models (behind the licence of bgm): the two business models' dimensions paired by number, its number made from them. */
    @Test
    void aSchemeBetweenModelsPairsTheirDimensions() throws Exception {
        EbDataUploadSchemeCMPlugin plugin = new EbDataUploadSchemeCMPlugin();
        // This extra file supplies business model 103, chosen as the target below.
        RunnerView view = schemeBetweenModels(new HostRunner(new PrintStream(OutputStream.nullOutputStream())), plugin, "data:src/test/resources/runner/data/modelupload2.txt");
        view.getModel().setValue("tarbiz", Store.byId("eb_businessmodel", 103L));
        BehindTheLicence.operate(plugin, "save");
        kd.bos.dataentity.entity.DynamicObject scheme = Store.find("eb_modelupload", new kd.bos.orm.query.QFilter("tarbiz", "=", 103L), null, 0).get(0);
        assertEquals("BM93-BM103001(M10)", scheme.getString("number"));
        // Dimension 903 has no counterpart in the target model, so it gets no row; pairs are in
        // source order.
        assertEquals(List.of("901>1001", "902>1002", "904>1004"), scheme.getDynamicObjectCollection("dimmapentity").stream()
                .map(r -> r.getLong("srcdim") + ">" + r.getLong("tardim")).collect(java.util.stream.Collectors.toList()));
    }

    /** A new scheme between models saved before its target business model is chosen: a tip, not a crash. */
    @Test
    void aSchemeBetweenModelsNeedsBothBusinessModels() throws Exception {
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        EbDataUploadSchemeCMPlugin plugin = new EbDataUploadSchemeCMPlugin();
        // No extra data and no target business model, so save must stop at the tip instead of
        // throwing.
        schemeBetweenModels(runner, plugin);
        BehindTheLicence.operate(plugin, "save");
        assertEquals("[tip] 请先选择对应的体系和业务模型。", runner.shown().get(runner.shown().size() - 1));
    }

    /** The new scheme's page behind the licence of bgm, with the source business model BM93 and the target model 10 chosen. */
    static RunnerView schemeBetweenModels(HostRunner runner, EbDataUploadSchemeCMPlugin plugin, String... data) throws Exception {
        Store.clear();
        List<String> open = new java.util.ArrayList<>(List.of(plugin.getClass().getName(), "eb_modelupload", "bgm", "data:src/test/resources/runner/data/upload.txt",
                "data:src/test/resources/runner/data/modelupload.txt"));
        open.addAll(List.of(data));
        open.add("srcmodel=9");
        // Unlike behindTheLicence, the refused open's lines are not checked here.
        runner.run(open.toArray(new String[0]));
        RunnerView view = BehindTheLicence.open(BehindTheLicence.page(runner, "eb_modelupload"), null, plugin);
        view.getModel().setValue("srcbiz", Store.byId("eb_businessmodel", 93L));
        // The target business model is left for the caller to choose, or to leave empty.
        view.getModel().setValue("tarmodel", Store.byId("epm_model", 10L));
        return view;
    }
}
