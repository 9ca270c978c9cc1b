package kd.epm.eb.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The white list check: every error of a list is gathered, each with the entry row it is about. */
class WhiteListCheckTest {

    @Test
    void reportsEachProblemWithItsRow() {
        Store.clear();
        DynamicObject whiteList = Store.newObject("eb_whitelist");
        whiteList.set("number", "W01");
        whiteList.getDynamicObjectCollection("bill").addNew().set("number", "er_dailyreimbursebill");
        // Row 2 has an empty type and row 3 repeats row 1's number U01, so rows 2 and 3 are faulty
        // and row 1 is not.
        String[][] rows = {{"bos_user", "U01"}, {"", "U02"}, {"bos_user", "U01"}};
        for (String[] row : rows) {
            DynamicObject entry = whiteList.getDynamicObjectCollection("entryentity").addNew();
            entry.set("biztype", row[0]);
            entry.set("biznumber", row[1]);
        }
        // The check collects every error of the list rather than stopping at the first, which is
        // why both rows appear in one result.
        CheckResult result = new WhiteListCheck().validate(whiteList, 0);
        // The messages are joined with CRLF, so the number of parts is the number of errors.
        String[] errors = result.validateStr.toString().split("\r\n");
        assertEquals(2, errors.length, result.validateStr.toString());
        // The message counts rows from 1: the second entry row is reported as "第2行".
        assertTrue(errors[0].contains("第2行的业务基础资料类型不能为空"), errors[0]);
        // A duplicate is reported on the later row only, so U01 yields a single message.
        assertTrue(errors[1].contains("分录业务基础资料编码(U01)重复"), errors[1]);
        // Row numbers come in the order of the messages and count from 1; the first U01 row (1) is
        // never listed.
        assertEquals(Arrays.asList(2, 3), result.rowIndexes);
    }

    /** The white list page: two projects picked from the registered base data's F7 list fill two rows, saved; the number again is refused. */
    @Test
    void twoPickedProjectsAreSaved() throws Exception {
        Store.clear();
        // The F7 closing with rows 801 and 802 fills two entry rows from one newentry, each with
        // the number and name of its project.
        String[] args = {WhiteListPlugin.class.getName(), "eb_whitelist", "eb", "data:src/test/resources/runner/applybills/controlprocess.txt",
                "data:src/test/resources/runner/control/whitelist.txt", "MODELID=1L", "init:useextbiz=false", "change:number=WL01", "change:name=ml:White1",
                "change:bill=[@eb_structofbill:12]", "op:newentry=entryentity", "change:entryentity[0].biztype=bd_project", "click:biznumber",
                "closed:biznumber=rows:801,802", "op:save"};
        java.util.List<String> shown = new kd.bos.runner.HostRunner(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())).run(args);
        // Because biztype is bd_project, the click on biznumber opens the bd_project list as an
        // F7.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] ListShowParameter{billFormId=bd_project, formId=bos_listf7")), shown.toString());
        java.util.List<DynamicObject> saved = Store.find("eb_whitelist", null, null, 0);
        assertEquals(1, saved.size());
        assertEquals(Arrays.asList("PJ01:Alpha", "PJ02:Beta"), saved.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("biznumber") + ":" + r.getString("bizname")).collect(java.util.stream.Collectors.toList()));
        // The same arguments are run again without clearing the store, so WL01 already exists and
        // the second save must be refused.
        shown = new kd.bos.runner.HostRunner(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())).run(args);
        assertTrue(shown.contains("[tip] 编码重复。") && Store.find("eb_whitelist", null, null, 0).size() == 1, shown.toString());
    }

    /** A new white list opened for model 1 takes that model. */
    @Test
    void aNewWhiteListKeepsTheModelItIsOpenedFor() throws Exception {
        Store.clear();
        java.util.List<String> shown = new kd.bos.runner.HostRunner(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())).run(
                WhiteListPlugin.class.getName(), "eb_whitelist", "eb", "data:src/test/resources/runner/control/whitelist.txt", "MODELID=1L");
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
    }

    /** The list exports WL01's rows and imports the export into WL02 (the import page WhiteListUtils); a workbook of another layout is refused. */
    @Test
    void anExportedWhiteListIsImportedIntoAnother() throws Exception {
        Store.clear();
        // the export is the run's first file in the JVM's temp-file cache: the one after this probe
        String probe = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("probe", new java.io.ByteArrayInputStream(new byte[0]), 60);
        String export = probe.substring(0, probe.lastIndexOf('=') + 1) + (Long.parseLong(probe.substring(probe.lastIndexOf('=') + 1)) + 1);
        // 861 is exported, then 862 imports twice: first a workbook of another layout, which is
        // refused, then the export, which succeeds.
        java.util.List<String> shown = new kd.bos.runner.HostRunner(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())).run(WhiteListListPlugin.class.getName(),
                "eb_whitelist", "eb", "data:src/test/resources/runner/applybills/controlprocess.txt", "data:src/test/resources/runner/control/whitelist.txt",
                "data:src/test/resources/runner/control/whitelists.txt", "model=1L", "select:861", "item:btnexport", "select:862", "item:btnimport",
                "child:" + WhiteListUtils.class.getName(), "upload:attachmentpanelap=src/test/resources/runner/data/modelmembermap.xlsx", "click:btnok", "back:",
                "item:btnimport", "child:" + WhiteListUtils.class.getName(), "upload:attachmentpanelap=" + export, "click:btnok", "back:");
        assertTrue(shown.contains("[exception] click: 文件格式不正确。") && shown.contains("[success] 导入成功"), shown.toString());
        // 862 ends with exactly WL01's rows; the refused import added nothing.
        assertEquals(java.util.List.of("PJ01:Alpha", "PJ02:Beta"), Store.byId("eb_whitelist", 862L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("biznumber") + ":" + r.getString("bizname")).collect(java.util.stream.Collectors.toList()));
    }
}
