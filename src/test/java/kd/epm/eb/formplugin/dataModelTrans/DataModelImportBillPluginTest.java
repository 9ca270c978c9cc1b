package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import org.junit.jupiter.api.Test;

/** Model transport: a model exported to its file is imported from that file as a new model, with its dimensions and members. */
class DataModelImportBillPluginTest {

    @Test
    void importNeedsAFile() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelImportBillPlugin.class.getName(),
                "eb_datamodelimport", "eb", "click:btnsure");
        // With no upload, the confirm stops at a tip and nothing runs.
        assertEquals("[tip] 请上传文件", shown.get(shown.size() - 1));
    }

    /** A JSON file that is not a model's file. */
    @Test
    void importRefusesAnInvalidJsonFile() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelImportBillPlugin.class.getName(),
                "eb_datamodelimport", "eb", "upload:attachment=src/test/resources/runner/data/notamodel.json", "click:btnsure");
        assertTrue(shown.contains("[error] 不支持的json文件格式，请上传正确的json文件"), shown.toString());
    }

    /**
     * Model M01 (Entity and Account with their members, a period variable under its parent, an execution
     * analysis scheme on member E01, two templates on the Entity view) exported, then imported where it does not exist.
     */
    @Test
    void anExportedModelIsImportedAsANewModel() throws Exception {
        Store.clear();
        // The scheme's memberjson refers to dimension 10 and member 102 by id; it is saved before
        // the export so the import must give it the new model's ids.
        SchemeDimension schemeDimension = new SchemeDimension();
        Dimension entityDimension = new Dimension();
        entityDimension.setId(10L);
        entityDimension.setNumber("Entity");
        entityDimension.add(new Member(102L, "Head office", "E01"));
        schemeDimension.getRowDimensions().add(entityDimension);
        DynamicObject scheme = Store.newObject("eb_execschemeentity");
        scheme.set("id", 51L);
        scheme.set("model", 1L);
        scheme.set("number", "EA01");
        scheme.set("memberjson", SerializationUtils.serializeToBase64(schemeDimension));
        Store.save(scheme);
        // Captured from System.out because the export result and the download line are printed by
        // the task as well as the page.
        String exported = printed(DataModelExportBillV2Plugin.class.getName(), "eb_datamodelexport", "eb",
                "data:src/test/resources/runner/data/transport.txt", "data:src/test/resources/runner/data/variables.txt", "data:src/test/resources/runner/data/templates.txt",
                "special_appId=7", "tree:1", "item:exportap");
        // The export result is a Base64-serialized DataModelImportResult, which holds the file's
        // url.
        Matcher result = Pattern.compile("exportResult=([A-Za-z0-9+/=]+)").matcher(exported);
        assertTrue(result.find(), exported);
        String url = ((DataModelImportResult) SerializationUtils.deSerializeFromBase64(result.group(1))).getOutFileUrl();
        assertTrue(exported.contains("[client action] download " + url), exported); // the page called back when the task's form closes
        // The file is UTF-8 text of a Base64-serialized JSON string with one object per entity and
        // table.
        com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject((String) SerializationUtils.deSerializeFromBase64(
                new String(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)));
        assertTrue(json.getJSONObject("epm_entitymembertree").getJSONArray("t_eb_structofent_l").toString().contains("\"FNAME\":\"Head office\""), json.toString());
        // skip(1) drops the header row of the table array.
        assertEquals(List.of("T01", "T02"), json.getJSONObject("eb_templateentity").getJSONArray("t_eb_template").stream().skip(1) // after the header row
                .map(row -> ((com.alibaba.fastjson.JSONObject) row).getString("FNUMBER")).collect(java.util.stream.Collectors.toList()));

        Store.clear(); // the environment the file is imported into, uploaded by its download url (as M01.json, the name it was saved under)
        // datasource.txt supplies data source 791; the Yes answers the confirm to create the
        // missing model.
        String imported = printed(DataModelImportBillPlugin.class.getName(), "eb_datamodelimport", "eb", "data:src/test/resources/runner/data/datasource.txt",
                "upload:attachment=" + url, "change:datasource=@epm_datasource:791", "click:btnsure", "confirm:Yes");
        assertTrue(imported.contains("[confirm] 导入的体系M01不存在，是否创建?"), imported);
        assertTrue(imported.contains("status=success}"), imported);
        // called back when the task's form closes, the page shows what was added
        assertTrue(imported.contains("[show form] FormShowParameter{formId=eb_importdetail"), imported);
        DynamicObject model = Store.find("epm_model", new QFilter("number", "=", "M01"), null, 0).get(0);
        assertEquals(1L, model.getLong("id")); // the new model keeps the id of the file
        List<DynamicObject> dimensions = Store.find("epm_dimension", new QFilter("model", "=", 1L), null, 0);
        assertEquals(2, dimensions.size());
        DynamicObject entity = dimensions.stream().filter(d -> "Entity".equals(d.getString("number"))).findFirst().get();
        // The dimension gets a new id, not the file's 10.
        assertNotEquals(10L, entity.getLong("id"));
        DynamicObject root = member("epm_entitymembertree", "Entity");
        DynamicObject e01 = member("epm_entitymembertree", "E01");
        assertEquals(entity.getLong("id"), e01.getLong("dimensionid"));
        assertEquals(root.getLong("id"), e01.getLong("parentid"));
        assertNotEquals(102L, e01.getLong("id"));
        assertEquals("Head office", e01.getString("name")); // only in the member's record before the export, in the _l table after the import
        // The name is read from the _l table by the member's new id.
        assertEquals(List.of("Head office"), kd.bos.db.DB.query(null, "select fname from t_eb_structofent_l where fid = ?", new Object[] {e01.getLong("id")},
                rs -> { List<String> names = new java.util.ArrayList<>(); while (rs.next()) { names.add(rs.getString(1)); } return names; }));
        assertEquals(List.of("Revenue"), kd.bos.db.DB.query(null, "select fname from t_eb_structofaccount_l where fid = ?",
                new Object[] {member("epm_accountmembertree", "A01").getLong("id")},
                rs -> { List<String> names = new java.util.ArrayList<>(); while (rs.next()) { names.add(rs.getString(1)); } return names; }));
        assertEquals(member("epm_accountmembertree", "Account").getLong("id"), member("epm_accountmembertree", "A01").getLong("parentid"));
        // the variable's parent is the parent's new id, the scheme's dimension and member those of the new model
        DynamicObject parent = member("eb_periodvariable", "PV");
        // The variable parent gets a new id, not the file's 41.
        assertNotEquals(41L, parent.getLong("id"));
        assertEquals(parent.getLong("id"), member("eb_periodvariable", "CurrentMonth").getLong("parentid"));
        SchemeDimension schemeImported = (SchemeDimension) SerializationUtils.deSerializeFromBase64(member("eb_execschemeentity", "EA01").getString("memberjson"));
        // The scheme's serialized dimension and member now point at the new ids, not 10 and 102.
        assertEquals(entity.getLong("id"), schemeImported.getRowDimensions().get(0).getId());
        assertEquals(e01.getLong("id"), schemeImported.getRowDimensions().get(0).getMembers().get(0).getId());
        // the templates with new ids, their data's view the new one of the Entity dimension
        assertTemplates(1L, member("eb_dimensionview", "EV01").getLong("id"));
        assertNotEquals(71L, member("eb_dataset", "DS01").getLong("id")); // the file's data set and catalogs with new ids, TC01 under TC00
        assertEquals(member("eb_businessmodel", "BM01").getLong("id"), member("eb_dataset", "DS01").getLong("bizmodel")); // in the new BM01
        assertEquals(member("eb_templatecatalog", "TC00").getLong("id"), member("eb_templatecatalog", "TC01").getLong("parentid"));
    }

    /**
     * M01 (with a user-defined dimension and two templates) exported, its file uploaded by its download url and added into the existing
     * model M02, its templates' data prepared before the import (usesync).
     */
    @Test
    void anExportedModelIsAddedIntoAnExistingModelFromItsUrl() throws Exception {
        Store.clear();
        // transportinto.txt holds model M02 and transportproject.txt a user-defined dimension; the
        // download line gives the file url.
        Matcher url = Pattern.compile("download (\\S+)").matcher(printed(DataModelExportBillV2Plugin.class.getName(), "eb_datamodelexport", "eb",
                "data:src/test/resources/runner/data/transport.txt", "data:src/test/resources/runner/data/transportinto.txt",
                "data:src/test/resources/runner/data/transportproject.txt", "data:src/test/resources/runner/data/templates.txt", "special_appId=7", "tree:1",
                "item:exportap"));
        assertTrue(url.find());
        String shown = printed(DataModelImportBillPlugin.class.getName(), "eb_datamodelimport", "eb", "upload:attachment=" + url.group(1),
                "change:import=str:20", "change:model=@epm_model:2", "change:importtype=str:2", "change:usesync=true", "click:btnsure", "confirm:Yes");
        assertTrue(shown.contains("[confirm] 是否增量导入到目标体系?") && shown.contains("status=success}"), shown);
        // Sorted, since the store's order is not checked; Project is added to M02's Account and
        // Entity.
        assertEquals(List.of("Account", "Entity", "Project"), Store.find("epm_dimension", new QFilter("model", "=", 2L), null, 0).stream().map(d -> d.getString("number"))
                .sorted().collect(java.util.stream.Collectors.toList()));
        DynamicObject e01 = Store.find("epm_entitymembertree", new QFilter("number", "=", "E01").and("model", "=", 2L), null, 0).get(0);
        assertEquals("Head office", e01.getString("name"));
        DynamicObject p02 = Store.find("epm_userdefinedmembertree", new QFilter("number", "=", "P02").and("model", "=", 2L), null, 0).get(0);
        assertEquals("Tunnel", p02.getString("name"));
        assertTemplates(2L, Store.find("eb_dimensionview", new QFilter("number", "=", "EV01").and("model", "=", 2L), null, 0).get(0).getLong("id"));
        // The file's data set and catalog are not created again: M02's own rows keep their ids.
        assertEquals(271L, inModel("eb_dataset", "DS01", 2L).getLong("id")); // M02's own data set and catalog
        assertEquals(272L, inModel("eb_templatecatalog", "TC01", 2L).getLong("id"));
        assertEquals(275L, inModel("eb_dataset", "DS02", 2L).getLong("bizmodel")); // added, in M02's business model BM01
    }

    /** M01 added into M02, which has its own E01 (Main office): the incremental import skips E01 and its name, which stays M02's. */
    @Test
    void anIncrementalImportKeepsTheNameOfAnExistingMember() throws Exception {
        Store.clear();
        // transportintoentity.txt gives M02 its own E01, record 402, named Main office.
        Matcher url = Pattern.compile("download (\\S+)").matcher(printed(DataModelExportBillV2Plugin.class.getName(), "eb_datamodelexport", "eb",
                "data:src/test/resources/runner/data/transport.txt", "data:src/test/resources/runner/data/transportinto.txt",
                "data:src/test/resources/runner/data/transportintoentity.txt", "special_appId=7", "tree:1", "item:exportap"));
        assertTrue(url.find());
        String shown = printed(DataModelImportBillPlugin.class.getName(), "eb_datamodelimport", "eb", "upload:attachment=" + url.group(1),
                "change:import=str:20", "change:model=@epm_model:2", "change:importtype=str:2", "click:btnsure", "confirm:Yes");
        assertTrue(shown.contains("status=success}"), shown);
        // Both the record and its _l row keep M02's name.
        assertEquals("Main office", Store.byId("epm_entitymembertree", 402L).getString("name"));
        assertEquals(List.of("Main office"), kd.bos.db.DB.query(null, "select fname from t_eb_structofent_l where fid = ?", new Object[] {402L},
                rs -> { List<String> names = new java.util.ArrayList<>(); while (rs.next()) { names.add(rs.getString(1)); } return names; }));
    }

    /**
     * The model's templates T01 and T02 (templates.txt) imported with new ids into the model, their data's Entity view the given one, their
     * data set DS01 and catalog TC01 the model's (one of each), T02's row and column dimensions the model's Entity and Account.
     */
    private static void assertTemplates(long model, long view) {
        // All templates of the model, in the store's order.
        List<DynamicObject> templates = Store.find("eb_templateentity", new QFilter("model", "=", model), null, 0);
        // Sorted text of number, name and template type, so the store's order does not matter.
        assertEquals(List.of("T01 Revenue plan 4", "T02 Revenue by entity 1"), templates.stream().map(t -> t.getString("number") + " " + t.getString("name") + " "
                + t.getString("templatetype")).sorted().collect(java.util.stream.Collectors.toList()));
        // The view must be a new id, not the file's 61.
        assertNotEquals(61L, view);
        for (DynamicObject template : templates) {
            // Neither template keeps the file's id 81 or 82.
            assertTrue(template.getLong("id") != 81L && template.getLong("id") != 82L, template.toString());
            assertEquals(view, com.alibaba.fastjson.JSON.parseObject(template.getString("data")).getJSONObject("dimviews").getLongValue("Entity"));
        }
        assertTrue(templates.stream().anyMatch(t -> t.getString("data").contains("\"number\":\"E01\"")), templates.toString()); // T01's page member
        long dataset = inModel("eb_dataset", "DS01", model).getLong("id");
        long catalog = inModel("eb_templatecatalog", "TC01", model).getLong("id");
        // Both templates point at the same data set and catalog, the model's only DS01 and TC01.
        assertEquals(List.of(dataset + " " + catalog, dataset + " " + catalog), templates.stream().map(t -> t.getLong("datasetid") + " " + t.getLong("templatecatalogid"))
                .collect(java.util.stream.Collectors.toList()));
        com.alibaba.fastjson.JSONObject t02 = com.alibaba.fastjson.JSON.parseObject(templates.stream().filter(t -> "T02".equals(t.getString("number"))).findFirst().get().getString("data"));
        // T02's first row and column dimensions are the model's own Entity and Account.
        assertEquals(inModel("epm_dimension", "Entity", model).getLong("id"), t02.getJSONArray("rowdims").getJSONObject(0).getLongValue("id"));
        assertEquals(inModel("epm_dimension", "Account", model).getLong("id"), t02.getJSONArray("coldims").getJSONObject(0).getLongValue("id"));
        assertEquals(dataset, t02.getJSONObject("templateBaseInfo").getLongValue("datasetid"));
    }

    private static DynamicObject inModel(String entity, String number, long model) {
        // Filtered by model too, so a number found in two models does not match twice; exactly one
        // match is required.
        List<DynamicObject> found = Store.find(entity, new QFilter("number", "=", number).and("model", "=", model), null, 0);
        assertEquals(1, found.size(), entity + " " + number);
        return found.get(0);
    }

    private static DynamicObject member(String entity, String number) {
        // Not filtered by model: usable only where the number occurs once in the whole store, and
        // it fails otherwise.
        List<DynamicObject> members = Store.find(entity, new QFilter("number", "=", number), null, 0);
        assertEquals(1, members.size(), entity + " " + number);
        return members.get(0);
    }

    /** What a run prints, its task's lines included. */
    private static String printed(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Prints in UTF-8 so the Chinese messages read back the same at the decode below.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // After setOut, System.out is the capture stream, so the runner's lines are captured
            // too.
            new HostRunner(System.out).run(args);
        } finally {
            // Restored in finally, so a failing run does not leave later output captured.
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }
}
