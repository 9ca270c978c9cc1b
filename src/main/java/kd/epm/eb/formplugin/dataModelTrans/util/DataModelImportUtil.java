package kd.epm.eb.formplugin.dataModelTrans.util;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

public class DataModelImportUtil {

    public static boolean isRubishData(Object tableName, Object fid, DataModelGlobalParam globlaParams) {
        return false;
    }

    public static DataModelImportParam getImportParam(String string, String toModelNumber, Long toModelId, String toModelName, Long datasourceId, String importType) {
        return null;
    }
}
