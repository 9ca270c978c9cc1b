package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFeildImportAfterSave {

    public static DMSpecialFeildImportAfterSave getInstance() {
        return null;
    }

    public void afterSave(String table, JSONArray jsonCurTableAllDatas, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }
}
