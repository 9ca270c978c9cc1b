package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

public class DataModelImportCheck {

    public static DataModelImportCheck getInstance() {
        return null;
    }

    public Object checkImportParams(DataModelImportParam importParam) {
        return null;
    }
}
