package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.List;
import java.util.Map;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/** Logs the size of what an import writes: the statements of a table and the rows collected for them. */
public class DataModelLogUtil {

    private static Log log = LogFactory.getLog(DataModelLogUtil.class);

    /** The statements of the current table and the number of value rows of each. */
    public static void doSizeLog(DataModelInnerParam innerParam, DataModelCurrentLine currentLine, Map sqlValues, Map sqlStrs, DataModelGlobalParam globlaParams) {
        // Gives lines such as "import_sizeLog:t_x insert=3 update=0".
        StringBuilder message = new StringBuilder("import_sizeLog:").append(currentLine.getTableName());
        // The keys come from the statements, so a statement with no value rows is still listed,
        // with 0.
        for (Object type : sqlStrs.keySet()) {
            // A missing map, a missing entry or a value that is not a List all count as 0.
            Object values = sqlValues == null ? null : sqlValues.get(type);
            message.append(' ').append(type).append('=').append(values instanceof List ? ((List<?>) values).size() : 0);
        }
        DataModelUtil.doLog(message, log);
    }

    /** A row of the current table added to the statement of the given type ("insert", "update", "delete"). */
    public static void doSizeLog(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam, DataModelCurrentLine currentLine, Long id, List valueLst, String operation) {
        // Logged at debug level, so the per-row entries appear only when debug logging is on. A
        // null list logs 0.
        log.debug("import_sizeLog:" + currentLine.getTableName() + " " + operation + " id=" + id + " values=" + (valueLst == null ? 0 : valueLst.size()));
    }
}
