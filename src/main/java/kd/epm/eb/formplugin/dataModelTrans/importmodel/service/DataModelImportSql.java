package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DataModelImportSql {

    public Map<String, String> iniSqlStrs(JSONArray jsonCurTableAllDatas, Map subTableRelateTables, DataModelInnerParam innerParam) {
        return null;
    }

    public static DataModelImportSql getInstance() {
        return null;
    }

    public Map<String, List<Object[]>> iniSqlValues() {
        return null;
    }
}
