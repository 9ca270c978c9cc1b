package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataModelMetaDataFields {

    public static DataModelMetaDataFields getInstance() {
        return null;
    }

    public Map<String, String> getBaseFieldByFormID(String entityName, Object object) {
        return null;
    }

    public Map<String, String> getFieldInfoMap(IDataEntityProperty iDataEntityProperty, Boolean isMultBaseField) {
        return null;
    }
}
