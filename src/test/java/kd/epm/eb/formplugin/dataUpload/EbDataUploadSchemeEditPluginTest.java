package kd.epm.eb.formplugin.dataUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class EbDataUploadSchemeEditPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aSchemeNeedsATargetBusinessModel() throws Exception {
        List<String> shown = run(EbDataUploadSchemeEditPlugin.class.getName(), "eb_datauploadscheme", "eb", DATA, "model=1", "click:btn_ok");
        assertEquals("[error] 请先选择目标业务模型。", shown.get(shown.size() - 1));
    }

    /** The list's upload of scheme UP01 maps the source cells of A01 to B01 in the target data set; a second upload asks before overwriting. */
    @Test
    void theSchemeUploadsTheSourceCells() throws Exception {
        String[] upload = {"select:95", "item:btn_dataupload", "child:" + EbDataUploadRecordPlugin.class.getName(), "init:entryentity[0].number=str:", "item:btn_ok", "back:"};
        List<String> args = new java.util.ArrayList<>(List.of(EbDataUploadSchemeListPlugin.class.getName(), "eb_datauploadscheme", "eb",
                "data:src/test/resources/runner/p7/upload.txt", "model=9L"));
        args.addAll(List.of(upload));
        args.addAll(List.of(upload));
        List<String> shown = run(args.toArray(new String[0]));
        List<String> target = Store.find("shrek_cell", null, null, 0).stream().filter(c -> c.getLong("dataset") == 92L)
                .map(c -> c.getString("Entity") + "/" + c.getString("Account") + "/" + c.getString("BudgetPeriod") + "=" + c.get("FMONEY")).sorted().collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("E01/B01/FY2026.M01=100.00", "E01/B01/FY2026.M02=50.00"), target);
        assertEquals("2", Store.find("eb_datauploadlog", null, null, 0).get(0).getString("totalmapping"));
        assertEquals("[confirm] 目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。", shown.get(shown.size() - 1));
    }

    /** The account map of a scheme is imported from a workbook and saved with it; a workbook naming an unknown account imports nothing. */
    @Test
    void theAccountMapIsImportedFromAWorkbook() throws Exception {
        String[] open = {EbDataUploadSchemeEditPlugin.class.getName(), "eb_datauploadscheme", "eb", "data:src/test/resources/runner/p7/upload.txt", "model=9",
                "change:number=UP02", "change:name=ml:Upload_2", "change:srcbusinessmodel=@eb_businessmodel:93", "change:trgbusinessmodel=@eb_businessmodel:94",
                "item:btn_importentry", "child:" + kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin.class.getName()};
        List<String> args = new java.util.ArrayList<>(List.of(open));
        args.addAll(List.of("upload:attachmentpanelap=src/test/resources/runner/p7/accountmap.xlsx", "click:btnok", "back:", "op:save"));
        List<String> shown = run(args.toArray(new String[0]));
        assertTrue(shown.contains("[success] 导入成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject scheme = Store.find("eb_datauploadscheme", new kd.bos.orm.query.QFilter("number", "=", "UP02"), null, 0).get(0);
        assertEquals(List.of("A01>B01 FY2026.M01-FY2026.M02", "A02>B01 FY2026.M01-null"), scheme.getDynamicObjectCollection("accountentryentity").stream()
                .map(r -> r.getString("srcaccount.number") + ">" + r.getString("trgaccount.number") + " " + r.getString("startdate.number") + "-" + r.getString("enddate.number")).toList());

        java.nio.file.Path bad = java.nio.file.Files.createTempFile("accountmap", ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(java.nio.file.Path.of("src/test/resources/runner/p7/accountmap.xlsx")))) {
            book.getSheetAt(0).getRow(4).getCell(0).setCellValue("A09");
            try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(bad)) {
                book.write(out);
            }
        }
        args = new java.util.ArrayList<>(List.of(open));
        args.addAll(List.of("upload:attachmentpanelap=" + bad, "click:btnok", "back:"));
        shown = run(args.toArray(new String[0]));
        assertEquals("[tip] 导入失败，请查看错误详情。", shown.get(shown.size() - 1));
    }
}
