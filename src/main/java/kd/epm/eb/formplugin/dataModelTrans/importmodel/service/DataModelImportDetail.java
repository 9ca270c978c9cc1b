package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;

public class DataModelImportDetail {

    public DataModelImportDetail() {
    }

    public DataModelImportResult importDataLoop(DataModelImportParam importParam) {
        return null;
    }
}
