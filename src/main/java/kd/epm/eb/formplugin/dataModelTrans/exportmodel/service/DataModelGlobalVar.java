/*
 * Each thread's cache is created empty on first use, so a thread only sees arrays it stored
 * itself.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

/**
 * 单线程导出时的查询结果缓存：按表名、字段缓存键保存已查询的数据，同一次导出内复用，导出结束时清空。
 * 缓存按线程保存，各导出线程互不影响。
 */
public class DataModelGlobalVar {

    private static final ThreadLocal<Map<String, Map<String, JSONArray>>> QUERIED = ThreadLocal.withInitial(HashMap::new);

    public static void clear() {
        // Drops the calling thread's map; the next read starts from a fresh empty one. A pooled
        // thread keeps its entries for its next task unless clear is called.
        QUERIED.remove();
    }

    public static JSONArray getJsonArray(String tableName, String fieldCacheKey) {
        Map<String, JSONArray> byKey = QUERIED.get().get(tableName);
        // Returns null both for an unknown table and for an unknown key, and a stored null reads
        // the same way.
        return byKey == null ? null : byKey.get(fieldCacheKey);
    }

    public static void setJsonArray(String tableName, String fieldCacheKey, JSONArray jsonArr) {
        // computeIfAbsent creates a table's inner map on its first key, and setting the same key
        // again replaces the cached array.
        QUERIED.get().computeIfAbsent(tableName, k -> new HashMap<>(16)).put(fieldCacheKey, jsonArr);
    }
}
