package kd.epm.eb.formplugin.dataModelTrans.util;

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

    public static DataModelImportParam getImportParam(String string, String toModelNumber, Long toModelId, String toModelName, Long datasourceId, String importType) {
        return null;
    }
}
