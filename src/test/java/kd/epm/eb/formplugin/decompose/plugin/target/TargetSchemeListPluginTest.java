/*
 * Drives the target-scheme pages through HostRunner: each run gets the plugin class, form id, app,
 * data files to load, page parameters and scripted events, in that order, and the tests check the
 * returned output lines and the records left in Store. Store is static and shared, so most runs
 * begin with Store.clear. issuesTheMappedTargets and the mapping test deliberately run a second
 * time without clearing, so they act on records saved by the first run. The open helper builds the
 * list page's arguments and the issue helper builds the record page's.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * The target scheme list, opened through the runner with a chosen model, takes only a target-setting business model;
 * a scheme's issue record is saved with the organisations moved to it.
 */
class TargetSchemeListPluginTest {

    /**
     * Builds the list page's run for bgm_targetscheme under model 1 and turns each given name into
     * a data: path under src/test/resources/runner.
     */
    private static List<String> open(String... data) throws Exception {
        // Clears Store so the run sees only the files passed here and nothing saved by an earlier
        // test.
        Store.clear();
        // List.of is immutable, so it is copied into an ArrayList before the data arguments are
        // appended.
        List<String> args = new java.util.ArrayList<>(List.of(TargetSchemeListPlugin.class.getName(), "bgm_targetscheme", "eb", "model=1L"));
        for (String d : data) {
            args.add("data:src/test/resources/runner/" + d);
        }
        // Output sent to the runner's stream is discarded; the test relies only on the list of
        // lines that run returns.
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    /**
     * With the rule model and the target-setting model loaded, the list's bizctrl field is
     * expected to show business model 6.
     */
    @Test
    void takesTheTargetBusinessModel() throws Exception {
        List<String> shown = open("shared/rulemodel.txt", "applybills/targetmodel.txt");
        // The whole output is the failure message, so a missing line shows everything the run
        // printed.
        assertTrue(shown.contains("[value] bizctrl = 6"), shown.toString());
    }

    /** The scheme's node in the tree shows its issue records in the record list (its own entity), organisations by name. */
    @Test
    void aSchemesNodeListsItsIssueRecords() throws Exception {
        // Builds its own arguments instead of calling open, because it also needs model.txt, the
        // record files, the basedata binding of targetrecordbill to bgm_targetschemerecord and the
        // tree:80 click.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(TargetSchemeListPlugin.class.getName(), "bgm_targetscheme",
                "eb", "model=1L", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt",
                "data:src/test/resources/runner/applybills/targetmodel.txt", "data:src/test/resources/runner/applybills/targetrecord.txt",
                "data:src/test/resources/runner/applybills/targetrecords.txt", "basedata:targetrecordbill=bgm_targetschemerecord", "tree:80");
        // Record 85 of scheme 80 lists its organisations by name, joined with a comma, although
        // the record stores organisation numbers.
        assertTrue(shown.contains("[list row] targetrecordbill {id=85, model=1, targetscheme=80, number=bgm_targetschemerecord-1, entity=Head office,Branch}"),
                shown.toString());
    }

    /**
     * Only the rule model is loaded, so bizctrl must be 0, and business model 5 must not be
     * offered in its place.
     */
    @Test
    void noTargetBusinessModel() throws Exception {
        List<String> shown = open("shared/rulemodel.txt");
        assertTrue(shown.contains("[value] bizctrl = 0") && !shown.contains("[value] bizctrl = 5"), shown.toString());
    }

    /**
     * Opens the issue-record page for scheme 80 under model 1 and business model 6; each call
     * clears Store first.
     */
    private static List<String> issue(String... events) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(TargetSchemeRecordAddPlugin.class.getName(), "bgm_targetschemerecord", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/targetmodel.txt",
                "data:src/test/resources/runner/applybills/targetrecord.txt", "model=1", "businessmodel=6", "targetschemeid=80L"));
        // The given events, and any extra data: files, come after the fixed arguments in the order
        // passed.
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void savesTheRecordWithItsOrganisations() throws Exception {
        // Sets the business model and audit trail, moves organisations 102 and 103 across one at a
        // time (each tree pick followed by btngo), then saves.
        List<String> shown = issue("change:bizctrl=6", "change:audittrail=901", "tree:102", "click:btngo", "tree:103", "click:btngo", "click:save");
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        // Store.find with a null filter and null order is used here to read the saved records of
        // the entity.
        List<kd.bos.dataentity.entity.DynamicObject> saved = Store.find("bgm_targetschemerecord", null, null, 0);
        assertTrue(saved.size() == 1, saved.toString());
        kd.bos.dataentity.entity.DynamicObject record = saved.get(0);
        // The stored entity field holds organisation numbers joined by commas. The record number
        // starts with the form id and a dash.
        assertTrue("E02,E01".equals(record.getString("entity")) && record.getString("number").startsWith("bgm_targetschemerecord-"), record.toString());
        // targetscheme and bizctrl are stored as references; their ids come from
        // targetschemeid=80L and change:bizctrl=6.
        assertTrue(record.getDynamicObject("targetscheme").getLong("id") == 80L && record.getDynamicObject("bizctrl").getLong("id") == 6L, record.toString());
    }

    /** A stored record whose organisations include a number no longer in the model (E09) still opens. */
    @Test
    void aRecordWithARemovedOrganisationOpens() throws Exception {
        // Loads a record that still names E09 and opens it by pkId 86. The test passes only if the
        // page opens and no line starts with [failed].
        List<String> shown = issue("data:src/test/resources/runner/applybills/targetrecordgone.txt", "pkId=86L");
        assertTrue(shown.contains("[opened] bgm_targetschemerecord") && shown.stream().noneMatch(s -> s.startsWith("[failed]")), shown.toString());
    }

    @Test
    void organisationsNeedTheTargetSettings() throws Exception {
        // Without bizctrl and audittrail set, both the move and the save are refused with tips.
        List<String> shown = issue("tree:102", "click:btngo", "click:save");
        assertTrue(shown.contains("[tip] 请先填写目标承接设置，再进行操作。") && shown.contains("[tip] 请先选择组织后再进行操作。"), shown.toString());
        // The refused save must leave no record behind.
        assertTrue(Store.find("bgm_targetschemerecord", null, null, 0).isEmpty());
    }

    /**
     * Issuing the record to business model 5 (`applybills/targetissue.txt`): the targets of its organisations in the scheme's data
     * set are confirmed and written into business model 5's data set, the account mapped A01 → A02, and the issue's
     * decomposition scheme is saved; the list then cancels the issue.
     */
    @Test
    void issuesTheMappedTargets() throws Exception {
        // Issues to business model 5. After the issue click, the confirm page opens as a child,
        // btnok confirms it, and back: returns to the record page.
        List<String> shown = issue("data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/targetissue.txt", "change:bizctrl=5",
                "change:audittrail=901", "tree:102", "click:btngo", "tree:103", "click:btngo", "click:issued",
                "child:" + TargetSchemeIssuedConfirmPlugin.class.getName(), "click:btnok", "back:");
        assertTrue(shown.contains("[success] 已暂存分解方案，可按需启用执行。"), shown.toString());
        List<String> written = new java.util.ArrayList<>();
        // Only cells of data set 7 are kept. Long.valueOf(7L).equals is false for a non-Long
        // value, so the stored dataset must be a Long to match.
        for (kd.bos.dataentity.entity.DynamicObject cell : Store.find("shrek_cell", null, null, 0)) {
            if (Long.valueOf(7L).equals(cell.get("dataset"))) {
                // Each cell is flattened as Entity/Account/Version/DataType=FMONEY so that one
                // list comparison checks all of them.
                written.add(cell.get("Entity") + "/" + cell.get("Account") + "/" + cell.get("Version") + "/" + cell.get("DataType") + "=" + cell.get("FMONEY"));
            }
        }
        // Compares the lists in order, so the result depends on the order Store.find returns the
        // cells: E01 before E02.
        assertEquals(List.of("E01/A02/V1/D1=100", "E02/A02/V1/D1=60"), written);
        // After the issue, the record's status is "1".
        assertEquals("1", Store.find("bgm_targetschemerecord", null, null, 0).get(0).getString("status"));
        Object recordId = Store.find("bgm_targetschemerecord", null, null, 0).get(0).getPkValue();
        // The saved decomposition scheme points back to the issued record through its targetrecord
        // field.
        assertEquals(recordId, Store.find("eb_decompose_scheme", null, null, 0).get(0).get("targetrecord"));
        assertEquals(2, Store.find("eb_decompose_task", null, null, 0).size());

        // the list cancels the issue of the record selected in its record list
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(TargetSchemeListPlugin.class.getName(), "bgm_targetscheme", "eb",
                "model=1L", "basedata:targetrecordbill=bgm_targetschemerecord", "tree:80", "listrow:targetrecordbill=" + recordId, "item:cancelissued", "confirm:Yes");
        assertTrue(shown.contains("[success] 取消下达成功。"), shown.toString());
        // Cancelling resets the status to "0" and deletes the decomposition scheme.
        assertEquals("0", Store.find("bgm_targetschemerecord", null, null, 0).get(0).getString("status"));
        assertTrue(Store.find("eb_decompose_scheme", null, null, 0).isEmpty());
        // the issued cells are cleared
        assertTrue(Store.find("shrek_cell", null, null, 0).stream().noneMatch(cell -> Long.valueOf(7L).equals(cell.get("dataset"))));
    }

    /** A new scheme whose save fails its validation stays open with what was entered. */
    @Test
    void aFailedSaveKeepsTheSchemeOpen() throws Exception {
        Store.clear();
        // NameCheckSaveOp is attached through opplugin, so op:save goes through its validation on
        // the data from targetschemeadd.txt.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(TargetSchemeAddPlugin.class.getName(), "bgm_targetscheme", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/targetmodel.txt", "data:src/test/resources/runner/applybills/targetrecord.txt",
                "data:src/test/resources/runner/applybills/targetschemeadd.txt", "model=1", "bizctrl=6", "opplugin:kd.epm.eb.formplugin.saveop.NameCheckSaveOp",
                "change:number=TS02", "change:name=ml:_Targets", "change:bizmodel=6", "change:datatype=503", "change:version=502", "op:save");
        // The save must fail while the page stays open; no [close] line may appear.
        assertTrue(shown.contains("[operation failed] save") && !shown.contains("[close] bgm_targetscheme"), shown.toString());
    }

    /** The dimension mapping 6 → 5 of Account: A01 taken on as A02, an empty row refused, saved once it is deleted; a second one refused. */
    @Test
    void aDimensionMappingIsSavedOncePerBusinessModelsAndDimension() throws Exception {
        Store.clear();
        // Kept as a mutable list so the second run can reuse it with one argument replaced.
        List<String> args = new java.util.ArrayList<>(List.of(TargetSchemeDimMapperPlugin.class.getName(), "bgm_targetschemedimmapper", "bgmd",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/targetmodel.txt",
                "data:src/test/resources/runner/applybills/targetmapper.txt", "kind:base", "basedata:scrbussmodel=eb_businessmodel", "basedata:tarbussmodel=eb_businessmodel",
                "KEY_MODEL_ID=1L", "KEY_SCR_BUSMODEL_ID=6", "change:number=DM01", "change:name=ml:Map1", "change:tarbussmodel=@eb_businessmodel:5",
                "click:addentry", "rows:entryentity=0", "click:scrmembername", "closed:scrmembername=rows:202", "click:tarmembername",
                "closed:tarmembername=rows:203", "op:save", "rows:entryentity=1", "click:deleteentry", "op:save"));
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        // The first op:save is refused because row 2 is empty. rows:entryentity=1 then selects
        // that row, deleteentry removes it, and the second op:save succeeds.
        assertTrue(shown.contains("[tip] 第2行目标测算维度成员和目标承接维度成员不允许为空。"), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> saved = Store.find("bgm_targetschemedimmapper", null, null, 0);
        assertEquals(1, saved.size());
        assertEquals(List.of("A01>A02"), saved.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("scrmember") + ">" + r.getString("tarmember")).collect(java.util.stream.Collectors.toList()));
        // Index 12, counting from 0, is change:number=DM01; only the number changes for the second
        // run.
        args.set(12, "change:number=DM02");
        // Store is not cleared, so the first mapping is still stored. The same business models and
        // dimension are refused even under the new number DM02.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        assertTrue(shown.contains("[tip] 目标业务模型、承接业务模型、维度组合已存在，请勿重复提交。"), shown.toString());
        assertEquals(1, Store.find("bgm_targetschemedimmapper", null, null, 0).size());
    }

    /** A mapping saved before its target business model is chosen is refused with a tip, and nothing is saved. */
    @Test
    void aDimensionMappingNeedsItsTargetBusinessModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(TargetSchemeDimMapperPlugin.class.getName(),
                "bgm_targetschemedimmapper", "bgmd", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt",
                "data:src/test/resources/runner/applybills/targetmodel.txt", "data:src/test/resources/runner/applybills/targetmapper.txt", "kind:base",
                "basedata:scrbussmodel=eb_businessmodel", "basedata:tarbussmodel=eb_businessmodel", "KEY_MODEL_ID=1L", "KEY_SCR_BUSMODEL_ID=6",
                "change:number=DM01", "change:name=ml:Map1", "op:save");
        // The last two output lines must be the tip asking for the target business model, followed
        // by the cancelled save.
        assertEquals(List.of("[tip] 请选择承接业务模型。", "[operation cancelled] save"), shown.subList(shown.size() - 2, shown.size()), shown.toString());
        assertTrue(Store.find("bgm_targetschemedimmapper", null, null, 0).isEmpty());
    }

    /** The mapping's workbook round trip: the exported row (A03 of business model 6's data set → A02) deleted, the export imported
     *  back through the import page (the accounts of each business model's data sets) and saved. */
    @Test
    void anExportedMappingIsImportedBack() throws Exception {
        Store.clear();
        // the export is the run's first file in the JVM's temp-file cache: the one after this probe
        String probe = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("probe", new java.io.ByteArrayInputStream(new byte[0]), 60);
        // Keeps the URL up to its last '=' and adds one to the number after it; for example, a
        // probe ending "=41" yields the export URL ending "=42".
        String export = probe.substring(0, probe.lastIndexOf('=') + 1) + (Long.parseLong(probe.substring(probe.lastIndexOf('=') + 1)) + 1);
        // Exports the A03 → A02 row, deletes row 0 twice, then uploads the export URL on the
        // import child page, confirms, goes back and saves.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(TargetSchemeDimMapperPlugin.class.getName(),
                "bgm_targetschemedimmapper", "bgmd", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt",
                "data:src/test/resources/runner/applybills/targetmodel.txt", "data:src/test/resources/runner/applybills/targetmapper.txt", "data:src/test/resources/runner/applybills/targetmapimport.txt",
                "kind:base", "basedata:scrbussmodel=eb_businessmodel", "basedata:tarbussmodel=eb_businessmodel", "KEY_MODEL_ID=1L", "KEY_SCR_BUSMODEL_ID=6",
                "change:number=DM01", "change:name=ml:Map1", "change:tarbussmodel=@eb_businessmodel:5", "click:addentry", "rows:entryentity=0", "click:scrmembername",
                "closed:scrmembername=rows:204", "click:tarmembername", "closed:tarmembername=rows:203", "click:export", "rows:entryentity=0", "click:deleteentry",
                "rows:entryentity=0", "click:deleteentry", "click:import", "child:" + TargetSchemeDimMapperImportPlugin.class.getName(),
                "upload:attachmentpanelap=" + export, "click:btnok", "back:", "op:save");
        assertTrue(shown.contains("[success] 导入成功"), shown.toString());
        // After the round trip, the saved mapping holds only the imported row A03>A02.
        assertEquals(List.of("A03>A02"), Store.find("bgm_targetschemedimmapper", null, null, 0).get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("scrmember") + ">" + r.getString("tarmember")).collect(java.util.stream.Collectors.toList()));
    }
}
