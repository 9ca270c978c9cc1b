package kd.epm.eb.formplugin.dataModelTrans.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DataModelUtil {

    public static DynamicObject createErrLog(DataModelImportParam importParam, String string, String string2, String exceptionString) {
        return null;
    }

    public static String getUpperOrLowerFieldValue(Object object, Object string) {
        return null;
    }

    public static void doLog(Object object, Log log) {
    }

    public static boolean isMainTable(Object tableName) {
        return false;
    }

    public static Object getFieldByInfo(DataModelInnerParam innerParam, DataModelCurrentLine currentLine, FieldInfo fieldInfo, Object field) {
        return null;
    }
}
