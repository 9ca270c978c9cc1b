package kd.epm.eb.formplugin.dataModelTrans.util;

import com.alibaba.fastjson.JSON;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

public class DataModelImportUtil {

    /** The row of the table with this id was marked as rubbish (not imported) while preparing. */
    public static boolean isRubishData(String tableName, Long fid, DataModelGlobalParam globlaParams) {
        // Any missing input means the row is not rubbish, so it is imported.
        if (tableName == null || fid == null || globlaParams == null || globlaParams.getRubishDatas() == null) {
            return false;
        }
        // Looked up by the table name exactly as given, so it must be spelt as the rubbish map
        // keys it.
        java.util.Set<Long> ids = globlaParams.getRubishDatas().get(tableName);
        return ids != null && ids.contains(fid);
    }

    /**
     * Parameters for importing a model given as JSON into model {@code toModelId} (a new model when
     * it is null; a sub-model made here when no model has that id yet) of a main/sub model transport; the import stops at the first error.
     */
    public static DataModelImportParam getImportParam(String json, String toModelNumber, Long toModelId, String toModelName, Long datasourceId, String importType) {
        // Both null and 0 mean there is no target model, so a new one is made.
        boolean exist = toModelId != null && toModelId != 0L;
        // The record is saved before the import runs, so the import updates a model that already
        // exists instead of creating another.
        if (exist && !kd.bos.servicehelper.QueryServiceHelper.exists("epm_model", toModelId)) {
            // a new sub-model: its record with the id, number and name it is created with, which the import then fills from the main model's row
            kd.bos.dataentity.entity.DynamicObject model = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("epm_model");
            model.set("id", toModelId);
            model.set("number", toModelNumber);
            model.set("shownumber", toModelNumber);
            model.set("name", toModelName);
            model.set("datasource", datasourceId);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{model});
        }
        // exist stays true for a sub-model created just above, so the import treats it as an
        // existing target.
        DataModelImportParam importParam = new DataModelImportParam(exist, importType, ImportModelTypeEnum.MAINSUB);
        importParam.setJsonAllObject(JSON.parseObject(json));
        importParam.setToModelID(exist ? toModelId : null);
        // the model the JSON was exported from: the first row of its model table after the column row
        com.alibaba.fastjson.JSONObject modelObj = importParam.getJsonAllObject().getJSONObject("epm_model");
        // The table needs at least two rows. With fewer, the source model id stays unset.
        if (modelObj != null && modelObj.getJSONArray("t_eb_model") != null && modelObj.getJSONArray("t_eb_model").size() > 1) {
            importParam.setFromModelID(modelObj.getJSONArray("t_eb_model").getJSONObject(1).getLong("FID"));
        }
        importParam.setToModelNumber(toModelNumber);
        importParam.setDatasourceId(datasourceId);
        // The model name stands in when there is no number. For example, number "M01" gives
        // "M01.json".
        importParam.setFileName((toModelNumber == null ? toModelName : toModelNumber) + ".json");
        // Together with the next line, a bad row fails the whole import instead of being skipped.
        importParam.setBreakImport(true);
        importParam.setSkipErrData(false);
        importParam.setSqlBatch(8888);
        return importParam;
    }
}
