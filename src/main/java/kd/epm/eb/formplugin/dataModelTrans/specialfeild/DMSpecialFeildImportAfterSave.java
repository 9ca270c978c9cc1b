package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/** What an import does after a table's statements ran; the tables of a plain model need nothing. */
public class DMSpecialFeildImportAfterSave {

    private static final DMSpecialFeildImportAfterSave INSTANCE = new DMSpecialFeildImportAfterSave();

    public static DMSpecialFeildImportAfterSave getInstance() {
        return INSTANCE;
    }

    /**
     * The body is empty: the arguments are neither read nor changed.
     */
    public void afterSave(String table, JSONArray jsonCurTableAllDatas, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }
}
