// Stand-in, not the real class: only what this project calls; the rows of the business entries by entry and detail id
// (each a SimpleDynamicObject of the row's values), as added.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BizEntryCacheData {

    private Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = new java.util.LinkedHashMap<>();

    public BizEntryCacheData() {
    }

    public Map<String, SimpleDynamicObject> getBizEntryDynamicObjCol(String entityNumber) {
        return bizEntryCache.get(entityNumber);
    }

    public Map<String, Map<String, SimpleDynamicObject>> getBizEntryCache() {
        return bizEntryCache;
    }

    public void setBizEntryCache(Map<String, Map<String, SimpleDynamicObject>> bizEntryCache) {
        this.bizEntryCache = bizEntryCache == null ? new java.util.LinkedHashMap<>() : bizEntryCache;
    }

    public void addBizEntryRowToCache(String bizEntityName, String detailId, DynamicObject bizentry) {
        SimpleDynamicObject row = new SimpleDynamicObject();
        bizentry.getValues().forEach((k, v) -> row.setValue(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        bizEntryCache.computeIfAbsent(bizEntityName, k -> new java.util.LinkedHashMap<>()).put(detailId, row);
    }
}
