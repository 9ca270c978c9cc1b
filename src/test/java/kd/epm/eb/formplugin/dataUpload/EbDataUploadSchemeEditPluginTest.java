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

    /** The upload between models copies the Actual cells of E01 into the target model's data set as Budget; the progress page
     *  then closes both pages; the same upload again asks before it overwrites. */
    @Test
    void theMissionPageUploadsBetweenModels() throws Exception {
        String[] args = {EbDataTransMissionPlugin.class.getName(), "eb_datatransmission", "bgm", "data:src/test/resources/runner/p7/upload.txt",
                "data:src/test/resources/runner/p7/modelupload.txt", "schemeid=99", "init:entryentity[0].uploadscheme=str:",
                "change:entryentity[0].entity=[@epm_entitymembertree:1061]", "change:period=[@epm_bperiodmembertree:971,@epm_bperiodmembertree:972]",
                "change:srcversion=@epm_versionmembertree:951", "change:tarversion=@epm_versionmembertree:1051", "init:islock=false", "item:run",
                "child:" + TransExecuteProgessPlugin.class.getName(), "progress:progressbarap", "back:"};
        List<String> shown = run(args);
        assertTrue(shown.contains("[return data] executesuccess") && shown.get(shown.size() - 1).equals("[close] eb_datatransmission"), shown.toString());
        List<String> cells = Store.find("shrek_cell", new kd.bos.orm.query.QFilter("model", "=", 10L), null, 0).stream()
                .map(c -> c.getLong("dataset") + ":" + c.getString("Entity") + "," + c.getString("Account") + "," + c.getString("BudgetPeriod") + ","
                        + c.getString("Version") + "=" + c.get("FMONEY")).sorted().toList();
        assertEquals(List.of("102:E01,A01,FY2026.M01,BUDGET=100.00", "102:E01,A01,FY2026.M02,BUDGET=50.00"), cells);
        List<String> again = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(java.util.Arrays.copyOfRange(args, 0, 13));
        assertTrue(again.get(again.size() - 1).startsWith("[confirm] 目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。"), again.toString());
    }
}
