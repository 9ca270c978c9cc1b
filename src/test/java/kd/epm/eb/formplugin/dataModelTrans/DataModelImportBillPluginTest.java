package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import org.junit.jupiter.api.Test;

/** Job 63: a model exported to its file is imported from that file as a new model, with its dimensions and members. */
class DataModelImportBillPluginTest {

    @Test
    void importNeedsAFile() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelImportBillPlugin.class.getName(),
                "eb_datamodelimport", "eb", "click:btnsure");
        assertEquals("[tip] 请上传文件", shown.get(shown.size() - 1));
    }

    /** Model M01 (Entity and Account with their members) exported, then imported where it does not exist. */
    @Test
    void anExportedModelIsImportedAsANewModel() throws Exception {
        Store.clear();
        String exported = printed(DataModelExportBillV2Plugin.class.getName(), "eb_datamodelexport", "eb",
                "data:src/test/resources/runner/p7/transport.txt", "special_appId=bgmd", "tree:1", "item:exportap");
        Matcher result = Pattern.compile("exportResult=([A-Za-z0-9+/=]+)").matcher(exported);
        assertTrue(result.find(), exported);
        String url = ((DataModelImportResult) SerializationUtils.deSerializeFromBase64(result.group(1))).getOutFileUrl();
        Path file = Files.createTempFile("M01", ".json");
        Files.write(file, CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes());

        Store.clear(); // the environment the file is imported into
        String imported = printed(DataModelImportBillPlugin.class.getName(), "eb_datamodelimport", "eb", "data:src/test/resources/runner/p7/datasource.txt",
                "upload:attachment=" + file, "change:datasource=@epm_datasource:791", "click:btnsure", "confirm:Yes");
        assertTrue(imported.contains("[confirm] 导入的体系M01不存在，是否创建?"), imported);
        assertTrue(imported.contains("status=success}"), imported);
        DynamicObject model = Store.find("epm_model", new QFilter("number", "=", "M01"), null, 0).get(0);
        assertEquals(1L, model.getLong("id")); // the new model keeps the id of the file
        List<DynamicObject> dimensions = Store.find("epm_dimension", new QFilter("model", "=", 1L), null, 0);
        assertEquals(2, dimensions.size());
        DynamicObject entity = dimensions.stream().filter(d -> "Entity".equals(d.getString("number"))).findFirst().get();
        assertNotEquals(10L, entity.getLong("id"));
        DynamicObject root = member("epm_entitymembertree", "Entity");
        DynamicObject e01 = member("epm_entitymembertree", "E01");
        assertEquals(entity.getLong("id"), e01.getLong("dimensionid"));
        assertEquals(root.getLong("id"), e01.getLong("parentid"));
        assertNotEquals(102L, e01.getLong("id"));
        assertEquals(member("epm_accountmembertree", "Account").getLong("id"), member("epm_accountmembertree", "A01").getLong("parentid"));
    }

    private static DynamicObject member(String entity, String number) {
        List<DynamicObject> members = Store.find(entity, new QFilter("number", "=", number), null, 0);
        assertEquals(1, members.size(), entity + " " + number);
        return members.get(0);
    }

    /** What a run prints, its task's lines included. */
    private static String printed(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new HostRunner(System.out).run(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }
}
