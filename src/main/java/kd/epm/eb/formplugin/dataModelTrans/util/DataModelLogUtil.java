package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DataModelLogUtil {

    public static void doSizeLog(DataModelInnerParam innerParam, DataModelCurrentLine currentLine, Map sqlValues, Map sqlStrs, DataModelGlobalParam globlaParams) {
    }

    public static void doSizeLog(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam, DataModelCurrentLine currentLine, Long id, List valueLst, String string) {
    }
}
