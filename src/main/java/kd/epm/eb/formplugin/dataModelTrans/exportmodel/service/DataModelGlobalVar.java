package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import com.alibaba.fastjson.JSONArray;

public class DataModelGlobalVar {

    public static void clear() {
    }

    public static JSONArray getJsonArray(String tableName, String fieldCacheKey) {
        return null;
    }

    public static void setJsonArray(String tableName, String fieldCacheKey, JSONArray jsonArr) {
    }
}
