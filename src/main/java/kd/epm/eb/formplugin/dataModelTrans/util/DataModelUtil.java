package kd.epm.eb.formplugin.dataModelTrans.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DataModelUtil {

    public static DynamicObject createErrLog(DataModelImportParam importParam, String string, String string2, String exceptionString) {
        return null;
    }

    /**
     * Number as compared between the file and the target model: trimmed and upper case, so
     * numbers that differ only in case or surrounding blanks match.
     */
    public static String getUpperOrLowerFieldValue(String formId, String number) {
        return number == null ? null : number.trim().toUpperCase();
    }

    /** Writes a step of the transport to the log. */
    public static void doLog(Object message, Log log) {
        log.info(String.valueOf(message));
    }

    /** The table is the main table of one of the transported forms. */
    public static boolean isMainTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(tableName);
        return transEnum != null && transEnum.getIsMainTable() == 1;
    }

    public static Object getFieldByInfo(DataModelInnerParam innerParam, DataModelCurrentLine currentLine, FieldInfo fieldInfo, Object field) {
        return null;
    }
}
