package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMDataCheckFile {

    public static DMDataCheckFile getInstance() {
        return null;
    }

    public Long logValiadData(Long longValue, String tableName, String tableName2, String fieldName, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams, boolean flag) {
        return null;
    }

    public String getMainTableNumber(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        return null;
    }

    public void doDelErrMainTableDatas(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void checkJsonDataIsValid(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void logValiadData(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }
}
