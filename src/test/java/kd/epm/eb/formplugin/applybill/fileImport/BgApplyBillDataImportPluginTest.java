package kd.epm.eb.formplugin.applybill.fileImport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Apply-bill import: a workbook of the bill's template (applybills/applyimport.xlsx: the template's hidden Entity E01, the Money metric of
 * its amount column, two rows of accounts and amounts) is imported into a new apply bill, which saves the rows and their
 * cells; an uploaded workbook whose sheet names a template the bill doesn't use fails the import with the error file.
 */
class BgApplyBillDataImportPluginTest {

    /**
     * The workbook is this project's own export. The test therefore runs a whole export first, and
     * fails if that export fails.
     */
    @Test
    void sheetOfAnUnknownTemplateFailsTheImport() throws Exception {
        // the project's own export of a bill of template AT01, imported into a bill of template AT02 (702)
        Path file = Files.createTempFile("applybill", ".xlsx");
        // The workbook is copied to a real file because the upload step takes a path.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(BgApplyBillDataExportPluginTest.exportedBill())) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // The store is cleared after the export run, so the import page sees only the template
        // data and its own parameters.
        Store.clear();
        // The bill's entry entity is mapped to template 702, which is not the template the
        // exported sheet was made from. The map is passed serialised, as a page parameter.
        Map<String, Long> templates = new HashMap<>();
        templates.put("entryentity1", 702L);
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplyBillDataImportPlugin.class.getName(), "eb_bgapplybillimport", "eb",
                "data:src/test/resources/runner/applybills/applytemplate.txt", "model=1L", "templates=" + ObjectSerialUtil.toByteSerialized(templates),
                "upload:attachmentpanelap=" + file, "click:btnok");
        assertTrue(shown.contains("[tip] 导入失败，请查看错误日志。"), shown.toString());
        // There is no return data, so the failed import hands nothing back to a bill.
        assertTrue(shown.stream().noneMatch(s -> s.startsWith("[return data]") || s.startsWith("[failed]")), shown.toString());
        // The file is not deleted in a finally, so a failed assertion leaves it in the temp
        // directory.
        Files.delete(file);
    }

    @Test
    void importsTheTemplatesWorkbookIntoTheBill() throws Exception {
        Store.clear();
        DB.execute(DBRoute.of("epm"), "delete from tk_eb_at01_main"); // what the bill saved in an earlier test
        // The steps in order: op:import opens the import page, and child: binds the import plug-in
        // to it. The upload and btnok run the import, back: returns to the bill, and op:save saves
        // it.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplyBillPluginNew.class.getName(), "eb_bgapplybill", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt", "modelId=1L", "orgId=102L",
                "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L", "page:tabap=tabentryentity1",
                "basedata:h_acc=epm_accountmembertree", "default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false", "op:import",
                "child:" + BgApplyBillDataImportPlugin.class.getName(), "upload:attachmentpanelap=src/test/resources/runner/applybills/applyimport.xlsx",
                "click:btnok", "back:", "op:save");
        // h_amt[1] = 40.0 shows the second workbook row filled into the bill before the save.
        assertTrue(shown.contains("[success] 导入成功") && shown.contains("[value] h_amt[1] = 40.0"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_bgapplybill ")), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("rows", DBRoute.of("epm"), "select fh_acc, fh_amt from tk_eb_at01_main order by fh_acc")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // stripTrailingZeros with toPlainString makes the text independent of the column's
                // scale. For example, 100.0000 becomes "100", not "1E+2".
                rows.add(row.get("fh_acc") + "=" + new BigDecimal(String.valueOf(row.get("fh_amt"))).stripTrailingZeros().toPlainString());
            }
        }
        // fh_acc holds the account member ids: 202 is A01 and 203 is A02, as in exportedBill.
        assertTrue(rows.equals(List.of("202=100", "203=40")), rows.toString());
        // The save also wrote the cube: exactly one cell for E01, A02 and Money.
        assertTrue(ShrekOlapServiceHelper.cells(1L, 7L, Map.of("Entity", "E01", "Account", "A02", "Metric", "Money")).size() == 1);
    }

    /** The import page's template download (btndownload) lays out the bill's template: its hidden Entity, the amount's Metric and the column keys. */
    @Test
    void downloadsTheBillsTemplate() throws Exception {
        try (XSSFWorkbook book = downloadedTemplate(List.of("applyexport.txt"), "basedata:h_acc=epm_accountmembertree")) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            List<String> texts = new ArrayList<>();
            // The rows of each sheet's header block before row 3 are left out. Every row from 3 on
            // must exist here, or getRow gives null.
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                sheet.getRow(r).forEach(c -> texts.add(c.toString()));
            }
            // After the column keys comes a row of their display labels, ending in Amount.
            assertTrue("Travel".equals(sheet.getSheetName()) && texts.equals(List.of("#隐藏维度", "Entity#Entity", "#维度成员", "Head office#E01", "#列维度", "#维度成员",
                    "Metric#Metric", "Money#Money", "Account.number", "Account.name", "h_amt", "Account.编码", "Account.名称", "Amount")), texts.toString());
        }
    }

    /** The template download of a template with two enum columns lists the options (R, G and S, L) of each in the dimension-range sheet. */
    @Test
    void downloadedTemplateListsTheOptionsOfEachEnumColumn() throws Exception {
        try (XSSFWorkbook book = downloadedTemplate(List.of("applyexport.txt", "enumtemplate.txt"), "basedata:h_acc=epm_accountmembertree")) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheet("维度范围");
            List<String> texts = new ArrayList<>();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                sheet.getRow(r).forEach(c -> texts.add(c.toString()));
            }
            assertTrue(texts.containsAll(List.of("R", "G", "S", "L")), texts.toString());
        }
    }

    /** The template download of a template whose only column is the amount gives the workbook, with the amount's column key. */
    @Test
    void downloadsATemplateWhoseOnlyColumnIsTheAmount() throws Exception {
        try (XSSFWorkbook book = downloadedTemplate(List.of("amountonly.txt"))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            List<String> texts = new ArrayList<>();
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                // In a template whose only column is the amount, some rows in the range are not
                // created. getRow returns null for those rows.
                if (sheet.getRow(r) != null) {
                    sheet.getRow(r).forEach(c -> texts.add(c.toString()));
                }
            }
            assertTrue(texts.contains("h_amt"), texts.toString());
        }
    }

    /** Opens a new apply bill with the given apply-bill data files too, runs its import page's template download with the given settings and reads the workbook. */
    private static XSSFWorkbook downloadedTemplate(List<String> data, String... settings) throws Exception {
        Store.clear();
        List<String> args = new ArrayList<>(List.of(BgApplyBillPluginNew.class.getName(), "eb_bgapplybill", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt", "data:src/test/resources/runner/applybills/applylist.txt",
                "data:src/test/resources/runner/applybills/applyentry.txt"));
        // Extra data files are added after the shared ones and before the page parameters.
        data.forEach(d -> args.add("data:src/test/resources/runner/applybills/" + d));
        args.addAll(List.of("modelId=1L", "orgId=102L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L", "page:tabap=tabentryentity1"));
        // Settings such as basedata: go before the defaults and the import, so they apply when the
        // bill opens.
        args.addAll(List.of(settings));
        args.addAll(List.of("default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false", "op:import",
                "child:" + BgApplyBillDataImportPlugin.class.getName(), "click:btndownload", "back:"));
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        // findFirst is used rather than the last line, because back: and the lines after it follow
        // the download.
        String last = shown.stream().filter(l -> l.startsWith("[client action] download ")).findFirst().orElseThrow(() -> new AssertionError(shown.toString()));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last.substring("[client action] download ".length()))) {
            // XSSFWorkbook reads the whole stream, so the returned workbook stays usable after the
            // stream closes. The caller closes the workbook.
            return new XSSFWorkbook(in);
        }
    }
}
