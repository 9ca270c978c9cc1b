package kd.epm.eb.formplugin.dataModelTrans.util;

import com.alibaba.fastjson.JSON;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

public class DataModelImportUtil {

    /** The row of the table with this id was marked as rubbish (not imported) while preparing. */
    public static boolean isRubishData(String tableName, Long fid, DataModelGlobalParam globlaParams) {
        if (tableName == null || fid == null || globlaParams == null || globlaParams.getRubishDatas() == null) {
            return false;
        }
        java.util.Set<Long> ids = globlaParams.getRubishDatas().get(tableName);
        return ids != null && ids.contains(fid);
    }

    /**
     * Parameters for importing a model given as JSON into model {@code toModelId} (a new model when
     * it is null) of a main/sub model transport; the import stops at the first error.
     */
    public static DataModelImportParam getImportParam(String json, String toModelNumber, Long toModelId, String toModelName, Long datasourceId, String importType) {
        boolean exist = toModelId != null && toModelId != 0L;
        DataModelImportParam importParam = new DataModelImportParam(exist, importType, ImportModelTypeEnum.MAINSUB);
        importParam.setJsonAllObject(JSON.parseObject(json));
        importParam.setToModelID(exist ? toModelId : null);
        importParam.setToModelNumber(toModelNumber);
        importParam.setDatasourceId(datasourceId);
        importParam.setFileName((toModelNumber == null ? toModelName : toModelNumber) + ".json");
        importParam.setBreakImport(true);
        importParam.setSkipErrData(false);
        importParam.setSqlBatch(8888);
        return importParam;
    }
}
