package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import org.junit.jupiter.api.Test;

/** Imports a small model file (a model with two dimensions) into the embedded database, exports the model and imports that again. */
class DataModelImportDetailTest {

    static final String FILE = "{\"epm_model\":{\"t_eb_model\":[{\"fathertable\":\"t_eb_model\",\"fatherfield\":\"fid\"},"
            + "{\"FID\":\"11\",\"FNUMBER\":\"M01\",\"FSHOWNUMBER\":\"M01\",\"FNAME\":\"Model 1\",\"FREPORTTYPE\":\"7\",\"FCREATORID\":\"5\",\"FCREATETIME\":\"2026-01-02 03:04:05\"}]},"
            + "\"epm_dimension\":{\"t_eb_dimension\":[{\"fathertable\":\"t_eb_dimension\",\"fatherfield\":\"fmodelid\"},"
            + "{\"FID\":\"21\",\"FMODELID\":\"11\",\"FNUMBER\":\"Entity\",\"FNAME\":\"Entity\",\"FSHORTNUMBER\":\"ENT\",\"FMEMBERTABLE\":\"t_eb_structofentity\",\"FDSEQ\":\"1\"},"
            + "{\"FID\":\"22\",\"FMODELID\":\"11\",\"FNUMBER\":\"Account\",\"FNAME\":\"Account\",\"FSHORTNUMBER\":\"ACC\",\"FMEMBERTABLE\":\"t_eb_structofaccount\",\"FDSEQ\":\"2\"}]}}";

    @Test
    void aModelFileIsImportedAsANewModelAndThenUpdatesItByNumber() throws Exception {
        DataModelImportParam param = new DataModelImportParam(false, "3", ImportModelTypeEnum.DEFAULT);
        param.setFromModelID(11L);
        param.setJsonAllObject(JSONObject.parseObject(FILE));
        new DataModelImportDetail().importDataLoop(param);
        Long modelId = ((Number) rows("select max(fid) from t_eb_model where fnumber = 'M01'").get(0)[0]).longValue();
        // new ids, and the dimensions point to the new model
        assertNotEquals(11L, modelId);
        assertEquals("[[Entity, Entity, 1], [Account, Account, 2]]", text(rows("select fnumber, fname, fdseq from t_eb_dimension where fmodelid = "
                + modelId + " order by fdseq")));

        DataModelImportParam again = new DataModelImportParam(true, "3", ImportModelTypeEnum.DEFAULT);
        again.setFromModelID(11L);
        again.setToModelID(modelId);
        again.setJsonAllObject(JSONObject.parseObject(FILE.replace("\"FNAME\":\"Entity\"", "\"FNAME\":\"Org\"")));
        DataModelImportResult result = new DataModelImportDetail().importDataLoop(again);
        assertEquals(Integer.valueOf(2), result.getUpdateMap().get("t_eb_dimension"));
        assertEquals("[[Entity, Org, 1], [Account, Account, 2]]", text(rows("select fnumber, fname, fdseq from t_eb_dimension where fmodelid = "
                + modelId + " order by fdseq")));
    }

    @Test
    void anExportedModelImportsAsACopy() throws Exception {
        DataModelImportParam param = new DataModelImportParam(false, "3", ImportModelTypeEnum.DEFAULT);
        param.setFromModelID(11L);
        param.setJsonAllObject(JSONObject.parseObject(FILE));
        new DataModelImportDetail().importDataLoop(param);
        Long modelId = ((Number) rows("select max(fid) from t_eb_model where fnumber = 'M01'").get(0)[0]).longValue();

        kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam export = new kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam();
        export.setModelid(modelId);
        export.setModelNumber("M01");
        export.setExportType(kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum.DEFAULT);
        JSONObject exported = new kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportJsonService().getModelJson(export);
        DataModelImportParam copy = new DataModelImportParam(false, "3", ImportModelTypeEnum.DEFAULT);
        copy.setFromModelID(modelId);
        copy.setJsonAllObject(exported);
        new DataModelImportDetail().importDataLoop(copy);
        Long copyId = ((Number) rows("select max(fid) from t_eb_model where fnumber = 'M01'").get(0)[0]).longValue();
        assertNotEquals(modelId, copyId);
        assertEquals("[[Entity, Entity, 1], [Account, Account, 2]]", text(rows("select fnumber, fname, fdseq from t_eb_dimension where fmodelid = "
                + copyId + " order by fdseq")));
    }

    static String text(List<Object[]> rows) {
        return rows.stream().map(java.util.Arrays::toString).collect(java.util.stream.Collectors.toList()).toString();
    }

    static List<Object[]> rows(String sql) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (java.sql.ResultSet rs = DB.connection().createStatement().executeQuery(sql)) {
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
