package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;

public class DMMainSubImportMain {

    public DMMainSubImportMain() {
    }

    public DataModelImportResult doSave(DataModelImportParam importParam) {
        return null;
    }
}
