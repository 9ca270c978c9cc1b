package kd.epm.eb.formplugin.dataModelTrans.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DataModelUtil {

    public static DynamicObject createErrLog(DataModelImportParam importParam, String name, String type, String exceptionString) {
        return null;
    }

    /**
     * Number as compared between the file and the target model: trimmed and upper case, so
     * numbers that differ only in case or surrounding blanks match.
     */
    public static String getUpperOrLowerFieldValue(String formId, String number) {
        // For example, " ab01 " becomes "AB01". Null stays null.
        return number == null ? null : number.trim().toUpperCase();
    }

    /** Writes a step of the transport to the log. */
    public static void doLog(Object message, Log log) {
        // String.valueOf also accepts a StringBuilder and turns null into "null".
        log.info(String.valueOf(message));
    }

    /** The table is the main table of one of the transported forms. */
    public static boolean isMainTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(tableName);
        // Only a form flagged 1 as main table counts. A table the transport does not know is not a
        // main table.
        return transEnum != null && transEnum.getIsMainTable() == 1;
    }

    /**
     * The value of a field as its column takes it: the file holds text, so ids and numbers are
     * parsed by the column's data type (empty text gives 0), dates are kept as given, and an empty
     * text of any other column type gives null; text columns take the text.
     */
    public static Object getFieldByInfo(DataModelInnerParam innerParam, DataModelCurrentLine currentLine, FieldInfo fieldInfo, Object field) {
        // Null, an unknown column type and a Date are returned unchanged.
        if (field == null || fieldInfo == null || fieldInfo.getDataType() == null || field instanceof java.util.Date) {
            return field;
        }
        String type = fieldInfo.getDataType().toLowerCase(java.util.Locale.ROOT);
        // The text is trimmed before parsing, so " 12 " gives 12L. Text that is not a number
        // throws NumberFormatException.
        String text = field.toString().trim();
        if (type.startsWith("bigint") || type.startsWith("long")) {
            return text.isEmpty() ? 0L : Long.valueOf(text);
        }
        if (type.startsWith("int") || type.startsWith("smallint") || type.startsWith("tinyint")) {
            return text.isEmpty() ? 0 : Integer.valueOf(text);
        }
        if (type.startsWith("decimal") || type.startsWith("numeric") || type.startsWith("double") || type.startsWith("float")) {
            return text.isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(text);
        }
        // "datetime" is caught by the "date" prefix. A non-empty value is returned as given, not
        // trimmed.
        if (type.startsWith("timestamp") || type.startsWith("date") || type.startsWith("time")) {
            return text.isEmpty() ? null : field;
        }
        // Any other type gets the untrimmed text.
        return field.toString();
    }
}
