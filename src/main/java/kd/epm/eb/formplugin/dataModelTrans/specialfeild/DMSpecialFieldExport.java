package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.bos.algo.Row;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;

public class DMSpecialFieldExport {

    public static DMSpecialFieldExport getInstance() {
        return null;
    }

    public String checkDataIsValid(String table, Row rowData) {
        return null;
    }

    public boolean isSkipLine(String table, Row rowData, DataModelExportParam dmParam) {
        return false;
    }

    public String getSpeicalFilterStr(String table, DataModelExportParam dmParam) {
        return null;
    }
}
