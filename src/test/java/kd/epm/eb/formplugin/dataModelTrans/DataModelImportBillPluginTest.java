package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 63: a model import is confirmed only with an uploaded model file; the file's model is written into the database as a new model. */
class DataModelImportBillPluginTest {

    @Test
    void importNeedsAFile() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelImportBillPlugin.class.getName(),
                "eb_datamodelimport", "eb", "click:btnsure");
        assertEquals("[tip] 请上传文件", shown.get(shown.size() - 1));
    }

    /** The uploaded model (M01 with two dimensions) is created with new ids, its dimensions pointing to the new model. */
    @Test
    void anUploadedModelIsImportedAsANewModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelImportBillPlugin.class.getName(),
                "eb_datamodelimport", "eb", "data:src/test/resources/runner/p7/datasource.txt", "upload:attachment=src/test/resources/runner/p7/modelfile.json",
                "change:datasource=@epm_datasource:791", "click:btnsure", "confirm:Yes");
        assertEquals(true, shown.contains("[confirm] 导入的体系M01不存在，是否创建?"), shown.toString());
        List<String> rows = new java.util.ArrayList<>();
        try (java.sql.ResultSet rs = kd.bos.db.DB.connection().createStatement().executeQuery(
                "select m.fid, d.fnumber, d.fdseq from t_eb_model m join t_eb_dimension d on d.fmodelid = m.fid where m.fnumber = 'M01' order by d.fdseq")) {
            while (rs.next()) {
                org.junit.jupiter.api.Assertions.assertNotEquals(11L, rs.getLong(1));
                rows.add(rs.getString(2) + "/" + rs.getInt(3));
            }
        }
        assertEquals(List.of("Entity/1", "Account/2"), rows);
    }
}
